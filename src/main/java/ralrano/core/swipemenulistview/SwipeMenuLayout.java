/*
 * Moves a row's content and its menu together by one offset, from 0 up to the menu's measured
 * width. It uses only setTranslationX, so the laid-out positions never change during a swipe. The
 * list feeds each gesture into onSwipe: moves set the offset directly from the finger, and on
 * release animateTo slides it to 0 or to the full menu width with a ValueAnimator. mOffset is the
 * state all parts share: swipe clamps it, isOnMenu reads it for hit tests and onLayout reapplies
 * it after each layout. The menu must be measured before it can open, because its width comes from
 * the measured width.
 */
package ralrano.core.swipemenulistview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

/**
 * One row of a SwipeMenuListView: the content view fills the row and the menu view waits just
 * right of it. Swiping the row to the left slides both, revealing the menu; released past half
 * the menu width the menu opens, otherwise it closes. The list finds this layout inside its row
 * by the tag TAG, so whoever builds the row calls setTag(SwipeMenuLayout.TAG).
 */
public class SwipeMenuLayout extends FrameLayout {

    /** Tag under which SwipeMenuListView finds this layout inside a row. */
    public static final String TAG = "SwipeMenuLayout";

    private static final int ANIMATION_DURATION_MS = 250;

    private final View mContentView;
    private final View mMenuView;
    private final Interpolator mCloseInterpolator;
    private final Interpolator mOpenInterpolator;
    /**
     * How far the finger must move before a gesture counts as a drag rather than a tap.
     */
    private final int mTouchSlop;

    /**
     * Set when a slide starts, not when it ends, so isOpen tells where the menu is heading.
     */
    private boolean mOpen = false;
    /** How far the content is moved to the left, 0 (closed) .. menu width (open). */
    private int mOffset = 0;
    private float mDownX;
    /**
     * Offset at the down. Moves are added to it, so the slide continues from where the row was,
     * open or closed.
     */
    private int mDownOffset;
    private boolean mMoved;
    private ValueAnimator mAnimator;

    /**
     * @param contentView the row's normal content
     * @param menuView the buttons revealed by a swipe
     * @param closeInterpolator used when the menu slides closed (may be null)
     * @param openInterpolator used when the menu slides open (may be null)
     */
    public SwipeMenuLayout(Context context, View contentView, View menuView,
            Interpolator closeInterpolator, Interpolator openInterpolator) {
        super(context);
        mContentView = contentView;
        mMenuView = menuView;
        mCloseInterpolator = closeInterpolator;
        mOpenInterpolator = openInterpolator;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // A content view taken out of a row keeps its own height; it always fills the width.
        ViewGroup.LayoutParams contentLp = contentView.getLayoutParams();
        // Negative heights (MATCH_PARENT and WRAP_CONTENT) both become WRAP_CONTENT, so a row's
        // height comes from its content.
        int contentHeight = contentLp != null && contentLp.height >= 0
                ? contentLp.height : ViewGroup.LayoutParams.WRAP_CONTENT;
        addView(contentView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, contentHeight));
        ViewGroup.LayoutParams menuLp = menuView.getLayoutParams();
        // Only a fixed menu width is kept; otherwise onMeasure gives the menu its natural width.
        int menuWidth = menuLp != null && menuLp.width >= 0
                ? menuLp.width : ViewGroup.LayoutParams.WRAP_CONTENT;
        addView(menuView, new FrameLayout.LayoutParams(
                menuWidth, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public View getMenuView() {
        return mMenuView;
    }

    boolean isOpen() {
        return mOpen;
    }

    /** True if (x, y), in this layout's coordinates, is on the revealed part of the menu. */
    boolean isOnMenu(float x, float y) {
        // Both views are shifted left by mOffset, so the revealed strip is the rightmost mOffset
        // pixels. For example, width 1080 and offset 300 accept x from 780 to 1079. A closed row
        // accepts nothing.
        return mOffset > 0 && x >= getWidth() - mOffset && x < getWidth()
                && y >= 0 && y < getHeight();
    }

    /**
     * Follows a horizontal swipe handed over by the list; the coordinates only need to be
     * consistent within one gesture.
     */
    void onSwipe(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A running slide is stopped first so it cannot overwrite the offset the finger
                // now drives.
                cancelAnimation();
                mDownX = event.getX();
                mDownOffset = mOffset;
                mMoved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive for a move to the left. For example, down at x 500 with the row closed
                // and now at 380 gives offset 120.
                float distance = mDownX - event.getX();
                if (Math.abs(distance) > mTouchSlop) {
                    mMoved = true;
                }
                swipe(Math.round(mDownOffset + distance));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A tap without movement closes an open menu.
                if (mMoved && mOffset > getMenuWidth() / 2) {
                    smoothOpenMenu();
                } else {
                    smoothCloseMenu();
                }
                break;
            default:
                break;
        }
    }

    public void smoothCloseMenu() {
        mOpen = false;
        animateTo(0, mCloseInterpolator);
    }

    void smoothOpenMenu() {
        mOpen = true;
        // The target is the menu width at call time; a GONE or unmeasured menu gives 0.
        animateTo(getMenuWidth(), mOpenInterpolator);
    }

    private int getMenuWidth() {
        return mMenuView.getVisibility() == View.GONE ? 0 : mMenuView.getMeasuredWidth();
    }

    private void swipe(int offset) {
        // The menu is laid out at x = width, so shifting it by the same amount puts its left edge
        // at width - offset, right after the content.
        mOffset = Math.max(0, Math.min(offset, getMenuWidth()));
        mContentView.setTranslationX(-mOffset);
        mMenuView.setTranslationX(-mOffset);
    }

    private void cancelAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    private void animateTo(int offset, Interpolator interpolator) {
        cancelAnimation();
        // Already at the target: no animator starts and mAnimator stays null.
        if (mOffset == offset) {
            return;
        }
        mAnimator = ValueAnimator.ofInt(mOffset, offset);
        mAnimator.setDuration(ANIMATION_DURATION_MS);
        if (interpolator != null) {
            mAnimator.setInterpolator(interpolator);
        }
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                swipe((Integer) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The row takes all the width it may have and the height of its content; the menu gets
        // the row's height and its own width.
        measureChild(mContentView, widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? mContentView.getMeasuredWidth() : MeasureSpec.getSize(widthMeasureSpec);
        int height = mContentView.getMeasuredHeight();
        setMeasuredDimension(width, height);
        // measureChild may leave the content narrower than the row, for example with wrap_content,
        // so it is measured again at exactly the row's size.
        if (mContentView.getMeasuredWidth() != width) {
            mContentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        int menuWidth = mMenuView.getLayoutParams().width;
        int menuWidthSpec = menuWidth >= 0
                ? MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // The menu always takes the row's height. Its width is fixed if the layout params set one,
        // otherwise it is the menu's natural width.
        mMenuView.measure(menuWidthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        mContentView.layout(0, 0, width, height);
        // The menu starts just past the right edge, outside the row's bounds; only the translation
        // brings it into view.
        mMenuView.layout(width, 0, width + mMenuView.getMeasuredWidth(), height);
        // Keep the slide position after a new layout, limited to the (maybe changed) menu width.
        swipe(mOffset);
    }
}
