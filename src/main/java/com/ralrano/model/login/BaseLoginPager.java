/*
 * Builds the login screen from either a package's own layout or the common one, then lets the
 * strategy singleton restyle it. All clicks pass through one onClick that ignores quick double
 * taps. Login checks the inputs in a fixed order, then either posts the credentials itself or
 * hands them to a package strategy; the strategy can call back onLoginStrategyExtend to fall back
 * to the platform login. A good reply is stored through LoginTools, device info is reported, and
 * the main page or the password change screen opens before this screen finishes. Find-password
 * reuses the typed user name and the same domain rule, and it opens the code screen only when the
 * server reports that the code was sent.
 */
package com.ralrano.model.login;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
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
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.persistence.Constants;
import com.ralrano.utils.AlertHelper;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LoginTools;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.EncryptUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login page: user name and password (plus the company domain where the package shows that
 * field). LoginStrategyImpl.onUIChangeStrategy gives each package its look and decides which of
 * the domain, register, preview, find-password and power-by views are shown. The login itself
 * goes to POST {v1}user/login/; the Kooko and IT-value builds log in through their strategies.
 * The find-password button asks the server for a reset code and then opens FindPasswordPager.
 */
public class BaseLoginPager extends BaseActivity implements View.OnClickListener, OnLoginStrategyExtendIf {

    /**
     * Also passed to AppConfig.getRequestHelper in initViews as the name of this screen's request
     * helper.
     */
    public static final String TAG = BaseLoginPager.class.getSimpleName();

    // Views read and restyled by LoginStrategyImpl (same package).
    protected ImageView mLoginLogo;
    /**
     * The visibility of this layout decides whether the domain is typed by the user or taken from
     * AppConfig; see isDomainInputShown.
     */
    protected RelativeLayout mDomainInputLayout;
    protected EditText mDomainEdit;
    protected View mDomainLine;
    protected LinearLayout mUserAndPsdLayout;
    protected RelativeLayout mUserNameInputLayout;
    protected EditText mUserNameEdit;
    protected View mUserNameLine;
    protected RelativeLayout mPasswordInputLayout;
    protected EditText mPasswordEdit;
    protected View mPasswordLine;
    protected Button mLoginBtn;
    protected LinearLayout mFindPasswordBtn;
    protected TextView mFindPasswordText;
    protected View mFindPasswordLine;
    protected Button mRegisterBtn;
    protected Button mPreviewBtn;
    protected LinearLayout mLenovoEmailLayout;
    protected LinearLayout mCostomLayout;
    protected View mCostomLine;
    protected TextView mCostomTv;
    protected TextView mPowerByBtn;
    protected ImageView mLoginBottomLogo;

    /**
     * Fetched first in onCreate because the layout choice, the restyling and the package logins
     * all go through it.
     */
    private LoginStrategyImpl mLoginStrategy;
    /**
     * Also handed to the strategies and to the device report. The wait dialog's cancel calls
     * cancelRequest on it.
     */
    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must be set before setContentView, because the layout choice asks the strategy for
        // getCustomLayout.
        mLoginStrategy = LoginStrategyImpl.getInstance();
        // A package may bring its own layout (with the same ids); 0 means the common one.
        int customLayout = mLoginStrategy.getCustomLayout();
        // Worked example: getCustomLayout returning 0 selects base_login_pager, and any other
        // value is used as the layout id as is.
        setContentView(customLayout != 0 ? customLayout : R.layout.base_login_pager);

        // initViews sits between setContentView and onUIChangeStrategy: the views must exist
        // before they can be found, and before the strategy can restyle them.
        initViews();

        // Per-package colours, margins and visibility.
        mLoginStrategy.onUIChangeStrategy(this);
    }

    private void initViews() {
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // The dialog can be cancelled, and cancelling it calls cancelRequest on the helper for the
        // request in flight.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });

        mLoginLogo = (ImageView) findViewById(R.id.login_logo);
        mDomainInputLayout = (RelativeLayout) findViewById(R.id.domain_input_layout);
        mDomainEdit = (EditText) findViewById(R.id.domain_edit);
        mDomainLine = findViewById(R.id.domain_line);
        mUserAndPsdLayout = (LinearLayout) findViewById(R.id.user_and_psd_layout);
        mUserNameInputLayout = (RelativeLayout) findViewById(R.id.user_input_layout);
        mUserNameEdit = (EditText) findViewById(R.id.user_name_edit);
        mUserNameLine = findViewById(R.id.user_name_line);
        mPasswordInputLayout = (RelativeLayout) findViewById(R.id.psd_input_layout);
        mPasswordEdit = (EditText) findViewById(R.id.psd_edit);
        mPasswordLine = findViewById(R.id.psd_line);
        mLoginBtn = (Button) findViewById(R.id.login_btn);
        mFindPasswordBtn = (LinearLayout) findViewById(R.id.find_password_btn);
        mFindPasswordText = (TextView) findViewById(R.id.find_password_tv);
        mFindPasswordLine = findViewById(R.id.find_password_line);
        mRegisterBtn = (Button) findViewById(R.id.register_btn);
        mPreviewBtn = (Button) findViewById(R.id.preview_btn);
        mLenovoEmailLayout = (LinearLayout) findViewById(R.id.email_layout);
        mCostomLayout = (LinearLayout) findViewById(R.id.costom_layout);
        mCostomLine = findViewById(R.id.costom_line);
        mCostomTv = (TextView) findViewById(R.id.costom_tv);
        mPowerByBtn = (TextView) findViewById(R.id.power_by_btn);
        mLoginBottomLogo = (ImageView) findViewById(R.id.login_bottom_logo);

        // Only these four views take clicks here; onClick tells them apart by comparing object
        // identity.
        mLoginBtn.setOnClickListener(this);
        mFindPasswordBtn.setOnClickListener(this);
        mRegisterBtn.setOnClickListener(this);
        mPreviewBtn.setOnClickListener(this);

        // Logout and token expiry keep the stored user name (LoginTools does not remove it),
        // so a returning user only has to type the password.
        String lastUserName = Preferences.getString("username", "");
        // The prefilled name is used only when one is stored. The cursor then goes to its end, so
        // for "alice" the selection sits at 5.
        if (!GeneralTools.isEmpty(lastUserName)) {
            mUserNameEdit.setText(lastUserName);
            mUserNameEdit.setSelection(mUserNameEdit.length());
        }
    }

    @Override
    public void onClick(View v) {
        // A second tap inside GKUtils' double-click window is dropped, so a quick double tap does
        // not start the same action twice.
        if (GKUtils.isFastDoubleClick()) {
            return;
        }
        if (v == mLoginBtn) {
            doLogin();
        } else if (v == mFindPasswordBtn) {
            sendFindPasswordRequest();
        } else if (v == mRegisterBtn) {
            // One package has its own register screen; every other package uses MPSRegisterPager.
            if (AppConfig.VW_PACKAGE.equals(AppConfig.getPackage())) {
                startActivity(new Intent(this, MPS_VWRegisterPager.class));
            } else {
                startActivity(new Intent(this, MPSRegisterPager.class));
            }
        } else if (v == mPreviewBtn) {
            // QuickExperiencePager opens the main page itself and answers RESULT_OK on success.
            startActivityForResult(new Intent(this, QuickExperiencePager.class), Constants.QUICK_LOGIN_SUCCESS);
            overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the quick experience screen closes the login page; any other
        // result leaves the user here.
        if (requestCode == Constants.QUICK_LOGIN_SUCCESS && resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * The domain field is only shown for packages whose users type their company domain; the
     * others log in to the domain of their OEM config.
     */
    private boolean isDomainInputShown() {
        // onUIChangeStrategy sets this visibility, so the method reads the strategy's choice
        // rather than a flag kept by this class.
        return mDomainInputLayout.getVisibility() == View.VISIBLE;
    }

    private String getLoginDomain() {
        if (isDomainInputShown()) {
            // The typed domain is trimmed of outer spaces, as the user name and password are.
            return mDomainEdit.getText().toString().trim();
        }
        return AppConfig.getDomain();
    }

    private void doLogin() {
        // Visibility is read once here, so the checks below and the domain returned by
        // getLoginDomain agree.
        boolean domainShown = isDomainInputShown();
        String domain = getLoginDomain();
        String userName = mUserNameEdit.getText().toString().trim();
        String password = mPasswordEdit.getText().toString().trim();

        // The checks go from all fields empty to each single field. Worked example: domain shown,
        // domain "corp", user name and password empty; the first case fails because the domain is
        // set, and the fourth case shows user_input_tip.
        if (domainShown && GeneralTools.isEmpty(domain)
                && GeneralTools.isEmpty(userName) && GeneralTools.isEmpty(password)) {
            GeneralTools.showToast(this, ralrano.core.R.string.login_all_input_empty);
        } else if (!domainShown && GeneralTools.isEmpty(userName) && GeneralTools.isEmpty(password)) {
            GeneralTools.showToast(this, ralrano.core.R.string.login_oem_input_empty);
        } else if (domainShown && GeneralTools.isEmpty(domain)) {
            GeneralTools.showToast(this, ralrano.core.R.string.domain_input_tip);
        } else if (GeneralTools.isEmpty(userName)) {
            GeneralTools.showToast(this, ralrano.core.R.string.user_input_tip);
        } else if (GeneralTools.isEmpty(password)) {
            GeneralTools.showToast(this, ralrano.core.R.string.psd_input_tip);
        } else if (!GeneralTools.isNetworkConnected()) {
            GeneralTools.showToast(this, ralrano.core.R.string.common_network_disable);
        } else if (AppConfig.KOOKO_PACKAGE.equals(AppConfig.getPackage())) {
            // This activity is passed twice: as the context and as the OnLoginStrategyExtendIf
            // that the strategy can call back.
            mLoginStrategy.onKookoLoginStrategy(this, userName, password, domain, mDialog, mRequestHelper, this);
        } else if (AppConfig.ITVALUE_PACKAGE.equals(AppConfig.getPackage())) {
            mLoginStrategy.onITValueLoginStrategy(this, userName, password, domain, mDialog, mRequestHelper, this);
        } else {
            sendLoginRequest(userName, password, domain);
        }
    }

    /**
     * Called by the IT-value strategy with the typed user name, password and domain when the
     * portal answers "error1" (account unknown there): the account is then tried with the
     * platform's own login.
     */
    @Override
    public void onLoginStrategyExtend(String userName, String password, String domain) {
        sendLoginRequest(userName, password, domain);
    }

    /**
     * POST {v1}user/login/ with the same parameters as LogicUtils.doRefreshUserInfoByLogin, which
     * later logs in again with the values stored here.
     */
    private void sendLoginRequest(final String userName, final String password, final String domain) {
        // The dialog is dismissed before it is shown again, because a strategy may call in through
        // onLoginStrategyExtend while the dialog it was given is still up.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog.show();
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", userName);
        // 密码用 用户名+后缀 作为密钥加密
        params.put("password", EncryptUtil.buildECBString(userName + "<ENCRYPT_SUFFIX>", password));
        params.put("domain", domain);
        params.put("auth", "token");
        params.put("platform", "mlp");
        params.put("client_version", GeneralTools.getVersion(this));
        params.put("device_name", Build.MODEL);
        params.put("os", "1");
        // The SDK level is sent as a string; for example, 28 becomes "28".
        params.put("os_version", Build.VERSION.SDK_INT + "");

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The dialog is closed only if it is still showing, since cancelling it may
                // already have closed it.
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                // A null body counts as a failed login, not as a success with no user data.
                if (response == null) {
                    GeneralTools.showToast(BaseLoginPager.this, ralrano.core.R.string.login_failed);
                } else {
                    onLoginSuccess(response, userName, password, domain);
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                // A refused login comes back as 400 with the reason in "detail".
                String errorMsg = null;
                // The body is read only for a 400 response that carries data. Other statuses, and
                // bodies that fail to parse, fall back to the generic failure toast.
                if (error != null && error.networkResponse != null
                        && error.networkResponse.statusCode == 400 && error.networkResponse.data != null) {
                    try {
                        JSONObject errorObj = new JSONObject(new String(error.networkResponse.data));
                        errorMsg = errorObj.optString("detail");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // optString gives the text "null" when detail is JSON null, so that text is
                // treated the same as having no message.
                if (!GeneralTools.isEmpty(errorMsg) && !"null".equals(errorMsg)) {
                    GeneralTools.showToast(BaseLoginPager.this, errorMsg);
                } else {
                    GeneralTools.showToast(BaseLoginPager.this, ralrano.core.R.string.login_failed);
                }
            }
        };

        String httpUrl = AppConfig.getHost() + "user/login/";
        // The parameters go as a JSON body, with the three-minute timeout used throughout this
        // class.
        mRequestHelper.getJSONObject4PostWithJsonParam(httpUrl, params, 180000, false, success, error);
    }

    /**
     * Same steps as the Kooko and IT-value strategies after their login: store the user, report
     * this device, open the main page (or the password change first, when the account needs it).
     */
    private void onLoginSuccess(JSONObject userInfo, String userName, String password, String domain) {
        // The typed user name, password and domain are stored together with the server's reply.
        LoginTools.saveUserInfoOnLoginSuccessed(userInfo, userName, password, domain, false);
        // Clears any earlier token-expired mark now that a new login has succeeded.
        Preferences.putBoolean("do_token_expired", false);
        mLoginStrategy.doReportDeviceInfoRequest(this, mRequestHelper);
        Preferences.putBoolean("is_first_login", false);
        // An account whose password was set by an admin or a reset must change it first, as
        // MPSFlowPager routes a stored session with this flag.
        boolean needChange = userInfo.optBoolean("need_change_password", false);
        // The flag is stored whatever its value, so a true left by an earlier account is
        // overwritten by false.
        Preferences.putBoolean("need_change_password", needChange);
        if (needChange) {
            Intent intent = new Intent(this, ChangePasswordPager.class);
            intent.putExtra("change_type", 10);
            startActivity(intent);
        } else {
            startActivity(new Intent(this, MPSMainPager.class));
        }
        // The login page finishes on both routes, so Back from the next screen does not come back
        // here.
        finish();
    }

    /**
     * POST {v3}user/resetpasswd/ {account, domain}: the server sends a code to the phone or mail
     * of the account; FindPasswordPager then takes the code and keeps the resend countdown.
     */
    private void sendFindPasswordRequest() {
        final String account = mUserNameEdit.getText().toString().trim();
        // The same domain rule as login: the typed field when it is shown, otherwise AppConfig's
        // domain.
        final String domain = getLoginDomain();
        if (GeneralTools.isEmpty(account)) {
            GeneralTools.showToast(this, ralrano.core.R.string.find_psd_username_empty);
            return;
        }
        // The domain can only be empty here when the field is shown and left blank, or when
        // AppConfig gives no domain.
        if (GeneralTools.isEmpty(domain)) {
            GeneralTools.showToast(this, ralrano.core.R.string.find_psd_domain_empty);
            return;
        }
        if (!GeneralTools.isNetworkConnected()) {
            GeneralTools.showToast(this, ralrano.core.R.string.common_network_disable);
            return;
        }
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog.show();
        }

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                if (json == null) {
                    GeneralTools.showToast(BaseLoginPager.this, ralrano.core.R.string.find_psd_failed);
                    return;
                }
                // optInt gives 0 when there is no code, so a reply without a code but with a
                // detail object counts as sent.
                int code = json.optInt("code");
                JSONObject detailObj = json.optJSONObject("detail");
                if (code == 40203) {// 用户名错误
                    AlertHelper.show1BAlert(BaseLoginPager.this, ralrano.core.R.string.find_psd_account_not_exist);
                } else if (code == 40307) {// 需联系管理员
                    // The tip string is chosen per package; see getContactAdminTips.
                    AlertHelper.show1BAlert(BaseLoginPager.this, getContactAdminTips());
                } else if (code == 0 && detailObj != null) {// 验证码已发出
                    // method and address are taken from detail without change and passed to the
                    // next screen.
                    openFindPasswordPager(account, domain, detailObj.optInt("method"), detailObj.optString("address"));
                } else {
                    GeneralTools.showToast(BaseLoginPager.this, ralrano.core.R.string.find_psd_failed);
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                // 400: the account has no phone or mail to send the code to.
                if (volleyError != null && volleyError.networkResponse != null
                        && volleyError.networkResponse.statusCode == 400) {
                    GeneralTools.showToast(BaseLoginPager.this, ralrano.core.R.string.passwd_unset_info);
                } else {
                    GeneralTools.showToast(BaseLoginPager.this, ralrano.core.R.string.find_psd_failed);
                }
            }
        };

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("account", account);
        params.put("domain", domain);
        String httpUrl = AppConfig.getHostV3() + "user/resetpasswd/";
        // This request goes to the v3 host, while the login uses getHost.
        mRequestHelper.getJSONObject4PostWithJsonParam(httpUrl, params, 180000, true, success, error);
    }

    private int getContactAdminTips() {
        // Two packages get their own wording; every other package gets the common contact-admin
        // tip.
        if (AppConfig.LENOVO_LOS_PACKAGE.equals(AppConfig.getPackage())) {
            return ralrano.core.R.string.find_psd_contract_admin_tips_Lenovo;
        } else if (AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage())) {
            return ralrano.core.R.string.find_psd_contract_admin_tips_homeinns;
        }
        return ralrano.core.R.string.find_psd_contract_admin_tips;
    }

    /**
     * The code has just been sent, so FindPasswordPager starts its 60 s resend countdown at once.
     */
    private void openFindPasswordPager(String account, String domain, int method, String address) {
        // Everything the code screen needs travels in the intent; this method stores nothing in
        // Preferences.
        Intent intent = new Intent(this, FindPasswordPager.class);
        intent.putExtra("find_password_account", account);
        intent.putExtra("find_password_domain", domain);
        intent.putExtra("find_password_method", method);
        intent.putExtra("find_password_address", address);
        intent.putExtra("find_password_start_timer", true);
        startActivity(intent);
        overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
    }
}
