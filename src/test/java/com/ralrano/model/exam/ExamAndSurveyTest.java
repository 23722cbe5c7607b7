/*
 * Drives the learner app through exam and survey flows under Robolectric, against an in-process
 * backend whose tables and call log each test reads to check what the app sent. A typical test
 * publishes a task to user 101, logs in, expands the task in the task list, taps an item, and
 * answers the ViewPager pages by tapping option rows. It then submits through the confirm dialog
 * and compares the latest dialog's text with app string resources and with the stored result row.
 * The offline tests clear the active network so the app keeps answers in its disk cache, then
 * build the network-state service from the intent the main screen started and bring the network
 * back.
 */
package com.ralrano.model.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ralrano.AppDriver;
import com.ralrano.cache.ACache;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.modules.SDCardChildBean;
import com.ralrano.persistence.Constants;
import com.ralrano.services.NetStateService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ralrano.core.R;

import standin.BackendServer;
import standin.Store;
import standin.TaskApi;

/** Take an exam and see the answers, answer a survey and see the answers, answers kept offline. */
@RunWith(RobolectricTestRunner.class)
public class ExamAndSurveyTest {

    /**
     * Replaced by startServer before each test; sheet and refreshes read its tables and call log,
     * so both see only this test's data.
     */
    private Store mStore;
    private final AppDriver mApp = new AppDriver();
    /**
     * Null until tapItem or the cache test logs in, then reused, so only the first tapItem of a
     * test logs in and opens the task tab.
     */
    private Activity mMain;

    @Before
    public void startServer() throws Exception {
        mStore = BackendServer.start();
        // the helper is one per exam screen; a screen a former test left open must not hold it
        ExamOrSurveyHttp.getInstance(null, null, null).finishContext();
    }

    @Test
    public void anExamFromTheTaskListIsScoredAgainstTheStoredAnswersAndShownBack() throws Exception {
        assignTraining();
        tapItem("Battery training", "Battery safety check");
        Activity exam = startExam();
        // Every answer here is the expected one, which is why the reply carries a score of 100.
        answerBatteryExam(exam, "About half full", new String[] {"Spare lithium batteries", "Power banks"}, "False",
                "Save open work", "Shut the device down", "Unplug the charger");
        submit(exam);
        // The reply joins two strings: the success header and the score line formatted with "100".
        assertEquals(text(R.string.test_result_submit_success) + text(R.string.test_result_submit_success_score, "100"),
                message());
        // Exam 361 is looked up for user 101, the only recipient task gives.
        JSONObject sheet = sheet("exam_results", "exam", 361);
        assertEquals(100, sheet.getInt("score"));
        assertTrue(sheet.getBoolean("is_passed"));
        closeDialog(exam);

        // the finished exam now offers its answers
        tapItem("Battery training", "Battery safety check");
        // A second tap on a passed exam shows a result dialog instead of the start dialog; its
        // second button opens the answers screen.
        AppDriver.waitFor("the result dialog", () -> text(R.string.exam_passed_alert_title).equals(dialogText(R.id.alert_title)));
        press(R.id.alert_btn_2x);
        AppDriver.waitFor("the answers", () -> Shadows.shadowOf(mMain).peekNextStartedActivity() != null);
        Activity answers = mApp.next(mMain);
        // Four pages, one for each question answerBatteryExam answers.
        AppDriver.waitFor("the answer pages", () -> pages(answers) == 4);
        // In review mode the submit button is hidden, so answers cannot be sent again.
        assertFalse(AppDriver.view(answers, "exam_submit_btn").isShown());
        assertEquals(text(R.string.exam_do_right_answer), textOf(page(answers), "exam_answer_tv"));
    }

    @Test
    public void aFailedExamCanBeRetriedUntilItsAttemptsAreUsed() throws Exception {
        assignTraining();
        // Two wrong attempts; the expected reply differs only in its last line between them.
        for (int attempt = 1; attempt <= 2; attempt++) {
            tapItem("Battery training", "Battery safety check");
            Activity exam = startExam();
            answerBatteryExam(exam, "Empty", new String[] {"A laptop sleeve"}, "True", "Unplug the charger");
            submit(exam);
            String failed = text(R.string.test_result_submit_success_fail) + text(R.string.test_result_submit_success_score, "0");
            // After the first failure the reply adds the left-attempts line formatted with "1";
            // after the second it adds the used-up notice instead.
            assertEquals(failed + (attempt == 1 ? text(R.string.test_result_left_spend_time, "1") : text(R.string.task_exam_worn)),
                    message());
            closeDialog(exam);
        }
        JSONObject sheet = sheet("exam_results", "exam", 361);
        // Both attempts reached the server and neither passed.
        assertEquals(2, sheet.getInt("attempts"));
        assertFalse(sheet.getBoolean("is_passed"));
        // out of attempts, the item is done and shows the result instead of a new attempt
        tapItem("Battery training", "Battery safety check");
        // The dialog title must be the not-passed text, not the start-dialog title.
        AppDriver.waitFor("the result dialog", () -> ShadowDialog.getLatestDialog() != null
                && text(R.string.test_task_un_passed).equals(dialogText(R.id.alert_title)));
    }

    @Test
    public void anExamIsSentByItselfWhenItsTimeIsUp() throws Exception {
        assignTraining();
        tapItem("Battery training", "Battery safety check");
        Activity exam = startExam();
        // Only the first of the four questions is answered before time runs out.
        pick(exam, "About half full");
        // Only the first seven characters are compared, so the seconds that tick by between
        // opening and reading do not matter.
        assertEquals("00:19:5", textOf(exam.getWindow().getDecorView(), "exam_countdown_tv").substring(0, 7));
        // Advancing the main looper by twenty minutes lets the countdown reach zero without a tap
        // on submit.
        ShadowLooper.idleMainLooper(20, TimeUnit.MINUTES);
        AppDriver.waitFor("the reply", () -> !message().isEmpty());
        // With one of four questions answered, the expected score is 25 rather than 100.
        assertEquals(text(R.string.exam_time_out) + text(R.string.test_result_submit_success_score, "25"), message());
        assertEquals(1, sheet("exam_results", "exam", 361).getInt("attempts"));
    }

    @Test
    public void anOpenAnswerWaitsForMarking() throws Exception {
        // Exam 362 is published on its own, without the battery training task.
        TaskApi.addTask(mStore, task("Service basics").put("content", new JSONArray().put(item("exam", 362))));
        tapItem("Service basics", "Greeting a customer");
        Activity exam = startExam();
        pick(exam, "A greeting");
        next(exam);
        ((EditText) find(page(exam), "answer_content")).setText("I ask what the customer needs.");
        submit(exam);
        // The reply is the waiting header plus the marking notice, with no score line.
        assertEquals(text(R.string.test_result_submit_success_wait) + text(R.string.test_result_submit_success_marking),
                message());
        JSONObject sheet = sheet("exam_results", "exam", 362);
        // The row is kept with status 1 and a score of 50 while the open answer waits.
        assertEquals(1, sheet.getInt("status"));
        assertEquals(50, sheet.getInt("score"));
        closeDialog(exam);
        tapItem("Service basics", "Greeting a customer");
        // Tapping the item again shows the reviewing notice instead of the start dialog.
        AppDriver.waitFor("the marking notice", () -> text(R.string.task_exam_reviewing).equals(message()));
    }

    @Test
    public void aVideoAnswerGoesUpThroughQiniuAndIsKeptWithTheAnswer() throws Exception {
        TaskApi.addTask(mStore, task("Service basics").put("content", new JSONArray().put(item("exam", 362))));
        tapItem("Service basics", "Greeting a customer");
        Activity exam = startExam();
        pick(exam, "A greeting");
        next(exam);
        // The pause gets past the app's double-click guard before the upload tap.
        AppDriver.pass(600);
        // the camera left without a video: the exam's clock, stopped while it was open, runs on
        find(page(exam), "video_upload").performClick();
        // The picker dialog's camera button starts an activity for a result.
        press(com.galnotec.phone.lenovo.los.R.id.from_camare);
        ShadowActivity.IntentForResult camera = Shadows.shadowOf(exam).getNextStartedActivityForResult();
        // The countdown is read before the cancel so it can be compared after three seconds.
        String clock = textOf(exam.getWindow().getDecorView(), "exam_countdown_tv");
        Shadows.shadowOf(exam).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        AppDriver.pass(3000);
        // A changed clock text shows the countdown runs again once the camera returns.
        assertFalse(clock.equals(textOf(exam.getWindow().getDecorView(), "exam_countdown_tv")));

        find(page(exam), "video_upload").performClick();
        press(com.galnotec.phone.lenovo.los.R.id.from_gallery);
        ShadowActivity.IntentForResult chooser = Shadows.shadowOf(exam).getNextStartedActivityForResult();
        // The gallery choice opens the local resource picker screen.
        assertEquals(MPSSelectLocalResourcePager.class.getName(), chooser.intent.getComponent().getClassName());
        File video = new File(exam.getExternalFilesDir(null), "answer.mp4");
        // Twelve bytes are written, the size the upload row must later report.
        Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        SDCardChildBean bean = new SDCardChildBean();
        bean.setType(1);
        bean.setRealPath(video.getAbsolutePath());
        // The chosen file is handed back under the "video" extra, as the picker screen returns it.
        Shadows.shadowOf(exam).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("video", bean));
        // The short video view turns visible only once the upload has finished.
        AppDriver.waitFor("the upload", () -> find(page(exam), "video_short").getVisibility() == View.VISIBLE);
        submit(exam);
        // Index 1 is the second question's answer, the one holding the video.
        JSONObject answer = sheet("exam_results", "exam", 362).getJSONArray("answers").getJSONObject(1);
        String url = answer.getJSONArray("materials").getJSONObject(0).getString("url");
        // The upload row is keyed by the last path segment of the material url.
        JSONObject upload = mStore.find("uploads", "key", url.substring(url.lastIndexOf('/') + 1));
        assertEquals(12, upload.getInt("size"));
    }

    @Test
    public void aSurveyIsAnsweredOnceAndShownBack() throws Exception {
        assignTraining();
        tapItem("Battery training", "Training feedback");
        Activity survey = startedScreen();
        // Three pages: one choice, one multiple choice and one open answer.
        AppDriver.waitFor("the survey pages", () -> pages(survey) == 3);
        pick(survey, "Very useful");
        next(survey);
        pick(survey, "Repairs", "Sales");
        next(survey);
        ((EditText) find(page(survey), "answer_content")).setText("More hands-on time.");
        submit(survey);
        // A survey reply carries only the success text, with no score.
        assertEquals(text(R.string.survey_result_submit_success), message());
        JSONObject sheet = sheet("survey_results", "survey", 371);
        assertEquals(3, sheet.getJSONArray("answers").length());
        closeDialog(survey);
        // The list shows a ratio of 100 for the survey once it is answered.
        AppDriver.waitFor("the answered survey in the list", () -> ratioOf("Battery training", "Training feedback") == 100);

        // The same tap on an answered survey opens its answers instead of a new survey.
        tapItem("Battery training", "Training feedback");
        Activity answers = startedScreen();
        AppDriver.waitFor("the answer pages", () -> pages(answers) == 3);
        assertFalse(AppDriver.view(answers, "exam_submit_btn").isShown());
        // Two taps on next move from the first page to the third, the open answer.
        AppDriver.click(answers, "exam_next_btn");
        AppDriver.click(answers, "exam_next_btn");
        EditText text = (EditText) find(page(answers), "answer_content");
        assertEquals("More hands-on time.", text.getText().toString());
        // The stored text comes back but cannot be edited.
        assertFalse(text.isEnabled());
    }

    @Test
    public void aSurveyWithAnUnansweredQuestionIsNotSent() throws Exception {
        assignTraining();
        tapItem("Battery training", "Training feedback");
        Activity survey = startedScreen();
        AppDriver.waitFor("the survey pages", () -> pages(survey) == 3);
        pick(survey, "Very useful");
        // Submitting with two of the three pages unanswered gets the not-all-finished notice.
        AppDriver.click(survey, "exam_submit_btn");
        assertEquals(text(R.string.survey_notall_finished), message());
        // An empty submit time shows nothing reached the server; sheet returns an empty object
        // when no row exists, which also yields "".
        assertEquals("", sheet("survey_results", "survey", 371).optString("submit_time"));
        // The screen stays open so the learner can finish the remaining questions.
        assertFalse(survey.isFinishing());
    }

    @Test
    public void answersKeptOfflineAreSentWhenTheNetworkReturns() throws Exception {
        assignTraining();
        answerOffline();
        // The answers never reached the server, so no attempt is counted while one entry waits in
        // the cache.
        assertEquals(0, sheet("exam_results", "exam", 361).getInt("attempts"));
        assertEquals(1, cached().size());

        // The service is built before the network returns so its handling of the broadcast is what
        // sends the answers.
        NetStateService service = netStateService();
        online(true);
        // Sending succeeds once the exam row reads passed.
        AppDriver.waitFor("the answers to be sent", () -> sheet("exam_results", "exam", 361).optBoolean("is_passed"));
        AppDriver.waitFor("the cache to be cleared", () -> cached().isEmpty());
        // Ends the service built here before the next test.
        service.onDestroy();
    }

    @Test
    public void cachedAnswersOlderThanThreeDaysAreDroppedAndTheOthersSent() throws Exception {
        // Logging in is enough here; the cache needs a context and the task tab is never opened.
        mMain = mApp.logIn("learner", "Learn2024!");
        // Save times are set relative to now: four days back is 4 × 24 × 3600 × 1000 = 345,600,000
        // ms.
        long now = System.currentTimeMillis();
        ExamOrSurveyCacheEntity entity = new ExamOrSurveyCacheEntity();
        // Exam 361, type 0, saved four days ago, which is beyond the three-day limit.
        entity.addCacheObject(cacheEntry("361", 0, now - 4L * 24 * 3600 * 1000, new JSONArray()
                .put(new JSONObject().put("question", "811").put("answers", "").put("ids", new JSONArray().put("822")))));
        // Survey 371, type 1, saved two days ago, with one answer for each of its three questions.
        entity.addCacheObject(cacheEntry("371", 1, now - 2L * 24 * 3600 * 1000, new JSONArray()
                .put(new JSONObject().put("question", "817").put("answers", "").put("orders", new JSONArray().put(1)))
                .put(new JSONObject().put("question", "818").put("answers", "").put("orders", new JSONArray().put(2)))
                .put(new JSONObject().put("question", "819").put("answers", "Fine.").put("materials", new JSONArray()))));
        // Written under the same key the app uses, so the service finds it as if the app had saved
        // it.
        ACache.get(mMain).put(Constants.EXAM_SURVEY_CACHE_KEY, entity);

        NetStateService service = netStateService();
        online(true);
        AppDriver.waitFor("the survey to be sent", () -> !sheet("survey_results", "survey", 371).optString("submit_time").isEmpty());
        AppDriver.waitFor("the cache to be cleared", () -> cached().isEmpty());
        // The exam entry was dropped rather than sent, so no attempt is recorded; optInt also
        // gives 0 when no row exists.
        assertEquals(0, sheet("exam_results", "exam", 361).optInt("attempts"));
        service.onDestroy();
    }

    @Test
    public void answersKeptOfflineAreDroppedOnceTheExamIsSentOnline() throws Exception {
        assignTraining();
        answerOffline();
        // The network is restored without a broadcast, so the service sends nothing and only the
        // online submit reaches the server.
        online(false);
        tapItem("Battery training", "Battery safety check");
        Activity exam = startExam();
        answerBatteryExam(exam, "About half full", new String[] {"Spare lithium batteries", "Power banks"}, "False",
                "Save open work", "Shut the device down", "Unplug the charger");
        submit(exam);
        closeDialog(exam);
        // A successful online submit also clears the waiting cache entry for that exam.
        assertTrue(cached().isEmpty());
        // One attempt, the online one; the cached answers were never sent.
        assertEquals(1, sheet("exam_results", "exam", 361).getInt("attempts"));
    }

    // ---------------------------------------------------------------------------------------------

    /** Publishes a task with the battery exam and the feedback survey to the seeded learner, as the admin side does. */
    private void assignTraining() throws Exception {
        // The task holds exam 361 and then survey 371, which are the ids sheet looks up.
        TaskApi.addTask(mStore, task("Battery training").put("content", new JSONArray().put(item("exam", 361))
                .put(item("survey", 371))));
    }

    private static JSONObject task(String title) throws Exception {
        // Recipient "101" is the user sheet filters result rows by.
        return new JSONObject().put("title", title).put("recipients", new JSONArray().put("101"))
                .put("expired_time", "2030-12-31 23:59:59");
    }

    private static JSONObject item(String type, int id) throws Exception {
        return new JSONObject().put("type", type).put("id", id);
    }

    /** Opens the battery exam, answers it, loses the network and keeps the answers on the device. */
    private void answerOffline() throws Exception {
        tapItem("Battery training", "Battery safety check");
        Activity exam = startExam();
        answerBatteryExam(exam, "About half full", new String[] {"Spare lithium batteries", "Power banks"}, "False",
                "Save open work", "Shut the device down", "Unplug the charger");
        // A null active network makes the app see no connection when it submits.
        connectivity().setActiveNetworkInfo(null);
        AppDriver.click(exam, "exam_submit_btn");
        // The no-network message appears in place of the confirm dialog.
        assertEquals(text(R.string.exam_submit_nonetwork_message), message());
        // After the dialog's second button the exam screen finishes and the answers stay cached.
        press(R.id.alert_btn_2x);
        assertTrue(exam.isFinishing());
    }

    /** The service the main screen started, created as the system does. */
    private NetStateService netStateService() {
        // getNextStartedService takes the intent off the queue, so this helper works once for each
        // start of the service.
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NetStateService.class.getName(), started.getComponent().getClassName());
        // create runs the service's onCreate as the system would.
        return Robolectric.buildService(NetStateService.class, started).create().get();
    }

    /** The network comes back; with a broadcast, as the system sends it. */
    private void online(boolean broadcast) {
        // A connected Wi-Fi network becomes the active one.
        connectivity().setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        if (broadcast) {
            // Only with the broadcast do receivers of the connectivity action learn the network is
            // back.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // The pause lets the main looper run what the broadcast started.
        AppDriver.pass(100);
    }

    private static ShadowConnectivityManager connectivity() {
        return Shadows.shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    private List<String> cached() {
        ExamOrSurveyCacheEntity entity = (ExamOrSurveyCacheEntity) ACache.get(mMain).getAsObject(Constants.EXAM_SURVEY_CACHE_KEY);
        // With nothing saved, an empty list is returned, so isEmpty holds both before any save and
        // after the cache is cleared.
        return entity == null ? new ArrayList<String>() : entity.getCacheObjects();
    }

    private static String cacheEntry(String result, int type, long saved, JSONArray answers) throws Exception {
        // Builds one cache entry as a JSON string: answers, result id, save time in ms, and type.
        return new JSONObject().put("json_data", answers).put("result_id", result).put("save_time", saved)
                .put("type", type).toString();
    }

    /** Opens the task tab (logging in first), expands the task and taps one of its items. */
    private void tapItem(String task, String item) throws Exception {
        // Logs in and opens the task tab only on the first call of a test.
        if (mMain == null) {
            mMain = mApp.logIn("learner", "Learn2024!");
            AppDriver.click(mMain, "tab_task_view");
        }
        // Clears old dialogs so later lookups of the latest dialog see only those this tap opens.
        ShadowDialog.reset();
        View root = mMain.getWindow().getDecorView();
        AppDriver.waitFor("the task " + task, () -> findText(root, "group_task_title", task) != null);
        ExpandableListView list = (ExpandableListView) findType(root, ExpandableListView.class);
        View group = findText(root, "group_task_title", task);
        // Flat position of the group row; the packed position gives its group index for the
        // expanded check.
        int flat = list.getPositionForView(group);
        // A click on an expanded group would collapse it, so the group is clicked only while
        // collapsed.
        if (!list.isGroupExpanded(ExpandableListView.getPackedPositionGroup(list.getExpandableListPosition(flat)))) {
            AppDriver.pass(600);
            // getChildAt counts from the first visible row, so the flat position is shifted by it.
            list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, list.getItemIdAtPosition(flat));
        }
        AppDriver.waitFor("the item " + item, () -> findText(root, "child_course_title", item) != null);
        // The pause gets past the app's double-click guard before the item tap.
        AppDriver.pass(600);
        findText(root, "child_course_title", item).performClick();
    }

    /** Confirms the start dialog and follows to the exam screen once its paper is in. */
    private Activity startExam() throws Exception {
        // The start dialog is recognised by its title; its first button starts the exam.
        AppDriver.waitFor("the start dialog", () -> text(R.string.task_exam_tip).equals(dialogText(R.id.alert_title)));
        press(R.id.alert_btn_1x);
        Activity exam = startedScreen();
        // The pager has pages only after the exam paper has loaded.
        AppDriver.waitFor("the exam pages", () -> pages(exam) > 0);
        return exam;
    }

    private Activity startedScreen() throws Exception {
        // Waits until the main screen has started an activity, then lets the driver bring it up.
        AppDriver.waitFor("the next screen", () -> Shadows.shadowOf(mMain).peekNextStartedActivity() != null);
        return mApp.next(mMain);
    }

    /**
     * The four pages are answered in order: single choice, multiple choice, true or false, then
     * order, with the order options tapped in the sequence given.
     */
    private void answerBatteryExam(Activity exam, String single, String[] multiple, String judge, String... sort) {
        pick(exam, single);
        next(exam);
        pick(exam, multiple);
        next(exam);
        pick(exam, judge);
        next(exam);
        pick(exam, sort);
    }

    /** Taps options of the shown question, as a person does, one after the other. */
    private void pick(Activity screen, String... options) {
        for (String option : options) {
            AppDriver.pass(600);
            ((View) findText(page(screen), "answer_content", option).getParent()).performClick();
        }
        AppDriver.pass(100);
    }

    private void next(Activity screen) {
        // The pause lets the pager settle on the next page before the next pick reads it.
        AppDriver.click(screen, "exam_next_btn");
        AppDriver.pass(500);
    }

    /** Submits, confirms, and waits for the server's answer. */
    private void submit(Activity screen) throws Exception {
        AppDriver.click(screen, "exam_submit_btn");
        // The confirm dialog is kept so the wait can tell the reply dialog apart from it.
        final Dialog confirm = ShadowDialog.getLatestDialog();
        press(R.id.alert_btn_1x);
        // Waits for a new dialog with a non-empty message, which is the server's reply.
        AppDriver.waitFor("the reply", () -> ShadowDialog.getLatestDialog() != confirm && !message().isEmpty());
    }

    /**
     * Closes the result dialog, which ends the screen; the screen then pauses and goes as on a device,
     * and the task list reloads the task.
     */
    private void closeDialog(Activity screen) throws Exception {
        // The refresh count is taken first so a new task fetch can be told apart from earlier
        // ones.
        final int before = refreshes();
        press(R.id.alert_btn_1x);
        assertTrue(screen.isFinishing());
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // Pause, stop and destroy are called by hand so the screen goes through them as on a
        // device after finishing.
        system.callActivityOnPause(screen);
        system.callActivityOnStop(screen);
        system.callActivityOnDestroy(screen);
        // Done when a new fetch has been made and the task list no longer marks a task as
        // refreshing.
        AppDriver.waitFor("the task refresh", () -> refreshes() > before && MPSTaskFragment.mRefreshingTaskId == null);
    }

    /** The ratio the task list holds for an item of a task. */
    private int ratioOf(String task, String item) {
        ExpandableListView list = (ExpandableListView) findType(mMain.getWindow().getDecorView(), ExpandableListView.class);
        // Walks every group of the list adapter, each a task JSON object.
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            JSONObject group = (JSONObject) list.getExpandableListAdapter().getGroup(g);
            JSONArray content = group.optJSONArray("content");
            // The inner loop runs only for the group whose title matches the task.
            for (int i = 0; task.equals(group.optString("title")) && i < content.length(); i++) {
                // The item name sits at content[i].content.name.
                if (item.equals(content.optJSONObject(i).optJSONObject("content").optString("name"))) {
                    return content.optJSONObject(i).optInt("ratio");
                }
            }
        }
        // -1 when no such task or item is loaded, so a wait on 100 keeps polling.
        return -1;
    }

    private int refreshes() {
        int n = 0;
        for (String call : mStore.calls) {
            // Counts successful GET calls to the ongoing-plan path with a numeric id, the task
            // list's refresh call.
            n += call.matches("GET v2 notification/learner/usertask/ongoing-plan/\\d+/ 200") ? 1 : 0;
        }
        return n;
    }

    /** Taps a button of the dialog shown last, past the app's double-click guard. */
    private static void press(int buttonId) {
        // The pause gets past the double-click guard before the button tap.
        AppDriver.pass(600);
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        AppDriver.pass(100);
    }

    private static int pages(Activity screen) {
        ViewPager pager = (ViewPager) AppDriver.view(screen, "exam_detail_viewpager");
        // 0 while the pager has no adapter, so waits on the page count can poll before the paper
        // arrives.
        return pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
    }

    private static View page(Activity screen) {
        ViewPager pager = (ViewPager) AppDriver.view(screen, "exam_detail_viewpager");
        // The view of the fragment the adapter returns for the current page.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    private JSONObject sheet(String table, String key, int id) throws Exception {
        // Linear scan of the table for the first row matching both id and user.
        JSONArray all = mStore.table(table);
        for (int i = 0; i < all.length(); i++) {
            // Rows of other users are skipped; only user 101 counts.
            if (all.getJSONObject(i).optInt(key) == id && "101".equals(all.getJSONObject(i).optString("user"))) {
                return all.getJSONObject(i);
            }
        }
        // An empty object when no row matches, so opt getters give defaults and get getters throw.
        return new JSONObject();
    }

    private static String message() {
        // The latest dialog's message text, or "" when there is none.
        return dialogText(R.id.alert_message);
    }

    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog == null ? null : dialog.findViewById(id);
        // "" when no dialog is shown or it lacks the view, so waits can poll for the text to
        // change.
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    private String text(int id, Object... args) {
        // Formats the resource with the arguments, so a score line can be built as in the app.
        return mMain.getString(id, args);
    }

    private static String textOf(View root, String idName) {
        return ((TextView) find(root, idName)).getText().toString();
    }

    private static View find(View root, String idName) {
        // Resolves the id name at run time in the app's package, then looks it up under root.
        return root.findViewById(root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName()));
    }

    /** A shown view with this id name and text, or null. */
    private static View findText(View v, String idName, String text) {
        // A view that is not visible is skipped along with its children, so hidden list rows are
        // not matched.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A match needs a TextView with the named id and exactly this text.
        if (v instanceof TextView && v.getId() == v.getResources().getIdentifier(idName, "id", v.getContext().getPackageName())
                && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        // Depth-first search; the first match in child order wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findText(((ViewGroup) v).getChildAt(i), idName, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View findType(View v, Class<?> type) {
        // Returns the first view of the type in depth-first order, root included, or null.
        if (type.isInstance(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findType(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
