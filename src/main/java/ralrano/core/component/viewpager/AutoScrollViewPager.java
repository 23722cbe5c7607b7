/*
 * A single runnable, posted with the interval delay, moves one page and reposts itself;
 * scheduleNextScroll always removes it before posting, so at most one step is pending, and posts
 * only while auto scrolling is on and no finger is down. dispatchTouchEvent sees each touch first:
 * a down cancels the pending step and an up or cancel reschedules. For every event it also uses
 * the horizontal distance since the down to decide whether the parent may intercept and, in cycle
 * mode, whether a release wraps around.
 */
package ralrano.core.component.viewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;

/**
 * A ViewPager that, after {@link #startAutoScroll()}, moves to the next page every interval
 * (see {@link #setInterval(long)}) and from the last page back to the first. Auto scrolling
 * pauses while the pager is touched and while it is not attached to a window.
 * {@link #setSlideBorderMode(int)} decides what a swipe past the first or last page does.
 */
public class AutoScrollViewPager extends ViewPager {

    /** Default interval between two pages, in milliseconds. */
    public static final int DEFAULT_INTERVAL = 1500;

    /** A swipe past the first or last page does nothing. */
    public static final int SLIDE_BORDER_MODE_NONE = 0;
    /** A swipe past the first page goes to the last page and the other way round. */
    public static final int SLIDE_BORDER_MODE_CYCLE = 1;
    /** A swipe past the first or last page is left to the parent view (e.g. an outer pager). */
    public static final int SLIDE_BORDER_MODE_TO_PARENT = 2;

    private long mInterval = DEFAULT_INTERVAL;
    private int mSlideBorderMode = SLIDE_BORDER_MODE_NONE;
    /** Whether startAutoScroll was called; scrolling is paused while touched or detached. */
    private boolean mAutoScroll;
    private boolean mTouching;
    private float mDownX;
    private final int mTouchSlop;

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Interval between two pages, in milliseconds. */
    public void setInterval(long interval) {
        mInterval = interval;
        // Rescheduled so the new interval counts from now.
        if (mAutoScroll) {
            scheduleNextScroll();
        }
    }

    /**
     * One of {@link #SLIDE_BORDER_MODE_NONE}, {@link #SLIDE_BORDER_MODE_CYCLE} and
     * {@link #SLIDE_BORDER_MODE_TO_PARENT}.
     */
    public void setSlideBorderMode(int slideBorderMode) {
        mSlideBorderMode = slideBorderMode;
    }

    /** Starts moving to the next page every interval. */
    public void startAutoScroll() {
        mAutoScroll = true;
        scheduleNextScroll();
    }

    private void scheduleNextScroll() {
        // Removing first keeps a single pending step, e.g. when startAutoScroll is called twice.
        removeCallbacks(mScrollRunnable);
        if (mAutoScroll && !mTouching) {
            postDelayed(mScrollRunnable, mInterval);
        }
    }

    private final Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            scrollOnce();
            scheduleNextScroll();
        }
    };

    /** Moves to the next page, or from the last back to the first. */
    private void scrollOnce() {
        PagerAdapter adapter = getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        // With no or one page there is nothing to move to.
        if (count <= 1) {
            return;
        }
        int next = getCurrentItem() + 1;
        if (next >= count) {
            // Wraps from the last page to the first with a smooth scroll.
            setCurrentItem(0, true);
        } else {
            setCurrentItem(next, true);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mTouching = true;
            mDownX = ev.getX();
            // Paused while the finger is down; the up or cancel reschedules it.
            removeCallbacks(mScrollRunnable);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mTouching = false;
            scheduleNextScroll();
        }

        PagerAdapter adapter = getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        int current = getCurrentItem();
        float dx = ev.getX() - mDownX;
        // A swipe towards a page before the first or after the last one.
        boolean pastBorder = (current == 0 && dx >= 0) || (current == count - 1 && dx <= 0);

        ViewParent parent = getParent();
        if (parent != null) {
            // The parent may intercept only in TO_PARENT mode at a border; otherwise it is kept
            // out. This is re-decided on every event as dx changes.
            parent.requestDisallowInterceptTouchEvent(
                    !(mSlideBorderMode == SLIDE_BORDER_MODE_TO_PARENT && pastBorder));
        }
        boolean handled = super.dispatchTouchEvent(ev);
        // Example: 5 pages, slop 16 px, on page 0 a release after dragging 40 px right jumps to
        // page 4; on page 4 a drag left jumps to page 0.
        if (mSlideBorderMode == SLIDE_BORDER_MODE_CYCLE && action == MotionEvent.ACTION_UP
                && count > 1 && pastBorder && Math.abs(dx) > mTouchSlop) {
            setCurrentItem(current == 0 ? count - 1 : 0, true);
        }
        return handled;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes after reattaching, if auto scrolling was started and no finger is down.
        scheduleNextScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        // mAutoScroll stays set, so reattaching resumes the scrolling.
        removeCallbacks(mScrollRunnable);
        super.onDetachedFromWindow();
    }
}
