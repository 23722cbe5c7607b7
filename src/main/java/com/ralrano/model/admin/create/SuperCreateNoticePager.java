/*
 * Runs a two-step notice editor: both step fragments go to initSteps starting at step 0.
 * onOpenSettingStep copies the first step's content into mContent, and the second step reads it
 * through getContent. onActivityResult routes picker results by request code, and settings results
 * go straight to the second step. A picked picture is resolved to a file path, copied at a reduced
 * size off the main thread by InsertPictureTask, and then added both to the first step's image
 * list and into its text.
 */
package com.ralrano.model.admin.create;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.modules.SuperMemberEntity;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.ThumbnailTools;

import ralrano.core.component.MPSWaitDialog;

import java.io.File;
import java.util.List;

/**
 * 创建公告：第一步编辑图文内容（SuperCreateNoticeFragment1），第二步设置并发布
 * （SuperCreateNoticeFragment2）。The steps start their pickers on this activity, so every result
 * comes back here and is handed to the step that asked for it.
 */
public class SuperCreateNoticePager extends SuperCreateStepPager {
    public static final String TAG = SuperCreateNoticePager.class.getSimpleName();

    // request code used by SuperCreateNoticeFragment1
    private static final int REQUEST_PICTURE = 0;
    // request codes used by SuperCreateNoticeFragment2
    private static final int REQUEST_MEMBERS = 1;
    /**
     * Each code must match the one its step starts a picker with, and no two may be equal, because
     * results are routed by code alone.
     */
    private static final int REQUEST_TYPE = 2;
    private static final int REQUEST_CONDITIONS = 9;
    private static final int REQUEST_SENDTO_TYPE = 16;

    /** Longest side of the copy of a picked picture that is uploaded. */
    private static final int UPLOAD_IMAGE_SIZE = 1280;

    private SuperCreateNoticeFragment1 mContentFragment;
    private SuperCreateNoticeFragment2 mSettingFragment;

    private MPSWaitDialog mWaitDialog;

    /** The notice text with its images as img tags, taken when the second step is opened. */
    private String mContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_super_create_step_pager);
        // The dialog only covers InsertPictureTask, so no cancel listener is given.
        mWaitDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, false, null);

        mContentFragment = new SuperCreateNoticeFragment1();
        mSettingFragment = new SuperCreateNoticeFragment2(false);
        initSteps(mContentFragment, mSettingFragment, 0);
    }

    /**
     * Opening the settings step (1) takes the notice content, whose images have all been uploaded
     * by then.
     */
    @Override
    protected void onOpenSettingStep() {
        mContent = mContentFragment.getNoticeContent();
    }

    /**
     * 公告内容（HTML，图片为img标签），在进入第二步时取得。
     */
    public String getContent() {
        return mContent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of requests started by a fragment itself are routed by the super call.
        super.onActivityResult(requestCode, resultCode, data);
        boolean ok = resultCode == RESULT_OK && data != null;
        switch (requestCode) {
        case REQUEST_PICTURE:
            // A result without a content uri is ignored; each accepted pick starts its own
            // InsertPictureTask.
            if (ok && data.getData() != null) {
                new InsertPictureTask(data.getData()).execute();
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
                // The list is null when the extra is absent; the other extras default to false, 0
                // and null.
                List<SuperMemberEntity> members = data.getParcelableArrayListExtra("selected_members");
                mSettingFragment.setSendToMembers(data.getBooleanExtra("is_select_all_mode", false),
                        data.getIntExtra("select_all_mode_count", 0),
                        data.getStringExtra("select_all_mode_filter"), members);
            }
            break;
        case REQUEST_TYPE:
            // A cancelled or empty type pick still reaches the settings step, as null.
            mSettingFragment.setTypeValue(ok ? parseJson(data.getStringExtra("json_obj")) : null);
            break;
        case REQUEST_CONDITIONS:
            // Conditions apply only when "auto_task" is non-empty.
            if (ok && !GeneralTools.isEmpty(data.getStringExtra("auto_task"))) {
                mSettingFragment.setSendToConditions(data.getStringExtra("auto_task"),
                        data.getStringExtra("description"));
            }
            break;
        }
    }

    /**
     * Path of a picked picture: the file itself for a file uri, else the media store's DATA
     * column; null when it cannot be found.
     */
    private String getPicturePath(Uri uri) {
        // A file uri already carries the path, so no query is needed.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = null;
        try {
            // Only the DATA column of the first row is read. Any exception, including a missing
            // column from getColumnIndexOrThrow, is logged and leaves path null.
            cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA },
                    null, null, null);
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
     * Puts a picked picture into the notice text. A turned and scaled-down copy is saved as a
     * thumbnail file: that copy is what gets uploaded, and the first step deletes it when the
     * picture is removed or uploaded. If no copy can be saved, the original file is used.
     */
    class InsertPictureTask extends AsyncTask<Void, Void, Boolean> {
        private Uri mUri;
        private String mPath;
        /**
         * 1 when mPath is the saved copy, 0 when it is the original file; the value is passed on
         * to addNewSelectedImage.
         */
        private int mIsThumbnail;
        private Bitmap mShowBitmap;
        /**
         * Set on the main thread in onPreExecute, before doInBackground reads it.
         */
        private int mShowWidth;

        InsertPictureTask(Uri uri) {
            mUri = uri;
        }

        @Override
        protected void onPreExecute() {
            mWaitDialog.show();
            // Shown in the text at no more than half the screen width.
            mShowWidth = GeneralTools.getScreenWidth(SuperCreateNoticePager.this) / 2;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A missing path, or a path whose file no longer exists, fails the task, and
            // onPostExecute then shows the not-exist message.
            String realPath = getPicturePath(mUri);
            if (GeneralTools.isEmpty(realPath) || !new File(realPath).exists()) {
                return false;
            }
            ThumbnailTools tools = ThumbnailTools.getInstance();
            // The upload copy is decoded within 1280 on each side before it is rotated; if
            // decoding fails, the task ends.
            Bitmap upload = tools.getImageThumbnail(realPath, UPLOAD_IMAGE_SIZE, UPLOAD_IMAGE_SIZE);
            if (upload == null) {
                return false;
            }
            // The copy is turned by the degree read from the original file's path, then saved
            // under a name made from the current milliseconds.
            upload = tools.rotateImage(tools.getImageRoateDegree(realPath), upload);
            String thumbPath = tools.saveBitmap(upload, System.currentTimeMillis() + ".jpg");
            if (!GeneralTools.isEmpty(thumbPath)) {
                mPath = thumbPath;
                mIsThumbnail = 1;
            } else {
                mPath = realPath;
                mIsThumbnail = 0;
            }
            // The preview is decoded from whichever file will be uploaded, within half the screen
            // width on each side. If that decode fails, the task fails even though mPath is
            // already set.
            mShowBitmap = tools.getImageThumbnail(mPath, mShowWidth, mShowWidth);
            return mShowBitmap != null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mWaitDialog.dismiss();
            // The dialog is dismissed before the finishing check, so it never outlives the task.
            if (isFinishing()) {
                return;
            }
            if (result) {
                // The image is recorded before it is inserted, and both calls use the same path,
                // so the text and the image list refer to one file.
                mContentFragment.addNewSelectedImage(mPath, mIsThumbnail);
                mContentFragment.insertIntoEditText(mShowBitmap, mPath);
            } else {
                GeneralTools.showToast(SuperCreateNoticePager.this, ralrano.core.R.string.mps_qa_pic_not_exist);
            }
        }
    }
}
