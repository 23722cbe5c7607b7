/*
 * Clips an ImageView's drawing to a rounded rectangle or an oval and strokes a border along the
 * same outline. round_background decides where the clip goes. In draw it covers background and
 * picture; in onDraw it covers the picture only, so at most one clip is active per frame. Both
 * paths build the outline with buildClipPath from the view size and scroll offset, and onDraw
 * draws the border after the picture so it lies on top. With no corner radius and no oval,
 * isRounded is false and nothing is clipped at all.
 */
package ralrano.core.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import ralrano.core.R;

/**
 * ImageView that clips its picture to a rounded rectangle or an oval and can draw a border on
 * that outline. Attributes (R.styleable.RoundedImageView): corner_radius and border_width
 * (dimensions), border_color, round_background (clip the background too) and is_oval.
 */
public class RoundedImageView extends ImageView {

    private static final int DEFAULT_RADIUS = 0;
    private static final int DEFAULT_BORDER_WIDTH = 0;

    /**
     * Ordered like the values of the android:scaleType attribute, matrix being 0 and centerInside
     * 7, so the int read from it indexes straight into this array.
     */
    private static final ScaleType[] SCALE_TYPES = {
            ScaleType.MATRIX,
            ScaleType.FIT_XY,
            ScaleType.FIT_START,
            ScaleType.FIT_CENTER,
            ScaleType.FIT_END,
            ScaleType.CENTER,
            ScaleType.CENTER_CROP,
            ScaleType.CENTER_INSIDE
    };

    private float mCornerRadius = DEFAULT_RADIUS;
    private float mBorderWidth = DEFAULT_BORDER_WIDTH;
    private int mBorderColor = Color.BLACK;
    private boolean mRoundBackground = false;
    private boolean mOval = false;

    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mClipPath = new Path();
    private final RectF mRect = new RectF();

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView,
                    defStyle, 0);
            // -1 means the attribute is absent, and the scale type stays as ImageView set it.
            int index = a.getInt(R.styleable.RoundedImageView_android_scaleType, -1);
            if (index >= 0 && index < SCALE_TYPES.length) {
                setScaleType(SCALE_TYPES[index]);
            }
            mCornerRadius = a.getDimensionPixelSize(R.styleable.RoundedImageView_corner_radius,
                    DEFAULT_RADIUS);
            mBorderWidth = a.getDimensionPixelSize(R.styleable.RoundedImageView_border_width,
                    DEFAULT_BORDER_WIDTH);
            mBorderColor = a.getColor(R.styleable.RoundedImageView_border_color, Color.BLACK);
            mRoundBackground = a.getBoolean(R.styleable.RoundedImageView_round_background, false);
            mOval = a.getBoolean(R.styleable.RoundedImageView_is_oval, false);
            a.recycle();
        }
        // Negative dimensions fall back to 0, which means no rounding or no border.
        if (mCornerRadius < 0) {
            mCornerRadius = DEFAULT_RADIUS;
        }
        if (mBorderWidth < 0) {
            mBorderWidth = DEFAULT_BORDER_WIDTH;
        }

        // Stroke only, so the border outlines the shape without filling over the picture.
        mBorderPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Colour of the border line; 0 (transparent) hides it. Only visible when border_width is set.
     */
    public void setBorderColor(int color) {
        if (mBorderColor == color) {
            return;
        }
        mBorderColor = color;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // With round_background the clip covers the background as well as the picture.
        if (mRoundBackground && isRounded()) {
            // The canvas is in scrolled coordinates here, so the outline starts at the scroll
            // offset to cover the visible area.
            int save = canvas.save();
            canvas.clipPath(buildClipPath(getScrollX(), getScrollY()));
            super.draw(canvas);
            canvas.restoreToCount(save);
        } else {
            super.draw(canvas);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isRounded() && !mRoundBackground) {
            int save = canvas.save();
            canvas.clipPath(buildClipPath(getScrollX(), getScrollY()));
            super.onDraw(canvas);
            canvas.restoreToCount(save);
        } else {
            super.onDraw(canvas);
        }

        // In this path the border is drawn after the restore and so is not clipped; with
        // round_background it still lies inside the clip applied in draw.
        if (mBorderWidth > 0 && Color.alpha(mBorderColor) != 0) {
            // The stroke is centred on the outline, so it is inset by half its width to stay
            // inside the view.
            float half = mBorderWidth / 2f;
            // Example: a 4 px border on a 100 x 100 view strokes the rectangle 2..98, whose outer
            // edge lands exactly on the view bounds.
            mRect.set(getScrollX() + half, getScrollY() + half,
                    getScrollX() + getWidth() - half, getScrollY() + getHeight() - half);
            mBorderPaint.setColor(mBorderColor);
            mBorderPaint.setStrokeWidth(mBorderWidth);
            if (mOval) {
                canvas.drawOval(mRect, mBorderPaint);
            } else {
                // The stroke's centre line runs half a width inside the clip, so its radius
                // shrinks to match: a 10 px corner with a 4 px border uses 8 px, and never less
                // than 0.
                float r = Math.max(0, mCornerRadius - half);
                canvas.drawRoundRect(mRect, r, r, mBorderPaint);
            }
        }
    }

    private boolean isRounded() {
        return mOval || mCornerRadius > 0;
    }

    private Path buildClipPath(int left, int top) {
        // mClipPath and mRect are reused every frame rather than allocated; mRect is shared with
        // the border step, which sets it again afterwards.
        mClipPath.reset();
        mRect.set(left, top, left + getWidth(), top + getHeight());
        if (mOval) {
            mClipPath.addOval(mRect, Path.Direction.CW);
        } else {
            mClipPath.addRoundRect(mRect, mCornerRadius, mCornerRadius, Path.Direction.CW);
        }
        return mClipPath;
    }
}
