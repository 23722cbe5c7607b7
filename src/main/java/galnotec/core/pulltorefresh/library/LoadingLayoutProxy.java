/*
 * Forwards label changes to the header and footer loading views together, so one call updates both
 * ends of a pull-to-refresh view.
 */
package galnotec.core.pulltorefresh.library;

/**
 * Returned by PullToRefreshBase.getLoadingLayoutProxy(): passes label changes on to both the
 * header and the footer loading view.
 */
public class LoadingLayoutProxy {

    private final LoadingLayout mHeaderLayout;
    private final LoadingLayout mFooterLayout;

    /**
     * Package-private; PullToRefreshBase creates one lazily and passes in its own header and
     * footer, so both must be non-null.
     */
    LoadingLayoutProxy(LoadingLayout headerLayout, LoadingLayout footerLayout) {
        mHeaderLayout = headerLayout;
        mFooterLayout = footerLayout;
    }

    /** Sets the "last updated" text shown under the pull label. */
    public void setLastUpdatedLabel(CharSequence label) {
        mHeaderLayout.setLastUpdatedLabel(label);
        mFooterLayout.setLastUpdatedLabel(label);
    }
}
