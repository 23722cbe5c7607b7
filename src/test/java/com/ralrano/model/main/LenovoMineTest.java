/*
 * Drives the Mine tab end to end against a backend started afresh for each test, whose Store the
 * tests seed before logging in and inspect afterwards. Each test logs in through mine and taps
 * views by their id names. It then checks view text, values in Preferences, started intents,
 * scheduled alarms, files on the card and the server's tables. The settings actions only act after
 * confirm presses the first button of the dialog they raise.
 */
package com.ralrano.model.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralrano.AppDriver;
import com.ralrano.model.admin.main.MPSSuperPager;
import com.ralrano.model.login.BaseLoginPager;
import com.ralrano.model.mobiletask.MPSMobileTaskPager;
import com.ralrano.utils.Preferences;
import com.ralrano.views.wheelview.WheelView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import standin.BackendServer;
import standin.Store;

/** The Mine tab: points and rank, push, reminder, chat, mail, cache, log out, the admin entry. */
@RunWith(RobolectricTestRunner.class)
public class LenovoMineTest {

    private Store mStore;
    private final AppDriver mApp = new AppDriver();

    @Before
    public void startServer() throws Exception {
        // Started before every test, so each test has its own Store to seed with rows and then
        // read back for calls, tokens and devices.
        mStore = BackendServer.start();
    }

    /** Logs in and opens the Mine tab once its points have come. */
    private Activity mine(String user, String password) throws Exception {
        Activity main = mApp.logIn(user, password);
        AppDriver.click(main, "tab_mine_view");
        // The points arrive after the tab opens, so the score label is empty at first; reading it
        // before this wait would assert against an empty string.
        AppDriver.waitFor("the points", () -> !text(main, "tab_mine_gei_score").isEmpty());
        return main;
    }

    private static String text(Activity activity, String id) {
        // The view is looked up by its resource id name, the same way click finds it.
        return ((TextView) AppDriver.view(activity, id)).getText().toString();
    }

    private static void confirm() {
        // The 600 ms lets the dialog appear before the latest one is read; the 100 ms after the
        // click gives the confirmed action time to run.
        AppDriver.pass(600);
        ShadowDialog.getLatestDialog().findViewById(ralrano.core.R.id.alert_btn_1x).performClick();
        AppDriver.pass(100);
    }

    @Test
    public void pointsAndRankComeFromRecordedActivityAndTheAdminEntryOpensTheWorkspace() throws Exception {
        // a light app gave the admin 35 points: 45 in all, more than any other member
        mStore.table("points").put(new JSONObject().put("id", 9001).put("user", "102").put("point", 35)
                .put("source", "lightapp"));
        // The learner has 30 points and rank No.2 in the next test, so the admin's 45 places
        // first.
        Activity main = mine("admin", "Admin2024!");
        // Points are shown with two decimals, so 45 becomes "45.00 points".
        assertEquals("45.00 points", text(main, "tab_mine_gei_score"));
        assertEquals("No.1", text(main, "gei_count"));

        // For an admin the entry opens the admin workspace; getNextStartedActivity consumes the
        // intent it reads.
        AppDriver.click(main, "admin_switch");
        assertEquals(MPSSuperPager.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLearnerWhoMayPlanFieldTasksGetsTheRecordsEntry() throws Exception {
        // With the mobiletask permission the entry appears for a learner and opens the field task
        // records instead; without it the switch is GONE, as the next test checks.
        mStore.user("learner").put("learner_permissions", new JSONArray().put("mobiletask"));
        Activity main = mine("learner", "Learn2024!");
        assertEquals("30.00 points", text(main, "tab_mine_gei_score"));
        assertEquals("No.2", text(main, "gei_count"));
        AppDriver.click(main, "admin_switch");
        assertEquals(MPSMobileTaskPager.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushReminderChatAndMailFollowTheSwitchesAndTaps() throws Exception {
        Activity main = mine("learner", "Learn2024!");
        assertEquals(View.GONE, AppDriver.view(main, "admin_switch").getVisibility());
        // Each tap flips can_push. Each read passes the opposite of the expected value as its
        // default, so a key that was never written fails the assert.
        AppDriver.click(main, "setting_push_switch");
        assertFalse(Preferences.getBoolean("can_push", true));
        AppDriver.click(main, "setting_push_switch");
        assertTrue(Preferences.getBoolean("can_push", false));

        assertEquals("21:00", text(main, "setting_alarm_time"));
        AppDriver.click(main, "setting_alarm_btn");
        assertEquals(View.VISIBLE, AppDriver.view(main, "ll_alarmsetting_select_time").getVisibility());
        ((WheelView) AppDriver.view(main, "wv_alarmsetting_hour")).setCurrentItem(7);
        ((WheelView) AppDriver.view(main, "wv_alarmsetting_min")).setCurrentItem(30);
        // The wheels were set to indexes 7 and 30, and confirming shows 07:30, so each index is
        // the hour or the minute itself.
        AppDriver.click(main, "setting_alarm_ok");
        assertEquals("07:30", text(main, "setting_alarm_time"));
        // The reminder is kept as minutes since midnight: 7 × 60 + 30 = 450.
        assertEquals(7 * 60 + 30, Preferences.getInt("my_alarm_id", -1));
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // Exactly one alarm is scheduled after the change.
        assertEquals(1, alarms.size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.get(0).getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // This holds whatever the current time is, so a 07:30 already past today has to land on a
        // later day.
        assertTrue(alarms.get(0).getTriggerAtMs() > System.currentTimeMillis());
        AppDriver.click(main, "setting_alarm_switch");
        assertFalse(Preferences.getBoolean("can_alarm", true));

        // The chat screen is started by an action string; customizedId carries the learner's id
        // 101, and clientInfo is a map holding the user name.
        AppDriver.click(main, "go_to_admin");
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals("com.meiqia.meiqiasdk.CHAT", chat.getAction());
        assertEquals("101", chat.getStringExtra("customizedId"));
        assertTrue(((HashMap<?, ?>) chat.getSerializableExtra("clientInfo")).containsValue("learner"));

        AppDriver.click(main, "service_hotline");
        // The mail tap wraps a send intent in a chooser, so the address list is read from the
        // wrapped intent in EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"service@support.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void clearingDownloadsAndCacheDeletesWhatTheyName() throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        // a mounted card of 4096-byte blocks: 8 GB in all, 2.9 GB of them free
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Taking the 4096-byte blocks, 2097152 × 4096 bytes is 8 GiB, and 760218 × 4096 is about
        // 2.90 GiB, which shows as "2.9G/8.0G".
        ShadowStatFs.registerStats(sd, 2097152, 760218, 760218);
        Activity main = mine("learner", "Learn2024!");
        // The media file and the PDF cache go when downloads are cleared. The notes file survives
        // that and goes only with the whole gikoo folder when the cache is cleared.
        File media = new File(sd, "Android/data/" + main.getPackageName() + "/files/media/v.mp4");
        File pdf = new File(sd, "gikoo/pdf_cache/doc.pdf");
        File other = new File(sd, "gikoo/notes/n.txt");
        for (File f : new File[] {media, pdf, other}) {
            // mkdirs returns false when the folder already exists, hence the isDirectory
            // alternative.
            assertTrue(f.getParentFile().mkdirs() || f.getParentFile().isDirectory());
            assertTrue(f.createNewFile());
        }
        // Per-file playback progress goes with the downloads, while last_position in the default
        // preferences survives them and goes only with the cache.
        SharedPreferences progress = main.getSharedPreferences("media_progress.pref", 0);
        progress.edit().putInt("v.mp4", 40).commit();
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(main);
        defaults.edit().putString("last_position", "12").commit();

        AppDriver.click(main, "setting_more_layout");
        // The more-settings view is child 2 of the flipper, which holds the storage figures and
        // both clear actions.
        assertEquals(2, ((ViewFlipper) AppDriver.view(main, "view_flipper")).getDisplayedChild());
        assertEquals("2.9G/8.0G", text(main, "setting_sdcard_stroage"));
        AppDriver.click(main, "setting_clear_download_layout");
        confirm();
        // The whole parent folders are removed, not just the files in them.
        assertFalse(media.getParentFile().exists());
        assertFalse(pdf.getParentFile().exists());
        assertTrue(other.exists());
        assertTrue(progress.getAll().isEmpty());
        assertEquals("12", defaults.getString("last_position", null));

        AppDriver.click(main, "setting_clear_cache_layout");
        confirm();
        assertFalse(new File(sd, "gikoo").exists());
        // Clearing the cache empties the default shared preferences entirely.
        assertTrue(defaults.getAll().isEmpty());
        // the session is kept in the Preferences store, which clearing the cache leaves alone
        assertNotNull(Preferences.getString("token", null));
    }

    @Test
    public void logOutEndsTheSessionOnTheServerAndHere() throws Exception {
        Activity main = mine("learner", "Learn2024!");
        // Logging in registered this device with the server under the learner's id 101.
        assertNotNull(mStore.devices.get("101"));
        AppDriver.click(main, "setting_logout_btn");
        confirm();
        // Logging out calls the server before the log in screen opens, so the test waits for it.
        // peek leaves the intent for the next line to consume.
        AppDriver.waitFor("the log in screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(BaseLoginPager.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(Preferences.getString("token", null));
        assertNull(mStore.tokenOf("learner"));
        assertNull(mStore.devices.get("101"));
    }

    @Test
    public void logOutStillLeavesWhenTheServerRefuses() throws Exception {
        Activity main = mine("learner", "Learn2024!");
        // the account logged in on another phone since, so this device is no longer the registered one
        JSONObject otherPhone = new JSONObject().put("id", 9999).put("device_token", "other-phone");
        mStore.devices.put("101", otherPhone);
        AppDriver.click(main, "setting_logout_btn");
        confirm();
        AppDriver.waitFor("the log in screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        // The server answered the logout with 400.
        assertTrue(mStore.calls.contains("POST v1 user/logout/ 400"));
        assertEquals(BaseLoginPager.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(Preferences.getString("token", null));
        // After the refusal the server still holds the learner's token, yet the local token is
        // gone and the app still returns to log in.
        assertNotNull(mStore.tokenOf("learner"));
        assertEquals(otherPhone, mStore.devices.get("101"));
    }
}
