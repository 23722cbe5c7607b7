/*
 * Keeps three matrices. The base matrix fits the drawable into the view, the support matrix holds
 * the user's zoom and pan, and the draw matrix is the base followed by the support and is what the
 * ImageView shows. Every change to the support matrix goes through checkAndDisplayMatrix, which
 * first pulls the image back inside the view and records which edge is reached, then applies the
 * draw matrix. onTouch passes each event to the scale detector and then to the gesture detector:
 * pinches scale the support matrix about the focus, and drags translate it. The recorded edge
 * decides in onDrag whether the parent may intercept again.
 */
package galnotec.core.pdf.viewer;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Touch handling for a page ImageView: the image is fitted centred in the view (base matrix), two
 * fingers zoom it between MIN_SCALE and MAX_SCALE, one finger pans it while zoomed, and a single
 * tap goes to the OnViewTapListener. While zoomed the parent (the page pager) may only take the
 * gesture once the image is dragged against its left or right edge.
 */
public class PDFViewAttacher implements View.OnTouchListener {
    /**
     * Scale is read from the support matrix only, so 1.0 means the page is exactly fitted.
     */
    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 3.0f;

    /**
     * Records which horizontal sides of the image touch the view. It is set in checkMatrixBounds
     * and read in onDrag.
     */
    private static final int EDGE_NONE = -1;
    private static final int EDGE_LEFT = 0;
    private static final int EDGE_RIGHT = 1;
    private static final int EDGE_BOTH = 2;

    /**
     * Called when the user taps once on the view.
     */
    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }

    private final ImageView mImageView;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;

    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    private final RectF mDisplayRect = new RectF();
    private final float[] mMatrixValues = new float[9];

    private int mScrollEdge = EDGE_BOTH;
    private OnViewTapListener mViewTapListener;

    public PDFViewAttacher(ImageView imageView) {
        mImageView = imageView;
        // MATRIX is required, because otherwise the ImageView ignores setImageMatrix.
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        mImageView.setOnTouchListener(this);

        mGestureDetector = new GestureDetector(imageView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        if (mViewTapListener != null) {
                            mViewTapListener.onViewTap(mImageView, e.getX(), e.getY());
                        }
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        // onScroll reports distance as previous position minus current position,
                        // so the values are negated to get the finger's movement.
                        onDrag(-distanceX, -distanceY);
                        return true;
                    }
                });
        // Only single taps are used; without this the detector would wait for a second tap.
        mGestureDetector.setOnDoubleTapListener(null);

        mScaleDetector = new ScaleGestureDetector(imageView.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float factor = detector.getScaleFactor();
                        // A NaN or infinite factor is skipped so it cannot corrupt the matrix.
                        if (Float.isNaN(factor) || Float.isInfinite(factor)) {
                            return false;
                        }
                        float scale = getScale();
                        // Example: at scale 2.8, a factor of 1.2 would give 3.36. That is clamped
                        // to 3.0, so the applied factor becomes 3.0/2.8 ≈ 1.07.
                        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
                        factor = target / scale;
                        mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                        checkAndDisplayMatrix();
                        return true;
                    }
                });
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        mViewTapListener = listener;
    }

    /**
     * Refits the image after its drawable or the view size changed; any zoom is reset.
     */
    public void update() {
        Drawable d = mImageView.getDrawable();
        int viewWidth = getImageViewWidth();
        int viewHeight = getImageViewHeight();
        // Both matrices are reset even when the drawable or the size is missing, leaving the
        // identity in that case.
        mBaseMatrix.reset();
        mSuppMatrix.reset();
        if (d != null && viewWidth > 0 && viewHeight > 0
                && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, viewWidth, viewHeight);
            // CENTER keeps the aspect ratio. For example, a 1000x1400 page in a 1080x1920 view is
            // scaled by 1.08 to 1080x1512 and moved down by 204.
            mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        checkAndDisplayMatrix();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Without a drawable the event is not consumed, so the view's normal handling applies.
        if (mImageView.getDrawable() == null) {
            return false;
        }
        ViewParent parent = v.getParent();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A zoomed page keeps the drag for panning until an edge is reached.
                if (parent != null && getScale() > MIN_SCALE) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Second finger: this is a pinch, the pager must not turn the page.
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        // The scale detector sees each event first, so onDrag can use isInProgress to tell that a
        // pinch is running.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // Always consumes the event, so this view keeps receiving the rest of the gesture.
        return true;
    }

    private void onDrag(float dx, float dy) {
        // Scroll events during a pinch are ignored, so two-finger movement only zooms.
        if (mScaleDetector.isInProgress()) {
            return;
        }
        // At the fitted scale nothing pans, but the edge check below still runs, and EDGE_BOTH
        // lets the pager take over.
        if (getScale() > MIN_SCALE) {
            mSuppMatrix.postTranslate(dx, dy);
            checkAndDisplayMatrix();
        }
        // Dragging against an edge hands the gesture to the pager so it can turn the page.
        ViewParent parent = mImageView.getParent();
        // dx >= 1 means the finger moves right while the image's left edge is already showing.
        // Movement under 1px does not release the gesture.
        if (parent != null && (mScrollEdge == EDGE_BOTH
                || (mScrollEdge == EDGE_LEFT && dx >= 1f)
                || (mScrollEdge == EDGE_RIGHT && dx <= -1f))) {
            parent.requestDisallowInterceptTouchEvent(false);
        }
    }

    private float getScale() {
        // Only MSCALE_X is read. The support matrix is only ever scaled uniformly and translated,
        // so this value is the zoom factor.
        mSuppMatrix.getValues(mMatrixValues);
        return mMatrixValues[Matrix.MSCALE_X];
    }

    private Matrix getDrawMatrix() {
        // The matrix is rebuilt in a reused field on each call, so callers must not keep the
        // returned object.
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        return mDrawMatrix;
    }

    private void checkAndDisplayMatrix() {
        // Bounds are corrected before the matrix is shown, so no frame shows the image past its
        // limits.
        checkMatrixBounds();
        mImageView.setImageMatrix(getDrawMatrix());
    }

    /**
     * Keeps the image inside the view: centred on an axis where it is smaller than the view,
     * otherwise with no empty gap at either side. Records which horizontal edges are reached.
     */
    private void checkMatrixBounds() {
        Drawable d = mImageView.getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0
                || getImageViewWidth() <= 0 || getImageViewHeight() <= 0) {
            // Without a drawable or a size nothing can be bounded, and EDGE_BOTH lets the parent
            // take any drag.
            mScrollEdge = EDGE_BOTH;
            return;
        }
        mDisplayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getDrawMatrix().mapRect(mDisplayRect);

        float height = mDisplayRect.height();
        float width = mDisplayRect.width();
        float deltaX = 0;
        float deltaY = 0;

        int viewHeight = getImageViewHeight();
        if (height <= viewHeight) {
            // Example: with a view height of 1920 and an image 1512 tall whose top is at 0, deltaY
            // = (1920-1512)/2 - 0 = 204, which centres it.
            deltaY = (viewHeight - height) / 2 - mDisplayRect.top;
        } else if (mDisplayRect.top > 0) {
            deltaY = -mDisplayRect.top;
        } else if (mDisplayRect.bottom < viewHeight) {
            deltaY = viewHeight - mDisplayRect.bottom;
        }

        int viewWidth = getImageViewWidth();
        if (width <= viewWidth) {
            deltaX = (viewWidth - width) / 2 - mDisplayRect.left;
            mScrollEdge = EDGE_BOTH;
        } else if (mDisplayRect.left >= 0) {
            deltaX = -mDisplayRect.left;
            mScrollEdge = EDGE_LEFT;
        } else if (mDisplayRect.right <= viewWidth) {
            deltaX = viewWidth - mDisplayRect.right;
            mScrollEdge = EDGE_RIGHT;
        } else {
            mScrollEdge = EDGE_NONE;
        }

        // The correction goes into the support matrix, so it carries into later zoom and pan
        // steps.
        mSuppMatrix.postTranslate(deltaX, deltaY);
    }

    private int getImageViewWidth() {
        // Padding is subtracted, so this is the width of the content area.
        return mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
    }

    private int getImageViewHeight() {
        return mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
    }
}
