/*
 * Stand-in for the MeiQia customer-service SDK's com.meiqia.meiqiasdk.imageloader.MQImageLoader:
 * the image loader the app hands to MQConfig.init, through which the SDK's chat screens show and
 * download pictures.
 */
package com.meiqia.meiqiasdk.imageloader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

public abstract class MQImageLoader {

    /**
     * Shows the picture at path (a web address or a local file path) in imageView, with
     * loadingResId while it loads and failResId if it fails, decoded at about width x height.
     */
    public abstract void displayImage(Activity activity, ImageView imageView, String path,
            int loadingResId, int failResId, int width, int height,
            MQDisplayImageListener displayImageListener);

    /** Loads the picture at path into a Bitmap and reports it to the listener. */
    public abstract void downloadImage(Context context, String path,
            MQDownloadImageListener downloadImageListener);

    public interface MQDisplayImageListener {
        void onSuccess(View view, String path);
    }

    public interface MQDownloadImageListener {
        void onSuccess(String path, Bitmap bitmap);

        void onFailed(String path);
    }
}
