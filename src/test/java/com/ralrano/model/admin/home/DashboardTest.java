/*
 * Robolectric tests that put tasks and progress into the backend store, open the admin workspace
 * and compare the dashboard's task-completion and engagement figures, its share snapshot and its
 * first-start guide with what that data implies. workspace is the shared entry: from a logged-in
 * main screen it opens the workspace and waits until the donut value is filled, because the
 * figures arrive asynchronously. send creates a light-app content record and a task that holds it.
 * Tests then set each member's progress with TaskApi.setRatio before logging in.
 */
package com.ralrano.model.admin.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.ralrano.AppDriver;
import com.ralrano.graph.GraphLivenessChart;
import com.ralrano.views.SharedDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ralrano.core.share.ShareModel;

import standin.BackendServer;
import standin.Store;
import standin.TaskApi;

/** The admin dashboard's figures, their share link and the first-start guide of the workspace. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private Store mStore;
    private final AppDriver mApp = new AppDriver();

    @Before
    public void startServer() throws Exception {
        // Each test starts from a fresh store: the learner with the three seeded tasks, none
        // begun.
        mStore = BackendServer.start();
    }

    /** Logs the admin in and opens the workspace from Mine; returns it once the dashboard shows its figures. */
    private Activity workspace(Activity main) throws Exception {
        AppDriver.click(main, "tab_mine_view");
        AppDriver.click(main, "admin_switch");
        Activity admin = mApp.next(main);
        // An empty donut value means the figures have not loaded yet.
        AppDriver.waitFor("the figures", () -> !text(admin, "dount_chart_value").isEmpty());
        return admin;
    }

    private static String text(Activity a, String id) {
        return ((TextView) AppDriver.view(a, id)).getText().toString();
    }

    /** A one-item light-app task sent to the given members (expired: its deadline has passed). */
    private JSONObject send(String title, boolean expired, String... uIds) throws Exception {
        // The id of the content record ties the task's single item to it.
        JSONObject app = TaskApi.addContent(mStore, "lightapp", new JSONObject().put("name", title).put("url", ""));
        // A deadline in the past makes the task expired; the empty string sets no deadline.
        return TaskApi.addTask(mStore, new JSONObject().put("title", title)
                .put("expired_time", expired ? "2024-01-01 00:00:00" : "")
                .put("recipients", new JSONArray(uIds))
                .put("content", new JSONArray().put(new JSONObject().put("type", "lightapp").put("id", app.get("id")))));
    }

    @Test
    public void theFiguresAreCountedFromWhatMembersDidAndTheGuideShowsOnce() throws Exception {
        // the learner has the three seeded tasks, none begun; an expired one he finished and Mia began
        JSONObject safety = send("Safety rules", true, "101", "102", "103");
        // Ratio 100 finishes the learner's copy of the new task, 40 leaves member 103's copy
        // begun, and 50 starts the learner's copy of seeded task 503; index 0 is the task's only
        // item.
        TaskApi.setRatio(mStore, TaskApi.itemRow(mStore, safety, "101", 0), 100);
        TaskApi.setRatio(mStore, TaskApi.itemRow(mStore, safety, "103", 0), 40);
        TaskApi.setRatio(mStore, TaskApi.itemRow(mStore, mStore.find("tasks", "id", 503), "101", 0), 50);
        Activity main = mApp.logIn("admin", "Admin2024!");
        Activity admin = workspace(main);
        // The guide layout shows on the workspace's first start.
        assertEquals(View.VISIBLE, AppDriver.view(admin, "super_guide_layout").getVisibility());

        // 6 learner tasks: 1 finished, 1 in progress, 2 not started, 2 expired (the admin's and Mia's)
        assertEquals("Task completion", text(admin, "graph_name"));
        // The six tasks are the learner's four plus the admin's and 103's copies of the new task;
        // each share is its count over 6, rounded to one decimal: 1/6 gives 16.7 and 2/6 gives
        // 33.3. A finished task counts as finished although its deadline passed, while the expired
        // one at ratio 40 counts as expired, not in progress.
        assertEquals("16.7", text(admin, "dount_chart_value"));
        assertEquals("Finished:  16.7%", text(admin, "dount_completed_text"));
        assertEquals("In progress:  16.7%", text(admin, "dount_inprogress_text"));
        assertEquals("Not started:  33.3%", text(admin, "dount_notstart_text"));
        assertEquals("Expired:  33.3%", text(admin, "dount_expired_text"));
        assertEquals(View.GONE, AppDriver.view(admin, "dount_chart_empty_tips").getVisibility());
        // 3 members: the learner finished a task, Mia began one, the admin did nothing
        assertEquals("Engaged: 33.4%", text(admin, "high_liveness_text"));
        assertEquals("Active: 33.3%", text(admin, "middle_liveness_text"));
        assertEquals("Inactive: 33.3%", text(admin, "low_liveness_text"));
        GraphLivenessChart bar = (GraphLivenessChart) AppDriver.view(admin, "liveness_chart_view");
        // Both bar values hold 33, the whole-number part of a third.
        assertEquals(33, bar.getProgress());
        assertEquals(33, bar.getSecondaryProgress());

        // Finishing the workspace and opening it again from the same main screen checks that the
        // guide only shows on the first start.
        admin.finish();
        Activity again = workspace(main);
        assertEquals(View.GONE, AppDriver.view(again, "super_guide_layout").getVisibility());
    }

    @Test
    public void sharingGivesALinkToASnapshotOfTheFigures() throws Exception {
        Activity admin = workspace(mApp.logIn("admin", "Admin2024!"));
        AppDriver.click(admin, "share_ibt");
        // The sheet appears asynchronously after the tap, so this polls the latest dialog.
        AppDriver.waitFor("the share sheet", () -> ShadowDialog.getLatestDialog() instanceof SharedDialog);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals("Our learning platform at work",
                ((TextView) sheet.findViewById(ralrano.core.R.id.shareTitle)).getText().toString());

        // Sharing stores a snapshot row in dashboard_shares for the admin's id "102";
        // progress.initial holds 3, the three seeded learner tasks, none begun.
        JSONObject snapshot = mStore.table("dashboard_shares").getJSONObject(0);
        assertEquals("102", snapshot.getString("user"));
        assertEquals(3, snapshot.getJSONObject("progress").getInt("initial"));
        // mModel is private, so reflection reads the ShareModel behind the sheet to check its
        // link.
        java.lang.reflect.Field model = SharedDialog.class.getDeclaredField("mModel");
        model.setAccessible(true);
        // The link ends with the snapshot's key, so it points at this stored snapshot.
        assertEquals("https://lenovo-international.mlpplus.learnhub.example/wechat/share/user-share.html"
                + "?name=Lenovo International&key=" + snapshot.getString("key"),
                ((ShareModel) model.get(sheet)).getShareLink());
    }

    @Test
    public void aSingleMemberStillGetsHisEngagementShown() throws Exception {
        // only the learner has tasks, none begun
        Activity admin = workspace(mApp.logIn("admin", "Admin2024!"));
        // With only the learner holding tasks and none begun, inactivity is the whole 100.0%, and
        // the engagement block shows instead of its empty tip.
        assertEquals("Inactive: 100.0%", text(admin, "low_liveness_text"));
        assertEquals(View.VISIBLE, AppDriver.view(admin, "des_low_liveness").getVisibility());
        assertEquals(View.GONE, AppDriver.view(admin, "liveness_empty_tips").getVisibility());
    }
}
