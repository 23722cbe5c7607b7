/*
 * Wraps a GridView in the pull-to-refresh container, with edge detection from the adapter-view
 * base class. The grid's setEmptyView is not overridden, so an empty view stays wherever it was
 * placed.
 */
package galnotec.core.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Pull-to-refresh GridView; the grid (with the android:numColumns etc. given in XML) is reached
 * through getRefreshableView().
 */
public class PullToRefreshGridView extends PullToRefreshAdapterViewBase<GridView> {

    public PullToRefreshGridView(Context context) {
        super(context);
    }

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected GridView createRefreshableView(Context context, AttributeSet attrs) {
        // The XML attributes go to the grid, so its own grid settings take effect.
        return new GridView(context, attrs);
    }
}
