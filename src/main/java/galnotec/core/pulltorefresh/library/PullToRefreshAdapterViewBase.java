/*
 * Decides when an AbsListView-based pull may start, using the adapter and the positions of the
 * visible children. It also moves a list's empty view into the container frame so the empty view
 * still shows. The subclasses call placeEmptyView from their list's setEmptyView override. The two
 * isReadyFor methods are polled by PullToRefreshBase on each touch down and move.
 */
package galnotec.core.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * PullToRefreshBase for list-like views (ListView, ExpandableListView, GridView ...): a pull may
 * start when the first item is fully shown at the top, or the last item at the bottom. An empty
 * list (or one without an adapter) is at both ends.
 */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {

    public PullToRefreshAdapterViewBase(Context context) {
        super(context);
    }

    public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows emptyView instead of the list while the adapter is empty, as the list's own
     * setEmptyView does.
     */
    public void setEmptyView(View emptyView) {
        getRefreshableView().setEmptyView(emptyView);
    }

    /**
     * Moves emptyView into this container (centred over the list), so that it shows and an empty
     * list can still be pulled to refresh.
     */
    protected void placeEmptyView(View emptyView) {
        // The wrapper is the FrameLayout that holds the refreshable view, so a child added here
        // overlaps the list instead of stacking below it.
        FrameLayout wrapper = getRefreshableViewWrapper();
        if (emptyView != null) {
            ViewParent parent = emptyView.getParent();
            // If the view is already in the wrapper, nothing is done, so calling this again is
            // harmless. Otherwise the view is detached from its old parent first, because Android
            // refuses to add a view that still has a parent.
            if (parent != wrapper) {
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(emptyView);
                }
                // The view keeps the width and height it had. Only the gravity is new, so the view
                // is centred in the frame. A view without layout params gets WRAP_CONTENT in both
                // directions.
                ViewGroup.LayoutParams old = emptyView.getLayoutParams();
                FrameLayout.LayoutParams lp = old != null
                        ? new FrameLayout.LayoutParams(old.width, old.height, Gravity.CENTER)
                        : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                wrapper.addView(emptyView, lp);
            }
        }
    }

    @Override
    protected boolean isReadyForPullStart() {
        final T view = getRefreshableView();
        final Adapter adapter = view.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        // Position 0 also counts a list header row, so for PullToRefreshListView this tests the
        // empty header row, not the first data row.
        if (view.getFirstVisiblePosition() == 0) {
            final View firstVisibleChild = view.getChildAt(0);
            // Not laid out yet: the list stands at its top.
            return firstVisibleChild == null
                    || firstVisibleChild.getTop() >= view.getPaddingTop();
        }
        return false;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        final T view = getRefreshableView();
        final Adapter adapter = view.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        final int lastItemPosition = view.getCount() - 1;
        final int lastVisiblePosition = view.getLastVisiblePosition();
        if (lastVisiblePosition >= lastItemPosition) {
            // getChildAt counts only the visible children, so the adapter position is shifted by
            // the first visible one. Example: 20 items, first visible 15, last visible 19 gives
            // child index 4. The list is at its end when that child's bottom lies inside the
            // bottom padding edge.
            final View lastVisibleChild = view.getChildAt(lastVisiblePosition - view.getFirstVisiblePosition());
            return lastVisibleChild == null
                    || lastVisibleChild.getBottom() <= view.getHeight() - view.getPaddingBottom();
        }
        return false;
    }
}
