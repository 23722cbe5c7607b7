/*
 * Keeps an ImageView from drawing a bitmap that has already been recycled. onDraw checks the
 * bitmap behind a BitmapDrawable and, when it is recycled, skips drawing and posts
 * mCallBackWhenDrawRecycled to the UI thread. getCustomWidth gives loaders a width to decode for.
 */
package com.ralrano.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView for image loaders that share bitmaps through a cache: when the bitmap it shows has
 * been recycled elsewhere it draws nothing instead of crashing and tells its callback, so the
 * loader can load the picture again.
 */
public class ImageViewCustom extends ImageView {

    /**
     * Told (on the UI thread) when the view found its bitmap recycled while drawing.
     */
    public interface CallBackWhenDrawRecycled {
        void dosthWhenDrawRecycled();
    }

    private CallBackWhenDrawRecycled mCallBackWhenDrawRecycled;

    public ImageViewCustom(Context context) {
        super(context);
    }

    public ImageViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCallBackWhenDrawRecycled(CallBackWhenDrawRecycled callBack) {
        mCallBackWhenDrawRecycled = callBack;
    }

    /**
     * Width to decode pictures for: the laid-out width, else the measured or layout width, else
     * the screen width. Safe to call from a worker thread.
     */
    public int getCustomWidth() {
        int width = getWidth();
        if (width <= 0) {
            // Before layout getWidth is 0, so the measured width is tried next.
            width = getMeasuredWidth();
        }
        if (width <= 0) {
            ViewGroup.LayoutParams params = getLayoutParams();
            // Only a fixed size counts: MATCH_PARENT and WRAP_CONTENT are negative and fall
            // through to the screen width.
            if (params != null && params.width > 0) {
                width = params.width;
            }
        }
        if (width <= 0) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        return width;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null && bitmap.isRecycled()) {
                // drawing a recycled bitmap throws; ask for the picture again instead
                if (mCallBackWhenDrawRecycled != null) {
                    final CallBackWhenDrawRecycled callBack = mCallBackWhenDrawRecycled;
                    // Posted rather than called, so the callback runs after this draw pass and may
                    // set a new image without doing it in the middle of drawing.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.dosthWhenDrawRecycled();
                        }
                    });
                }
                // Nothing of the image is drawn this frame; the background is drawn by View.draw
                // before onDraw, so it still shows.
                return;
            }
        }
        super.onDraw(canvas);
    }
}
