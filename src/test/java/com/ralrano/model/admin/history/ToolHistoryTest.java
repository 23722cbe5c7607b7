/*
 * Robolectric tests that seed the store from BackendServer.start with tool records, then drive the
 * admin workspace UI to check how those records are listed, opened for editing and deleted.
 * openHistory must run first, because it reaches the light-app page of the records tab and sets
 * mAdmin and mList, which rows and act then read. rows renders every data row as one "name |
 * description | author | date" string, so assertions compare whole rows. act taps a row, drives
 * the action window it opens and feeds that window's result back to the workspace.
 */
package com.ralrano.model.admin.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralrano.AppDriver;
import com.ralrano.model.admin.create.SuperCreateHtmlPager;

import galnotec.core.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.BackendServer;
import standin.Store;

/** The light apps the admin published as tools, listed, edited and deleted from the records tab. */
@RunWith(RobolectricTestRunner.class)
public class ToolHistoryTest {

    /**
     * A fresh store for each test; tests seed it before opening the UI and read it afterwards to
     * confirm that deletions reached it.
     */
    private Store mStore;
    private final AppDriver mApp = new AppDriver();
    /**
     * The admin workspace activity, null until openHistory runs; act reads and delivers the
     * intents it starts for result.
     */
    private Activity mAdmin;
    /**
     * The inner ListView of the page's pull-to-refresh list, set by openHistory; rows and act use
     * its header count as the offset for data rows.
     */
    private ListView mList;

    @Before
    public void startServer() throws Exception {
        // The store must exist before tool() writes into its "tools" table, so this runs first.
        mStore = BackendServer.start();
        // The list shows the admin's real_name for these rows, so creator "102" is the logged-in
        // admin; two of the three tools are expected and the one by "103" must stay out.
        tool(9101, "Price checker", "102", "2024-05-02 10:00:00");
        tool(9102, "Store map", "102", "2024-05-03 10:00:00");
        tool(9103, "Someone else's", "103", "2024-05-04 10:00:00");
    }

    /** A light app published as a tool (CreateApi's "tools" record) on the library page 604. */
    private void tool(int id, String name, String creator, String time) throws Exception {
        // Create time and last update time get the same value; the list's date column shows only
        // the date part of create_time, newest first.
        mStore.table("tools").put(new JSONObject().put("id", id).put("name", name)
                .put("url", "https://lenovo-international.mlpplus.learnhub.example/media/course/601/care-tips.html")
                .put("description", name + " for the shop floor").put("icon", "").put("share_able", true)
                .put("material", 604).put("category", "").put("creator", creator).put("create_time", time)
                .put("last_update_time", time));
    }

    /** Logs the admin in, opens the records tab of the workspace and swipes to its light apps. */
    private void openHistory(int shown) throws Exception {
        // The workspace is reached through the Mine tab, then the admin switch, whose started
        // activity mApp.next follows.
        Activity main = mApp.logIn("admin", "Admin2024!");
        AppDriver.click(main, "tab_mine_view");
        AppDriver.click(main, "admin_switch");
        mAdmin = mApp.next(main);
        AppDriver.pass(600);
        ((RadioGroup) AppDriver.view(mAdmin, "super_tabs")).getChildAt(1).performClick();
        AppDriver.pass(100);
        // Item 1 of the records pager is the light-app page.
        ViewPager pager = (ViewPager) AppDriver.view(mAdmin, "super_record_viewpager");
        pager.setCurrentItem(1);
        AppDriver.pass(100);
        // Asking the adapter for item 1 returns the fragment at that position, and its view holds
        // the list.
        View page = ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView();
        // getRefreshableView unwraps the real ListView, whose adapter also counts header and
        // footer rows that rows() skips.
        mList = ((PullToRefreshListView) page.findViewById(com.galnotec.phone.lenovo.los.R.id.pull_refresh_listview))
                .getRefreshableView();
        // The records load asynchronously, so this polls until exactly the expected number of data
        // rows show.
        AppDriver.waitFor("the light apps", () -> rows().size() == shown);
    }

    /** Each row as the list draws it: name | description | author | date. */
    private List<String> rows() {
        List<String> rows = new ArrayList<String>();
        // Data rows lie between headers and footers: with one header, two tools and one footer the
        // adapter count is 4 and i runs over 1 and 2.
        for (int i = mList.getHeaderViewsCount(); i < mList.getAdapter().getCount() - mList.getFooterViewsCount(); i++) {
            // A null convertView makes the adapter build a fresh row, so no recycled view carries
            // text from another row.
            View row = mList.getAdapter().getView(i, null, mList);
            rows.add(text(row, "tool_title_tv") + " | " + text(row, "tool_description_tv") + " | "
                    + text(row, "tool_author_tv") + " | " + text(row, "tool_date_tv"));
        }
        return rows;
    }

    private static String text(View row, String id) {
        // The view id is looked up by resource name in the app's package at run time, so callers
        // name ids as strings.
        return ((TextView) row.findViewById(row.getResources().getIdentifier(id, "id", row.getContext().getPackageName())))
                .getText().toString();
    }

    /** Taps a row and the given action of the window it opens; returns what the list started next. */
    private ShadowActivity.IntentForResult act(int index, String action) throws Exception {
        // Drains the queue of intents started for result, so the one read after the tap is the one
        // this tap caused; the condition pops each entry, so the body needs nothing.
        while (shadowOf(mAdmin).getNextStartedActivityForResult() != null) {
            // what was started before this tap
        }
        AppDriver.pass(600);
        // performItemClick takes an adapter position, which counts header rows, so the data index
        // is shifted by the header count; the id passed is just the position.
        int position = mList.getHeaderViewsCount() + index;
        mList.performItemClick(null, position, position);
        ShadowActivity.IntentForResult opened = shadowOf(mAdmin).getNextStartedActivityForResult();
        // Robolectric does not start activities by itself, so the action window is started from
        // the captured intent.
        Activity window = mApp.start(opened.intent);
        assertEquals(ToolActionSelectWindow.class, window.getClass());
        AppDriver.click(window, action);
        // Delivers the window's result code and data to the workspace as onActivityResult would;
        // this is how the list learns which action was chosen.
        shadowOf(mAdmin).receiveResult(opened.intent, shadowOf(window).getResultCode(), shadowOf(window).getResultIntent());
        AppDriver.pass(100);
        // Null when the chosen action starts no further screen, as the delete path shows.
        return shadowOf(mAdmin).getNextStartedActivityForResult();
    }

    @Test
    public void theAdminsLightAppsAreListedEditedAndDeleted() throws Exception {
        openHistory(2);
        // The author column shows the creator's real_name from the users table rather than the
        // creator id.
        String admin = mStore.user("admin").getString("real_name");
        // Newest first: the tool created one day later is at index 0, and the date column keeps
        // only the date part of create_time.
        assertEquals("Store map | Store map for the shop floor | " + admin + " | 2024-05-03", rows().get(0));
        assertEquals("Price checker | Price checker for the shop floor | " + admin + " | 2024-05-02", rows().get(1));

        // Row 1 is the older tool, id 9101; its edit action starts SuperCreateHtmlPager.
        ShadowActivity.IntentForResult edit = act(1, "edit_btn");
        assertEquals(SuperCreateHtmlPager.class.getName(), edit.intent.getComponent().getClassName());
        // The editor is prefilled from the tapped record: both the url and the description come
        // from record 9101.
        Activity editor = mApp.start(edit.intent);
        assertEquals("https://lenovo-international.mlpplus.learnhub.example/media/course/601/care-tips.html",
                ((TextView) AppDriver.view(editor, "html_url_edit")).getText().toString());
        assertEquals("Price checker for the shop floor",
                ((TextView) AppDriver.view(editor, "html_description_edit")).getText().toString());

        // Delete opens no screen, so act returns null; it shows a confirmation dialog instead.
        assertNull(act(0, "delete_btn"));
        AppDriver.pass(600);
        // alert_btn_1x is the dialog's confirm button; the deletion only happens after it.
        ShadowDialog.getLatestDialog().findViewById(ralrano.core.R.id.alert_btn_1x).performClick();
        AppDriver.pass(100);
        AppDriver.waitFor("the list without it", () -> rows().size() == 1);
        assertEquals("Price checker", rows().get(0).split(" \\| ")[0]);
        // Row 0 was id 9102, now gone from the store, while the other creator's record 9103 keeps
        // the table at two entries.
        assertNull(mStore.find("tools", "id", 9102));
        assertEquals(2, mStore.table("tools").length());
    }

    @Test
    public void moreThanAPageOfLightAppsLoadsTheRestAtTheEndOfTheList() throws Exception {
        // Ten more admin tools, all older than the two from startServer, with a larger i created
        // later; the admin now has twelve.
        for (int i = 1; i <= 10; i++) {
            tool(9110 + i, "Checklist " + i, "102", "2024-04-" + (10 + i) + " 10:00:00");
        }
        // A first load shows ten rows: the two seeded tools, then checklists 10 down to 3.
        openHistory(10);
        assertEquals("Store map", rows().get(0).split(" \\| ")[0]);
        // Selecting the last adapter position scrolls to the end of the list, which starts the
        // load of the next page.
        mList.setSelection(mList.getAdapter().getCount() - 1);
        // The second page adds checklists 2 and 1, so the oldest one is last, at index 11.
        AppDriver.waitFor("the second page", () -> rows().size() == 12);
        assertEquals("Checklist 1", rows().get(11).split(" \\| ")[0]);
    }
}
