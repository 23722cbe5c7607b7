/*
 * Turns ViewPager scroll callbacks into the position of a drawable block under a row of labels,
 * and label taps into page changes. mPageListener stores the page and fraction from onPageScrolled
 * in mScrollPosition and mScrollOffset. dispatchDraw reads them after the children are drawn, so
 * the block lies over the labels and moves between the current and next label's bounds. Labels are
 * never cached: getTabRow, getTab and indexOfTab scan the row's visible children each time, and
 * onLayout rebinds clicks and the selected state. The block is drawn only after both
 * setSlidingBlockDrawable and setViewPager have been given non-null values.
 */
package ralrano.core.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Horizontal tab row bound to a ViewPager. The tab labels are the strip's own children from the
 * layout, or the children of its single LinearLayout child (a tab container wrapped by the strip);
 * only visible labels count, in order, so page i belongs to the i-th visible label. The sliding
 * block is drawn along the bottom under the current label and follows the pager while it
 * scrolls; a tap on a label selects its page. Without labels the strip is a plain indicator bar
 * split into one slot per adapter page.
 */
public class SlidingTabStrip extends LinearLayout {

    private ViewPager mViewPager;

    private Drawable mSlidingBlock;

    /** Page the pager is scrolled from, and the fraction towards the next page. */
    private int mScrollPosition;

    private float mScrollOffset;

    private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Example: halfway from page 1 to page 2 this stores position 1 and offset 0.5.
            mScrollPosition = position;
            mScrollOffset = positionOffset;
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            updateSelectedTab(position);
            // onPageSelected can arrive while a swipe is still moving; the position is only
            // snapped when the pager is at rest, because mid-scroll onPageScrolled keeps placing
            // the block and a snap would make it jump.
            if (mScrollOffset == 0f) {
                mScrollPosition = position;
                invalidate();
            }
        }
    };

    private final View.OnClickListener mTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mViewPager == null) {
                return;
            }
            int index = indexOfTab(v);
            PagerAdapter adapter = mViewPager.getAdapter();
            // A label past the adapter's page count, or a view no longer in the row, leaves the
            // pager unchanged.
            if (index >= 0 && adapter != null && index < adapter.getCount()) {
                mViewPager.setCurrentItem(index);
            }
        }
    };

    public SlidingTabStrip(Context context) {
        this(context, null);
    }

    public SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
    }

    /**
     * Drawable of the block under the current tab; its intrinsic height is the block height
     * (the whole strip height when it has none).
     */
    public void setSlidingBlockDrawable(Drawable drawable) {
        mSlidingBlock = drawable;
        requestLayout();
        invalidate();
    }

    /**
     * Binds the strip to the pager. The pager may get its adapter later, and labels may be removed
     * afterwards: tabs are looked up each time they are needed.
     */
    public void setViewPager(ViewPager viewPager) {
        // Binding the same pager again returns early, so its listener is never added twice.
        if (mViewPager == viewPager) {
            return;
        }
        if (mViewPager != null) {
            // Detaching the old pager stops its callbacks from moving this strip.
            mViewPager.removeOnPageChangeListener(mPageListener);
        }
        mViewPager = viewPager;
        if (mViewPager != null) {
            mViewPager.addOnPageChangeListener(mPageListener);
            // Starts at rest on the pager's current page, so the block and the selection are right
            // before any scroll callback.
            mScrollPosition = mViewPager.getCurrentItem();
            mScrollOffset = 0f;
            updateSelectedTab(mScrollPosition);
        }
        // Runs even when the pager is null, so the labels keep a listener that then does nothing.
        bindTabClicks();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Without labels a wrap_content strip would be 0 px high; give it the block's height.
        if (mSlidingBlock != null && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int blockHeight = mSlidingBlock.getIntrinsicHeight();
            // getIntrinsicHeight is -1 for drawables without a size, so those leave the measured
            // height unchanged.
            if (blockHeight > getMeasuredHeight()) {
                setMeasuredDimension(getMeasuredWidth(),
                        resolveSize(blockHeight, heightMeasureSpec));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Labels can be added or removed after setViewPager, so clicks are bound again here.
        bindTabClicks();
        if (mViewPager != null) {
            updateSelectedTab(mViewPager.getCurrentItem());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mSlidingBlock == null || mViewPager == null) {
            return;
        }

        float left;
        float right;
        ViewGroup row = getTabRow();
        View current = getTab(row, mScrollPosition);
        if (current != null) {
            // Label bounds are relative to their parent; when the labels sit in a wrapped row, the
            // row's left edge is added to get strip coordinates.
            int rowLeft = row == this ? 0 : row.getLeft();
            left = rowLeft + current.getLeft();
            right = rowLeft + current.getRight();
            // While scrolling, the block moves and resizes towards the next label.
            View next = getTab(row, mScrollPosition + 1);
            if (next != null && mScrollOffset > 0f) {
                // Linear blend: with the current label at 0..100, the next at 100..260 and offset
                // 0.5, the block spans 50..180.
                left += (rowLeft + next.getLeft() - left) * mScrollOffset;
                right += (rowLeft + next.getRight() - right) * mScrollOffset;
            }
        } else {
            // No label for this page, so the strip width is split evenly among the adapter's
            // pages.
            PagerAdapter adapter = mViewPager.getAdapter();
            int count = adapter == null ? 0 : adapter.getCount();
            if (count <= 0) {
                return;
            }
            float slot = (float) getWidth() / count;
            // Example: 300 px and 3 pages give 100 px slots; position 1 with offset 0.5 puts the
            // block at 150..250.
            left = slot * (mScrollPosition + mScrollOffset);
            right = left + slot;
        }

        int height = getHeight();
        int blockHeight = mSlidingBlock.getIntrinsicHeight();
        // A drawable without an intrinsic height, or one taller than the strip, covers the full
        // height.
        if (blockHeight <= 0 || blockHeight > height) {
            blockHeight = height;
        }
        // Anchored to the bottom edge; the float bounds are truncated to whole pixels.
        mSlidingBlock.setBounds((int) left, height - blockHeight, (int) right, height);
        mSlidingBlock.draw(canvas);
    }

    /**
     * The group holding the tab labels: the single LinearLayout child when the strip wraps one,
     * otherwise the strip itself.
     */
    private ViewGroup getTabRow() {
        // A strip whose only label is itself a LinearLayout is also taken as a wrapped row, and
        // that label's children become the labels.
        if (getChildCount() == 1 && getChildAt(0) instanceof LinearLayout) {
            return (ViewGroup) getChildAt(0);
        }
        return this;
    }

    /**
     * The index-th visible label of the row, or null.
     */
    private View getTab(ViewGroup row, int index) {
        if (index < 0) {
            return null;
        }
        int visible = 0;
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            // GONE labels are skipped so page indexes count only laid-out labels; INVISIBLE ones
            // still count.
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            if (visible == index) {
                return child;
            }
            visible++;
        }
        return null;
    }

    /**
     * Inverse of getTab: the visible-label index of tab, or -1 when it is not a visible label of
     * the current row.
     */
    private int indexOfTab(View tab) {
        ViewGroup row = getTabRow();
        int visible = 0;
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            if (child == tab) {
                return visible;
            }
            visible++;
        }
        return -1;
    }

    private void bindTabClicks() {
        ViewGroup row = getTabRow();
        for (int i = 0; i < row.getChildCount(); i++) {
            // Every child, hidden or not, gets the shared listener, replacing any click listener
            // already set on it.
            row.getChildAt(i).setOnClickListener(mTabClickListener);
        }
    }

    /**
     * Marks the label of the given page as selected, so label selectors show the current page.
     */
    private void updateSelectedTab(int position) {
        ViewGroup row = getTabRow();
        View selected = getTab(row, position);
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            // At most one label is selected; a position with no matching visible label clears the
            // selection on all of them.
            child.setSelected(child == selected);
        }
    }
}
