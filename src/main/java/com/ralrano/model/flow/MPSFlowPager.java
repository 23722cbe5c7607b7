/*
 * Launch activity that decides which screen follows app start: login, forced password change or
 * the main page. onCreate first flags a version upgrade, then picks a splash duration and asks
 * FlowStrategyImpl whether to show the splash image. Without a splash it routes at once by the
 * stored token and finishes. With a splash, routing waits on a Handler delay when there is no
 * token, or on a timer that runs alongside a server token check. The fields mIsExit,
 * mShouldReEntry and mJudgeTokenResponse are shared between those callbacks, the exit button and
 * onDestroy.
 */
package com.ralrano.model.flow;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import cn.jpush.android.api.InstrumentedActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.model.login.BaseLoginPager;
import com.ralrano.model.login.ChangePasswordPager;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LoginTools;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.umeng.socialize.utils.Log;

import org.json.JSONObject;

public class MPSFlowPager extends InstrumentedActivity {

	private static final String TAG = MPSFlowPager.class.getSimpleName();
	/**
	 * Splash wait in milliseconds; onCreate raises it to 5000 for HOMEINNS_PACKAGE before any
	 * delay reads it.
	 */
	private int SPLASH_TIME_OUT = 3000;
	/**
	 * Set by the exit button and onDestroy; the delayed handler and the timer check it so they
	 * open nothing after either of those.
	 */
	private boolean mIsExit;
	private VolleyRequestHelper mRequestHelper;

	/**
	 * Written by the token-check listener and read only when the timer ends; a reply arriving
	 * after that is never looked at.
	 */
	private JSONObject mJudgeTokenResponse = null;
	private boolean mShouldReEntry = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			int versioncode = Preferences.getInt("app_version_code", 0);
			// Marks a first run after install or upgrade: e.g. stored code 0 (nothing saved) and
			// installed code 12 set is_first_login and store 12, so the next launch at 12 leaves
			// the flag alone.
			if(pi.versionCode > versioncode){
				Preferences.putBoolean("is_first_login", true);
				Preferences.putInt("app_version_code", pi.versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// 延长启动页显示时间
		if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
			SPLASH_TIME_OUT = 5000;
		}

		// 是否需要显示启动页面
		FlowStrategyImpl strategy = FlowStrategyImpl.getInstance();
		boolean ifShowBootImage = strategy.ifShowBootImage();

		if (ifShowBootImage) {
			getWindow().setBackgroundDrawableResource(R.drawable.ic_v4_app_launch);
			// 添加退出按钮
			if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
				getWindow().setContentView(R.layout.flow_button);
				Button exitButton = (Button) findViewById(R.id.flow_exit);
				// The exit button skips the wait and routes at once by the stored token, without
				// asking the server whether that token is still valid.
				exitButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mIsExit = true;
						// 判断用户是否已经登录
						String storedToken = Preferences.getString("token", null);
						if (GeneralTools.isEmpty(storedToken)) {
							startActivity(new Intent(MPSFlowPager.this, BaseLoginPager.class));
							finish();
						} else {
							boolean needChangePwd = Preferences.getBoolean("need_change_password", false);
							if (needChangePwd) {
								Intent intent = new Intent();
								intent.putExtra("change_type", 10);
								intent.setClass(MPSFlowPager.this, ChangePasswordPager.class);
								startActivity(intent);
							} else {
								startActivity(new Intent(MPSFlowPager.this, MPSMainPager.class));
							}
							finish();
							
						}
					}
				});
			}

			// 判断用户是否已经登录
			String storedToken = Preferences.getString("token", null);
			// No token: after SPLASH_TIME_OUT go to login, unless the exit button has already
			// routed.
			if (GeneralTools.isEmpty(storedToken)) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!mIsExit) {
							startActivity(new Intent(MPSFlowPager.this, BaseLoginPager.class));
							finish();
						}
					}
				}, SPLASH_TIME_OUT);
			} else {
				// Token present: the server check and the splash wait run together in
				// doTokenValidJudgeRequest.
				doTokenValidJudgeRequest();
			}
		} else {
			// 判断用户是否已经登录
			String storedToken = Preferences.getString("token", null);
			// With a token, the singleton refresh is sent and routing happens at once without
			// waiting; its own listener saves the reply whenever it arrives.
			if (GeneralTools.isEmpty(storedToken)) {
				Intent intent = new Intent(MPSFlowPager.this, BaseLoginPager.class);
				startActivity(intent);
			} else {
				
				//更新用户缓存资料
				FlowStrategyImpl.getInstance().doTokenValidJudgeRequest(mRequestHelper);
								
				boolean needChangePwd = Preferences.getBoolean("need_change_password", false);
				if (needChangePwd) {
					Intent intent = new Intent();
					intent.putExtra("change_type", 10);
					intent.setClass(MPSFlowPager.this, ChangePasswordPager.class);
					startActivity(intent);
				} else {
					startActivity(new Intent(MPSFlowPager.this,MPSMainPager.class)); 
				}
			}
			// Only this branch finishes here; in the splash branch the handler, the timer or the
			// exit button call finish later.
			finish();
		}
	}
	
	//检测登陆是否过期
	private void doTokenValidJudgeRequest() {
		
		// Captures the wait chosen in onCreate, 3000 or 5000 ms, as the timer length.
		final int delay_time = SPLASH_TIME_OUT;
	
		final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
		    @Override
		    public void onResponse(JSONObject response) {
		    	Log.v("tbp", "token res:" + response);
		    	mJudgeTokenResponse = response;
		    }
		};
		
		final Response.ErrorListener errorListener = new Response.ErrorListener() {
		     @Override
		     public void onErrorResponse(VolleyError error) {
		    	 if(error != null && error.networkResponse != null){
		    		 int responseCode = error.networkResponse.statusCode;
		    		 // Only 401 or 403 forces a fresh login; other failures fall through to the
		    		 // stored-flag routing when the timer ends.
		    		 if(responseCode == 401 ||
		    				 responseCode == 403 ){
		    			  //需要跳转到登陆界面
		    			
		    			 mShouldReEntry = true;
		    		 }
		    	 }
		     }	
		};
				
		String httpUrl = AppConfig.getHost() + "user/login/token/";
		mRequestHelper.getJSONObject4Get(httpUrl, 180000,
						true, responseListener, errorListener);
		
		// The interval equals the total length and onTick is empty, so the timer acts as one
		// delayed callback.
		CountDownTimer countTimer = new CountDownTimer(delay_time, delay_time) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				if (!mIsExit) {
					// Checks run in this order: a rejected token goes to login; a reply with code
					// 0 refreshes the cache and then routes; anything else (no reply yet, another
					// code, another error) routes on the stored need_change_password flag as if
					// logged in.
					if(mShouldReEntry == true){
						startActivity(new Intent(MPSFlowPager.this,BaseLoginPager.class));
					}else if(mJudgeTokenResponse != null && mJudgeTokenResponse.optInt("code") == 0){
						
						JSONObject loginDetail = mJudgeTokenResponse.optJSONObject("detail");
			    		String username = Preferences.getString("username", null);
						String password = Preferences.getString("password", null);
						String domain = Preferences.getString("domain", null);
						
						//更新用户缓存
			    		LoginTools.saveUserInfoOnLoginSuccessed(loginDetail, username, password, domain, true);
						
						boolean needChangePwd = Preferences.getBoolean("need_change_password", false);
						if (needChangePwd) {
							Intent intent = new Intent();
							intent.putExtra("change_type", 10);
							intent.setClass(MPSFlowPager.this, ChangePasswordPager.class);
							startActivity(intent);
						} else {
							startActivity(new Intent(MPSFlowPager.this,MPSMainPager.class)); 
						}
						
					}else{
						
						boolean needChangePwd = Preferences.getBoolean("need_change_password", false);
						if (needChangePwd) {
							Intent intent = new Intent();
							intent.putExtra("change_type", 10);
							intent.setClass(MPSFlowPager.this, ChangePasswordPager.class);
							startActivity(intent);
						} else {
							startActivity(new Intent(MPSFlowPager.this,MPSMainPager.class));	
						}
					}
					MPSFlowPager.this.finish();
				}
			}
		};
		countTimer.start();
	}

	@Override
	protected void onDestroy() {
		// Keeps a pending handler or timer from opening another screen once this one is gone.
		mIsExit = true;
		super.onDestroy();
	}
	
}
