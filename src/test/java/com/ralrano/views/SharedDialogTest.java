/*
 * Opens a news article, shares it through SharedDialog once to WeChat and once to Moments, and
 * checks each tap against the store. share() records how many share_notices rows exist, opens the
 * sheet, taps one platform and returns the row the tap added. The test then checks that row's
 * user, article, content type and platform, and that the article's share_num and the learner's
 * points both grew by two shares' worth.
 */
package com.ralrano.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.ralrano.AppDriver;
import com.ralrano.model.news.MPSNewsDetailPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.BackendServer;
import standin.Store;

/** Sharing a news article to WeChat and Moments, reported to the server. */
@RunWith(RobolectricTestRunner.class)
public class SharedDialogTest {

    private Store mStore;
    private final AppDriver mApp = new AppDriver();

    @Before
    public void startServer() throws Exception {
        mStore = BackendServer.start();
    }

    /**
     * Adds up the point values of rows whose user is "101"; rows with another or no user add 0, so
     * rows (101, 5), (102, 3), (101, 2) give 7.
     */
    private int learnerPoints() throws Exception {
        int sum = 0;
        JSONArray points = mStore.table("points");
        for (int i = 0; i < points.length(); i++) {
            sum += "101".equals(points.getJSONObject(i).optString("user")) ? points.getJSONObject(i).optInt("point") : 0;
        }
        return sum;
    }

    /** Opens the share sheet of the article and taps one platform; returns the stored report. */
    private JSONObject share(Activity article, int platform) throws Exception {
        // The old row count is also the index of the first row this share adds.
        int reports = mStore.table("share_notices").length();
        AppDriver.click(article, "news_share_btn");
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof SharedDialog);
        assertEquals("ThinkPad X1 Carbon: the new generation",
                ((TextView) sheet.findViewById(ralrano.core.R.id.shareTitle)).getText().toString());
        AppDriver.pass(600);
        // platform is the id of a button in the sheet, so the same helper covers every target.
        sheet.findViewById(platform).performClick();
        AppDriver.waitFor("the share report", () -> mStore.table("share_notices").length() > reports);
        // The sheet must close once a platform has been chosen.
        assertFalse(sheet.isShowing());
        return mStore.table("share_notices").getJSONObject(reports);
    }

    @Test
    public void sharingAnArticleIsReportedCountedAndRewarded() throws Exception {
        Activity main = mApp.logIn("learner", "Learn2024!");
        JSONObject news = mStore.find("news", "id", 401);
        // Baselines taken before any share, so the last checks measure only the two shares made
        // here.
        int shares = news.getInt("share_num");
        int points = learnerPoints();
        Activity article = mApp.start(new Intent(main, MPSNewsDetailPager.class).putExtra("news_id", 401));
        // The title filling in shows the article has loaded before the share button is used.
        AppDriver.waitFor("the article",
                () -> ((TextView) AppDriver.view(article, "news_title")).getText().length() > 0);

        JSONObject wechat = share(article, ralrano.core.R.id.shareToWeixin);
        assertEquals("101", wechat.getString("user"));
        assertEquals("401", wechat.getString("object_id"));
        assertEquals("news", wechat.getString("content_type"));
        assertEquals(SharedDialog.Platform.TENCENT_WEIXIN, wechat.getInt("platform"));

        JSONObject moments = share(article, ralrano.core.R.id.shareToWeixinCircle);
        assertEquals(SharedDialog.Platform.WEIXIN_CIRCLE, moments.getInt("platform"));
        // One share per platform makes two, so share_num grows by 2.
        assertEquals(shares + 2, news.getInt("share_num"));
        // The learner earns the usersharenews rule's points once per share: with a rule worth 5,
        // the total grows by 10.
        assertEquals(points + 2 * mStore.find("point_rules", "source", "usersharenews").getInt("point"), learnerPoints());
    }
}
