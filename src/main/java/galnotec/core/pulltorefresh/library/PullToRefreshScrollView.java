/*
 * Wraps a ScrollView in the pull-to-refresh container and decides readiness from its scroll
 * offset. The content written inside this view in XML is routed by the base class's addView into
 * the ScrollView.
 */
package galnotec.core.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * Pull-to-refresh ScrollView. The child written inside it in XML becomes the child of the
 * ScrollView.
 */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

    public PullToRefreshScrollView(Context context) {
        super(context);
    }

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
        return new ScrollView(context, attrs);
    }

    @Override
    protected boolean isReadyForPullStart() {
        // Only the exact top counts; any scroll offset leaves the pull to the ScrollView.
        return getRefreshableView().getScrollY() == 0;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ScrollView scrollView = getRefreshableView();
        View child = scrollView.getChildAt(0);
        if (child == null) {
            return true;
        }
        // Example: a 1500px child in a 1000px ScrollView is at its end from scrollY 500. A child
        // shorter than the ScrollView makes the limit negative, so the end is always ready. No
        // child also counts as ready.
        return scrollView.getScrollY() >= child.getHeight() - scrollView.getHeight();
    }
}
