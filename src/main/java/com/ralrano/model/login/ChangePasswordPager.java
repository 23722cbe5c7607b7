/*
 * Lets the signed-in user change their password. The submit handler checks the three inputs
 * locally, then changePassword posts the old and new passwords, each passed through EncryptUtil
 * with a key built from the stored account name, to user/new-password/. A wait dialog covers the
 * request, and cancelling that dialog cancels the request. Server code 0 shows a success alert and
 * clears need_change_password; confirming that alert saves the new password, clears is_first_login
 * and opens the main screen. Other results show a failure alert or, on 401/403, the token-expired
 * alert.
 */
package com.ralrano.model.login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.AlertHelper;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.EncryptUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ChangePasswordPager extends BaseActivity{

	private static final  String TAG = "EditUserInfoActivity";
	private EditText mNewPwd;
	private EditText mOldPwd;
	private EditText mReNewPwd;
	private TextView mWornText;
	private Button mSubmit;
	private MPSWaitDialog mDialog;
	private VolleyRequestHelper mRequestHelper;
	public static final  String CHANGE_TYPE = "change_type";
	private Context mContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pwd);
		mContext = this;
		initUI();

	}

	private void initUI() {
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// Cancelling the wait dialog cancels the requests of mRequestHelper, so a closed dialog
		// leaves no password change in flight.
		mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}

		});
		mWornText = (TextView) findViewById(R.id.worn_txt);
		mOldPwd = (EditText) findViewById(R.id.old_pwd);
		mNewPwd = (EditText) findViewById(R.id.new_pwd);
		mReNewPwd = (EditText) findViewById(R.id.renew_pwd);
		mSubmit = (Button) findViewById(R.id.submit_new_pwd);
		SubmitClick();
	}

	private void SubmitClick() {
		mSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Taps that come too soon after an earlier one are ignored, so one press cannot
				// send two requests.
				if(!GKUtils.isFastDoubleClick()){
					String oldPsdValue = mOldPwd.getText().toString().trim();
					String newPsdValue = mNewPwd.getText().toString().trim();
					String rePsdValue = mReNewPwd.getText().toString().trim();
					// The checks run in order and stop at the first failure: empty field, old
					// password differs from the stored one, confirmation differs, too short, too
					// few kinds of character.
					if (GeneralTools.isAnyEmpty(oldPsdValue, newPsdValue, rePsdValue)) {
						GeneralTools.showToast(mContext, ralrano.core.R.string.change_password_empty);
					} else {
						// The old password is compared with the one saved in preferences, so a
						// wrong entry never reaches the server.
						String password = Preferences.getString("password", "").trim();
						if (!password.equals(oldPsdValue)) {
							GeneralTools.showToast(mContext, ralrano.core.R.string.change_password_old_wrong);
						} else if (!newPsdValue.equals(rePsdValue)) {
							GeneralTools.showToast(mContext, ralrano.core.R.string.change_password_not_equal);

						}else if(newPsdValue.length()<8){
							AlertHelper.show1BAlert(ChangePasswordPager.this, "Your password is too short, and it should be no less than 8 bits!");
						}else{
							boolean isDigit = false;
							boolean isLowerCase = false;
							boolean isUpperCase = false;
							boolean isSpecialCase = false;
							// Each char adds to at most one class, tested in the order digit,
							// lowercase, uppercase, special; inner spaces and non-ASCII symbols
							// add to none.
							for(int i=0;i<newPsdValue.length();i++){
								if(Character.isDigit(newPsdValue.charAt(i))){
									isDigit = true;
								}else if(Character.isLowerCase(newPsdValue.charAt(i))){
									isLowerCase = true;
								}else if(Character.isUpperCase(newPsdValue.charAt(i))){
									isUpperCase = true;
								}else if(isMatchSpecialChart(newPsdValue.substring(i, i+1))){
									isSpecialCase = true;
								}
							}
							// Counts the distinct classes present and needs at least 3 of 4; for
							// example 'abcd1234' has two and is refused, while 'abcd123!' has
							// three and is sent.
							int count = 0;
							if(isDigit){
								count++;
							}
							if(isLowerCase){
								count++;
							}
							if(isUpperCase){
								count++;
							}
							if(isSpecialCase){
								count++;
							}
							if(count<3){
								AlertHelper.show1BAlert(ChangePasswordPager.this, "Your password must contain at least three kinds of the following: 'lowercase letters', 'capital letters', 'numbers', and 'special symbols'!");
							}else{
								changePassword(oldPsdValue, newPsdValue);
							}
						}
					}
				}
				
			}
		});
	}
	
	/**
	 * Matches one printable ASCII char from 0x21 to 0x7e (space excluded) that is not a letter or
	 * digit; '!' and '_' match, but 'a', ' ' and 'é' do not. The pattern is compiled again on each
	 * call.
	 */
	private boolean isMatchSpecialChart(String txt){
		Pattern p = Pattern.compile("((?=[\\x21-\\x7e]+)[^A-Za-z0-9])");  
		Matcher m = p.matcher(txt);  
		return m.matches();
	}

	private void changePassword(String oldPsd, String newPsd) {
		// Shown before the request so the user can cancel it; both callbacks dismiss it.
		mDialog.show();
		// Encrypt those passwords
		String keyStr = Preferences.getString("account_name","") + "KEY_SUFFIX_PLACEHOLDER";

		// The old and new values go through the same keyStr, so the key depends on the account
		// name saved in preferences.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("old", EncryptUtil.buildECBString(keyStr, oldPsd));
		params.put("new", EncryptUtil.buildECBString(keyStr, newPsd));

		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				if (response != null) {
					// optInt gives 0 when code is missing, so a response without code counts as
					// success.
					int code = response.optInt("code");
					if (code == 0) {
						showAlertDialog(ralrano.core.R.string.change_password_success, true);
						// need_change_password is cleared at once, but the stored password changes
						// only when the user confirms the alert.
						Preferences.putBoolean("need_change_password", false);
					} else {
						showAlertDialog(ralrano.core.R.string.change_password_failed, false);
					}
				}

			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				// A 401 or 403 shows the token-expired alert and any other HTTP status shows
				// nothing; only failures without a network response show the failure alert.
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(ChangePasswordPager.this);
					} 
				}else{
					showAlertDialog(ralrano.core.R.string.change_password_failed, false);
				}
			}
		};

		// Posts params as a JSON body with a timeout of 180000 ms.
		mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHost() + "user/new-password/", params, 3 * 60 * 1000, true, success, error);
	}

	/**
	 * ifSuccess decides whether confirming also saves the new password and moves to the main
	 * screen; after a failure the alert just closes and the form stays open.
	 */
	private void showAlertDialog(int msgResId, final boolean ifSuccess) {
		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(this);
		builder.setTitle(ralrano.core.R.string.dialog_general_title);
		builder.setMessage(msgResId);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dialog) {
				dialog.dismiss();
				if (ifSuccess) { // After modified password successfully, your app should jump to main interface.
					Preferences.putString("password", mNewPwd.getText().toString().trim());
					// if First login account, login,modify login status;
					Preferences.putBoolean("is_first_login", false);
					// finish removes this screen, so pressing back from the main screen does not
					// return to the password form.
					startActivity(new Intent(mContext, MPSMainPager.class));
					finish();
				}
			}
		});
		builder.create().show();
	}
}
