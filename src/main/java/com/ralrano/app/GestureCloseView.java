/*
 * FrameLayout that holds one page view, moved by a ViewDragHelper that picks the page up only on a
 * left-edge drag. Each position change goes to onSlid, which stores the offset and the fraction
 * slid, scales the page and redraws the dim strip to its left. On release the helper settles the
 * page at 0 or at the full width, and computeScroll drives that animation. Once the page rests at
 * the full width, the view marks itself closed, stops taking touches and calls onClosed once. Call
 * addOneView before any drag can happen.
 */
package com.ralrano.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Root view of an Activity that can be closed with a finger: a drag that starts at the left edge
 * slides the page to the right. Let go past a third of the width (or with a quick flick) and the
 * page slides out and the listener is told it was closed; otherwise it slides back.
 */
public class GestureCloseView extends FrameLayout {

    /**
     * Told once the page has slid out completely.
     */
    public interface MyGestureViewChanged {
        void onClosed();
    }

    /** Part of the width the page must be dragged past to close on release. */
    private static final float CLOSE_THRESHOLD = 1f / 3;
    /** Darkness behind the page while it is fully in place (0 to 255). */
    private static final int MAX_DIM_ALPHA = 0x99;

    private final ViewDragHelper mDragHelper;
    private final float mMinFlingVelocity;
    private View mContentView;
    private MyGestureViewChanged mMyGestureViewChanged;
    private boolean mGestureEnable = true;
    /** Size the page shrinks to as it leaves, 0 to 1; 1 keeps its size. */
    private float mScale = 1f;
    /** How far the page has been slid, from 0 (in place) to 1 (gone). */
    private float mSlideFraction = 0f;
    /**
     * Last left offset of the page in pixels, kept so a layout pass can put the page back.
     */
    private int mContentLeft = 0;
    private boolean mClosed = false;

    public GestureCloseView(Context context) {
        super(context);
        mDragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
        mDragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
        // 400 dp per second, turned into pixels with the screen density because the helper reports
        // velocity in pixels per second.
        mMinFlingVelocity = 400 * getResources().getDisplayMetrics().density;
        // the dim background is drawn by this view
        setWillNotDraw(false);
    }

    public void setMyGestureViewChanged(MyGestureViewChanged listener) {
        mMyGestureViewChanged = listener;
    }

    /**
     * Puts the page into this view, filling it.
     */
    public void addOneView(View view) {
        mContentView = view;
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Sets the size (0 to 1) the page shrinks to while it is slid out; 1 keeps its size.
     */
    public void setAsGestureViewScale(float scale) {
        // Values outside 0 to 1 are clamped; for example 1.5 becomes 1 and -0.2 becomes 0.
        mScale = Math.max(0f, Math.min(1f, scale));
    }

    /**
     * Turns the close gesture on or off.
     */
    public void setGestureViewEnable(boolean enable) {
        mGestureEnable = enable;
        if (!enable) {
            mDragHelper.abort();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mGestureEnable || mContentView == null || mClosed) {
            return super.onInterceptTouchEvent(ev);
        }
        try {
            return mDragHelper.shouldInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // pointer index errors on multi-touch
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mGestureEnable || mContentView == null || mClosed) {
            return super.onTouchEvent(event);
        }
        try {
            mDragHelper.processTouchEvent(event);
        } catch (IllegalArgumentException e) {
            return false;
        }
        // Returning true keeps the rest of the gesture coming to this view, so the helper sees
        // every move.
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // a new layout pass must not jump a dragged page back into place
        if (mContentView != null && mContentLeft != 0) {
            // super.onLayout puts the page back at left 0, and shifting it by the saved offset
            // restores the drag position.
            mContentView.offsetLeftAndRight(mContentLeft);
        }
    }

    @Override
    public void computeScroll() {
        // continueSettling moves the page one step of the settle animation and returns true while
        // the animation still runs; each step goes through onViewPositionChanged.
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mContentView != null && mSlideFraction > 0f) {
            int alpha = (int) (MAX_DIM_ALPHA * (1f - mSlideFraction));
            canvas.save();
            // The clip covers only the strip between this view's left edge and the page's left
            // edge, which is the uncovered area.
            canvas.clipRect(0, 0, mContentView.getLeft(), getHeight());
            canvas.drawColor(Color.argb(alpha, 0, 0, 0));
            canvas.restore();
        }
    }

    private void onSlid(int left) {
        mContentLeft = left;
        int width = getWidth();
        // Example: a width of 1080 and a left of 540 give a fraction of 0.5.
        mSlideFraction = width > 0 ? Math.min(1f, Math.max(0f, (float) left / width)) : 0f;
        // The scale runs from 1 when the page is in place to mScale when it is gone; with mScale
        // 0.8 and a fraction of 0.5 it is 0.9.
        float scale = 1f - (1f - mScale) * mSlideFraction;
        // The pivot sits at the left middle, so the page shrinks toward its left edge, which stays
        // at the drag position.
        mContentView.setPivotX(0);
        mContentView.setPivotY(mContentView.getHeight() / 2f);
        mContentView.setScaleX(scale);
        mContentView.setScaleY(scale);
        invalidate();
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // only an edge drag (onEdgeDragStarted) picks the page up
            return false;
        }

        @Override
        public void onEdgeDragStarted(int edgeFlags, int pointerId) {
            if (mGestureEnable && mContentView != null && !mClosed) {
                // captureChildView bypasses tryCaptureView, so the page is picked up here even
                // though tryCaptureView refuses it.
                mDragHelper.captureChildView(mContentView, pointerId);
            }
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // A nonzero range lets the helper take over a drag that begins on a clickable child of
            // the page.
            return child == mContentView ? getWidth() : 0;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Keeps the page between its home position and one full width to the right; it cannot
            // move left of 0.
            return Math.max(0, Math.min(left, getWidth()));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Returning the current top blocks all vertical movement.
            return child.getTop();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            onSlid(left);
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int width = getWidth();
            // Example at width 1080: a release at 400 px closes. A release at 100 px closes only
            // with a rightward speed above the fling limit. A page at 0 always returns.
            boolean close = releasedChild.getLeft() > width * CLOSE_THRESHOLD
                    || (xvel > mMinFlingVelocity && releasedChild.getLeft() > 0);
            // settleCapturedViewAt only starts the animation. computeScroll carries it on, and
            // invalidate makes sure computeScroll gets called.
            mDragHelper.settleCapturedViewAt(close ? width : 0, releasedChild.getTop());
            invalidate();
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_IDLE && mContentView != null && !mClosed
                    && getWidth() > 0 && mContentView.getLeft() >= getWidth()) {
                mClosed = true;
                if (mMyGestureViewChanged != null) {
                    mMyGestureViewChanged.onClosed();
                }
            }
        }
    }
}
