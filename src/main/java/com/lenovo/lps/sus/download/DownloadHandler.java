/*
 * Relays Downloader messages to its listener on the handler's looper thread. Message 1 carries
 * progress and sizes in its bundle, message 2 replaces the progress notification with an install
 * notification, and message 3 carries a Boolean finished flag in obj. Notification calls are
 * skipped when notifications are disabled or silent or hidden mode is on. Listener callbacks run
 * whenever a listener is set. Null messages and unknown codes are ignored.
 */
package com.lenovo.lps.sus.download;

import android.os.Handler;
import android.os.Message;

import com.lenovo.lps.sus.control.UpdateControl;
import com.lenovo.lps.sus.util.NetworkUtil;
import com.lenovo.lps.sus.util.SusLog;

/**
 * 下载消息处理
 * 
 */
class DownloadHandler extends Handler {
    /**
     * The listener is null-checked on each message, and item is passed as is to onProgress.
     */
    final Downloader downloader;

    DownloadHandler(Downloader downloader) {
        this.downloader = downloader;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg != null) {
            switch (msg.what) {
                case 1: {
                    int progress = msg.getData().getInt("progress");
                    Long fileSize = msg.getData().getLong("filesize");
                    Long downloadSize = msg.getData().getLong("downloadsize");
                    String downloadType = msg.getData().getString("downloadType");
                    // Negative sizes clamp to zero: filesize -1 with downloadsize 500 gives
                    // fileSize 0, and since 500 > 0 the shown size also becomes 0.
                    if (fileSize.longValue() < 0) {
                        fileSize = 0L;
                    }
                    if (downloadSize.longValue() < 0) {
                        downloadSize = 0L;
                    }
                    // 已下载大小不超过文件大小
                    Long shownSize = downloadSize.longValue() > fileSize.longValue() ? fileSize : downloadSize;
                    // The flags only suppress the notification; onProgress below still fires when
                    // a listener exists.
                    if (!(this.downloader.listener == null || NetworkUtil.isNotificationDisabled() || UpdateControl.isSilentMode() || UpdateControl.isHiddenMode())) {
                        SusLog.log("", "notifyUpdate");
                        this.downloader.listener.showProgressNotification(progress);
                    }
                    if (this.downloader.listener != null) {
                        this.downloader.listener.onProgress(this.downloader.item, progress, fileSize.longValue(), shownSize.longValue(), downloadType);
                    }
                    break;
                }
                case 2:
                    if (!(this.downloader.listener == null || NetworkUtil.isNotificationDisabled() || UpdateControl.isSilentMode() || UpdateControl.isHiddenMode())) {
                        this.downloader.listener.cancelProgressNotification();
                    }
                    if (this.downloader.listener != null && msg != null) {
                        SusLog.log("", "installNotification");
                        this.downloader.listener.showInstallNotification(msg);
                    }
                    break;
                case 3: {
                    // The cast expects obj to be a non-null Boolean; anything else throws here.
                    boolean booleanValue = ((Boolean) msg.obj).booleanValue();
                    if (this.downloader.listener != null) {
                        this.downloader.listener.onFinished(booleanValue);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
}
