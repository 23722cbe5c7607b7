/*
 * Tests the admin's record screens for published exams and surveys. Tasks are added straight into
 * the Store, and learners take the exam or answer the survey over HTTP as a real client would. The
 * admin's record screens are then driven and read back. texts() flattens a screen into one
 * bar-separated string, so assertions can check labels and their order, and rows() reads the
 * learner list of a tab picked by its fragment's "feature" argument. call() is the single HTTP
 * helper and logIn() turns a PEOPLE index into a token. opening() navigates from the admin
 * workspace to a record row and returns the intent that row starts, which record() starts directly
 * or a test builds itself to control the lifecycle.
 */
package com.ralrano.model.admin.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.AppDriver;
import com.ralrano.model.admin.create.SuperCreateExamPushPager;
import com.ralrano.model.admin.create.SuperCreateSurveyPushPager;

import galnotec.core.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import ralrano.core.utils.EncryptUtil;

import standin.BackendServer;
import standin.Store;
import standin.TaskApi;

/** The records of a published exam (learner results, paper review) and survey (statistics, answers). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ExamSurveyRecordTest {

    /**
     * Base URL that every call() path is appended to.
     */
    private static final String API = "https://lenovo-international.mlpplus.learnhub.example/api/";
    /**
     * Each entry is a {user name, password} pair. The index is the "person" argument of takeExam,
     * answerSurvey and logIn.
     */
    private static final String[][] PEOPLE = {{"learner", "Learn2024!"}, {"admin", "Admin2024!"},
            {"13900000001", "Mia2024!x"}, {"liam", "Liam2024!x"}};

    private Store mStore;
    private final AppDriver mApp = new AppDriver();

    @Before
    public void startServer() throws Exception {
        mStore = BackendServer.start();
        // the seed's other members join the company, as the members page does at first use
        JSONArray more = mStore.table("more_users");
        while (more.length() > 0) {
            mStore.users.put(more.remove(0));
        }
    }

    @Test
    public void examRecordShowsResultsByLearnerAndReviewsThePaper() throws Exception {
        // Exam 361 is sent to users 101 and 103.
        publish("exam", 361, "101", "103");
        // Lee answers every question right, Mia only the first
        takeExam(0, "822", "824,826", "828", "830-829-831");
        takeExam(2, "822", "825", "827", "829-830-831");

        Activity record = record("Battery safety check");
        assertTrue(record instanceof SuperRecordExamPager);
        // Waits until both tab labels show counts, so the results have loaded before anything is
        // read.
        AppDriver.waitFor("the learner tabs", () -> texts(record).contains("|Passed (1)|Failed (1)|"));
        String shown = texts(record);
        assertTrue(shown, shown.contains("|Battery safety check|") && shown.contains("|Ada Admin|"));
        assertTrue(shown, shown.contains("|Passed (1)|Failed (1)|"));
        // rows() joins "name|score" pairs with ';', so a single passed learner with full marks
        // reads "Lee Learner|100".
        assertEquals("Lee Learner|100", rows(record, HistoryUtils.Feature.PASSED));
        assertTrue(rows(record, HistoryUtils.Feature.UNPASS).startsWith("Mia Meyer|"));

        AppDriver.click(record, "super_history_head_check_btn");
        Activity review = mApp.next(record);
        // Waits for the first question number, so the paper has been fetched.
        AppDriver.waitFor("the paper", () -> texts(review).contains("|1.|"));
        // the re-publishable (choice) questions, numbered
        String questions = texts(review);
        assertTrue(questions, questions.contains("|1.|Which charge level is best for storing a battery for months?|"
                + "2.|Which items must not travel in checked luggage?|"));
        // The review lists only the choice questions; the open question, whose text mentions
        // "swollen", is left out.
        assertFalse(questions, questions.contains("swollen"));

        AppDriver.click(review, "titlebar_right_btn");
        Intent resend = shadowOf(review).getNextStartedActivity();
        assertEquals(SuperCreateExamPushPager.class.getName(), resend.getComponent().getClassName());
        // The re-publish intent carries the paper as JSON under review_root_data.detail. It holds
        // only the two choice questions, and the third candidate of question 2 is still marked
        // correct.
        JSONObject paper = new JSONObject(resend.getStringExtra("review_root_data")).getJSONObject("detail");
        assertEquals("Battery safety check", paper.getString("name"));
        assertEquals(2, paper.getJSONArray("questions").length());
        assertTrue(paper.getJSONArray("questions").getJSONObject(1).getJSONArray("candidate").getJSONObject(2)
                .getBoolean("is_correct"));
    }

    @Test
    public void surveyRecordCountsTheAnswersAndListsTheTextAnswers() throws Exception {
        // Survey 371 goes to four users and all four answer, which makes Answered 100%.
        publish("survey", 371, "101", "102", "103", "104");
        // Question 1 gets orders {1},{1},{2},{1} across the four answers: A 3/4 = 75%, B 1/4 =
        // 25%, C 0%. Question 2 gets {1,3},{3},{2,3},{1}: A 2/4 = 50%, B 1/4 = 25%, C 3/4 = 75%.
        answerSurvey(0, new int[] {1}, new int[] {1, 3}, "More role play", null);
        answerSurvey(1, new int[] {1}, new int[] {3}, "Fewer slides", null);
        // Only this answer has a material, which the detail screen later shows as one uploaded
        // image.
        answerSurvey(2, new int[] {2}, new int[] {2, 3}, "Shorter videos",
                new JSONObject().put("type", 7).put("category", 3).put("url", "http://media-bucket.example/a.jpg"));
        answerSurvey(3, new int[] {1}, new int[] {1}, "Quizzes", null);

        Activity record = record("Training feedback");
        assertTrue(record instanceof SuperRecordSurveyPager);
        AppDriver.waitFor("the statistics", () -> texts(record).contains("|3. |"));
        String shown = texts(record);
        assertTrue(shown, shown.contains("|Training feedback|") && shown.contains("|Answered: 100%|"));
        assertTrue(shown, shown.contains("|1. |How useful was the training?|A.|Very useful|75%|B.|Somewhat useful|25%|"
                + "C.|Not useful|0%|"));
        assertTrue(shown, shown.contains("|2. |Which topics do you want more of?|A.|Batteries|50%|B.|Repairs|25%|"
                + "C.|Sales|75%|"));
        // the latest three text answers, then the way to all of them
        assertTrue(shown, shown.contains("|3. |What should we do better?|Liam Lopez|Quizzes|Mia Meyer|Shorter videos...|"
                + "Ada Admin|Fewer slides|All 4 answers|"));

        // Clicked by id, because list rows reuse ids and only the shown view must be clicked.
        clickShown(record, R.id.record_option_more_layout);
        Activity answers = mApp.next(record);
        AppDriver.waitFor("the answers", () -> texts(answers).contains("|More role play|"));
        assertTrue(texts(answers), texts(answers).contains("|Liam Lopez|Quizzes|Mia Meyer|Shorter videos...|"
                + "Ada Admin|Fewer slides|Lee Learner|More role play|"));
        ListView list = ((PullToRefreshListView) AppDriver.view(answers, "record_survey_refresh_list")).getRefreshableView();
        // Answers are listed newest first, so header count + 1 is the second data row, Mia's
        // "Shorter videos".
        list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
        Activity answer = mApp.next(answers);
        assertEquals("Shorter videos", ((TextView) AppDriver.view(answer, "tv_content")).getText().toString());
        assertEquals("1", ((TextView) AppDriver.view(answer, "uploaded_img_num")).getText().toString());
        assertTrue(AppDriver.view(answer, "add_pic_ll").isShown());
    }

    @Test
    public void surveyRecordShowsItsLearnersAndItsQuestions() throws Exception {
        // Three recipients, of whom only Lee answers, so the learner screen has one person in each
        // of its answered and unanswered tabs.
        JSONObject task = publish("survey", 371, "101", "103", "104");
        answerSurvey(0, new int[] {3}, new int[] {2}, "Nothing", null);
        TaskApi.rows(mStore, task, "103"); // Mia has the task in her list, not yet answered
        Activity record = record("Training feedback");
        AppDriver.waitFor("the statistics", () -> texts(record).contains("|Nothing|"));

        AppDriver.click(record, "record_survey_detail_layout");
        Activity learners = mApp.next(record);
        assertTrue(learners instanceof SuperRecordSurveyDetailPager);
        AppDriver.waitFor("the learner tabs", () -> texts(learners).contains("|Lee Learner|")
                && texts(learners).contains("|Mia Meyer|"));
        String shown = texts(learners);
        assertTrue(shown, shown.contains("|Training feedback|") && shown.contains("|Answered (1)|"));
        assertEquals("Lee Learner|", rows(learners, HistoryUtils.Feature.SUBMIT));
        assertTrue(rows(learners, HistoryUtils.Feature.UNSUBMIT).contains("Mia Meyer|"));
        // Returns from the learner screen to the record, whose check button opens the question
        // review.
        learners.onBackPressed();

        AppDriver.click(record, "super_history_head_check_btn");
        Activity review = mApp.next(record);
        AppDriver.waitFor("the questions", () -> texts(review).contains("|3.|"));
        assertTrue(texts(review), texts(review).contains("|1.|How useful was the training?|2.|Which topics do you want "
                + "more of?|3.|What should we do better?|"));
        AppDriver.click(review, "titlebar_right_btn");
        assertEquals(SuperCreateSurveyPushPager.class.getName(),
                shadowOf(review).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSurveyRecordLeftWhileItLoadsIsFilledOnReturn() throws Exception {
        publish("survey", 371, "101");
        answerSurvey(0, new int[] {1}, new int[] {1}, "Quizzes", null);
        // Built through a controller, so the test can step the screen through pause, stop and
        // restart itself.
        ActivityController<SuperRecordSurveyPager> screen = Robolectric.buildActivity(SuperRecordSurveyPager.class,
                opening("Training feedback"));
        // the server answers only once the screen has gone to the background
        synchronized (mStore) {
            // The Store's monitor is held during setup, pause and stop. The load started at setup
            // therefore completes only after the block exits, and the pass below lets it arrive
            // while the screen is stopped.
            screen.setup().pause().stop();
        }
        AppDriver.pass(1000);
        // After restart and resume, the screen must show the result that arrived while it was
        // stopped.
        screen.restart().resume();
        AppDriver.waitFor("the statistics", () -> texts(screen.get()).contains("|Lee Learner|Quizzes|"));
    }

    @Test
    public void surveyOfAMixedTaskCountsThatTasksAnswers() throws Exception {
        // A mixed task holds notice 321 and survey 371 and goes only to user 101.
        TaskApi.addTask(mStore, new JSONObject().put("title", "Sales kickoff").put("creator", "102")
                .put("recipients", new JSONArray().put("101")).put("content", new JSONArray()
                        .put(new JSONObject().put("type", "notice").put("id", 321))
                        .put(new JSONObject().put("type", "survey").put("id", 371))));
        // The only answer here picks option 2 for question 1, so the expected statistics are B
        // 100% and the others 0%.
        answerSurvey(0, new int[] {2}, new int[] {1, 2}, "More role play", null);
        Activity mixed = record("Sales kickoff");
        // The detail_layout click appears to expand the task's items, and the survey row is then
        // clicked by its title text.
        AppDriver.waitFor("the items", () -> ((ViewGroup) AppDriver.view(mixed, "detail_itme_layout")).getChildCount() > 0);
        AppDriver.click(mixed, "detail_layout");
        clickShown(mixed, "Training feedback");
        AppDriver.waitFor("the survey's page", () -> shadowOf(mixed).peekNextStartedActivity() != null);
        Activity record = mApp.next(mixed);
        AppDriver.waitFor("the statistics", () -> texts(record).contains("|More role play|"));
        String shown = texts(record);
        assertTrue(shown, shown.contains("|Training feedback|"));
        assertTrue(shown, shown.contains("|A.|Very useful|0%|B.|Somewhat useful|100%|C.|Not useful|0%|"));
        assertTrue(shown, shown.contains("|Lee Learner|More role play|"));
    }

    // ---------------------------------------------------------------------------------------------

    /** A task the admin published with one exam or survey for the given users. */
    private JSONObject publish(String type, int id, String... users) throws Exception {
        // Copies the users into the recipients array in the order given.
        JSONArray recipients = new JSONArray();
        for (String u : users) {
            recipients.put(u);
        }
        // The title is taken from the type's own table ("exams" or "surveys") by id, so the record
        // list can be searched by that name.
        String title = mStore.find(type + "s", "id", id).getString("name");
        return TaskApi.addTask(mStore, new JSONObject().put("title", title).put("creator", "102")
                .put("recipients", recipients)
                .put("content", new JSONArray().put(new JSONObject().put("type", type).put("id", id))));
    }

    /** Logs the admin in and opens the record of that name from the records list, as the admin does. */
    private Activity record(String name) throws Exception {
        return mApp.start(opening(name));
    }

    /** Logs the admin in and taps the record of that name in the records list; returns what that starts. */
    private Intent opening(String name) throws Exception {
        // Repeats the admin login and navigation on every call, so each record() or opening()
        // starts from a new login.
        Activity main = mApp.logIn("admin", "Admin2024!");
        AppDriver.click(main, "tab_mine_view");
        AppDriver.click(main, "admin_switch");
        Activity admin = mApp.next(main);
        AppDriver.click(admin, "super_tab_record_rbtn");
        ListView list = ((PullToRefreshListView) AppDriver.view(admin, "super_has_publish_listview")).getRefreshableView();
        // A one-element array holds the found index, because the lambda cannot assign a local
        // variable. It stays -1 until a row's JSON "name" equals the name exactly.
        final int[] at = {-1};
        AppDriver.waitFor("the record " + name, () -> {
            // The adapter null check keeps the scan from running before the list has any data;
            // getItemAtPosition would otherwise fail.
            for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                if (item instanceof JSONObject && name.equals(((JSONObject) item).optString("name"))) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        // Waits 600 ms after the row appears before clicking it.
        AppDriver.pass(600);
        list.performItemClick(null, at[0], list.getItemIdAtPosition(at[0]));
        return shadowOf(admin).getNextStartedActivity();
    }

    /** A person takes exam 361 once, answering its four questions in turn. */
    private void takeExam(int person, String... picks) throws Exception {
        // The exam is fetched before the answers are posted, as a learner's client does.
        String token = logIn(person);
        call("GET", "v1/quiz/v2/learner/exam/361/?exam_result=361", token, null);
        // Question ids are fixed to exam 361's four questions. More than four picks would overrun
        // this array.
        int[] questions = {811, 812, 813, 814};
        JSONArray answers = new JSONArray();
        for (int i = 0; i < picks.length; i++) {
            JSONObject a = new JSONObject().put("question", questions[i]);
            // Index 3 is the fill-in question, whose pick is sent as a text answer. For example,
            // "824,826" becomes ids ["824","826"].
            answers.put(i == 3 ? a.put("answers", picks[i]) : a.put("ids", new JSONArray(picks[i].split(","))));
        }
        call("POST", "v1/quiz/v2/learner/exam/answer/", token, new JSONObject().put("exam_result", 361)
                .put("answers", answers));
    }

    /** A person answers survey 371: a single choice, a multiple choice and an open question. */
    private void answerSurvey(int person, int[] single, int[] multi, String text, JSONObject media)
            throws Exception {
        // Survey 371's questions 817 to 819: a single choice and a multiple choice sent as option
        // orders, then a text answer with an optional media material.
        JSONArray answers = new JSONArray().put(new JSONObject().put("question", 817).put("orders", new JSONArray(single)))
                .put(new JSONObject().put("question", 818).put("orders", new JSONArray(multi)))
                .put(new JSONObject().put("question", 819).put("answers", text)
                        .put("materials", media == null ? new JSONArray() : new JSONArray().put(media)));
        JSONObject reply = call("POST", "v1/survey/learner/survey/answers/", logIn(person),
                new JSONObject().put("survey_result", 371).put("answers", answers));
        // A reply code of 0 means the answer was accepted; any other code fails with the reply
        // shown.
        assertEquals(reply.toString(), 0, reply.getInt("code"));
    }

    /**
     * Logs in over HTTP and returns the token. The password goes through
     * EncryptUtil.buildECBString together with the user name plus a fixed suffix.
     */
    private String logIn(int person) throws Exception {
        String user = PEOPLE[person][0];
        return call("POST", "v1/user/login/", null, new JSONObject().put("username", user)
                .put("domain", "lenovo-international")
                .put("password", EncryptUtil.buildECBString(user + "<ENCRYPT_SUFFIX>", PEOPLE[person][1])))
                .getString("token");
    }

    /**
     * Sends JSON and, when a token is given, adds an "Authorization: Token …" header. The whole
     * response body is read with the \A delimiter and parsed as JSON. An error status makes
     * getInputStream throw.
     */
    private static JSONObject call(String method, String path, String token, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            c.setRequestProperty("Authorization", "Token " + token);
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    /** The visible texts of a screen, each between bars. */
    private static String texts(Activity activity) {
        // From each line of AppDriver.screen, takes the text after the first quote and drops the
        // line's last character. A line ending in "Passed (1)" adds "Passed (1)|". Lines without a
        // quote, or with a quote at position 0, add nothing.
        StringBuilder out = new StringBuilder("|");
        for (String line : AppDriver.screen(activity).split("\n")) {
            int quote = line.indexOf('"');
            if (quote > 0) {
                out.append(line, quote + 1, line.length() - 1).append('|');
            }
        }
        return out.toString();
    }

    /** Clicks the view that the user sees with that id, or (its row) with that text: rows repeat ids. */
    private static void clickShown(Activity activity, Object idOrText) {
        AppDriver.pass(600);
        View v = shown(activity.getWindow().getDecorView(), idOrText);
        (v instanceof TextView && idOrText instanceof String ? (View) v.getParent() : v).performClick();
        AppDriver.pass(100);
    }

    private static View shown(View v, Object idOrText) {
        // The first shown view that matches, in depth-first child order, wins. The text branch is
        // tried only for TextViews.
        if (v.isShown() && (idOrText.equals(v.getId())
                || v instanceof TextView && idOrText.equals(((TextView) v).getText().toString()))) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = shown(((ViewGroup) v).getChildAt(i), idOrText);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Name and score of each learner in one tab of a record page. */
    private static String rows(Activity record, int feature) {
        // Only fragments whose "feature" argument equals the wanted tab are read. Null adapter
        // items are skipped, and pairs are joined with ';', as in "Lee Learner|100".
        StringBuilder out = new StringBuilder();
        for (Fragment f : ((FragmentActivity) record).getSupportFragmentManager().getFragments()) {
            if (f.getArguments() != null && f.getArguments().getInt("feature") == feature) {
                ListView list = ((PullToRefreshListView) f.getView().findViewById(R.id.super_history_tab_refreshlist))
                        .getRefreshableView();
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    JSONObject row = (JSONObject) list.getAdapter().getItem(i);
                    if (row != null) {
                        out.append(out.length() == 0 ? "" : ";").append(row.optString("real_name")).append('|')
                                .append(row.optJSONObject("extra").optString("score"));
                    }
                }
            }
        }
        return out.toString();
    }
}
