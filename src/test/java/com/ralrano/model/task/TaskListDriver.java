/*
 * Wraps the learner's task tab for the task tests. open logs in, switches to the tab, finds the
 * MPSTaskFragment and its pull-to-refresh list, and waits for the first load. After open, the
 * public fields main, fragment, pull and list are set and every other method reads them, so open
 * must be called first. Groups are found by the title field of the JSONObject each adapter group
 * holds, and taps go through the list's flat positions. Refreshes and paging are done with
 * synthetic touch drags, and reloads are counted in the Store's call log.
 */
package com.ralrano.model.task;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.AppDriver;

import org.json.JSONObject;

import galnotec.core.pulltorefresh.library.PullToRefreshExpandableListView;

import standin.Store;

/** The learner's task tab as the task tests drive it: log in, open the tab, click groups and items. */
public final class TaskListDriver {

    public final AppDriver app = new AppDriver();
    /**
     * This is the same Store the test holds; calls counts entries in its log.
     */
    public final Store store;
    /**
     * These four fields stay null until open has run.
     */
    public Activity main;
    public MPSTaskFragment fragment;
    public PullToRefreshExpandableListView pull;
    public ExpandableListView list;

    public TaskListDriver(Store store) {
        this.store = store;
    }

    /** Logs the seeded learner in and opens the task tab once its list has come. */
    public TaskListDriver open() throws Exception {
        main = app.logIn("learner", "Learn2024!");
        AppDriver.click(main, "tab_task_view");
        // Walks every fragment the activity holds; if more than one MPSTaskFragment were present,
        // the last one found is kept.
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof MPSTaskFragment) {
                fragment = (MPSTaskFragment) f;
            }
        }
        assertNotNull("no task tab", fragment);
        // refreshExpandList is looked up under the fragment's own view, not the whole activity.
        pull = (PullToRefreshExpandableListView) fragment.getView().findViewById(R.id.refreshExpandList);
        list = pull.getRefreshableView();
        // Waits both for an adapter and for the refresh to end, so the first page is loaded before
        // any test reads the groups.
        AppDriver.waitFor("the task list", () -> list.getExpandableListAdapter() != null && !pull.isRefreshing());
        return this;
    }

    public ExpandableListAdapter adapter() {
        return list.getExpandableListAdapter();
    }

    /** The titles of the groups the list holds, in order. */
    public String titles() {
        // Joins the titles with a comma and a space, with no separator before the first: three
        // groups give "A, B, C". optString gives an empty string for a group without a title.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < adapter().getGroupCount(); i++) {
            out.append(out.length() == 0 ? "" : ", ").append(((JSONObject) adapter().getGroup(i)).optString("title"));
        }
        return out.toString();
    }

    public void waitForTitles(final String titles) throws Exception {
        // The whole joined string is compared, so both the order and the number of groups must
        // match.
        AppDriver.waitFor("the list " + titles, () -> titles.equals(titles()));
    }

    public int group(String title) {
        // Returns the first group with the title; with duplicate titles only the first is ever
        // reached.
        for (int i = 0; i < adapter().getGroupCount(); i++) {
            if (title.equals(((JSONObject) adapter().getGroup(i)).optString("title"))) {
                return i;
            }
        }
        // The failure message includes the current titles, to show what the list held instead.
        throw new AssertionError("no task " + title + " in " + titles());
    }

    /** Taps a task's row. */
    public void clickGroup(String title) {
        AppDriver.pass(600);
        // performItemClick works on flat positions, which also count the children of expanded
        // groups. So the group index is packed first, then converted to a flat position. Example:
        // with group 0 expanded showing two children, group 1 sits at flat position 3.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group(title)));
        // A null view is passed; the click handling relies on the position only.
        list.performItemClick(null, flat, 0);
        AppDriver.pass(500);
    }

    /** Taps the row of an item (or chapter) inside an opened task: the view with the id and text. */
    public void clickInList(String idName, String text) {
        AppDriver.pass(600);
        // The id is resolved by name at run time from the app's package, so callers pass ids as
        // strings.
        int id = main.getResources().getIdentifier(idName, "id", main.getPackageName());
        View view = find(list, id, text);
        // scrolls down row by row when it is out of sight
        for (int row = 0; view == null && row < list.getCount(); row++) {
            list.setSelection(row);
            AppDriver.pass(100);
            view = find(list, id, text);
        }
        assertNotNull("no " + idName + " \"" + text + "\" in the list", view);
        view.performClick();
        AppDriver.pass(100);
    }

    /** The first view with this id (and this text, unless null). */
    public static View find(View root, int id, String text) {
        // A null text matches any view with the id. With a text, only a TextView whose text equals
        // it matches.
        if (root.getId() == id && (text == null || root instanceof TextView && text.equals(((TextView) root).getText().toString()))) {
            return root;
        }
        // Searches depth first, children in layout order, so the first match in layout order wins.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view of this class. */
    public static <T extends View> T findType(View root, Class<T> type) {
        // isInstance also accepts subclasses of the requested type.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = findType(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Pulls the list down far enough to refresh it and waits for the reload. */
    public void pullToRefresh() throws Exception {
        // Moves the list to its top first, where a downward drag starts a refresh instead of
        // scrolling.
        list.setSelection(0);
        AppDriver.pass(300);
        // The ongoing-plan/ calls are counted before the drag, so the wait can tell the new load
        // from earlier ones.
        final int before = calls("ongoing-plan/ ");
        drag(pull, 100, 700);
        // Waits for both the extra call and the end of the refresh.
        AppDriver.waitFor("the reload", () -> calls("ongoing-plan/ ") > before && !pull.isRefreshing());
    }

    public static void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        // Every event shares the down time t and x = 50, so the view sees them as one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            // The moves advance in ten equal steps. From 100 to 700, step 1 is at 160 and step 10
            // at 700; events are 16 ms apart.
            float y = fromY + (toY - fromY) * i / 10;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        // The up comes 500 ms after the down, at the final y.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 50, toY, 0));
        AppDriver.pass(300);
    }

    /** The "METHOD version path status" lines of the calls answered so far that contain the text. */
    public int calls(String text) {
        // Counts log entries, not distinct calls, so two identical loads count as two.
        int n = 0;
        for (String call : store.calls) {
            if (call.contains(text)) {
                n++;
            }
        }
        return n;
    }
}
