package ralrano.core.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.CompoundButton;

import ralrano.core.R;

/**
 * On/off switch: a rounded track (green when checked, light grey when not) with a white knob at
 * the right or left end. A tap toggles the checked state and notifies the
 * CompoundButton.OnCheckedChangeListener; setChecked notifies it too when the state changes.
 * The size comes from the layout, or from bmWidth/bmHeight (R.styleable.SwitchButton) for
 * wrap_content, defaulting to 50 x 30 dp.
 */
public class UISwitchButton extends CompoundButton {

    private static final int DEFAULT_WIDTH_DP = 50;
    private static final int DEFAULT_HEIGHT_DP = 30;

    private static final int COLOR_TRACK_ON = Color.parseColor("#4CD964");
    private static final int COLOR_TRACK_OFF = Color.parseColor("#E5E5E5");
    private static final int COLOR_KNOB = Color.WHITE;
    private static final int COLOR_KNOB_EDGE = Color.parseColor("#CCCCCC");

    private int mSwitchWidth;
    private int mSwitchHeight;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public UISwitchButton(Context context) {
        this(context, null);
    }

    public UISwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UISwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mSwitchWidth = dip2px(DEFAULT_WIDTH_DP);
        mSwitchHeight = dip2px(DEFAULT_HEIGHT_DP);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwitchButton,
                    defStyle, 0);
            mSwitchWidth = a.getDimensionPixelSize(R.styleable.SwitchButton_bmWidth, mSwitchWidth);
            mSwitchHeight = a.getDimensionPixelSize(R.styleable.SwitchButton_bmHeight, mSwitchHeight);
            a.recycle();
        }
        // No button drawable or text: the switch draws itself.
        setButtonDrawable(null);
        setClickable(true);
        setFocusable(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = mSwitchWidth + getPaddingLeft() + getPaddingRight();
        int height = mSwitchHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    public void setChecked(boolean checked) {
        // CompoundButton notifies the listener only on a real change; the redraw moves the knob.
        super.setChecked(checked);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        // A track wider than tall; if the view is squarer, the track keeps the view's height.
        if (height > width) {
            top += (height - width) / 2f;
            height = width;
        }
        float radius = height / 2f;

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(isChecked() ? COLOR_TRACK_ON : COLOR_TRACK_OFF);
        if (!isEnabled()) {
            mPaint.setAlpha(128);
        }
        mRect.set(left, top, left + width, top + height);
        canvas.drawRoundRect(mRect, radius, radius, mPaint);

        float inset = Math.max(1f, height / 15f);
        float knobRadius = radius - inset;
        float cx = isChecked() ? left + width - radius : left + radius;
        float cy = top + radius;
        mPaint.setColor(COLOR_KNOB);
        canvas.drawCircle(cx, cy, knobRadius, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1f);
        mPaint.setColor(COLOR_KNOB_EDGE);
        canvas.drawCircle(cx, cy, knobRadius, mPaint);
    }

    private int dip2px(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }
}
