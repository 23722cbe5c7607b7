/*
 * Runs a two-step task editor whose second step is opened directly on a resend, with the resend
 * extras passed to it as fragment arguments. When the settings step opens, onOpenSettingStep
 * copies the first step's text, attachment URL and attachment type into fields, and the second
 * step reads them back through the getters. Every picker result arrives in onActivityResult and is
 * routed by request code to one of the two step fragments. A picked attachment first goes through
 * getUploadToken, which fetches an upload token. uploadAttachment then pushes the file with
 * QiNiuUploadHelper and hands the resulting URL to the first step.
 */
package com.ralrano.model.admin.create;

import android.content.Intent;
import android.os.Bundle;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.modules.SDCardChildBean;
import com.ralrano.modules.SuperMemberEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.QiNiuUploadHelper;
import com.ralrano.utils.ThumbnailTools.ThumbnailType;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSProgressDialog;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.EncryptUtil;

import java.util.List;

import org.json.JSONObject;

/**
 * 创建移动任务：第一步编辑任务说明和附件（SuperCreateMobileTaskFragment1），第二步设置并发布
 * （SuperCreateMobileTaskFragment2）。The steps start their pickers on this activity, so every
 * result comes back here; a picked attachment is uploaded here before the first step shows it.
 * A resend (extras "isReSend", "contentString", "coverUrlString", "res_url") opens the second
 * step directly; "is_student" marks a task created from the student side.
 */
public class SuperCreateMobileTaskPager extends SuperCreateStepPager {
    /**
     * Also passed to AppConfig.getRequestHelper as the tag of this activity's request helper.
     */
    public static final String TAG = SuperCreateMobileTaskPager.class.getSimpleName();

    // request code used by SuperCreateMobileTaskFragment1
    private static final int REQUEST_ATTACHMENT = 0;
    // request codes used by SuperCreateMobileTaskFragment2
    private static final int REQUEST_MEMBERS = 1;
    /**
     * These values must stay equal to the codes the steps start their pickers with, and must
     * differ from one another, because onActivityResult tells results apart by code alone.
     */
    private static final int REQUEST_TYPE = 2;
    private static final int REQUEST_CONDITIONS = 9;
    private static final int REQUEST_SENDTO_TYPE = 16;

    /**
     * Both fragments are created once in onCreate and handed to initSteps; onActivityResult calls
     * these same instances, so they must not be replaced later.
     */
    private SuperCreateMobileTaskFragment1 mContentFragment;
    private SuperCreateMobileTaskFragment2 mSettingFragment;

    /**
     * False when the "is_student" extra is absent.
     */
    private boolean mIsStudentEnd;

    // what the first step holds, taken when the second step is opened
    private String mContent;
    /**
     * These three keep their previous values, null at first, whenever the first step is not added
     * at the moment the settings step opens.
     */
    private String mAttachmentUrl;
    private ThumbnailType mAttachmentType;

    /**
     * The helper and both dialogs are created in onCreate, so nothing may use them before it has
     * run.
     */
    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mWaitDialog;
    private MPSProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_super_create_step_pager);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Cancelling the wait dialog cancels the helper's pending request, so the user can abandon
        // a token fetch while waiting.
        mWaitDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });
        // Used only while an attachment uploads; the upload callback sets its percent.
        mProgressDialog = new MPSProgressDialog(this, false, null);

        mIsStudentEnd = getIntent().getBooleanExtra("is_student", false);
        boolean isReSend = getIntent().getBooleanExtra("isReSend", false);

        mContentFragment = new SuperCreateMobileTaskFragment1();
        mSettingFragment = new SuperCreateMobileTaskFragment2();
        int startStepIndex = 0;
        // On a resend, the earlier task's text, cover URL and resource URL are passed to the
        // settings step as arguments, and the editor starts at step index 1; otherwise it starts
        // at 0. setArguments comes before initSteps because fragment arguments must be set before
        // the fragment is attached.
        if (isReSend) {
            Bundle args = new Bundle();
            args.putString("content_string", getIntent().getStringExtra("contentString"));
            args.putString("cover_string", getIntent().getStringExtra("coverUrlString"));
            args.putString("res_url", getIntent().getStringExtra("res_url"));
            args.putBoolean("is_resend", true);
            mSettingFragment.setArguments(args);
            startStepIndex = 1;
        }
        initSteps(mContentFragment, mSettingFragment, startStepIndex);
    }

    @Override
    protected void onDestroy() {
        // Any request still pending is cancelled before the activity goes away.
        mRequestHelper.cancelRequest();
        super.onDestroy();
    }

    /**
     * Opening the settings step (1) takes the text and attachment of the first step.
     */
    @Override
    protected void onOpenSettingStep() {
        // The isAdded check guards the getters, which read the first step's state.
        if (mContentFragment.isAdded()) {
            mContent = mContentFragment.getContent();
            mAttachmentUrl = mContentFragment.getAttachmentUrl();
            mAttachmentType = mContentFragment.getAttachmentType();
        }
    }

    /** 是否从学员端创建（学员端选择接收人的功能项不同）。 */
    public boolean isStudentEnd() {
        return mIsStudentEnd;
    }

    /** 任务说明。 */
    public String getContent() {
        return mContent;
    }

    /** 已上传附件的URL，没有附件时为null。 */
    public String getAttachmentUrl() {
        return mAttachmentUrl;
    }

    /** 附件类型（图片或视频）。 */
    public ThumbnailType getAttachmentType() {
        return mAttachmentType;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of requests started by a fragment itself are routed by the super call.
        super.onActivityResult(requestCode, resultCode, data);
        // ok is false for a cancelled picker or one that returned no Intent; in every case except
        // REQUEST_TYPE, that means nothing changes.
        boolean ok = resultCode == RESULT_OK && data != null;
        switch (requestCode) {
        case REQUEST_ATTACHMENT:
            if (ok) {
                List<SDCardChildBean> media = data.getParcelableArrayListExtra("selected_media");
                // Only the first selected item is uploaded. An empty or null list, or an item
                // without a real path, is dropped without a message.
                if (media != null && media.size() > 0 && !GeneralTools.isEmpty(media.get(0).getRealPath())) {
                    getUploadToken(media.get(0));
                }
            }
            break;
        case REQUEST_SENDTO_TYPE:
            if (ok) {
                // If "index" is missing, it defaults to 2.
                mSettingFragment.setSendToType(data.getIntExtra("index", 2));
            }
            break;
        case REQUEST_MEMBERS:
            if (ok) {
                // The list is null when the extra is absent; the select-all flag, count and filter
                // default to false, 0 and null.
                List<SuperMemberEntity> members = data.getParcelableArrayListExtra("selected_members");
                mSettingFragment.setSendToMembers(data.getBooleanExtra("is_select_all_mode", false),
                        data.getIntExtra("select_all_mode_count", 0),
                        data.getStringExtra("select_all_mode_filter"), members);
            }
            break;
        case REQUEST_TYPE:
            // Unlike the other cases, a cancelled or empty type pick still reaches the settings
            // step, as null.
            mSettingFragment.setTypeValue(ok ? parseJson(data.getStringExtra("json_obj")) : null);
            break;
        case REQUEST_CONDITIONS:
            // Conditions apply only when "auto_task" is non-empty; the description is passed as it
            // comes and may be null.
            if (ok && !GeneralTools.isEmpty(data.getStringExtra("auto_task"))) {
                mSettingFragment.setSendToConditions(data.getStringExtra("auto_task"),
                        data.getStringExtra("description"));
            }
            break;
        }
    }

    /**
     * 获取七牛上传凭证，然后上传选中的附件（SDCardChildBean type 0 图片，1 视频）。
     */
    private void getUploadToken(final SDCardChildBean media) {
        // The wait dialog is shown first, and both listeners dismiss it before doing anything
        // else.
        mWaitDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mWaitDialog.dismiss();
                // A null response or a missing "detail" object counts as failure. A missing token
                // inside detail becomes the empty string from optString and is still passed on to
                // the upload.
                if (response != null && response.optJSONObject("detail") != null) {
                    uploadAttachment(response.optJSONObject("detail").optString("token"), media);
                } else {
                    GeneralTools.showToast(SuperCreateMobileTaskPager.this, ralrano.core.R.string.super_get_upload_failed);
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mWaitDialog.dismiss();
                GeneralTools.showToast(SuperCreateMobileTaskPager.this, ralrano.core.R.string.super_get_upload_failed);
            }
        };
        // The token comes from a GET on util/uptoken/ under AppConfig.getHost().
        mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "util/uptoken/", 180000, true, success, error);
    }

    private void uploadAttachment(String token, SDCardChildBean media) {
        final String localPath = media.getRealPath();
        // Type 1 maps to Video and every other value maps to Image.
        final ThumbnailType type = media.getType() == 1 ? ThumbnailType.Video : ThumbnailType.Image;
        // The key is unique per upload and keeps the file's extension.
        int dot = localPath.lastIndexOf(".");
        String keyName = EncryptUtil.getMD5String(AppConfig.getToken() + System.currentTimeMillis())
                + (dot >= 0 ? localPath.substring(dot) : "");

        // The same dialog serves every upload, so it is reset to 0 of 100 each time.
        mProgressDialog.show();
        mProgressDialog.setMax(100);
        mProgressDialog.setProgress(0);
        mProgressDialog.setProgressTip("0%");
        QiNiuUploadHelper.getInstance().upload(localPath, keyName, token, new QiNiuUploadHelper.UploadCallback() {

            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int percent) {
                // The percent is shown as is against the max of 100, so 42 shows as "42%".
                mProgressDialog.setProgress(percent);
                mProgressDialog.setProgressTip(percent + "%");
            }

            @Override
            public void onCancelled() {
                // A cancelled upload closes the dialog without a message.
                mProgressDialog.dismiss();
            }

            @Override
            public void onError() {
                mProgressDialog.dismiss();
                GeneralTools.showToast(SuperCreateMobileTaskPager.this, ralrano.core.R.string.plantask_material_upload_failed);
            }

            @Override
            public void onCompletion(String refUrl) {
                mProgressDialog.dismiss();
                // Once the activity is finishing, the URL is dropped and the first step is left
                // untouched.
                if (isFinishing()) {
                    return;
                }
                if (!GeneralTools.isEmpty(refUrl)) {
                    // localPath and type were captured before the upload started, so the first
                    // step gets them together with the remote URL.
                    mContentFragment.setAttachment(refUrl, localPath, type);
                } else {
                    // An empty URL is reported the same way as an upload error.
                    GeneralTools.showToast(SuperCreateMobileTaskPager.this, ralrano.core.R.string.plantask_material_upload_failed);
                }
            }
        });
    }
}
