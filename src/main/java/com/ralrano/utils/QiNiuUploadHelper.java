/*
 * Uploads a local file to Qiniu cloud storage through one shared UploadManager. It reports start,
 * percentage progress, cancellation, the resulting URL, or an error to an UploadCallback.
 * getInstance hands out a single helper, and all uploads share one cancellation flag.
 * cancellUpload sets the flag, the SDK polls it through the cancellation signal, and the next
 * upload call clears it again.
 */
package com.ralrano.utils;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;

import org.json.JSONObject;

public class QiNiuUploadHelper {

    /**
     * Every call site checks the callback for null, so passing null runs the upload with no
     * notifications.
     */
    public interface UploadCallback {
        void onStart();

        void onProgress(int progress);

        void onCancelled();

        void onCompletion(String imgUrl);

        void onError();
    }

    private static QiNiuUploadHelper instance = null;

    private UploadManager mUploadManager;
    /**
     * Shared by every upload started from this instance, so a cancel reaches whichever upload is
     * polling the flag at that moment.
     */
    private boolean mIsCancelled = false;

    private QiNiuUploadHelper() {
        mUploadManager = new UploadManager();
    }

    public static QiNiuUploadHelper getInstance() {
        // The instance is created on the first call; the lock is taken only while instance is
        // still null.
        if (instance == null) {
            synchronized (QiNiuUploadHelper.class) {
                if (instance == null) {
                    instance = new QiNiuUploadHelper();
                }
            }
        }
        return instance;
    }

    public void cancellUpload() {
        mIsCancelled = true;
    }

    public void upload(String localPath, String imgName, String token, final UploadCallback callback) {
        upload(new File(localPath), imgName, token, callback);
    }

    /**
     * 异步上传
     *
     * @param file     File
     * @param imgName  文件名
     * @param token    token
     * @param callback 回调函数
     */
    public void upload(final File file, final String imgName, final String token, final UploadCallback callback) {
        // Invalid input returns without calling any callback, not even onError, so a missing file
        // or an empty name or token produces no notification at all.
        if (file == null || !file.exists() || GeneralTools.isAnyEmpty(imgName, token)) {
            return;
        }
        // Clearing the flag here means a cancel issued before this call does not stop the new
        // upload.
        mIsCancelled = false;
        try {
            if (callback != null) {
                callback.onStart();
            }

            UpProgressHandler progressHandler = new UpProgressHandler() {
                @Override
                public void progress(String key, double percent) {
                    double realDouble = percent;
                    // Values above 1 are reported as 0. Otherwise the fraction is scaled and
                    // truncated by the cast: 0.37 reports 37 and 0.999 reports 99.
                    if (realDouble > 1) {
                        realDouble = 0;
                    }
                    if (callback != null) {
                        callback.onProgress((int) (100 * realDouble));
                    }
                }
            };

            UpCancellationSignal cancellationSignal = new UpCancellationSignal() {
                @Override
                public boolean isCancelled() {
                    return mIsCancelled;
                }
            };

            UploadOptions options = new UploadOptions(null, null, false, progressHandler,
                    cancellationSignal); //七牛上传参数设置


            UpCompletionHandler completionHandler = new UpCompletionHandler() {
                @Override
                public void complete(String key, ResponseInfo info, JSONObject response) {
                    // A null response is reported as an error before the status code is looked at.
                    if (response == null) {
                        if (callback != null) {
                            callback.onError();
                        }
                    } else {

                        if (info != null && info.statusCode == 200) {
                            // The reported URL is a fixed http host followed by the storage key
                            // the SDK passes back.
                            String refUrl = "http://media-bucket.example/" + key;
                            if (callback != null) {
                                callback.onCompletion(refUrl);
                            }

                        } else if (info != null && info.statusCode == -2) {
                            if (callback != null) {
                                callback.onCancelled();
                            }
                        } else {

                            if (callback != null) {
                                callback.onError();
                            }
                        }
                    }
                }
            };

            // 上传文件，完成后回调 completionHandler
            mUploadManager.put(file, imgName, token, completionHandler, options);

        } catch (Exception e) {
            // Only exceptions thrown while setting up or starting the upload land here; results of
            // the transfer itself arrive through completionHandler.
            if (callback != null) {
                callback.onError();
            }

            e.printStackTrace();
        }
    }

}
