/*
 * Runs the login-time user-info refresh on the IntentService worker thread, passing this service
 * to LogicUtils as its context.
 */
package com.ralrano.services;

import android.app.IntentService;
import android.content.Intent;

import com.ralrano.utils.LogicUtils;

public class LoginService extends IntentService {

	public LoginService() {
		super("gikoo");
	}
	
	public LoginService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        LogicUtils.getInstance().doRefreshUserInfoByLogin(this);
	}


}
