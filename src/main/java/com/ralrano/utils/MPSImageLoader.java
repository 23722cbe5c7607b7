/*
 * Puts web pictures into ImageViews through the application's shared image loader. Every public
 * overload picks a placeholder drawable and whether to fade, then builds fresh DisplayImageOptions
 * through options() or builder() and hands them to display(). builder() fixes the settings all
 * calls share: memory and disk caching, RGB_565 decoding and the displayer. options() uses one
 * drawable for the loading, empty-address and failure states. The class holds no state of its own,
 * so calls may come in any order.
 */
package com.ralrano.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.ralrano.app.MPSApplication;

import com.galnotec.phone.lenovo.los.R;

/**
 * Shows web pictures through the shared universal-image-loader (MPSApplication.getImageLoader()),
 * cached in memory and on disk. The showHttpImage methods fade the picture in; the
 * showHttpImageNotAnim ones show it at once, for list rows that are rebound while scrolling.
 */
public class MPSImageLoader {

    /**
     * Fade duration in milliseconds, used only when builder() is called with anim true.
     */
    private static final int FADE_IN_MILLIS = 300;

    public static void showHttpImage(String url, ImageView imageView) {
        // Uses the default placeholder for the loading, empty and failed states, and fades in.
        display(url, imageView, options(R.drawable.pdf_load_default, true));
    }

    /** Decodes the picture at about width x height pixels. */
    public static void showHttpImage(String url, ImageView imageView, int width, int height) {
        // The limits are set on the view itself, so they stay on it for every later load into the
        // same view.
        imageView.setMaxWidth(width);
        imageView.setMaxHeight(height);
        display(url, imageView, options(R.drawable.pdf_load_default, true));
    }

    /** With anim false the picture shows at once. */
    public static void showHttpImage(String url, ImageView imageView, boolean anim) {
        display(url, imageView, options(R.drawable.pdf_load_default, anim));
    }

    /**
     * Three separate drawables for the three states; always fades, since builder is called with
     * true.
     */
    public static void showHttpImage(String url, ImageView imageView, int loadingResId, int emptyResId,
            int failResId) {
        DisplayImageOptions options = builder(true)
                .showImageOnLoading(loadingResId)
                .showImageForEmptyUri(emptyResId)
                .showImageOnFail(failResId)
                .build();
        display(url, imageView, options);
    }

    public static void showHttpImageNotAnim(String url, ImageView imageView) {
        display(url, imageView, options(R.drawable.pdf_load_default, false));
    }

    /** placeholderResId shows while loading and when the address is empty or fails. */
    public static void showHttpImageNotAnim(String url, ImageView imageView, int placeholderResId) {
        display(url, imageView, options(placeholderResId, false));
    }

    /**
     * Passes the same resource id to all three states, so the user sees one picture until the real
     * one arrives.
     */
    private static DisplayImageOptions options(int placeholderResId, boolean anim) {
        return builder(anim)
                .showImageOnLoading(placeholderResId)
                .showImageForEmptyUri(placeholderResId)
                .showImageOnFail(placeholderResId)
                .build();
    }

    /**
     * RGB_565 stores 2 bytes per pixel instead of 4 and has no alpha, so a 100x100 picture takes
     * 20,000 bytes rather than 40,000, and transparent areas come out opaque.
     */
    private static DisplayImageOptions.Builder builder(boolean anim) {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(anim ? new FadeInBitmapDisplayer(FADE_IN_MILLIS) : new SimpleBitmapDisplayer());
    }

    /**
     * A null view returns without loading anything, so callers need not check for it; the url is
     * passed on unchanged.
     */
    private static void display(String url, ImageView imageView, DisplayImageOptions options) {
        if (imageView == null) {
            return;
        }
        MPSApplication.getImageLoader().displayImage(url, imageView, options);
    }
}
