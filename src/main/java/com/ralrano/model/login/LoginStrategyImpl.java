/*
 * Implements the login-screen strategy: it restyles the shared login page for whichever app
 * package is configured, and runs two alternative network login flows that end by opening the main
 * screen. onUIChangeStrategy reads AppConfig.getPackage() and walks a chain of package constants.
 * The first match hides or shows widgets, recolours lines and text, and shifts margins on the
 * page's public view fields. If nothing matches, the page keeps its layout as inflated. Both login
 * flows share one finish: save the user info, clear the "do_token_expired" flag, report the device
 * through doReportDeviceInfoRequest, clear "is_first_login", start MPSMainPager and finish the
 * login page. Preferences is the shared state between these steps and the rest of the app.
 */
package com.ralrano.model.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;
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
 * Stateless strategy bound to BaseLoginPager; every method gets the page, the dialog and the
 * request helper as arguments, so the single instance holds no per-screen data and can serve any
 * login page.
 */
public class LoginStrategyImpl implements LoginStrategyIf<BaseLoginPager> {
	/**
	 * Created eagerly when the class loads, so getInstance never returns null and needs no
	 * locking.
	 */
	private static LoginStrategyImpl instance = new LoginStrategyImpl();

	/**
	 * Private so that the static field stays the only instance; callers go through getInstance.
	 */
	private LoginStrategyImpl() {

	}

	/**
	 * Returns the shared instance; the login success handlers below also call it to reach
	 * doReportDeviceInfoRequest from inside their anonymous listeners.
	 */
	public static LoginStrategyImpl getInstance() {
		return instance;
	}

	/**
	 * Always returns 0, whatever the configured package is, because the package check has an empty
	 * body and the return follows it unconditionally.
	 */
	@Override
	public int getCustomLayout() {
		if (AppConfig.PKG_BASE.equals(AppConfig.getPackage())) {
		}
		return 0;
	}

	/**
	 * Posts device details to the notification endpoint and, on a reply whose code is 0, stores
	 * the returned id under "device_id" in Preferences. Failures are silent, so callers get no
	 * signal either way. Both login flows call it right after saving the user info.
	 */
	public void doReportDeviceInfoRequest(Context context, VolleyRequestHelper mVolleyRequestHelper) {
		Map<String, Object> params = new HashMap<String, Object>();
		// Both "notification_type" and "os" are sent as the fixed strings "2" and "1"; the login
		// requests below also send "os" as "1".
		params.put("notification_type" ,"2");
		// The token is read from Preferences at call time. If nothing was stored under "token", an
		// empty string is sent rather than omitting the key.
		params.put("device_token" ,Preferences.getString("token", ""));
		// Falls back to the twelve-zero string from getMacAddress when no address can be read, so
		// this key is always present.
		params.put("mac_addr" ,getMacAddress(context));
		params.put("device_name" ,Build.MODEL);
		params.put("client_version" ,GeneralTools.getVersion(context));
		// String concatenation turns the integer SDK level into text; an SDK level of 30 is sent
		// as "30".
		params.put("os_version" ,""+Build.VERSION.SDK_INT);
		params.put("os" ,"1");
		// Runs on a successful HTTP exchange; it only writes "device_id" and never touches the UI.
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if (response != null) {
					// optInt yields 0 when "code" is absent or not numeric, so a reply without
					// that key also enters the branch below.
					int code = response.optInt("code");
					if (code == 0) {
						JSONObject obj = response.optJSONObject("detail");
						String id = obj.optString("id");
						// Overwrites any earlier "device_id" on every successful report; optString
						// stores an empty string if "id" is missing.
						Preferences.putString("device_id", id);
					}
				}
			}
		};
		
		// Network and server errors are swallowed, so an earlier "device_id" stays as it was and
		// no retry is scheduled.
		Response.ErrorListener error = new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				//服务器异常
			}
		};
		// Built by plain concatenation, so the value from AppConfig.getHost() must already end
		// with a path separator for the suffix to join correctly.
		String httpUrl = AppConfig.getHost() + "notification/client/";
		// Same 180000 value and listener pair pattern as the login requests; the boolean flag here
		// is true, whereas both login posts pass false.
		mVolleyRequestHelper.getJSONObject4PostWithJsonParam(httpUrl, params, 180000, true, success, error);
	}
	

	/**
	 * Reads the Wi-Fi MAC address through WifiManager. It returns the twelve-zero default whenever
	 * the service or connection info is missing, the address is empty, or any exception is thrown.
	 */
	private String getMacAddress(Context context) {
		// Default returned for every failure path, so callers never receive null.
		String mac_address = "000000000000";
		try {
			WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// getSystemService may return null; the ternary avoids calling getConnectionInfo on
			// it.
			WifiInfo wifiInfo = (null == wifiMgr ? null : wifiMgr.getConnectionInfo());
			// TextUtils.isEmpty covers both null and "", so either keeps the default value.
			if (null != wifiInfo && !TextUtils.isEmpty(wifiInfo.getMacAddress())){
				mac_address = wifiInfo.getMacAddress();
			}
		} catch (Exception e) {
			// Any exception, for example a permission failure from the Wi-Fi service, is only
			// printed and the default is returned.
			e.printStackTrace();
		}
		return mac_address;
	}

	/**
	 * Restyles the login page by package. The if/else chain compares AppConfig.getPackage() with
	 * each constant in order, and only the first equal one runs. No matching package leaves every
	 * view as inflated. Visibility uses GONE to remove a view from layout and INVISIBLE to keep
	 * its space, which is why some branches still set a margin on a hidden logo. The LayoutParams
	 * objects are edited in place without calling setLayoutParams, so the new margins and heights
	 * take effect at the next layout pass.
	 */
	@Override
	public void onUIChangeStrategy(BaseLoginPager base) {
		if (AppConfig.PKG_BASE.equals(AppConfig.getPackage())) {
			// The only branch that forces the domain input to VISIBLE, so this package is the one
			// where users type a domain. Register is removed.
			base.mDomainInputLayout.setVisibility(View.VISIBLE);
			base.mRegisterBtn.setVisibility(View.GONE);
			
			// The cast assumes the logo's parent is a LinearLayout; a different parent in the
			// layout XML would throw ClassCastException here, and the same holds for every such
			// cast below.
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			// applyDimension multiplies by display density: 20dp at density 2.0 gives 40px, and at
			// density 2.625 it gives 52.5, which the int cast truncates to 52.
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, base.getResources().getDisplayMetrics());
			
			LinearLayout.LayoutParams userEditParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout.getLayoutParams();
			userEditParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, base.getResources().getDisplayMetrics());
			
		} else if (AppConfig.GIKOO_PACAKAGE.equals(AppConfig.getPackage())) {
			// Hides domain, register and preview but leaves find-password and power-by as
			// inflated; only the logo margin changes, to 30dp.
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, base.getResources().getDisplayMetrics());
			
		}else if(AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage())){
			// Hides domain, register, preview and power-by, then turns both underline views, both
			// edit texts (hint and typed text alike) and the find-password link grey; the logo
			// moves down 80dp.
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			base.mPowerByBtn.setVisibility(View.GONE);
			
			base.mUserNameLine.setBackgroundColor(Color.GRAY);
			base.mPasswordLine.setBackgroundColor(Color.GRAY);
			
			base.mUserNameEdit.setHintTextColor(Color.GRAY);
			base.mUserNameEdit.setTextColor(Color.GRAY);
			base.mPasswordEdit.setHintTextColor(Color.GRAY);
			base.mPasswordEdit.setTextColor(Color.GRAY);

			base.mFindPasswordText.setTextColor(Color.GRAY);
			base.mFindPasswordLine.setBackgroundColor(Color.GRAY);
			
			
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, base.getResources().getDisplayMetrics());
			
		}else if (AppConfig.ITVALUE_PACKAGE.equals(AppConfig.getPackage())) {
			// Hides the widest set of controls, including both find-password views and the custom
			// layout, and boxes the credentials instead of underlining them.
			base.mFindPasswordText.setVisibility(View.GONE);
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			base.mPowerByBtn.setVisibility(View.GONE);
			base.mFindPasswordBtn.setVisibility(View.GONE);
			base.mCostomLayout.setVisibility(View.GONE);
			
			// The background is set before setPadding because assigning a drawable background can
			// replace the view's padding with the drawable's own. Calling setPadding afterwards
			// keeps the explicit values. Those values are raw pixels, not dp.
			base.mUserAndPsdLayout.setBackgroundResource(R.drawable.user_and_psd_bg);
			base.mUserAndPsdLayout.setPadding(0, 2, 0, 2);
			// The credentials box gets 50dp of top margin and 10dp at each side; at density 3.0
			// that is 150px on top and 30px left and right.
			LinearLayout.LayoutParams bgParams = (LinearLayout.LayoutParams) base.mUserAndPsdLayout.getLayoutParams();
			bgParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, base.getResources().getDisplayMetrics());
			bgParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, base.getResources().getDisplayMetrics());
			bgParams.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, base.getResources().getDisplayMetrics());
			
			// Zeroing the top margin and fixing the height at 50dp stacks the two inputs flush
			// inside the box; the password input below gets the same treatment.
			LinearLayout.LayoutParams userParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout.getLayoutParams();
			userParams.topMargin = 0;
			userParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, base.getResources().getDisplayMetrics());
			
			LinearLayout.LayoutParams psdParams = (LinearLayout.LayoutParams) base.mPasswordInputLayout.getLayoutParams();
			psdParams.topMargin = 0;
			psdParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, base.getResources().getDisplayMetrics());
			
			// Only the username underline is recoloured here; the password underline keeps its
			// inflated colour.
			base.mUserNameLine.setBackgroundColor(Color.GRAY);
			
			base.mUserNameEdit.setHintTextColor(Color.GRAY);
			base.mUserNameEdit.setTextColor(Color.GRAY);
			base.mPasswordEdit.setHintTextColor(Color.GRAY);
			base.mPasswordEdit.setTextColor(Color.GRAY);
			
			
			// The logo stays visible here, so its 80dp top margin moves the whole column down.
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, base.getResources().getDisplayMetrics());
			
		} else if (AppConfig.ZIZHU_PACKAGE.equals(AppConfig.getPackage())) {
			// White underlines and white hint and input text; find-password, register and preview
			// are hidden while power-by stays.
			base.mDomainInputLayout.setVisibility(View.GONE);
			
			base.mFindPasswordBtn.setVisibility(View.GONE);
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			
			base.mUserNameLine.setBackgroundColor(Color.WHITE);
			base.mPasswordLine.setBackgroundColor(Color.WHITE);
			
			base.mUserNameEdit.setHintTextColor(Color.WHITE);
			base.mUserNameEdit.setTextColor(Color.WHITE);
			base.mPasswordEdit.setHintTextColor(Color.WHITE);
			base.mPasswordEdit.setTextColor(Color.WHITE);
			
			// Logo drops 90dp and the username input sits 10dp below it.
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, base.getResources().getDisplayMetrics());
			
			LinearLayout.LayoutParams userEditParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout.getLayoutParams();
			userEditParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, base.getResources().getDisplayMetrics());
		} else if (AppConfig.SIMO_PACKAGE.equals(AppConfig.getPackage())) {
			// Colours come from hex strings via Color.parseColor: lighter grey for hints,
			// near-black for typed text, and mid-grey for the underlines.
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			base.mFindPasswordBtn.setVisibility(View.GONE);
			
			base.mUserNameLine.setBackgroundColor(Color.parseColor("#939596"));
			base.mPasswordLine.setBackgroundColor(Color.parseColor("#939596"));
			
			base.mUserNameEdit.setHintTextColor(Color.parseColor("#8e8e8e"));
			base.mUserNameEdit.setTextColor(Color.parseColor("#101010"));
			base.mPasswordEdit.setHintTextColor(Color.parseColor("#8e8e8e"));
			base.mPasswordEdit.setTextColor(Color.parseColor("#101010"));
			
			// Logo at 30dp and username input at 80dp below it, which leaves a larger gap under
			// the logo than above it.
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, base.getResources().getDisplayMetrics());
			
			LinearLayout.LayoutParams userEditParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout.getLayoutParams();
			userEditParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, base.getResources().getDisplayMetrics());
		} else if (AppConfig.XMZ_PACKAGE.equals(AppConfig.getPackage())) {
			// The logo is set INVISIBLE rather than GONE, so it still occupies space and the 90dp
			// logo margin set below still pushes the inputs down.
			base.mDomainInputLayout.setVisibility(View.GONE);
			
			base.mFindPasswordBtn.setVisibility(View.GONE);
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			base.mLoginLogo.setVisibility(View.INVISIBLE);
			base.mUserNameLine.setBackgroundColor(Color.WHITE);
			base.mPasswordLine.setBackgroundColor(Color.WHITE);
			
			base.mUserNameEdit.setHintTextColor(Color.WHITE);
			base.mUserNameEdit.setTextColor(Color.WHITE);
			base.mPasswordEdit.setHintTextColor(Color.WHITE);
			base.mPasswordEdit.setTextColor(Color.WHITE);
			// With the invisible logo's space kept, the inputs start after 90dp, the logo height
			// and a further 60dp.
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, base.getResources().getDisplayMetrics());
			LinearLayout.LayoutParams userEditParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout.getLayoutParams();
			userEditParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, base.getResources().getDisplayMetrics());
		} else if (AppConfig.SHYOUYOU_PACKAGE.equals(AppConfig.getPackage())) {
			// White styling with find-password, register, preview and domain hidden; the logo
			// stays visible.
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mFindPasswordBtn.setVisibility(View.GONE);
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			
			base.mUserNameLine.setBackgroundColor(Color.WHITE);
			base.mPasswordLine.setBackgroundColor(Color.WHITE);
			
			base.mUserNameEdit.setHintTextColor(Color.WHITE);
			base.mUserNameEdit.setTextColor(Color.WHITE);
			base.mPasswordEdit.setHintTextColor(Color.WHITE);
			base.mPasswordEdit.setTextColor(Color.WHITE);
			
			// 50dp above the logo and 30dp above the username input.
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, base.getResources().getDisplayMetrics());
			
			LinearLayout.LayoutParams userEditParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout.getLayoutParams();
			userEditParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, base.getResources().getDisplayMetrics());
		}  else if (AppConfig.WXY_PACKAGE.equals(AppConfig.getPackage())) {
			// Same pattern as the white branches with an invisible logo; the logo's 50dp margin
			// still counts because INVISIBLE keeps its space.
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mFindPasswordBtn.setVisibility(View.GONE);
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			base.mLoginLogo.setVisibility(View.INVISIBLE);
			base.mUserNameLine.setBackgroundColor(Color.WHITE);
			base.mPasswordLine.setBackgroundColor(Color.WHITE);
			
			base.mUserNameEdit.setHintTextColor(Color.WHITE);
			base.mUserNameEdit.setTextColor(Color.WHITE);
			base.mPasswordEdit.setHintTextColor(Color.WHITE);
			base.mPasswordEdit.setTextColor(Color.WHITE);
			// Both the logo and the username input get 50dp; at density 2.0 each becomes 100px.
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, base.getResources().getDisplayMetrics());
			LinearLayout.LayoutParams userEditParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout.getLayoutParams();
			userEditParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, base.getResources().getDisplayMetrics());
		}else if (AppConfig.SJTU_PACKAGE.equals(AppConfig.getPackage())) {
			// Grey underlines combined with hex-parsed hint and text colours; find-password is
			// hidden here while power-by stays.
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			base.mFindPasswordBtn.setVisibility(View.GONE);
			base.mUserNameLine.setBackgroundColor(Color.GRAY);
			base.mPasswordLine.setBackgroundColor(Color.GRAY);
			
			base.mUserNameEdit.setHintTextColor(Color.parseColor("#8e8e8e"));
			base.mUserNameEdit.setTextColor(Color.parseColor("#101010"));
			base.mPasswordEdit.setHintTextColor(Color.parseColor("#8e8e8e"));
			base.mPasswordEdit.setTextColor(Color.parseColor("#101010"));
			
			// Logo and username margins are both 50dp.
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, base.getResources().getDisplayMetrics());
			
			LinearLayout.LayoutParams userEditParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout.getLayoutParams();
			userEditParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, base.getResources().getDisplayMetrics());
		}else if (AppConfig.PORTQHD_PACKAGE.equals(AppConfig.getPackage())) {
			// Hides power-by and the custom layout as well as the usual four; black underlines and
			// black typed text with a mid-grey hint.
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			base.mFindPasswordBtn.setVisibility(View.GONE);
			base.mPowerByBtn.setVisibility(View.GONE);
			base.mCostomLayout.setVisibility(View.GONE);
			
			
			base.mUserNameLine.setBackgroundColor(Color.BLACK);
			base.mPasswordLine.setBackgroundColor(Color.BLACK);
			
			base.mUserNameEdit.setHintTextColor(Color.parseColor("#6d6d6d"));
			base.mUserNameEdit.setTextColor(Color.BLACK);
			base.mPasswordEdit.setHintTextColor(Color.parseColor("#6d6d6d"));
			base.mPasswordEdit.setTextColor(Color.BLACK);
			
			// Logo and username margins are both 50dp, as in the branch above.
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, base.getResources().getDisplayMetrics());
			
			LinearLayout.LayoutParams userEditParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout.getLayoutParams();
			userEditParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, base.getResources().getDisplayMetrics());
		}else if (AppConfig.GIKOOSPACE_PACKAGE.equals(AppConfig.getPackage())) {
			// Unlike most branches this one sets register, find-password, power-by and the custom
			// layout explicitly VISIBLE, so they show whatever the XML default is.
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mRegisterBtn.setVisibility(View.VISIBLE);
			base.mPreviewBtn.setVisibility(View.GONE);
			base.mFindPasswordBtn.setVisibility(View.VISIBLE);
			base.mPowerByBtn.setVisibility(View.VISIBLE);
			base.mCostomLayout.setVisibility(View.VISIBLE);
			// Each input gets a drawable background, and the underline views are removed with GONE
			// so they do not draw on top of the boxed fields.
			base.mUserNameInputLayout.setBackgroundResource(R.drawable.ic_v4_login_edit_bg);
			base.mPasswordInputLayout.setBackgroundResource(R.drawable.ic_v4_login_edit_bg);
			base.mUserNameLine.setVisibility(View.GONE);
			base.mPasswordLine.setVisibility(View.GONE);
			
			
			// Logo and username margins are both 50dp.
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, base.getResources().getDisplayMetrics());
			
			LinearLayout.LayoutParams userEditParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout.getLayoutParams();
			userEditParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, base.getResources().getDisplayMetrics());
		}else if (AppConfig.EAGLE_PACKAGE.equals(AppConfig.getPackage())) {
			// White underlines and text, with the four usual controls hidden and the logo left
			// visible.
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mFindPasswordBtn.setVisibility(View.GONE);
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			base.mUserNameLine.setBackgroundColor(Color.WHITE);
			base.mPasswordLine.setBackgroundColor(Color.WHITE);
			base.mUserNameEdit.setHintTextColor(Color.WHITE);
			base.mUserNameEdit.setTextColor(Color.WHITE);
			base.mPasswordEdit.setHintTextColor(Color.WHITE);
			base.mPasswordEdit.setTextColor(Color.WHITE);
			
			// A smaller 40dp logo margin and only 10dp above the username input.
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, base.getResources().getDisplayMetrics());
			
			LinearLayout.LayoutParams userEditParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout.getLayoutParams();
			userEditParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, base.getResources().getDisplayMetrics());
		}else if (AppConfig.VW_PACKAGE.equals(AppConfig.getPackage())) {
			// Keeps the register button but relabels it from a string resource in the core module.
			// It hides domain, preview and the custom layout, and leaves find-password alone.
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			base.mCostomLayout.setVisibility(View.GONE);
			base.mRegisterBtn.setText(ralrano.core.R.string.register_btn_vw_text);
			base.mUserNameLine.setBackgroundColor(Color.WHITE);
			base.mPasswordLine.setBackgroundColor(Color.WHITE);
			base.mUserNameEdit.setHintTextColor(Color.WHITE);
			base.mUserNameEdit.setTextColor(Color.WHITE);
			base.mPasswordEdit.setHintTextColor(Color.WHITE);
			base.mPasswordEdit.setTextColor(Color.WHITE);
			
			// Only the logo margin is changed here; the username input keeps its inflated spacing.
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, base.getResources().getDisplayMetrics());
		} else if(AppConfig.HIALL_PACKAGE.equals(AppConfig.getPackage())){
			// Recolours the login button text as well as the underlines and edit texts; hint
			// colours are a separate hex from the typed-text colour.
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mFindPasswordBtn.setVisibility(View.GONE);
			
			base.mLoginBtn.setTextColor(Color.parseColor("#c49d43"));
			base.mUserNameLine.setBackgroundColor(Color.parseColor("#ed9e2e"));
			base.mPasswordLine.setBackgroundColor(Color.parseColor("#ed9e2e"));
			
			base.mUserNameEdit.setHintTextColor(Color.parseColor("#ba8919"));
			base.mUserNameEdit.setTextColor(Color.parseColor("#ed9e2e"));
			base.mPasswordEdit.setHintTextColor(Color.parseColor("#ba8919"));
			base.mPasswordEdit.setTextColor(Color.parseColor("#ed9e2e"));
			
			// 80dp logo margin and no change to the username input margin.
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, base.getResources().getDisplayMetrics());
		} else if(AppConfig.BOLONI_PACKAGE.equals(AppConfig.getPackage())){
			// Parse strings with eight hex digits carry an alpha byte first, so the hint colour
			// here is a translucent black while typed text is opaque black.
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mFindPasswordBtn.setVisibility(View.GONE);
			
			base.mLoginBtn.setTextColor(Color.parseColor("#ffffff"));
			base.mUserNameLine.setBackgroundColor(Color.parseColor("#00b7ee"));
			base.mPasswordLine.setBackgroundColor(Color.parseColor("#00b7ee"));
			
			base.mUserNameEdit.setHintTextColor(Color.parseColor("#60000000"));
			base.mUserNameEdit.setTextColor(Color.parseColor("#000000"));
			base.mPasswordEdit.setHintTextColor(Color.parseColor("#60000000"));
			base.mPasswordEdit.setTextColor(Color.parseColor("#000000"));
			
			// Logo at 80dp and username input 100dp below it; at density 2.0 these become 160px
			// and 200px.
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, base.getResources().getDisplayMetrics());
			
			LinearLayout.LayoutParams userEditParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout.getLayoutParams();
			userEditParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, base.getResources().getDisplayMetrics());
		}else if(AppConfig.GJN_PACKAGE.equals(AppConfig.getPackage())){
			// Besides colours, this branch sets both underline heights to 1dp.
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			base.mFindPasswordBtn.setVisibility(View.GONE);
			
			base.mLoginBtn.setTextColor(Color.parseColor("#ffffff"));
			base.mUserNameLine.setBackgroundColor(Color.parseColor("#43C8F2"));
			// The underline views live in a RelativeLayout, so they need
			// RelativeLayout.LayoutParams; a LinearLayout cast here would throw
			// ClassCastException.
			RelativeLayout.LayoutParams usernameParams = (RelativeLayout.LayoutParams) base.mUserNameLine.getLayoutParams();
			// GeneralTools.dip2px supplies the pixel height for 1dp, which keeps the line
			// thickness tied to screen density.
			usernameParams.height = GeneralTools.dip2px(base, 1);
			base.mPasswordLine.setBackgroundColor(Color.parseColor("#43C8F2"));
			RelativeLayout.LayoutParams psswordParams = (RelativeLayout.LayoutParams) base.mPasswordLine.getLayoutParams();
			psswordParams.height = GeneralTools.dip2px(base, 1);
			base.mUserNameEdit.setHintTextColor(Color.parseColor("#A3AFB2"));
			base.mUserNameEdit.setTextColor(Color.parseColor("#A3AFB2"));
			base.mPasswordEdit.setHintTextColor(Color.parseColor("#A3AFB2"));
			base.mPasswordEdit.setTextColor(Color.parseColor("#A3AFB2"));
			
			// 80dp above the logo and 48dp above the username input.
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, base.getResources().getDisplayMetrics());
			
			LinearLayout.LayoutParams userEditParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout.getLayoutParams();
			userEditParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, base.getResources().getDisplayMetrics());
			
			// The custom layout is hidden last; placing it after the margin edits changes nothing,
			// since visibility and LayoutParams are independent.
			base.mCostomLayout.setVisibility(View.GONE);
		}else if(AppConfig.LGXZ_PACKAGE.equals(AppConfig.getPackage())){
			// White login-button text, underlines and edit texts, with 1dp underline heights set
			// through RelativeLayout params as in the branch above.
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			base.mFindPasswordBtn.setVisibility(View.GONE);
			
			base.mLoginBtn.setTextColor(Color.WHITE);
			base.mUserNameLine.setBackgroundColor(Color.WHITE);
			RelativeLayout.LayoutParams usernameParams = (RelativeLayout.LayoutParams) base.mUserNameLine.getLayoutParams();
			usernameParams.height = GeneralTools.dip2px(base, 1);
			base.mPasswordLine.setBackgroundColor(Color.WHITE);
			RelativeLayout.LayoutParams psswordParams = (RelativeLayout.LayoutParams) base.mPasswordLine.getLayoutParams();
			psswordParams.height = GeneralTools.dip2px(base, 1);
			base.mUserNameEdit.setHintTextColor(Color.WHITE);
			base.mUserNameEdit.setTextColor(Color.WHITE);
			base.mPasswordEdit.setHintTextColor(Color.WHITE);
			base.mPasswordEdit.setTextColor(Color.WHITE);
			
			// 80dp logo margin and 48dp above the username input, the same spacing as the previous
			// branch.
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, base.getResources().getDisplayMetrics());
			
			LinearLayout.LayoutParams userEditParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout.getLayoutParams();
			userEditParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, base.getResources().getDisplayMetrics());
		} else if(AppConfig.QINGFENG_PACKAGE.equals(AppConfig.getPackage())){
			// Hides power-by too. The hint colour #80ffffff is white with an alpha byte, so hints
			// read as half-transparent white over the opaque white typed text.
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			base.mFindPasswordBtn.setVisibility(View.GONE);
			base.mPowerByBtn.setVisibility(View.GONE);
			
			base.mLoginBtn.setTextColor(Color.parseColor("#ffffff"));
			base.mUserNameLine.setBackgroundColor(Color.parseColor("#ffffff"));
			RelativeLayout.LayoutParams usernameParams = (RelativeLayout.LayoutParams) base.mUserNameLine.getLayoutParams();
			usernameParams.height = GeneralTools.dip2px(base, 1);
			base.mPasswordLine.setBackgroundColor(Color.parseColor("#ffffff"));
			RelativeLayout.LayoutParams psswordParams = (RelativeLayout.LayoutParams) base.mPasswordLine.getLayoutParams();
			psswordParams.height = GeneralTools.dip2px(base, 1);
			base.mUserNameEdit.setHintTextColor(Color.parseColor("#80ffffff"));
			base.mUserNameEdit.setTextColor(Color.parseColor("#ffffff"));
			base.mPasswordEdit.setHintTextColor(Color.parseColor("#80ffffff"));
			base.mPasswordEdit.setTextColor(Color.parseColor("#ffffff"));
			
			// Same 80dp and 48dp spacing as the two branches above.
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, base.getResources().getDisplayMetrics());
			
			LinearLayout.LayoutParams userEditParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout.getLayoutParams();
			userEditParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, base.getResources().getDisplayMetrics());
		} else if(AppConfig.XTE_PACKAGE.equals(AppConfig.getPackage())){
			// The logo is GONE here, not INVISIBLE, so it takes no space. No logo margin is set,
			// and the username input alone carries a 160dp top margin.
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			base.mFindPasswordBtn.setVisibility(View.GONE);
			base.mLoginLogo.setVisibility(View.GONE);
			base.mCostomLayout.setVisibility(View.GONE);
			
			base.mLoginBtn.setTextColor(Color.parseColor("#ffffff"));
			base.mUserNameLine.setBackgroundColor(Color.parseColor("#ffffff"));
			RelativeLayout.LayoutParams usernameParams = (RelativeLayout.LayoutParams) base.mUserNameLine.getLayoutParams();
			usernameParams.height = GeneralTools.dip2px(base, 1);
			base.mPasswordLine.setBackgroundColor(Color.parseColor("#ffffff"));
			RelativeLayout.LayoutParams psswordParams = (RelativeLayout.LayoutParams) base.mPasswordLine.getLayoutParams();
			psswordParams.height = GeneralTools.dip2px(base, 1);
			base.mUserNameEdit.setHintTextColor(Color.parseColor("#80ffffff"));
			base.mUserNameEdit.setTextColor(Color.parseColor("#ffffff"));
			base.mPasswordEdit.setHintTextColor(Color.parseColor("#80ffffff"));
			base.mPasswordEdit.setTextColor(Color.parseColor("#ffffff"));
			
			// At density 2.0 the 160dp margin becomes 320px measured from the top of the column,
			// since the logo no longer occupies any height.
			LinearLayout.LayoutParams userEditParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout.getLayoutParams();
			userEditParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, base.getResources().getDisplayMetrics());
		} else if(AppConfig.CRTC_PACKAGE.equals(AppConfig.getPackage())){
			// Explicitly shows power-by, the custom layout and the bottom logo, so these appear
			// even if the XML hides them.
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			base.mFindPasswordBtn.setVisibility(View.GONE);
			base.mPowerByBtn.setVisibility(View.VISIBLE);
			base.mCostomLayout.setVisibility(View.VISIBLE);
			base.mLoginBottomLogo.setVisibility(View.VISIBLE);
			
			base.mLoginBtn.setTextColor(Color.parseColor("#ffffff"));
			base.mUserNameLine.setBackgroundColor(Color.parseColor("#434242"));
			base.mPasswordLine.setBackgroundColor(Color.parseColor("#434242"));
			base.mUserNameEdit.setHintTextColor(Color.parseColor("#849492"));
			base.mUserNameEdit.setTextColor(Color.parseColor("#434242"));
			base.mPasswordEdit.setHintTextColor(Color.parseColor("#849492"));
			base.mPasswordEdit.setTextColor(Color.parseColor("#434242"));
			// Margins here come from GeneralTools.dip2px instead of TypedValue.applyDimension; the
			// logo gets 66dp and the username input 26dp.
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = GeneralTools.dip2px(base, 66);
			LinearLayout.LayoutParams userEditParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout.getLayoutParams();
			userEditParams.topMargin = GeneralTools.dip2px(base, 26);
			
			// Underline heights are set to 1dp after the margins; each underline needs a
			// RelativeLayout parent for these casts.
			RelativeLayout.LayoutParams usernameParams = (RelativeLayout.LayoutParams) base.mUserNameLine.getLayoutParams();
			usernameParams.height = GeneralTools.dip2px(base, 1);
			RelativeLayout.LayoutParams passwordParams = (RelativeLayout.LayoutParams) base.mPasswordLine.getLayoutParams();
			passwordParams.height = GeneralTools.dip2px(base, 1);
		}else if (AppConfig.EDUQX_PACKAGE.equals(AppConfig.getPackage())) {
			// Hides the custom layout and power-by in addition to the usual four; underlines and
			// typed text share one colour and hints use a paler one.
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			base.mFindPasswordBtn.setVisibility(View.GONE);
			base.mCostomLayout.setVisibility(View.GONE);
			base.mPowerByBtn.setVisibility(View.GONE);
			base.mUserNameLine.setBackgroundColor(Color.parseColor("#b92d33"));
			base.mPasswordLine.setBackgroundColor(Color.parseColor("#b92d33"));
			
			base.mUserNameEdit.setHintTextColor(Color.parseColor("#e59a9d"));
			base.mUserNameEdit.setTextColor(Color.parseColor("#b92d33"));
			base.mPasswordEdit.setHintTextColor(Color.parseColor("#e59a9d"));
			base.mPasswordEdit.setTextColor(Color.parseColor("#b92d33"));
			
			// 37dp above the logo and 30dp above the username input.
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 37, base.getResources().getDisplayMetrics());
			
			LinearLayout.LayoutParams userEditParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout.getLayoutParams();
			userEditParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, base.getResources().getDisplayMetrics());
		}else if(AppConfig.YYZC_PACKAGE.equals(AppConfig.getPackage())){
			// Only visibility and margins change; every colour keeps its inflated value.
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			base.mFindPasswordBtn.setVisibility(View.GONE);
			base.mCostomLayout.setVisibility(View.GONE);
			base.mPowerByBtn.setVisibility(View.GONE);
			// 60dp logo margin and 30dp above the username input.
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, base.getResources().getDisplayMetrics());
			
			LinearLayout.LayoutParams userEditParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout.getLayoutParams();
			userEditParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, base.getResources().getDisplayMetrics());
		}else if(AppConfig.HISAP_PACKAGE.equals(AppConfig.getPackage())){
			// Only hint colours are set, so typed text keeps the layout colour. The logo is
			// INVISIBLE, so its 50dp margin still shifts the form.
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			base.mFindPasswordBtn.setVisibility(View.GONE);
			base.mPowerByBtn.setVisibility(View.GONE);
			base.mLoginLogo.setVisibility(View.INVISIBLE);
			base.mLoginBtn.setTextColor(Color.parseColor("#cd444f"));
			base.mUserNameLine.setBackgroundColor(Color.parseColor("#fdf6f4"));
			base.mPasswordLine.setBackgroundColor(Color.parseColor("#fdf6f4"));
			
			base.mUserNameEdit.setHintTextColor(Color.parseColor("#fdf6f4"));
			base.mPasswordEdit.setHintTextColor(Color.parseColor("#fdf6f4"));
			
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, base.getResources().getDisplayMetrics());
			
			// A large 120dp gap above the username input.
			LinearLayout.LayoutParams userEditParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout.getLayoutParams();
			userEditParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, base.getResources().getDisplayMetrics());
			
			// The login button's parent must also be a LinearLayout for this cast; it pushes the
			// button 60dp below the preceding view.
			LinearLayout.LayoutParams loginBtnParams = (LinearLayout.LayoutParams) base.mLoginBtn.getLayoutParams();
			loginBtnParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, base.getResources().getDisplayMetrics());
		}else if(AppConfig.SZDS_PACKAGE.equals(AppConfig.getPackage())){
			// Recolours only the login button text and hides six controls, including power-by and
			// the custom layout.
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			base.mFindPasswordBtn.setVisibility(View.GONE);
			base.mPowerByBtn.setVisibility(View.GONE);
			base.mCostomLayout.setVisibility(View.GONE);
			base.mLoginBtn.setTextColor(Color.parseColor("#536edb"));
			
			// Logo at 40dp, username input at 50dp and login button at 30dp.
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, base.getResources().getDisplayMetrics());
			
			LinearLayout.LayoutParams userEditParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout.getLayoutParams();
			userEditParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, base.getResources().getDisplayMetrics());
			
			LinearLayout.LayoutParams loginBtnParams = (LinearLayout.LayoutParams) base.mLoginBtn.getLayoutParams();
			loginBtnParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, base.getResources().getDisplayMetrics());
		}else if(AppConfig.KOOKO_PACKAGE.equals(AppConfig.getPackage())) {
			// White underlines and typed text; #ccffffff places a high alpha byte before white,
			// giving slightly translucent hints.
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			base.mFindPasswordBtn.setVisibility(View.GONE);

			base.mUserNameLine.setBackgroundColor(Color.parseColor("#ffffff"));
			base.mPasswordLine.setBackgroundColor(Color.parseColor("#ffffff"));

			base.mUserNameEdit.setHintTextColor(Color.parseColor("#ccffffff"));
			base.mUserNameEdit.setTextColor(Color.parseColor("#ffffff"));
			base.mPasswordEdit.setHintTextColor(Color.parseColor("#ccffffff"));
			base.mPasswordEdit.setTextColor(Color.parseColor("#ffffff"));

			// 35dp above the logo and 40dp above the username input.
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35,
					base.getResources().getDisplayMetrics());

			LinearLayout.LayoutParams userEditParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout
					.getLayoutParams();
			userEditParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
					base.getResources().getDisplayMetrics());
		}else if (AppConfig.LENOVO_LOS_PACKAGE.equals(AppConfig.getPackage())) {
			// Shows an extra email layout that no other branch touches, and hides the logo with
			// INVISIBLE so its space remains. Find-password is left as inflated.
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			base.mPowerByBtn.setVisibility(View.GONE);
			base.mLoginLogo.setVisibility(View.INVISIBLE);
			base.mLenovoEmailLayout.setVisibility(View.VISIBLE);
			base.mUserNameLine.setBackgroundColor(Color.parseColor("#6ac047"));
			base.mPasswordLine.setBackgroundColor(Color.parseColor("#6ac047"));

			// #706ac047 is the underline colour with an added alpha byte, so hints are a faded
			// version of the typed-text colour.
			base.mUserNameEdit.setHintTextColor(Color.parseColor("#706ac047"));
			base.mUserNameEdit.setTextColor(Color.parseColor("#6ac047"));
			base.mPasswordEdit.setHintTextColor(Color.parseColor("#706ac047"));
			base.mPasswordEdit.setTextColor(Color.parseColor("#6ac047"));

			// No logo margin is set; the username input drops 150dp and the login button 60dp.
			LinearLayout.LayoutParams userEditParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout
					.getLayoutParams();
			userEditParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150,
					base.getResources().getDisplayMetrics());

			LinearLayout.LayoutParams loginbuttonParams = (LinearLayout.LayoutParams) base.mLoginBtn
					.getLayoutParams();
			loginbuttonParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
					base.getResources().getDisplayMetrics());
		} else if (AppConfig.LOOKAHEAD_PACKAGE.equals(AppConfig.getPackage())) {
			// Sets the logo explicitly VISIBLE and recolours the custom text and its line, which
			// most branches leave alone.
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			base.mFindPasswordBtn.setVisibility(View.GONE);
			base.mLoginLogo.setVisibility(View.VISIBLE);

			// Eight-digit strings put alpha first, so this colour differs from the six-digit
			// typed-text colour only by its transparency.
			base.mCostomTv.setTextColor(Color.parseColor("#64646356"));
			base.mCostomLine.setBackgroundColor(Color.parseColor("#64646356"));

			base.mUserNameLine.setBackgroundColor(Color.parseColor("#676558"));
			base.mPasswordLine.setBackgroundColor(Color.parseColor("#676558"));

			base.mUserNameEdit.setHintTextColor(Color.parseColor("#64646356"));
			base.mUserNameEdit.setTextColor(Color.parseColor("#646356"));
			base.mPasswordEdit.setHintTextColor(Color.parseColor("#64646356"));
			base.mPasswordEdit.setTextColor(Color.parseColor("#646356"));

			// 40dp logo margin and 30dp above the username input.
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
					base.getResources().getDisplayMetrics());

			LinearLayout.LayoutParams userEditParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout
					.getLayoutParams();
			userEditParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
					base.getResources().getDisplayMetrics());
		} else if (AppConfig.FS_PACKAGE.equals(AppConfig.getPackage())) {
			// Hides the usual four controls and the logo with INVISIBLE, and changes no colours.
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			base.mFindPasswordBtn.setVisibility(View.GONE);
			base.mLoginLogo.setVisibility(View.INVISIBLE);

			// Logo and username margins are both 80dp; the invisible logo's height still counts
			// between them.
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,
					base.getResources().getDisplayMetrics());

			LinearLayout.LayoutParams userEditParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout
					.getLayoutParams();
			userEditParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,
					base.getResources().getDisplayMetrics());
		}  else if (AppConfig.ZHIDING_PACKAGE.equals(AppConfig.getPackage())) {
			// Keeps the domain input, which is not hidden here, and replaces its hint with a
			// core-module string; its underline and text colours match the other fields.
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			base.mFindPasswordBtn.setVisibility(View.GONE);
			base.mLoginLogo.setVisibility(View.INVISIBLE);
			base.mDomainEdit.setHint(ralrano.core.R.string.youyue_login_domain_hint);
			
			base.mUserNameLine.setBackgroundColor(Color.parseColor("#aaaaaa"));
			base.mPasswordLine.setBackgroundColor(Color.parseColor("#aaaaaa"));
			base.mDomainLine.setBackgroundColor(Color.parseColor("#aaaaaa"));

			base.mUserNameEdit.setHintTextColor(Color.parseColor("#aaaaaa"));
			base.mPasswordEdit.setHintTextColor(Color.parseColor("#aaaaaa"));
			base.mDomainEdit.setHintTextColor(Color.parseColor("#aaaaaa"));
			
			base.mUserNameEdit.setTextColor(Color.GRAY);
			base.mPasswordEdit.setTextColor(Color.GRAY);
			base.mDomainEdit.setTextColor(Color.GRAY);
			// 80dp logo margin and 50dp above the username input.
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,
					base.getResources().getDisplayMetrics());

			LinearLayout.LayoutParams userEditParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout
					.getLayoutParams();
			userEditParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
					base.getResources().getDisplayMetrics());
		}else if (AppConfig.YOUYUE_PACKAGE.equals(AppConfig.getPackage())) {
			// The domain input is GONE, yet its underline is still recoloured; a GONE parent hides
			// that line regardless of its colour.
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			base.mFindPasswordBtn.setVisibility(View.GONE);
			base.mLoginLogo.setVisibility(View.INVISIBLE);
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mUserNameLine.setBackgroundColor(Color.parseColor("#aaaaaa"));
			base.mPasswordLine.setBackgroundColor(Color.parseColor("#aaaaaa"));
			base.mDomainLine.setBackgroundColor(Color.parseColor("#aaaaaa"));

			base.mUserNameEdit.setHintTextColor(Color.parseColor("#aaaaaa"));
			base.mPasswordEdit.setHintTextColor(Color.parseColor("#aaaaaa"));
			
			base.mUserNameEdit.setTextColor(Color.GRAY);
			base.mPasswordEdit.setTextColor(Color.GRAY);
			
			// Same 80dp and 50dp spacing as the branch above.
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,
					base.getResources().getDisplayMetrics());

			LinearLayout.LayoutParams userEditParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout
					.getLayoutParams();
			userEditParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
					base.getResources().getDisplayMetrics());
		} else if (AppConfig.HILLSTONE_PACKAGE.equals(AppConfig.getPackage())) {
			// Matches the previous branch and also hides power-by.
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			base.mFindPasswordBtn.setVisibility(View.GONE);
			base.mPowerByBtn.setVisibility(View.GONE);
			base.mLoginLogo.setVisibility(View.INVISIBLE);
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mUserNameLine.setBackgroundColor(Color.parseColor("#aaaaaa"));
			base.mPasswordLine.setBackgroundColor(Color.parseColor("#aaaaaa"));
			base.mDomainLine.setBackgroundColor(Color.parseColor("#aaaaaa"));

			base.mUserNameEdit.setHintTextColor(Color.parseColor("#aaaaaa"));
			base.mPasswordEdit.setHintTextColor(Color.parseColor("#aaaaaa"));
			
			base.mUserNameEdit.setTextColor(Color.GRAY);
			base.mPasswordEdit.setTextColor(Color.GRAY);
			
			// 80dp logo margin and 50dp above the username input.
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,
					base.getResources().getDisplayMetrics());

			LinearLayout.LayoutParams userEditParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout
					.getLayoutParams();
			userEditParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
					base.getResources().getDisplayMetrics());
		} else if (AppConfig.LEVOKE_PACKAGE.equals(AppConfig.getPackage())) {
			// The logo and the custom layout are GONE, so no logo margin is needed; grey
			// underlines and grey text.
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mFindPasswordBtn.setVisibility(View.GONE);
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			base.mLoginLogo.setVisibility(View.GONE);
			base.mCostomLayout.setVisibility(View.GONE);
			base.mUserNameLine.setBackgroundColor(Color.GRAY);
			base.mPasswordLine.setBackgroundColor(Color.GRAY);

			base.mUserNameEdit.setHintTextColor(Color.GRAY);
			base.mUserNameEdit.setTextColor(Color.GRAY);
			base.mPasswordEdit.setHintTextColor(Color.GRAY);
			base.mPasswordEdit.setTextColor(Color.GRAY);

			// With the logo removed, this 190dp margin alone sets how far down the inputs start.
			LinearLayout.LayoutParams userEditParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout
					.getLayoutParams();
			userEditParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 190,
					base.getResources().getDisplayMetrics());
		}else if (AppConfig.LZ_PACKAGE.equals(AppConfig.getPackage())) {
			// Underlines and typed text share one red; hints use the same colour with an 80 alpha
			// byte in front.
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mFindPasswordBtn.setVisibility(View.GONE);
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);

			base.mUserNameLine.setBackgroundColor(Color.parseColor("#d20d1b"));
			base.mPasswordLine.setBackgroundColor(Color.parseColor("#d20d1b"));

			base.mUserNameEdit.setHintTextColor(Color.parseColor("#80d20d1b"));
			base.mUserNameEdit.setTextColor(Color.parseColor("#d20d1b"));
			base.mPasswordEdit.setHintTextColor(Color.parseColor("#80d20d1b"));
			base.mPasswordEdit.setTextColor(Color.parseColor("#d20d1b"));

			// A 130dp logo margin and 50dp above the username input.
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130,
					base.getResources().getDisplayMetrics());

			LinearLayout.LayoutParams userEditParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout
					.getLayoutParams();
			userEditParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
					base.getResources().getDisplayMetrics());
		} else if (AppConfig.ZJ_PACKAGE.equals(AppConfig.getPackage())) {
			// Same colours and spacing as the branch above, but also hides the custom layout and
			// power-by.
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mFindPasswordBtn.setVisibility(View.GONE);
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			base.mCostomLayout.setVisibility(View.GONE);
			base.mPowerByBtn.setVisibility(View.GONE);

			base.mUserNameLine.setBackgroundColor(Color.parseColor("#d20d1b"));
			base.mPasswordLine.setBackgroundColor(Color.parseColor("#d20d1b"));

			base.mUserNameEdit.setHintTextColor(Color.parseColor("#80d20d1b"));
			base.mUserNameEdit.setTextColor(Color.parseColor("#d20d1b"));
			base.mPasswordEdit.setHintTextColor(Color.parseColor("#80d20d1b"));
			base.mPasswordEdit.setTextColor(Color.parseColor("#d20d1b"));

			// 130dp logo margin and 50dp above the username input, matching the previous branch.
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130,
					base.getResources().getDisplayMetrics());

			LinearLayout.LayoutParams userEditParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout
					.getLayoutParams();
			userEditParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
					base.getResources().getDisplayMetrics());
		} else if (AppConfig.FSPM_PACKAGE.equals(AppConfig.getPackage())) {
			// Hides the usual four controls and the logo with INVISIBLE; colours are untouched.
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mFindPasswordBtn.setVisibility(View.GONE);
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			base.mLoginLogo.setVisibility(View.INVISIBLE);

			// 90dp above the invisible logo and 50dp above the username input.
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90,
					base.getResources().getDisplayMetrics());
			LinearLayout.LayoutParams userEditParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout
					.getLayoutParams();
			userEditParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
					base.getResources().getDisplayMetrics());
		} else if (AppConfig.RYBBABY_PACKAGE.equals(AppConfig.getPackage())) {
			// Hides the custom layout and the logo with INVISIBLE, and recolours only the login
			// button text.
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mFindPasswordBtn.setVisibility(View.GONE);
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			base.mLoginLogo.setVisibility(View.INVISIBLE);
			base.mCostomLayout.setVisibility(View.GONE);
			base.mLoginBtn.setTextColor(Color.parseColor("#FF0000"));

			// A 190dp logo margin, and because the logo is INVISIBLE its height also counts before
			// the 80dp username margin.
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 190,
					base.getResources().getDisplayMetrics());

			LinearLayout.LayoutParams userEditParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout
					.getLayoutParams();
			userEditParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,
					base.getResources().getDisplayMetrics());
		} else if (AppConfig.DFJZT_PACKAGE.equals(AppConfig.getPackage())) {
			// Only visibility and spacing change; the logo stays visible at 50dp and the username
			// input at 20dp.
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mFindPasswordBtn.setVisibility(View.GONE);
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
					base.getResources().getDisplayMetrics());

			LinearLayout.LayoutParams userEditParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout
					.getLayoutParams();
			userEditParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
					base.getResources().getDisplayMetrics());
		}else if (AppConfig.RUNXIN_PACKAGE.equals(AppConfig.getPackage())) {
			// Same pattern as the branch above, with 60dp for the logo and 50dp for the username
			// input.
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mFindPasswordBtn.setVisibility(View.GONE);
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
					base.getResources().getDisplayMetrics());
			LinearLayout.LayoutParams userEditParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout
					.getLayoutParams();
			userEditParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
					base.getResources().getDisplayMetrics());
		} else if (AppConfig.FORNET_PACKAGE.equals(AppConfig.getPackage())) {
			// Hides power-by and the logo with INVISIBLE. The underlines and the custom text use
			// translucent black; alpha 50 on the lines is slightly stronger than alpha 40 on the
			// custom views.
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mFindPasswordBtn.setVisibility(View.GONE);
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			base.mPowerByBtn.setVisibility(View.GONE);
			base.mLoginLogo.setVisibility(View.INVISIBLE);
			
			base.mUserNameLine.setBackgroundColor(Color.parseColor("#50000000"));
			base.mPasswordLine.setBackgroundColor(Color.parseColor("#50000000"));
			
			base.mCostomLine.setBackgroundColor(Color.parseColor("#40000000"));
			base.mCostomTv.setTextColor(Color.parseColor("#40000000"));
			
			// 30dp logo margin and 50dp above the username input.
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
					base.getResources().getDisplayMetrics());
			LinearLayout.LayoutParams userEditParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout
					.getLayoutParams();
			userEditParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
					base.getResources().getDisplayMetrics());
		}else if (AppConfig.DFXY_PACKAGE.equals(AppConfig.getPackage())) {
			// Visibility and spacing only: 80dp for the logo and 60dp for the username input.
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mFindPasswordBtn.setVisibility(View.GONE);
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,
					base.getResources().getDisplayMetrics());
			LinearLayout.LayoutParams userEditParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout
					.getLayoutParams();
			userEditParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
					base.getResources().getDisplayMetrics());
		}else if (AppConfig.MANULA_PACKAGE.equals(AppConfig.getPackage())) {
			// Dark grey underlines and typed text, with hints at alpha 80 of the same colour; the
			// logo is INVISIBLE and power-by is hidden.
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mFindPasswordBtn.setVisibility(View.GONE);
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			base.mPowerByBtn.setVisibility(View.GONE);
			base.mLoginLogo.setVisibility(View.INVISIBLE);
			
			base.mUserNameLine.setBackgroundColor(Color.parseColor("#333333"));
			base.mPasswordLine.setBackgroundColor(Color.parseColor("#333333"));
			
			base.mUserNameEdit.setHintTextColor(Color.parseColor("#80333333"));
			base.mUserNameEdit.setTextColor(Color.parseColor("#333333"));
			base.mPasswordEdit.setHintTextColor(Color.parseColor("#80333333"));
			base.mPasswordEdit.setTextColor(Color.parseColor("#333333"));
			
			// 80dp logo margin and 60dp above the username input.
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,
					base.getResources().getDisplayMetrics());
			LinearLayout.LayoutParams userEditParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout
					.getLayoutParams();
			userEditParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
					base.getResources().getDisplayMetrics());
		}else if (AppConfig.NDYY_PACKAGE.equals(AppConfig.getPackage())) {
			// Same colours as the previous branch, but the logo stays visible and the custom text
			// and line get a translucent colour.
			base.mDomainInputLayout.setVisibility(View.GONE);
			base.mFindPasswordBtn.setVisibility(View.GONE);
			base.mRegisterBtn.setVisibility(View.GONE);
			base.mPreviewBtn.setVisibility(View.GONE);
			base.mPowerByBtn.setVisibility(View.GONE);
			
			base.mUserNameLine.setBackgroundColor(Color.parseColor("#333333"));
			base.mPasswordLine.setBackgroundColor(Color.parseColor("#333333"));
			base.mUserNameEdit.setHintTextColor(Color.parseColor("#80333333"));
			base.mUserNameEdit.setTextColor(Color.parseColor("#333333"));
			base.mPasswordEdit.setHintTextColor(Color.parseColor("#80333333"));
			base.mPasswordEdit.setTextColor(Color.parseColor("#333333"));
			
			base.mCostomTv.setTextColor(Color.parseColor("#64646356"));
			base.mCostomLine.setBackgroundColor(Color.parseColor("#64646356"));
			
			// 40dp logo margin and only 20dp above the username input.
			LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) base.mLoginLogo.getLayoutParams();
			logoParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
					base.getResources().getDisplayMetrics());
			LinearLayout.LayoutParams userEditParams = (LinearLayout.LayoutParams) base.mUserNameInputLayout
					.getLayoutParams();
			userEditParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
					base.getResources().getDisplayMetrics());
		}
	}

	/**
	 * First step of a two-step login. It posts the username and password through doLoginForITValue
	 * and branches on the reply's "status". "ok" passes the "data" object to
	 * onITValuePreloginResponse for the second request. "error1" hands the credentials to
	 * extendIf, which decides what happens next. "error2" shows the server's "msg". Anything else,
	 * a null body or a transport error shows the generic failure toast.
	 */
	@Override
	public void onITValueLoginStrategy(final BaseLoginPager pager, 
			final String username, final String password, 
			final String domain, 
			final MPSWaitDialog dialog, final VolleyRequestHelper requestHelper,
			final OnLoginStrategyExtendIf extendIf) {
		// The dialog is optional; a null dialog only skips the spinner, and every later dialog
		// call is guarded the same way.
		if (dialog != null) {
			dialog.show();
		}
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// The dialog is dismissed before any branch, so the second step must show it
				// again, and the "error1" handoff starts with no spinner visible.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// A null body counts as failure even though the HTTP call succeeded.
				if (response == null) {
					GeneralTools.showToast(pager, "登录失败，请重试！");
				} else {
					// optString returns "" when "status" is missing, which matches none of the
					// known values and ends in the generic toast.
					String status = response.optString("status");
					if ("ok".equals(status)) {
						JSONObject dataObj = response.optJSONObject("data");
						// Passes the nested "data" object on unchanged; it may be null if the key
						// is absent, and the second request would then carry a null value.
						onITValuePreloginResponse(pager, username, password
								, domain, dialog, requestHelper, dataObj);
					}else if ("error1".equals(status)) {
						// With a null extendIf the "error1" status ends silently: no toast, and
						// the dialog is already gone.
						if (extendIf != null) {
							extendIf.onLoginStrategyExtend(username, password, domain);
						}
					} else if ("error2".equals(status)) {
						// The server text is shown as is; a missing "msg" becomes an empty toast.
						String message = response.optString("msg");
						GeneralTools.showToast(pager, message);
					} else {
						GeneralTools.showToast(pager, "登录失败，请重试！");
					}
				}
			}
		};

		// Any transport or HTTP error collapses to the same generic toast; the error details are
		// not inspected.
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				GeneralTools.showToast(pager, "登录失败，请重试！");
			}
		};
		// The endpoint is a fixed literal rather than a value from AppConfig, so changing this
		// host means editing the code.
		String httpUrl = "https://portal.example/tapi/gikoo_login";
		// Only the username and password go to this step; the domain is carried forward in the
		// closure for the second request.
		requestHelper.doLoginForITValue(httpUrl, username, password, 
				180000, success, error);
	}

	/**
	 * Second login step. It forwards the first reply's "data" object with the password and domain
	 * to the custom host. Any non-null reply then runs the shared login-success sequence, which
	 * ends by replacing the login page with MPSMainPager.
	 */
	private void onITValuePreloginResponse(final BaseLoginPager pager, 
			final String username, final String password, 
			final String domain, 
			final MPSWaitDialog dialog, final VolleyRequestHelper requestHelper,
			JSONObject dataObj) {
		Map<String, Object> params = new HashMap<String, Object>();
		// The JSONObject is stored as a map value, so the helper has to serialise it as a nested
		// object inside the JSON body.
		params.put("data", dataObj);
		// Here the password is sent as entered, while the single-request login below sends an
		// encrypted value.
		params.put("pw", password);
		params.put("domain", domain);
		params.put("auth", "token");
		params.put("platform", "mlp");
		params.put("client_version",GeneralTools.getVersion(pager));
		params.put("device_name", Build.MODEL);
		params.put("os", "1");
		params.put("os_version", ""+Build.VERSION.SDK_INT);
		// Shown again because the first step's success handler dismissed it just before calling
		// this method.
		if (dialog != null) {
			dialog.show();
		}
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// A null body shows the login_failed string resource instead of the literal used
				// in the first step.
				if (response == null) {
					GeneralTools.showToast(pager, ralrano.core.R.string.login_failed);
				} else {
					try {
						// Every non-null reply is handed to LoginTools. Whatever it saves becomes
						// the logged-in state that the later Preferences flags and the main screen
						// depend on.
						LoginTools.saveUserInfoOnLoginSuccessed(response, username, password, domain, false);
						// Clears the token-expired flag only after the user info call returned
						// without throwing.
						Preferences.putBoolean("do_token_expired", false);
						// Runs after the user info is saved, and the device report reads "token"
						// from Preferences at that moment.
						LoginStrategyImpl.getInstance().doReportDeviceInfoRequest(pager, requestHelper);
						Preferences.putBoolean("is_first_login", false);
						// startActivity comes before finish so that the main screen opens and the
						// login page leaves the back stack; pressing back will not return to it.
						Intent intent = new Intent(pager, MPSMainPager.class);
						pager.startActivity(intent);
						pager.finish();
					} catch (Exception e) {
						// An exception from any step is only printed. The dialog is already
						// dismissed, no toast is shown, and steps after the throwing call are
						// skipped, so navigation does not happen.
						e.printStackTrace();
					}
				}
			}
		};

		// Any failure of the second request shows the login_failed resource string after
		// dismissing the dialog.
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				GeneralTools.showToast(pager, ralrano.core.R.string.login_failed);
			}
		};
		// Uses AppConfig.getCustomHost(), unlike the device report, which uses getHost(); both
		// hosts need a trailing separator for the path to append correctly.
		String httpUrl = AppConfig.getCustomHost() + "user/itvalue/login_user_manage/";
		requestHelper.getJSONObject4PostWithJsonParam(httpUrl, params
				, 180000, false, success, error);
	}

	/**
	 * Single-request login. It posts the credentials with the password encrypted and, on success,
	 * stores the "access_token" from an optional "extra_info" object. It then runs the same
	 * login-success sequence as the two-step flow. An HTTP 400 reply shows the server's "detail"
	 * text; other failures show the generic toast.
	 */
	@Override
	public void onKookoLoginStrategy(final BaseLoginPager pager, final String username, final String password, final String domain,
			final MPSWaitDialog dialog, final VolleyRequestHelper requestHelper, final OnLoginStrategyExtendIf extendIf) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", username);
		// EncryptUtil.buildECBString receives the username concatenated with a fixed string
		// literal as its first argument, so the sent value changes whenever the username changes,
		// even for the same password.
		params.put("password", EncryptUtil.buildECBString((username + "ENCRYPTION_SALT_PLACEHOLDER"), password));
		// The domain is sent as received; nothing here checks it for null or empty.
		params.put("domain", domain);
		params.put("auth", "token");
		params.put("platform", "mlp");
		params.put("client_version",GeneralTools.getVersion(pager));
		params.put("device_name", Build.MODEL);
		params.put("os", "1");
		params.put("os_version", ""+Build.VERSION.SDK_INT);
		// Shown once before the request and dismissed at the start of either listener.
		if (dialog != null) {
			dialog.show();
		}
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				if (response == null) {
					GeneralTools.showToast(pager, "登录失败，请重试！");
				} else {
					try {
						// "extra_info" is optional: when it is absent, any previously stored
						// access token stays untouched.
						JSONObject extraObj = response.optJSONObject("extra_info");
						if (extraObj != null) {
							// optString gives "" if "access_token" is missing inside "extra_info",
							// and that empty string replaces the stored value.
							String access_token = extraObj.optString("access_token");
							Preferences.putString("kooko_access_token", access_token);
						}
						// The saved password is the plain one from the closure, not the encrypted
						// value that was sent.
						LoginTools.saveUserInfoOnLoginSuccessed(response, username, password, domain, false);
						Preferences.putBoolean("do_token_expired", false);
						// Same order as the two-step flow: save user info, clear the expiry flag,
						// report the device, clear the first-login flag, then navigate.
						LoginStrategyImpl.getInstance().doReportDeviceInfoRequest(pager, requestHelper);
						Preferences.putBoolean("is_first_login", false);
						// Opening the main screen and finishing the login page mirrors the
						// two-step flow, so back does not return to login.
						Intent intent = new Intent(pager, MPSMainPager.class);
						pager.startActivity(intent);
						pager.finish();
					} catch (Exception e) {
						// As in the other flow, an exception here leaves the user on the login
						// page with no message.
						e.printStackTrace();
					}
				}
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// Stays null unless a 400 reply carries a body that parses as JSON, and a null
				// value selects the generic toast below.
				JSONObject errorJsonObj = null;
				// Only status 400 is parsed. A 401 or 500 reply, or a failure with no network
				// response such as a timeout, goes straight to the generic message.
				if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 400) {
					try {
						// new String(byte[]) decodes with the platform default charset; on Android
						// that is UTF-8. A body that is not valid JSON throws JSONException and
						// leaves the object null.
						errorJsonObj = new JSONObject(new String(error.networkResponse.data));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (errorJsonObj != null) {
					// A parsed 400 body without "detail" yields "", so the toast is empty rather
					// than falling back to the generic text.
					String errorMsg = errorJsonObj.optString("detail");
					GeneralTools.showToast(pager, errorMsg);
				}else {
					GeneralTools.showToast(pager, "登录失败，请重试！");
				}
			}
		};
		// Same custom host as the second step of the two-step flow, with a different path.
		String httpUrl = AppConfig.getCustomHost() + "user/multi-login/sync-info/";
		requestHelper.getJSONObject4PostWithJsonParam(httpUrl, params
				, 180000, false, success, error);
	
	}

}
