/*
 * Drives the second step of writing a question, or of writing a reply, where the user types a
 * description and places pictures inline in the text. A picture is inserted as an image span whose
 * underlying characters are its local path, and mImageSelectedList records each path with its
 * remote URL, which stays empty until the picture is uploaded. On submit, entries whose path no
 * longer appears in the text are pruned, and the remaining pending pictures are uploaded to Qiniu
 * one after another with a token fetched from the server. Each path in the text is then replaced
 * by an img tag, and the result is posted as a new question or a reply. The host activity must
 * implement SendQuestionCallback, which supplies the title, experts and groups and switches
 * between the pages of the flow.
 */
package com.ralrano.model.zhiliao;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.modules.LocalImageSelectEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.QiNiuUploadHelper;
import com.ralrano.utils.ThumbnailTools;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSProgressDialog;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.EncryptUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 新建问题输入描述和图片相关Fragment
 */
public class MPSSendQuestionFragment2 extends Fragment implements View.OnClickListener {

    /**
     * Also serves as the request tag passed to AppConfig.getRequestHelper in initViews.
     */
    public static final String TAG = MPSSendQuestionFragment2.class.getSimpleName();

    /**
     * Shown around the token request and the final post; cancelling it cancels the helper's
     * pending requests.
     */
    private MPSWaitDialog                   mDialog;                                        // 数据请求等待框
    private VolleyRequestHelper             mRequestHelper;                                 // volley请求助手
    /**
     * Set in onAttach from the host activity, which must implement this interface or attaching
     * fails.
     */
    private MPSSendQuestionFragment1.SendQuestionCallback mSendCallback;                    // 发送问题的接口回调
    private TextView                        mTitleLeftBtn;                                  // 标题栏左
    private TextView                        mTitleCenterText;                               // 标题栏名称
    private TextView                        mTitleRightBtn;                                 // 标题栏右侧
    private TextView                        mAddImageBtn;                                   // 添加图片按钮
    private EditText                        mInputEdit;                                     // 问题描述的输入
    /**
     * Read from the callback in onCreate and set to true by changeMavenStatus; it picks both the
     * right button's label and which page that button opens.
     */
    private boolean                         mMavenExisted;                                  // 是否选过专家
    /**
     * Read once from Preferences in initViews; submitQuestionOrReply reads the same preference
     * again rather than this field.
     */
    private boolean                         mSelectOrgPermisson;                            // 是否允许选择组织
    private InputMethodManager              mInputManager;                                  // 软键盘管理
    private MPSProgressDialog               mProgressDialog;                                // 进度提示
    /**
     * Kept in insertion order; an empty remote URL marks a picture not yet uploaded, and positions
     * in this list are what ImageBean.selectedIndex points to.
     */
    private List<LocalImageSelectEntity>    mImageSelectedList = new ArrayList<LocalImageSelectEntity>();       // 已选择好的图片集
    /**
     * Shared by the whole upload chain and reset only after a picture completes, so it counts
     * retries of the picture currently uploading.
     */
    private int                             mReUploadCount = 0;                             // 如果出错，重新上传次数
    /**
     * Reply mode comes from the "reply_mode" argument; it changes the title, the buttons and the
     * endpoint used.
     */
    private boolean                         mReplyMode = false;                             // 是否为回复的问题
    /**
     * The "reply_id" argument, sent as "plane" in a reply; -1 when absent.
     */
    private int                             mReply_id = -1;                                 // 回复问题的ID

    public MPSSendQuestionFragment2() {
    }

    /**
     * The cast happens before super.onAttach, so a host without SendQuestionCallback fails at once
     * with a ClassCastException that names the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        try {
            mSendCallback = (MPSSendQuestionFragment1.SendQuestionCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SendQuestionCallback");
        }
        super.onAttach(activity);
    }

    /**
     * onAttach runs before onCreate, so mSendCallback is already set when the expert flag is read
     * here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInputManager = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both arguments fall back to defaults when no bundle is given, which yields question mode
        // with reply id -1.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            mReplyMode = bundle.getBoolean("reply_mode", false);
            mReply_id = bundle.getInt("reply_id", -1);
        }
        if (mSendCallback != null) {
            mMavenExisted = mSendCallback.isMavenExisted();
        }
    }

    /**
     * Inflated with a null parent, so the root view is not attached here and the container's
     * layout params are not applied to it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v4_send_question_frg2, null);
    }

    /**
     * initViews looks controls up through getView(), which only returns the view after
     * onCreateView, so it has to run from here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    /**
     * 控件的初始化
     */
    protected void initViews() {
        // The helper is created before the wait dialog because the dialog's cancel listener calls
        // it.
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mProgressDialog = new MPSProgressDialog(this.getActivity(), false, null);
        mDialog = new MPSWaitDialog(this.getActivity(), ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });

        mTitleLeftBtn = (TextView) this.getView().findViewById(R.id.titlebar_left_btn);
        mTitleCenterText = (TextView) this.getView().findViewById(R.id.titlebar_center_text);
        mTitleRightBtn = (TextView) this.getView().findViewById(R.id.titlebar_right_btn);
        mSelectOrgPermisson = Preferences.getBoolean("ask_selectorg_permisson", false);
        // The label follows the same choice as onClick: submit in reply mode; otherwise "next"
        // when an expert is chosen or organization selection is allowed, and submit when neither
        // holds.
        if (mReplyMode) {
            mTitleRightBtn.setText(ralrano.core.R.string.mps_qa_input_submit);
        } else {
            if (mMavenExisted || mSelectOrgPermisson) {
                mTitleRightBtn.setText(ralrano.core.R.string.super_create_next);
            } else {
                mTitleRightBtn.setText(ralrano.core.R.string.mps_qa_input_submit);
            }
        }
        mAddImageBtn = (TextView) this.getView().findViewById(R.id.create_add_file_btn);
        mInputEdit = (EditText) this.getView().findViewById(R.id.create_input_edit);
        if (mReplyMode) { // 如果是回复问题
            mTitleCenterText.setText(ralrano.core.R.string.zhiliao_add_reply);
            mInputEdit.setHint("");
        }

        mTitleLeftBtn.setOnClickListener(this);
        mTitleRightBtn.setOnClickListener(this);
        mAddImageBtn.setOnClickListener(this);
    }

    /**
     * Runs on every resume, including the return from the gallery picker, so focus and the
     * keyboard come back each time.
     */
    @Override
    public void onResume() {
        super.onResume();
        showKeyboard();
    }

    /**
     * Public entry for marking an expert as chosen; it uses mTitleRightBtn, so it needs initViews
     * to have run first.
     */
    public void changeMavenStatus() {
        mMavenExisted = true;
        if (mReplyMode) {
            mTitleRightBtn.setText(ralrano.core.R.string.mps_qa_input_submit);
        } else {
            mTitleRightBtn.setText(ralrano.core.R.string.super_create_next);
        }
    }

    /**
     * 显示键盘
     */
    private void showKeyboard() {
        if (mInputEdit != null && mInputManager != null) {
            mInputEdit.requestFocus();
            // SHOW_FORCED keeps the keyboard up even when the input method would otherwise not
            // show it for this request.
            mInputManager.showSoftInput(mInputEdit, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * 隐藏键盘
     */
    private void hiddleKeyboard() {
        if (mInputEdit != null && mInputManager != null) {
            // Hides the keyboard by the edit text's window token; a flags value of 0 adds no
            // conditions.
            mInputManager.hideSoftInputFromWindow(mInputEdit.getWindowToken(), 0);
        }
    }

    /**
     * Taps that come too fast after the last one are dropped before any branch runs, so one tap
     * cannot submit or open the picker twice.
     */
    @Override
    public void onClick(View v) {
        if (GKUtils.isFastDoubleClick()) {
            return;
        }

        if (v == mTitleLeftBtn) {
            // In reply mode this fragment is the whole screen, so back closes the activity; in
            // question mode the host is asked to show page 0.
            if (mReplyMode) {
                this.getActivity().finish();
                this.getActivity().overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_bottom_out_3s);
            } else {
                if (mSendCallback != null) {
                    mSendCallback.onFragmentSwitch(0);
                }
            }
        } else if (v == mTitleRightBtn) {
            hiddleKeyboard();
            if (mReplyMode) {
                if (mSendCallback != null) {
                    mSendCallback.submitQuestionOrReply();
                }
            } else {
                // Page 2 is opened when an expert is already chosen, even if organizations may
                // also be picked; page 3 only when organization selection alone is allowed.
                if (mMavenExisted || mSelectOrgPermisson) {
                    if (mMavenExisted) {
                        if (mSendCallback != null) {
                            mSendCallback.onFragmentSwitch(2);
                        }
                    } else {
                        if (mSendCallback != null) {
                            mSendCallback.onFragmentSwitch(3);
                        }
                    }
                } else {
                    if (mSendCallback != null) {
                        mSendCallback.submitQuestionOrReply();
                    }
                }
            }
        } else if (v == mAddImageBtn) {
            // Counting also prunes entries whose path was deleted from the text, and it counts
            // only pictures not yet uploaded; 8 pending pictures shows the limit alert, while 7
            // opens the picker.
            List<ImageBean> list = caculateSelectedList();
            if (null != list && list.size() >= 8) {
                MPSAlert1BDialog.Builder tipdBuilder = new MPSAlert1BDialog.Builder(getActivity());
                tipdBuilder.setTitle(ralrano.core.R.string.dialog_general_title);
                tipdBuilder.setMessage(ralrano.core.R.string.super_course_pictures_max);
                tipdBuilder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
                tipdBuilder.create().show();
            } else {
                hiddleKeyboard();
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                // Started on the activity, so the result and request code 0 go to the activity's
                // onActivityResult, not to this fragment's.
                this.getActivity().startActivityForResult(intent, 0);
            }
        }
    }

    /**
     * 提交问题或者回复
     */
    public void submitQuestionOrReply() {
        // Pending pictures are uploaded first, after a 300 ms delay; without any, the request body
        // is built here. After the last upload in question mode, uploadImages calls this method
        // again, and since every entry then has a remote URL the list comes back empty and the
        // else branch posts.
        final List<ImageBean> list = caculateSelectedList();
        if (null != list && list.size() > 0) {
            // A Handler made with no Looper binds to the calling thread's looper, so this must be
            // called on a thread that has one, such as the main thread.
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getUploadImagesToken(list);
                }
            }, 300);
        } else {
            if (mReplyMode) {
                // A reply sends only the description, with picture paths already turned into img
                // tags, and the id of the question it answers.
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("content", getDescription());//问题描述
                params.put("plane", mReply_id);//平面问题id
                submitReply(params);
            } else {
                // Title is added only when a callback exists; content only when the description is
                // not empty.
                Map<String, Object> params = new HashMap<String, Object>();
                if (mSendCallback != null) {
                    params.put("title", mSendCallback.getQuestionTitle());//问题标题
                }
                if (!GeneralTools.isEmpty(getDescription())) {
                    params.put("content", getDescription());//问题描述
                }
                // Each chosen expert contributes optInt("id"), which gives 0 when the object has
                // no id; an empty array is left out of the body entirely.
                JSONArray mavens = new JSONArray();
                if (mSendCallback != null) {
                    List<JSONObject> selectedList = mSendCallback.getSelectedMavens();
                    if (selectedList != null && selectedList.size() > 0) {
                        for (JSONObject object : selectedList) {
                            mavens.put(object.optInt("id"));
                        }
                    }
                }
                if (mavens.length() > 0) { //设置了"可回答此问题的专家"列表
                    params.put("subjects", mavens);
                }

                // Groups are sent only under this preference, and like experts they are left out
                // when none are chosen.
                if (Preferences.getBoolean("ask_selectorg_permisson", false)) { //配置了问答可以选择组织的权限
                    JSONArray groups = new JSONArray();
                    if (mSendCallback != null) {
                        List<JSONObject> selectedGroups = mSendCallback.getSelectedGroups();
                        if (selectedGroups != null && selectedGroups.size() > 0) {
                            for (JSONObject object : selectedGroups) {
                                groups.put(object.optInt("id"));
                            }
                        }
                    }
                    if (groups.length() > 0) {
                        params.put("groups", groups);
                    }
                }

                submitQuestion(params);
            }
        }
    }

    /**
     * 将输入框中的图片地址替换成对应的网络地址并返回
     *
     * @return
     */
    private String getDescription() {
        // The find only tests whether a path is present; String.replace then swaps every
        // occurrence at once, so later matches only repeat a replace that changes nothing. For
        // example, text "Hi\n/p/a.jpg\n" with remote URL R becomes "Hi\n<img src=\"R\"
        // width=\"100%\"/>\n".
        String description = mInputEdit.getText().toString();
        if (mImageSelectedList != null && mImageSelectedList.size() > 0) {
            for (int i = 0; i < mImageSelectedList.size(); i++) {
                // Pattern.quote makes the path a literal, so dots or other regex characters in it
                // are not treated as pattern syntax.
                Pattern expression = Pattern.compile(Pattern.quote(mImageSelectedList.get(i).getLocalImageUrl()));
                Matcher map = expression.matcher(description);
                while (map.find()) {
                    description = description.replace(
                            mImageSelectedList.get(i).getLocalImageUrl(),
                            "<img src=\"" + mImageSelectedList.get(i).getRemoteImageUrl() + "\" width=\"100%\"/>");
                }
            }
        }
        return description;
    }

    /**
     * 添加新的图片到集合中
     *
     * @param localimageurl 本地图片路径
     */
    public void addNewSelectedImage(String localimageurl, int i) {
        // The int is kept as the thumbnail flag; a value of 1 means the local file is deleted
        // after upload, or when its path is removed from the text.
        LocalImageSelectEntity imgEntity = new LocalImageSelectEntity();
        imgEntity.setLocalImageUrl(localimageurl);
        imgEntity.setRemoteImageUrl(null);
        imgEntity.setIsThumbnail(i);
        mImageSelectedList.add(imgEntity);
    }

    /**
     * 向编辑框插入图片
     *
     * @param bitmap 本地图片Bitmap
     */
    public void insertIntoEditText(Bitmap bitmap, String localImagePath) {
        // The span covers the whole path, so the editor shows the bitmap while
        // getText().toString() still holds the path, which pruning and getDescription search for.
        SpannableString ss = new SpannableString(localImagePath);// 定义ImageSpan的文本对象  这里内容就是本地路径
        ImageSpan span = new ImageSpan(this.getActivity(), bitmap);// 建立ImageSpan对象，参数就是bitmap和替换内容
        ss.setSpan(span, 0, localImagePath.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 用ImageSpan对象替换图文
        Editable et = mInputEdit.getText();// 将该图片替换字符串semaker
        int start = mInputEdit.getSelectionStart();
        String addNextLine = "\n";
        // With existing text, the picture goes at the cursor between two newlines; in an empty
        // editor only a trailing newline is added. For example, cursor 5 in "hello" and a
        // 10-character path gives "\n" at 5, the path at 6 to 15 and "\n" at 16.
        if (et.length() > 0) {
            et.insert(start, addNextLine);
            et.insert((start + addNextLine.length()), ss);// 将该图片替换semaker内容
            et.insert((start + addNextLine.length() + ss.length()), addNextLine);
            mInputEdit.setText(et);// 重新编辑替换后文本对象
            // The cursor is moved to the end of the whole text, not to just after the inserted
            // picture.
            mInputEdit.setSelection(mInputEdit.length());
        } else {
            et.insert(start, ss);// 将该图片替换semaker内容
            et.insert(start + ss.length(), addNextLine);
            mInputEdit.setText(et);// 重新编辑替换后文本对象
            mInputEdit.setSelection(mInputEdit.length());
        }
    }

    /**
     * 根据已选图片集合和编辑框，获取还未提交到服务器的图片数据
     *
     * @return
     */
    private List<ImageBean> caculateSelectedList() {
        // Runs in three passes: mark entries whose path is gone from the text and delete their
        // thumbnail files, remove those entries, then list the ones without a remote URL. Any
        // exception is printed and the list built so far is returned.
        String content = mInputEdit.getText().toString();//问题描述
        List<ImageBean> rslt = new ArrayList<ImageBean>();
        try {
            if (mImageSelectedList != null) {
                List<Integer> indexs = new ArrayList<Integer>();
                for (int i = 0; i < mImageSelectedList.size(); i++) {
                    // The local path is quoted as a literal pattern and searched in the text.
                    // Entries whose path is no longer found are treated as deleted by the user.
                    Pattern expression = Pattern.compile(Pattern.quote(mImageSelectedList.get(i).getLocalImageUrl()));
                    Matcher map = expression.matcher(content);
                    if (!map.find()) {
                        indexs.add(i);
                        String path = mImageSelectedList.get(i).getLocalImageUrl();
                        if (mImageSelectedList.get(i).getIsThumbnail() == 1) {
                            ThumbnailTools.getInstance().deleteFile(path);
                        }
                    }
                }

                // 删除输入框中无对应路径的item，从后往前删以免下标错位
                for (int j = indexs.size() - 1; j >= 0; j--) {
                    // intValue() makes this call remove(int) by position; passing the Integer
                    // would call remove(Object) and look for an equal element.
                    mImageSelectedList.remove(indexs.get(j).intValue());
                }

                // ImageBean keeps the position in the pruned list; upload completion writes the
                // remote URL back at that position, so the list must not be pruned or reordered
                // while the uploads run.
                for (int i = 0; i < mImageSelectedList.size(); i++) {
                    LocalImageSelectEntity entity = mImageSelectedList.get(i);
                    // Pictures already uploaded are skipped, so a submit after a partial failure
                    // uploads only the ones still pending.
                    if (GeneralTools.isEmpty(entity.getRemoteImageUrl())) {
                        ImageBean bean = new ImageBean(i, entity.getLocalImageUrl());
                        rslt.add(bean);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rslt;
    }

    /**
     * 批量上传Get服务器返回的新建课程图片七牛上传token的回调数据
     *
     * @param images
     */
    private void getUploadImagesToken(final List<ImageBean> images) {
        // The wait dialog covers the token request and is dismissed on either outcome before
        // anything else is shown.
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                if (response != null && response.optJSONObject("detail") != null) {
                    // The token comes from "detail"."token"; a response without "detail" shows the
                    // failure toast and uploads nothing.
                    String token = response.optJSONObject("detail").optString("token");
                    mProgressDialog.show();
                    // Each picture gets 100 progress units, so 3 pictures give a maximum of 300
                    // and a first tip of "0% [1/3]".
                    mProgressDialog.setMax(images.size() * 100);
                    mProgressDialog.setProgress(0);
                    mProgressDialog.setProgressTip("0%" + " [" + "1/" + images.size() + "]");
                    uploadImages(token, images, 0);
                } else {
                    GeneralTools.showToast(MPSSendQuestionFragment2.this.getActivity(), ralrano.core.R.string.super_get_upload_failed);
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                GeneralTools.showToast(MPSSendQuestionFragment2.this.getActivity(), ralrano.core.R.string.super_get_upload_failed);
            }
        };
        // A GET to util/uptoken/ on the configured host, with the same 180000 value passed as for
        // the posts.
        mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "util/uptoken/", 180000, true, success, error);
    }

    /**
     * 批量上传新建课程图片
     *
     * @param token
     * @param images
     * @param index
     */
    private void uploadImages(final String token, final List<ImageBean> images, final int index) {
        // index points into the pending list, while selectedIndex points into mImageSelectedList;
        // the pictures are uploaded in order, each started from the previous one's completion.
        final int selectedIndex = images.get(index).getSelectedIndex();
        String localPath = images.get(index).getLocalPath();
        // The key is the MD5 of the session token, the current time and the position in this upload
        // batch, followed by the file's extension taken from the last dot. For example, a path ending
        // ".jpg" at index 2 gives MD5(token + time + "2") + ".jpg". A path with no dot makes
        // lastIndexOf return -1, and substring then throws.
        String keyName = EncryptUtil.getMD5String(AppConfig.getToken() + System.currentTimeMillis() + index) + localPath.substring(localPath.lastIndexOf("."));  // 生成MD5串作为七牛的key值
        QiNiuUploadHelper uploadHelper = QiNiuUploadHelper.getInstance();
        uploadHelper.upload(localPath, keyName, token, new QiNiuUploadHelper.UploadCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int value) {
                // The units of the pictures already done are added to this picture's value, so
                // with 3 pictures, index 1 and value 50, progress is 150 and the tip reads "50%
                // [2/3]".
                int progress = value + index * 100;
                mProgressDialog.setProgress(progress);
                int totalProgressPercent = Math.round(100.0f * (progress * 1.0f) / (images.size() * 100));
                mProgressDialog.setProgressTip(totalProgressPercent + "% [" + (index + 1) + "/" + images.size() + "]");
            }

            @Override
            public void onError() {
                // The same picture is sent again with a new key until the counter reaches 2; after
                // that a toast shows, the progress closes and the chain stops, with the remaining
                // entries still pending.
                if (mReUploadCount < 2) { // 自动重传两次
                    mReUploadCount++;
                    uploadImages(token, images, index);
                } else {
                    GeneralTools.showToast(MPSSendQuestionFragment2.this.getActivity(), ralrano.core.R.string.super_pic_upload_error);
                    mProgressDialog.dismiss();
                }
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onCompletion(String remoteUrl) {
                // The remote URL is stored before moving on, so getDescription can replace this
                // picture's path once the chain ends.
                LocalImageSelectEntity entity = mImageSelectedList.get(selectedIndex);
                entity.setRemoteImageUrl(remoteUrl);
                if (entity.getIsThumbnail() == 1) { // 删除已上传的图片文件
                    ThumbnailTools.getInstance().deleteFile(entity.getLocalImageUrl());
                }
                // The retry counter is reset only here, after a picture completes, so the next
                // picture starts with its full retries.
                if (index < images.size() - 1) {
                    int nextIdx = index + 1;
                    mReUploadCount = 0; // 重置出错次数
                    uploadImages(token, images, nextIdx);
                } else {
                    mProgressDialog.dismiss();
                    // Reply mode posts directly; question mode goes back through
                    // submitQuestionOrReply so the title, experts and groups are collected as
                    // well.
                    if (mReplyMode) {
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("content", getDescription());//问题描述
                        params.put("plane", mReply_id);//平面问题id
                        submitReply(params);
                    } else {
                        // Every picture is up now, so this sends the question as without
                        // pictures, with its experts and groups.
                        submitQuestionOrReply();
                    }
                }
            }
        });
    }

    /**
     * 发送回复请求
     */
    private void submitReply(final Map<String, Object> params) {
        // Posts the JSON body to social/plane/discuss/ on the V2 host. A "40201" code in a success
        // response shows an input-error alert and keeps the screen open; any other response counts
        // as success.
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                if (response != null) {
                    String code = response.optString("code");
                    if ("40201".equals(code)) {
                        MPSAlert1BDialog.Builder infoBuilder = new MPSAlert1BDialog.Builder(
                                MPSSendQuestionFragment2.this.getActivity());
                        infoBuilder.setTitle(ralrano.core.R.string.dialog_general_title);
                        infoBuilder.setMessage(ralrano.core.R.string.send_question_input_error2);
                        infoBuilder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
                        infoBuilder.create().show();
                        return;
                    }
                }
                showDialogWhenReplySubmitSuccessed();
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    // A 401 or 403 hands over to the token-expired flow and skips the retry
                    // dialog; other failures, and errors with no network response, show it.
                    if (statusCode == 401 || statusCode == 403) { // 当token过期时，重新登录
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSSendQuestionFragment2.this.getActivity());
                        return;
                    }
                }
                showDialogWhenReplySubmitFailed(params);
            }
        };
        String url = AppConfig.getHostV2() + "social/plane/discuss/";
        mRequestHelper.getJSONObject4PostWithJsonParam(url, params, 180000, true, success, error);
    }

    /**
     * 回复问题成功
     */
    private void showDialogWhenReplySubmitSuccessed() {
        // Confirming sets RESULT_OK before finishing, so the activity that opened this screen can
        // tell that a reply was posted.
        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(this.getActivity());
        builder.setTitle(ralrano.core.R.string.dialog_general_title);
        builder.setMessage(ralrano.core.R.string.mps_reply_question_success);
        builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dlg) {
                getActivity().setResult(Activity.RESULT_OK);
                dlg.dismiss();
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_bottom_out_3s);
            }
        });
        builder.create().show();
    }

    /**
     * 回复问题失败
     */
    private void showDialogWhenReplySubmitFailed(final Map<String, Object> params) {
        // Retrying resends the same params map, which already holds the uploaded picture URLs, so
        // no upload is repeated.
        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this.getActivity());
        builder.setTitle(ralrano.core.R.string.dialog_general_title);
        builder.setMessage(ralrano.core.R.string.mps_reply_question_failed);
        builder.setOnPositiveClickListener(ralrano.core.R.string.mps_send_question_again, new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
                submitReply(params);
            }
        });
        builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
        builder.create().show();
    }

    /**
     * 发送新建问题请求
     */
    private void submitQuestion(final Map<String, Object> params) {
        // Mirrors submitReply, but posts to social/plane/ and reports success through the host
        // callback.
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                if (response != null) {
                    String code = response.optString("code");
                    if ("40201".equals(code)) {
                        MPSAlert1BDialog.Builder infoBuilder = new MPSAlert1BDialog.Builder(
                                MPSSendQuestionFragment2.this.getActivity());
                        infoBuilder.setTitle(ralrano.core.R.string.dialog_general_title);
                        infoBuilder.setMessage(ralrano.core.R.string.send_question_input_error2);
                        infoBuilder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
                        infoBuilder.create().show();
                        return;
                    }
                }
                showDialogWhenQuesSubmitSuccessed();
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) { // 当token过期时，重新登录
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSSendQuestionFragment2.this.getActivity());
                        return;
                    }
                }
                showDialogWhenQuesSubmitFailed(params);
            }
        };
        String url = AppConfig.getHostV2() + "social/plane/";
        mRequestHelper.getJSONObject4PostWithJsonParam(url, params, 180000, true, success, error);
    }

    /**
     * 提交问题成功
     */
    private void showDialogWhenQuesSubmitSuccessed() {
        // Confirming dismisses the dialog and calls onSendCompleted on the host; this fragment
        // does not close anything itself.
        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(this.getActivity());
        builder.setTitle(ralrano.core.R.string.dialog_general_title);
        builder.setMessage(ralrano.core.R.string.mps_send_question_success);
        builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dlg) {
                dlg.dismiss();
                if (mSendCallback != null) {
                    mSendCallback.onSendCompleted();
                }
            }
        });
        builder.create().show();
    }

    /**
     * 提交问题失败
     */
    private void showDialogWhenQuesSubmitFailed(final Map<String, Object> params) {
        // The retry button posts the same params again, while cancel only closes the dialog and
        // keeps the entered text.
        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this.getActivity());
        builder.setTitle(ralrano.core.R.string.dialog_general_title);
        builder.setMessage(ralrano.core.R.string.mps_send_question_failed);
        builder.setOnPositiveClickListener(ralrano.core.R.string.mps_send_question_again, new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
                submitQuestion(params);
            }
        });
        builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
        builder.create().show();
    }

    /**
     * Pairs one pending picture's local path with its position in mImageSelectedList, so the
     * upload chain knows which entry receives the remote URL.
     */
    class ImageBean {
        private int selectedIndex;
        private String localPath;

        public ImageBean(int selectedIndex, String localPath) {
            this.selectedIndex = selectedIndex;
            this.localPath = localPath;
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        public String getLocalPath() {
            return localPath;
        }
    }
}
