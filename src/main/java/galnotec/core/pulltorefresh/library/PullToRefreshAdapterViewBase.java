package galnotec.core.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;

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

    @Override
    protected boolean isReadyForPullStart() {
        final T view = getRefreshableView();
        final Adapter adapter = view.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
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
            final View lastVisibleChild = view.getChildAt(lastVisiblePosition - view.getFirstVisiblePosition());
            return lastVisibleChild == null
                    || lastVisibleChild.getBottom() <= view.getHeight() - view.getPaddingBottom();
        }
        return false;
    }
}
