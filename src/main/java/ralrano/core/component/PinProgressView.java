/*
 * Keeps progress inside 0..max and draws it as a pie slice over a filled disc. The constructor
 * reads max, progress and both colours from attributes, with resource colours as fallback, then
 * repairs max and clamps progress before anything uses them. setProgress applies the same clamp
 * and only invalidates on a real change. onMeasure asks for the inner size plus padding, and
 * onDraw centres a circle no larger than that in the content area, drawing the slice only when
 * progress is above zero.
 */
package ralrano.core.component;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import ralrano.core.R;

/**
 * Round download progress: a filled circle with a pie slice growing clockwise from 12 o'clock
 * as progress goes from 0 to max. It is clickable, so callers can hang an action (e.g. cancel
 * the download) on it. Attributes (R.styleable.PinProgressView): pinProgress, pinMax,
 * pinCircleColor and pinProgressColor.
 */
public class PinProgressView extends View {

    private int mMax = 100;

    private int mProgress = 0;

    /** Diameter of the drawn circle, from R.dimen.pin_progress_inner_size. */
    private int mInnerSize;

    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF mTempRectF = new RectF();

    public PinProgressView(Context context) {
        this(context, null);
    }

    public PinProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PinProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final Resources res = getResources();
        int circleColor = res.getColor(R.color.pin_progress_default_circle_color);
        int progressColor = res.getColor(R.color.pin_progress_default_progress_color);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PinProgressView,
                    defStyle, 0);
            mMax = a.getInteger(R.styleable.PinProgressView_pinMax, mMax);
            mProgress = a.getInteger(R.styleable.PinProgressView_pinProgress, mProgress);
            circleColor = a.getColor(R.styleable.PinProgressView_pinCircleColor, circleColor);
            progressColor = a.getColor(R.styleable.PinProgressView_pinProgressColor, progressColor);
            a.recycle();
        }
        // Guards the division in onDraw: a zero or negative pinMax falls back to 100.
        if (mMax <= 0) {
            mMax = 100;
        }
        // Clamped after max is settled, so pinProgress 150 with pinMax 100 starts full.
        mProgress = clamp(mProgress);
        mInnerSize = res.getDimensionPixelSize(R.dimen.pin_progress_inner_size);

        mCirclePaint.setColor(circleColor);
        mProgressPaint.setColor(progressColor);

        setClickable(true);
        setFocusable(true);
    }

    /**
     * Progress out of max (100 unless pinMax says otherwise). Values outside 0..max are clamped,
     * so the -1 callers pass for "not started" draws as empty.
     */
    public void setProgress(int progress) {
        progress = clamp(progress);
        // Skips the redraw when the clamped value is unchanged; for example 120 and 130 both
        // become 100.
        if (mProgress == progress) {
            return;
        }
        mProgress = progress;
        invalidate();
    }

    private int clamp(int progress) {
        return Math.max(0, Math.min(mMax, progress));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = mInnerSize + getPaddingLeft() + getPaddingRight();
        int height = mInnerSize + getPaddingTop() + getPaddingBottom();
        // Example: a 40 px inner size with 4 px padding on every side asks for 48 x 48;
        // resolveSize lets an exact or smaller spec win.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // The circle keeps its size but shrinks to fit a smaller view.
        int size = Math.min(mInnerSize, Math.min(contentWidth, contentHeight));
        if (size <= 0) {
            return;
        }
        float left = getPaddingLeft() + (contentWidth - size) / 2f;
        float top = getPaddingTop() + (contentHeight - size) / 2f;
        mTempRectF.set(left, top, left + size, top + size);

        // A full 360° arc drawn with useCenter is a filled disc in the circle colour.
        canvas.drawArc(mTempRectF, 0, 360, true, mCirclePaint);
        if (mProgress > 0) {
            // Canvas angles start at 3 o'clock and grow clockwise, so -90 is 12 o'clock. Example:
            // 25 of 100 sweeps 90°, a quarter circle ending at 3 o'clock.
            canvas.drawArc(mTempRectF, -90, 360f * mProgress / mMax, true, mProgressPaint);
        }
    }
}
