/*
 * Collects a web address, an optional description and an optional square icon for a page being
 * created or a tool being edited; the host activity and the arguments decide which mode applies.
 * onCreate reads the edit arguments, initViews wires the views and prefills from the clipboard or
 * the edit JSON, and onClick routes each tap to navigation, preview or icon picking. An icon
 * passes through camera or gallery, then a crop activity, then local resizing and rotation, then
 * an upload-token request and a storage upload whose returned URL lands in mIconUrl. The host
 * reads results back through getUrlAddress, getDescription and getIconUrl.
 */
package com.ralrano.model.admin.create;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.modules.SuperMatrialEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.persistence.Constants;
import com.ralrano.utils.AlertHelper;
import com.ralrano.utils.GKImageUtils;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.QiNiuUploadHelper;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSCustom1BDialog;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.imgresizer.ImageResizer;
import ralrano.core.imgresizer.opers.ResizeMode;
import ralrano.core.utils.EncryptUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One listener serves the title bar, the form and the chooser dialog's buttons; onClick tells them
 * apart by comparing the clicked view reference against each field.
 */
public class SuperCreateHtmlFragment1 extends Fragment implements View.OnClickListener {

    public static final String TAG = SuperCreateHtmlFragment1.class
            .getSimpleName();

    /**
     * MIME type shared by the gallery pick request and the crop request.
     */
    private final String IMAGE_UNSPECIFIED = "image/*";

    private TextView mTitleLeftBtn;
    private TextView mTitleCenterTitle;
    private TextView mTitleRightBtn;
    private TextView mIconTipText;
    private TextView mSelectMatrialBtn;

    private Button mFromGallery;
    private Button mFromCamera;
    private View mImageChoseView;

    private Button mPreviewBtn;
    private EditText mUrlEdit;
    private EditText mUrlDescrip;
    private ImageView mUrlResetBtn;
    /**
     * Remote icon URL, empty until the edit JSON supplies one or an upload completes; public, and
     * also returned by getIconUrl.
     */
    public String mIconUrl = "";
    private ImageView mIcon;
    private RelativeLayout mIconLayout;
    private RelativeLayout mDescripLayout;

    private InputMethodManager mInputManager;
    private ClipboardManager mClipManager;

    /**
     * Camera output location, set just before the capture intent and read back when the TYPE_IMAGE
     * result arrives, so it must survive between the two calls.
     */
    private Uri mImageUri;

    /**
     * Picked material; when its JSON "url" equals the current address, the right title button
     * returns this entity instead of the address.
     */
    private SuperMatrialEntity mMatrialEntity;
    private VolleyRequestHelper mRequestHelper;
    /**
     * True only when the arguments carry "html_tool_edit"; mToolEditObj then holds the parsed
     * "html_tool_json", or stays null if parsing failed.
     */
    private boolean mIsToolEdit;
    private JSONObject mToolEditObj;
    /**
     * Wait dialog shown during icon upload; cancelling it cancels the helper's pending request.
     */
    private MPSWaitDialog mDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInputManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Edit mode is settled here, before any view exists, so initViews can choose titles and
        // prefill. A missing bundle leaves creation mode; bad JSON is only logged and leaves
        // mToolEditObj null, so initViews skips prefilling.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mIsToolEdit = bundle.getBoolean(
                    "html_tool_edit", false);
            if (mIsToolEdit) {
                String editJson = bundle
                        .getString("html_tool_json");
                try {
                    mToolEditObj = new JSONObject(editJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v4_super_create_html_frg1, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews relies on getView(), which only returns the inflated layout after onCreateView
        // has returned, so it runs here and not in onCreate.
        initViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keyboard and chooser dialog are closed on pause so neither stays over another screen;
        // mCustomDialog is null until showChoseDialog first runs, hence the check.
        mInputManager.hideSoftInputFromWindow(mUrlEdit.getWindowToken(), 0);
        if (null != mCustomDialog && mCustomDialog.isShowing()) {
            mCustomDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume focuses the address field and forces the keyboard open so typing can start
        // at once.
        mUrlEdit.requestFocus();
        mInputManager.showSoftInput(mUrlEdit, InputMethodManager.SHOW_FORCED);
    }

    protected void initViews() {
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {

                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });
        mClipManager = (ClipboardManager) getActivity().getSystemService(
                Context.CLIPBOARD_SERVICE);

        mTitleLeftBtn = (TextView) getView().findViewById(
                R.id.titlebar_left_btn);
        mTitleCenterTitle = (TextView) getView().findViewById(
                R.id.titlebar_center_title);
        mTitleRightBtn = (TextView) getView().findViewById(
                R.id.titlebar_right_btn);
        mIconTipText = (TextView)getView().findViewById(R.id.html_icon_tips_tv);
        mSelectMatrialBtn = (TextView) getView().findViewById(
                R.id.select_from_matrial_btn);
        mUrlEdit = (EditText) getView().findViewById(R.id.html_url_edit);
        mUrlDescrip = (EditText) getView().findViewById(
                R.id.html_description_edit);
        mUrlResetBtn = (ImageView) getView().findViewById(R.id.html_url_reset);
        mIcon = (ImageView) getView().findViewById(R.id.html_url_icon);
        mPreviewBtn = (Button) getView().findViewById(R.id.html_preview_btn);
        mIconLayout = (RelativeLayout) getView().findViewById(
                R.id.html_icon_layout);
        mIconLayout.setOnClickListener(this);
        mDescripLayout = (RelativeLayout) getView().findViewById(
                R.id.html_description_layout);

        // The chooser content is inflated once and handed to the dialog on each showing, so its
        // two button listeners are attached only here.
        mImageChoseView = LayoutInflater.from(getActivity()).inflate(
                R.layout.head_dialog, null);
        mFromGallery = (Button) mImageChoseView
                .findViewById(R.id.from_gallery);
        mFromCamera = (Button) mImageChoseView.findViewById(R.id.from_camare);
        mFromGallery.setOnClickListener(this);
        mFromCamera.setOnClickListener(this);

        // Three modes: tool edit, chosen by arguments; light app, chosen when the host is
        // SuperCreateHtmlPager; otherwise a course page, which hides the material, description and
        // icon rows so only the address is collected.
        if (mIsToolEdit) {
            mTitleCenterTitle.setText(ralrano.core.R.string.super_create_tool_edit);
            mUrlEdit.setHint(ralrano.core.R.string.super_create_tool_hint);
            mTitleRightBtn.setText(ralrano.core.R.string.super_create_next);
            mIconTipText.setText(ralrano.core.R.string.super_create_tool_icon);
            mUrlDescrip.setHint(ralrano.core.R.string.super_create_tool_description_hint);
        } else {
            if (isCreateLightApp()) {
                mTitleCenterTitle.setText(ralrano.core.R.string.super_create_lightapp);
                mUrlEdit.setHint(ralrano.core.R.string.super_create_lightapp_hint);
                mTitleRightBtn.setText(ralrano.core.R.string.super_create_next);
                mIconTipText.setText(ralrano.core.R.string.super_create_lightapp_icon);
                mSelectMatrialBtn.setVisibility(View.VISIBLE);
            } else {
                mTitleCenterTitle.setText(ralrano.core.R.string.super_create_course);
                mUrlEdit.setHint(ralrano.core.R.string.super_create_html_hint);
                mSelectMatrialBtn.setVisibility(View.GONE);
                mDescripLayout.setVisibility(View.GONE);
                mIconLayout.setVisibility(View.GONE);
            }
        }

        mTitleLeftBtn.setOnClickListener(this);
        mTitleRightBtn.setOnClickListener(this);
        mSelectMatrialBtn.setOnClickListener(this);
        mPreviewBtn.setOnClickListener(this);
        mUrlResetBtn.setOnClickListener(this);

        mUrlEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button appears only while there is text to clear.
                if (s.length() > 0) {
                    mUrlResetBtn.setVisibility(View.VISIBLE);
                } else {
                    mUrlResetBtn.setVisibility(View.GONE);
                }

                // Preview and the right title button follow GKUtils.isInvalidURL on the whole
                // text, re-evaluated after every change, including setText from the clipboard
                // prompt or the edit prefill, so both buttons start in the state matching any
                // prefilled text.
                boolean isInvaildURL = GKUtils.isInvalidURL(s.toString());
                mPreviewBtn.setEnabled(isInvaildURL);
                mTitleRightBtn.setEnabled(isInvaildURL);
            }
        });

        // Offered only when creating. If the first clip item's text is non-empty and passes the
        // same URL check as the watcher, a two-button alert shows it; confirming copies it into
        // the field with the cursor at the end. A clip item whose getText() is null makes toString
        // throw, and the catch below just logs it.
        if (mClipManager.hasPrimaryClip() && !mIsToolEdit) {
            try {
                ClipData clipData = mClipManager.getPrimaryClip();
                if (clipData != null && clipData.getItemCount() > 0) {
                    ClipData.Item item = clipData.getItemAt(0);
                    final String content = item.getText().toString();
                    if (!GeneralTools.isEmpty(content)
                            && GKUtils.isInvalidURL(content)) {
                        AlertHelper.show2BAlert(getActivity(), content,
                                new MPSAlertInterface.PositiveClickListener() {

                                    @Override
                                    public void onPositiveClick(Dialog dialog) {
                                        dialog.dismiss();
                                        mUrlEdit.setText(content);
                                        mUrlEdit.setSelection(content.length());
                                    }
                                }, null, null, null,
                                ralrano.core.R.string.clipboard_title);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Expected shape is {"content":[{"content":{"url","description","icon"}}]}; only the first
        // item is read. The icon is loaded and kept only when it is neither empty nor the literal
        // text "null", which optString yields for a JSON null value.
        if (mIsToolEdit) {
            if (mToolEditObj != null) {
                try {
                    JSONArray contentArr = mToolEditObj
                            .optJSONArray("content");
                    if (contentArr != null && contentArr.length() > 0) {
                        JSONObject jObj = contentArr.optJSONObject(0)
                                .optJSONObject("content");
                        mUrlEdit.setText(jObj.optString("url"));
                        mUrlDescrip.setText(jObj.optString("description"));
                        String iconUrl = jObj.optString("icon");
                        if (!GeneralTools.isEmpty(iconUrl)
                                && !"null".equals(iconUrl)) {
                            MPSImageLoader.showHttpImage(iconUrl, mIcon);
                            mIconUrl = iconUrl;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Light-app mode depends solely on the host activity's type; after detaching, getActivity() is
     * null and this returns false.
     */
    private boolean isCreateLightApp() {
        return getActivity() != null
                && getActivity() instanceof SuperCreateHtmlPager;
    }

    public String getUrlAddress() {
        String addr = mUrlEdit.getText().toString();
        if (addr != null) {
            addr = addr.trim();
            if (!addr.startsWith("http") && !addr.startsWith("https")) {
                addr = "http://" + addr;
            }
        }
        return addr;
    }

    /**
     * Trimmed description; getUrlDescrip below produces the same trimmed text.
     */
    public String getDescription() {
        String descrip = mUrlDescrip.getText().toString();
        return descrip == null ? null : descrip.trim();
    }

    public String getUrlDescrip() {
        return mUrlDescrip.getText().toString().trim();
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    /**
     * True only when the material's JSON "url" equals the normalized address from getUrlAddress; a
     * missing entity or any parse failure yields false, so the address is returned instead.
     */
    private boolean isHTMLMatrialSource() {
        boolean rslt = false;
        if (mMatrialEntity != null) {
            try {
                JSONObject mObj = new JSONObject(
                        mMatrialEntity.getMatrialJson());
                String htmlUrl = mObj.optString("url");
                if (htmlUrl.equals(getUrlAddress())) {
                    rslt = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rslt;
    }

    /**
     * Setting the text also runs the watcher, so the buttons update for the new URL.
     */
    public void setMatrialHtmlUrl(String url) {
        mUrlEdit.setText(url);
    }

    @Override
    public void onClick(View v) {
        // Taps arriving in quick succession are dropped before any branch runs.
        if (GKUtils.isFastDoubleClick()) {
            return;
        }
        // Back: hide the keyboard, then either let the light-app host confirm giving up, or finish
        // with RESULT_OK and an empty intent.
        if (v == mTitleLeftBtn) {
            mInputManager.hideSoftInputFromWindow(mUrlEdit.getWindowToken(), 0);
            if (isCreateLightApp()) {
                ((SuperCreateHtmlPager) getActivity()).showGiveupCreateDialog();
            } else {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    Intent intent = new Intent();
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
            }
        } else if (v == mTitleRightBtn) {
            // Light-app mode moves the host to its page at index 1; other modes finish with either
            // "html_matrial" holding the entity or "html_address" holding the normalized address.
            if (isCreateLightApp()) {
                ((SuperCreateHtmlPager) getActivity()).switchToFragment(1);
            } else {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    Intent intent = new Intent();
                    if (isHTMLMatrialSource()) {
                        intent.putExtra("html_matrial",
                                mMatrialEntity);
                    } else {
                        intent.putExtra("html_address",
                                getUrlAddress());
                    }
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
            }
        } else if (v == mUrlResetBtn) {
            mUrlEdit.setText(null);
        } else if (v == mSelectMatrialBtn) {
            // Started from the activity with request code 2, so the result is delivered to the
            // activity's onActivityResult, not this fragment's.
            if (getActivity() != null && !getActivity().isFinishing()) {
                Intent intent = new Intent(getActivity(),
                        SuperCreateAddHtmlMatrialPager.class);
                getActivity().startActivityForResult(intent, 2);
                getActivity().overridePendingTransition(
                        R.anim.v4_anim_right_in_3s,
                        R.anim.v4_anim_zoomout_95p_3s);
            }
        } else if (v == mPreviewBtn) {
            // Preview opens the normalized address with sharing turned off.
            Intent intent = new Intent(getActivity(),
                    SuperCreateHtmlSeePager.class);
            intent.putExtra("html_url", getUrlAddress());
            intent.putExtra("html_shareable", false);
            startActivity(intent);
        } else if (v == mIconLayout) {
            mInputManager.hideSoftInputFromWindow(getActivity()
                    .getCurrentFocus().getWindowToken(), 0);
            showChoseDialog();
        } else if (v == mFromCamera) {
            // The photo file is named by getStringToday at the external storage root and kept in
            // mImageUri for the result handler.
            mImageUri = Uri.fromFile(new File(Environment
                    .getExternalStorageDirectory(), "/" + getStringToday()
                    + ".jpg"));
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
            startActivityForResult(intent, TYPE_IMAGE);
        } else if (v == mFromGallery) {
            // Gallery pick limited to images; its result carries the chosen URI in data, handled
            // under PHOTOZOOM.
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
            startActivityForResult(intent, PHOTOZOOM);
        }
    }

    /**
     * Builds a timestamp of the form year-month-day-hour-minute-second for the camera file name.
     */
    public String getStringToday() {
        SimpleDateFormat sDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd-hh-mm-ss");
        String date = sDateFormat.format(new Date());
        return date;
    }

    private MPSCustom1BDialog mCustomDialog;

    /**
     * The dialog is built lazily on the first call; later calls toggle it, dismissing it if
     * showing and showing it otherwise.
     */
    protected void showChoseDialog() {
        if (mCustomDialog == null) {
            MPSCustom1BDialog.Builder mBuilder = new MPSCustom1BDialog.Builder(getActivity());
            mBuilder.setCustomView(mImageChoseView);
            mBuilder.setOnPositiveClickListener(ralrano.core.R.string.edit_user_photo_cancel,
                    new MPSAlertInterface.PositiveClickListener() {

                        @Override
                        public void onPositiveClick(Dialog dialog) {
                            dialog.dismiss();
                        }
                    });
            mCustomDialog = mBuilder.create();
            mCustomDialog.show();
        } else {
            if (mCustomDialog.isShowing()) {
                mCustomDialog.dismiss();
            } else {
                mCustomDialog.show();
            }
        }
    }

    /**
     * Request codes for onActivityResult: TYPE_IMAGE and PHOTOZOOM both lead to the crop step, and
     * PHOTORESOULT carries the cropped bitmap on to processing and upload.
     */
    public final int TYPE_IMAGE = 6;
    public final int PHOTOZOOM = 9;
    private final int PHOTORESOULT = 10;

    /**
     * Scales the file to 256 by 256 with FIT_TO_WIDTH, rotates it by the angle GKImageUtils
     * reports for the file, and saves it under the private images directory with the same file
     * name, returning that new path. A missing file shows a toast, and a missing file, a null
     * bitmap or an exception all return the input path unchanged.
     */
    private String dealImage(String mRealPath) {
        try {
            File file = new File(mRealPath);
            if (!file.exists()) {
                GeneralTools.showToast(getActivity(), ralrano.core.R.string.mps_qa_pic_not_exist);
            } else {
                Bitmap tmp = ImageResizer.resize(file, 256, 256, ResizeMode.FIT_TO_WIDTH);
                int angele = GKImageUtils.getImageRoateDegree(mRealPath);
                if (tmp != null) {
                    if (angele != 0) {
                        tmp = GKImageUtils.rotateImage(angele, tmp);
                    }
                    mRealPath = GKImageUtils.saveBitmap(tmp,
                            Constants.GIKOO_PRIVATE_DIR + "images/", file.getName());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mRealPath;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 0 is Activity.RESULT_CANCELED, so backing out of any step ends the chain; other codes
        // fall through the switch unchanged to super.
        if (resultCode == 0) {
            return;
        }
        switch (requestCode) {
        case TYPE_IMAGE:
            if (null != mImageUri) {
                startPhotoZoom(mImageUri);
            }

            break;
        case PHOTOZOOM:
            if (null != data) {
                startPhotoZoom(data.getData());
            }
            break;
        case PHOTORESOULT:
            // Because the crop request sets return-data, the bitmap arrives in the "data" extra;
            // it is saved with null directory and name left to GKImageUtils, processed, and
            // uploaded only when a non-empty path results.
            if (null != data) {
                Bundle extras = data.getExtras();
                if (null != extras) {
                    Bitmap photo = extras.getParcelable("data");
                    if (null != photo) {
                        String localPath = GKImageUtils.saveBitmap(photo, null, null);
                        String dealPath = dealImage(localPath);
                        if (!GeneralTools.isEmpty(dealPath)) {
                            uploadIconImg(dealPath);
                        }
                    }
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Two-step upload: a GET to the host's util/uptoken/ for a token with timeout argument 180000,
     * then the storage upload using that token. The wait dialog shown here is dismissed on every
     * end path: missing token, request error, upload error, cancellation or completion.
     */
    private void uploadIconImg(final String path) {
        if (mDialog != null) {
            mDialog.show();
        }
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // The token must sit in a "detail" object; a response without it ends with the
                // failure toast.
                if (response != null && response.optJSONObject("detail") != null) {
                    String token = response.optJSONObject("detail").optString("token");
                    // The storage key is the MD5 of the session token and the current time, plus
                    // the file's extension. For "/x/a.jpg" it becomes "<md5>.jpg", so each upload
                    // gets its own key. A path without a dot makes lastIndexOf return -1, and
                    // substring throws.
                    String keyName = EncryptUtil.getMD5String(AppConfig
                            .getToken() + System.currentTimeMillis())
                            + path.substring(path.lastIndexOf("."));
            
                    QiNiuUploadHelper uploadHelper = QiNiuUploadHelper.getInstance();
                    // Progress and start are ignored; only onCompletion with a non-empty URL
                    // updates the icon view and mIconUrl, and every other outcome shows
                    // upload_image_failed.
                    uploadHelper.upload(path, keyName, token, new QiNiuUploadHelper.UploadCallback() {
                        
                        @Override
                        public void onStart() {
                        }
                        
                        @Override
                        public void onProgress(int percent) {
                        }
                        
                        @Override
                        public void onError() {
                            if(mDialog !=null){
                                mDialog.dismiss();
                            }
                            // Duration 0 equals Toast.LENGTH_SHORT.
                            Toast.makeText(getActivity(), ralrano.core.R.string.upload_image_failed, 0).show();
                        }
                        
                        @Override
                        public void onCancelled() {
                            if(mDialog !=null){
                                mDialog.dismiss();
                            }
                            Toast.makeText(getActivity(), ralrano.core.R.string.upload_image_failed, 0).show();
                        }
                        
                        @Override
                        public void onCompletion(String refUrl) {
                            if(mDialog !=null){
                                mDialog.dismiss();
                            }
                            if(!GeneralTools.isEmpty(refUrl)){
                                MPSImageLoader.showHttpImage(refUrl, mIcon);
                                mIconUrl = refUrl;
                            }else{
                                Toast.makeText(getActivity(), ralrano.core.R.string.upload_image_failed, 0).show();
                            }
                        }
                    });
                } else {
                    if(mDialog !=null){
                        mDialog.dismiss();
                    }
                    GeneralTools.showToast(getActivity(),
                            ralrano.core.R.string.super_get_upload_failed);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if(mDialog !=null){
                    mDialog.dismiss();
                }
                GeneralTools.showToast(getActivity(),
                        ralrano.core.R.string.super_get_upload_failed);
            }
        };
        // Successful responses go to successListener and failures to errorListener; this call only
        // queues the request, and the wait dialog stays up until one of them runs.
        mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "util/uptoken/",
                180000, true, successListener, errorListener);

    }

    /**
     * Asks a crop activity for a 1:1 crop scaled to 256 by 256, returned inline as a bitmap
     * because of return-data, with the result routed back under PHOTORESOULT.
     */
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 256);
        intent.putExtra("outputY", 256);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, PHOTORESOULT);
    }

}
