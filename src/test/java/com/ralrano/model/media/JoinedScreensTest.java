/*
 * Logs in as the admin before each test, then starts two screens directly with the extras their
 * callers would put in. Starting the video share screen shows the share dialog at once. Dismissing
 * that dialog leads to a started player activity that carries the same notice id. The light-app
 * record detail shows its title, and its preview button starts the page viewer with the record's
 * address.
 */
package com.ralrano.model.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.ralrano.AppDriver;
import com.ralrano.model.admin.create.SuperCreateHtmlSeePager;
import com.ralrano.model.admin.history.SuperRecordHtmlDetailPager;
import com.ralrano.views.SharedDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ralrano.core.share.ShareModel;
import standin.BackendServer;

/** Screens of the first commit that their hosts start with extras: the video share and the light-app detail. */
@RunWith(RobolectricTestRunner.class)
public class JoinedScreensTest {

    private final AppDriver mApp = new AppDriver();
    private Activity mMain;

    @Before
    public void logIn() throws Exception {
        BackendServer.start();
        // The main activity returned by the login is used as the context of the intents below.
        mMain = mApp.logIn("admin", "Admin2024!");
    }

    @Test
    public void sharingAVideoShowsTheShareDialogAndReturnsToThePlayer() throws Exception {
        ShareModel model = new ShareModel();
        model.setTitle("Safety basics");
        model.setDescription("Chapter 1");
        // The notice id is a string, and the test checks it is handed on unchanged to the player.
        Intent intent = new Intent(mMain, VideoSharePager.class)
                .putExtra("share_entity", model).putExtra("share_notice_id", "42")
                .putExtra("share_video_url", "https://lenovo-international.mlpplus.learnhub.example/media/v.mp4");
        Activity share = mApp.start(intent);
        // The dialog must already be showing after start, without any click.
        assertTrue(ShadowDialog.getLatestDialog() instanceof SharedDialog);

        // Dismissing the dialog is what moves the screen on; the short pause lets that follow-up
        // run before the started activity is read.
        ShadowDialog.getLatestDialog().dismiss();
        AppDriver.pass(100);
        Intent back = Shadows.shadowOf(share).getNextStartedActivity();
        // The share screen returns to the player by starting it anew.
        assertEquals(ActivityVideoPlayer.class.getName(), back.getComponent().getClassName());
        assertEquals("42", back.getStringExtra("share_notice_id"));
    }

    @Test
    public void aLightAppRecordShowsItsAddressAndPreviewsIt() throws Exception {
        Intent intent = new Intent(mMain, SuperRecordHtmlDetailPager.class)
                .putExtra("html_title", "Store map").putExtra("html_address", "https://support.example/map");
        Activity detail = mApp.start(intent);
        assertEquals("Store map", ((TextView) AppDriver.view(detail, "html_title_tv")).getText().toString());
        // The address shown on the detail is handed to the preview under a different key,
        // html_url.
        AppDriver.click(detail, "html_preview_btn");
        Intent preview = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(SuperCreateHtmlSeePager.class.getName(), preview.getComponent().getClassName());
        assertEquals("https://support.example/map", preview.getStringExtra("html_url"));
    }
}
