/*
 * Draws a tab as an icon centred above a line of text and blends it between a normal and a checked
 * look. The constructor reads the styled attributes, makes private copies of the icons and builds
 * a tinted checked icon when none is given. onMeasure sizes the view for icon plus text, and
 * layoutIcon fits the icon into the space left above the text and stores it in mIconRect. onDraw
 * draws both looks over each other with complementary alphas taken from mAlpha, which
 * updateTabAlpha sets.
 */
package com.ralrano.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.galnotec.phone.lenovo.los.R;

/**
 * One bottom tab: an icon with a text below it, both centred. The tab's "checked" amount
 * (updateTabAlpha, 0 to 1) cross-fades from the normal icon and text colour to the checked icon
 * and the tab colour, so the main pager can fade two tabs while its pages scroll. Without a
 * checked icon the normal icon tinted with the tab colour is used.
 */
public class DynamicTabView extends View {

    private static final int DEFAULT_TEXT_COLOR = 0xFF999999;
    private static final int DEFAULT_TAB_COLOR = 0xFF45C01A;

    private Drawable mIcon;
    private Drawable mCheckIcon;
    private int mTabColor = DEFAULT_TAB_COLOR;
    private int mTextColor = DEFAULT_TEXT_COLOR;
    private String mText = "";
    private float mTextSize;
    private int mGapSize;

    /** 0 shows the normal look, 1 the checked look. */
    private float mAlpha = 0f;

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mTextBound = new Rect();
    private final Rect mIconRect = new Rect();

    public DynamicTabView(Context context) {
        this(context, null);
    }

    public DynamicTabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DynamicTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Defaults of 12sp text and a 3dp gap between icon and text, kept when the layout does not
        // set them.
        mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics());
        mGapSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                getResources().getDisplayMetrics());

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DynamicTabViewStyle, defStyleAttr, 0);
            try {
                mIcon = a.getDrawable(R.styleable.DynamicTabViewStyle_tab_icon);
                mCheckIcon = a.getDrawable(R.styleable.DynamicTabViewStyle_tab_checkicon);
                mTabColor = a.getColor(R.styleable.DynamicTabViewStyle_tab_color, DEFAULT_TAB_COLOR);
                String text = a.getString(R.styleable.DynamicTabViewStyle_tab_text);
                mText = text == null ? "" : text;
                // Set here too so a tab defined only in XML is read by accessibility services.
                setContentDescription(mText);
                mTextSize = a.getDimension(R.styleable.DynamicTabViewStyle_tab_textsize, mTextSize);
                mTextColor = a.getColor(R.styleable.DynamicTabViewStyle_tab_textcolor, DEFAULT_TEXT_COLOR);
                mGapSize = a.getDimensionPixelSize(R.styleable.DynamicTabViewStyle_tab_gapsize, mGapSize);
            } finally {
                a.recycle();
            }
        }
        // own copies, so the alpha set while drawing does not leak to other users of the icons
        if (mIcon != null) {
            mIcon = mIcon.mutate();
        }
        if (mCheckIcon != null) {
            mCheckIcon = mCheckIcon.mutate();
        }
        // the checked look falls back to the normal icon tinted with the tab colour
        if (mCheckIcon == null && mIcon != null && mIcon.getConstantState() != null) {
            // newDrawable gives a separate drawable, so the colour filter does not tint mIcon;
            // when the icon has no constant state no checked icon exists and the normal icon
            // simply fades out as the tab checks.
            mCheckIcon = mIcon.getConstantState().newDrawable(getResources()).mutate();
            mCheckIcon.setColorFilter(mTabColor, PorterDuff.Mode.SRC_IN);
        }
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        setClickable(true);
    }

    /**
     * Replaces the text under the icon.
     */
    public void updateTabText(String text) {
        mText = text == null ? "" : text;
        // The tab draws its text itself; accessibility services read it from here.
        setContentDescription(mText);
        // requestLayout because the text width, and whether a text line exists at all, feed into
        // onMeasure and layoutIcon.
        requestLayout();
        invalidate();
    }

    /**
     * Sets how far the tab shows as checked: 0 is the normal look, 1 fully checked, values in
     * between blend the two.
     */
    public void updateTabAlpha(float alpha) {
        // Clamped, e.g. 1.4 becomes 1 and -0.2 becomes 0, so the alphas computed in onDraw stay
        // within 0 to 255.
        mAlpha = Math.max(0f, Math.min(1f, alpha));
        invalidate();
    }

    /**
     * Width in pixels the icon is drawn with (its own width before the tab is laid out); the icon
     * is centred horizontally in the tab.
     */
    public int getIconWidth() {
        if (!mIconRect.isEmpty()) {
            return mIconRect.width();
        }
        // getIntrinsicWidth is -1 for drawables without a size, hence the floor of 0.
        return mIcon == null ? 0 : Math.max(0, mIcon.getIntrinsicWidth());
    }

    private int getTextHeight() {
        Paint.FontMetricsInt fm = mTextPaint.getFontMetricsInt();
        return fm.descent - fm.ascent;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int iconW = mIcon == null ? 0 : Math.max(0, mIcon.getIntrinsicWidth());
        int iconH = mIcon == null ? 0 : Math.max(0, mIcon.getIntrinsicHeight());
        int textW = (int) Math.ceil(mTextPaint.measureText(mText));
        int contentW = Math.max(iconW, textW) + getPaddingLeft() + getPaddingRight();
        // The gap and text height are added only when there is text, matching layoutIcon and
        // onDraw.
        int contentH = iconH + (mText.length() > 0 ? mGapSize + getTextHeight() : 0)
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(contentW, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(contentH, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // also runs after a text change, which may change the room left for the icon
        layoutIcon();
    }

    /**
     * Centres the icon above the text, shrinking it (keeping its shape) when the tab is too small
     * for its own size.
     */
    private void layoutIcon() {
        // Left empty when there is no icon, the icon has no size or no room remains; onDraw then
        // draws the text only.
        mIconRect.setEmpty();
        if (mIcon == null) {
            return;
        }
        int iconW = Math.max(0, mIcon.getIntrinsicWidth());
        int iconH = Math.max(0, mIcon.getIntrinsicHeight());
        int availW = getWidth() - getPaddingLeft() - getPaddingRight();
        int textSpace = mText.length() > 0 ? mGapSize + getTextHeight() : 0;
        int availH = getHeight() - getPaddingTop() - getPaddingBottom() - textSpace;
        if (iconW <= 0 || iconH <= 0 || availW <= 0 || availH <= 0) {
            return;
        }
        // The scale never goes above 1, so small icons are not enlarged. Example: a 48x48 icon
        // with 40 px free across and 60 down gives min(1, 0.83, 1.25) = 0.83 and a 40x40 icon.
        float scale = Math.min(1f, Math.min((float) availW / iconW, (float) availH / iconH));
        int w = (int) (iconW * scale);
        int h = (int) (iconH * scale);
        int contentH = h + textSpace;
        int left = getPaddingLeft() + (availW - w) / 2;
        // Centres icon and text as one block. Example: 100 px of height without padding, a 40 px
        // icon, a 3 px gap and 16 px of text make 59 px, so the icon starts at 20.
        int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - contentH) / 2;
        mIconRect.set(left, top, left + w, top + h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mIconRect.isEmpty()) {
            // Covers a draw that comes before any layout has filled mIconRect.
            layoutIcon();
        }
        // Rounded up so any non-zero mAlpha shows some of the checked look; the normal look gets
        // the rest, e.g. 0.5 gives 128 and 127.
        int checkedAlpha = (int) Math.ceil(255 * mAlpha);
        int textTop;
        if (!mIconRect.isEmpty()) {
            // A non-empty mIconRect implies mIcon is set, since layoutIcon leaves it empty without
            // an icon.
            mIcon.setBounds(mIconRect);
            mIcon.setAlpha(255 - checkedAlpha);
            mIcon.draw(canvas);
            if (mCheckIcon != null) {
                mCheckIcon.setBounds(mIconRect);
                mCheckIcon.setAlpha(checkedAlpha);
                mCheckIcon.draw(canvas);
            }
            textTop = mIconRect.bottom + mGapSize;
        } else {
            textTop = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - getTextHeight()) / 2;
        }

        if (mText.length() > 0) {
            float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
            // ascent is negative, so subtracting it puts the baseline one ascent below textTop.
            float y = textTop - mTextPaint.getFontMetricsInt().ascent;
            mTextPaint.setColor(mTextColor);
            // setColor resets the paint alpha, so the fade is applied after it and scaled by the
            // colour's own alpha, e.g. checkedAlpha 64 with an opaque text colour gives 191.
            mTextPaint.setAlpha((255 - checkedAlpha) * Color.alpha(mTextColor) / 255);
            canvas.drawText(mText, x, y, mTextPaint);
            mTextPaint.setColor(mTabColor);
            mTextPaint.setAlpha(checkedAlpha * Color.alpha(mTabColor) / 255);
            canvas.drawText(mText, x, y, mTextPaint);
        }
    }
}
