/*
 * Activity screen for the verification-code step of password recovery. It reads the account,
 * domain, delivery method and address from the launching intent, asks the server to send a code,
 * and posts the typed code to reset the password. A countdown held by the VerifyCodeTimerHelper
 * singleton decides the get-code button's state, and the VerifyCodeTimerCallback methods here
 * redraw that button. The page registers itself on a static proxy built for that interface. The
 * typed code is saved back into the helper on leaving, so a reopened page is refilled. Both
 * requests show a cancellable wait dialog, close it on any reply, and turn server codes and HTTP
 * statuses into toasts or alerts.
 */
package com.ralrano.model.login;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.AlertHelper;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSCustom1BDialog;
import ralrano.core.component.MPSWaitDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FindPasswordPager extends BaseActivity implements View.OnClickListener, VerifyCodeTimerCallback {
    public static final String TAG = FindPasswordPager.class.getSimpleName();
    /**
     * Static, so it is shared by every instance of this page and outlives any single activity;
     * onDestroy rebuilds its contents.
     */
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(VerifyCodeTimerCallback.class);

    private String mFindPasswordDomain;
    private MPSWaitDialog mDialog;
    private VolleyRequestHelper mRequestHelper;
    private EditText mMaskCodeEdit;
    private TextView mConfirmBtn;
    private Button mGetMaskBtn;
    private TextView mPasswordReceiveLable;
    private LinearLayout mPasswordTitleLayer;
    private ImageView mBackBtn;
    /**
     * Taken from the intent; when true, onCreate restarts the countdown instead of only redrawing
     * the button from the timer's current state.
     */
    private boolean mShouldStartTimer;
    private String mFindPasswordAddress;
    private String mFindPasswordAccount;
    /**
     * Defaults to 1 when the extra is absent. 1 selects the title1 label and phone wording in the
     * success dialog, 2 selects the other label, and the get-code reply can overwrite it.
     */
    private int mFindPasswordMethod;
    private View mTitleBar;
    private RelativeLayout mTitleLayout;
    private RelativeLayout mRootLayout;
    /**
     * Set by initViews to the most recently created page; onDestroy uses it to decide whether a
     * newer page must be registered again.
     */
    private static FindPasswordPager sActivePager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_find_password_pager);
        // All five values come from intent extras; the three strings are null when their extra is
        // missing.
        mShouldStartTimer = getIntent().getBooleanExtra("find_password_start_timer", false);
        mFindPasswordMethod = getIntent().getIntExtra("find_password_method", 1);
        mFindPasswordAddress = getIntent().getStringExtra("find_password_address");
        mFindPasswordAccount = getIntent().getStringExtra("find_password_account");
        mFindPasswordDomain = getIntent().getStringExtra("find_password_domain");

        initViews();

        // Refills the code saved by finishActivity on an earlier visit; the cursor is then moved
        // to the end of that text.
        String maskCode = VerifyCodeTimerHelper.getInstance().getFindPasswordMaskCode();
        mMaskCodeEdit.setText(maskCode);
        mMaskCodeEdit.setSelection(mMaskCodeEdit.length());
        //判断计时
        if (mShouldStartTimer) {
            // The timer is stopped before it is started, so the start call always begins from a
            // stopped timer.
            VerifyCodeTimerHelper.getInstance().stopFindPasswordTimer();
            VerifyCodeTimerHelper.getInstance().startFindPasswordTimer();
        } else {
            boolean isTimerRunning = VerifyCodeTimerHelper.getInstance().isFindPasswordTimerStart();
            if (isTimerRunning) {
                // Shows the remaining seconds at once instead of waiting for the next tick; if the
                // helper returns no timer, the button keeps its layout state.
                VerifyCodeTimerHelper.FindPasswordVerifyCodeTimer timer = VerifyCodeTimerHelper.getInstance().getFindPasswordVerifyCodeTimer();
                if (timer != null) {
                    onTimerTick(timer.seconds);
                }
            } else {
                // With no countdown running, the button is drawn enabled with its normal text and
                // colors.
                onTimerFinish();
            }

        }
    }

    private void initViews() {
        // Registers for timer callbacks through the shared static proxy. onDestroy removes all
        // listeners, then registers the newest page again if it is not the one being destroyed.
        listeners.addListener(this);
        sActivePager = this;
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Cancelling the wait dialog cancels the helper's pending request, so neither reply
        // listener runs for a request the user abandoned.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
        mTitleBar = findViewById(R.id.title_bar);
        mBackBtn = (ImageView) findViewById(R.id.back_btn);
        mMaskCodeEdit = (EditText) findViewById(R.id.password_mask_code_edit);
        mConfirmBtn = (TextView) findViewById(R.id.password_confirm_btn);
        mGetMaskBtn = (Button) findViewById(R.id.get_mask_btn);
        mPasswordReceiveLable = (TextView) findViewById(R.id.password_receive_lable);
        mPasswordTitleLayer = (LinearLayout) findViewById(R.id.password_title_layer);
        // Same view id as mTitleBar, looked up again as a RelativeLayout; on the HOMEINNS branch
        // its background replaces the color set just below.
        mTitleLayout = (RelativeLayout) findViewById(R.id.title_bar);
        mRootLayout = (RelativeLayout) findViewById(R.id.root_layout);

        mGetMaskBtn.setOnClickListener(this);

        mConfirmBtn.setOnClickListener(this);

        mBackBtn.setOnClickListener(this);

        // The title bar color follows the running package name; the HOMEINNS check below uses
        // AppConfig.getPackage instead.
        if (AppConfig.GIKOOSPACE_PACKAGE.equals(getPackageName())) {
            mTitleBar.setBackgroundColor(Color.parseColor("#DE273B"));
        } else {
            mTitleBar.setBackgroundColor(Color.parseColor("#004E73"));
        }

        // The HOMEINNS package gets a background image and its own colors; every other package
        // only resets the get-code button text.
        if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
            mRootLayout.setBackgroundResource(R.drawable.ic_v4_login_bg);

            mTitleLayout.setBackgroundColor(Color.parseColor("#4d818080"));
            mMaskCodeEdit.setTextColor(Color.parseColor("#949296"));
            mMaskCodeEdit.setHintTextColor(Color.parseColor("#949296"));
            mPasswordReceiveLable.setTextColor(Color.parseColor("#949296"));
            mConfirmBtn.setBackgroundColor(Color.parseColor("#d6000f"));
            mConfirmBtn.setTextColor(Color.WHITE);
        } else {
            mGetMaskBtn.setText(ralrano.core.R.string.quick_ex_get_mask);
        }

        // A method other than 1 or 2 leaves the label as the layout defines it.
        if (mFindPasswordMethod == 1) {
            mPasswordReceiveLable.setText(getString(ralrano.core.R.string.passwd_input_mask_title1) + mFindPasswordAddress);
        } else if (mFindPasswordMethod == 2) {
            mPasswordReceiveLable.setText(getString(ralrano.core.R.string.passwd_input_mask_title) + mFindPasswordAddress);
        }
    }

    @Override
    protected void onDestroy() {
        // Example: page A is open and page B is opened, so both are registered and sActivePager is
        // B. Destroying A clears all listeners and re-adds B. Destroying B clears sActivePager.
        listeners.removeAllListeners();
        if (sActivePager != null && sActivePager != this) {
            listeners.addListener(sActivePager);
        } else {
            sActivePager = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Taps that come too fast after the previous one are dropped before any branch runs.
        if (GKUtils.isFastDoubleClick()) return;
        if (v == mBackBtn) {
            finishActivity();
        } else if (v == mConfirmBtn) {
            // Trimmed, so input made only of spaces reaches the empty check as an empty string.
            String mask = mMaskCodeEdit.getText().toString().trim();
            if (GeneralTools.isEmpty(mask)) {
                GeneralTools.showToast(this, ralrano.core.R.string.quick_ex_input_mask);
            } else {
                sendResetPasswordRequest();
            }
        } else if (v == mGetMaskBtn) {
            sendGetMaskRequest();
        }
    }

    private void sendGetMaskRequest() {
        // When offline, only a toast is shown: no dialog and no request.
        if (!GeneralTools.isNetworkConnected()) {
            GeneralTools.showToast(this, ralrano.core.R.string.common_network_disable);
        } else {
            if (mDialog != null) {
                // Dismissed before showing, so a dialog still open from an earlier request is
                // reset rather than stacked.
                mDialog.dismiss();
                mDialog.show();
            }
            Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject json) {
                    // The dialog is closed first on every reply path, including a null body.
                    if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
                    if (json == null) {
                        GeneralTools.showToast(FindPasswordPager.this, ralrano.core.R.string.passwd_getinfo_failed);
                    } else {
                        // The title layer becomes visible for any non-null reply, even for the
                        // error codes handled below.
                        mPasswordTitleLayer.setVisibility(View.VISIBLE);
                        // optInt returns 0 when "code" is missing, so such a reply takes the
                        // success branch; codes other than 40203, 40307 and 0 give no feedback.
                        int code = json.optInt("code");
                        if (code == 40203) {// 用户名错误
                            AlertHelper.show1BAlert(FindPasswordPager.this, ralrano.core.R.string.account_error);
                        } else if (code == 40307) {// 需联系管理员
                            AlertHelper.show1BAlert(FindPasswordPager.this, ralrano.core.R.string.passwd_call_admin);
                        } else if (code == 0) {// 成功获取
                            // Without a "detail" object nothing is updated and the countdown does
                            // not start.
                            JSONObject detailObj = json.optJSONObject("detail");
                            if (detailObj != null) {
                                // The server's method and address replace the intent values, so
                                // the later success dialog shows what the server returned. A
                                // method other than 1 or 2 leaves the label unchanged but still
                                // starts the timer.
                                mFindPasswordMethod = detailObj.optInt("method");
                                mFindPasswordAddress = detailObj.optString("address");
                                if (mFindPasswordMethod == 1) {
                                    mPasswordReceiveLable.setText(getString(ralrano.core.R.string.passwd_input_mask_title1) + mFindPasswordAddress);
                                } else if (mFindPasswordMethod == 2) {
                                    mPasswordReceiveLable.setText(getString(ralrano.core.R.string.passwd_input_mask_title) + mFindPasswordAddress);
                                }
                                //开始计时
                                VerifyCodeTimerHelper.getInstance().startFindPasswordTimer();
                            }
                        }

                    }
                }

            };
            Response.ErrorListener error = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // 401 and 403 show the token-expired alert and 400 shows the unset-info toast.
                    // Any other status, or an error with no network response, falls through to the
                    // generic failure toast.
                    if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
                    if (volleyError != null && volleyError.networkResponse != null) {
                        int status = volleyError.networkResponse.statusCode;
                        // token失效
                        switch (status) {
                            case 401:
                            case 403:
                                LogicUtils.getInstance().showAlertAfterTokenExpired(FindPasswordPager.this);
                                return;
                            case 400:
                                GeneralTools.showToast(FindPasswordPager.this, ralrano.core.R.string.passwd_unset_info);
                                return;
                        }
                    }
                    GeneralTools.showToast(FindPasswordPager.this, ralrano.core.R.string.passwd_getinfo_failed);
                }
            };

            // The account and domain come straight from the intent extras and are put in the body
            // even when null.
            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("account", mFindPasswordAccount);
            parameters.put("domain", mFindPasswordDomain);
            // Same path the reset request uses for packages without a custom host; the two
            // requests differ in their body: account and domain here, the code there.
            String httpUrl = AppConfig.getHostV3() + "user/resetpasswd/";
            mRequestHelper.getJSONObject4PostWithJsonParam(httpUrl, parameters, 180000, true, success, error);
        }
    }

    private void sendResetPasswordRequest() {
        if (!GeneralTools.isNetworkConnected()) {
            GeneralTools.showToast(this, ralrano.core.R.string.common_network_disable);
        } else {
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog.show();
            }
            Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject json) {
                    if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
                    if (json == null) {
                        GeneralTools.showToast(FindPasswordPager.this, ralrano.core.R.string.passwd_getinfo_failed);
                    } else {
                        int code = json.optInt("code");
                        // Only 40308 gets a toast; any other non-zero code just closes the wait
                        // dialog.
                        if (code == 40308) {// 验证码无效
                            GeneralTools.showToast(FindPasswordPager.this, ralrano.core.R.string.passwd_mask_cod_invalid);
                        } else if (code == 0) {// 重置成功
                            // 成功提示对话框
                            MPSCustom1BDialog.Builder builder = new MPSCustom1BDialog.Builder(FindPasswordPager.this);
                            View view = LayoutInflater.from(FindPasswordPager.this).inflate(R.layout.v4_dialog_passwd_setok, null);
                            TextView lable2 = (TextView) view.findViewById(R.id.passwd_lable2);
                            // Method 1 uses phone wording; any other value, including one set by
                            // the server, uses mail wording.
                            if (mFindPasswordMethod == 1) {
                                lable2.setText(getString(ralrano.core.R.string.passwd_to_phone) + mFindPasswordAddress);
                            } else {
                                lable2.setText(getString(ralrano.core.R.string.passwd_to_mail) + mFindPasswordAddress);
                            }
                            builder.setCustomView(view);
                            String back = getString(ralrano.core.R.string.passwd_back);
                            SpannableStringBuilder spannableString1 = new SpannableStringBuilder();
                            spannableString1.append(back);
                            // The span ends at length minus one, so the last character is left
                            // uncolored: for a four-character label only characters 0 to 2 are
                            // colored.
                            spannableString1.setSpan(new ForegroundColorSpan(Color.parseColor("#e70834")), 0, back.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            builder.setOnPositiveClickListener(spannableString1.toString(), new MPSAlertInterface.PositiveClickListener() {
                                @Override
                                public void onPositiveClick(Dialog dialog) {
                                    // Leaving through finishActivity also saves the typed code
                                    // into the timer helper.
                                    finishActivity();
                                }
                            });
                            builder.create().show();
                        }
                    }
                }

            };
            Response.ErrorListener error = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
                    if (volleyError != null && volleyError.networkResponse != null) {
                        int status = volleyError.networkResponse.statusCode;
                        // token失效
                        switch (status) {
                            // Unlike the get-code request, 400 gets no special case here and shows
                            // the generic failure toast.
                            case 401:
                            case 403:
                                LogicUtils.getInstance().showAlertAfterTokenExpired(FindPasswordPager.this);
                                return;
                        }
                    }
                    GeneralTools.showToast(FindPasswordPager.this, ralrano.core.R.string.passwd_getinfo_failed);
                }
            };

            Map<String, Object> parameters = new HashMap<String, Object>();
            // The body holds only the trimmed code; no account or domain is sent with it.
            parameters.put("code", mMaskCodeEdit.getText().toString().trim());
            // The HOMEINNS and LENOVO_LOS packages post to a path under the custom host; every
            // other package posts to the v3 host.
            if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE) || AppConfig.getPackage().equals(AppConfig.LENOVO_LOS_PACKAGE)) {
                mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getCustomHost() + "user/homeinns/resetpassword/", parameters, 180000, true, success, error);
            } else {
                mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHostV3() + "user/resetpasswd/", parameters, 180000, true, success, error);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, finishActivity still runs, so the typed code is saved
        // and the exit animation is applied.
        super.onBackPressed();
        finishActivity();
    }

    private void finishActivity() {
        // Stored in the helper singleton so the next onCreate can put it back in the field.
        VerifyCodeTimerHelper.getInstance().setFindPasswordMaskCode(mMaskCodeEdit.getText().toString().trim());
        this.finish();
        // The transition is set right after finish so it applies to this page's exit.
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }


    @Override
    public void onTimerStart() {
        // The button is disabled with fixed "60S" text; later ticks replace that text with the
        // real remaining count.
        mGetMaskBtn.setClickable(false);
        mGetMaskBtn.setBackgroundColor(Color.parseColor("#9ab0be"));
        mGetMaskBtn.setTextColor(Color.parseColor("#e8e6e7"));
        mGetMaskBtn.setText("60S");
    }

    @Override
    public void onTimerTick(long ticks) {
        mGetMaskBtn.setClickable(false);
        mGetMaskBtn.setBackgroundColor(Color.parseColor("#9ab0be"));
        mGetMaskBtn.setTextColor(Color.parseColor("#e8e6e7"));
        // The tick value is shown as seconds, so 42 gives "42S", and the button stays disabled.
        mGetMaskBtn.setText(ticks + "S");
    }

    @Override
    public void onTimerFinish() {
        // Re-enables the button and restores the text and colors used before the countdown.
        mGetMaskBtn.setClickable(true);
        mGetMaskBtn.setText(ralrano.core.R.string.quick_ex_get_mask);
        mGetMaskBtn.setBackgroundColor(Color.parseColor("#ffffff"));
        mGetMaskBtn.setTextColor(Color.parseColor("#f42a43"));
    }

}
