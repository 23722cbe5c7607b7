/*
 * Bridges a background DownloadThread and a listener on the UI thread. The thread calls the
 * DownloadListener methods here, and each one packs its arguments into a Message with a Bundle and
 * posts it to a DownloadHandler built from this object; that is why this object must be created on
 * the UI thread. The message what codes are 1 for progress, 2 for a complete file and 3 for an
 * unfinished end, and the Bundle keys must match the ones the handler reads. start and cancel are
 * synchronized so they never race over the thread field.
 */
package com.lenovo.lps.sus.download;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.lenovo.lps.sus.util.SusLog;

import java.io.File;

/**
 * Downloads one update package: runs a DownloadThread and passes its reports through a
 * DownloadHandler to the listener on the UI thread. Create it on the UI thread.
 */
public class Downloader implements DownloadListener {

    /**
     * Receives the reports of the download on the UI thread.
     */
    public interface Listener {

        /** Shows or updates the progress notification (percent). */
        void showProgressNotification(int progress);

        void onProgress(Item item, int progress, long fileSize, long downloadSize, String downloadType);

        void cancelProgressNotification();

        /**
         * The package is complete. The message data holds "filepath", "failcount", "downloadtime",
         * "speed", "downloadType" and "bytesskipped"; read it before returning.
         */
        void showInstallNotification(Message msg);

        /** The download ended without a complete package; {@code canceled} when it was cancelled. */
        void onFinished(boolean canceled);
    }

    /**
     * The update package to download.
     */
    public static class Item {
        public final String downloadUrl;
        public final long fileSize;
        public final String fileName;
        /** Report URL of the update server (may be null: no report). */
        public final String reportUrl;

        public Item(String downloadUrl, long fileSize, String fileName, String reportUrl) {
            this.downloadUrl = downloadUrl;
            this.fileSize = fileSize;
            this.fileName = fileName;
            this.reportUrl = reportUrl;
        }
    }

    /**
     * Package-visible so the DownloadHandler can reach the listener and the item.
     */
    final Listener listener;
    final Item item;
    private final Context context;
    private final File saveDir;
    private final DownloadHandler handler;
    /**
     * Replaced on every start that is not blocked by a running thread; it is null until the first
     * start.
     */
    private volatile DownloadThread thread;

    public Downloader(Context context, Item item, File saveDir, Listener listener) {
        // The application context is kept so the download holds no Activity that may be destroyed
        // meanwhile.
        this.context = context.getApplicationContext();
        this.item = item;
        this.saveDir = saveDir;
        this.listener = listener;
        this.handler = new DownloadHandler(this);
    }

    /** Starts the download unless one is running; a partial file of the package is resumed. */
    public synchronized void start() {
        // A second start while a thread runs does nothing. A thread that has finished is replaced
        // by a new one.
        if (this.thread != null && this.thread.isAlive()) {
            return;
        }
        // A directory that cannot be created is only logged, and the thread is still started.
        if (!this.saveDir.exists() && !this.saveDir.mkdirs()) {
            SusLog.error("SUS", "cannot create download dir " + this.saveDir);
        }
        // Passes this object as the DownloadListener, so the thread's reports come back through
        // the three methods below.
        this.thread = new DownloadThread(this.context, 0, null, this.item.downloadUrl,
                this.item.fileSize, this.saveDir, this.item.fileName, this.item.reportUrl, this);
        this.thread.start();
    }

    /** Stops the running download; the listener then gets onFinished(true). */
    public synchronized void cancel() {
        if (this.thread != null) {
            this.thread.cancel();
        }
    }

    @Override
    public void onProgress(long downloadSize, long fileSize, String downloadType, boolean initial) {
        int progress = 0;
        if (fileSize > 0) {
            // Example: 2,500,000 of 10,000,000 bytes gives 25. The product is taken in long before
            // dividing, and min caps the result at 100 when more bytes arrive than expected. A
            // zero or negative size leaves progress at 0.
            progress = (int) (Math.min(downloadSize, fileSize) * 100 / fileSize);
        }
        Message msg = this.handler.obtainMessage(1);
        Bundle data = new Bundle();
        data.putInt("progress", progress);
        data.putLong("filesize", fileSize);
        data.putLong("downloadsize", downloadSize);
        data.putString("downloadType", downloadType);
        msg.setData(data);
        this.handler.sendMessage(msg);
    }

    @Override
    public void onDownloadComplete(String filePath, int failCount, long downloadTime, long speed,
            String downloadType, long bytesSkipped) {
        SusLog.info("SUS", "update package downloaded: " + filePath);
        Message msg = this.handler.obtainMessage(2);
        Bundle data = new Bundle();
        data.putString("filepath", filePath);
        data.putInt("failcount", failCount);
        data.putLong("downloadtime", downloadTime);
        data.putLong("speed", speed);
        data.putString("downloadType", downloadType);
        data.putLong("bytesskipped", bytesSkipped);
        msg.setData(data);
        this.handler.sendMessage(msg);
    }

    @Override
    public void onDownloadFinished(boolean isCanceled) {
        // The cancel flag travels as the message's obj rather than in a Bundle.
        Message msg = this.handler.obtainMessage(3, Boolean.valueOf(isCanceled));
        this.handler.sendMessage(msg);
    }
}
