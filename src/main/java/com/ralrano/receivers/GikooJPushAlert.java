/*
 * Full-screen activity that turns a push payload into a confirm/cancel dialog. It expects a
 * "jpush_info" JSON string with a non-empty "type", plus an optional "running_name", and closes at
 * once when the payload is missing or invalid. Confirm hands the payload and the running name to
 * LogicUtils.doJPushAlert. Cancel on a "user" type marks the token as expired and clears the
 * stored user info. Either button finishes the activity.
 */
package com.ralrano.receivers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager.LayoutParams;

import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.LoginTools;
import com.ralrano.utils.Preferences;

import ralrano.core.R;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class GikooJPushAlert extends Activity {

	/**
	 * Dialog currently shown; each valid new intent replaces it, and onDestroy dismisses it.
	 */
	private MPSAlert2BDialog mJPushAlertWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		String runningName = getIntent().getStringExtra("running_name");
		String jpushInfo = getIntent().getStringExtra("jpush_info");
		if (GeneralTools.isEmpty(jpushInfo)) {
			finish();
			return;
		}

		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(jpushInfo.trim());
		} catch (JSONException e) {
			finish();
			return;
		}

		String type = jsonObj.optString("type");
		if (GeneralTools.isEmpty(type)) {
			finish();
			return;
		}

		mJPushAlertWindow = buildJPushAlertWindow(jsonObj, runningName);
		mJPushAlertWindow.show();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent is needed so that getIntent below returns the new payload rather than the one
		// the activity was created with.
		setIntent(intent);
		String runningName = getIntent().getStringExtra("running_name");
		String jpushInfo = getIntent().getStringExtra("jpush_info");
		// An invalid new payload is ignored, and the dialog already showing stays up.
		if (!GeneralTools.isEmpty(jpushInfo)) {
			JSONObject jsonObj = null;
			try {
				jsonObj = new JSONObject(jpushInfo.trim());
			} catch (JSONException e) {
				return;
			}
			
			String type = jsonObj.optString("type");
			if (GeneralTools.isEmpty(type)) {
				return;
			}
			
			// The old dialog is dismissed before a new one is built, so only one is on screen at a
			// time.
			if (mJPushAlertWindow != null) {
				mJPushAlertWindow.dismiss();
			}
			
			mJPushAlertWindow = buildJPushAlertWindow(jsonObj, runningName);
			mJPushAlertWindow.show();
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog's window from outliving the activity.
		if (mJPushAlertWindow != null) {
			mJPushAlertWindow.dismiss();
		}
		super.onDestroy();
	}

	private MPSAlert2BDialog buildJPushAlertWindow(final JSONObject jpushInfo, final String runningName) {
		final String type = jpushInfo.optString("type");
        // The message text depends only on the type; the full payload is used only when confirm is
        // pressed.
        String message = LogicUtils.getInstance().buildJPushAlertMessage(GikooJPushAlert.this, type);
		MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(GikooJPushAlert.this);
		builder.setTitle(R.string.dialog_general_title);
		builder.setMessage(message);
		builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dialog) {
				dialog.dismiss();
				LogicUtils.getInstance().doJPushAlert(GikooJPushAlert.this, jpushInfo, runningName);
				finish();
			}
		});
		builder.setOnNegativeClickListener(R.string.dialog_btn_cancel, new MPSAlertInterface.NegativeClickListener() {
			@Override
			public void onNegativeClick(Dialog dialog) {
				dialog.dismiss();
				if ("user".equals(type)) {
					Preferences.putBoolean("do_token_expired", true);
					LoginTools.clearUserInfoOnLogoutSuccessed();
				}
				finish();
			}
		});
		
		return builder.create();
	}
	
}
