/*
 * Drives the task list in Robolectric to open an apply-system sign-up screen, taps its buttons,
 * and checks both what the screen shows and the application rows the backend store keeps. Before
 * each test the store is started and a TaskListDriver is built over it. openSignUp opens the app
 * and expands the task only on its first call, then taps the named item and follows to the
 * activity that tap started. confirm accepts a button's dialog and waits for the answering toast,
 * so the asserts after it see the server's reply. Tests then reopen the sign-up to see the counts
 * the server now reports.
 */
package com.ralrano.model.applysystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrano.AppDriver;
import com.ralrano.model.task.TaskListDriver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;
import standin.Store;
import standin.TaskApi;

/** Signing up for a task and withdrawing, with the counts and audit levels the server keeps. */
@RunWith(RobolectricTestRunner.class)
public class TaskAttendTest {

    /**
     * Store returned by BackendServer.start(); tests read application rows from it and add rows to
     * it before any screen is opened.
     */
    private Store mStore;
    private TaskListDriver mTasks;

    @Before
    public void startServer() throws Exception {
        mStore = BackendServer.start();
        // The driver is built over the store started just above, so the app's requests reach it.
        mTasks = new TaskListDriver(mStore);
    }

    private Activity openSignUp(String task, String name) throws Exception {
        // Only the first call opens the app and expands the group. Later calls reuse the main
        // screen still held in mTasks.main and just tap the item again.
        if (mTasks.main == null) {
            mTasks.open();
            mTasks.clickGroup(task);
        }
        mTasks.clickInList("child_course_title", name);
        // Follows to the activity the tap started. The wait on course_title holds the asserts back
        // until this sign-up's data has loaded into the screen.
        Activity attend = mTasks.app.next(mTasks.main);
        AppDriver.waitFor("the sign-up", () -> text(attend, "course_title").equals(name));
        return attend;
    }

    /** Taps a button and confirms its dialog; waits for the toast that answers. */
    private void confirm(Activity attend, String button) throws Exception {
        // Reset first, so the wait below can only pass on a toast raised by this tap, not on one
        // left by an earlier confirm.
        ShadowToast.reset();
        AppDriver.click(attend, button);
        // alert_btn_1x is the dialog's confirm button; clicking it sends the request whose reply
        // the toast shows.
        ShadowDialog.getLatestDialog().findViewById(ralrano.core.R.id.alert_btn_1x).performClick();
        AppDriver.pass(100);
        AppDriver.waitFor("the reply", () -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void theLearnerSignsUpAndWithdrawsAgain() throws Exception {
        // On the first visit nobody has signed up, so the count reads 0 of 20 places and the
        // button invites signing up.
        Activity attend = openSignUp("Retail workshop", "Retail workshop, Berlin");
        assertEquals("0/20", text(attend, "attend_num"));
        assertEquals(attend.getString(ralrano.core.R.string.task_attend_wanna_sign), text(attend, "attend_btn"));

        confirm(attend, "attend_btn");
        assertEquals(attend.getString(ralrano.core.R.string.task_attend_joined_success), ShadowToast.getTextOfLatestToast());
        assertEquals(attend.getString(ralrano.core.R.string.task_attend_wana_signed), text(attend, "attend_btn"));
        // After a sign-up that needs no audit, the learner's row for apply system 331 holds an
        // apply value of 300.
        assertEquals(300, mStore.find("applications", "apply_system", 331).getInt("apply"));

        // opened again, the sign-up counts the learner and can be withdrawn
        attend.finish();
        // Reopening loads the sign-up fresh. It now counts the learner as 1 of 20 and shows
        // cancel_task.
        Activity again = openSignUp("Retail workshop", "Retail workshop, Berlin");
        assertEquals("1/20", text(again, "attend_num"));
        assertTrue(AppDriver.view(again, "cancel_task").isShown());
        confirm(again, "cancel_task");
        assertEquals(again.getString(ralrano.core.R.string.task_attend_withdraw_success), ShadowToast.getTextOfLatestToast());
        assertFalse(AppDriver.view(again, "cancel_task").isShown());
        // The withdrawal changes the same row's apply value to 20 rather than removing the row.
        assertEquals(20, mStore.find("applications", "apply_system", 331).getInt("apply"));
        again.finish();
        Activity withdrawn = openSignUp("Retail workshop", "Retail workshop, Berlin");
        // A third opening shows the count back at 0 and the withdrawn text on the button instead
        // of the invitation.
        assertEquals("0/20", text(withdrawn, "attend_num"));
        assertEquals(again.getString(ralrano.core.R.string.task_attend_has_withdrawed), text(withdrawn, "attend_btn"));
    }

    @Test
    public void anAuditedSignUpShowsItsLevelsAndAFullOneRefuses() throws Exception {
        // Two apply systems: an audited one with 5 places and auditor_level 2, and an unaudited
        // one with a single place.
        JSONObject audited = TaskApi.addContent(mStore, "applysystem", new JSONObject().put("name", "Trainer course")
                .put("max_user", 5).put("is_audit", true).put("auditor_level", 2));
        JSONObject full = TaskApi.addContent(mStore, "applysystem", new JSONObject().put("name", "Small class")
                .put("max_user", 1).put("is_audit", false));
        // One task carries both apply systems, in this order, for learner 101, so both titles
        // appear under "Sign-ups".
        TaskApi.addTask(mStore, new JSONObject().put("title", "Sign-ups").put("recipients", new JSONArray().put("101"))
                .put("content", new JSONArray().put(new JSONObject().put("type", "applysystem").put("id", audited.get("id")))
                        .put(new JSONObject().put("type", "applysystem").put("id", full.get("id")))));
        // the admin took the only place of the small class
        mStore.table("applications").put(new JSONObject().put("id", 900).put("user", "102")
                .put("apply_system", full.get("id")).put("apply", 300).put("apply_level_infos", new JSONArray()));

        Activity attend = openSignUp("Sign-ups", "Trainer course");
        confirm(attend, "attend_btn");
        // An audited sign-up is not joined at once; the button shows the review text.
        assertEquals(attend.getString(ralrano.core.R.string.task_attend_review), text(attend, "attend_btn"));
        attend.finish();
        Activity review = openSignUp("Sign-ups", "Trainer course");
        // The pending audited application already takes a place, giving 1 of 5.
        assertEquals("1/5", text(review, "attend_num"));
        LinearLayout levels = (LinearLayout) AppDriver.view(review, "level_infos_ll");
        assertEquals(View.VISIBLE, levels.getVisibility());
        // With auditor_level 2 this works out to 2 bars plus 2 spacers.
        assertEquals("one bar and spacer per audit level", 4, levels.getChildCount());
        review.finish();

        Activity small = openSignUp("Sign-ups", "Small class");
        // Row 900 fills the single place before the learner tries, so the count already reads 1/1.
        assertEquals("1/1", text(small, "attend_num"));
        confirm(small, "attend_btn");
        // The server refuses, and the toast shows the over-number text.
        assertEquals(small.getString(ralrano.core.R.string.task_attend_over_num), ShadowToast.getTextOfLatestToast());
        // The refused attempt adds no row, so the total stays at the admin's row plus the audited
        // one.
        assertEquals("the admin's place and the learner's audited one", 2, mStore.table("applications").length());
    }

    private static String text(Activity activity, String idName) {
        // Looks the view up by its id name; the cast fails if that view is not a TextView.
        return ((TextView) AppDriver.view(activity, idName)).getText().toString();
    }
}
