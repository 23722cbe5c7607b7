/*
 * Runs a registration screen that collects a full name, a phone number and, in one package
 * variant, a company name, then posts them as JSON with a wait dialog shown. Each EditWatcher
 * shows or hides its field's reset icon and, based on the name and phone watchers, switches the
 * submit button between a dimmed and a full color. onClick runs the checks in order and calls
 * doRegister only when all pass. The response callbacks dismiss the dialog and either close the
 * screen or show a toast or alert.
 */
package com.ralrano.model.login;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.controller.AppHttpUrls;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MPSRegisterPager extends BaseActivity implements View.OnClickListener {

	public static final String TAG = MPSRegisterPager.class.getSimpleName();
	private RelativeLayout mBack;
	private Button mSubmitBtn;
	private View mUserLayout;
	private View mPhoneLayout;
	private View mCompanyLayout;
	private View mUserUnderLine;
	private View mPhoneUnderLine;
	private View mCompanyUnderLine;
	private EditText mUserEt;
	private EditText mPhoneEt;
	private EditText mCompanyEt;
	private ImageView mUserReset;
	private ImageView mPhoneReset;
	private ImageView mCompanyReset;
	private EditWatcher mUserWatcher;
	private EditWatcher mPhoneWatcher;
	private EditWatcher mComanyWatcher;
	private View mRootView;
	private View mTitleBar;
	/**
	 * Created with this class's TAG in initViews; the wait dialog's cancel listener cancels its
	 * pending request.
	 */
	private VolleyRequestHelper mRequestHelper;
    
	/**
	 * Filled with trimmed input in onClick before doRegister, which reads them to build the
	 * request, and the success callback reads mPhone for its messages.
	 */
	private String mUsername;
	private String mPhone;
	private String mCompany;
	private MPSWaitDialog mDialog;


	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_activity);

		initViews();
	}



	private void initViews() {
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mDialog = new MPSWaitDialog(MPSRegisterPager.this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		}) ;

		mRootView = findViewById(R.id.register_bg);
		mUserLayout = findViewById(R.id.register_username);
		mPhoneLayout = findViewById(R.id.register_phone_layout);
		mCompanyLayout = findViewById(R.id.register_company_layout);
		
		mUserUnderLine = findViewById(R.id.register_user_underline);
		mPhoneUnderLine = findViewById(R.id.register_phone_underline);
		mCompanyUnderLine = findViewById(R.id.register_company_underline);
		
		mUserEt = (EditText) findViewById(R.id.et_register_user);
		mPhoneEt = (EditText) findViewById(R.id.et_register_phone);
		mCompanyEt = (EditText) findViewById(R.id.et_register_company);
		
		mUserReset = (ImageView) findViewById(R.id.ic_register_reset);
		mPhoneReset = (ImageView) findViewById(R.id.ic_phone_reset);
		mCompanyReset = (ImageView) findViewById(R.id.ic_company_reset);
		
		mSubmitBtn = (Button) findViewById(R.id.register_submit);
		// The button starts unclickable and dimmed; EditWatcher makes it clickable once both the
		// name and the phone fields hold text.
		mSubmitBtn.setClickable(false);
		mSubmitBtn.setBackgroundColor(Color.parseColor("#b0e70834"));


		mTitleBar = findViewById(R.id.title_bar);
		mBack = (RelativeLayout) findViewById(R.id.back_rl);
		
		
		mUserWatcher = new EditWatcher(mUserReset);
		mPhoneWatcher = new EditWatcher(mPhoneReset);
		mComanyWatcher = new EditWatcher(mCompanyReset);

		mUserEt.addTextChangedListener(mUserWatcher);
		mPhoneEt.addTextChangedListener(mPhoneWatcher);
		mCompanyEt.addTextChangedListener(mComanyWatcher);
		
		mUserReset.setOnClickListener(this);
		mPhoneReset.setOnClickListener(this);
		mCompanyReset.setOnClickListener(this);
		mSubmitBtn.setOnClickListener(this);
		mBack.setOnClickListener(this);

		// The package name picks the styling and whether the company row is shown; that visibility
		// also decides in onClick whether an empty company is rejected.
		if (AppConfig.GIKOOSPACE_PACKAGE.equals(this.getPackageName())) {
			mRootView.setBackgroundResource(R.drawable.ic_v4_register_bg);
			mTitleBar.setBackgroundColor(Color.parseColor("#DE273B"));
			mCompanyLayout.setVisibility(View.VISIBLE);
			mUserUnderLine.setVisibility(View.GONE);
			mPhoneUnderLine.setVisibility(View.GONE);
			mCompanyUnderLine.setVisibility(View.GONE);

			mUserLayout.setBackgroundResource(R.drawable.ic_v4_login_edit_bg);
			mPhoneLayout.setBackgroundResource(R.drawable.ic_v4_login_edit_bg);
			mCompanyLayout.setBackgroundResource(R.drawable.ic_v4_login_edit_bg);
		} else {
			mRootView.setBackgroundResource(R.drawable.ic_v4_login_bg);
			mTitleBar.setBackgroundColor(Color.parseColor("#004E73"));
			mCompanyLayout.setVisibility(View.GONE);
		}
	}


	@Override
	public void onClick(View v) {
		// Fast repeated taps are dropped for every view, including the reset icons and the back
		// button.
		if(GKUtils.isFastDoubleClick()){
			return;
		}
		if(v == mUserReset){
			mUserEt.setText("");
		}else if(v == mPhoneReset){
			mPhoneEt.setText("");
		}else if(v == mCompanyReset){
			mCompanyEt.setText("");
		}else if(v == mSubmitBtn){
			if(!GeneralTools.isNetworkConnected()) {
				GeneralTools.showToast(MPSRegisterPager.this, ralrano.core.R.string.common_network_disable);
			} else {
				mUsername = mUserEt.getText().toString().trim();
				mPhone = mPhoneEt.getText().toString().trim();
				mCompany = mCompanyEt.getText().toString().trim();
				// Checks run in this order and stop at the first failure: empty name, empty phone,
				// empty company only while its row is visible, then phone format. Input of only
				// spaces trims to empty and fails here.
				if (TextUtils.isEmpty(mUsername)) { // 用户名不能为空
					GeneralTools.showToast(MPSRegisterPager.this, "Worng!");
				} else if (TextUtils.isEmpty(mPhone)) { // 手机号不能为空
					GeneralTools.showToast(MPSRegisterPager.this, ralrano.core.R.string.register_phone_cannt_null);
				} else if(mCompanyLayout.getVisibility() == View.VISIBLE && TextUtils.isEmpty(mCompany)){
                    GeneralTools.showToast(MPSRegisterPager.this, ralrano.core.R.string.register_company_cannt_null);
				} else if (!isMobileNO(mPhone)) { // 手机号不对
					GeneralTools.showToast(MPSRegisterPager.this, ralrano.core.R.string.register_phone_wrong);
				} else {
					doRegister();
				}
			}
		}else if(v == mBack){
			finish();
		}
	}
	
	/**
	 * 注册
	 */
	private void doRegister() {
		mDialog.show();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("platform", "mlp"); // 平台类型
		params.put("domain", AppConfig.getDomain());
		params.put("FullName",mUsername);
		params.put("username", mPhone);	// 手机号

		JSONArray array = new JSONArray();
		JSONObject jsonObject = new JSONObject();
		try {
			// The company text goes inside the "attributes" array under a fixed id. The entry is
			// built even when the company row is hidden, carrying whatever that field holds.
			jsonObject.put("id", 624);
			jsonObject.put("text", mCompany);
			array.put(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("attributes",array);

		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				// A null response only dismisses the dialog, with no message shown.
				if (response != null) {
					int code = response.optInt("code");
					// A code of 0 shows the success text with the phone number filled in and
					// closes the screen; 40206 shows the phone-exists text; any other code shows
					// the generic failure text.
					if (code == 0) { // 注册成功
						GeneralTools.showToast(MPSRegisterPager.this, String.format(
								getResources().getString(ralrano.core.R.string.register_success), mPhone));
						finish();
					} else if (40206 == code) { // 手机号已存在
						Toast.makeText(MPSRegisterPager.this, String.format(
								getResources().getString(ralrano.core.R.string.register_phone_has_exist),
								mPhone), Toast.LENGTH_SHORT).show();
					} else { // 注册失败
						GeneralTools.showToast(MPSRegisterPager.this,
								ralrano.core.R.string.register_failed);
					}
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				// Only HTTP 401 or 403 shows the token-expired alert; any other error, or one
				// without a network response, just dismisses the dialog silently.
				if(error != null && error.networkResponse != null){
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(MPSRegisterPager.this);
					}
				}
			}
		};
		// String.replace swaps every "v1" in the URL, so a path such as ".../v1/register" becomes
		// ".../custom/register".
		String url=  AppHttpUrls.URL_REGISTER_SUBMIT.replace("v1", "custom");
		mRequestHelper.getJSONObject4PostWithJsonParam(url, params, 180000, true, success, error);
	}
	/**
	 * 判断是否是手机号
	 */
	private boolean isMobileNO(String mobiles) {
		// Accepts exactly 11 digits: a prefix of 13, 14, 15, 17 or 18 followed by 8 more digits.
		// "13800000000" matches, while "16800000000" or a 12-digit number fails.
		Pattern p = Pattern.compile("^((13[0-9])|(14[0-9])|(15[0-9])|(17[0-9])|(18[0-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	/**
	 * One instance per field. Each watcher reads the other watchers and the submit button from the
	 * outer activity, so all of them must exist before any text changes.
	 */
	class EditWatcher implements TextWatcher {
		private ImageView mResetIcon;
		/**
		 * True while the watched field holds at least one character, including spaces, which
		 * onClick later trims away.
		 */
		private boolean mEditIfNull = false;

		public EditWatcher(ImageView resetIcon) {
			mResetIcon = resetIcon;
		}

		@Override
		public void afterTextChanged(Editable s) {
			if(s != null){
				if(s.length() > 0){
					mEditIfNull = true;
					mResetIcon.setVisibility(View.VISIBLE);
				}else{
					mEditIfNull = false;
					mResetIcon.setVisibility(View.GONE);
				}
				// The company watcher is ignored here, so a required company field never enables
				// or dims the button. Once clickable, the button is never made unclickable again;
				// only its color goes back to dimmed, and the checks in onClick still reject empty
				// fields.
				if(mUserWatcher.EditIfNull() && mPhoneWatcher.EditIfNull()){
					mSubmitBtn.setBackgroundColor(Color.parseColor("#e70834"));
					mSubmitBtn.setClickable(true);
				}else{
					if(mSubmitBtn.isClickable()){
						mSubmitBtn.setBackgroundColor(Color.parseColor("#b0e70834"));
					}
				}
				
			}
		}


		/**
		 * Read by every watcher's afterTextChanged to decide the submit button state from the name
		 * and phone fields together.
		 */
		public boolean EditIfNull(){
			return mEditIfNull;
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

	@Override
	public boolean isUseGestureView() {
		return true;
	}

}
