/*
 * Exercises the field-task flow end to end against a local backend: publishing, handing in work,
 * reviewing, the learner's view, a push that opens a review, and a planner's own list. The publish
 * and handIn helpers write rows straight into the store in the shape the app's screens leave them.
 * This lets the review tests skip driving the hand-in screens. Setup sends plain HTTP through a
 * proxy on local port 80 and replaces the Qiniu SDK's zone cache, so uploads reach a local upload
 * host. The tests know when asynchronous loads are done by counting calls in mStore.calls and by
 * watching dialogs close. The Gallery provider and takePicture give the picture chooser one real
 * PNG on mounted external storage.
 */
package com.ralrano.model.mobiletask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.google.gson.Gson;
import com.qiniu.android.common.AutoZone;
import com.qiniu.android.common.ZoneInfo;
import com.ralrano.AppDriver;
import com.ralrano.ReadOnlyProvider;
import com.ralrano.model.admin.history.SuperRecordMobileTaskDetailPager;
import com.ralrano.model.admin.history.SuperRecordMobileTaskPager;
import com.ralrano.model.task.TaskListDriver;
import com.ralrano.modules.LearnRecordEntity;
import com.ralrano.modules.SDCardChildBean;
import com.ralrano.utils.LoginTools;

import cn.jpush.android.api.JPushInterface;

import galnotec.core.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSWaitDialog;

import standin.BackendServer;
import standin.Store;
import standin.TaskApi;

/** A learner hands in a field task's work, it is reviewed, one's published field tasks. */
@RunWith(RobolectricTestRunner.class)
public class MobileTaskTest {

    /**
     * Holds both the backend's tables and its log of answered calls; it is replaced before every
     * test.
     */
    private Store mStore;
    private final AppDriver mApp = new AppDriver();

    @Before
    public void startServer() throws Exception {
        mStore = BackendServer.start();
        // http://media-bucket.example/ (the uploaded files) is answered on port 80; the hosts file does not
        // name it, so plain HTTP goes there as through a proxy
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "80");
        pointQiniuAtStandIn();
    }

    @After
    public void clearProxy() {
        // System properties are JVM-wide, so without clearing them every later test would send
        // plain HTTP to local port 80.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * The stand-in's zone service names the upload host by name, and plain HTTP to a name goes through the proxy
     * this test sets (the bucket on port 80); the SDK is given the upload host by address, which no proxy takes.
     */
    private static void pointQiniuAtStandIn() throws Exception {
        // Only one upload host is listed, written as address and port.
        final ZoneInfo standIn = new ZoneInfo(86400, Collections.singletonList("127.0.0.1:8180"),
                new ConcurrentHashMap<String, Long>(Collections.singletonMap("127.0.0.1:8180", 0L)));
        // Reflection is needed because the zones field is not public. The shared AutoZone.autoZone
        // instance is changed in place.
        Field zones = AutoZone.class.getDeclaredField("zones");
        zones.setAccessible(true);
        // The map is never filled. Only get is overridden, so every bucket lookup returns the same
        // zone whatever key it uses.
        zones.set(AutoZone.autoZone, new ConcurrentHashMap<Object, ZoneInfo>() {
            @Override
            public ZoneInfo get(Object bucket) {
                return standIn;
            }
        });
    }

    /** A field task published by one user to others, as the create pages store it. */
    private JSONObject publish(String creator, String title, String description, String... recipients) throws Exception {
        // The content row is stored first so its generated id can be placed in the task's content
        // array. The creator is stored by u_id, looked up from the account name.
        JSONObject mtask = TaskApi.addContent(mStore, "mobiletask", new JSONObject().put("name", title)
                .put("description", description).put("res_url", "").put("big_cover", "")
                .put("creator", mStore.user(creator).getString("u_id")).put("create_time", "2026-01-05 09:00:00"));
        // Recipients become u_ids in argument order; with no accounts the array is empty.
        JSONArray to = new JSONArray();
        for (String account : recipients) {
            to.put(mStore.user(account).getString("u_id"));
        }
        // The returned task carries the content array whose first id handIn reads back.
        return TaskApi.addTask(mStore, new JSONObject().put("title", title).put("recipients", to)
                .put("creator", mStore.user(creator).getString("u_id"))
                .put("content", new JSONArray().put(new JSONObject().put("type", "mobiletask").put("id", mtask.get("id")))));
    }

    /** A work the learner handed in (its page and cover uploaded), as the hand-in stores it. */
    private JSONObject handIn(JSONObject task, String account, String text) throws Exception {
        String uId = mStore.user(account).getString("u_id");
        // The key joins the task id and the user id, for example work-7-101. A second hand-in by
        // the same user for the same task would reuse the key.
        String key = "work-" + task.get("id") + "-" + uId;
        String cover = "http://media-bucket.example/" + key + ".jpg";
        // The page holds one result item with type 0, the text, the cover address and an empty
        // audio field.
        String page = new JSONObject().put("result", new JSONArray().put(new JSONObject().put("type", 0)
                .put("text", text).put("url", cover).put("audio", ""))).toString();
        // Only the .conf page is placed in uploads, Base64-encoded, which download decodes again.
        // No cover bytes are stored.
        mStore.table("uploads").put(new JSONObject().put("key", key + ".conf")
                .put("data", Base64.getEncoder().encodeToString(page.getBytes(StandardCharsets.UTF_8))));
        // The user's task row is fetched so the work can point at it through usertask and its
        // ratio can be set.
        JSONObject row = TaskApi.itemRow(mStore, task, uId, 0);
        JSONObject work = new JSONObject().put("id", mStore.newId())
                .put("mtask", task.getJSONArray("content").getJSONObject(0).get("id")).put("task", task.get("id"))
                .put("usertask", row.get("id")).put("user", uId).put("conf_url", "http://media-bucket.example/" + key + ".conf")
                .put("big_cover", cover).put("create_time", "2026-01-06 10:00:00");
        mStore.table("mobiletaskworks").put(work);
        // Setting the ratio to 100 is what the planner test relies on to show "100% finished".
        TaskApi.setRatio(mStore, row, 100);
        return work;
    }

    /** The phone's gallery: one picture in DCIM/Camera, found through the media store. */
    public static class Gallery extends ReadOnlyProvider {
        /**
         * Set by takePicture before the provider is created; a query on the images address before
         * that would dereference null.
         */
        static File sPicture;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the DATA column is offered. Any address other than external images gets an
            // empty cursor with that same column.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                cursor.addRow(new Object[] {sPicture.getAbsolutePath()});
            }
            return cursor;
        }
    }

    private static void takePicture() throws Exception {
        // The chooser needs mounted storage, so this is set before the folder and file are made.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 1<<20 blocks, half of them free and available, for the storage root, so StatFs
        // queries on it have figures.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        Gallery.sPicture = new File(camera, "site.png");
        // A real 320 by 240 PNG, so anything decoding the chosen file gets a valid image.
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", Gallery.sPicture);
        // Registered under the authority MediaStore addresses use, so content-resolver queries for
        // external images reach Gallery.
        Robolectric.buildContentProvider(Gallery.class).create("media");
    }

    /** The records of a published field task, opened as the records list opens them. */
    private Activity records(JSONObject task) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuperRecordMobileTaskPager.class);
        intent.putExtra("detail_id", task.getString("id")).putExtra("detail_status", 2);
        Activity records = mApp.start(intent);
        // The call count covers the whole test, so this expects exactly three process/detail/new/
        // calls up to now. Both texts must also be on screen before the list counts as loaded.
        AppDriver.waitFor("the records", () -> calls("process/detail/new/") == 3
                && AppDriver.screen(records).contains("Finished (1)") && AppDriver.screen(records).contains("Lee Learner"));
        AppDriver.pass(300);
        return records;
    }

    /** Taps the first learner of the "finished" tab and returns the review page it opens. */
    private Activity openFirstFinished(Activity records) throws Exception {
        ListView list = null;
        // Scans every fragment for the one whose feature argument is 0. If none matches, list
        // stays null and the click below fails.
        for (Fragment f : ((FragmentActivity) records).getSupportFragmentManager().getFragments()) {
            if (f.getArguments() != null && f.getArguments().getInt("feature") == 0) {
                list = ((PullToRefreshListView) f.getView()
                        .findViewById(R.id.super_history_tab_refreshlist)).getRefreshableView();
            }
        }
        AppDriver.pass(600);
        // The pull-to-refresh list puts header views first, so the first learner sits at
        // getHeaderViewsCount().
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        return mApp.next(records);
    }

    /** The learner's page of the task, opened from the finished tasks as the history list opens it. */
    private Activity learnerSees(JSONObject task) throws Exception {
        // The reviewer's stored login is cleared before logging in as the learner.
        LoginTools.clearUserInfoOnLogoutSuccessed();
        new AppDriver().logIn("learner", "Learn2024!");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MPSMobileTaskDetailPager.class);
        // The group row from the store is turned into LearnRecordEntity.Results through Gson. It
        // is passed with mCanEdit false, as a finished task from the history list would be.
        intent.putExtra("mCanEdit", false).putExtra("results", new Gson().fromJson(
                TaskApi.group(mStore, task, mStore.user("learner").getString("u_id")).toString(),
                LearnRecordEntity.Results.class));
        Activity detail = mApp.start(intent);
        waitForWorks();
        return detail;
    }

    /** Waits for the works of the task page: its wait dialog, shown while they load, is gone with the reply. */
    private static void waitForWorks() throws Exception {
        // Must run right after the page starts: the latest dialog has to be the wait dialog, or
        // the assertion fails. The method then waits for that dialog to close.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof MPSWaitDialog);
        AppDriver.waitFor("the works", () -> !wait.isShowing());
        AppDriver.pass(300);
    }

    private byte[] download(String url) throws Exception {
        // Only bucket addresses are accepted. The rest of the address after the host is the key,
        // for example work-7-101.conf.
        assertTrue(url, url.startsWith("http://media-bucket.example/"));
        JSONObject upload = mStore.find("uploads", "key", url.substring("http://media-bucket.example/".length()));
        return Base64.getDecoder().decode(upload.getString("data"));
    }

    /**
     * Counts logged calls whose text contains the given piece. "POST v1 material/" counts every
     * such post, while adding " 201" narrows it to posts answered with 201.
     */
    private int calls(String what) {
        int n = 0;
        for (String call : mStore.calls) {
            n += call.contains(what) ? 1 : 0;
        }
        return n;
    }

    /** Hands the result of a finished screen back to the one that started it. */
    private static void returnTo(Activity caller, Activity finished) {
        // Robolectric does not hand results back by itself. receiveResult matches the finished
        // screen's own intent to the request the caller made and passes the result code and data.
        ShadowActivity shadow = shadowOf(finished);
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        AppDriver.pass(300);
    }

    private static void clickDialogButton(int id) {
        // The pause lets the dialog show before its button is looked up; the click goes to
        // whichever dialog is latest.
        AppDriver.pass(600);
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        AppDriver.pass(100);
    }

    /** The first view of the tree with this id whose parent is visible. */
    private static View find(View root, int id) {
        // A matching view is returned even when it is hidden itself; only the children of a group
        // that is not visible are skipped.
        if (root.getId() == id) {
            return root;
        }
        // For example, a rating bar inside a GONE layout is passed over, and a later one under
        // visible parents is returned.
        if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aLearnerHandsInAWorkAndSeesIt() throws Exception {
        // Must come before the chooser opens so its folder list has the camera folder with one
        // picture.
        takePicture();
        JSONObject task = publish("admin", "Shelf check", "Photograph the front shelf.", "learner");
        TaskListDriver tasks = new TaskListDriver(mStore).open();
        tasks.clickGroup("Shelf check");
        AppDriver.waitFor("the task", () -> shadowOf(tasks.main).peekNextStartedActivity() != null);
        final Activity detail = mApp.next(tasks.main);
        waitForWorks();
        // The learner's task is loaded once here; after the work is handed in and the page is
        // returned to, the count must reach 2.
        assertEquals(1, calls("mobile/learner/mobiletask/"));
        String shown = AppDriver.screen(detail);
        assertTrue(shown, shown.contains("Photograph the front shelf.") && shown.contains("Do the task"));

        AppDriver.click(detail, "rl_bottom");
        final Activity edit = mApp.next(detail);
        assertTrue(edit instanceof MobileTaskEditPager);

        // + → the gallery: open the folder, tick the picture, done
        GridView grid = (GridView) AppDriver.view(edit, "plan_edit_grid");
        AppDriver.pass(600);
        // The add cell is the last grid item, so with no media yet it sits at index count-1, which
        // is 0.
        grid.performItemClick(null, grid.getCount() - 1, 0);
        final Activity chooser = mApp.next(edit);
        final GridView folders = (GridView) AppDriver.view(chooser, "sdcard_group_grid");
        AppDriver.waitFor("the folders", () -> folders.getAdapter() != null);
        AppDriver.pass(300);
        // The camera folder is the only one holding a picture, so it is the first folder.
        folders.performItemClick(folders.getChildAt(0), 0, 0);
        AppDriver.pass(300);
        GridView pictures = (GridView) AppDriver.view(chooser, "sdcard_child_grid");
        AppDriver.pass(600);
        // A picture is ticked through the image view inside its cell, not by clicking the grid
        // item.
        pictures.getChildAt(0).findViewById(R.id.sdcard_child_image).performClick();
        AppDriver.click(chooser, "choose_finish_btn");
        // Hands the chosen picture back to the edit page as its activity result.
        returnTo(edit, chooser);

        AppDriver.type(edit, "plan_edit_text_input", "Front shelf, fully stocked");
        AppDriver.click(edit, "plan_edit_preview");
        final Activity preview = mApp.next(edit);
        // The web view is created at run time as the first child of the container.
        final WebView page = (WebView) ((ViewGroup) AppDriver.view(preview, "webview_container")).getChildAt(0);
        // the page is packaged with the app and takes the conf the preview hands it
        String html = new String(preview.getAssets().open(shadowOf(page).getLastLoadedUrl()
                .substring("file:///android_asset/".length())).readAllBytes(), StandardCharsets.UTF_8);
        // The packaged page must define the function the app calls with the work's conf.
        assertTrue(html.contains("window.app_load_picture_data = function (conf)"));
        // Robolectric never finishes loading pages, so onPageFinished is called by hand. The
        // preview then loads a javascript: address to build the page.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        AppDriver.waitFor("the page built", () -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:"));

        AppDriver.click(preview, "plan_upload_btn");
        // The upload button first asks for confirmation, and this button confirms.
        clickDialogButton(ralrano.core.R.id.alert_btn_1x);
        AppDriver.waitFor("the work's page posted", () -> calls("POST v1 material/") > 0);
        // Exactly one material post must have been answered with 201.
        assertEquals("the learner's work page is taken", 1, calls("POST v1 material/ 201"));
        // The one-button alert appears only when the hand-in has finished.
        AppDriver.waitFor("the work handed in", () -> ShadowDialog.getLatestDialog() instanceof MPSAlert1BDialog);
        JSONObject work = mStore.table("mobiletaskworks").getJSONObject(0);
        assertEquals(mStore.user("learner").getString("u_id"), work.getString("user"));
        // Reads the uploaded conf back from the store. Its item must carry the typed text and the
        // same cover address as the work row, and the cover bytes must exist.
        String conf = new String(download(work.getString("conf_url")), StandardCharsets.UTF_8);
        JSONObject item = new JSONObject(conf).getJSONArray("result").getJSONObject(0);
        assertEquals("Front shelf, fully stocked", item.getString("text"));
        assertEquals(work.getString("big_cover"), item.getString("url"));
        assertTrue(download(item.getString("url")).length > 0);
        // After the hand-in the learner's group row must report status 3, as this test expects.
        assertEquals(3, TaskApi.group(mStore, task, mStore.user("learner").getString("u_id")).getInt("status"));

        // Closes the done dialog. Results are then handed back from the preview to the edit page
        // to the detail, in that order, because each screen finishes only after the one above it
        // does.
        clickDialogButton(ralrano.core.R.id.alert_btn_1x);
        returnTo(edit, preview);
        returnTo(detail, edit);
        waitForWorks();
        // Returning to the detail reloads the works, which raises the call count to 2.
        assertEquals(2, calls("mobile/learner/mobiletask/"));
        shown = AppDriver.screen(detail);
        assertTrue(shown, shown.contains("Waiting for a review") && !shown.contains("Do the task"));

        // my work opens as the page it was handed in as
        AppDriver.click(detail, "rl_mine");
        AppDriver.waitFor("the page", () -> shadowOf(detail).peekNextStartedActivity() != null);
        Activity seen = mApp.next(detail);
        final WebView seenPage = (WebView) ((ViewGroup) AppDriver.view(seen, "webview_container")).getChildAt(0);
        shadowOf(seenPage).getWebViewClient().onPageFinished(seenPage, shadowOf(seenPage).getLastLoadedUrl());
        // The shown work is filled in by the javascript load, so the wait is for the typed text to
        // appear in that address.
        AppDriver.waitFor("the page shown", () -> shadowOf(seenPage).getLastLoadedUrl().contains("Front shelf, fully stocked"));
        // Looking at one's own handed-in work offers no upload.
        assertEquals(View.GONE, AppDriver.view(seen, "plan_upload_btn").getVisibility());
    }

    @Test
    public void aWorkWithNothingInItIsNotHandedIn() throws Exception {
        publish("admin", "Shelf check", "Photograph the front shelf.", "learner");
        TaskListDriver tasks = new TaskListDriver(mStore).open();
        tasks.clickGroup("Shelf check");
        AppDriver.waitFor("the task", () -> shadowOf(tasks.main).peekNextStartedActivity() != null);
        Activity detail = mApp.next(tasks.main);
        AppDriver.click(detail, "rl_bottom");
        Activity edit = mApp.next(detail);
        // Cleared so the latest toast can only come from the click below.
        ShadowToast.reset();
        AppDriver.click(edit, "plan_edit_preview");
        assertEquals("Please add at least one picture or video", ShadowToast.getTextOfLatestToast());
        // An empty work must not open the preview.
        assertNull(shadowOf(edit).getNextStartedActivity());

        // a preview whose page has not been built yet has nothing to upload
        takePicture();
        SDCardChildBean picture = new SDCardChildBean();
        picture.setType(0);
        picture.setRealPath(Gallery.sPicture.getAbsolutePath());
        // The preview is started directly with one picture. onPageFinished is never called, so its
        // page is never built.
        Intent intent = new Intent(edit, MPSMobileTaskPreviewPager.class)
                .putExtra("title_res_id", ralrano.core.R.string.plantask_preview_title)
                .putParcelableArrayListExtra("selected_media", new ArrayList<>(Collections.singletonList(picture)));
        Activity preview = mApp.start(intent);
        AppDriver.click(preview, "plan_upload_btn");
        clickDialogButton(ralrano.core.R.id.alert_btn_1x);
        // The upload is refused with a toast before any upload token is requested.
        assertEquals("Wait until the preview has loaded, then upload.", ShadowToast.getTextOfLatestToast());
        AppDriver.pass(500);
        // Neither an upload token call nor a work row may appear.
        assertEquals(0, calls("util/uptoken/"));
        assertEquals(0, mStore.table("mobiletaskworks").length());
    }

    @Test
    public void aReviewerScoresCommentsAndMarksAWorkTheLearnerThenSeesIt() throws Exception {
        JSONObject task = publish("admin", "Shelf check", "Photograph the front shelf.", "learner");
        JSONObject work = handIn(task, "learner", "Front shelf, fully stocked");
        mApp.logIn("admin", "Admin2024!");
        Activity records = records(task);
        String shown = AppDriver.screen(records);
        assertTrue(shown, shown.contains("Shelf check") && shown.contains("Finished (1)") && shown.contains("Lee Learner"));

        Activity review = openFirstFinished(records);
        assertEquals("Lee Learner", ((TextView) AppDriver.view(review, "plan_username")).getText().toString());
        // With no review saved yet, the comment field starts empty.
        assertEquals("", ((TextView) AppDriver.view(review, "plan_comment_edit")).getText().toString());
        // the reviewer opens the work itself first
        AppDriver.click(review, "plan_play_icon");
        AppDriver.waitFor("the work's page", () -> shadowOf(review).peekNextStartedActivity() != null);
        // The play icon opens the handed-in work in the preview screen.
        assertTrue(mApp.next(review) instanceof MPSMobileTaskPreviewPager);

        ((RatingBar) AppDriver.view(review, "plan_ratingbar")).setRating(4);
        AppDriver.type(review, "plan_comment_edit", "Well stocked, good light");
        // This toggle marks the work as standout, which is saved as is_standout 1.
        AppDriver.click(review, "plan_add_good_layout");
        AppDriver.click(review, "plan_complete_btn");
        AppDriver.waitFor("the review saved", () -> ShadowDialog.getLatestDialog() instanceof MPSAlert1BDialog);
        JSONObject saved = mStore.find("mobiletaskreviews", "work", work.get("id"));
        assertEquals(4, saved.getInt("score"));
        assertEquals(1, saved.getInt("is_standout"));
        assertEquals("Well stocked, good light", saved.getString("comments"));
        // The reviewer is stored by the logged-in admin's u_id.
        assertEquals(mStore.user("admin").getString("u_id"), saved.getString("reviewer"));
        clickDialogButton(ralrano.core.R.id.alert_btn_1x);
        returnTo(records, review);
        // Returning to the records reloads the list, raising the process/detail/new/ count from 3
        // to 4.
        AppDriver.waitFor("the list again", () -> calls("process/detail/new/") == 4);

        Activity detail = learnerSees(task);
        shown = AppDriver.screen(detail);
        assertTrue(shown, shown.contains("Comment: Well stocked, good light"));
        // find takes the first rating bar whose parents are visible; the learner must see the
        // reviewer's score of 4.
        assertEquals(4f, ((RatingBar) find(detail.getWindow().getDecorView(), R.id.plantask_ratingbar)).getRating(), 0f);
        AppDriver.click(detail, "ll_good_layout");
        shown = AppDriver.screen(detail);
        // The standout list must now hold the learner's work rather than the empty message.
        assertTrue(shown, shown.contains("Lee Learner") && !shown.contains("No excellent works yet."));
    }

    @Test
    public void aSavedReviewIsChangedInPlaceButNeverEmptied() throws Exception {
        JSONObject task = publish("admin", "Shelf check", "Photograph the front shelf.", "learner");
        JSONObject work = handIn(task, "learner", "Front shelf");
        // An existing review with id 4711, score 2, standout set and a comment, written straight
        // into the store.
        mStore.table("mobiletaskreviews").put(new JSONObject().put("id", 4711).put("work", work.get("id"))
                .put("reviewer", "102").put("score", 2).put("is_standout", 1).put("comments", "Too dark"));
        mApp.logIn("admin", "Admin2024!");
        Activity review = openFirstFinished(records(task));
        // The review page fills the comment field from the saved review.
        assertEquals("Too dark", ((TextView) AppDriver.view(review, "plan_comment_edit")).getText().toString());

        AppDriver.type(review, "plan_comment_edit", "");
        AppDriver.click(review, "plan_complete_btn");
        assertTrue(ShadowDialog.getLatestDialog() instanceof MPSAlert1BDialog);
        // An emptied comment brings up an alert and sends nothing to the review endpoint.
        assertEquals(0, calls("mobiletaskworkreview/"));

        ((RatingBar) AppDriver.view(review, "plan_ratingbar")).setRating(5);
        AppDriver.type(review, "plan_comment_edit", "Much better now");
        // Standout was already set, so this click clears it, as is_standout 0 below shows.
        AppDriver.click(review, "plan_add_good_layout");
        AppDriver.click(review, "plan_complete_btn");
        // The saved review is changed by a PUT to its own id, answered with 200, rather than
        // created anew.
        AppDriver.waitFor("the review changed", () -> calls("PUT v1 mobile/mobiletaskworkreview/4711/ 200") == 1);
        // There is still only one review row.
        assertEquals(1, mStore.table("mobiletaskreviews").length());
        JSONObject saved = mStore.find("mobiletaskreviews", "id", 4711);
        assertEquals(5, saved.getInt("score"));
        assertEquals(0, saved.getInt("is_standout"));
        assertEquals("Much better now", saved.getString("comments"));

        Activity detail = learnerSees(task);
        String shown = AppDriver.screen(detail);
        assertTrue(shown, shown.contains("Comment: Much better now"));
        AppDriver.click(detail, "ll_good_layout");
        // With standout cleared, the learner's standout list is empty.
        assertTrue(AppDriver.screen(detail).contains("No excellent works yet."));
    }

    @Test
    public void aPushOfAHandedInWorkOpensItsReviewForThePublisher() throws Exception {
        JSONObject task = publish("admin", "Shelf check", "Photograph the front shelf.", "learner");
        JSONObject work = handIn(task, "learner", "Front shelf");
        mApp.logIn("admin", "Admin2024!");
        // Drains every activity already started on the application, so the wait below sees only
        // what the push starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // only what the push starts counts
        }
        // The package is set so the broadcast reaches the app's own receiver. The extras name the
        // work's type and id as JSON.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra(JPushInterface.EXTRA_EXTRA,
                        new JSONObject().put("type", "mobiletaskwork").put("id", work.get("id")).toString()));
        AppDriver.waitFor("the work", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SuperRecordMobileTaskDetailPager.class.getName(), opened.getComponent().getClassName());
        // The review screen is started from the very intent the push produced.
        Activity review = mApp.start(opened);
        assertEquals("Lee Learner", ((TextView) AppDriver.view(review, "plan_username")).getText().toString());
        ((RatingBar) AppDriver.view(review, "plan_ratingbar")).setRating(3);
        AppDriver.type(review, "plan_comment_edit", "Shelf edge blurred");
        AppDriver.click(review, "plan_complete_btn");
        // A score and comment are enough to save; the standout toggle is not touched here.
        AppDriver.waitFor("the review saved", () -> mStore.find("mobiletaskreviews", "work", work.get("id")) != null);
        assertEquals(3, mStore.find("mobiletaskreviews", "work", work.get("id")).getInt("score"));
    }

    @Test
    public void aPlannerPublishesAFieldTaskFromMineAndALearnerGetsItWithItsCreatorsName() throws Exception {
        JSONArray more = mStore.table("more_users");
        // Moves every user from more_users into the users list, so the planner account can log in.
        while (more.length() > 0) {
            mStore.users.put(more.remove(0));
        }
        // This permission gives the planner access to publishing from the mine tab.
        mStore.user("liam").put("learner_permissions", new JSONArray().put("mobiletask"));
        Activity main = mApp.logIn("liam", "Liam2024!x");
        AppDriver.click(main, "tab_mine_view");
        AppDriver.click(main, "admin_switch");
        Activity mine = mApp.next(main);
        // The first right-button press opens the create page. On that page, the description is
        // typed and the right button moves on to the title.
        AppDriver.click(mine, "titlebar_right_btn");
        Activity create = mApp.next(mine);
        AppDriver.type(create, "create_input_edit", "Photograph the phone shelf.");
        AppDriver.click(create, "titlebar_right_btn");
        AppDriver.type(create, "create_title_edit", "Shelf check");
        AppDriver.click(create, "create_gei_pick");
        // Picks the first score option in the dialog the score picker opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.task_score1).performClick();
        AppDriver.click(create, "create_sendto_btn");
        Activity kind = mApp.next(create);
        AppDriver.click(kind, "auto_task_chose_meber_btn");
        // The member-mode choice is handed back to the create page, which then opens the member
        // list.
        returnTo(create, kind);
        Activity members = mApp.next(create);
        ListView picker = ((PullToRefreshListView) AppDriver.view(members, "super_user_member_refresh_list")).getRefreshableView();
        AppDriver.waitFor("the members", () -> picker.getCount() > 2);
        for (int i = 0; i < picker.getCount(); i++) {
            // Members are matched by the text of their list item; every matching row is clicked.
            if (String.valueOf(picker.getItemAtPosition(i)).contains("Lee Learner")) {
                picker.performItemClick(null, i, 0);
            }
        }
        AppDriver.click(members, "member_select_complete_btn");
        returnTo(create, members);
        AppDriver.click(create, "create_push_btn");
        AppDriver.waitFor("the task published", () -> ShadowDialog.getLatestDialog() instanceof MPSAlert1BDialog
                && ShadowDialog.getLatestDialog().isShowing());
        JSONObject task = mStore.find("tasks", "title", "Shelf check");
        // The task must carry the planner as creator and only the one picked member as recipient.
        assertEquals("104", task.getString("creator"));
        assertEquals(new JSONArray().put("101").toString(), task.getJSONArray("recipients").toString());

        // Clears the planner's stored login before the task list is opened again.
        LoginTools.clearUserInfoOnLogoutSuccessed();
        TaskListDriver tasks = new TaskListDriver(mStore).open();
        tasks.clickGroup("Shelf check");
        AppDriver.waitFor("the task", () -> shadowOf(tasks.main).peekNextStartedActivity() != null);
        Activity detail = mApp.next(tasks.main);
        waitForWorks();
        String shown = AppDriver.screen(detail);
        // The learner's page must show the description typed in the create page and the planner's
        // name as sender.
        assertTrue(shown, shown.contains("Photograph the phone shelf.") && shown.contains("From: Liam Lopez"));
    }

    @Test
    public void aPlannerFollowsTheFieldTasksSheOrHePublished() throws Exception {
        // With this permission, the learner's admin switch opens the field tasks they published.
        mStore.user("learner").put("learner_permissions", new JSONArray().put("mobiletask"));
        JSONObject task = publish("learner", "Window display", "Dress the window for spring.", "admin");
        // A task published by someone else, which must not appear in this planner's list.
        publish("admin", "Not hers", "Someone else's task.", "learner");
        // The admin hands in work on the learner's task, which gives the 100% ratio and one
        // finished record.
        handIn(task, "admin", "Spring window");
        Activity main = mApp.logIn("learner", "Learn2024!");
        AppDriver.click(main, "tab_mine_view");
        AppDriver.click(main, "admin_switch");
        final Activity mine = mApp.next(main);
        assertTrue(mine instanceof MPSMobileTaskPager);
        AppDriver.waitFor("my field tasks", () -> AppDriver.screen(mine).contains("Window display"));
        AppDriver.pass(300);
        String shown = AppDriver.screen(mine);
        assertTrue(shown, shown.contains("Window display") && shown.contains("Creator: Lee Learner")
                && shown.contains("100% finished") && !shown.contains("Not hers"));

        ListView list = ((PullToRefreshListView) AppDriver.view(mine, "refresh_listview")).getRefreshableView();
        // The first data row after the header views is the only published task.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Activity records = mApp.next(mine);
        // As in records, the call count covers the whole test, and the publisher's own list
        // expects three calls.
        AppDriver.waitFor("the records", () -> calls("process/detail/new/") == 3
                && AppDriver.screen(records).contains("Finished (1)") && AppDriver.screen(records).contains("Ada Admin"));
        AppDriver.pass(300);
        shown = AppDriver.screen(records);
        assertTrue(shown, shown.contains("Window display") && shown.contains("Finished (1)") && shown.contains("Ada Admin"));

        // The head button of the records opens the task's content, showing its description.
        AppDriver.click(records, "super_history_head_check_btn");
        Activity content = mApp.next(records);
        assertTrue(content instanceof SuperActivityMobileTaskDetail);
        assertEquals("Dress the window for spring.", ((TextView) AppDriver.view(content, "content")).getText().toString());
    }
}
