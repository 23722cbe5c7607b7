/*
 * Follows a notice from the task list into its answer survey and its comment screen, and checks
 * the backend's stored results. startServer builds a TaskListDriver over the fresh store, and
 * openNotice uses it to reach the notice and waits until its comments have been requested.
 * Robolectric does not deliver activity results by itself, so the first test hands the survey
 * result back to the notice through receiveResult.
 */
package com.ralrano.model.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.AppDriver;
import com.ralrano.model.task.TaskListDriver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.BackendServer;
import standin.Store;

/** A notice opened from the task list, answered and commented on. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

    /**
     * The backend's tables, read to confirm the answers and comments that were stored.
     */
    private Store mStore;
    /**
     * Wraps the task list screen and the app driver; openNotice navigates through it.
     */
    private TaskListDriver mTasks;

    @Before
    public void startServer() throws Exception {
        mStore = BackendServer.start();
        mTasks = new TaskListDriver(mStore);
    }

    /** Opens the seeded launch notice from the task list. */
    private ActionNoticePager openNotice() throws Exception {
        mTasks.open();
        mTasks.clickGroup("New phone launch");
        mTasks.clickInList("child_course_title", "Launch day opening hours");
        // The tap starts the notice later, so the test waits for a pending start before next takes
        // the screen.
        AppDriver.waitFor("the notice", () -> Shadows.shadowOf(mTasks.main).peekNextStartedActivity() != null);
        ActionNoticePager notice = (ActionNoticePager) mTasks.app.next(mTasks.main);
        // A call count above zero for the comment path means the notice has requested its
        // comments.
        AppDriver.waitFor("its comments", () -> mTasks.calls("survey/notice/comment/ ") > 0);
        return notice;
    }

    @Test
    public void theLearnerAnswersTheNoticeAndItCountsAsDone() throws Exception {
        ActionNoticePager notice = openNotice();
        assertEquals("Launch day opening hours", text(notice, "act_notice_name"));
        assertTrue(AppDriver.view(notice, "act_notice_feedback_btn").isShown());

        AppDriver.click(notice, "act_notice_feedback_btn");
        // The feedback button starts the survey for a result, so the test starts that intent
        // itself to obtain the survey screen.
        ShadowActivity.IntentForResult asked = Shadows.shadowOf(notice).getNextStartedActivityForResult();
        Activity survey = mTasks.app.start(asked.intent);
        assertEquals("Can you be in the store at 8:00?", text(survey, "survey_question_tv"));
        ((RadioButton) survey.findViewById(2)).performClick();
        AppDriver.click(survey, "survey_submit_tv");
        // The survey finishing is the sign that its answer was submitted.
        AppDriver.waitFor("the answer", () -> survey.isFinishing());
        JSONObject answer = mStore.find("noticeresults", "notice", 321);
        assertEquals(2, answer.getInt("choice"));

        // back on the notice, the answer makes the notice item done
        Shadows.shadowOf(notice).receiveResult(asked.intent, Shadows.shadowOf(survey).getResultCode(),
                Shadows.shadowOf(survey).getResultIntent());
        // Once the result is received, the notice hides its feedback button.
        assertFalse(AppDriver.view(notice, "act_notice_feedback_btn").isShown());
        // The answer's usertask field links to the task item, whose ratio must reach 100 after the
        // progress call.
        AppDriver.waitFor("the progress", () -> mTasks.calls("notification/user-task/") > 0);
        JSONObject item = mStore.find("usertasks", "id", answer.get("usertask"));
        assertEquals(100, item.getInt("ratio"));
    }

    @Test
    public void commentsAreWrittenAndListedButNotEmptyOnes() throws Exception {
        ActionNoticePager notice = openNotice();
        AppDriver.click(notice, "act_notice_comment_btn");
        Activity comments = mTasks.app.next(notice);
        AppDriver.click(comments, "act_notice_quickreturn_view");
        Dialog write = ShadowDialog.getLatestDialog();
        View done = write.findViewById(R.id.dialog_done_btn);

        ((TextView) write.findViewById(R.id.dialog_input_edit)).setText("   ");
        // Blank text leaves Done disabled, and real text enables it.
        assertFalse(done.isEnabled());
        ((TextView) write.findViewById(R.id.dialog_input_edit)).setText("See you at eight.");
        assertTrue(done.isEnabled());
        // A short pause precedes the tap, as in the other comment flows.
        AppDriver.pass(600);
        done.performClick();
        AppDriver.waitFor("the comment listed", () -> TaskListDriver.find(comments.getWindow().getDecorView(),
                R.id.tv_content, "See you at eight.") != null);
        assertEquals(1, mStore.table("notice_comments").length());
        // The stored user is the string "101", and the listed comment shows that user's display
        // name.
        assertEquals("101", mStore.table("notice_comments").getJSONObject(0).getString("user"));
        assertTrue(TaskListDriver.find(comments.getWindow().getDecorView(), R.id.user_name, "Lee Learner") != null);
    }

    private static String text(Activity activity, String idName) {
        return ((TextView) AppDriver.view(activity, idName)).getText().toString();
    }
}
