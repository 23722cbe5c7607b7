/*
 * Makes a ListView measure itself as tall as all its rows. A scrolling parent then scrolls the
 * whole list, and the list never scrolls by itself.
 */
package galnotec.core.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that is as tall as all its rows, for use inside a scrolling parent (such as a
 * PullToRefreshScrollView) where a normal ListView would show only one row.
 */
public class MyListView extends ListView {

    public MyListView(Context context) {
        super(context);
    }

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with the largest size a spec can carry: the list measures every row.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // MeasureSpec keeps the mode in the top two bits, so shifting by 2 leaves the largest size
        // that still fits. The width spec from the parent is passed through unchanged.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
