/*
 * Downloads one file over HTTP into a local directory as a background thread, resuming from the
 * length of any partial file already on disk by sending a Range request. Before connecting, run()
 * reads and updates a per-URL failure count in SharedPreferences and fires an asynchronous begin
 * report carrying that count, the download type and the resumed length. Bytes are appended to the
 * target file while throttled progress goes to the DownloadListener. cancel() or requestStop()
 * sets a flag that the loop polls. A run ends either in onDownloadComplete when the byte count
 * matches the expected size, or, after a two second pause, in onDownloadFinished.
 */
package com.lenovo.lps.sus.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;

import com.lenovo.lps.sus.control.ReportThread;
import com.lenovo.lps.sus.util.NetworkUtil;
import com.lenovo.lps.sus.util.SusLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class DownloadThread extends Thread {

    private Context context;
    private DownloadListener listener;
    /**
     * Set by cancel() or requestStop() from another thread; run() checks it once before sending
     * the request and again before each read.
     */
    private boolean cancelled = false;
    private String logTag = null;
    private String downloadUrl = null;
    private long fileSize = 0;
    private File saveDir = null;
    private String fileName = null;
    private String filePath = null;
    /**
     * Adds one second per level to the connect timeout; the constructor keeps it within 0 to 4.
     */
    private int timeoutLevel = 0;
    private String reportUrl = null;

    /**
     * saveDir must not be null, because its toString() is used to build filePath here. A null
     * logTag falls back to a fixed default.
     */
    public DownloadThread(Context ctx, int timeoutLevel, String logTag,
            String downloadUrl, long fileSize, File saveDir, String fileName,
            String reportDownloadURL, DownloadListener listener) {
        this.context = ctx;
        this.listener = listener;

        // Any level outside 0..4, for example 7 or -1, becomes 0, giving the base 6 second connect
        // timeout.
        if (timeoutLevel < 0 || timeoutLevel >= 5) {
            timeoutLevel = 0;
        }
        this.timeoutLevel = timeoutLevel;

        this.logTag = logTag;
        if (this.logTag == null) {
            this.logTag = "SUSDownloadManager";
        }

        this.downloadUrl = downloadUrl;
        this.fileSize = fileSize;
        this.saveDir = saveDir;
        this.fileName = fileName;
        // Full target path. Both the existence check and the append stream use it, so a partial
        // file left by an earlier run at this path is what drives resuming.
        this.filePath = this.saveDir.toString() + "/" + this.fileName;
        this.reportUrl = reportDownloadURL;
    }

    /**
     * Forwards to the listener if one is set. On success this is the only callback;
     * onDownloadFinished is not also sent.
     */
    private void notifyDownloadComplete(String filePath, int failcount,
            long downloadtime, long speed, String dType, long bytesSkipped) {
        if (listener != null) {
            listener.onDownloadComplete(filePath, failcount, downloadtime, speed, dType,
                    bytesSkipped);
        }
    }

    /**
     * Sent only on the failure or cancel path; isCanceled tells the listener whether the stop came
     * from cancel().
     */
    private void notifyFinished(boolean isCanceled) {
        if (listener != null) {
            listener.onDownloadFinished(isCanceled);
        }
    }

    /**
     * Only raises the flag. The connection is aborted by run() itself when the loop next sees it.
     */
    public void cancel() {
        this.cancelled = true;
    }

    public void setListener(DownloadListener l) {
        this.listener = l;
    }

    /**
     * Same effect as cancel().
     */
    public void requestStop() {
        cancelled = true;
    }

    @Override
    public void run() {

        // Lowers the priority so the transfer competes less with foreground work.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        HttpGet request = null;
        InputStream in = null;
        long bytesSkipped = 0; // bytes downloaded in the earlier attempt.
        long bytesSoFar = 0; // bytes present in the local file so far
        long startTimeMillis = 0;
        long speed = 0;
        long bytesCurrSpeed = 0;

        FileOutputStream fout = null;
        String dType = "CONTINUEDL";

        HttpResponse response = null;

        // With no path to write to, the thread ends without any listener callback.
        if (this.filePath == null) {
            return;
        } else if (this.filePath != null) {
            if (this.filePath.length() == 0) {
                return;
            }
        }

        int fnum = 0;
        SharedPreferences.Editor editor = null;
        SharedPreferences settingsSP;
        // The stored URL and failure count persist across runs. The count is only meaningful for
        // the URL saved next to it.
        settingsSP = this.context.getSharedPreferences(
                "SUS_IDENTIFICATIONFILE", Context.MODE_PRIVATE);
        String settingsURL = settingsSP.getString(
                "SUS_IDENTIFICATIONFILE_DOWNLOADURL", null);
        fnum = settingsSP.getInt("SUS_DOWNLOAD_FAIL_NUM", 0);
        // A different or missing stored URL means the count belongs to another download, so it
        // restarts at 0 and the new URL is saved below.
        if (settingsURL == null || !(settingsURL.equals(this.downloadUrl))) {
            fnum = 0;
            settingsURL = this.downloadUrl;
        }

        File f = null;
        if (this.filePath != null) {
            f = new File(this.filePath);
            if (f != null && f.exists()) {
                final long localFileLen = f.length();
                // A file already at full size counts as done without any network access, e.g. 5000
                // bytes on disk for a fileSize of 5000 gives onDownloadComplete with zero time and
                // speed and bytesSkipped 5000.
                if (localFileLen == this.fileSize) {
                    notifyDownloadComplete(this.filePath, fnum,
                            0, 0, dType, localFileLen);
                    return;
                } else if (localFileLen > this.fileSize) {
                    // An oversized file cannot be resumed, so it is removed and the download
                    // starts fresh with the count reset.
                    f.delete();
                    fnum = 0;
                } else {
                    // A shorter file means an earlier attempt stopped partway, so this run counts
                    // as one more retry.
                    fnum++;
                }
            } else {
                fnum = 0;
            }
        }

        // The count is committed before any network work, so it is kept even if this attempt dies.
        editor = settingsSP.edit();
        editor.putString("SUS_IDENTIFICATIONFILE_DOWNLOADURL", settingsURL);
        editor.putInt("SUS_DOWNLOAD_FAIL_NUM", fnum);
        editor.commit();

        // Timing starts after the preference write, so the reported duration covers only the
        // network phase.
        startTimeMillis = System.currentTimeMillis();

        boolean bResume = false;
        // Starts as a failure value. Only a fully read body of the right length sets 200, and
        // every early exit leaves a non-200 value.
        int status = 491;
        HttpClient httpClient = null;

        try {
            byte data[] = new byte[2048];
            if (this.filePath != null) {
                f = new File(this.filePath);
                if (f != null && f.exists()) {
                    // The length is read again here because the oversized-file branch above may
                    // have deleted the file.
                    bytesSkipped = f.length();
                    if (0 < bytesSkipped) {
                        bResume = true;
                        dType = "CONTINUEDL";
                    } else {
                        bResume = false;
                        dType = "FIRSTDL";
                        bytesSkipped = 0;
                    }
                } else {
                    bResume = false;
                    dType = "FIRSTDL";
                    bytesSkipped = 0;
                }
            } else {
                bResume = false;
                dType = "FIRSTDL";
                bytesSkipped = 0;
            }
            if(bResume) {
                dType = "CONTINUEDL";
            } else {
                dType = "FIRSTDL";
            }
            // Counting starts from the existing length, so bytesSoFar is compared directly with
            // the full fileSize at the end.
            bytesSoFar = bytesSkipped;
            // The report runs on its own thread, so it neither blocks nor fails the download.
            // Example: fnum 2 resuming from 4096 bytes appends
            // &fnum=2&dtype=CONTINUEDL&dlfsize=4096.
            if (this.reportUrl != null && this.reportUrl.length() > 0) {
                String reportDownloadBeginUrl = this.reportUrl
                        + "&fnum="
                        + String.valueOf(fnum)
                        + "&dtype=" + dType
                        + "&dlfsize=" + String.valueOf(bytesSkipped);
                ReportThread reportDownloadBeginUrlRT = new ReportThread(reportDownloadBeginUrl);
                if(reportDownloadBeginUrlRT != null) {
                    reportDownloadBeginUrlRT.start();
                } else {
                    SusLog.error("SUS", "reportDownloadBeginUrl == null!");
                }
                SusLog.debug("SUS","generateReportDownloadBeginURL! reportDownloadBeginUrl="+reportDownloadBeginUrl);
            }

            // Sends an initial progress event flagged true, holding the resumed length as the
            // current size. It is skipped when fileSize is not positive or is smaller than the
            // data already on disk.
            if (this.listener != null) {
                long fileSize1 = this.fileSize;
                long bytesSkipped1 = bytesSkipped;
                if (fileSize1 > 0 && fileSize1 >= bytesSkipped1) {
                    long currentSize1 = 0;
                    if(bytesSkipped1 > 0) {
                        currentSize1 = bytesSkipped1;
                    }
                    this.listener.onProgress(currentSize1, fileSize1, dType,
                            true);
                }
            }

            // connection timeout
            // 6s + 1s * level
            final BasicHttpParams httpParams = new BasicHttpParams();
            // With timeoutLevel 3 the connect timeout is 6000 + 3000 = 9000 ms; the read timeout
            // stays at 10 s whatever the level.
            int ConnectionTimeoutInMS = 6 * 1000 + 1000
                    * this.timeoutLevel;
            HttpConnectionParams
                    .setConnectionTimeout(httpParams, ConnectionTimeoutInMS);
            HttpConnectionParams.setSoTimeout(httpParams, 10 * 1000);
            httpClient = new DefaultHttpClient(httpParams);
            String contentLength = null;
            // A labeled block rather than a loop: the request is tried once, and break download
            // jumps past the rest to the finally block with status already set.
            download:
            if (!cancelled) {
                request = new HttpGet(this.downloadUrl);

                if (bResume && request != null) {
                    // Asks the server for everything from the first missing byte, e.g. bytes=4096-
                    // for a 4096-byte partial file.
                    request.addHeader("Range", "bytes=" + bytesSkipped + "-");
                }

                try {
                    // Every execute failure aborts the request and sets status. Only an
                    // IllegalArgumentException gets 400; the other failures get 491.
                    response = httpClient.execute(request);
                } catch (SocketException e) {
                    SusLog.debug("SUS", "timeout exception trying to execute request for "
                            + this.downloadUrl + " : " + e);
                    status = 491;
                    request.abort();
                    request = null;
                    break download;
                } catch (IllegalArgumentException e) {
                    SusLog.debug("SUS","Arg exception trying to execute request for "
                            + this.downloadUrl + " : " + e);
                    status = 400;
                    request.abort();
                    request = null;
                    break download;
                } catch (java.io.IOException e) {
                    if (NetworkUtil.isNetworkConnected(this.context)) {
                        SusLog.info("SUS","Execute Failed " + this.downloadUrl + ", Net Up");
                    } else {
                        SusLog.info("SUS","Execute Failed " + this.downloadUrl + ", Net Down");
                    }
                    request.abort();
                    request = null;
                    status = 491;
                    break download;
                } catch (Exception e) {
                    SusLog.debug("SUS","Exception trying to execute request for "
                        + this.downloadUrl + " : " + e);
                    request.abort();
                    request = null;
                    status = 491;
                    break download;
                }

                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                // A 503 aborts this attempt with its own status value. The file is left as is, so
                // a later run can resume it.
                if (statusCode == 503) {
                    SusLog.info("SUS","got HTTP response code 503");
                    status = 193; 
                    request.abort();
                    request = null;
                    break download;
                }
                // A resumed request must get 206 Partial Content and a fresh one must get 200. Any
                // other code ends the attempt, even a 200 to a Range request, because appending a
                // full body would corrupt the file.
                if ((!bResume && statusCode != 200)
                        || (bResume && statusCode != 206)) {
                    SusLog.debug("SUS","http error " + statusCode + " for download "
                            + this.downloadUrl);

                    contentLength = null;
                    Header header = response.getFirstHeader("Content-Length");
                    if (header != null) {
                        String s = header.getValue();
                        if (s != null) {
                            contentLength = s;
                        }
                    }

                    request.abort();
                    request = null;
                    status = 491;
                    break download;
                }

                SusLog.info("SUS","received response for " + this.downloadUrl);

                contentLength = null;
                Header header = response.getFirstHeader("Content-Length");
                if (header != null) {
                    String s = header.getValue();
                    if (s != null) {
                        contentLength = s;
                        // A non-numeric header throws NumberFormatException, which the outer
                        // RuntimeException handler turns into a failed status.
                        int contentLengthINT = Integer.parseInt(contentLength);
                        long fileSizeLong = this.fileSize;
                        // A mismatch is only logged. Whether the download succeeds is decided
                        // later by the count of bytes actually written.
                        if ((contentLengthINT + bytesSkipped) != fileSizeLong) {
                            SusLog.error("SUS","fileSize error!!! fileSize=%d" + fileSizeLong
                                    + "; contentLength=%d" + contentLengthINT);
                        }
                    }
                }

                try {
                    in = response.getEntity().getContent();
                } catch (IOException e) {
                    if (NetworkUtil.isNetworkConnected(this.context)) {
                        SusLog.info("SUS","Get Failed " + this.downloadUrl + ", Net Up");
                    } else {
                        SusLog.info("SUS","Get Failed " + this.downloadUrl + ", Net Down");
                    }
                    request.abort();
                    request = null;
                    status = 491;
                    break download;
                }

                // bytes fetched in this attempt, reported as the speed value
                long bytesSoFar1 = 0;
                // position at the last progress notification
                long bytesReported = bytesSkipped;
                // Reads in 2048-byte chunks until end of stream, cancellation or an I/O error.
                // Each exit sets status and speed before breaking out.
                while (true) {
                    if (cancelled) {
                        request.abort();
                        request = null;
                        // On cancel, speed records the bytes received during this attempt only,
                        // not counting the resumed part.
                        speed = bytesSoFar1;
                        status = 491;

                        break;
                    }

                    int bytesRead = 0;
                    try {
                        bytesRead = in.read(data);
                    } catch (IOException ioe) {
                        if (NetworkUtil.isNetworkConnected(this.context)) {
                            SusLog.info("SUS","Read Failed " + this.downloadUrl + " Net Up");
                        } else {
                            SusLog.info("SUS","Read Failed " + this.downloadUrl
                                    + ", Net Down");
                        }
                        request.abort();
                        request = null;
                        status = 491;
                        speed = bytesSoFar1;
                        break;
                    }
                    // End of stream is a success only if local plus newly read bytes equal
                    // fileSize exactly. A short or long total both fail, and an oversized file is
                    // deleted after the finally block.
                    if (bytesRead == -1) { // finished
                        SusLog.debug("SUS","download end!,bytesRead=" + bytesRead
                                + "; bytesSoFar=" + bytesSoFar
                                + "; headerContentLength=" + contentLength
                                + ", for " + this.downloadUrl);
                        if (bytesSoFar == this.fileSize) {
                            SusLog.info("SUS","download completed for " + this.downloadUrl);
                            status = 200;
                            speed = bytesSoFar1;
                        } else if (bytesSoFar > this.fileSize) {
                            SusLog.error("SUS",
                                    "download fail!!! bytesSoFar=" + bytesSoFar
                                            + "; mFileSize=" + this.fileSize
                                            + ". for " + this.downloadUrl);
                            status = 491;
                            speed = bytesSoFar1;
                        } else {
                            status = 491;
                            speed = bytesSoFar1;
                        }
                        break;
                    }

                    if (fout == null) {
                        try {
                            // Opened in append mode so new bytes follow the resumed part. It is
                            // opened only after the first successful read, so a request that
                            // returns no body never creates or touches the file.
                            fout = new FileOutputStream(this.filePath, true);
                        } catch (IOException e) {
                            status = 491;
                            speed = bytesSoFar1;
                            break;
                        }
                    }

                    try {
                        fout.write(data, 0, bytesRead);
                    } catch (IOException e) {
                        status = 491;
                        speed = bytesSoFar1;
                        break;
                    }

                    // This is updated even when no listener is set, because the final success
                    // check relies on it.
                    bytesSoFar += bytesRead;

                    if (this.listener != null) {
                        // Progress is throttled: an event fires only when the bytes since the last
                        // event, times 128, exceed fileSize. That is about every 1/128 of the
                        // file, e.g. more than 10,000 new bytes for a 1,280,000 byte file.
                        bytesCurrSpeed = bytesSoFar - bytesReported;
                        bytesSoFar1 += bytesRead;
                        if(bytesCurrSpeed >= 0) {
                            bytesCurrSpeed <<= 7;
                            if(bytesCurrSpeed > fileSize) {
                                this.listener.onProgress(bytesSoFar, this.fileSize,
                                    dType, false);
                                bytesReported = bytesSoFar;
                            }
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            SusLog.debug("SUS","Exception for " + this.downloadUrl + e.toString());
            status = 491;
        } finally {
            if (request != null) {
                request.abort();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                    SusLog.info("SUS","exception when closing the file after download : "
                            + e);
                }
            }
        }

        // Both the exact byte total and status 200 are required. A cancel or read error that
        // leaves bytesSoFar equal to fileSize still does not count as complete.
        if (bytesSoFar == this.fileSize && 200 == status) {
            long endTimeMillis = System.currentTimeMillis();
            long timediff = (endTimeMillis - startTimeMillis);
            notifyDownloadComplete(this.filePath, fnum, timediff,
                    speed, dType, bytesSkipped);
        } else {
            // An oversized result cannot be resumed, so it is removed; shorter files are kept for
            // the next attempt.
            if (bytesSoFar > this.fileSize) {
                if (this.filePath != null) {
                    f = new File(this.filePath);
                    if (f != null) {
                        if (f.exists()) {
                            f.delete();
                        }
                    }
                }
                SusLog.error("SUS","download fail!!! delete the file! path2fileName="
                        + this.filePath);
            }
            try {
                // The two second pause delays the finished callback, so a caller that retries from
                // it does not restart at once. An interrupt only cuts the wait short.
                sleep(2000);
            } catch (InterruptedException e) {
                SusLog.info("SUS","exception when sleeping the thread : " + e);
            }
            // Passes the cancel flag so the listener can tell a user stop from a failure.
            notifyFinished(cancelled);
        }

    }// end run
}
