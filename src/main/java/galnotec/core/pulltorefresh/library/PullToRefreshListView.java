/*
 * Wraps a ListView in the pull-to-refresh container and adds end-of-list detection. An internal
 * scroll listener, installed in both constructors, watches onScroll and the scroll state. It calls
 * onLastItemVisible once each time the end is reached, then forwards every event to the caller's
 * listener. mLastItemVisible, mLastItemReported and mPreviousFirstVisibleItem carry the state
 * between callbacks.
 */
package galnotec.core.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Pull-to-refresh ListView. Besides the pull gestures it reports, through
 * OnLastItemVisibleListener, when scrolling brings the last item into view (used for loading the
 * next page); a footer added to the list counts as part of the last item. The list's first row
 * is an empty header, so data rows start at position 1.
 */
public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

    /**
     * Any of these listeners may be null; every call site checks for that.
     */
    private OnLastItemVisibleListener mOnLastItemVisibleListener;
    private AbsListView.OnScrollListener mOnScrollListener;

    /** Whether the last item was visible at the latest onScroll. */
    private boolean mLastItemVisible;
    /** Whether onLastItemVisible was already called since the last touch scroll started. */
    private boolean mLastItemReported;
    /**
     * -1 means no onScroll has happened yet, so the first layout pass never counts as a scroll.
     */
    private int mPreviousFirstVisibleItem = -1;

    public PullToRefreshListView(Context context) {
        super(context);
        // Set here, not in createRefreshableView, because mInternalScrollListener is only assigned
        // after the base constructor returns.
        getRefreshableView().setOnScrollListener(mInternalScrollListener);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getRefreshableView().setOnScrollListener(mInternalScrollListener);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView list = new ListView(context, attrs) {
            @Override
            public void setEmptyView(View emptyView) {
                placeEmptyView(emptyView);
                super.setEmptyView(emptyView);
            }
        };
        // Position 0 is the pull-to-refresh header row: callers find data row i at position i + 1.
        list.addHeaderView(new FrameLayout(context), null, false);
        return list;
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    /** Scroll events of the list are passed on to this listener. */
    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        // Only stored; the list keeps the internal listener, which forwards to this one. Setting
        // it on the list directly would stop end detection.
        mOnScrollListener = listener;
    }

    public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
        mOnLastItemVisibleListener = listener;
    }

    private void reportLastItemVisible() {
        // Marked before the call, so a scroll triggered from inside the listener does not report a
        // second time.
        mLastItemReported = true;
        if (mOnLastItemVisibleListener != null) {
            mOnLastItemVisibleListener.onLastItemVisible();
        }
    }

    private final AbsListView.OnScrollListener mInternalScrollListener = new AbsListView.OnScrollListener() {

        // Example: 21 rows, first visible 15, 5 visible. 15 + 5 = 20 >= 21 - 1, so the last item
        // counts as visible. The report fires only on the change from not visible to visible, and
        // only when the first visible row really changed.
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
            // "- 1" lets a load-more footer stand in for the last item.
            boolean lastItemVisible = totalItemCount > 0
                    && firstVisibleItem + visibleItemCount >= totalItemCount - 1;
            boolean moved = mPreviousFirstVisibleItem != -1
                    && firstVisibleItem != mPreviousFirstVisibleItem;
            mPreviousFirstVisibleItem = firstVisibleItem;
            // Leaving the end re-arms the report for the next time the end is reached.
            if (!lastItemVisible) {
                mLastItemReported = false;
            } else if (!mLastItemVisible && moved) {
                // Scrolled into view (a fling or setSelection), not just laid out.
                reportLastItemVisible();
            }
            mLastItemVisible = lastItemVisible;
            if (mOnScrollListener != null) {
                mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // A new touch scroll re-arms the report even if the end never left the screen.
            // Example: a short list that shows all its rows is dragged and released; onScroll sees
            // no move, and the IDLE state change reports it.
            if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                mLastItemReported = false;
            } else if (scrollState == SCROLL_STATE_IDLE && mLastItemVisible && !mLastItemReported) {
                // Scrolling stopped at the end (also when a short list is dragged).
                reportLastItemVisible();
            }
            if (mOnScrollListener != null) {
                mOnScrollListener.onScrollStateChanged(view, scrollState);
            }
        }
    };
}
