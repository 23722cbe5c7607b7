/*
 * Drives the app through AppDriver under Robolectric to check two broadcast paths: the daily
 * reminder alarm set from the Mine tab, and JPush's notification-opened broadcast. The reminder
 * test sets a time on the wheel views, fires the alarm through ShadowAlarmManager, then checks the
 * notification text, the screen its content intent opens, how the alarm is re-armed and what
 * happens when the reminder is switched off. The push tests send payloads through push() and check
 * which screen the started intent names, directly or through GikooJPushAlert when the app's task
 * is in front. Each test reads data and a call log from the Store that startServer sets up.
 */
package com.ralrano.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ralrano.AppDriver;
import com.ralrano.model.livecourse.CoursVideoPager;
import com.ralrano.model.login.BaseLoginPager;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.model.news.MPSNewsDetailPager;
import com.ralrano.model.zhiliao.MPSZhiLiaoDetailPager;
import com.ralrano.utils.Preferences;
import com.ralrano.views.wheelview.WheelView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import cn.jpush.android.api.JPushInterface;
import standin.BackendServer;
import standin.Store;
import standin.TaskApi;

/** The daily reminder, opening the app from a push notification. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    /**
     * Replaced before every test, so data one test adds never reaches another.
     */
    private Store mStore;
    private final AppDriver mApp = new AppDriver();
    private final Application mApplication = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // JUnit runs this before each test method, so every test starts with a freshly started
        // store.
        mStore = BackendServer.start();
    }

    @Test
    public void theReminderSetInMineFiresAndItsNotificationOpensTheMainScreen() throws Exception {
        JSONObject drill = TaskApi.addTaskFor(mStore, "101", "notice", new JSONObject().put("name", "Reminder drill")
                .put("content", "<p>Read me.</p>").put("question_type", 0));
        drill.put("plan_settop", 1);
        // Counts the tasks whose recipients list includes "101", the number the reminder text
        // should report.
        int tasks = 0;
        JSONArray all = mStore.table("tasks");
        for (int i = 0; i < all.length(); i++) {
            // The quotes in the search stop a recipient such as "1010" from matching:
            // ["101","102"] counts 1, ["1010"] counts 0.
            tasks += all.getJSONObject(i).getJSONArray("recipients").toString().contains("\"101\"") ? 1 : 0;
        }

        // logIn returns the main screen, and every click below is made on it.
        Activity main = mApp.logIn("learner", "Learn2024!");
        AppDriver.click(main, "tab_mine_view");
        AppDriver.click(main, "setting_alarm_btn");
        ((WheelView) AppDriver.view(main, "wv_alarmsetting_hour")).setCurrentItem(8);
        ((WheelView) AppDriver.view(main, "wv_alarmsetting_min")).setCurrentItem(15);
        // The wheels were set to items 8 and 15, which the check after the alarm reads back as
        // 08:15.
        AppDriver.click(main, "setting_alarm_ok");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApplication.getSystemService(Context.ALARM_SERVICE));
        NotificationManager notifications = (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);

        // Firing the next scheduled alarm delivers its PendingIntent, so the app's own receiver
        // runs as it would at that time.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        AppDriver.waitFor("the reminder", () -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
        // The expected text fills alarm_clock_worn with the task name and the task count from
        // above, so both must appear in the reminder.
        assertEquals(main.getString(ralrano.core.R.string.alarm_clock_worn, "Reminder drill", tasks),
                reminder.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent shows the intent behind the PendingIntent without sending it, so no
        // activity is started here.
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(MPSMainPager.class.getName(), open.getComponent().getClassName());
        // the receiver arms the next day's reminder itself; a new time set in Mine replaces it
        assertEquals(8 * 60 + 15, minuteOfDay(alarms.peekNextScheduledAlarm().getTriggerAtMs()));
        AppDriver.click(main, "setting_alarm_btn");
        ((WheelView) AppDriver.view(main, "wv_alarmsetting_hour")).setCurrentItem(9);
        AppDriver.click(main, "setting_alarm_ok");
        // A single scheduled alarm shows the new time replaced the re-armed one and was not added
        // beside it.
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Only the hour wheel changed, so the minute stays 15: 9 * 60 + 15 = 555.
        assertEquals(9 * 60 + 15, minuteOfDay(alarms.peekNextScheduledAlarm().getTriggerAtMs()));

        // with the reminder switched off the alarm still comes, but shows nothing
        AppDriver.click(main, "setting_alarm_switch");
        // Clears the first reminder, so the empty check at the end sees only what the second alarm
        // posts.
        notifications.cancelAll();
        // Counts the successful task-list fetches before the alarm fires; a higher count later
        // shows the receiver ran even with the switch off.
        int asked = Collections.frequency(mStore.calls, "GET v2 notification/learner/usertask/ongoing-plan/ 200");
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        AppDriver.waitFor("the second check", () -> Collections.frequency(mStore.calls,
                "GET v2 notification/learner/usertask/ongoing-plan/ 200") > asked);
        // Gives the receiver time to post a notification, if it were going to, before the list is
        // checked.
        AppDriver.pass(500);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    /**
     * Converts a trigger time in milliseconds to the minute of the day in the JVM's default time
     * zone, for example 09:15 gives 555.
     */
    private static int minuteOfDay(long millis) {
        java.util.Calendar at = java.util.Calendar.getInstance();
        at.setTimeInMillis(millis);
        return at.get(java.util.Calendar.HOUR_OF_DAY) * 60 + at.get(java.util.Calendar.MINUTE);
    }

    /** JPush's broadcast for a tapped notification with the given payload. */
    private Intent push(JSONObject payload) {
        // The broadcast is limited to the app's package and carries the payload as a JSON string
        // under EXTRA_EXTRA.
        mApplication.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED)
                .setPackage(mApplication.getPackageName())
                .putExtra(JPushInterface.EXTRA_EXTRA, payload.toString()));
        // Lets the receiver run; getNextStartedActivity then returns the intent it started, or
        // null if it started none.
        AppDriver.pass(100);
        return shadowOf(mApplication).getNextStartedActivity();
    }

    @Test
    public void aTappedPushOpensTheScreenItsTypeNames() throws Exception {
        mApp.logIn("learner", "Learn2024!");
        // Drains the activities started during login, so each push() returns the one that push
        // started.
        while (shadowOf(mApplication).getNextStartedActivity() != null) {
            // only what the pushes start counts
        }
        Intent news = push(new JSONObject().put("type", "news").put("id", 401));
        assertEquals(MPSNewsDetailPager.class.getName(), news.getComponent().getClassName());
        assertEquals(401, news.getIntExtra("news_id", 0));
        // A receiver has no activity of its own, so Android requires FLAG_ACTIVITY_NEW_TASK on the
        // intent it starts.
        assertTrue((news.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Intent answer = push(new JSONObject().put("type", "planediscuss").put("id", 7));
        assertEquals(MPSZhiLiaoDetailPager.class.getName(), answer.getComponent().getClassName());
        assertEquals(7, answer.getIntExtra("dataid", 0));

        // The screen receives the id inside content, 341, not the top-level 88, and receives it as
        // a string.
        Intent live = push(new JSONObject().put("type", "livecourse").put("id", 88)
                .put("content", new JSONObject().put("id", 341)));
        assertEquals(CoursVideoPager.class.getName(), live.getComponent().getClassName());
        assertEquals("341", live.getStringExtra("live_course_id"));

        // Each pair names a push type and the boolean extra the main screen must get; null means
        // only the screen is checked, and "anything" shows an unknown type also lands on the main
        // screen.
        String[][] toMain = {{"task", "open_task_flag"}, {"planesubject", "open_zhiliao_flag"},
                {"mobiletaskworkreview", "open_history_flag"}, {"applycertificate", null}, {"anything", null}};
        for (String[] type : toMain) {
            Intent main = push(new JSONObject().put("type", type[0]));
            // Passing type[0] as the message names the type that failed.
            assertEquals(type[0], MPSMainPager.class.getName(), main.getComponent().getClassName());
            assertTrue(type[0], type[1] == null || main.getBooleanExtra(type[1], false));
        }

        Intent login = push(new JSONObject().put("type", "user"));
        assertEquals(BaseLoginPager.class.getName(), login.getComponent().getClassName());
        // A "user" push also clears the stored token, so the login screen starts signed out.
        assertNull(Preferences.getString("token", null));
    }

    @Test
    public void withTheAppInFrontThePushAsksFirst() throws Exception {
        Activity main = mApp.logIn("learner", "Learn2024!");
        // Reports a running task with MPSMainPager on top, which the receiver takes as the app
        // being in front.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(main, MPSMainPager.class);
        shadowOf((ActivityManager) mApplication.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(top));

        Intent ask = push(new JSONObject().put("type", "news").put("id", 402));
        // Instead of opening the article, the receiver starts GikooJPushAlert and passes the
        // simple name of the screen on top.
        assertEquals(GikooJPushAlert.class.getName(), ask.getComponent().getClassName());
        assertEquals("MPSMainPager", ask.getStringExtra("running_name"));
        // Starting the alert is what shows the dialog whose message is checked next.
        Activity alert = mApp.start(ask);
        assertEquals(alert.getString(ralrano.core.R.string.jpush_type_news), ((android.widget.TextView) ShadowDialog
                .getLatestDialog().findViewById(ralrano.core.R.id.alert_message)).getText().toString());
        AppDriver.pass(600);
        ShadowDialog.getLatestDialog().findViewById(ralrano.core.R.id.alert_btn_1x).performClick();
        AppDriver.pass(100);
        Intent news = shadowOf(alert).getNextStartedActivity();
        assertEquals(MPSNewsDetailPager.class.getName(), news.getComponent().getClassName());
        assertEquals(402, news.getIntExtra("news_id", 0));
        // The default here is true, so the check passes only if the extra was put and set to
        // false.
        assertFalse(news.getBooleanExtra("news_re_start", true));
        // The alert finishes itself after starting the article.
        assertTrue(alert.isFinishing());
    }
}
