/*
 * Shows a SeekBar turned upright and drives it from vertical touches. Measuring, sizing and
 * drawing swap width and height and rotate the canvas, so SeekBar itself still works on a
 * horizontal bar as long as this view is high. onTouchEvent turns the touch height into progress
 * and calls setProgress. The listener set in init forwards each change to mListener, with
 * mTracking marking changes made during a drag.
 */
package com.ralrano.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * Vertical seek bar for the players' volume column: the minimum is at the bottom and the maximum
 * at the top. It is a SeekBar drawn turned by 90 degrees, with its own touch handling and its own
 * change listener.
 */
public class SeekBarnew extends SeekBar {

    /**
     * Like SeekBar.OnSeekBarChangeListener, for this vertical bar.
     */
    public interface OnVolumeSeekBarChangeListener {
        void onProgressChanged(SeekBarnew seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekBarnew seekBar);

        void onStopTrackingTouch(SeekBarnew seekBar);
    }

    private OnVolumeSeekBarChangeListener mListener;
    /** True while the user drags the bar, so progress changes then count as fromUser. */
    private boolean mTracking = false;

    public SeekBarnew(Context context) {
        super(context);
        init();
    }

    public SeekBarnew(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SeekBarnew(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // progress changes, from touches or from setProgress, are passed on to the listener
        super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mListener != null) {
                    // setProgress calls from trackTouch report fromUser as false, so mTracking is
                    // what marks drag changes as the user's.
                    mListener.onProgressChanged(SeekBarnew.this, progress, fromUser || mTracking);
                }
            }

            // SeekBar's own touch handling never runs here; start and stop of tracking are
            // reported from onTouchEvent instead.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Calling the inherited SeekBar.OnSeekBarChangeListener overload would replace the forwarding
     * listener set in init, and mListener would no longer hear of changes.
     */
    public void setOnSeekBarChangeListener(OnVolumeSeekBarChangeListener listener) {
        mListener = listener;
    }

    /**
     * Moves the thumb to the current progress. Call after setProgress from outside a touch (e.g.
     * on a volume key), since the turned bar does not place its thumb by itself then.
     */
    public void HandleAfterKeyEvent() {
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // the horizontal bar inside is as long as this view is high
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // Example: a 40 x 300 slot is measured by SeekBar as 300 x 40, and swapping back gives 40
        // x 300.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        // After the turn, bar position 0 lands at the bottom edge and the bar's far end at the
        // top.
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTracking = true;
                setPressed(true);
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                trackTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTracking) {
                    trackTouch(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mTracking) {
                    trackTouch(event);
                    stopTracking();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mTracking) {
                    stopTracking();
                }
                break;
            default:
                break;
        }
        // All actions are consumed, so the rest of the gesture keeps arriving here.
        return true;
    }

    /**
     * Sets the progress from the touch height: the bottom is 0, the top is the maximum.
     */
    private void trackTouch(MotionEvent event) {
        int available = getHeight() - getPaddingTop() - getPaddingBottom();
        if (available <= 0) {
            return;
        }
        float fromBottom = getHeight() - getPaddingBottom() - event.getY();
        float scale = Math.max(0f, Math.min(1f, fromBottom / available));
        // Example: height 220 with 10 px padding top and bottom gives 200 px; a touch at y = 60 is
        // 150 px above the bottom, and 0.75 of a max of 100 gives 75. Touches beyond the ends
        // clamp to 0 or max.
        setProgress(Math.round(scale * getMax()));
        // The thumb is placed again for the new progress, as in HandleAfterKeyEvent.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        invalidate();
    }

    private void stopTracking() {
        setPressed(false);
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        if (mListener != null) {
            mListener.onStopTrackingTouch(this);
        }
        // Cleared last, so progress changes made from onStopTrackingTouch still count as from the
        // user.
        mTracking = false;
    }
}
