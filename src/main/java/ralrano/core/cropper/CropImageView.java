/*
 * Shows a picture like an ImageView and overlays a crop rectangle that can be moved and resized.
 * onDraw first recomputes mBitmapRect, the picture's place in view coordinates, and places
 * mCropRect whenever mCropRectInitialized is false. A new bitmap, a new view size, a new aspect
 * ratio or a moved picture clears that flag. On ACTION_DOWN onTouchEvent asks findHandle which
 * part was grabbed, and onHandleMoved then moves or resizes mCropRect on each move, kept inside
 * mBitmapRect and above a minimum size. Dragging works only after onDraw has run with a picture,
 * because the rectangle is set up there.
 */
package ralrano.core.cropper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import ralrano.core.R;

/**
 * An ImageView with a crop rectangle drawn over the shown picture. The rectangle stays inside the
 * picture; dragging a corner resizes it (keeping the aspect ratio when that is fixed) and
 * dragging inside moves it. Touches elsewhere, and all touches while the rectangle is hidden,
 * go to the ImageView itself, so click listeners keep working.
 */
public class CropImageView extends ImageView {

    /** Guidelines are never drawn. */
    public static final int GUIDELINES_OFF = 0;
    /** Guidelines are drawn while the rectangle is being dragged. */
    public static final int GUIDELINES_ON_TOUCH = 1;
    /** Guidelines are always drawn. */
    public static final int GUIDELINES_ON = 2;

    /**
     * Default for both parts of the aspect ratio, giving 1:1.
     */
    private static final int DEFAULT_ASPECT_RATIO = 1;

    /* the parts of the rectangle a touch can grab */
    private static final int HANDLE_NONE = 0;
    /**
     * findHandle tests the corners before the centre, so a touch near a corner resizes the
     * rectangle instead of moving it.
     */
    private static final int HANDLE_LEFT_TOP = 1;
    private static final int HANDLE_RIGHT_TOP = 2;
    private static final int HANDLE_LEFT_BOTTOM = 3;
    private static final int HANDLE_RIGHT_BOTTOM = 4;
    private static final int HANDLE_CENTER = 5;

    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGuidelinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Fills the four dimmed bands around the crop rectangle.
     */
    private final Paint mSurroundingPaint = new Paint();

    /**
     * Sizes in pixels, converted from dp in init: corner mark stroke and length, the touch reach
     * around a corner, and the smallest width or height a resize allows.
     */
    private float mCornerThickness;
    private float mCornerLength;
    private float mHandleRadius;
    private float mMinCropSize;

    /** Where the picture is shown, in view coordinates. */
    private final RectF mBitmapRect = new RectF();
    /** The crop rectangle, in view coordinates. */
    private final RectF mCropRect = new RectF();
    /**
     * False until onDraw places mCropRect; cleared whenever the picture or its placement may have
     * changed, so the next draw recentres the rectangle.
     */
    private boolean mCropRectInitialized = false;

    private int mGuidelines = GUIDELINES_ON_TOUCH;
    private boolean mFixAspectRatio = false;
    private int mAspectRatioX = DEFAULT_ASPECT_RATIO;
    private int mAspectRatioY = DEFAULT_ASPECT_RATIO;
    /**
     * Only View.VISIBLE draws the rectangle and enables dragging; any other value leaves a plain
     * ImageView.
     */
    private int mCropViewVisibility = View.VISIBLE;

    /**
     * Part grabbed by the current gesture, HANDLE_NONE when no drag is active; also switches
     * guidelines on in GUIDELINES_ON_TOUCH mode.
     */
    private int mPressedHandle = HANDLE_NONE;
    /**
     * Previous touch point; the centre drag moves by the difference from it.
     */
    private float mLastTouchX;
    private float mLastTouchY;

    public CropImageView(Context context) {
        super(context);
        init(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * attrs is null for the code-only constructor, and then the field defaults stay.
     */
    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CropImageView, 0, 0);
            try {
                mGuidelines = a.getInteger(R.styleable.CropImageView_guidelines, GUIDELINES_ON_TOUCH);
                mFixAspectRatio = a.getBoolean(R.styleable.CropImageView_fixAspectRatio, false);
                // Ratio parts below 1 from XML are raised to 1, so the ratio division never
                // divides by zero.
                mAspectRatioX = Math.max(1, a.getInteger(R.styleable.CropImageView_aspectRatioX, DEFAULT_ASPECT_RATIO));
                mAspectRatioY = Math.max(1, a.getInteger(R.styleable.CropImageView_aspectRatioY, DEFAULT_ASPECT_RATIO));
                int imageResource = a.getResourceId(R.styleable.CropImageView_imageResource, 0);
                if (imageResource != 0) {
                    setImageResource(imageResource);
                }
            } finally {
                a.recycle();
            }
        }

        // These sizes are fixed dp values, not read from attributes.
        float borderThickness = dp(3);
        mCornerThickness = dp(5);
        mCornerLength = dp(20);
        mHandleRadius = dp(24);
        mMinCropSize = dp(40);

        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(borderThickness);
        mBorderPaint.setColor(Color.parseColor("#AAFFFFFF"));

        mCornerPaint.setStyle(Paint.Style.STROKE);
        mCornerPaint.setStrokeWidth(mCornerThickness);
        mCornerPaint.setColor(Color.WHITE);

        mGuidelinePaint.setStyle(Paint.Style.STROKE);
        mGuidelinePaint.setStrokeWidth(dp(1));
        mGuidelinePaint.setColor(Color.parseColor("#AAFFFFFF"));

        mSurroundingPaint.setColor(Color.parseColor("#B0000000"));
    }

    /**
     * Converts dp to pixels with the current display metrics.
     */
    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Only setImageBitmap clears the flag directly; other image setters rely on
        // updateBitmapRect noticing that mBitmapRect changed.
        super.setImageBitmap(bm);
        // a new picture gets a fresh crop rectangle
        mCropRectInitialized = false;
        invalidate();
    }

    /**
     * Fixes the crop rectangle to the ratio x:y (e.g. 10, 10 keeps it square) and resets it.
     */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        // Zero or negative parts are rejected because the ratio divides by mAspectRatioY.
        if (aspectRatioX <= 0 || aspectRatioY <= 0) {
            throw new IllegalArgumentException("Cannot set aspect ratio value to a number less than or equal to 0.");
        }
        mAspectRatioX = aspectRatioX;
        mAspectRatioY = aspectRatioY;
        mFixAspectRatio = true;
        // Clearing the flag makes the next draw rebuild the rectangle at the new ratio.
        mCropRectInitialized = false;
        invalidate();
    }

    /**
     * @param guidelines GUIDELINES_OFF, GUIDELINES_ON_TOUCH or GUIDELINES_ON
     */
    public void setGuidelines(int guidelines) {
        // The value is not checked; anything but GUIDELINES_ON or GUIDELINES_ON_TOUCH draws no
        // lines.
        mGuidelines = guidelines;
        invalidate();
    }

    /**
     * Shows (View.VISIBLE) or hides (View.INVISIBLE / View.GONE) the crop rectangle; the picture
     * stays visible either way.
     */
    public void setCropViewVisibility(int visibility) {
        mCropViewVisibility = visibility;
        // Any drag in progress is forgotten, so a later MOVE or UP goes to the ImageView.
        mPressedHandle = HANDLE_NONE;
        invalidate();
    }

    public void setCropCornerPaintColor(int color) {
        mCornerPaint.setColor(color);
        invalidate();
    }

    public void setCropBorderPaintColor(int color) {
        mBorderPaint.setColor(color);
        invalidate();
    }

    public void setCropGuidelinePaintColor(int color) {
        mGuidelinePaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size can move or scale the picture, so the rectangle is rebuilt on the next draw.
        mCropRectInitialized = false;
    }

    /**
     * Recomputes where the picture is drawn; returns false when there is no picture to crop.
     */
    private boolean updateBitmapRect() {
        // A drawable with no intrinsic size counts as no picture.
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            mBitmapRect.setEmpty();
            return false;
        }
        // The drawable's bounds are mapped through the image matrix, which works inside the padded
        // content area, then shifted by the padding into view coordinates.
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        getImageMatrix().mapRect(rect);
        rect.offset(getPaddingLeft(), getPaddingTop());
        // clip to the part of the view the picture is actually visible in
        if (!rect.intersect(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom())) {
            mBitmapRect.setEmpty();
            return false;
        }
        // Only a real change resets the rectangle, so the redraws during a drag keep the user's
        // rectangle.
        if (!rect.equals(mBitmapRect)) {
            mBitmapRect.set(rect);
            mCropRectInitialized = false;
        }
        return true;
    }

    /**
     * Puts the crop rectangle in the middle of the picture: as large as the aspect ratio allows
     * when the ratio is fixed, otherwise with a 10% margin.
     */
    private void initCropRect() {
        float bw = mBitmapRect.width();
        float bh = mBitmapRect.height();
        float w;
        float h;
        if (mFixAspectRatio) {
            // Example: a 300 x 200 picture at 1:1 has 1.5 > 1, so h = 200 and w = 200, a
            // full-height square; at 2:1 the else branch gives 300 x 150.
            float ratio = (float) mAspectRatioX / mAspectRatioY;
            if (bw / bh > ratio) {
                h = bh;
                w = h * ratio;
            } else {
                w = bw;
                h = w / ratio;
            }
        } else {
            // Example: 300 x 200 gives 240 x 160, leaving 30 and 20 on each side.
            w = bw * 0.8f;
            h = bh * 0.8f;
        }
        float left = mBitmapRect.centerX() - w / 2;
        float top = mBitmapRect.centerY() - h / 2;
        mCropRect.set(left, top, left + w, top + h);
        mCropRectInitialized = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn over the picture while the rectangle is hidden or no picture is
        // visible; super has already drawn the picture.
        if (mCropViewVisibility != View.VISIBLE || !updateBitmapRect()) {
            return;
        }
        if (!mCropRectInitialized) {
            initCropRect();
        }
        RectF b = mBitmapRect;
        RectF c = mCropRect;

        // darken the picture outside the rectangle
        canvas.drawRect(b.left, b.top, b.right, c.top, mSurroundingPaint);
        canvas.drawRect(b.left, c.bottom, b.right, b.bottom, mSurroundingPaint);
        // The side bands cover only the rectangle's height, because the top and bottom bands
        // already span the full picture width; no area is darkened twice.
        canvas.drawRect(b.left, c.top, c.left, c.bottom, mSurroundingPaint);
        canvas.drawRect(c.right, c.top, b.right, c.bottom, mSurroundingPaint);

        if (mGuidelines == GUIDELINES_ON
                || (mGuidelines == GUIDELINES_ON_TOUCH && mPressedHandle != HANDLE_NONE)) {
            // Rule-of-thirds lines at one and two thirds of the rectangle's width and height.
            float thirdW = c.width() / 3;
            float thirdH = c.height() / 3;
            canvas.drawLine(c.left + thirdW, c.top, c.left + thirdW, c.bottom, mGuidelinePaint);
            canvas.drawLine(c.right - thirdW, c.top, c.right - thirdW, c.bottom, mGuidelinePaint);
            canvas.drawLine(c.left, c.top + thirdH, c.right, c.top + thirdH, mGuidelinePaint);
            canvas.drawLine(c.left, c.bottom - thirdH, c.right, c.bottom - thirdH, mGuidelinePaint);
        }

        canvas.drawRect(c, mBorderPaint);

        // corner marks, drawn just outside the border
        float o = mCornerThickness / 2;
        // o is half the corner stroke, so each mark lies just outside the border, and starting at
        // 2 * o lets the two lines of a corner meet. The mark length is capped at half the shorter
        // side, so marks from opposite corners never cross on a small rectangle.
        float len = Math.min(mCornerLength, Math.min(c.width(), c.height()) / 2);
        canvas.drawLine(c.left - o, c.top - o * 2, c.left - o, c.top + len, mCornerPaint);
        canvas.drawLine(c.left - o * 2, c.top - o, c.left + len, c.top - o, mCornerPaint);
        canvas.drawLine(c.right + o, c.top - o * 2, c.right + o, c.top + len, mCornerPaint);
        canvas.drawLine(c.right + o * 2, c.top - o, c.right - len, c.top - o, mCornerPaint);
        canvas.drawLine(c.left - o, c.bottom + o * 2, c.left - o, c.bottom - len, mCornerPaint);
        canvas.drawLine(c.left - o * 2, c.bottom + o, c.left + len, c.bottom + o, mCornerPaint);
        canvas.drawLine(c.right + o, c.bottom + o * 2, c.right + o, c.bottom - len, mCornerPaint);
        canvas.drawLine(c.right + o * 2, c.bottom + o, c.right - len, c.bottom + o, mCornerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Hidden or disabled: plain ImageView touch handling.
        if (mCropViewVisibility != View.VISIBLE || !isEnabled()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Before the first draw with a picture there is no rectangle to grab.
                if (!mCropRectInitialized || mBitmapRect.isEmpty()) {
                    return super.onTouchEvent(event);
                }
                mPressedHandle = findHandle(event.getX(), event.getY());
                if (mPressedHandle == HANDLE_NONE) {
                    // A touch away from the rectangle and its corners goes to the ImageView, so
                    // clicks keep working.
                    return super.onTouchEvent(event);
                }
                mLastTouchX = event.getX();
                mLastTouchY = event.getY();
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the gesture while the rectangle is
                    // dragged.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Redraw so GUIDELINES_ON_TOUCH lines appear at once.
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mPressedHandle == HANDLE_NONE) {
                    return super.onTouchEvent(event);
                }
                // Corners follow the absolute finger position and the centre moves by the
                // difference from the last point, which is why the last point is stored only
                // afterwards.
                onHandleMoved(event.getX(), event.getY());
                mLastTouchX = event.getX();
                mLastTouchY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPressedHandle == HANDLE_NONE) {
                    return super.onTouchEvent(event);
                }
                mPressedHandle = HANDLE_NONE;
                if (getParent() != null) {
                    // Lets the parent intercept touches again.
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                invalidate();
                return true;
            default:
                // Other actions, such as extra pointers, are consumed during a drag and go to the
                // ImageView otherwise.
                return mPressedHandle != HANDLE_NONE || super.onTouchEvent(event);
        }
    }

    /**
     * The corners are tested in this order before the centre, so on a rectangle small enough for
     * the hit areas to overlap, left-top wins.
     */
    private int findHandle(float x, float y) {
        RectF c = mCropRect;
        if (near(x, y, c.left, c.top)) {
            return HANDLE_LEFT_TOP;
        } else if (near(x, y, c.right, c.top)) {
            return HANDLE_RIGHT_TOP;
        } else if (near(x, y, c.left, c.bottom)) {
            return HANDLE_LEFT_BOTTOM;
        } else if (near(x, y, c.right, c.bottom)) {
            return HANDLE_RIGHT_BOTTOM;
        } else if (c.contains(x, y)) {
            return HANDLE_CENTER;
        }
        return HANDLE_NONE;
    }

    private boolean near(float x, float y, float px, float py) {
        // The hit area is a square of side 2 * mHandleRadius around the point, not a circle.
        return Math.abs(x - px) <= mHandleRadius && Math.abs(y - py) <= mHandleRadius;
    }

    /**
     * Keeps mCropRect inside mBitmapRect; a corner drag also keeps each side at least mMinCropSize
     * unless the picture itself is smaller.
     */
    private void onHandleMoved(float x, float y) {
        RectF b = mBitmapRect;
        RectF c = mCropRect;
        if (mPressedHandle == HANDLE_CENTER) {
            float dx = x - mLastTouchX;
            float dy = y - mLastTouchY;
            // keep the whole rectangle on the picture
            dx = Math.max(b.left - c.left, Math.min(dx, b.right - c.right));
            dy = Math.max(b.top - c.top, Math.min(dy, b.bottom - c.bottom));
            // The clamps stop either edge passing the picture; with the rectangle 5 px right of
            // the picture's left edge, a drag of -10 is cut to -5.
            c.offset(dx, dy);
            return;
        }

        // the corner opposite the dragged one stays where it is
        boolean dragLeft = mPressedHandle == HANDLE_LEFT_TOP || mPressedHandle == HANDLE_LEFT_BOTTOM;
        // The corner opposite the dragged one is the anchor.
        boolean dragTop = mPressedHandle == HANDLE_LEFT_TOP || mPressedHandle == HANDLE_RIGHT_TOP;
        float anchorX = dragLeft ? c.right : c.left;
        float anchorY = dragTop ? c.bottom : c.top;
        // Room from the anchor to the picture edge in the drag direction, the largest size the
        // rectangle can take.
        float maxW = dragLeft ? anchorX - b.left : b.right - anchorX;
        float maxH = dragTop ? anchorY - b.top : b.bottom - anchorY;

        // Size measured from the anchor toward the finger; it goes negative when the finger
        // crosses the anchor, and the minimum clamps below then hold it at mMinCropSize.
        float w = dragLeft ? anchorX - x : x - anchorX;
        float h = dragTop ? anchorY - y : y - anchorY;

        if (mFixAspectRatio) {
            float ratio = (float) mAspectRatioX / mAspectRatioY;
            // follow whichever side the finger pulls further
            w = Math.max(w, h * ratio);
            // Taking the larger of w and h * ratio follows whichever side the finger pulls
            // further: ratio 2, w 100, h 80 gives w 160. minW keeps both sides at least
            // mMinCropSize: with min 40, ratio 2 gives 80 (h 40) and ratio 0.5 gives 40 (h 80).
            float minW = Math.max(mMinCropSize, mMinCropSize * ratio);
            w = Math.max(w, minW);
            w = Math.min(w, maxW);
            h = w / ratio;
            // When the height limit is hit, the width is taken from it so the ratio holds; on a
            // small picture this can go below the minimum.
            if (h > maxH) {
                h = maxH;
                w = h * ratio;
            }
        } else {
            // Without a fixed ratio each side is clamped on its own, first to the minimum, then to
            // the room available.
            w = Math.min(Math.max(w, mMinCropSize), maxW);
            h = Math.min(Math.max(h, mMinCropSize), maxH);
        }

        // The rectangle is rebuilt from the anchor, which stays where it was.
        if (dragLeft) {
            c.left = anchorX - w;
            c.right = anchorX;
        } else {
            c.left = anchorX;
            c.right = anchorX + w;
        }
        if (dragTop) {
            c.top = anchorY - h;
            c.bottom = anchorY;
        } else {
            c.top = anchorY;
            c.bottom = anchorY + h;
        }
    }
}
