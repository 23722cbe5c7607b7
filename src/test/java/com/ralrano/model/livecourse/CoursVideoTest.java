/*
 * Opens a live course from a workshop group through TaskListDriver and checks its start, end and
 * link fields once the course has loaded. It then copies the link to the clipboard and checks that
 * opening the course was reported to the backend as progress on the group.
 */
package com.ralrano.model.livecourse;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import com.ralrano.AppDriver;
import com.ralrano.model.task.TaskListDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BackendServer;
import standin.Store;

/** A live course's schedule and link, its item done once opened. */
@RunWith(RobolectricTestRunner.class)
public class CoursVideoTest {

    @Test
    public void theLiveCourseShowsItsScheduleAndLinkAndCountsAsJoined() throws Exception {
        Store store = BackendServer.start();
        TaskListDriver tasks = new TaskListDriver(store).open();
        tasks.clickGroup("Retail workshop");
        tasks.clickInList("child_course_title", "Live: selling the new phone");
        Activity live = tasks.app.next(tasks.main);
        // The fields are filled only after the course data arrives, and a non-empty title shows
        // that it has.
        AppDriver.waitFor("the live course", () -> text(live, "course_title").length() > 0);
        assertEquals("2030-06-01 10:00:00", text(live, "cv_start_time"));
        assertEquals("2030-06-01 11:00:00", text(live, "cv_end_time"));
        assertEquals("https://live.lenovo-international.example/room/341", text(live, "cv_link"));

        // The copy button must put exactly the shown link on the system clipboard, which is read
        // back through ClipboardManager.
        AppDriver.click(live, "copy_btn");
        ClipboardManager clipboard = (ClipboardManager) live.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://live.lenovo-international.example/room/341", clipboard.getText().toString());

        // Exactly one progress report is expected. A count that jumps past 1 keeps this wait from
        // ever passing.
        AppDriver.waitFor("the progress", () -> tasks.calls("notification/user-task/") == 1);
        // the live course is the second item of the workshop: done, the sign-up not yet
        assertEquals(50, standin.TaskApi.group(store, store.find("tasks", "id", 502), "101").getInt("ratio"));
    }

    /**
     * Reads a view's text by its id name. The view must be a TextView or the cast fails.
     */
    private static String text(Activity activity, String idName) {
        return ((TextView) AppDriver.view(activity, idName)).getText().toString();
    }
}
