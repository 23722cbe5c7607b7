/*
 * Marks tasks finished in the backend store, opens the history screen from the home screen, and
 * checks what it lists and opens. It checks newest-first order, paging, the category and
 * finished-only filters, and favourites kept in the app's local database. It also checks which
 * screen, with which extras, each kind of entry starts. finish sets every item row of learner 101
 * to ratio 100 and stamps the task's own row with a last update time, which the list orders by.
 * open logs in, finds the MPSHistoryFragment's pull-to-refresh list and waits for its first page.
 * Helpers then read groups and children straight from its adapter rather than from laid-out rows.
 */
package com.ralrano.model.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.AppDriver;
import com.ralrano.model.applysystem.TaskAttendPager;
import com.ralrano.model.exam.MPSExamAndSurveyPager;
import com.ralrano.model.lenovo.LenovoHistoryPager;
import com.ralrano.model.livecourse.CoursVideoPager;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.model.mobiletask.MPSMobileTaskDetailPager;
import com.ralrano.model.notice.ActionNoticePager;
import com.ralrano.model.task.TaskListDriver;
import com.ralrano.oem.controller.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

import galnotec.core.pulltorefresh.library.PullToRefreshExpandableListView;

import standin.BackendServer;
import standin.Store;
import standin.TaskApi;

/** The Lenovo home's history: finished tasks by category and page, favourites, entries opening. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private Store mStore;
    private final AppDriver mApp = new AppDriver();
    private Activity mHistory;
    /**
     * mPull and mList are set by open(); every helper below needs open() to have run first.
     */
    private PullToRefreshExpandableListView mPull;
    private ExpandableListView mList;

    @Before
    public void startServer() throws Exception {
        mStore = BackendServer.start();
    }

    /** The learner finishes every item of a task; its last update is then the given time. */
    private JSONObject finish(JSONObject task, String time) throws Exception {
        for (JSONObject row : TaskApi.rows(mStore, task, "101")) {
            // Rows with item 0 and up are the task's items. Item -1 is the task's own row, which
            // gets the time below.
            if (row.getInt("item") >= 0) {
                TaskApi.setRatio(mStore, row, 100);
            }
        }
        TaskApi.itemRow(mStore, task, "101", -1).put("last_update_time", time);
        return task;
    }

    private JSONObject task(int id) throws Exception {
        return mStore.find("tasks", "id", id);
    }

    /** Logs the learner in and opens History from the Lenovo home; waits for its first page. */
    private void open() throws Exception {
        Activity main = mApp.logIn("learner", "Learn2024!");
        AppDriver.click(main, "lenovo_history");
        mHistory = mApp.next(main);
        assertTrue(mHistory instanceof LenovoHistoryPager);
        View page = null;
        // Keeps the last MPSHistoryFragment found. If there is none, page stays null and
        // findViewById below throws.
        for (Fragment f : ((FragmentActivity) mHistory).getSupportFragmentManager().getFragments()) {
            page = f instanceof MPSHistoryFragment ? f.getView() : page;
        }
        mPull = (PullToRefreshExpandableListView) page.findViewById(R.id.refreshExpandList);
        mList = mPull.getRefreshableView();
        // A group count above 0 means the first page has arrived.
        AppDriver.waitFor("the history", () -> adapter() != null && adapter().getGroupCount() > 0);
    }

    private ExpandableListAdapter adapter() {
        return mList.getExpandableListAdapter();
    }

    private String titles() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < adapter().getGroupCount(); i++) {
            out.append(i == 0 ? "" : ", ").append(((JSONObject) adapter().getGroup(i)).optString("title"));
        }
        return out.toString();
    }

    /** A row of the list as the list shows it (child -1: the task's own row). */
    private View row(int group, int child) {
        AppDriver.pass(600);
        // The row is built from the adapter with no view to reuse, so rows off screen can be
        // tapped too. It comes after the same 600 ms pause the exam test uses before taps.
        return child < 0 ? adapter().getGroupView(group, false, null, mList)
                : adapter().getChildView(group, child, false, null, mList);
    }

    /** Index of the first item of this type in a task's row. */
    private int child(int group, String type) {
        for (int c = 0; c < adapter().getChildrenCount(group); c++) {
            if (type.equals(((JSONObject) adapter().getChild(group, c)).optString("type"))) {
                return c;
            }
        }
        // Failing here shows the group when a test expects an item type that task does not have.
        throw new AssertionError("no " + type + " in " + adapter().getGroup(group));
    }

    private Intent started() {
        // Each call takes the next started intent off the queue, so consecutive calls return
        // consecutive starts.
        return shadowOf(mHistory).getNextStartedActivity();
    }

    private static String alertMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(ralrano.core.R.id.alert_message)).getText().toString();
    }

    private int star(int group) {
        // Gives the drawable resource the star was made from, compared against the checked and
        // normal ids.
        return shadowOf(((ImageView) row(group, -1).findViewById(R.id.group_favorite_status)).getDrawable())
                .getCreatedFromResId();
    }

    @Test
    public void finishedTasksAreListedNewestFirstPageByPageAndByCategory() throws Exception {
        finish(task(501), "2026-01-02 10:00:00");
        finish(task(502), "2026-01-03 10:00:00");
        // Seven notices, all stamped on an earlier day than 501 and 502. The first page holds 8 of
        // the 9 tasks newest first, so Notice 1 is left for the next page.
        for (int i = 1; i <= 7; i++) {
            finish(TaskApi.addTaskFor(mStore, "101", "notice", new JSONObject().put("name", "Notice " + i)),
                    "2026-01-01 0" + i + ":00:00");
        }
        open();
        assertEquals("Retail workshop, New phone launch, Notice 7, Notice 6, Notice 5, Notice 4, Notice 3, Notice 2",
                titles());

        // Dragging from 300 up to 10 pulls the list past its end to load the next page.
        TaskListDriver.drag(mPull, 300, 10);
        TaskListDriver.drag(mPull, 300, 10);
        AppDriver.waitFor("the next page", () -> adapter().getGroupCount() == 9);
        assertTrue(titles().endsWith("Notice 2, Notice 1"));

        // the title opens the task categories; "Sales skills" holds the workshop only
        AppDriver.click(mHistory, "task_title_dropdown_btn");
        ExpandableListView categories = ((PullToRefreshExpandableListView) AppDriver.view(mHistory,
                "refreshCategoryList")).getRefreshableView();
        // The click goes through the flat position of packed group 2, as a tap on that row would.
        categories.performItemClick(null, categories.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(2)), 0);
        AppDriver.waitFor("the category's history", () -> "Retail workshop".equals(titles()));
    }

    @Test
    public void anEntryOpensAsInTheTaskListWithoutReportingProgress() throws Exception {
        finish(task(501), "2026-01-02 10:00:00");
        finish(task(502), "2026-01-03 10:00:00");
        open();

        // the launch task: a chapter plays, the notice is shown read-only
        row(1, child(1, "course")).findViewById(R.id.child_chapter_layout).performClick();
        Intent play = started();
        assertEquals(ActivityVideoPlayer.class.getName(), play.getComponent().getClassName());
        // Played from history, a chapter has update_ratio_able false, so no progress is reported.
        assertFalse(play.getBooleanExtra("update_ratio_able", true));
        row(1, child(1, "notice")).findViewById(R.id.child_course_title).performClick();
        AppDriver.waitFor("the notice", () -> shadowOf(mHistory).peekNextStartedActivity() != null);
        Intent notice = started();
        assertEquals(ActionNoticePager.class.getName(), notice.getComponent().getClassName());
        // The notice gets its task id as the string "501" and opens with notice_editable false.
        assertEquals("501", notice.getStringExtra("notice_task"));
        assertFalse(notice.getBooleanExtra("notice_editable", true));

        // the workshop: the sign-up as seen from history, the live course without progress
        row(0, child(0, "applysystem")).findViewById(R.id.child_course_title).performClick();
        Intent signUp = started();
        assertEquals(TaskAttendPager.class.getName(), signUp.getComponent().getClassName());
        // The sign-up from history is started with its apply system id as the string "331".
        assertEquals("331", signUp.getStringExtra("apply_system_id"));
        row(0, child(0, "livecourse")).findViewById(R.id.child_course_title).performClick();
        Intent live = started();
        assertEquals(CoursVideoPager.class.getName(), live.getComponent().getClassName());
        assertEquals("341", live.getStringExtra("live_course_id"));
        // The live course from history carries live_course_ratio_false set to true.
        assertTrue(live.getBooleanExtra("live_course_ratio_false", false));

        // a field task opens its detail, not to be edited
        finish(TaskApi.addTaskFor(mStore, "101", "mobiletask", new JSONObject().put("name", "Shop window photo")),
                "2026-01-04 10:00:00");
        // Dragging from 100 down to 700 pulls to refresh. The new field task has the latest time,
        // so it becomes group 0 of 3.
        TaskListDriver.drag(mPull, 100, 700);
        AppDriver.waitFor("the reload", () -> adapter().getGroupCount() == 3);
        // A tap on the field task's own row opens its detail, started with mCanEdit false.
        mList.performItemClick(null, mList.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(0)), 0);
        Intent field = started();
        assertEquals(MPSMobileTaskDetailPager.class.getName(), field.getComponent().getClassName());
        assertFalse(field.getBooleanExtra("mCanEdit", true));
    }

    @Test
    public void anExamEntryShowsTheScoreAndOpensTheAnswersUnlessStillUnderReview() throws Exception {
        JSONObject task = TaskApi.addTask(mStore, new JSONObject().put("title", "Safety exams")
                .put("recipients", new JSONArray().put("101")).put("content", new JSONArray()
                        .put(new JSONObject().put("type", "exam").put("id", 361))
                        .put(new JSONObject().put("type", "exam").put("id", 362))));
        // the learner's earlier answers: 361 passed with 80 points, 362 waits for its open answer to be marked
        mStore.table("exam_results").put(new JSONObject().put("id", mStore.newId()).put("exam", 361).put("user", "101")
                .put("attempts", 1).put("open", false).put("status", 2).put("score", 80).put("is_passed", true)
                .put("answers", new JSONArray()).put("submit_time", "2026-01-05 10:00:00"));
        // Item 0 (exam 361) shows score 80 with status 2. Item 1 (exam 362) has score 0 and status
        // 1, and has no result row.
        TaskApi.itemRow(mStore, task, "101", 0).put("state", new JSONObject().put("score", "80").put("is_passed", true).put("status", 2));
        TaskApi.itemRow(mStore, task, "101", 1).put("state", new JSONObject().put("score", "0").put("status", 1));
        finish(task, "2026-01-05 10:00:00");
        open();

        row(0, 1).findViewById(R.id.child_course_title).performClick();
        // An exam still under review shows only the reviewing message and starts no screen.
        assertEquals(mHistory.getString(ralrano.core.R.string.history_exam_reviewing), alertMessage());

        row(0, 0).findViewById(R.id.child_course_title).performClick();
        // The score dialog's text ends with 60, a line break, the your-score label, then 80.
        assertTrue(alertMessage().endsWith("60\n" + mHistory.getString(ralrano.core.R.string.test_task_your_score) + "80"));
        ShadowDialog.getLatestDialog().findViewById(ralrano.core.R.id.alert_btn_2x).performClick();
        AppDriver.waitFor("the answers", () -> shadowOf(mHistory).peekNextStartedActivity() != null);
        Intent answers = started();
        assertEquals(MPSExamAndSurveyPager.class.getName(), answers.getComponent().getClassName());
        // Filter type 2 together with result "361" opens the stored answers of exam 361.
        assertEquals(2, answers.getIntExtra("exam_filter_type", 0));
        assertEquals("361", answers.getStringExtra("result"));
    }

    @Test
    public void finishedOnlyLeavesOutExpiredTasks() throws Exception {
        finish(task(502), "2026-01-03 10:00:00");
        // The old notice is never finished; it is listed only because its expiry lies before the
        // finished tasks.
        TaskApi.addTaskFor(mStore, "101", "notice", new JSONObject().put("name", "Old notice"))
                .put("release_time", "2025-01-01 10:00:00").put("expired_time", "2025-02-01 10:00:00");
        open();
        assertEquals("Retail workshop, Old notice", titles());
        // group_update_time of an expired entry ends with "expired".
        assertTrue(((TextView) row(1, -1).findViewById(R.id.group_update_time)).getText().toString().endsWith("expired"));

        // title_done_btn toggles finished-only: the first tap drops the expired notice, the second
        // brings it back.
        AppDriver.click(mHistory, "title_done_btn");
        assertEquals("Retail workshop", titles());
        AppDriver.click(mHistory, "title_done_btn");
        AppDriver.waitFor("all again", () -> "Retail workshop, Old notice".equals(titles()));
    }

    @Test
    public void aFavouriteIsKeptOnThePhoneAndRemovedAgain() throws Exception {
        finish(task(501), "2026-01-02 10:00:00");
        finish(task(502), "2026-01-03 10:00:00");
        open();

        // Group 0 is the workshop, task 502, so starring it stores "502" in the local favourites.
        row(0, -1).findViewById(R.id.group_favorite_status).performClick();
        assertEquals(Arrays.asList("502"), AppConfig.getDBManager().getAllTaskFromFavorite());
        assertEquals(R.drawable.ic_v4_super_favorite_checked, star(0));
        assertEquals(R.drawable.ic_v4_super_favorite_normal, star(1));

        // the favourites filter lists what the phone keeps
        AppDriver.click(mHistory, "title_right_btn");
        assertEquals("Retail workshop", titles());

        row(0, -1).findViewById(R.id.group_favorite_status).performClick();
        // Unstarring inside the favourites filter removes the task from the database and from the
        // list at once.
        assertEquals(Collections.emptyList(), AppConfig.getDBManager().getAllTaskFromFavorite());
        assertEquals(0, adapter().getGroupCount());
    }
}
