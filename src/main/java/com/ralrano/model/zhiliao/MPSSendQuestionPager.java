/*
 * Runs the question-asking flow as up to four step fragments stacked in one container, where only
 * one is visible and the others stay alive so their input is kept. onFragmentSwitch finds or
 * creates a step, hides the rest and records the current index, which the back key reads to step
 * back. The steps reach each other through the SendQuestionCallback methods here: the title,
 * selected experts and selected groups are read from the step fragments, and the description step
 * does the sending. A background request sets mMavenExisted and tells steps that already exist.
 * Gallery picks come back here, are resized, rotated and saved, then handed to the description
 * step.
 */
package com.ralrano.model.zhiliao;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.ThumbnailTools;
import com.ralrano.utils.VolleyRequestHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 提问 / 回答
 * <p>
 * Hosts the steps of asking a question, one at a time: 0 title (MPSSendQuestionFragment1), 1
 * description and pictures (…2), 2 experts (…3, only when experts exist), 3 groups (…4, only with
 * the "ask_selectorg_permisson" preference). The steps move on through
 * {@link #onFragmentSwitch(int)}; step 1 submits. With the extra "reply_mode" the screen answers
 * the question "reply_id" and shows only step 1. The extra "keywords" prefills the title.
 * <p>
 * The result is RESULT_OK once a question or an answer has been sent.
 */
public class MPSSendQuestionPager extends BaseActivity
        implements MPSSendQuestionFragment1.SendQuestionCallback {

    /**
     * Also passed to AppConfig.getRequestHelper in onCreate, so the helper used by this screen is
     * obtained under this name.
     */
    public static final String TAG = MPSSendQuestionPager.class.getSimpleName();

    /**
     * Request code of the gallery picker, which MPSSendQuestionFragment2 starts on this activity.
     */
    private static final int REQUEST_PICK_IMAGE = 0;

    /**
     * Longest side of the picture that is uploaded.
     */
    private static final int UPLOAD_IMAGE_SIZE = 1024;

    /**
     * The position of each tag is the step index, so this order must match the switch cases in
     * getStepFragment. The array length of 4 is also the upper bound that onFragmentSwitch checks.
     */
    private static final String[] FRAGMENT_TAGS = { MPSSendQuestionFragment1.TAG,
            MPSSendQuestionFragment2.TAG, MPSSendQuestionFragment3.TAG, MPSSendQuestionFragment4.TAG };

    private VolleyRequestHelper mRequestHelper;

    /**
     * The step fields are set only in getStepFragment, so each stays null until its step has been
     * shown once. Every callback that reads one checks for null first.
     */
    private MPSSendQuestionFragment1 mFragment1;
    private MPSSendQuestionFragment2 mFragment2;
    private MPSSendQuestionFragment3 mFragment3;
    private MPSSendQuestionFragment4 mFragment4;
    /**
     * Starts at -1 so the first switch, to step 0 or step 1, is never rejected as "already
     * current".
     */
    private int mCurrentIndex = -1;

    private boolean mReplyMode;
    private int mReplyId;
    private String mKeywords;
    /**
     * Stays false on a failed request, an empty results array, and always in reply mode, where
     * checkMavenExisted is not called.
     */
    private boolean mMavenExisted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_send_question_pager);

        mReplyMode = getIntent().getBooleanExtra("reply_mode", false);
        // Defaults to -1 when the extra is absent. It is passed unchanged to the description step.
        mReplyId = getIntent().getIntExtra("reply_id", -1);
        mKeywords = getIntent().getStringExtra("keywords");
        mRequestHelper = AppConfig.getRequestHelper(TAG);

        // Reply mode opens straight on the description step and skips the expert check.
        if (mReplyMode) {
            onFragmentSwitch(1);
        } else {
            onFragmentSwitch(0);
            checkMavenExisted();
        }
    }

    /**
     * Asks whether any expert exists; only then is the expert step offered.
     */
    private void checkMavenExisted() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response == null) {
                    return;
                }
                JSONArray jsonArr = response.optJSONArray("results");
                if (jsonArr != null && jsonArr.length() > 0) {
                    mMavenExisted = true;
                    // Steps created before the answer read false when they were created.
                    if (mFragment2 != null && mFragment2.getView() != null) {
                        mFragment2.changeMavenStatus();
                    }
                    if (mFragment4 != null) {
                        mFragment4.changeMavenStatus();
                    }
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors without a network response and any status other than 401 or 403 are
                // ignored, which leaves the flag false.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSSendQuestionPager.this);
                    }
                }
            }
        };
        // count=1 because only whether the results array is empty matters: one item is enough to
        // set the flag.
        mRequestHelper.getJSONObject4Get(AppConfig.getHostV2() + "social/plane/subject/?count=1",
                180000, true, success, error);
    }

    /**
     * The step's fragment, taken from the fragment manager (after a re-creation) or made and
     * added to the transaction.
     */
    private Fragment getStepFragment(int index, FragmentManager manager, FragmentTransaction ft) {
        // After the activity is re-created, the fragment manager restores steps under their tags,
        // so looking them up first avoids adding a second copy of a step.
        Fragment fragment = manager.findFragmentByTag(FRAGMENT_TAGS[index]);
        if (fragment == null) {
            // Only new fragments get arguments; restored ones keep what they had. Steps 2 and 3
            // get an empty bundle.
            Bundle args = new Bundle();
            switch (index) {
            case 0:
                fragment = new MPSSendQuestionFragment1();
                args.putString("keywords", mKeywords);
                break;
            case 1:
                fragment = new MPSSendQuestionFragment2();
                args.putBoolean("reply_mode", mReplyMode);
                args.putInt("reply_id", mReplyId);
                break;
            case 2:
                fragment = new MPSSendQuestionFragment3();
                break;
            // Any index above 2 makes the group step. onFragmentSwitch limits index to 0..3 before
            // it gets here.
            default:
                fragment = new MPSSendQuestionFragment4();
                break;
            }
            fragment.setArguments(args);
            ft.add(R.id.send_question_container, fragment, FRAGMENT_TAGS[index]);
        }
        // The field is set again even for a found fragment, so after re-creation it points at the
        // live instance and not at a stale one.
        switch (index) {
        case 0:
            mFragment1 = (MPSSendQuestionFragment1) fragment;
            break;
        case 1:
            mFragment2 = (MPSSendQuestionFragment2) fragment;
            break;
        case 2:
            mFragment3 = (MPSSendQuestionFragment3) fragment;
            break;
        default:
            mFragment4 = (MPSSendQuestionFragment4) fragment;
            break;
        }
        return fragment;
    }

    @Override
    public void onFragmentSwitch(int index) {
        // Out-of-range or repeated requests do nothing; for example, two onFragmentSwitch(1) calls
        // in a row commit only one transaction.
        if (index < 0 || index >= FRAGMENT_TAGS.length || index == mCurrentIndex) {
            return;
        }
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        // A step that was just added is not yet returned by findFragmentByTag because the
        // transaction is uncommitted. The identity check below also keeps a restored target from
        // being hidden.
        Fragment target = getStepFragment(index, manager, ft);
        // The other steps are only hidden, so what was typed or picked there is kept.
        for (String tag : FRAGMENT_TAGS) {
            Fragment other = manager.findFragmentByTag(tag);
            if (other != null && other != target) {
                ft.hide(other);
            }
        }
        ft.show(target);
        // commitAllowingStateLoss lets the switch go through even after the activity state has
        // been saved, instead of throwing IllegalStateException.
        ft.commitAllowingStateLoss();
        // Set after the commit. onBackPressed and the repeat check both depend on it.
        mCurrentIndex = index;
    }

    @Override
    public boolean isMavenExisted() {
        return mMavenExisted;
    }

    @Override
    public List<JSONObject> getSelectedMavens() {
        // Returns an empty list rather than null when the expert step was never opened, so the
        // sender can iterate the result directly.
        return mFragment3 != null ? mFragment3.getSelectedMavens() : new ArrayList<JSONObject>();
    }

    @Override
    public List<JSONObject> getSelectedGroups() {
        return mFragment4 != null ? mFragment4.getSelectedGroups() : new ArrayList<JSONObject>();
    }

    @Override
    public String getQuestionTitle() {
        // Null whenever the title step was never created, which is always the case in reply mode.
        return mFragment1 != null ? mFragment1.getQuestionTitle() : null;
    }

    @Override
    public void onSendCanceled() {
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_bottom_out_3s);
    }

    @Override
    public void onSendCompleted() {
        // Only a completed send sets RESULT_OK; onSendCanceled leaves the default result,
        // RESULT_CANCELED.
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_bottom_out_3s);
    }

    @Override
    public void submitQuestionOrReply() {
        // The description step holds the text and pictures and sends everything.
        if (mFragment2 != null) {
            // If the description step was never shown, nothing is sent.
            mFragment2.submitQuestionOrReply();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes one step back, the way each step's own back button does.
        if (mReplyMode || mCurrentIndex <= 0) {
            onSendCanceled();
        } else if (mCurrentIndex == 3) {
            // From the group step, back goes to the experts only when they exist; with no experts
            // it goes 3 to 1 and skips the hidden step 2.
            onFragmentSwitch(mMavenExisted ? 2 : 1);
        } else {
            // For example 2 to 1, or 1 to 0.
            onFragmentSwitch(mCurrentIndex - 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, empty results, and a pick that arrives before the description step
        // exists are all ignored.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null
                && mFragment2 != null) {
            String path = getImagePath(data.getData());
            // The toast covers both a Uri that cannot be resolved and a path whose file is gone.
            if (GeneralTools.isEmpty(path) || !new File(path).exists()) {
                GeneralTools.showToast(this, ralrano.core.R.string.mps_qa_pic_not_exist);
            } else {
                insertImage(path);
            }
        }
    }

    /**
     * File path of a picked picture: the path of a file Uri, or the DATA column of a media Uri.
     */
    private String getImagePath(Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file Uri already carries the path, so the media store is not queried.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = null;
        try {
            // For content Uris the DATA column is read. A provider without that column makes
            // getColumnIndexOrThrow throw, and the catch below turns this into a null path.
            cursor = getContentResolver().query(uri,
                    new String[] { MediaStore.Images.Media.DATA }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Puts the picture into the description. A reduced, upright copy is uploaded when it can be
     * saved (flag 1: the copy is deleted after the upload), otherwise the picked file itself.
     */
    private void insertImage(String path) {
        ThumbnailTools tools = ThumbnailTools.getInstance();
        // Requested within UPLOAD_IMAGE_SIZE on each side. A null result means the picture could
        // not be read, which gets the same toast as a missing file.
        Bitmap bitmap = tools.getImageThumbnail(path, UPLOAD_IMAGE_SIZE, UPLOAD_IMAGE_SIZE);
        if (bitmap == null) {
            GeneralTools.showToast(this, ralrano.core.R.string.mps_qa_pic_not_exist);
            return;
        }
        int degree = tools.getImageRoateDegree(path);
        // A degree of 0 means the picture is already upright, so no rotated copy is made.
        if (degree != 0) {
            bitmap = tools.rotateImage(degree, bitmap);
        }

        String uploadPath = path;
        int isThumbnail = 0;
        // The millisecond time keeps file names apart between picks.
        String savedPath = tools.saveBitmap(bitmap, "qa_" + System.currentTimeMillis() + ".jpg");
        // If saving fails, the original file is uploaded and flag 0 tells the description step not
        // to delete it afterwards.
        if (!GeneralTools.isEmpty(savedPath)) {
            uploadPath = savedPath;
            isThumbnail = 1;
        }

        // The picture in the text is a third of the screen wide.
        int showWidth = Math.max(1, GeneralTools.getScreenWidth(this) / 3);
        // The height keeps the aspect ratio: a 1024x768 bitmap at width 360 gives 768*360/1024 =
        // 270. Max(1, width) guards the division.
        int showHeight = Math.max(1, bitmap.getHeight() * showWidth / Math.max(1, bitmap.getWidth()));
        Bitmap shown = Bitmap.createScaledBitmap(bitmap, showWidth, showHeight, true);

        // The same uploadPath goes to both calls, which ties the picture in the text to its upload
        // entry.
        mFragment2.addNewSelectedImage(uploadPath, isThumbnail);
        mFragment2.insertIntoEditText(shown, uploadPath);
    }
}
