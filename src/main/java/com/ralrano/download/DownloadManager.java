/*
 * Runs file downloads on a fixed pool of worker threads and reports progress, success and failure
 * to each download's RequestCallBack on the main thread. addNewDownload records a DownloadInfo in
 * the shared list and queues a DownloadTask for it. removeDownload takes the info out of the list
 * and sets its volatile cancelled flag, which the task checks before starting, before writing each
 * chunk, and again inside every callback it posts. The list is guarded by the manager's lock,
 * while each task owns its own connection and streams and closes them itself. Resuming sends an
 * HTTP Range header built from the length of the file already on disk.
 */
package com.ralrano.download;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files in the background, in the shape of the xUtils sample's download manager. The
 * downloads (running and finished) are kept in memory until removed; callbacks run on the main
 * thread. Get the single instance from DownloadService.getDownloadManager.
 */
public class DownloadManager {

    private static final String TAG = DownloadManager.class.getSimpleName();
    /** Downloads running at the same time; later ones wait. */
    private static final int MAX_DOWNLOAD_THREAD = 3;
    /** At most one progress callback per second (plus the first and the last). */
    private static final long LOADING_RATE = 1000;
    /**
     * Timeouts in milliseconds given to HttpURLConnection: 15 s to connect and 30 s of silence
     * between reads.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * Kept in insertion order and guarded by this manager's lock; a removal shifts every later
     * index down, so an index from getDownloadInfoIndex is only good until the next add or remove.
     */
    private final List<DownloadInfo> mDownloadInfoList = new ArrayList<DownloadInfo>();
    /**
     * With three threads, a fourth queued task waits in the executor's queue until one of the
     * running downloads returns.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(MAX_DOWNLOAD_THREAD);
    /**
     * Bound to the main looper, so every callback runs on the UI thread whichever worker posts it.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Package-private, so callers get the instance through DownloadService.
     */
    DownloadManager() {
    }

    /**
     * Downloads url to the file target.
     *
     * @param fileName   key of the download, used with url by getDownloadInfoIndex
     * @param autoResume go on from the end of an existing target file instead of starting over
     * @param autoRename rename the finished file to the name the server gives (Content-Disposition)
     */
    public synchronized void addNewDownload(String url, String fileName, String target,
                                            boolean autoResume, boolean autoRename,
                                            RequestCallBack<File> callback) throws DbException {
        // The same download started again replaces the earlier one, so two threads never write
        // the same file.
        int index = getDownloadInfoIndex(fileName, url);
        // Removing first keeps at most one list entry for each fileName and url pair.
        if (index >= 0) {
            removeDownload(index);
        }
        DownloadInfo info = new DownloadInfo(url, fileName, target, autoResume, autoRename, callback);
        mDownloadInfoList.add(info);
        // The task may wait in the queue; if its download is removed before it starts, run returns
        // at once without any callback.
        mExecutor.execute(new DownloadTask(info));
    }

    /**
     * @return the index of the download added with this key and url, or -1 if there is none
     */
    public synchronized int getDownloadInfoIndex(String fileName, String url) {
        // Linear scan that returns the first match; the null-aware equals lets a null key match
        // only a null key.
        for (int i = 0; i < mDownloadInfoList.size(); i++) {
            DownloadInfo info = mDownloadInfoList.get(i);
            if (equals(info.fileName, fileName) && equals(info.url, url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Stops the download at index and forgets it; its callback is not called any more. The file is
     * left as it is. An index out of range (-1 from getDownloadInfoIndex) does nothing.
     */
    public synchronized void removeDownload(int index) throws DbException {
        if (index < 0 || index >= mDownloadInfoList.size()) {
            return;
        }
        // The task keeps its own reference to the info, so the flag set next still reaches it
        // after the list has dropped the entry.
        DownloadInfo info = mDownloadInfoList.remove(index);
        info.cancelled = true;
    }

    /**
     * Two nulls compare equal; null against a non-null string does not.
     */
    private static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** One download and its state. */
    private static class DownloadInfo {
        final String url;
        final String fileName;
        final String target;
        final boolean autoResume;
        final boolean autoRename;
        final RequestCallBack<File> callback;
        /**
         * Volatile because removeDownload writes it on the caller's thread while the worker and
         * the main thread read it.
         */
        volatile boolean cancelled;

        DownloadInfo(String url, String fileName, String target, boolean autoResume,
                     boolean autoRename, RequestCallBack<File> callback) {
            this.url = url;
            this.fileName = fileName;
            this.target = target;
            this.autoResume = autoResume;
            this.autoRename = autoRename;
            this.callback = callback;
        }
    }

    /**
     * Worker body for one download: connect, check the status, stream the body into the target
     * file with throttled progress, optionally rename, then post one final callback unless
     * cancelled.
     */
    private class DownloadTask implements Runnable {

        private final DownloadInfo mInfo;
        /**
         * Written and read only on this task's worker thread; starting at 0 lets the first
         * unforced update through.
         */
        private long mLastLoadingTime;

        DownloadTask(DownloadInfo info) {
            mInfo = info;
        }

        @Override
        public void run() {
            if (mInfo.cancelled) {
                return;
            }
            HttpURLConnection conn = null;
            try {
                File file = new File(mInfo.target);
                File dir = file.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                // Resume offset: an existing 4096-byte file gives the header "bytes=4096-"; with
                // autoResume off or no file the offset is 0 and no Range header is sent.
                long existing = (mInfo.autoResume && file.exists()) ? file.length() : 0;

                conn = (HttpURLConnection) new URL(mInfo.url).openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);
                if (existing > 0) {
                    conn.setRequestProperty("Range", "bytes=" + existing + "-");
                }
                int code = conn.getResponseCode();
                // 416 is Range Not Satisfiable, which the server returns when the requested offset
                // is at or past the end.
                if (existing > 0 && code == 416) {
                    // Nothing left after the existing bytes: the file is already complete.
                    postSuccess(file);
                    return;
                }
                // Any other status, for example 404 or 500, becomes a failure carrying the
                // server's status message.
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    postFailure(new HttpException("response status error code:" + code),
                            conn.getResponseMessage());
                    return;
                }

                // A server that ignores the range sends the whole file (200), which starts over.
                boolean append = existing > 0 && code == HttpURLConnection.HTTP_PARTIAL;
                // Current is where counting starts: the resume offset when appending, otherwise
                // zero.
                long current = append ? existing : 0;
                long length = contentLength(conn);
                // Example: 4096 bytes on disk and a 206 with Content-Length 6000 gives total
                // 10096; on a 200 the total is just the Content-Length; an unknown length (-1)
                // turns progress off.
                long total = length >= 0 ? current + length : -1;

                InputStream in = conn.getInputStream();
                // With append false the stream truncates whatever was in the file, which is how a
                // 200 reply starts over.
                OutputStream out = new FileOutputStream(file, append);
                try {
                    // The forced first update reports the starting position, 4096 of 10096 in the
                    // resume example.
                    postLoading(total, current, true);
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        if (mInfo.cancelled) {
                            // A cancelled download returns here and leaves the partial file; the
                            // finally blocks still close the streams and disconnect, and nothing
                            // is posted.
                            return;
                        }
                        out.write(buffer, 0, len);
                        current += len;
                        postLoading(total, current, false);
                    }
                    out.flush();
                } finally {
                    closeQuietly(out);
                    closeQuietly(in);
                }
                // Forced after the loop so the final count reaches the callback even when the last
                // chunk came within the throttle second.
                postLoading(total, current, true);

                if (mInfo.autoRename) {
                    // Done only after both streams are closed, so the file is renamed with its
                    // final contents.
                    file = rename(file, conn.getHeaderField("Content-Disposition"));
                }
                postSuccess(file);
            } catch (IOException e) {
                Log.w(TAG, "download failed: " + mInfo.url, e);
                postFailure(new HttpException(e), e.getMessage());
            } catch (RuntimeException e) {
                Log.w(TAG, "download failed: " + mInfo.url, e);
                postFailure(new HttpException(e), e.getMessage());
            } finally {
                // Runs on every path, including the early returns for 416, bad status and
                // cancellation.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        /** Reports progress, at most once per LOADING_RATE unless forced; only with a known size. */
        private void postLoading(final long total, final long current, boolean force) {
            // A total of -1 (unknown size) or 0 means no progress callbacks at all.
            if (total <= 0) {
                return;
            }
            long now = System.currentTimeMillis();
            // Example: updates at 0 ms, 400 ms and 1100 ms: the 400 ms one is dropped and the 1100
            // ms one is posted.
            if (!force && now - mLastLoadingTime < LOADING_RATE) {
                return;
            }
            mLastLoadingTime = now;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the main thread because the download can be removed between
                    // post and run.
                    if (!mInfo.cancelled && mInfo.callback != null) {
                        mInfo.callback.onLoading(total, current, false);
                    }
                }
            });
        }

        private void postSuccess(final File file) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mInfo.cancelled && mInfo.callback != null) {
                        mInfo.callback.onSuccess(new ResponseInfo<File>(file));
                    }
                }
            });
        }

        private void postFailure(final HttpException error, final String msg) {
            // This early check skips posting for a download that was already removed; the runnable
            // checks the flag once more.
            if (mInfo.cancelled) {
                return;
            }
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mInfo.cancelled && mInfo.callback != null) {
                        mInfo.callback.onFailure(error, msg);
                    }
                }
            });
        }
    }

    private static long contentLength(HttpURLConnection conn) {
        // A missing header or one that does not parse as a number yields -1, meaning the size is
        // unknown.
        String value = conn.getHeaderField("Content-Length");
        if (value != null) {
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                // unknown size
            }
        }
        return -1;
    }

    /** Renames file to the name in a Content-Disposition header; keeps it when there is none. */
    private static File rename(File file, String disposition) {
        if (disposition == null) {
            return file;
        }
        // Example: attachment; filename="report.pdf"; size=10 is cut after "filename=" up to the
        // ';', trimmed and unquoted to report.pdf.
        int start = disposition.indexOf("filename=");
        if (start < 0) {
            return file;
        }
        String name = disposition.substring(start + "filename=".length());
        int end = name.indexOf(';');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        name = name.trim();
        if (name.startsWith("\"") && name.endsWith("\"") && name.length() >= 2) {
            name = name.substring(1, name.length() - 1);
        }
        // Only a plain file name is taken, never a path.
        name = new File(name).getName();
        // An empty value, for example filename="", keeps the file under its original name.
        if (name.length() == 0) {
            return file;
        }
        File renamed = new File(file.getParentFile(), name);
        // When renameTo returns false, success is reported with the original file.
        return file.renameTo(renamed) ? renamed : file;
    }

    /**
     * Close errors are dropped so that a failure closing the output stream does not stop the input
     * stream from being closed.
     */
    private static void closeQuietly(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // nothing to do
        }
    }
}
