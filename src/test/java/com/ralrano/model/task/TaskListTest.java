/*
 * Tests the task tab: listing by category, paging, pull-to-refresh, dependencies between tasks,
 * ordered items, and expiry. Each test adds its extra tasks through TaskApi before calling
 * mTasks.open, because the list is loaded when the tab opens. Changes made later to a returned
 * task object show only after a reload or on the tap that checks the task again. TaskListDriver
 * does the tapping and finding, while the local helpers read the tab badge, a row's deadline text,
 * and times relative to now.
 */
package com.ralrano.model.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.AppDriver;
import com.ralrano.model.admin.create.SuperCreateHtmlSeePager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import galnotec.core.pulltorefresh.library.PullToRefreshExpandableListView;
import ralrano.core.component.BadgeView;
import ralrano.core.component.MPSCustom1BDialog;

import standin.BackendServer;
import standin.Store;
import standin.TaskApi;

/** The task tab lists the learner's tasks by category and opens them by the rules the code holds. */
@RunWith(RobolectricTestRunner.class)
public class TaskListTest {

    private Store mStore;
    private TaskListDriver mTasks;

    @Before
    public void startServer() throws Exception {
        mStore = BackendServer.start();
        // The driver gets this test's Store, so its call counts read this test's log.
        mTasks = new TaskListDriver(mStore);
    }

    /**
     * Adds a lightapp task with the given name for recipient 101, the id of the logged-in learner.
     * The stored task is returned so a test can change its fields afterwards.
     */
    private JSONObject lightApp(String name) throws Exception {
        return TaskApi.addTaskFor(mStore, "101", "lightapp", new JSONObject().put("name", name)
                .put("url", "https://lenovo-international.mlpplus.learnhub.example/api/custom/lightapp/351/page/"));
    }

    /** The count on the task tab. */
    private String badgeText() {
        // The badge is not inside the tab view itself, so the search starts at the tab's parent.
        View tab = (View) AppDriver.view(mTasks.main, "tab_task_view").getParent();
        BadgeView badge = TaskListDriver.findType(tab, BadgeView.class);
        // A missing or hidden badge reads as an empty string.
        return badge == null || badge.getVisibility() != View.VISIBLE ? "" : badge.getText().toString();
    }

    /** What a task's row says about its deadline. */
    private String expiryOf(String title) {
        // Asks the adapter for a fresh group view instead of reading the row on screen, so the
        // text reflects the task data at the time of the call.
        View row = mTasks.adapter().getGroupView(mTasks.group(title), false, null, mTasks.list);
        return ((TextView) row.findViewById(R.id.group_expired_time)).getText().toString();
    }

    private static String inMinutes(int minutes) {
        // Local time in the same yyyy-MM-dd HH:mm:ss form as the task data's expired_time. For
        // example, 30 gives a time half an hour from now.
        return LocalDateTime.now().plusMinutes(minutes).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    @Test
    public void theListShowsTheLearnersTasksByCategoryWithTheirOutline() throws Exception {
        mTasks.open();
        // These are the three seeded tasks, in the order the list shows them.
        assertEquals("New phone launch, Store quiz, Retail workshop", mTasks.titles());
        // The badge counts the three tasks.
        AppDriver.waitFor("the badge", () -> "3".equals(badgeText()));

        // the title opens the categories; a leaf category filters the list
        AppDriver.click(mTasks.main, "task_title_dropdown_btn");
        ExpandableListView categories = ((PullToRefreshExpandableListView) mTasks.fragment.getView()
                .findViewById(R.id.refreshCategoryList)).getRefreshableView();
        // Category group 2 is a leaf, so a single tap filters the list.
        categories.performItemClick(null, categories.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(2)), 0);
        mTasks.waitForTitles("Store quiz, Retail workshop");
        // The dropdown label takes the chosen category's name.
        assertEquals("Sales skills", ((TextView) AppDriver.view(mTasks.main, "task_title_dropdown_btn")).getText());

        // a parent category opens its children; "Phones" holds the launch task
        AppDriver.click(mTasks.main, "task_title_dropdown_btn");
        // Category group 1 is a parent: this tap expands it, and the next tap picks its child at
        // index 1.
        categories.performItemClick(null, categories.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)), 0);
        categories.performItemClick(null, categories.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1)), 0);
        mTasks.waitForTitles("New phone launch");

        // the course item's info icon shows the course outline
        mTasks.clickGroup("New phone launch");
        // With a null text, the first child_course_info view in the opened task is tapped.
        mTasks.clickInList("child_course_info", null);
        AppDriver.waitFor("the outline", () -> ShadowDialog.getLatestDialog() instanceof MPSCustom1BDialog);
        Dialog outline = ShadowDialog.getLatestDialog();
        assertEquals("Meet the new phone", ((TextView) outline.findViewById(R.id.outline_name)).getText().toString());
        // Only the end of the outline item title is compared, since the title starts with a prefix
        // before the colon.
        assertTrue(((TextView) outline.findViewById(R.id.outline_item_title)).getText().toString().endsWith(": Design and display"));
    }

    @Test
    public void moreTasksComePageByPageAndAPullReloads() throws Exception {
        // Six added tasks plus the three seeded ones make nine in all.
        for (int i = 1; i <= 6; i++) {
            lightApp("Quiz " + i);
        }
        mTasks.open();
        // The first page holds six tasks.
        assertEquals(6, mTasks.adapter().getGroupCount());
        // The badge shows the total of nine, not the six tasks on screen.
        AppDriver.waitFor("the badge", () -> "9".equals(badgeText()));

        // Two upward drags from 300 to 10 bring the end of the list into reach, and the next page
        // loads, so the count reaches nine.
        TaskListDriver.drag(mTasks.pull, 300, 10);
        TaskListDriver.drag(mTasks.pull, 300, 10);
        AppDriver.waitFor("the next page", () -> mTasks.adapter().getGroupCount() == 9);

        JSONObject pinned = lightApp("Pinned quiz");
        // plan_settop pins the task. It is set after the list has loaded, so it shows only after
        // the reload.
        pinned.put("plan_settop", 1);
        mTasks.pullToRefresh();
        // The reload starts over at the first page: six groups again, with the pinned task at the
        // top.
        assertEquals(6, mTasks.adapter().getGroupCount());
        assertEquals("Pinned quiz", ((JSONObject) mTasks.adapter().getGroup(0)).optString("title"));
    }

    @Test
    public void aTaskWaitsForTheTaskItDependsOn() throws Exception {
        JSONObject next = lightApp("Quiz, part two");
        // The new task depends on task 503, which the blocking message names as Store quiz.
        next.put("depends", new JSONArray().put(503));
        mTasks.open();

        mTasks.clickGroup("Quiz, part two");
        Dialog blocked = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) blocked.findViewById(ralrano.core.R.id.alert_message)).getText().toString()
                .contains("Store quiz"));
        // A blocked task starts no activity.
        assertNull(Shadows.shadowOf(mTasks.main).getNextStartedActivity());

        // finishing the quiz (opened, then closed as done) lets the second part open
        mTasks.clickGroup("Store quiz");
        // peekNextStartedActivity leaves the intent in place, so mApp.next can still take it.
        AppDriver.waitFor("the quiz", () -> Shadows.shadowOf(mTasks.main).peekNextStartedActivity() != null);
        SuperCreateHtmlSeePager quiz = (SuperCreateHtmlSeePager) mTasks.app.next(mTasks.main);
        AppDriver.click(quiz, "html_close_btn");
        // This confirms closing the quiz as done.
        ShadowDialog.getLatestDialog().findViewById(ralrano.core.R.id.alert_btn_1x).performClick();
        AppDriver.pass(100);
        AppDriver.waitFor("the quiz finished", () -> quiz.isFinishing());
        // A finished task leaves the list.
        AppDriver.waitFor("the quiz leaving the list", () -> !mTasks.titles().contains("Store quiz"));

        mTasks.clickGroup("Quiz, part two");
        AppDriver.waitFor("the second part", () -> Shadows.shadowOf(mTasks.main).peekNextStartedActivity() != null);
        // Now the second part opens the same SuperCreateHtmlSeePager screen the quiz used.
        assertEquals(SuperCreateHtmlSeePager.class.getName(),
                Shadows.shadowOf(mTasks.main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void itemsInOrderWaitForTheOneBeforeAndAnExpiredTaskDoesNotOpen() throws Exception {
        // The next three calls build a task with order_control true and two items, a notice and
        // then a live course. The live course waits until the notice has been read.
        JSONObject notice = TaskApi.addContent(mStore, "notice", new JSONObject().put("name", "Read me first"));
        JSONObject live = TaskApi.addContent(mStore, "livecourse", new JSONObject().put("name", "Then join live"));
        TaskApi.addTask(mStore, new JSONObject().put("title", "In order").put("order_control", true)
                .put("recipients", new JSONArray().put("101")).put("content", new JSONArray()
                        .put(new JSONObject().put("type", "notice").put("id", notice.get("id")))
                        .put(new JSONObject().put("type", "livecourse").put("id", live.get("id")))));
        JSONObject soon = lightApp("Closing soon");
        soon.put("expired_time", inMinutes(30));
        mTasks.open();

        mTasks.clickGroup("In order");
        mTasks.clickInList("child_course_title", "Then join live");
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(ralrano.core.R.id.alert_message)).getText()
                .toString().endsWith("\u300aRead me first\u300b."));
        assertNull(Shadows.shadowOf(mTasks.main).getNextStartedActivity());

        // the task runs out while the list is open: tapping it says so and the list drops it
        assertEquals(mTasks.main.getString(ralrano.core.R.string.inner_1hour_expire), expiryOf("Closing soon"));
        // The task is set to have expired a minute ago. The list still shows the old row until the
        // task is tapped.
        soon.put("expired_time", inMinutes(-1));
        // Reset so the wait below sees only the toast from this tap.
        ShadowToast.reset();
        mTasks.clickGroup("Closing soon");
        AppDriver.waitFor("the expiry toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(mTasks.main.getString(ralrano.core.R.string.test_task_expired), ShadowToast.getTextOfLatestToast());
        AppDriver.waitFor("the list without it", () -> !mTasks.titles().contains("Closing soon"));
        assertNull(Shadows.shadowOf(mTasks.main).getNextStartedActivity());
    }
}
