/*
 * A short-lived screen between two runs of the player. onCreate builds the ReportParams and the
 * share link for the notice and shows SharedDialog. When the dialog is dismissed for any reason,
 * backToPlayer starts ActivityVideoPlayer with this screen's extras unchanged and finishes.
 */
package com.ralrano.model.media;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.ralrano.app.BaseActivity;
import com.ralrano.model.admin.create.SuperCreateHtmlSeePager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.Preferences;
import com.ralrano.views.SharedDialog;

import ralrano.core.share.ReportParams;
import ralrano.core.share.ShareModel;

/**
 * Shares the video of a notice from the video player: shows the share dialog for "share_entity"
 * (reported against "share_notice_id" like the other notice shares) and, when the dialog closes,
 * opens the player again with the same extras, so the video resumes where it was left.
 */
public class VideoSharePager extends BaseActivity {

    private Bundle mBundle;
    private SharedDialog mShareDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBundle = getIntent().getExtras();
        // Without extras there is nothing to hand back to the player, so the screen just closes.
        if (mBundle == null) {
            finish();
            return;
        }
        ShareModel model = (ShareModel) mBundle.getSerializable("share_entity");
        // With no share data the player is reopened straight away.
        if (model == null) {
            backToPlayer();
            return;
        }
        String noticeId = mBundle.getString("share_notice_id");

        ReportParams reportParams = new ReportParams();
        reportParams.setReportUrl(AppConfig.getHost() + "social/sharenotice/");
        reportParams.setId(noticeId);
        // An empty token is sent when no "token" preference is stored.
        reportParams.setToken(Preferences.getString("token", ""));
        model.setShareLink(SharedDialog.getShareLinkUrl("notice", noticeId, model.getPic()));

        mShareDialog = new SharedDialog(this, model, reportParams, "notice", null,
                new SuperCreateHtmlSeePager.OnShareSuccessListener() {
                    @Override
                    public void onSuccess() {
                    }
                });
        // Closing the dialog, or sharing, returns to the video.
        mShareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                backToPlayer();
            }
        });
        mShareDialog.show();
    }

    private void backToPlayer() {
        // Prevents starting the player twice, e.g. when the dialog is dismissed after the screen
        // has already finished.
        if (isFinishing()) {
            return;
        }
        Intent intent = new Intent(this, ActivityVideoPlayer.class);
        intent.putExtras(mBundle);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (mShareDialog != null && mShareDialog.isShowing()) {
            // The dismiss listener is removed first so that closing the dialog during destruction
            // does not reopen the player.
            mShareDialog.setOnDismissListener(null);
            mShareDialog.dismiss();
        }
        super.onDestroy();
    }
}
