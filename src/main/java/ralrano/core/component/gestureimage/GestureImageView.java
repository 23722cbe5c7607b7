/*
 * Holds the picture's state as a fit scale, a zoom factor and a centre point; every change goes
 * through applyMatrix, which clamps the centre and builds the image matrix. Touch events go to the
 * scale detector first and to the gesture detector only while no pinch is in progress; scrolls and
 * flings move the centre, double taps zoom or refit. Fling frames run from a posted runnable that
 * passes the elapsed milliseconds to the animation's update until it returns false; a new down, a
 * new picture or detaching stops it.
 */
package ralrano.core.component.gestureimage;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose picture is first fitted into the view and can then be zoomed with two
 * fingers (up to five times), zoomed in and out again by a double tap, and, while
 * larger than the view, moved by dragging and flinging. The picture never leaves the view
 * uncovered on a side where it is larger than the view, and stays centred where it is smaller.
 * Flings run as a {@link FlingAnimation}. Every new picture (setImageBitmap, setImageDrawable)
 * starts fitted and centred.
 */
public class GestureImageView extends ImageView {

    /** Largest zoom, relative to the fitted picture. */
    private static final float MAX_SCALE = 5.0f;
    /** Zoom reached by a double tap. */
    private static final float DOUBLE_TAP_SCALE = 2.0f;
    /** Delay between two animation frames, in milliseconds. */
    private static final long FRAME_DELAY = 16;

    /**
     * Reused for every apply and reset before each use.
     */
    private final Matrix mMatrix = new Matrix();
    /** Scale at which the whole picture fits into the view. */
    private float mFitScale = 1.0f;
    /** Zoom relative to the fitted picture, from 1 to MAX_SCALE. */
    private float mScale = 1.0f;
    /** Centre of the picture in view coordinates. */
    private float mX, mY;

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private FlingAnimation mFlingAnimation;
    private Animation mAnimation;
    private long mLastFrameTime;

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type makes ImageView draw with the matrix set in applyMatrix.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mGestureDetector = new GestureDetector(context, new GestureListener());
        mFlingAnimation = new FlingAnimation();
        mFlingAnimation.setListener(new FlingAnimationListener() {
            @Override
            public void onMove(float deltaX, float deltaY) {
                // Each fling step goes through moveBy, so the same clamping stops the picture at
                // the edges.
                moveBy(deltaX, deltaY);
            }

            @Override
            public void onComplete() {
            }
        });
        // During construction the view has no size, so this returns early; the real fit happens in
        // onSizeChanged.
        resetImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Also called by ImageView's constructor, before this class has set itself up.
        if (mFlingAnimation != null) {
            // A running fling must not move the new picture.
            stopAnimation();
            resetImage();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Every size change refits the picture, dropping any zoom and pan.
        resetImage();
    }

    /** Fits the picture into the view and centres it. */
    private void resetImage() {
        Drawable drawable = getDrawable();
        // Content area without padding.
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        // Example: content 1000×500, picture 2000×2000: min(0.5, 0.25) = 0.25, so it is shown
        // 500×500 and fits whole.
        mFitScale = Math.min((float) viewWidth / drawable.getIntrinsicWidth(),
                (float) viewHeight / drawable.getIntrinsicHeight());
        mScale = 1.0f;
        mX = getPaddingLeft() + viewWidth / 2.0f;
        mY = getPaddingTop() + viewHeight / 2.0f;
        applyMatrix();
    }

    private boolean hasImage() {
        Drawable drawable = getDrawable();
        return drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && getWidth() > 0 && getHeight() > 0;
    }

    /** Zooms by factor around (pivotX, pivotY), within 1 and MAX_SCALE. */
    private void zoomBy(float factor, float pivotX, float pivotY) {
        // Example: mScale 4, factor 1.5 gives 6, clamped to 5; the applied ratio is then 1.25, not
        // 1.5.
        float scale = Math.max(1.0f, Math.min(MAX_SCALE, mScale * factor));
        float applied = scale / mScale;
        mScale = scale;
        // Scaling the centre's distance from the pivot by the applied ratio keeps the point under
        // the pivot still.
        mX = pivotX + (mX - pivotX) * applied;
        mY = pivotY + (mY - pivotY) * applied;
        applyMatrix();
    }

    private void moveBy(float deltaX, float deltaY) {
        mX += deltaX;
        mY += deltaY;
        applyMatrix();
    }

    /** Keeps the picture over the view, then shows it at the current scale and position. */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        // Total scale from picture pixels to view pixels is fit times zoom.
        float scale = mFitScale * mScale;
        float width = drawable.getIntrinsicWidth() * scale;
        float height = drawable.getIntrinsicHeight() * scale;
        // The clamped centre is written back, so later moves start from a valid place and a fling
        // past an edge stops there.
        mX = clampCentre(mX, width, getPaddingLeft(), getWidth() - getPaddingRight());
        mY = clampCentre(mY, height, getPaddingTop(), getHeight() - getPaddingBottom());

        mMatrix.reset();
        // Scaling about the origin first, then translating by half the size, puts the picture's
        // centre at (mX, mY).
        mMatrix.postScale(scale, scale);
        mMatrix.postTranslate(mX - width / 2.0f, mY - height / 2.0f);
        setImageMatrix(mMatrix);
        invalidate();
    }

    /**
     * Centre for a picture of the given size between start and end: in the middle if it is not
     * larger, else so that it covers the whole range.
     */
    private static float clampCentre(float centre, float size, float start, float end) {
        // Example: range 0 to 1000, picture 800 wide: centre 500. Picture 2000 wide: half 1000, so
        // the centre is held between 0 and 1000, e.g. 1200 becomes 1000 and the left edge sits at
        // 0.
        if (size <= end - start) {
            return (start + end) / 2.0f;
        }
        float half = size / 2.0f;
        return Math.max(end - half, Math.min(start + half, centre));
    }

    private void startAnimation(Animation animation) {
        mAnimation = animation;
        // The first frame's delta counts from now.
        mLastFrameTime = SystemClock.uptimeMillis();
        // Removed before posting so two frame loops never run at once.
        removeCallbacks(mAnimationRunnable);
        post(mAnimationRunnable);
    }

    private void stopAnimation() {
        mAnimation = null;
        removeCallbacks(mAnimationRunnable);
    }

    private final Runnable mAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            Animation animation = mAnimation;
            if (animation == null) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            long delta = now - mLastFrameTime;
            mLastFrameTime = now;
            // Continues only while update returns true and no other animation has replaced this
            // one; a replaced animation is left in place.
            if (animation.update(GestureImageView.this, delta) && mAnimation == animation) {
                postDelayed(this, FRAME_DELAY);
            } else if (mAnimation == animation) {
                mAnimation = null;
            }
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!hasImage()) {
            // Without a picture or a size, ImageView's normal handling (such as clicks) applies.
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A finger going down stops a running fling.
            stopAnimation();
        }
        mScaleDetector.onTouchEvent(event);
        // The gesture detector is not fed during a pinch, so the fingers' movement is not also
        // taken as a scroll.
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        // Always consumed so the view receives the rest of the gesture.
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // True on down so the detector goes on to report scrolls, flings and taps for this
            // touch.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Scroll distances are previous minus current position, so they are negated for the
            // picture to follow the finger.
            moveBy(-distanceX, -distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Only a zoomed picture flings; at zoom 1 it fits and clampCentre would hold it
            // centred anyway.
            if (mScale > 1.0f) {
                mFlingAnimation.setVelocityX(velocityX);
                mFlingAnimation.setVelocityY(velocityY);
                startAnimation(mFlingAnimation);
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Toggles: a zoomed picture is refitted, otherwise it zooms to twice the fit around
            // the tap point.
            if (mScale > 1.0f) {
                resetImage();
            } else {
                zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Only taps confirmed not to start a double tap count as clicks, so an OnClickListener
            // still works.
            return performClick();
        }
    }
}
