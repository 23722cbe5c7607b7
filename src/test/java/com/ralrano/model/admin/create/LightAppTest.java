/*
 * Drives a learner's light-app task from the task list into its web viewer and checks both what
 * the page received and what progress the app reported. Each test starts a new backend and a
 * TaskListDriver over its Store. A test taps a task group, follows the viewer activity that tap
 * starts, and reads the viewer's WebView through loaded(). The page's calls into the app are
 * simulated by invoking the JavaScript interface object registered under "android" directly, and
 * itemRow() reads the learner's stored progress as a "ratio" percentage.
 */
package com.ralrano.model.admin.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralrano.AppDriver;
import com.ralrano.model.task.TaskListDriver;
import com.ralrano.utils.Preferences;
import com.ralrano.views.SharedDialog;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import ralrano.core.component.MPSAlert1BDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import standin.BackendServer;
import standin.Store;
import standin.TaskApi;

/** A light-app task: its page from the server, the page's calls into the app, its progress. */
@RunWith(RobolectricTestRunner.class)
public class LightAppTest {

    private Store mStore;
    private TaskListDriver mTasks;

    /**
     * Runs before every test, so each test gets its own Store with its own rows, tokens and
     * progress values.
     */
    @Before
    public void startServer() throws Exception {
        mStore = BackendServer.start();
        mTasks = new TaskListDriver(mStore);
    }

    /**
     * Waits with peekNextStartedActivity, which leaves the intent queued, and then lets
     * mTasks.app.next start that intent. The cast throws ClassCastException if the tapped group
     * started any screen other than the light-app viewer.
     */
    private SuperCreateHtmlSeePager openApp(String title) throws Exception {
        mTasks.clickGroup(title);
        AppDriver.waitFor("the app", () -> Shadows.shadowOf(mTasks.main).peekNextStartedActivity() != null);
        return (SuperCreateHtmlSeePager) mTasks.app.next(mTasks.main);
    }

    /**
     * Returns the last URL loaded by the first WebView under the decor view. javascript: callbacks
     * count as loads, so once the app has answered the page, this returns the callback script
     * instead of the page URL.
     */
    private static String loaded(Activity viewer) {
        return Shadows.shadowOf(TaskListDriver.findType(viewer.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
    }

    /**
     * Looks up task row `task` and asks TaskApi for user "101"'s item row at index 0. The row's
     * "ratio" field is the progress percentage that the app reported.
     */
    private JSONObject itemRow(int task) throws Exception {
        return TaskApi.itemRow(mStore, mStore.find("tasks", "id", task), "101", 0);
    }

    @Test
    public void theAppsPageComesFromTheServerAndClosingItFinishesTheTask() throws Exception {
        mTasks.open();
        SuperCreateHtmlSeePager viewer = openApp("Store quiz");
        String url = loaded(viewer);
        assertEquals("https://lenovo-international.mlpplus.learnhub.example/api/custom/lightapp/351/page/?token="
                + mStore.tokenOf("learner"), url);
        // Fetches the served page over HTTP, reading the whole body as one token with the \A
        // delimiter, to show that the viewer points at real server content.
        InputStream in = new URL(url).openStream();
        assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("<h1>Store quiz</h1>"));
        // Opening the page alone moves the progress to 50. The report arrives asynchronously, so
        // the test polls for it.
        AppDriver.waitFor("the opening reported", () -> itemRow(503).getInt("ratio") == 50);

        AppDriver.click(viewer, "html_share_btn");
        assertTrue(ShadowDialog.getLatestDialog() instanceof SharedDialog);
        ShadowDialog.getLatestDialog().dismiss();

        AppDriver.click(viewer, "html_close_btn");
        // alert_btn_1x confirms the close, which finishes the viewer and reports the task as
        // complete (ratio 100).
        ShadowDialog.getLatestDialog().findViewById(ralrano.core.R.id.alert_btn_1x).performClick();
        AppDriver.pass(100);
        AppDriver.waitFor("the app closed", () -> viewer.isFinishing());
        assertEquals(100, itemRow(503).getInt("ratio"));
        AppDriver.waitFor("the task leaving the list", () -> !mTasks.titles().contains("Store quiz"));
    }

    @Test
    public void aPushedAppLeftUnfinishedStaysHalfDone() throws Exception {
        JSONObject task = TaskApi.addTaskFor(mStore, "101", "lightapp", new JSONObject().put("name", "Window quiz")
                .put("url", "https://lenovo-international.mlpplus.learnhub.example/api/custom/lightapp/351/page/"));
        task.put("plan_type", 10);
        mTasks.open();
        SuperCreateHtmlSeePager viewer = openApp("Window quiz");
        AppDriver.waitFor("the opening reported", () -> TaskApi.itemRow(mStore, task, "101", 0).getInt("ratio") == 50);
        AppDriver.click(viewer, "html_close_btn");
        // alert_btn_2x is the other answer to the close prompt. The viewer still finishes, but the
        // ratio is expected to stay at the 50 reported on opening.
        ShadowDialog.getLatestDialog().findViewById(ralrano.core.R.id.alert_btn_2x).performClick();
        AppDriver.pass(100);
        assertTrue(viewer.isFinishing());
        // back on the task list, which reports the pushed task's progress and shows it again
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // A pause followed by a resume drives the task list through the lifecycle path it runs
        // when it returns to the foreground.
        system.callActivityOnPause(mTasks.main);
        system.callActivityOnResume(mTasks.main);
        AppDriver.waitFor("the task shown again", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(50, TaskApi.itemRow(mStore, task, "101", 0).getInt("ratio"));
    }

    @Test
    public void thePageAsksForLocationScansAndGivesGamePoints() throws Exception {
        TaskApi.addTaskFor(mStore, "101", "lightapp", new JSONObject().put("name", "Lucky draw")
                .put("url", "https://lenovo-international.mlpplus.learnhub.example/api/custom/lightapp/351/page/?drawgame=1"));
        mTasks.open();
        // the draw game is for learners in India with 500 points or more
        mTasks.clickGroup("Lucky draw");
        // Without the region and score preferences, tapping the group shows a refusal alert and
        // does not start the viewer.
        AppDriver.waitFor("the refusal", () -> ShadowDialog.getLatestDialog() instanceof MPSAlert1BDialog);
        assertEquals(mTasks.main.getString(ralrano.core.R.string.lev_home_game_failed),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(ralrano.core.R.id.alert_message)).getText().toString());
        // With these two values the draw-game check passes, since 600 is at least the 500 points
        // required.
        Preferences.putBoolean("user_is_india", true);
        Preferences.putFloat("gei_score_count", 600);
        SuperCreateHtmlSeePager viewer = openApp("Lucky draw");
        // For this task the viewer appends the user name and token after the task's own drawgame=1
        // query.
        assertTrue(loaded(viewer).contains("drawgame=1&username=learner&token="));

        WebView view = TaskListDriver.findType(viewer.getWindow().getDecorView(), WebView.class);
        // the view starts the page it was given; the page then calls the app
        Shadows.shadowOf(view).getWebViewClient().onPageStarted(view, loaded(viewer), null);
        SuperCreateHtmlSeePager.HandleJSCallback page = (SuperCreateHtmlSeePager.HandleJSCallback) Shadows.shadowOf(view)
                .getJavascriptInterface("android");
        // addUserScore(20) raises the local score from 600 to 620 and stores a points row worth 20
        // with source "lightapp". The answer reaches the page as a javascript:window.backResult(
        // load whose JSON carries "code":1.
        page.addUserScore(20);
        AppDriver.waitFor("the points", () -> loaded(viewer).startsWith("javascript:window.backResult("));
        assertTrue(loaded(viewer).contains("\"code\":1"));
        assertEquals(620f, Preferences.getFloat("gei_score_count", 0), 0.01);
        assertEquals(20, mStore.find("points", "source", "lightapp").getInt("point"));

        page.openQrcode();
        // openQrcode starts the QR pager for a result. Feeding RESULT_OK back with a SCAN_RESULT
        // extra makes the viewer call window.BackQrCode with the scanned text quoted.
        ShadowActivity.IntentForResult scan = Shadows.shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(com.ralrano.model.admin.content.SuperCreatQRPager.class.getName(), scan.intent.getComponent().getClassName());
        Shadows.shadowOf(viewer).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "LEN-4711").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        assertEquals("javascript:window.BackQrCode(\"LEN-4711\")", loaded(viewer));

        // the served Tencent SDK cannot load its native library on this host (its request answers 3), so the
        // page's location request runs without a fix ever reaching the page
        page.getLocation();
        // Twelve seconds pass, and the viewer's last load must still be the QR callback, because
        // no location ever reaches the page.
        AppDriver.pass(12000);
        assertEquals("javascript:window.BackQrCode(\"LEN-4711\")", loaded(viewer));
    }
}
