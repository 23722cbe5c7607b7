/*
 * Exercises the Q&A screens against a backend started fresh for each test, checking both what the
 * screens show and what the server's tables hold afterwards. Screens are reached through the main
 * screen's discovery tile (openQA) or by starting the detail screen directly with a question id
 * (openQuestion). Each started activity is followed through mApp.next or mApp.start. Asking goes
 * through a multi-step screen whose steps are fragments found by tag: startAsking fills the title
 * step, and the tests drive the later steps with clickStep. Helpers find list rows by their text
 * and read dialogs by their alert ids, and LoginTools clears the login to switch users within one
 * test.
 */
package com.ralrano.model.zhiliao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrano.AppDriver;
import com.ralrano.model.task.TaskListDriver;
import com.ralrano.utils.LoginTools;

import galnotec.core.pulltorefresh.library.PullToRefreshListView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;

import standin.BackendServer;
import standin.Store;

/** The Q&A community and asking and answering. */
@RunWith(RobolectricTestRunner.class)
public class QATest {

    /**
     * Tests seed tables such as discusses before opening screens. Afterwards they check planes,
     * discusses, uploads and plane_relations.
     */
    private Store mStore;
    private final AppDriver mApp = new AppDriver();

    @Before
    public void startServer() throws Exception {
        mStore = BackendServer.start();
    }

    private Activity openQA(String user, String password) throws Exception {
        return openQA(mApp.logIn(user, password));
    }

    /** The "Discovery" tile of the main screen. */
    private Activity openQA(Activity main) throws Exception {
        AppDriver.click(main, "lenovo_discovery");
        Activity qa = mApp.next(main);
        assertTrue(qa instanceof MPSQAPager);
        // The Q&A screen counts as ready once its list shows the BIOS question from the seeded
        // data.
        AppDriver.waitFor("the questions", () -> AppDriver.screen(qa).contains("How do I reset the BIOS"));
        return qa;
    }

    /** Opens a question from the detail screen's own intent, as the lists do. */
    private Activity openQuestion(int id, boolean admin) throws Exception {
        // RECEIVE_ID picks the question. isAdmin changes what the follow image does: for an admin
        // it deletes the question.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MPSZhiLiaoDetailPager.class)
                .putExtra(MPSZhiLiaoDetailPager.RECEIVE_ID, id).putExtra("isAdmin", admin);
        Activity detail = mApp.start(intent);
        // The title counts answers ("1 answer", "0 answer"), so waiting for "answer" waits for the
        // question to load.
        AppDriver.waitFor("the question", () -> ((TextView) AppDriver.view(detail, "tv_title_txt")).getText().toString()
                .contains("answer"));
        return detail;
    }

    /** The list of one tab, by the address it was made with; tabs are pages of the mine and find pages. */
    private static ListView tab(Activity qa, String url) {
        // Tabs are nested fragments. Each top page's child fragments are searched for an item
        // fragment whose qa_url ends with the query, e.g.
        // "?subject_id=602&order=-last_update_time".
        for (Fragment page : ((FragmentActivity) qa).getSupportFragmentManager().getFragments()) {
            for (Fragment f : page.getChildFragmentManager().getFragments()) {
                if (f instanceof MPSQAItemFragment && f.getArguments().getString("qa_url").endsWith(url)) {
                    return ((PullToRefreshListView) f.getView().findViewById(id("mine_refresh_listview"))).getRefreshableView();
                }
            }
        }
        throw new AssertionError("no tab " + url);
    }

    /** Taps the view that shows the text, as a tab label. */
    private static void tapText(View root, String text) {
        // The search goes through the whole tree and clicks every TextView whose text equals the
        // label, not only the first one found.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            AppDriver.pass(600);
            root.performClick();
            AppDriver.pass(300);
            return;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            tapText(((ViewGroup) root).getChildAt(i), text);
        }
    }

    /**
     * The screen started for a result of the given class, or (null) the picker started by action;
     * the ones started before it are passed by.
     */
    private static Intent startedForResult(Activity from, Class<?> screen) {
        while (true) {
            Intent intent = org.robolectric.Shadows.shadowOf(from).getNextStartedActivityForResult().intent;
            // A null class matches an intent with no component, which is the implicit picker
            // intent. Intents that do not match are popped and skipped.
            if (screen == null ? intent.getComponent() == null
                    : intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
        }
    }

    /** From the Q&A screen's "+" to the description step, with the title typed. */
    private Activity startAsking(Activity qa, String title) throws Exception {
        AppDriver.click(qa, "titlebar_right_btn");
        Activity ask = mApp.next(qa);
        assertTrue(ask instanceof MPSSendQuestionPager);
        // whether there are experts to ask decides the steps
        AppDriver.waitFor("the experts check", () -> mStore.calls.toString().contains("subject/ 200"));
        // A real-time sleep for the server thread, then looper time for the main thread to handle
        // the reply.
        Thread.sleep(300);
        AppDriver.pass(300);
        ((TextView) step(ask, MPSSendQuestionFragment1.TAG, "question_input_edit")).setText(title);
        clickStep(ask, MPSSendQuestionFragment1.TAG, "titlebar_right_btn");
        return ask;
    }

    private JSONObject last(String table) throws Exception {
        JSONArray rows = mStore.table(table);
        // Returns the most recently added row. It throws on an empty table, where the index would
        // be -1.
        return rows.getJSONObject(rows.length() - 1);
    }

    private static ListView answers(Activity detail) {
        return ((PullToRefreshListView) AppDriver.view(detail, "refresh_listview")).getRefreshableView();
    }

    private static int id(String name) {
        // Returns 0 when no id of that name exists in the app package.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id",
                RuntimeEnvironment.getApplication().getPackageName());
    }

    /** The row showing the text, scrolling down to it as a person does. */
    private static View row(ListView list, String text) {
        AppDriver.pass(300);
        // Checks the visible children, then moves the selection down one position and checks
        // again, trying at most getCount times.
        for (int first = 0; first < list.getCount(); first++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (AppDriver.texts(list.getChildAt(i)).contains(text)) {
                    return list.getChildAt(i);
                }
            }
            list.setSelection(first + 1);
            AppDriver.pass(100);
        }
        throw new AssertionError("no row " + text + " in " + AppDriver.texts(list));
    }

    private static void tapRow(ListView list, String text) {
        View row = row(list, text);
        // Clicks with the row's adapter position, so the list's item listener sees the row a tap
        // would give it.
        int position = list.getPositionForView(row);
        AppDriver.pass(600);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppDriver.pass(100);
    }

    /** The view of the step (MPSSendQuestionFragment1-4) the ask screen shows. */
    private static View step(Activity ask, String tag, String id) {
        Fragment step = ((FragmentActivity) ask).getSupportFragmentManager().findFragmentByTag(tag);
        // A step that has not been added yet is not found by its tag, and the lookup then fails.
        return step.getView().findViewById(id(id));
    }

    private static void clickStep(Activity ask, String tag, String id) {
        AppDriver.pass(600);
        View button = step(ask, tag, id);
        // Fails with the id's name when the step's button is disabled.
        assertTrue(id + " is enabled", button.isEnabled());
        button.performClick();
        AppDriver.pass(100);
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(ralrano.core.R.id.alert_message)).getText().toString();
    }

    private static void confirm(Dialog dialog) {
        dialog.findViewById(ralrano.core.R.id.alert_btn_1x).performClick();
        AppDriver.pass(100);
    }

    private JSONObject relation(String uId, int plane) throws Exception {
        // Returns the user's relation to a question (type, answer, seen_time), or null when there
        // is none.
        JSONArray all = mStore.table("plane_relations");
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            if (r.getString("user").equals(uId) && r.getInt("plane") == plane) {
                return r;
            }
        }
        return null;
    }

    @Test
    public void questionsBySubjectAndMessagesOfNewAnswers() throws Exception {
        // the administrator answered the question the learner was asked to answer
        mStore.table("discusses").put(new JSONObject().put("id", 990).put("plane", 702).put("owner", "102")
                .put("content", "A tower server with two disks.").put("create_time", "2024-05-04T09:00:00.000")
                .put("approvals", new JSONArray()));
        Activity qa = openQA("learner", "Learn2024!");

        // latest: what the learner may see, not the question asked of a group he is not in
        String latest = AppDriver.texts(tab(qa, "?latest=1&order=-last_update_time"));
        assertTrue(latest.contains("sales playbook") && !latest.contains("service desk rota"));
        // The subject tab filters by subject_id: 602's list has the branch-office question but not
        // the BIOS one.
        String servers = AppDriver.texts(tab(qa, "?subject_id=602&order=-last_update_time"));
        assertTrue(servers.contains("small branch office") && !servers.contains("BIOS"));
        tapText(AppDriver.view(qa, "qa_mine_slidingtab"), "Asked of me");
        AppDriver.waitFor("asked of me", () -> AppDriver.texts(tab(qa, "?type=3&order=-last_update_time")).contains("small branch office"));

        AppDriver.waitFor("the new-message dot", () -> AppDriver.view(qa, "qa_mine_dot").getVisibility() == View.VISIBLE);
        AppDriver.click(qa, "qa_mine_new_rl");
        Activity messages = mApp.next(qa);
        ListView list = ((PullToRefreshListView) AppDriver.view(messages, "new_refresh_listview")).getRefreshableView();
        AppDriver.waitFor("the messages", () -> AppDriver.texts(list).contains("There is 1 new answer"));
        // Message rows show the question title cut short with "...".
        tapRow(list, "Which server fits a ...");
        Activity detail = mApp.next(messages);
        AppDriver.waitFor("the answers", () -> AppDriver.texts(answers(detail)).contains("A tower server"));
        assertTrue(AppDriver.texts(answers(detail)).contains("Ada Admin"));
        assertEquals("1 answer", ((TextView) AppDriver.view(detail, "tv_title_txt")).getText().toString());
        // opened, the answer is no longer new
        assertFalse(relation("101", 702).getString("seen_time").isEmpty());

        Activity bios = openQuestion(701, false);
        AppDriver.pass(600);
        // Liking an answer adds one entry to its approvals, and the row's count then reads 1.
        row(answers(bios), "T14 Gen 3").findViewById(id("ll_answer_zan")).performClick();
        AppDriver.waitFor("the like", () -> mStore.find("discusses", "id", 801).getJSONArray("approvals").length() == 1);
        AppDriver.waitFor("the count", () -> AppDriver.texts(row(answers(bios), "T14 Gen 3")).contains("1\n"));
    }

    @Test
    public void followAndUnfollowOnlyOthersQuestions() throws Exception {
        // Logs in without openQA, because openQuestion starts the detail screen directly.
        mApp.logIn("learner", "Learn2024!");
        // asked of the learner (an expert of its subject): no follow button
        assertEquals(View.GONE, AppDriver.view(openQuestion(702, false), "airplane_attention_img").getVisibility());

        Activity detail = openQuestion(701, false);
        View follow = AppDriver.view(detail, "airplane_attention_img");
        assertEquals(View.VISIBLE, follow.getVisibility());
        // The first click follows the question (type 2). The second click unfollows it through a
        // DELETE, which leaves the relation row with type 0.
        AppDriver.click(detail, "airplane_attention_img");
        AppDriver.waitFor("the follow", () -> relation("101", 701) != null && relation("101", 701).getInt("type") == 2);
        // the screen has the reply (its icon), not only the server
        AppDriver.waitFor("the followed icon", () -> org.robolectric.Shadows.shadowOf(((android.widget.ImageView) follow)
                .getDrawable()).getCreatedFromResId() == com.galnotec.phone.lenovo.los.R.drawable.airplane_add_attention);
        AppDriver.click(detail, "airplane_attention_img");
        AppDriver.waitFor("the unfollow", () -> relation("101", 701).getInt("type") == 0);
        assertTrue(mStore.calls.contains("DELETE v2 social/plane/relation/701/ 204"));
    }

    @Test
    public void aPullWithoutANetworkSaysSoAndStops() throws Exception {
        mApp.logIn("learner", "Learn2024!");
        Activity detail = openQuestion(701, false);
        // Only the network state this screen's connectivity manager reports is removed. A pull
        // then toasts and ends the refresh.
        org.robolectric.Shadows.shadowOf((ConnectivityManager) detail.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        PullToRefreshListView pull = (PullToRefreshListView) AppDriver.view(detail, "refresh_listview");
        TaskListDriver.drag(pull, 100, 700);
        assertEquals(detail.getString(ralrano.core.R.string.common_network_disable), ShadowToast.getTextOfLatestToast());
        assertFalse(pull.isRefreshing());
    }

    @Test
    public void anAskedQuestionWithAPictureReachesTheListsOfItsSubject() throws Exception {
        Activity main = mApp.logIn("learner", "Learn2024!");
        Activity qa = openQA(main);
        Activity ask = startAsking(qa, "How do I install the docking station driver?");
        String desc = MPSSendQuestionFragment2.TAG;
        ((TextView) step(ask, desc, "create_input_edit")).setText("It is a USB-C dock.");
        // a picture from the gallery goes into the text, and up to the media bucket on sending
        clickStep(ask, desc, "create_add_file_btn");
        File picture = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "dock.png");
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", picture);
        org.robolectric.Shadows.shadowOf(ask).receiveResult(startedForResult(ask, null), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        assertEquals("Next", ((TextView) step(ask, desc, "titlebar_right_btn")).getText().toString());
        clickStep(ask, desc, "titlebar_right_btn");
        String experts = MPSSendQuestionFragment3.TAG;
        ListView mavens = ((PullToRefreshListView) step(ask, experts, "maven_list_view")).getRefreshableView();
        AppDriver.waitFor("the experts", () -> AppDriver.texts(mavens).contains("Software"));
        // Picking the Software expert puts that expert's subject, 603, in the question's subjects.
        tapRow(mavens, "Software");
        clickStep(ask, experts, "titlebar_right_btn");
        // the pictures go up a moment later, then the question
        AppDriver.pass(400);

        AppDriver.waitFor("the sent question", () -> ShadowDialog.getLatestDialog() instanceof MPSAlert1BDialog);
        assertEquals("Your question has been posted.", message(ShadowDialog.getLatestDialog()));
        JSONObject asked = last("planes");
        assertEquals("How do I install the docking station driver?", asked.getString("title"));
        assertEquals("It is a USB-C dock.", asked.getString("content"));
        assertEquals("[603]", asked.getJSONArray("subjects").toString());
        assertEquals("101", asked.getString("owner"));
        String image = asked.getJSONArray("images").getJSONObject(0).getString("image");
        // The image URL is the bucket base plus the key of the last upload, which ties the
        // question to the uploaded picture.
        assertEquals("http://media-bucket.example/" + last("uploads").getString("key"), image);
        confirm(ShadowDialog.getLatestDialog());
        assertTrue(ask.isFinishing());

        Activity again = openQA(main);
        // The new question appears in the type=1 tab and in the latest tab.
        AppDriver.waitFor("the asked list", () -> AppDriver.texts(tab(again, "?type=1&order=-last_update_time")).contains("docking station"));
        AppDriver.waitFor("the subject's list", () -> AppDriver.texts(tab(again, "?latest=1&order=-last_update_time")).contains("docking station"));
    }

    @Test
    public void aQuestionOfOneUserIsAnsweredByAnother() throws Exception {
        // the administrator asks a group (his screens offer the groups step)
        Activity ask = startAsking(openQA("admin", "Admin2024!"), "Which adapter fits the T14?");
        // The admin passes the description and experts steps unchanged. The groups step's button
        // stays disabled until a group is picked.
        clickStep(ask, MPSSendQuestionFragment2.TAG, "titlebar_right_btn");
        clickStep(ask, MPSSendQuestionFragment3.TAG, "titlebar_right_btn");
        String groups = MPSSendQuestionFragment4.TAG;
        ListView list = ((PullToRefreshListView) step(ask, groups, "maven_list_view")).getRefreshableView();
        AppDriver.waitFor("the groups", () -> AppDriver.texts(list).contains("Sales leads"));
        assertFalse(step(ask, groups, "titlebar_right_btn").isEnabled());
        tapRow(list, "Sales leads");
        clickStep(ask, groups, "titlebar_right_btn");
        // The planes table reaching 5 rows marks the question as sent; its groups hold [301].
        AppDriver.waitFor("the sent question", () -> mStore.table("planes").length() == 5);
        assertEquals("[301]", last("planes").getJSONArray("groups").toString());
        int plane = last("planes").getInt("id");

        // a learner of that group answers it
        LoginTools.clearUserInfoOnLogoutSuccessed();
        Activity qa = openQA("learner", "Learn2024!");
        ListView latest = tab(qa, "?latest=1&order=-last_update_time");
        AppDriver.waitFor("the question", () -> AppDriver.texts(latest).contains("Which adapter"));
        tapRow(latest, "Which adapter");
        Activity detail = mApp.next(qa);
        AppDriver.waitFor("the question", () -> "0 answer".equals(((TextView) AppDriver.view(detail, "tv_title_txt")).getText().toString()));
        AppDriver.click(detail, "bottomLayout");
        // Answering reuses the ask screen, started for a result from the detail screen; it is
        // built from that intent.
        Intent answering = startedForResult(detail, MPSSendQuestionPager.class);
        Activity reply = mApp.start(answering);
        String desc = MPSSendQuestionFragment2.TAG;
        // an empty answer is refused by the server as the screen says
        ((TextView) step(reply, desc, "create_input_edit")).setText("   ");
        clickStep(reply, desc, "titlebar_right_btn");
        AppDriver.waitFor("the refusal", () -> ShadowDialog.getLatestDialog() instanceof MPSAlert1BDialog);
        assertEquals("The text cannot be sent: please check it.", message(ShadowDialog.getLatestDialog()));
        assertEquals(1, mStore.table("discusses").length());
        confirm(ShadowDialog.getLatestDialog());

        ((TextView) step(reply, desc, "create_input_edit")).setText("The 65 W USB-C adapter.");
        clickStep(reply, desc, "titlebar_right_btn");
        AppDriver.waitFor("the answer", () -> mStore.table("discusses").length() == 2);
        // the wait dialog shows first
        AppDriver.waitFor("the success", () -> ShadowDialog.getLatestDialog() instanceof MPSAlert1BDialog
                && message(ShadowDialog.getLatestDialog()).equals("Your answer has been posted."));
        confirm(ShadowDialog.getLatestDialog());
        // the answer comes back to the question's screen
        org.robolectric.Shadows.shadowOf(detail).receiveResult(answering,
                org.robolectric.Shadows.shadowOf(reply).getResultCode(), null);
        AppDriver.waitFor("the answers", () -> AppDriver.texts(answers(detail)).contains("65 W USB-C"));
        assertEquals("1 answer", ((TextView) AppDriver.view(detail, "tv_title_txt")).getText().toString());
        // Answering marks the learner's relation to the question as answered.
        assertTrue(relation("101", plane).getBoolean("answer"));

        // the asker is told of it
        LoginTools.clearUserInfoOnLogoutSuccessed();
        Activity mine = openQA("admin", "Admin2024!");
        AppDriver.waitFor("the new-message dot", () -> AppDriver.view(mine, "qa_mine_dot").getVisibility() == View.VISIBLE);
        // In the asker's type=1 tab, the question's row shows the new-reply indicator.
        View asked = row(tab(mine, "?type=1&order=-last_update_time"), "Which adapter");
        assertEquals(View.VISIBLE, asked.findViewById(id("new_reply_indicator")).getVisibility());
    }

    @Test
    public void anAdministratorDeletesAnAnswerAndAQuestion() throws Exception {
        // Adds a second answer, by the learner, so the test can show that deleting removes only
        // the long-pressed answer.
        mStore.table("discusses").put(new JSONObject().put("id", 991).put("plane", 701).put("owner", "101")
                .put("content", "Ask the service desk.").put("create_time", "2024-05-04T09:00:00.000")
                .put("approvals", new JSONArray()));
        mApp.logIn("admin", "Admin2024!");
        // as the administrator's content pages open it
        Activity detail = openQuestion(701, true);
        ListView list = answers(detail);
        View answer = row(list, "T14 Gen 3");
        // Calls the long-press listener directly; it opens a two-button confirmation dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, answer, list.getPositionForView(answer), 0);
        Dialog sure = ShadowDialog.getLatestDialog();
        assertTrue(sure instanceof MPSAlert2BDialog);
        confirm(sure);
        AppDriver.waitFor("the deleted answer", () -> mStore.find("discusses", "id", 801) == null);
        assertNotNull(mStore.find("discusses", "id", 991));
        AppDriver.waitFor("the shorter list", () -> !AppDriver.texts(list).contains("T14 Gen 3"));

        // For an admin, the follow image deletes the question. Afterwards the question is gone and
        // the discusses table is empty.
        AppDriver.click(detail, "airplane_attention_img");
        confirm(ShadowDialog.getLatestDialog());
        AppDriver.waitFor("the deleted question", () -> detail.isFinishing());
        assertEquals(null, mStore.find("planes", "id", 701));
        assertEquals(0, mStore.table("discusses").length());
    }
}
