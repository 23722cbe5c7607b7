/*
 * Adapts the MeiQia SDK's MQImageLoader callbacks to the universal-image-loader singleton.
 * displayImage loads into a view and reports only success to the SDK listener. downloadImage loads
 * a bitmap with no view and reports success or failure. Both pass the path through getUri first,
 * so the SDK can hand over local file paths as well as web addresses.
 */
package com.ralrano.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.meiqia.meiqiasdk.imageloader.MQImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Shows and downloads the pictures of the MeiQia chat screens through the app's shared
 * universal-image-loader, which MPSApplication initialises before MQConfig.init.
 */
public class MeiQiaImageLoader extends MQImageLoader {

    /**
     * The options set no displayer, so the loader's default displayer is used; on failure the view
     * shows failResId and the listener is not called.
     */
    @Override
    public void displayImage(Activity activity, final ImageView imageView, String path, int loadingResId,
            int failResId, int width, int height, final MQDisplayImageListener displayImageListener) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(loadingResId)
                .showImageOnFail(failResId)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoader.getInstance().displayImage(getUri(path), imageView, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (displayImageListener != null) {
                    displayImageListener.onSuccess(view, imageUri);
                }
            }
        });
    }

    @Override
    public void downloadImage(Context context, String path, final MQDownloadImageListener downloadImageListener) {
        // No options are passed, so caching and decoding follow the loader's configured defaults.
        ImageLoader.getInstance().loadImage(getUri(path), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (downloadImageListener != null) {
                    downloadImageListener.onSuccess(imageUri, loadedImage);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (downloadImageListener != null) {
                    downloadImageListener.onFailed(imageUri);
                }
            }
        });
    }

    /** Local paths are given to the image loader as file:// addresses. */
    private String getUri(String path) {
        if (path != null && path.startsWith("/")) {
            return "file://" + path;
        }
        return path;
    }
}
