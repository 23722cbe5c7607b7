/*
 * Drives each of the admin's create flows end to end. A test logs in as admin, opens the workspace
 * from Mine, picks a creator from the create overlay and fills it in. It then walks the chain of
 * picker screens for title, score and recipients, publishes, and inspects the rows the Store
 * holds, usually ending by logging the learner in to find the task. Screens are followed by hand:
 * open() starts what a screen started last and records opener and intent in mOpeners, and back()
 * later delivers the finished child's result to that opener. Each open() is therefore paired with
 * a back() once the child has finished. settings() and publish() share the common last steps
 * across every creator type.
 */
package com.ralrano.model.admin.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.AppDriver;
import com.ralrano.model.admin.main.MPSSuperPager;
import com.ralrano.model.task.TaskListDriver;
import com.ralrano.utils.LoginTools;

import galnotec.core.pulltorefresh.library.PullToRefreshExpandableListView;
import galnotec.core.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import ralrano.core.component.MPSAlert1BDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import standin.BackendServer;
import standin.Store;
import standin.StudyApi;

/** The admin creates and publishes; the store then holds the task for the chosen recipients. */
@RunWith(RobolectricTestRunner.class)
public class SuperCreateTest {

    private Store mStore;
    /**
     * Logs users in and starts intents as real activities; it is shared by every helper in this
     * class.
     */
    private final AppDriver mApp = new AppDriver();
    /** The screen that started each screen opened here, and the intent it used. */
    private final Map<Activity, Object[]> mOpeners = new HashMap<Activity, Object[]>();

    @Before
    public void startServer() throws Exception {
        // A new backend for each test, so categories, tasks and call logs start from the seed
        // every time.
        mStore = BackendServer.start();
    }

    /** Logs the admin in and opens the admin workspace from Mine. */
    private Activity superPager() throws Exception {
        // The admin account is assumed to see the admin_switch on the Mine tab. The assertion
        // below fails if that switch opens any other screen.
        Activity main = mApp.logIn("admin", "Admin2024!");
        AppDriver.click(main, "tab_mine_view");
        AppDriver.click(main, "admin_switch");
        Activity admin = mApp.next(main);
        assertTrue(admin instanceof MPSSuperPager);
        return admin;
    }

    /** Opens a creator from the create overlay. */
    private Activity creator(String button) throws Exception {
        Activity admin = superPager();
        AppDriver.click(admin, "super_tab_create_rbtn");
        // The create buttons sit in an overlay that the create tab shows. Checking its visibility
        // first makes a missing overlay fail here rather than as a confusing click failure.
        assertEquals(View.VISIBLE, AppDriver.view(admin, "super_create_layout").getVisibility());
        AppDriver.click(admin, button);
        return open(admin);
    }

    /** Follows the screen the given one started last, remembering how, so its result can come back. */
    private Activity open(Activity from) throws Exception {
        // getNextStartedActivity consumes the queued intent. Calling open() twice on the same
        // screen without a new start therefore hits the assertNotNull below.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        Activity started = mApp.start(intent);
        mOpeners.put(started, new Object[] {from, intent});
        return started;
    }

    /** Hands the result of a finished screen to the one that started it. */
    private void back(Activity child) {
        // The child must have finished and must have been started through open(); otherwise the
        // assertion fails, or the opener lookup returns null.
        assertTrue(child.getClass().getSimpleName() + " is still open", child.isFinishing());
        Object[] opener = mOpeners.get(child);
        shadowOf((Activity) opener[0]).receiveResult((Intent) opener[1], shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        // Gives the opener 300 ms of posted work to react to the result before the next step.
        AppDriver.pass(300);
    }

    /** Clicks the row of a list whose item holds the text. */
    private static void clickRow(ListView list, String text) {
        // Linear scan that clicks the first item whose toString contains the text. For example,
        // "Camera" matches any row whose JSON text includes that word. The click passes a null
        // view, and the loop throws AssertionError if no row matches.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item != null && item.toString().contains(text)) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                AppDriver.pass(300);
                return;
            }
        }
        throw new AssertionError("no row with " + text);
    }

    /** Clicks the shown view that holds the text (or its nearest clickable parent). */
    private static void clickText(View root, String text) {
        View found = find(root, text);
        assertNotNull("no " + text + " on screen", found);
        while (!found.hasOnClickListeners() && found.getParent() instanceof View) {
            found = (View) found.getParent();
        }
        AppDriver.pass(600);
        found.performClick();
        AppDriver.pass(300);
    }

    /**
     * Depth-first search in child order for a shown TextView whose whole text equals the argument.
     * Partial matches and hidden views are skipped, and null means nothing matched.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static ListView list(Activity activity, String id) {
        View view = AppDriver.view(activity, id);
        // Pull-to-refresh containers wrap the real ListView, so they are unwrapped. Any other view
        // is cast directly and must already be a ListView.
        return view instanceof PullToRefreshListView ? ((PullToRefreshListView) view).getRefreshableView() : (ListView) view;
    }

    /** Adds an option to a question's option list and types its text. */
    private static void option(Activity editor, String addButton, String container, String text) {
        // Relies on the add button appending the new option row as the container's last child. The
        // option's text field is then looked up inside that row.
        AppDriver.click(editor, addButton);
        ViewGroup options = (ViewGroup) AppDriver.view(editor, container);
        View row = options.getChildAt(options.getChildCount() - 1);
        ((TextView) row.findViewById(R.id.option_edit)).setText(text);
    }

    /** Title, reward score and the seeded learner as recipient, on a create page's settings step. */
    private void settings(Activity creator, String title) throws Exception {
        // The score dialog's task_score1 choice is later stored as reward_points_level 1, as the
        // course test asserts.
        AppDriver.type(creator, "create_title_edit", title);
        AppDriver.click(creator, "create_gei_pick");
        ShadowDialog.getLatestDialog().findViewById(R.id.task_score1).performClick();
        AppDriver.click(creator, "create_sendto_btn");
        // The first screen opened from the send-to button chooses the recipient kind. Choosing
        // members makes the creator open the member list next, which is picked up by the second
        // open().
        Activity kind = open(creator);
        AppDriver.click(kind, "auto_task_chose_meber_btn");
        back(kind);
        Activity members = open(creator);
        // Waits for more than two rows, so the list has loaded before the seeded learner's row is
        // searched for.
        AppDriver.waitFor("the members", () -> list(members, "super_user_member_refresh_list").getCount() > 2);
        clickRow(list(members, "super_user_member_refresh_list"), "Lee Learner");
        AppDriver.click(members, "member_select_complete_btn");
        back(members);
    }

    /** Publishes, confirms the success dialog (which closes the creator) and returns the task stored. */
    private JSONObject publish(Activity creator, String title) throws Exception {
        // After the push, the test waits until an MPSAlert1BDialog is both latest and showing.
        // Confirming that dialog must finish the creator; then the stored task is looked up by its
        // title.
        AppDriver.click(creator, "create_push_btn");
        AppDriver.waitFor("the success dialog", () -> ShadowDialog.getLatestDialog() instanceof MPSAlert1BDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(ralrano.core.R.id.alert_btn_1x).performClick();
        AppDriver.pass(300);
        assertTrue(creator.isFinishing());
        return mStore.find("tasks", "title", title);
    }

    /** The admin logs out; the seeded learner logs in and finds the task in the task tab. */
    private void learnerFinds(String title) throws Exception {
        // Clearing the stored login acts as the admin's logout, so the TaskListDriver opened next
        // runs as the seeded learner.
        LoginTools.clearUserInfoOnLogoutSuccessed();
        TaskListDriver learner = new TaskListDriver(mStore).open();
        AppDriver.waitFor(title + " in the task list", () -> learner.titles().contains(title));
    }

    @Test
    public void aCourseFromTheLibraryReachesTheLearner() throws Exception {
        Activity course = creator("super_create_course_btn");
        // A course takes two hops before the editor: a source screen (library material here) and
        // then the library list itself.
        Activity source = open(course);
        AppDriver.click(source, "create_matrial_btn");
        back(source);
        Activity library = open(course);
        // Waits for more than one material, so the library has loaded before "Camera" is chosen.
        AppDriver.waitFor("the PDF materials", () -> list(library, "matrial_refresh_list").getCount() > 1);
        clickRow(list(library, "matrial_refresh_list"), "Camera");
        AppDriver.click(library, "add_matrial_confirm_btn");
        back(library);
        AppDriver.click(course, "titlebar_right_btn");
        settings(course, "Camera basics");
        JSONObject task = publish(course, "Camera basics");

        // Only the member picked in settings() is a recipient, and that member is stored as user
        // id "101".
        assertEquals(new JSONArray().put("101").toString(), task.getJSONArray("recipients").toString());
        // Each task's content entry points by id into the table for its type; here that table is
        // "courses", and its first section carries the chosen material's title.
        JSONObject record = mStore.find("courses", "id", task.getJSONArray("content").getJSONObject(0).get("id"));
        assertEquals("Camera", record.getJSONArray("sections").getJSONObject(0).getString("title"));
        assertEquals(1, task.getInt("reward_points_level"));
        learnerFinds("Camera basics");
    }

    @Test
    public void aNoticeReachesTheLearner() throws Exception {
        Activity notice = creator("super_create_notice_btn");
        AppDriver.type(notice, "create_input_edit", "The store opens at nine on Monday.");
        AppDriver.click(notice, "titlebar_right_btn");
        settings(notice, "Opening hours");
        JSONObject task = publish(notice, "Opening hours");

        JSONObject record = mStore.find("notices", "id", task.getJSONArray("content").getJSONObject(0).get("id"));
        assertEquals("The store opens at nine on Monday.", record.getString("content"));
        learnerFinds("Opening hours");
    }

    @Test
    public void theNoticesSettingsStepComesBackWhenTheScreenIsMadeAgain() throws Exception {
        Activity admin = superPager();
        AppDriver.click(admin, "super_tab_create_rbtn");
        AppDriver.click(admin, "super_create_notice_btn");
        // The activity is built through a controller rather than AppDriver, because only an
        // ActivityController can call recreate() afterwards.
        ActivityController<SuperCreateNoticePager> notice = Robolectric.buildActivity(SuperCreateNoticePager.class,
                shadowOf(admin).getNextStartedActivity()).setup().visible();
        AppDriver.type(notice.get(), "create_input_edit", "The store opens at nine on Monday.");
        // The title-bar button moves the notice to its second step, SuperCreateNoticeFragment2;
        // that is the state the recreation must keep.
        AppDriver.click(notice.get(), "titlebar_right_btn");
        // the screen is turned, and the system makes it again with the steps it held
        notice.recreate();
        boolean shown = false;
        // Passes if any fragment restored by the fragment manager is a visible
        // SuperCreateNoticeFragment2.
        for (android.support.v4.app.Fragment step : notice.get().getSupportFragmentManager().getFragments()) {
            shown |= step instanceof SuperCreateNoticeFragment2 && step.isVisible();
        }
        assertTrue(shown);
    }

    @Test
    public void aFieldTaskReachesTheLearner() throws Exception {
        Activity field = creator("super_create_plantask_btn");
        AppDriver.type(field, "create_input_edit", "Photograph the phone shelf.");
        AppDriver.click(field, "titlebar_right_btn");
        settings(field, "Shelf check");
        JSONObject task = publish(field, "Shelf check");

        JSONObject record = mStore.find("mobiletasks", "id", task.getJSONArray("content").getJSONObject(0).get("id"));
        assertEquals("Photograph the phone shelf.", record.getString("description"));
        learnerFinds("Shelf check");
    }

    @Test
    public void aLightAppReachesTheLearner() throws Exception {
        Activity app = creator("super_create_lightapp_btn");
        AppDriver.type(app, "html_url_edit", "https://support.example/stores");
        AppDriver.type(app, "html_description_edit", "Find a store near you.");
        AppDriver.click(app, "titlebar_right_btn");
        settings(app, "Store finder");
        JSONObject task = publish(app, "Store finder");

        JSONObject record = mStore.find("lightapps", "id", task.getJSONArray("content").getJSONObject(0).get("id"));
        assertEquals("https://support.example/stores", record.getString("url"));
        assertEquals("Find a store near you.", record.getString("description"));
        learnerFinds("Store finder");
    }

    @Test
    public void anExamIsPublishedWithItsCorrectAnswers() throws Exception {
        Activity exam = creator("super_create_exam_btn");
        // The exam and survey editors build one single-choice question and then publish through a
        // separate push screen, which receives the settings.
        AppDriver.click(exam, "question_type_single_btn");
        AppDriver.type(exam, "exam_content_edit", "Which port charges the phone?");
        option(exam, "exam_add_correct_option_btn", "exam_correct_option_container", "USB-C");
        option(exam, "exam_add_other_option_btn", "exam_other_option_container", "HDMI");
        AppDriver.click(exam, "question_push_btn");
        Activity push = open(exam);
        settings(push, "Charging quiz");
        JSONObject task = publish(push, "Charging quiz");

        JSONObject paper = mStore.find("exams", "id", task.getJSONArray("content").getJSONObject(0).get("id"));
        JSONObject question = paper.getJSONArray("questions").getJSONObject(0);
        assertEquals("Which port charges the phone?", question.getString("title"));
        // The option added through the correct-option button becomes candidate 0 with is_correct
        // true, and the other option becomes candidate 1 with is_correct false.
        assertEquals("USB-C", question.getJSONArray("candidate").getJSONObject(0).getString("text"));
        assertTrue(question.getJSONArray("candidate").getJSONObject(0).getBoolean("is_correct"));
        assertEquals(false, question.getJSONArray("candidate").getJSONObject(1).getBoolean("is_correct"));
        learnerFinds("Charging quiz");
    }

    @Test
    public void aSurveyReachesTheLearner() throws Exception {
        Activity survey = creator("super_create_survey_btn");
        AppDriver.click(survey, "question_type_single_btn");
        AppDriver.type(survey, "survey_content_edit", "How do customers pay?");
        option(survey, "survey_add_option_btn", "survey_option_container", "Card");
        option(survey, "survey_add_option_btn", "survey_option_container", "Cash");
        AppDriver.click(survey, "question_push_btn");
        Activity push = open(survey);
        settings(push, "Payment survey");
        JSONObject task = publish(push, "Payment survey");

        JSONObject paper = mStore.find("surveys", "id", task.getJSONArray("content").getJSONObject(0).get("id"));
        // Options keep the order they were added in, so "Cash", added second, is candidate 1.
        assertEquals("Cash", paper.getJSONArray("questions").getJSONObject(0).getJSONArray("candidate")
                .getJSONObject(1).getString("text"));
        learnerFinds("Payment survey");
    }

    @Test
    public void categoriesAreListedAddedDeletedAndChosen() throws Exception {
        Activity notice = creator("super_create_notice_btn");
        AppDriver.type(notice, "create_input_edit", "Stock count on Friday.");
        AppDriver.click(notice, "titlebar_right_btn");
        AppDriver.click(notice, "create_type_btn");
        Activity types = open(notice);
        // The seed holds exactly two categories for this list.
        AppDriver.waitFor("the categories", () -> list(types, "type_list").getCount() == 2);
        AppDriver.click(types, "titlebar_right_btn");
        // The second name differs from the first only in case and surrounding spaces, so the app
        // is expected to treat it as a duplicate and refuse it with a toast.
        for (String name : new String[] {"Store events", " store EVENTS "}) {
            AppDriver.click(types, "add_type_footer");
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((TextView) dialog.findViewById(R.id.new_type_name_input)).setText(name);
            // Records the call-log size so the wait below matches only a POST made after this
            // click, not one from the previous round.
            int before = mStore.calls.size();
            AppDriver.pass(600);
            dialog.findViewById(ralrano.core.R.id.custom_btn_1x).performClick();
            AppDriver.pass(100);
            AppDriver.waitFor("the reply", () -> mStore.calls.subList(before, mStore.calls.size()).toString()
                    .contains("POST v1 course/category/"));
            AppDriver.pass(300);
        }
        AppDriver.waitFor("the duplicate refused", () -> types.getString(R.string.add_new_type_duplicate)
                .equals(ShadowToast.getTextOfLatestToast()));
        // The adapter's count includes one extra row, apparently the add footer. 2 seeded plus 1
        // added gives 3, so the duplicate added nothing.
        assertEquals(3, list(types, "type_list").getAdapter().getCount() - 1);

        // Deletes by text: the "Sales skills" label is found, and the delete icon is taken from
        // its parent row.
        View row = find(AppDriver.view(types, "type_list"), "Sales skills");
        ((View) row.getParent()).findViewById(R.id.item_delete_icon).performClick();
        // Deletion is confirmed in the Store rather than on screen, by waiting until no category
        // with that name remains.
        AppDriver.waitFor("the delete", () -> mStore.find("categories", "name", "Sales skills") == null);
        AppDriver.click(types, "titlebar_right_btn");
        clickRow(list(types, "type_list"), "Store events");
        back(types);
        // Choosing a row returns it to the notice as its category label once back() has delivered
        // the result.
        assertEquals("Store events", ((TextView) AppDriver.view(notice, "create_type")).getText().toString());
        // Two categories remain: the three shown before less the one deleted.
        assertEquals(2, list(types, "type_list").getCount());
    }

    @Test
    public void membersChosenByConditionReceiveTheTask() throws Exception {
        Activity field = creator("super_create_plantask_btn");
        AppDriver.type(field, "create_input_edit", "Check the demo phones.");
        AppDriver.click(field, "titlebar_right_btn");
        AppDriver.type(field, "create_title_edit", "Demo check");
        AppDriver.click(field, "create_gei_pick");
        // task_score0 is the other score choice, which differs from the one settings() picks.
        ShadowDialog.getLatestDialog().findViewById(R.id.task_score0).performClick();
        AppDriver.click(field, "create_sendto_btn");
        Activity kind = open(field);
        AppDriver.click(kind, "auto_task_chose_condition_btn");
        back(kind);
        Activity conditions = open(field);
        ExpandableListView groups = ((PullToRefreshExpandableListView)
                AppDriver.view(conditions, "filter_attr_refresh_expand_list")).getRefreshableView();
        AppDriver.waitFor("the attributes", () -> groups.getExpandableListAdapter().getGroupCount() > 3);
        // Groups are matched by the text of their item, which must contain "Region" in quotes.
        // Every matching group is clicked, which expands it so "Europe" becomes visible.
        for (int g = 0; g < groups.getExpandableListAdapter().getGroupCount(); g++) {
            if (groups.getExpandableListAdapter().getGroup(g).toString().contains("\"Region\"")) {
                groups.performItemClick(null, groups.getFlatListPosition(
                        ExpandableListView.getPackedPositionForGroup(g)), 0);
            }
        }
        AppDriver.pass(300);
        clickText(groups, "Europe");
        AppDriver.click(conditions, "titlebar_right_btn");
        back(conditions);
        JSONObject task = publish(field, "Demo check");

        // The Europe condition selects users 101 and 104, in that order, and the condition's
        // description is stored under auto.description.
        assertEquals(new JSONArray().put("101").put("104").toString(), task.getJSONArray("recipients").toString());
        assertTrue(task.getJSONObject("auto").getString("description").contains("Europe"));
    }

    @Test
    public void aBlankTitleIsRefused() throws Exception {
        Activity notice = creator("super_create_notice_btn");
        AppDriver.type(notice, "create_input_edit", "Bring your badge.");
        AppDriver.click(notice, "titlebar_right_btn");
        // A title of only spaces is entered through the normal settings path, so recipients and
        // score are valid and only the title is wrong.
        settings(notice, "   ");
        AppDriver.click(notice, "create_push_btn");
        // The refusal toast is the notice type's title followed by the empty-title message.
        assertEquals(notice.getString(R.string.task_title_bar_notices)
                + notice.getString(R.string.super_title_empty),
                ShadowToast.getTextOfLatestToast());
        AppDriver.pass(1000);
        // No publish request reached the server, and the creator stays open.
        assertTrue(mStore.calls.toString(), !mStore.calls.toString().contains("quick-publish"));
        assertTrue(!notice.isFinishing());
    }

    @Test
    public void aLocalPdfIsUploadedAndBecomesAChapter() throws Exception {
        // A minimal PDF whose page tree has two pages (Count 2), which the upload is expected to
        // report as pages = 2.
        String pdf = "%PDF-1.4\n1 0 obj <</Type /Catalog /Pages 2 0 R>> endobj\n"
                + "2 0 obj <</Type /Pages /Kids [3 0 R 4 0 R] /Count 2>> endobj\n"
                + "3 0 obj <</Type /Page /Parent 2 0 R>> endobj\n4 0 obj <</Type /Page /Parent 2 0 R>> endobj\n%%EOF\n";
        // External storage is marked mounted, and space figures are registered for its directory,
        // so the PDF picker finds the device's storage usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        File file = new File(Environment.getExternalStorageDirectory(), "Docs/warranty.pdf");
        file.getParentFile().mkdirs();
        // ISO-8859-1 maps each character to one byte, so the file's bytes equal the string's
        // characters.
        Files.write(file.toPath(), pdf.getBytes("ISO-8859-1"));

        Activity course = creator("super_create_course_btn");
        Activity source = open(course);
        AppDriver.click(source, "create_local_btn");
        back(source);
        Activity kind = open(course);
        AppDriver.click(kind, "create_pdf_btn");
        back(kind);
        Activity pdfs = open(course);
        // Exactly one PDF must be found: the warranty.pdf written above under Docs.
        AppDriver.waitFor("the PDFs on the device", () -> list(pdfs, "add_pdf_list").getCount() == 1);
        clickText(AppDriver.view(pdfs, "add_pdf_list"), "warranty.pdf");
        AppDriver.click(pdfs, "add_pdf_confirm_btn");
        // The PDF screen finishes itself once the upload is done, so back() can deliver its
        // result.
        AppDriver.waitFor("the upload", () -> pdfs.isFinishing());
        back(pdfs);
        EditText title = (EditText) AppDriver.view(course, "item_title_input");
        title.requestFocus();
        title.setText("Warranty");
        AppDriver.click(course, "titlebar_right_btn");
        settings(course, "Warranty rules");
        JSONObject task = publish(course, "Warranty rules");

        JSONObject section = mStore.find("courses", "id", task.getJSONArray("content").getJSONObject(0).get("id"))
                .getJSONArray("sections").getJSONObject(0);
        JSONObject material = mStore.find("materials", "id", section.get("material"));
        assertEquals(2, material.getInt("pages"));
        // The chapter URL is StudyApi.MEDIA followed by the stored material's path.
        assertEquals(StudyApi.MEDIA + material.getString("path"), section.getString("url"));
        learnerFinds("Warranty rules");
    }
}
