/*
 * Checks a PullToRefreshListView in a Robolectric activity. It fills the list with 40 rows, counts
 * calls to the refresh and last-item listeners, then simulates drags through TaskListDriver and a
 * jump to the last row. The main looper is idled after each step, so posted layout and scroll work
 * runs before the counts are checked.
 */
package galnotec.core.pulltorefresh.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralrano.model.task.TaskListDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {

    @Test
    public void pullingDownRefreshesAndReachingTheEndAsksForMore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PullToRefreshListView list = new PullToRefreshListView(activity);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < 40; i++) {
            rows.add("task " + i);
        }
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
        activity.setContentView(list);
        // One-element arrays let the anonymous listeners change a count, since they can only
        // capture final locals.
        final int[] refreshes = {0};
        final int[] more = {0};
        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshes[0]++;
            }
        });
        list.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                more[0]++;
            }
        });
        ShadowLooper.idleMainLooper();
        // The first layout alone must not call the last-item listener; only the later jump to the
        // last row may.
        assertEquals(0, more[0]);

        // a short pull does nothing, a long one refreshes once
        TaskListDriver.drag(list, 100, 130);
        assertEquals(0, refreshes[0]);
        TaskListDriver.drag(list, 100, 700);
        assertEquals(1, refreshes[0]);
        assertTrue(list.isRefreshing());
        list.onRefreshComplete();
        // Idling before the check means a reset that is posted, not done at once, is also seen.
        ShadowLooper.idleMainLooper();
        assertFalse(list.isRefreshing());

        // rows.size() - 1 is 39, the last row's position.
        list.getRefreshableView().setSelection(rows.size() - 1);
        ShadowLooper.idleMainLooper();
        // The check is at least one rather than exactly one, so the listener may report the last
        // row more than once.
        assertTrue(more[0] >= 1);
    }
}
