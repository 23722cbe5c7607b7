/*
 * Wraps an ExpandableListView in the pull-to-refresh container. The list's setEmptyView is
 * overridden so the empty view is first moved into the container frame and can be pulled too.
 * Readiness checks come from the adapter-view base class.
 */
package galnotec.core.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

/** Pull-to-refresh ExpandableListView; the list is reached through getRefreshableView(). */
public class PullToRefreshExpandableListView extends PullToRefreshAdapterViewBase<ExpandableListView> {

    public PullToRefreshExpandableListView(Context context) {
        super(context);
    }

    public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ExpandableListView createRefreshableView(Context context, AttributeSet attrs) {
        return new ExpandableListView(context, attrs) {
            @Override
            public void setEmptyView(View emptyView) {
                // Moved first, so the view is already in the frame when the list starts toggling
                // its visibility.
                placeEmptyView(emptyView);
                super.setEmptyView(emptyView);
            }
        };
    }
}
