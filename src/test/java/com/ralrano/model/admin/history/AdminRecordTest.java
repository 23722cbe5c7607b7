/*
 * Drives the admin's records tab in Robolectric, against a new backend store for each test. Each
 * test seeds tasks with publish, which adds the content record, the task and each recipient's
 * rows. It then logs in as the admin and reaches the records list through records. The list
 * helpers read the inner ListView of the pull-to-refresh list by position and keep only JSONObject
 * items. The assertions check both what the screens show and what the store holds afterwards, such
 * as export rows or deleted tasks.
 */
package com.ralrano.model.admin.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrano.AppDriver;
import com.ralrano.model.admin.main.MPSSuperPager;

import galnotec.core.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import standin.BackendServer;
import standin.Store;
import standin.TaskApi;

/** The admin's records of published tasks: list, record page with learner counts, filter, delete. */
@RunWith(RobolectricTestRunner.class)
public class AdminRecordTest {

    /**
     * Replaced before every test by startServer, so no test sees the tasks or exports of another.
     */
    private Store mStore;
    private final AppDriver mApp = new AppDriver();

    @Before
    public void startServer() throws Exception {
        mStore = BackendServer.start();
    }

    /** A task as the create pages publish it: its content record, the task and every recipient's rows. */
    private JSONObject publish(String type, JSONObject record, String... recipients) throws Exception {
        // addContent must give the record its id, because course() builds records without one and
        // the content entry below reads record.get("id").
        TaskApi.addContent(mStore, type, record);
        JSONArray to = new JSONArray();
        for (String account : recipients) {
            // Recipients are given as account names and mapped to their u_id values, which is what
            // the task stores.
            to.put(mStore.user(account).getString("u_id"));
        }
        JSONObject task = TaskApi.addTask(mStore, new JSONObject().put("title", record.getString("name"))
                .put("recipients", to).put("creator", mStore.user("admin").getString("u_id")).put("type", type)
                .put("content", new JSONArray().put(new JSONObject().put("type", type).put("id", record.get("id")))));
        for (int i = 0; i < to.length(); i++) {
            // The returned rows are discarded; the call is made so each recipient holds rows for
            // the task before the admin opens its record.
            TaskApi.rows(mStore, task, to.getString(i));
        }
        return task;
    }

    private JSONObject course(String name, Object material) throws Exception {
        JSONArray sections = new JSONArray();
        // Always two sections, ordered 0 and 1: the chapters page expects exactly two rows, and
        // the progress test marks only order 0 as done.
        for (int i = 0; i < 2; i++) {
            // material is JSONObject.NULL for a plain course, or a material id, which the delete
            // test uses to attach its video.
            sections.put(new JSONObject().put("id", mStore.newId()).put("order", i).put("title", "Part " + (i + 1))
                    .put("media_type", 1).put("url", "https://cdn.example/part" + i + ".pdf").put("material", material));
        }
        return new JSONObject().put("name", name).put("description", name).put("sections", sections);
    }

    /** Logs the admin in and opens the records tab; returns the admin workspace once the list is loaded. */
    private Activity records() throws Exception {
        Activity main = mApp.logIn("admin", "Admin2024!");
        AppDriver.click(main, "tab_mine_view");
        AppDriver.click(main, "admin_switch");
        Activity admin = mApp.next(main);
        assertTrue(admin instanceof MPSSuperPager);
        AppDriver.click(admin, "super_tab_record_rbtn");
        // The tab loads asynchronously and the adapter is null until then, so callers can read
        // names as soon as this returns.
        AppDriver.waitFor("the records", () -> list(admin).getAdapter() != null);
        return admin;
    }

    private static ListView list(Activity admin) {
        return ((PullToRefreshListView) AppDriver.view(admin, "super_has_publish_listview")).getRefreshableView();
    }

    /** The records the list holds, by name. */
    private static List<String> names(Activity admin) {
        List<String> names = new ArrayList<String>();
        ListView list = list(admin);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Positions that are not records, such as the loading footer, hold other items and are
            // skipped.
            if (item instanceof JSONObject) {
                names.add(((JSONObject) item).optString("name"));
            }
        }
        return names;
    }

    private static void clickRow(Activity admin, String name) {
        ListView list = list(admin);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof JSONObject && name.equals(((JSONObject) item).optString("name"))) {
                // Pauses before and after the click so the list has settled and the next page has
                // started. A name that is not found fails with the names that were listed.
                AppDriver.pass(600);
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                AppDriver.pass(300);
                return;
            }
        }
        throw new AssertionError("no record " + name + " in " + names(admin));
    }

    private static String text(Activity activity, String id) {
        return ((TextView) AppDriver.view(activity, id)).getText().toString();
    }

    @Test
    public void aReportGoesToAnAddressWithAPlus() throws Exception {
        // The plus sign must reach the export row unchanged; the comparison is exact, so any
        // encoding of it fails the test.
        mStore.user("admin").put("email", "ada+reports@lenovo-international.example");
        publish("course", course("Spring training", JSONObject.NULL), "learner");
        Activity admin = records();
        clickRow(admin, "Spring training");
        Activity record = mApp.next(admin);
        AppDriver.click(record, "history_export_report_btn");
        // Exactly one export is awaited, which relies on each new store starting without exports.
        AppDriver.waitFor("the report", () -> mStore.table("exports").length() == 1);
        assertEquals("ada+reports@lenovo-international.example", mStore.table("exports").getJSONObject(0).getString("email_list"));
    }

    @Test
    public void publishedTasksAreListedAndARecordShowsItsLearners() throws Exception {
        JSONObject task = publish("course", course("Spring training", JSONObject.NULL), "learner");
        publish("notice", new JSONObject().put("name", "Store hours").put("content", "Open at nine."), "learner");
        // the learner has done the first of the two chapters
        for (JSONObject row : TaskApi.rows(mStore, task, mStore.user("learner").getString("u_id"))) {
            // Section 0 is the first of the two chapters from course(); a ratio of 100 on its rows
            // leaves the learner with one of two done.
            if (row.optInt("section", -1) == 0) {
                TaskApi.setRatio(mStore, row, 100);
            }
        }
        Activity admin = records();

        // newest first, then the seeded tasks; each with its finished / total learners
        List<String> names = names(admin);
        // The two tasks published here come first, newest on top, ahead of the tasks already in
        // the store.
        assertEquals(Arrays.asList("Store hours", "Spring training"), names.subList(0, 2));
        assertTrue(names.toString(), names.contains("New phone launch"));
        // Finished over total learners: the only learner has done one of two chapters, so 0 of 1
        // has finished.
        assertTrue(AppDriver.screen(admin).contains("\"0/1\""));

        clickRow(admin, "Spring training");
        Activity record = mApp.next(admin);
        assertTrue(record instanceof SuperRecordCoursePager);
        // The counts arrive after the page opens, so the finished and not-started tabs are read
        // only after the underway tab shows its 1.
        AppDriver.waitFor("the learner counts", () -> text(record, "history_tab_underway").contains("1"));
        assertEquals("Spring training", text(record, "super_history_head_title"));
        assertEquals("Ada Admin", text(record, "super_history_head_creator"));
        assertTrue(text(record, "history_tab_finish").contains("0"));
        assertTrue(text(record, "history_tab_unstart").contains("0"));

        // the report goes to the admin's address
        AppDriver.click(record, "history_export_report_btn");
        AppDriver.waitFor("the report", () -> mStore.table("exports").length() == 1);
        JSONObject export = mStore.table("exports").getJSONObject(0);
        // The export row names the task by the id the store gave it.
        assertEquals(task.get("id"), export.get("task"));
        assertEquals("admin@lenovo-international.example", export.getString("email_list"));

        // its chapters, with the way to send the course again
        AppDriver.click(record, "super_history_head_check_btn");
        Activity chapters = mApp.next(record);
        assertTrue(chapters instanceof SuperActivityCourseNoticeDetail);
        // Two rows, one per section built by course().
        assertEquals(2, ((ListView) AppDriver.view(chapters, "list_view")).getCount());
    }

    @Test
    public void aFilterThatMatchesNothingShowsItsEmptyText() throws Exception {
        Activity admin = records();
        AppDriver.click(admin, "chose");
        // The filter page is started for a result, so its intent is taken from the shadow and
        // started by hand.
        Intent opened = shadowOf(admin).getNextStartedActivity();
        Activity filter = mApp.start(opened);
        assertTrue(filter instanceof SuperRecordFilterPager);
        AppDriver.click(filter, "filter_send_past_tv");
        AppDriver.click(filter, "filter_canle_tv");
        assertTrue(filter.isFinishing());
        // Robolectric does not deliver results between activities by itself, so the filter's
        // result code and intent are handed to the records tab explicitly.
        shadowOf(admin).receiveResult(opened, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());

        // Waits for the reload that follows the filter result, after which the list holds no
        // records.
        AppDriver.waitFor("the empty list", () -> names(admin).isEmpty());
        TextView empty = (TextView) list(admin).getEmptyView().findViewById(com.galnotec.phone.lenovo.los.R.id.emptyViewDes);
        assertEquals(admin.getString(ralrano.core.R.string.super_fiter_record_faild), empty.getText().toString());
        // isShown also needs every parent to be visible, so this checks that the empty text
        // actually appears, not only that it is set.
        assertTrue(empty.isShown());
    }

    @Test
    public void aFailedRecordIsDeletedAndGone() throws Exception {
        // The material's status is what sets this course apart from the others; the test expects
        // its record to raise an alert instead of opening a page.
        JSONObject video = new JSONObject().put("id", mStore.newId()).put("title", "Intro").put("kind", "video")
                .put("path", "intro.mp4").put("status", 257);
        mStore.table("materials").put(video);
        // The sections of this course point at the video by its id.
        JSONObject task = publish("course", course("Broken course", video.get("id")), "learner");
        Activity admin = records();
        assertTrue(names(admin).contains("Broken course"));

        clickRow(admin, "Broken course");
        // Clicking this record starts no page; the alert below comes up instead.
        assertNull("no record page for a failed task", shadowOf(admin).getNextStartedActivity());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertNotNull(alert);
        // Pressing the alert's button deletes the task on the server, and the list then reloads.
        alert.findViewById(ralrano.core.R.id.alert_btn_1x).performClick();
        AppDriver.pass(100);
        // Also requiring a non-empty list keeps the wait from passing while the list is cleared
        // during the reload.
        AppDriver.waitFor("the list without it", () -> !names(admin).contains("Broken course") && !names(admin).isEmpty());
        // Both the task and every recipient's usertasks rows must be gone from the store.
        assertNull(mStore.find("tasks", "id", task.get("id")));
        assertNull(mStore.find("usertasks", "task", task.get("id")));
    }

    @Test
    public void theListPagesOnAndSearchFindsOnlyMatchingRecords() throws Exception {
        // Eleven notices plus the seeded tasks fill more than one page of ten.
        for (int i = 1; i <= 11; i++) {
            publish("notice", new JSONObject().put("name", "Shelf check " + i).put("content", "Count the shelf."), "learner");
        }
        Activity admin = records();
        assertEquals(10, names(admin).size());
        ListView list = list(admin);
        // scrolled to the last row (the loading footer below it cannot be selected)
        list.setSelection(list.getCount() - 2);
        // Reaching the end of the list loads the next page, which takes the count from 10 to 14.
        AppDriver.waitFor("the second page", () -> names(admin).size() == 14);
        // A set of the names keeps all 14 only if no record appears twice across the two pages.
        assertEquals(14, new HashSet<String>(names(admin)).size());

        AppDriver.click(admin, "search_icon");
        Activity search = mApp.next(admin);
        // The upper-case query still has to match the titles, so the search must ignore case.
        AppDriver.type(search, "titlebar_input_edit", "SHELF");
        AppDriver.click(search, "titlebar_right_btn");
        ListView found = (ListView) AppDriver.view(search, "matrial_list");
        AppDriver.waitFor("the matches", () -> found.getCount() > 1);
        for (int i = 0; i < found.getCount(); i++) {
            Object item = found.getItemAtPosition(i);
            // Null items are the loading footer; every real row must be one of the shelf-check
            // notices.
            assertTrue(item == null || ((JSONObject) item).getString("name").startsWith("Shelf check"));
        }
        // the first page of the eleven matches, and the loading footer
        assertEquals(10 + 1, found.getCount());
    }
}
