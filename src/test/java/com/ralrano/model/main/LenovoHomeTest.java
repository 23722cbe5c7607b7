/*
 * Tests the home tab of the main screen after log in: the headline carousel, each entry tile, the
 * India flag taken from the user's first attribute, and the game tile. The game tile launches an
 * installed app, or opens a download address if the app is missing. Expected values are read from
 * the backend's tables where possible, so headlines() rebuilds the order the carousel should show.
 * Started screens are read from the shadow activity, one intent per click.
 */
package com.ralrano.model.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrano.AppDriver;
import com.ralrano.model.admin.create.SuperCreateHtmlSeePager;
import com.ralrano.model.home.MPSHomeSearchPager;
import com.ralrano.model.lenovo.LenovoHistoryPager;
import com.ralrano.model.lenovo.LenovoRecommendPager;
import com.ralrano.model.lenovo.LenovoTroubleShootPager;
import com.ralrano.model.zhiliao.MPSQAPager;
import com.ralrano.utils.Preferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

import standin.BackendServer;
import standin.Store;

/** The Lenovo home tab: headline carousel, region flag, entry tiles, game. */
@RunWith(RobolectricTestRunner.class)
public class LenovoHomeTest {

    private Store mStore;
    private final AppDriver mApp = new AppDriver();

    @Before
    public void startServer() throws Exception {
        mStore = BackendServer.start();
    }

    /** The stored headlines, newest first. */
    private List<JSONObject> headlines() throws Exception {
        // Keeps only rows with is_headliner true; a missing flag counts as false through
        // optBoolean.
        List<JSONObject> rows = new ArrayList<JSONObject>();
        JSONArray news = mStore.table("news");
        for (int i = 0; i < news.length(); i++) {
            if (news.getJSONObject(i).optBoolean("is_headliner")) {
                rows.add(news.getJSONObject(i));
            }
        }
        // Sorts by descending string comparison of create_time. This matches time order only while
        // all stored times share one zero-padded format.
        rows.sort((a, b) -> b.optString("create_time").compareTo(a.optString("create_time")));
        return rows;
    }

    private boolean called(String call) {
        // Matches a whole log entry exactly, for example "GET v1 user/account/flat/201/ 200", with
        // method, path and status included.
        return mStore.calls.contains(call);
    }

    @Test
    public void theCarouselShowsTheStoredHeadlinesAndOpensTheTappedOne() throws Exception {
        Activity main = mApp.logIn("learner", "Learn2024!");
        LinearLayout dots = (LinearLayout) AppDriver.view(main, "ll_dots");
        AppDriver.waitFor("the headlines", () -> dots.getChildCount() > 0);
        List<JSONObject> headlines = headlines();
        // One dot per headline, capped at 5: seven headlines give 5 dots, three give 3.
        assertEquals(Math.min(5, headlines.size()), dots.getChildCount());
        TextView title = (TextView) AppDriver.view(main, "tv_desc");
        assertEquals(headlines.get(0).getString("name"), title.getText().toString());

        // the page on show: the one the carousel's adapter gives for the current position
        ViewPager pager = (ViewPager) AppDriver.view(main, "viewpager");
        // A short pass follows before the page is tapped, so the click lands after pending work on
        // the tab has run.
        View shown = (View) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        AppDriver.pass(600);
        shown.performClick();
        // A tap opens the news list with open_detail set and the headline's id, not the detail
        // screen directly.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(MPSNewsPager.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("open_detail", false));
        assertEquals(headlines.get(0).getInt("id"), open.getIntExtra("open_news_id", 0));

        // the carousel moves on by itself
        AppDriver.pass(6500);
        // After 6500 ms the title must show the second headline, which needs at least two stored
        // headlines or get(1) throws.
        assertEquals(headlines.get(1).getString("name"), title.getText().toString());
    }

    @Test
    public void eachTileOpensItsScreen() throws Exception {
        Activity main = mApp.logIn("learner", "Learn2024!");
        // Each pair holds a tile's id name and the class of the screen it must start.
        String[][] tiles = {
                {"lenovo_search", MPSHomeSearchPager.class.getName()},
                {"lenovo_recommended", LenovoRecommendPager.class.getName()},
                {"lenovo_history", LenovoHistoryPager.class.getName()},
                {"lenovo_trouble", LenovoTroubleShootPager.class.getName()},
                {"lenovo_discovery", MPSQAPager.class.getName()},
                {"news_more", MPSNewsPager.class.getName()},
                {"lenovo_visit", SuperCreateHtmlSeePager.class.getName()}};
        for (String[] tile : tiles) {
            AppDriver.click(main, tile[0]);
            Intent started = shadowOf(main).getNextStartedActivity();
            // The tile id serves as the failure message, so a wrong screen names its tile.
            assertEquals(tile[0], tile[1], started.getComponent().getClassName());
            if ("lenovo_visit".equals(tile[0])) {
                // Only the visit tile passes a page address, under html_url.
                assertEquals("https://support.example/", started.getStringExtra("html_url"));
            }
        }
    }

    @Test
    public void onlyARegionOfIndiaMarksTheUserAsIndian() throws Exception {
        mApp.logIn("learner", "Learn2024!");
        // Waits for the first fetch of attributes before reading the flag, which defaults to false
        // when absent.
        AppDriver.waitFor("the user's attributes", () -> called("GET v1 user/account/flat/201/ 200"));
        assertFalse(Preferences.getBoolean("user_is_india", false));

        // an admin moves the learner to India; the next start of the home tab sees it
        mStore.user("learner").getJSONArray("attributes").getJSONObject(0).put("text", "India");
        // Relaunches the app the way a returning user would: the token check, a short sleep, the
        // splash timer, then the main screen.
        Activity splash = mApp.launch();
        AppDriver.waitFor("the token check", () -> called("GET v1 user/login/token/ 200"));
        Thread.sleep(300);
        AppDriver.pass(3200);
        mApp.next(splash);
        // The flag can only change after the attributes are fetched a second time, so the wait
        // counts exact matches up to 2.
        AppDriver.waitFor("the user's attributes again", () -> mStore.calls.stream()
                .filter(c -> c.equals("GET v1 user/account/flat/201/ 200")).count() == 2);
        assertTrue(Preferences.getBoolean("user_is_india", false));
    }

    @Test
    public void theGameStartsWhenInstalledAndOtherwiseOpensItsDownloadPage() throws Exception {
        // plain HTTP goes through the stand-in's proxy, as the test JVM's setting would have it
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "8080");
        // The finally block clears both properties, so later tests in the same JVM do not send
        // plain HTTP through the proxy.
        try {
            Activity main = mApp.logIn("learner", "Learn2024!");
            AppDriver.click(main, "lenovo_game");
            // Without the game installed, the click fetches the download page first and then
            // starts a VIEW intent for the first address in game_downloads.
            AppDriver.waitFor("the download page", () -> shadowOf(main).peekNextStartedActivity() != null);
            Intent browse = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browse.getAction());
            assertEquals(mStore.table("game_downloads").getJSONObject(0).getString("address"),
                    browse.getDataString());
            assertTrue(called("GET http://203.0.113.10/download.html 200"));

            ComponentName game = new ComponentName("com.dce.lego", "com.dce.lego.MainActivity");
            ShadowPackageManager packages = shadowOf(main.getPackageManager());
            // Registering an activity with a launcher filter makes the package look installed, so
            // the second click starts it directly.
            packages.addActivityIfNotPresent(game);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addIntentFilterForActivity(game, launcher);
            AppDriver.click(main, "lenovo_game");
            Intent play = shadowOf(main).getNextStartedActivity();
            // The launch intent targets that activity and carries the user name as uid and a fixed
            // sender value.
            assertEquals(game, play.getComponent());
            assertEquals("learner", play.getStringExtra("uid"));
            assertEquals("gikoo", play.getStringExtra("sender"));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
