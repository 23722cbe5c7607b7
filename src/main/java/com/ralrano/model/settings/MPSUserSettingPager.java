/*
 * Hosts the profile view and handles the avatar change end to end. onCreate sends two independent
 * GETs, one for the user's organization and attributes and one for the editable attribute
 * definitions, and hands each result to the view. The photo results from camera, gallery and crop
 * arrive in onActivityResult, and the cropped bitmap is saved as a JPEG. The file then goes
 * through uploadHeadImg (upload token), the Qiniu upload and submitHeadImg (PUT of the URL). One
 * wait dialog and one request helper are shared by every step. The dialog is shown when the upload
 * starts and dismissed on each way out of that chain, and the helper's requests are cancelled when
 * the dialog is cancelled or the screen is destroyed.
 */
package com.ralrano.model.settings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.OnHeadChangeListener;
import com.ralrano.model.main.LenovoMineFragment;
import com.ralrano.model.main.TabMineCRTCFragment;
import com.ralrano.model.main.TabMineFragment;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.controller.AppHttpUrls;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.QiNiuUploadHelper;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.SettingUserView;

import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.EncryptUtil;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 个人资料页: hosts SettingUserView (avatar, e-mail, phone, password, custom attributes) as a
 * screen of its own. The view starts the camera, gallery and crop steps with this activity as
 * context, so their results arrive here and the cropped avatar is uploaded from here.
 */
public class MPSUserSettingPager extends BaseActivity {
    public static final String TAG = MPSUserSettingPager.class.getSimpleName();

    private SettingUserView mUserView;
    /**
     * Tagged with TAG; every HTTP call on this screen goes through it, and both cancel paths call
     * cancelRequest on it.
     */
    private VolleyRequestHelper mRequestHelper;
    /**
     * Shared by the whole avatar chain; each failing or finishing step must dismiss it, or it
     * stays on screen.
     */
    private MPSWaitDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_setting_pager);

        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Cancelling the dialog cancels the helper's pending requests.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });

        mUserView = (SettingUserView) findViewById(R.id.user_root_layout);
        mUserView.setOnUserComponentClickListener(new SettingUserView.OnUserComponentClickListener() {
            @Override
            public void onBackClick() {
                finishPager();
            }
        });

        // Both requests are sent at once and can answer in either order; each response only fills
        // its own part of the view.
        getAppendUserAttributes();
        getUserEditAttributes();
    }

    /**
     * 获取用户更多信息(组织、附加属性), shown read-only until the definitions below arrive.
     */
    private void getAppendUserAttributes() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A null response changes nothing, and a response without an "attributes" array
                // still sets the organization.
                if (response != null) {
                    mUserView.setUserOrganization(response.optString("organization"));
                    JSONArray attributes = response.optJSONArray("attributes");
                    if (attributes != null) {
                        mUserView.setUserAppendAttributes(attributes);
                    }
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                checkTokenExpired(error);
            }
        };
        // The user record is addressed by the stored ue_id, ending in a slash; submitHeadImg
        // builds its URL the same way.
        String url = AppConfig.getHost() + AppHttpUrls.URL_CHANGE_EMAIL_OR_PHONE + Preferences.getString("ue_id", "") + "/";
        mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
    }

    /**
     * Loads the definitions (type, options, hint) of the attributes the user may change; the view
     * looks an attribute up here by its attribute_id before opening its edit dialog.
     */
    private void getUserEditAttributes() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Without a "results" array the view gets no definitions.
                if (response != null && response.optJSONArray("results") != null) {
                    mUserView.setUserAppendAttributesEdit(response.optJSONArray("results"));
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                checkTokenExpired(error);
            }
        };
        mRequestHelper.getJSONObject4Get(AppConfig.getHost() + AppHttpUrls.URL_GET_USER_EDIT_DATA, 180000, true, success, error);
    }

    private void checkTokenExpired(VolleyError error) {
        // Only a received 401 or 403 shows the token-expired alert. Errors without a network
        // response, such as a timeout, end silently here.
        if (error != null && error.networkResponse != null) {
            int statusCode = error.networkResponse.statusCode;
            if (statusCode == 401 || statusCode == 403) {
                LogicUtils.getInstance().showAlertAfterTokenExpired(this);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera (PHOTOHRAPH) and gallery (PHOTOCROP) both go on to the system crop, whose
        // bitmap (PHOTORESULT) becomes the new avatar.
        if (resultCode != RESULT_OK) {
            // A cancelled or failed step ends the chain here, and no upload starts.
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case SettingUserView.PHOTOHRAPH:
                // The camera result carries no data, so the crop reads the URI that
                // SettingUserView kept when it launched the camera.
                if (SettingUserView.getPhotoUri() != null) {
                    GeneralTools.cropSystem(SettingUserView.getPhotoUri(), SettingUserView.PHOTORESULT, this);
                }
                break;
            case SettingUserView.PHOTOCROP:
                if (data != null && data.getData() != null) {
                    // The gallery result's own URI is cropped and also comes back as PHOTORESULT.
                    GeneralTools.cropSystem(data.getData(), SettingUserView.PHOTORESULT, this);
                }
                break;
            case SettingUserView.PHOTORESULT:
                if (data != null && data.getExtras() != null) {
                    // The system crop returns the bitmap itself in the extras under "data", not a
                    // file.
                    Bitmap photo = data.getExtras().getParcelable("data");
                    if (photo != null) {
                        String savePath = "Android/data/" + AppConfig.getPackage() + "/files/img/";
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                        // The name is the local time to the second in 14 digits, plus ".jpg".
                        String picName = dateFormat.format(System.currentTimeMillis()) + ".jpg";
                        String headImg = GeneralTools.saveBitmap2JPEG(photo, savePath, picName);
                        // An empty path from the save step stops the chain before the dialog is
                        // shown.
                        if (!GeneralTools.isEmpty(headImg)) {
                            uploadHeadImg(headImg);
                        }
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * 上传头像: upload token, then the file to Qiniu, then the URL to the user record.
     */
    private void uploadHeadImg(final String localHeadPath) {
        // Shown before the token request; the token error, a missing "detail", each Qiniu failure
        // and both outcomes of submitHeadImg dismiss it.
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null && response.optJSONObject("detail") != null) {
                    String token = response.optJSONObject("detail").optString("token");
                    // The key is the MD5 of the session token plus the local file's extension,
                    // ".jpg" here, so every upload in one session uses the same key.
                    String keyName = EncryptUtil.getMD5String(AppConfig.getToken())
                            + localHeadPath.substring(localHeadPath.lastIndexOf("."));
                    // The dialog stays up through start and progress, which are ignored; only
                    // error, cancel and completion end this step.
                    QiNiuUploadHelper.getInstance().upload(localHeadPath, keyName, token, new QiNiuUploadHelper.UploadCallback() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onProgress(int percent) {
                        }

                        @Override
                        public void onError() {
                            onUploadFailed();
                        }

                        @Override
                        public void onCancelled() {
                            onUploadFailed();
                        }

                        @Override
                        public void onCompletion(String refUrl) {
                            // An empty URL from the upload counts as a failure, and the user
                            // record is not changed.
                            if (!GeneralTools.isEmpty(refUrl)) {
                                submitHeadImg(refUrl);
                            } else {
                                onUploadFailed();
                            }
                        }
                    });
                } else {
                    // A reply without "detail" has no token, so nothing is uploaded.
                    mDialog.dismiss();
                    GeneralTools.showToast(MPSUserSettingPager.this, ralrano.core.R.string.super_get_upload_failed);
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                GeneralTools.showToast(MPSUserSettingPager.this, ralrano.core.R.string.super_get_upload_failed);
            }
        };
        // The token comes from the app host's util/uptoken/ path.
        mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "util/uptoken/", 180000, true, success, error);
    }

    private void onUploadFailed() {
        mDialog.dismiss();
        // Reports the upload step itself with a message that differs from the one for the token
        // request.
        Toast.makeText(this, ralrano.core.R.string.upload_image_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * Saves the uploaded avatar URL and shows it here and on every "mine" screen.
     */
    private void submitHeadImg(String headUrl) {
        // The body holds the single field "icon" with the uploaded URL.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("icon", headUrl);
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Dismissed first, so both success and error clear it.
                mDialog.dismiss();
                if (response != null) {
                    String head = response.optString("icon");
                    // The value saved is the one the server echoes back; "icon" is the key that
                    // MPSSettingPager reads on resume.
                    Preferences.putString("icon", head);
                    mUserView.setUserHeader(head);
                    // Each of the three "mine" fragments gets the new avatar through the listener
                    // registered in its static listeners holder.
                    OnHeadChangeListener lenovo = LenovoMineFragment.listeners.getListener();
                    lenovo.onHeadChanged(head);
                    OnHeadChangeListener mine = TabMineFragment.listeners.getListener();
                    mine.onHeadChanged(head);
                    OnHeadChangeListener crtc = TabMineCRTCFragment.listeners.getListener();
                    crtc.onHeadChanged(head);
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                checkTokenExpired(error);
            }
        };
        String url = AppConfig.getHost() + AppHttpUrls.URL_CHANGE_HEAD + Preferences.getString("ue_id", "") + "/";
        // Sent as a PUT to the same ue_id path shape used for the attribute GET.
        mRequestHelper.getJSONObject4Put(url, params, 180000, true, success, error);
    }

    private void finishPager() {
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    @Override
    public void onBackPressed() {
        // The back key closes the screen the same way as the view's back button.
        finishPager();
    }

    @Override
    protected void onDestroy() {
        // The helper's pending requests are cancelled, and the dialog dismissed, before the
        // activity goes away.
        mRequestHelper.cancelRequest();
        if (mDialog != null) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }
}
