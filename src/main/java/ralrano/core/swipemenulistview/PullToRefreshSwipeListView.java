/*
 * Wraps a SwipeMenuListView in the pull-to-refresh base class, which calls createRefreshableView
 * for the inner list while it is being built. Both constructors only pass their arguments through.
 */
package ralrano.core.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;

import galnotec.core.pulltorefresh.library.PullToRefreshAdapterViewBase;

/** Pull-to-refresh SwipeMenuListView; the list is reached through getRefreshableView(). */
public class PullToRefreshSwipeListView extends PullToRefreshAdapterViewBase<SwipeMenuListView> {

    public PullToRefreshSwipeListView(Context context) {
        super(context);
    }

    public PullToRefreshSwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected SwipeMenuListView createRefreshableView(Context context, AttributeSet attrs) {
        // The attributes given to this view are handed to the inner list as well.
        return new SwipeMenuListView(context, attrs);
    }
}
