/*
 * Base activity for screens that manage one group. It parses the group passed in, owns the request
 * helper and the wait dialog, and sends the two kinds of change: a member bulk update and a group
 * deletion. Subclasses must call initData before anything that reads mGroupJson, mRequestHelper or
 * mDialog. Both changes go through postGroupChange, which shows the dialog and handles failures.
 * The caller's success listener must dismiss the dialog itself and check the "code" field of the
 * response. A successful deletion ends in onGroupDeleted, which subclasses may override.
 */
package com.ralrano.model.admin.member;

import android.app.Dialog;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared by the two screens that list the members of one group (SuperActivityGroupMemberList and
 * SuperUserGroupMemberPager): the group passed as JSON in the "data" extra, the wait dialog, and
 * the changes to the group (member bulk update, group deletion).
 */
public abstract class SuperGroupMemberBasePager extends BaseActivity {

	/**
	 * The group passed in. It stays an empty object when the extra is empty or malformed, and its
	 * id then reads as 0.
	 */
	protected JSONObject mGroupJson = new JSONObject();

	/**
	 * Set in initData and null before it, so subclasses must not send requests earlier.
	 */
	protected VolleyRequestHelper mRequestHelper;
	/**
	 * One wait dialog per screen, shared by loads and changes. Cancelling it calls the helper's
	 * cancelRequest.
	 */
	protected MPSWaitDialog mDialog;

	protected void initData() {
		String data = getIntent().getStringExtra("data");
		if (!GeneralTools.isEmpty(data)) {
			try {
				mGroupJson = new JSONObject(data);
			} catch (JSONException e) {
				// Malformed JSON is only logged, which leaves the empty default object in place.
				e.printStackTrace();
			}
		}
		// Tagged with the TAG of the screen shown.
		mRequestHelper = AppConfig.getRequestHelper(getClass().getSimpleName());
		mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});
	}

	/**
	 * Adds and removes members of the group (user ids) with one bulk update.
	 */
	protected void postBulkUpdate(JSONArray addIds, JSONArray deleteIds, Response.Listener<JSONObject> success) {
		// The body is sent as JSON. For example, group 7 removing user 42 sends
		// {"group_id":7,"add":[],"delete":[42]}.
		Map<String, Object> params = new HashMap<String, Object>();
		// Reads as 0 when the passed group has no id.
		params.put("group_id", mGroupJson.optInt("id"));
		params.put("add", addIds);
		params.put("delete", deleteIds);
		postGroupChange(AppConfig.getHostV3() + "user/group/bulkupdate/", params, success);
	}

	/**
	 * "Delete group" of the "more" dialog: asks first, then deletes the group.
	 */
	protected void showDeleteGroupDialog() {
		MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
		builder.setTitle(ralrano.core.R.string.dialog_general_title);
		builder.setMessage(ralrano.core.R.string.delete_group);
		builder.setOnPositiveClickListener(ralrano.core.R.string.confirm, new MPSAlertInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dialog) {
				// The confirm dialog is dismissed before the request so that the wait dialog takes
				// its place.
				dialog.dismiss();
				postDeleteGroup();
			}
		});
		builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
		builder.create().show();
	}

	/**
	 * Deletes the group through the bulk endpoint with a one-element "groups" array, then
	 * onGroupDeleted closes this screen.
	 */
	private void postDeleteGroup() {
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				if (response != null && response.optInt("code") == 0) {
					Toast.makeText(SuperGroupMemberBasePager.this, ralrano.core.R.string.delete_ok, Toast.LENGTH_SHORT).show();
					onGroupDeleted();
				} else {
					Toast.makeText(SuperGroupMemberBasePager.this, ralrano.core.R.string.delete_group_failed, Toast.LENGTH_SHORT).show();
				}
			}
		};
		// A one-element array, for example [7] for group 7.
		JSONArray groups = new JSONArray();
		groups.put(mGroupJson.optInt("id"));
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("groups", groups);
		postGroupChange(AppConfig.getHostV3() + "user/bulkdeletegroups/", params, success);
	}

	/**
	 * After the group was deleted: closes this screen.
	 */
	protected void onGroupDeleted() {
		finish();
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
	}

	/**
	 * Posts a change of the group behind the wait dialog; success must dismiss the dialog. A
	 * failure shows the token alert on 401/403, else a toast.
	 */
	private void postGroupChange(String url, Map<String, Object> params, Response.Listener<JSONObject> success) {
		// When offline, no dialog is shown and neither listener runs.
		if (!GeneralTools.isNetworkConnected()) {
			GeneralTools.showToast(this, ralrano.core.R.string.common_network_disable);
			return;
		}
		// Any showing wait dialog is dismissed and shown again, so the screen holds one dialog per
		// change.
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog.show();
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						// Returns so that the token alert is not followed by the generic failure
						// toast.
						LogicUtils.getInstance().showAlertAfterTokenExpired(SuperGroupMemberBasePager.this);
						return;
					}
				}
				// Every other failure lands here, including errors that carry no network response.
				Toast.makeText(SuperGroupMemberBasePager.this, ralrano.core.R.string.get_data_fail, Toast.LENGTH_SHORT).show();
			}
		};
		// A 180000 ms timeout, the same as the member load.
		mRequestHelper.getJSONObject4PostWithJsonParam(url, params, 180000, true, success, error);
	}
}
