/*
 * Runs a phone sign-in screen: the user types a phone number, asks for a verification code, then
 * logs in with the number and that code as the password. Clicks lead to two Volley POST requests
 * that share one wait dialog, and cancelling the dialog cancels the pending request. The 60-second
 * resend countdown is kept in the VerifyCodeTimerHelper singleton, so it keeps running after this
 * screen closes. The page registers itself in the static listeners proxy to get start, tick and
 * finish callbacks. Leaving the screen saves the typed number and code in that singleton, and
 * onCreate restores them.
 */
package com.ralrano.model.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.LoginTools;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.EncryptUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class QuickExperiencePager extends BaseActivity 
	implements View.OnClickListener, VerifyCodeTimerCallback {

	public static final String TAG = QuickExperiencePager.class.getSimpleName();

	/**
	 * Shared with VerifyCodeTimerHelper. The countdown outlives any one page, so it looks up its
	 * callback through this static proxy on every event. That lets it reach whichever page
	 * instance is registered now. The proxy is emptied in onDestroy.
	 */
	public static MPSMonitorProxy listeners = new MPSMonitorProxy(VerifyCodeTimerCallback.class);
	
	private ImageView mBackBtn;
	private EditText mPhoneEdit;
	private EditText mMaskEdit;
	private TextView mStartBtn;
	private Button mGetMaskBtn;
	// 网络请求类
	private VolleyRequestHelper mRequestHelper;

	/**
	 * Modal wait dialog used by both requests. It is built once in initViews, and cancelling it
	 * cancels the pending request.
	 */
	private MPSWaitDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_quick_experience_pager);
		
		// Must run before the restore below, because it binds the EditText fields and registers
		// this page for timer callbacks.
		initViews();
		
		// restore the phone number and code kept from the last visit
		String phoneNum = VerifyCodeTimerHelper.getInstance().getQuickPhoneNum();
		String maskCode = VerifyCodeTimerHelper.getInstance().getQuickMaskCode();
		mPhoneEdit.setText(phoneNum);
		// Moves the cursor to the end of the restored text.
		mPhoneEdit.setSelection(mPhoneEdit.length());
		mMaskEdit.setText(maskCode);
		mMaskEdit.setSelection(mMaskEdit.length());
		
		// A countdown started on an earlier visit may still be running, so its state is shown
		// right away rather than at the next tick.
		boolean isTimerRunning = VerifyCodeTimerHelper.getInstance().isQuickExperienceTimerStart();
		if (isTimerRunning) {
			VerifyCodeTimerHelper.QuickExperienceVerifyCodeTimer timer = VerifyCodeTimerHelper.getInstance().getQuickExperienceVerifyCodeTimer();
			if (null != timer) {
				// seconds holds the value from the timer's last onTick, so the button shows the
				// remaining time at once. It is 0 if no tick has run yet.
				this.onTimerTick(timer.seconds);
			}
		} else {
			// No countdown is running: the button is unlocked and styled from the restored phone
			// number.
			this.onTimerFinish();
		}
	}
	
	/**
	 * Registers this page for timer callbacks, creates the request helper tagged with TAG and
	 * builds the wait dialog. It then binds views and click handlers and adds a watcher that
	 * restyles the code button as the number changes. Called once from onCreate, before any view
	 * is used.
	 */
	private void initViews() {

		// listeners
		listeners.addListener(this);
		
		// requests
		mRequestHelper = AppConfig.getRequestHelper(TAG);

		// dialog
		mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				// Cancelling the dialog also cancels the pending request on the shared helper.
				mRequestHelper.cancelRequest();
			}
		});
		
		// header
		mBackBtn = (ImageView) findViewById(R.id.experience_back_btn);
		
		// body
		mPhoneEdit = (EditText) findViewById(R.id.experience_phone_edit);
		mMaskEdit = (EditText) findViewById(R.id.experience_mask_edt);
		mStartBtn = (TextView) findViewById(R.id.experience_start_btn);
		mGetMaskBtn = (Button)findViewById(R.id.experience_mask_btn);
		
		mGetMaskBtn.setOnClickListener(this);
		mStartBtn.setOnClickListener(this);
		mBackBtn.setOnClickListener(this);
		
		// Keeps the code button's look in step with whether the typed number passes
		// checkPhoneNumber.
		mPhoneEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			@Override
			public void afterTextChanged(Editable s) {
				// 只有在没有验证码倒计时的情况下才会判断手机号
				boolean isTimerRunning = VerifyCodeTimerHelper.getInstance().isQuickExperienceTimerStart();
				// While a countdown runs, the button shows the remaining seconds, so restyling is
				// skipped; onTimerFinish restyles it when the countdown ends. Only text and
				// colours change here; clickability is left to the timer callbacks.
				if (!isTimerRunning) {
					String phone = s.toString();
					// A valid number gets the white background with red text; anything else gets
					// the grey style.
					if (GeneralTools.checkPhoneNumber(phone)) {
						mGetMaskBtn.setText(ralrano.core.R.string.quick_ex_get_mask);
						mGetMaskBtn.setBackgroundColor(Color.parseColor("#ffffff"));
						mGetMaskBtn.setTextColor(Color.parseColor("#f42a43"));
					} else {
						mGetMaskBtn.setText(ralrano.core.R.string.quick_ex_get_mask);
						mGetMaskBtn.setBackgroundColor(Color.parseColor("#85a0b3"));
						mGetMaskBtn.setTextColor(Color.parseColor("#e8e6e7"));
					}
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Removes every registered listener, not only this page, so a running timer no longer
		// reaches this destroyed page.
		listeners.removeAllListeners();
		super.onDestroy();
	}
	
	@Override
    public void onClick(View v) {
		// A click that GKUtils.isFastDoubleClick reports as a rapid repeat is ignored.
		if (GKUtils.isFastDoubleClick()) {
			return;
		}
	    if (v == mBackBtn) {
	    	finishActivity();
	    } else if (v == mStartBtn) {
	    	String phone = mPhoneEdit.getText().toString().trim();
			String mask = mMaskEdit.getText().toString().trim();
	    	// Both fields are required. A non-empty but invalid phone number fails both branches,
	    	// so the click does nothing and shows no toast.
	    	if (GeneralTools.isAnyEmpty(phone, mask)) {
	    		GeneralTools.showToast(this, ralrano.core.R.string.quick_ex_input_phone_mask);
			} else if (GeneralTools.checkPhoneNumber(phone)) {
				startQuickExperience();
			}
	    } else if (v == mGetMaskBtn) {
	    	String phone = mPhoneEdit.getText().toString().trim();
	    	// A code is requested only for a number that passes checkPhoneNumber; otherwise the
	    	// user is asked to enter one.
	    	if (GeneralTools.checkPhoneNumber(phone)) {
	    		sendGetMaskRequest();
	    	} else {
	    		GeneralTools.showToast(this, ralrano.core.R.string.quick_ex_input_phone);
	    	}
	    }
	}
	
	// ****************************************
	// 	                  网络请求
	// ****************************************
	
	/**
	 * 获取验证码
	 */
	private void sendGetMaskRequest() {
		// Posts the trimmed phone number and a fixed domain to have a code sent. Nothing is sent
		// while the device reports no network.
		if (!GeneralTools.isNetworkConnected()) {
			GeneralTools.showToast(this, ralrano.core.R.string.common_network_disable);
		} else { 
			
			// Dismiss then show, so the same dialog is displayed fresh whether or not it was
			// already up.
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog.show(); 
			}

			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {

					if (null != mDialog && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					
					// A code of 0 in the body means success. optInt returns 0 when the key is
					// missing, so a body without code also counts as success. Starting the shared
					// timer calls onTimerStart on this page through the listeners proxy; a timer
					// that is already running is left alone.
					if (response != null && response.optInt("code") == 0) {
						VerifyCodeTimerHelper.getInstance().startQuickExperienceTimer();
						GeneralTools.showToast(QuickExperiencePager.this, ralrano.core.R.string.quick_ex_get_mask_ok_phone);
					} else {
						GeneralTools.showToast(QuickExperiencePager.this, ralrano.core.R.string.get_maskcode_fail);
					}
				}
			};
			
			Response.ErrorListener error = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					
					if (null != mDialog && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					
					// Only HTTP errors carry networkResponse; failures without one fall through to
					// the generic toast. 401 and 403 open the token-expired alert, and 400 gets
					// its own message.
					if (error != null && error.networkResponse != null) {
						int statusCode = error.networkResponse.statusCode;
						if (statusCode == 401 || statusCode == 403) {
							LogicUtils.getInstance().showAlertAfterTokenExpired(QuickExperiencePager.this);
							return;
						} else if (statusCode == 400) {
							GeneralTools.showToast(QuickExperiencePager.this, ralrano.core.R.string.passwd_unset_info);
							return;
						}
					}
					GeneralTools.showToast(QuickExperiencePager.this, ralrano.core.R.string.get_maskcode_fail);
				}
			};

			String httpUrl = "http://demo.trial-service.example/api/v2/user/register/trial/";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("phone", mPhoneEdit.getText().toString().trim());
			params.put("domain", "demo");
			// The timeout is 3 * 60 * 1000 = 180000 ms.
			mRequestHelper.getJSONObject4PostWithJsonParam(httpUrl, params, 3 * 60 * 1000, true, 
					success, error);
		}
	}
	
	/**
	 * 登陆
	 */
	private void startQuickExperience() {
		// Logs in with the phone number as username and the received code as password, and opens
		// the main page on success.
		if (!GeneralTools.isNetworkConnected()) {
			GeneralTools.showToast(this, ralrano.core.R.string.common_network_disable);
		} else { 
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog.show(); 
			}

			// Captured once as finals, so the success listener saves the same values that were
			// sent even if the fields change while the request is pending.
			final String username = mPhoneEdit.getText().toString().trim();
			final String password = mMaskEdit.getText().toString().trim();

			String loginUrl = AppConfig.getHost() + "user/login/";
			String domain = "demo";
			
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("username", username);
			// The code is not sent as typed. EncryptUtil.buildECBString is given the username
			// joined with a fixed suffix, together with the code, and its result becomes the
			// password value.
			params.put("password", EncryptUtil.buildECBString(username + "KEY_SALT_PLACEHOLDER", password));
			params.put("domain", domain);
			params.put("auth", "token");
			params.put("platform", "mlp");
			params.put("client_version", AppConfig.getPackage());
			params.put("device_name", Build.MODEL);
			params.put("os", "1");
			// SDK_INT turned into text; for example, 23 becomes "23".
			params.put("os_version", Build.VERSION.SDK_INT + "");

			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					
					if (null != mDialog && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					
					// Any non-null body counts as a successful login; no code field is checked
					// here, unlike the code request.
					if (response != null) {
						// The code as typed, not the encrypted value, is passed on for saving.
						LoginTools.saveUserInfoOnLoginSuccessed(response, username, password, "gikoo", false);
						// Resets the do_token_expired preference to false after a fresh login.
						Preferences.putBoolean("do_token_expired", false);
						startActivity(new Intent(QuickExperiencePager.this, MPSMainPager.class));
						// Tells a caller that started this screen for a result that login
						// succeeded. finishActivity then saves the fields and plays the exit
						// animation.
						setResult(RESULT_OK, new Intent());
						finishActivity();
					} else {
						GeneralTools.showToast(QuickExperiencePager.this, ralrano.core.R.string.login_quick_input_error);
					}
				}
			};

			Response.ErrorListener error = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					
					if (null != mDialog && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					
					// Only 401 and 403 are singled out. Every other failure, including those
					// without a response, shows the login error toast.
					if (error != null && error.networkResponse != null) {
						int statusCode = error.networkResponse.statusCode;
						if (statusCode == 401 || statusCode == 403) {
							LogicUtils.getInstance().showAlertAfterTokenExpired(QuickExperiencePager.this);
							return;
						}
					}
					GeneralTools.showToast(QuickExperiencePager.this, ralrano.core.R.string.login_quick_input_error);
				}
			};

			// Same 180000 ms timeout as the code request.
			mRequestHelper.getJSONObject4PostWithJsonParam(loginUrl, params, 3 * 60 * 1000, false, 
					success, error);
		}
	}
	
	@Override
	public void onBackPressed() {
		// super already finishes the activity; finishActivity is still called to save the typed
		// values and apply the exit animation.
		super.onBackPressed();
		finishActivity();
	}
	
	/**
	 * Saves the trimmed phone and code in the singleton before finishing, which lets onCreate
	 * restore them on the next visit. overridePendingTransition must follow finish for its
	 * animation to apply.
	 */
	private void finishActivity() {
		VerifyCodeTimerHelper.getInstance().setQuickPhoneNum(mPhoneEdit.getText().toString().trim());
		VerifyCodeTimerHelper.getInstance().setQuickMaskCode(mMaskEdit.getText().toString().trim());
		
		finish();
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
	}

	@Override
	public void onTimerStart() {
		// Called from the timer's constructor, so the button is locked before the first tick.
		// "60S" matches the 60 * 1000 ms duration set in VerifyCodeTimerHelper.
		mGetMaskBtn.setClickable(false);
		mGetMaskBtn.setBackgroundColor(Color.parseColor("#9ab0be"));
		mGetMaskBtn.setTextColor(Color.parseColor("#e8e6e7"));
		mGetMaskBtn.setText("60S");
	}

	@Override
	public void onTimerTick(long seconds) {
		mGetMaskBtn.setClickable(false);
		mGetMaskBtn.setBackgroundColor(Color.parseColor("#9ab0be"));
		mGetMaskBtn.setTextColor(Color.parseColor("#e8e6e7"));
		// seconds is whole seconds left; for example, 42 shows as "42S". The button stays
		// unclickable on every tick.
		mGetMaskBtn.setText(seconds + "S");
	}
	@Override
	public void onTimerFinish() {
		// Unlocks the button and picks its style from the current phone number, using the same
		// rules as the text watcher.
		mGetMaskBtn.setClickable(true);
		String phone = mPhoneEdit.getText().toString().trim();
		if (GeneralTools.checkPhoneNumber(phone)) {
			mGetMaskBtn.setText(ralrano.core.R.string.quick_ex_get_mask);
			mGetMaskBtn.setBackgroundColor(Color.parseColor("#ffffff"));
			mGetMaskBtn.setTextColor(Color.parseColor("#f42a43"));
		} else {
			mGetMaskBtn.setText(ralrano.core.R.string.quick_ex_get_mask);
			mGetMaskBtn.setBackgroundColor(Color.parseColor("#85a0b3"));
			mGetMaskBtn.setTextColor(Color.parseColor("#e8e6e7"));
		}
	}
}
