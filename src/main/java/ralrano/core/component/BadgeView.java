/*
 * Manages a TextView badge that switches between two looks, a padded rounded count label and a
 * fixed-size oval dot. Each switch rewrites its layout params, padding and background.
 * setBadgeCount and setBadgeDot both go through getBadgeLayoutParams, so the badge always carries
 * FrameLayout params with top-right gravity; these place it once setTargetView puts it inside a
 * FrameLayout beside the target. mBadgeColor is shared state: setBackground sets it and both looks
 * paint with it, so a colour chosen once survives switching between count and dot. A new badge
 * starts hidden, since the constructor ends with a count of 0.
 */
package ralrano.core.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Small red badge laid over the top-right corner of a target view. It shows a count (hidden when
 * the count is 0) or, after setBadgeDot, a plain dot. setTargetView wraps the target in a
 * FrameLayout (unless its parent already is one) and adds the badge on top of it.
 */
public class BadgeView extends TextView {

    /** Size of the dot shown by setBadgeDot. */
    public enum DotType {
        /**
         * Radius in dp; at a density of 2 it becomes 8 px, a 16 px dot.
         */
        SMALL(4);

        private final int mDipRadius;

        DotType(int dipRadius) {
            mDipRadius = dipRadius;
        }
    }

    private static final int DEFAULT_DIP_RADIUS = 9;

    private static final int DEFAULT_BADGE_COLOR = Color.parseColor("#d3321b");

    /** Corner radius of the count badge, or the dot radius, in px. */
    private int mBadgeRadius;

    private int mBadgeColor = DEFAULT_BADGE_COLOR;

    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Params that are not FrameLayout params, including none at all, are replaced by
        // wrap_content ones anchored top-right, which are what position the badge inside a
        // FrameLayout.
        if (!(getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.RIGHT | Gravity.TOP);
            setLayoutParams(layoutParams);
        }
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setGravity(Gravity.CENTER);
        // Sets the 9 dp rounded background in the default colour; setBadgeCount then draws it the
        // same way again.
        setBackground(DEFAULT_DIP_RADIUS, DEFAULT_BADGE_COLOR);
        setBadgeCount(0);
    }

    /**
     * Shows the count as text; 0 or less hides the badge. Undoes an earlier setBadgeDot.
     */
    public void setBadgeCount(int count) {
        FrameLayout.LayoutParams params = getBadgeLayoutParams();
        // Replaces the fixed size left by setBadgeDot with wrap_content, so the badge grows with
        // the digits.
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        setLayoutParams(params);
        setPadding(dip2px(5), dip2px(1), dip2px(5), dip2px(1));
        // Rebuilds the rounded background in the current colour, replacing a dot background; this
        // also sets mBadgeRadius back to the 9 dp corner radius.
        setBackground(DEFAULT_DIP_RADIUS, mBadgeColor);
        setText(String.valueOf(count));
        // The text is still set for 0 or negative counts, but the badge is GONE and takes no
        // space.
        setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows a plain dot of the given size instead of a count.
     */
    public void setBadgeDot(DotType type) {
        int radius = dip2px(type.mDipRadius);
        // Text and padding are cleared so the background alone forms the dot and no text can widen
        // it.
        setText("");
        setPadding(0, 0, 0, 0);
        FrameLayout.LayoutParams params = getBadgeLayoutParams();
        // Width and height are both the diameter, so the OvalShape fills a circle rather than an
        // ellipse.
        params.width = radius * 2;
        params.height = radius * 2;
        setLayoutParams(params);
        ShapeDrawable dot = new ShapeDrawable(new OvalShape());
        dot.getPaint().setColor(mBadgeColor);
        setBackgroundDrawable(dot);
        // Set after the background so getBadgeRadius reports the dot radius until the next
        // setBadgeCount or setBackground.
        mBadgeRadius = radius;
        setVisibility(View.VISIBLE);
    }

    /**
     * Rounded background with the given corner radius (dp) and colour.
     */
    public void setBackground(int dipRadius, int badgeColor) {
        // Also replaces mBadgeColor, so a later setBadgeCount or setBadgeDot keeps this colour.
        mBadgeRadius = dip2px(dipRadius);
        mBadgeColor = badgeColor;
        float r = mBadgeRadius;
        // RoundRectShape takes an x and a y radius for each of the four corners, hence eight equal
        // values.
        float[] radiusArray = new float[] { r, r, r, r, r, r, r, r };
        ShapeDrawable background = new ShapeDrawable(new RoundRectShape(radiusArray, null, null));
        background.getPaint().setColor(badgeColor);
        setBackgroundDrawable(background);
    }

    /**
     * Radius of the badge in px: the corner radius of the count badge, or the dot radius.
     */
    public int getBadgeRadius() {
        return mBadgeRadius;
    }

    /**
     * Margins in px from the target's top-right corner.
     */
    public void setBadgePxMargin(int leftPxMargin, int topPxMargin, int rightPxMargin,
                                 int bottomPxMargin) {
        FrameLayout.LayoutParams params = getBadgeLayoutParams();
        params.leftMargin = leftPxMargin;
        params.topMargin = topPxMargin;
        params.rightMargin = rightPxMargin;
        params.bottomMargin = bottomPxMargin;
        setLayoutParams(params);
    }

    /**
     * Puts the badge over the target. It leaves any view it was on before; calling this again with
     * the same target reuses the FrameLayout made the first time.
     */
    public void setTargetView(View target) {
        // Removing first keeps the badge in a single parent; adding a view that still has a parent
        // throws.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        // Passing null only detaches the badge.
        if (target == null) {
            return;
        }

        // The badge is added last, so it draws above the other children, at the top-right corner
        // of that FrameLayout rather than of the target itself. A target without a ViewGroup
        // parent matches neither branch, and the badge stays detached.
        if (target.getParent() instanceof FrameLayout) {
            ((FrameLayout) target.getParent()).addView(this);
        } else if (target.getParent() instanceof ViewGroup) {
            // Swap the target for a FrameLayout that takes its place and layout params, and holds
            // the target (filling it) with the badge on top.
            ViewGroup parentContainer = (ViewGroup) target.getParent();
            int groupIndex = parentContainer.indexOfChild(target);
            ViewGroup.LayoutParams parentLayoutParams = target.getLayoutParams();
            // The target must leave its old parent before it can be added to the new FrameLayout.
            parentContainer.removeView(target);

            FrameLayout badgeContainer = new FrameLayout(getContext());
            target.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Same index and same params, so the wrapper takes the target's slot and size in the
            // old parent.
            parentContainer.addView(badgeContainer, groupIndex, parentLayoutParams);
            badgeContainer.addView(target);
            badgeContainer.addView(this);
        }
    }

    private FrameLayout.LayoutParams getBadgeLayoutParams() {
        ViewGroup.LayoutParams current = getLayoutParams();
        if (current instanceof FrameLayout.LayoutParams) {
            return (FrameLayout.LayoutParams) current;
        }
        // The new params are not attached here; every caller passes them on to setLayoutParams.
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP);
    }

    private int dip2px(float dip) {
        // Rounds to the nearest pixel: 9 dp at density 1.5 gives 13.5 + 0.5 = 14 px.
        return (int) (dip * getResources().getDisplayMetrics().density + 0.5f);
    }
}
