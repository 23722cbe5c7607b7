/*
 * Splits each gesture between the list and one row. handleDown picks the row and decides whether
 * the list takes the gesture at once. checkSwipe then turns it into a horizontal swipe or a
 * vertical scroll once the finger passes the touch slop, and onTouchEvent forwards a swipe's
 * events to the row. mTouchState and mTouchView carry that decision across the intercept and touch
 * calls of one gesture. mOpenView lasts from one gesture to the next.
 */
package ralrano.core.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ListView;

/**
 * ListView whose rows can be swiped left to reveal a menu. Each row holds a SwipeMenuLayout
 * (the row itself, or a view inside it tagged SwipeMenuLayout.TAG), built by the adapter with
 * this list's interpolators. Only one menu is open at a time: touching another row, or scrolling
 * the list, closes it; tapping the open row's content closes it too, while its menu buttons get
 * their clicks.
 */
public class SwipeMenuListView extends ListView {

    private static final int TOUCH_STATE_NONE = 0;
    /** A row is being swiped. */
    private static final int TOUCH_STATE_X = 1;
    /** The list is being scrolled. */
    private static final int TOUCH_STATE_Y = 2;
    /** The gesture only closes the open menu. */
    private static final int TOUCH_STATE_CLOSE = 3;

    private final Interpolator mCloseInterpolator = new DecelerateInterpolator();
    private final Interpolator mOpenInterpolator = new DecelerateInterpolator();

    private int mTouchSlop;
    private int mTouchState = TOUCH_STATE_NONE;
    private float mDownX;
    private float mDownY;
    /**
     * Ensures the list's own touch handling gets only one cancel per swipe.
     */
    private boolean mListTouchCancelled;
    /** Row under the current gesture. */
    private SwipeMenuLayout mTouchView;
    /** Row whose menu is open. */
    private SwipeMenuLayout mOpenView;

    public SwipeMenuListView(Context context) {
        super(context);
        init(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Interpolator for a menu sliding closed; adapters pass it to each SwipeMenuLayout. */
    public Interpolator getCloseInterpolator() {
        return mCloseInterpolator;
    }

    /** Interpolator for a menu sliding open; adapters pass it to each SwipeMenuLayout. */
    public Interpolator getOpenInterpolator() {
        return mOpenInterpolator;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true sends a cancel to the child that had the down and sends the rest
                // of the gesture to onTouchEvent.
                if (handleDown(ev)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (checkSwipe(ev)) {
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();
        final boolean end = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        // A closing gesture is swallowed whole, so the touched row neither clicks nor scrolls the
        // list. The state clears at the end of the gesture.
        if (mTouchState == TOUCH_STATE_CLOSE) {
            if (end) {
                mTouchState = TOUCH_STATE_NONE;
            }
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // When no child took the down, moves arrive here without passing through
            // onInterceptTouchEvent, so they are classified here as well.
            checkSwipe(ev);
        }
        if (mTouchState == TOUCH_STATE_X) {
            if (!mListTouchCancelled) {
                // The list stops its own press, click and scroll handling for this gesture.
                mListTouchCancelled = true;
                // A copy with its action changed is sent and then recycled, so the caller's event
                // stays untouched.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
            }
            // The down already reached the row in handleDown.
            if (action != MotionEvent.ACTION_DOWN && mTouchView != null) {
                mTouchView.onSwipe(ev);
            }
            if (end) {
                // The row's release decided open or closed; only an open row is remembered for the
                // next gesture.
                mOpenView = mTouchView != null && mTouchView.isOpen() ? mTouchView : null;
                mTouchView = null;
                mTouchState = TOUCH_STATE_NONE;
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /** Starts a gesture; returns true if the list keeps the whole gesture to itself. */
    private boolean handleDown(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mTouchState = TOUCH_STATE_NONE;
        mListTouchCancelled = false;
        SwipeMenuLayout row = findSwipeMenuLayout((int) ev.getX(), (int) ev.getY());
        // isOpen is checked too, because the remembered row may have closed since.
        if (mOpenView != null && mOpenView.isOpen()) {
            if (row != mOpenView) {
                mOpenView.smoothCloseMenu();
                mOpenView = null;
                mTouchView = null;
                // For example, with row 2 open, a down on row 5 or on empty space only starts
                // closing row 2, and the rest of that gesture does nothing.
                mTouchState = TOUCH_STATE_CLOSE;
                return true;
            }
            if (!isOnMenu(row, ev)) {
                // On the open row's content: drag it further, or close it with a tap.
                mTouchView = row;
                mTouchState = TOUCH_STATE_X;
                // The row's start point is its open offset, so a tap closes it and a drag moves on
                // from there.
                row.onSwipe(ev);
                return true;
            }
            // On the open menu: its buttons get the touch.
            mTouchView = null;
            return false;
        }
        // No menu is open: the row hears the down, but children keep the gesture until checkSwipe
        // decides.
        mOpenView = null;
        mTouchView = row;
        if (row != null) {
            row.onSwipe(ev);
        }
        return false;
    }

    /** Decides between swiping a row and scrolling; returns true while a row is swiped. */
    private boolean checkSwipe(MotionEvent ev) {
        if (mTouchState != TOUCH_STATE_NONE) {
            return mTouchState == TOUCH_STATE_X;
        }
        float dx = Math.abs(ev.getX() - mDownX);
        float dy = Math.abs(ev.getY() - mDownY);
        // For example, with a slop of 16 and a row under the down, 30 right and 10 down is a
        // swipe, while 12 right and 20 down is a scroll. A tie above the slop scrolls.
        if (dy > mTouchSlop && dy >= dx) {
            mTouchState = TOUCH_STATE_Y;
            // A scrolled list would reuse the open row for other items.
            if (mOpenView != null) {
                mOpenView.smoothCloseMenu();
                mOpenView = null;
            }
        } else if (dx > mTouchSlop && mTouchView != null) {
            mTouchState = TOUCH_STATE_X;
            ViewParent parent = getParent();
            if (parent != null) {
                // Parents stop intercepting for the rest of this gesture.
                parent.requestDisallowInterceptTouchEvent(true);
            }
            return true;
        }
        return false;
    }

    private SwipeMenuLayout findSwipeMenuLayout(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) {
            return null;
        }
        // pointToPosition gives an adapter position. Subtracting the first visible position gives
        // the child index, since the children are only the visible rows.
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row instanceof SwipeMenuLayout) {
            return (SwipeMenuLayout) row;
        }
        if (row != null) {
            View view = row.findViewWithTag(SwipeMenuLayout.TAG);
            if (view instanceof SwipeMenuLayout) {
                return (SwipeMenuLayout) view;
            }
        }
        return null;
    }

    private boolean isOnMenu(SwipeMenuLayout layout, MotionEvent ev) {
        int[] listLocation = new int[2];
        int[] layoutLocation = new int[2];
        getLocationInWindow(listLocation);
        layout.getLocationInWindow(layoutLocation);
        // Turns list coordinates into the row's coordinates using both window positions. For
        // example, list at window y 200, row at y 500 and a touch at list y 330 give row y 30.
        return layout.isOnMenu(ev.getX() + listLocation[0] - layoutLocation[0],
                ev.getY() + listLocation[1] - layoutLocation[1]);
    }
}
