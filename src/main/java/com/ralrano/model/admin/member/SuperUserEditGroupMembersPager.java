/*
 * Collects a group name and a member selection, then creates the group in two requests.
 * postCreateGroup posts the name, and when the response holds a positive id, postAddMembers posts
 * one bulk update adding the picked members. mCreatedGroupId links the two steps. Once it is set,
 * confirming again skips creation and repeats only the member update, and leaving the screen
 * reports RESULT_OK so the caller sees the new group. mMembers and mListDatas are rebuilt together
 * from the picker's result: the first supplies ids and seeds the picker, the second feeds the
 * adapter.
 */
package com.ralrano.model.admin.member;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.SuperNewUserGroupMemberListAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.admin.create.SuperCreateAddMemberPager;
import com.ralrano.modules.SuperMemberEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 超级后台——团队管理——新建群组
 * Creates a group from SuperUserGroupFragment: a name plus members picked in
 * SuperCreateAddMemberPager. The "data" extra holds the groups already listed (JSON strings) so a
 * taken name is refused. The group is created first and then filled with one bulk update;
 * RESULT_OK makes the caller reload its list.
 */
public class SuperUserEditGroupMembersPager extends BaseActivity implements View.OnClickListener {

	public static final String TAG = SuperUserEditGroupMembersPager.class.getSimpleName();
	/**
	 * Request code matched in onActivityResult for the member picker.
	 */
	private static final int SELECT_MEMBERS = 1;

	private TextView mCancelBtn;
	private TextView mConfirmBtn;
	private EditText mGroupNameEdt;
	private View mAddMemberLayout;
	private TextView mMemberCountTv;
	private ListView mMemberList;

	private SuperNewUserGroupMemberListAdapter mListAdapter;
	/**
	 * The rows shown by the adapter. A member whose stored JSON fails to parse is counted but has
	 * no row here.
	 */
	private List<JSONObject> mListDatas = new ArrayList<JSONObject>();
	/**
	 * The picked members, handed back to the picker so it opens with them checked.
	 */
	private ArrayList<SuperMemberEntity> mMembers = new ArrayList<SuperMemberEntity>();
	/**
	 * Names of the groups the caller listed.
	 */
	private List<String> mGroupNames = new ArrayList<String>();
	/**
	 * Id of the group once it has been created, so a failed member update is retried on the same
	 * group instead of creating another one.
	 */
	private int mCreatedGroupId;

	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_super_user_edit_group_members_pager);
		initData();
		initViews();
	}

	private void initData() {
		// Expected to be a list of group JSON strings. Anything else leaves mGroupNames empty, so
		// no name is ever refused.
		Serializable data = getIntent().getSerializableExtra("data");
		if (data instanceof List) {
			for (Object item : (List<?>) data) {
				try {
					// Each item goes through String.valueOf. Names are trimmed to match the
					// trimmed input that onClick passes to checkInput.
					String name = new JSONObject(String.valueOf(item)).optString("name");
					if (!GeneralTools.isEmpty(name)) {
						mGroupNames.add(name.trim());
					}
				} catch (JSONException e) {
					// An entry that is not valid JSON is skipped, and the other names are still
					// collected.
					e.printStackTrace();
				}
			}
		}
		// Tagged with this screen's TAG.
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});
	}

	private void initViews() {
		mCancelBtn = (TextView) findViewById(R.id.titlebar_left_btn);
		mConfirmBtn = (TextView) findViewById(R.id.titlebar_right_btn);
		mGroupNameEdt = (EditText) findViewById(R.id.group_name_edit);
		mAddMemberLayout = findViewById(R.id.super_user_group_add_member_layout);
		mMemberCountTv = (TextView) findViewById(R.id.member_select_count_tv);
		mMemberList = (ListView) findViewById(R.id.list_view);

		mListAdapter = new SuperNewUserGroupMemberListAdapter(this, mListDatas);
		// The list only displays the picked members. Checking happens in the picker.
		mListAdapter.setShowCheck(false);
		mMemberList.setAdapter(mListAdapter);
		// Shows a count of 0 until members are picked.
		showSelectedCount();

		mCancelBtn.setOnClickListener(this);
		mConfirmBtn.setOnClickListener(this);
		mAddMemberLayout.setOnClickListener(this);
	}

	private void showSelectedCount() {
		mMemberCountTv.setText(getString(ralrano.core.R.string.super_user_member_select_count, mMembers.size()));
	}

	/**
	 * Takes over the picker's result: only single members (type 0) count, and their stored JSON
	 * is shown in the list.
	 */
	private void setSelectedMembers(List<SuperMemberEntity> members) {
		mMembers.clear();
		mListDatas.clear();
		if (members != null) {
			for (SuperMemberEntity entity : members) {
				// For example, if the picker returns three entries and one has another type, the
				// count shows 2 and only the two go into the bulk update.
				if (entity.getMemberType() != 0) {
					continue;
				}
				mMembers.add(entity);
				try {
					mListDatas.add(new JSONObject(entity.getMemberJson()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		mListAdapter.notifyDataSetChanged();
		showSelectedCount();
	}

	private boolean checkInput(String name) {
		if (GeneralTools.isEmpty(name)) {
			Toast.makeText(this, ralrano.core.R.string.input_group_name, Toast.LENGTH_SHORT).show();
			return false;
		}
		// The name check is skipped for the group this screen has just created.
		if (mCreatedGroupId == 0 && mGroupNames.contains(name)) {
			Toast.makeText(this, ralrano.core.R.string.group_create_exists, Toast.LENGTH_SHORT).show();
			return false;
		}
		// A group cannot be created empty: at least one member is required.
		if (mMembers.size() == 0) {
			Toast.makeText(this, ralrano.core.R.string.super_user_group_add_empty, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * Step 1: creates the group by name. The new id is read from "id", or from "detail" when the
	 * server wraps it.
	 */
	private void postCreateGroup(final Context context, String name) {
		if (!GeneralTools.isNetworkConnected()) {
			GeneralTools.showToast(this, ralrano.core.R.string.common_network_disable);
			return;
		}
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog.show();
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// 0 stands for "no id found". Only a positive id moves on to step 2.
				int groupId = 0;
				if (response != null) {
					groupId = response.optInt("id");
					JSONObject detail = response.optJSONObject("detail");
					// Both shapes are accepted: {"id":15} directly, or {"detail":{"id":15}}.
					if (groupId == 0 && detail != null) {
						groupId = detail.optInt("id");
					}
				}
				if (groupId > 0) {
					mCreatedGroupId = groupId;
					// The wait dialog stays up across both requests. postAddMembers shows it only
					// when it is not already showing.
					postAddMembers(context);
				} else {
					mDialog.dismiss();
					Toast.makeText(context, ralrano.core.R.string.group_create_failed, Toast.LENGTH_SHORT).show();
				}
			}
		};
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("name", name);
		mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHostV3() + "user/group/", params,
				180000, true, success, getErrorListener(context));
	}

	/**
	 * Step 2: puts the picked members into the created group with one bulk update.
	 */
	private void postAddMembers(final Context context) {
		// Shown here only on the retry path, where no creation step came first.
		if (!mDialog.isShowing()) {
			mDialog.show();
		}
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				if (response != null && response.optInt("code") == 0) {
					Toast.makeText(context, ralrano.core.R.string.group_create_ok, Toast.LENGTH_SHORT).show();
					// RESULT_OK makes the caller reload its group list.
					setResult(RESULT_OK);
					finish();
					overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
				} else {
					// The group still exists. mCreatedGroupId stays set, so the next confirm
					// repeats only this step.
					Toast.makeText(context, ralrano.core.R.string.group_create_failed, Toast.LENGTH_SHORT).show();
				}
			}
		};
		JSONArray addIds = new JSONArray();
		for (SuperMemberEntity entity : mMembers) {
			String id = entity.getMemberId();
			// Only ids made of digits are sent. Other ids are left out of "add" without notice.
			if (id != null && id.matches("\\d+")) {
				addIds.put(Integer.parseInt(id));
			}
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("group_id", mCreatedGroupId);
		params.put("add", addIds);
		params.put("delete", new JSONArray());
		mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHostV3() + "user/group/bulkupdate/",
				params, 180000, true, success, getErrorListener(context));
	}

	/**
	 * Shared by both steps. A failure after creation leaves mCreatedGroupId set for a retry.
	 */
	private Response.ErrorListener getErrorListener(final Context context) {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(context);
						return;
					}
				}
				Toast.makeText(context, ralrano.core.R.string.group_create_failed, Toast.LENGTH_SHORT).show();
			}
		};
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SELECT_MEMBERS && resultCode == RESULT_OK && data != null) {
			// A null list reaches setSelectedMembers, which then clears the selection.
			List<SuperMemberEntity> members = data.getParcelableArrayListExtra("selected_members");
			setSelectedMembers(members);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void goBack() {
		// A group created without its members still shows up in the caller's list.
		if (mCreatedGroupId > 0) {
			setResult(RESULT_OK);
		}
		finish();
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
	}

	@Override
	public void onClick(View v) {
		if (GKUtils.isFastDoubleClick()) {
			return;
		}
		if (v == mCancelBtn) {
			goBack();
		} else if (v == mAddMemberLayout) {
			// Member-only picker, opened with the members picked so far.
			Intent intent = new Intent(this, SuperCreateAddMemberPager.class);
			intent.putExtra(SuperCreateAddMemberPager.EDIT_GROUP_FLAG, true);
			intent.putParcelableArrayListExtra(SuperCreateAddMemberPager.HAS_SELECT_MEMBERS, mMembers);
			startActivityForResult(intent, SELECT_MEMBERS);
			overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
		} else if (v == mConfirmBtn) {
			// Trimmed before the checks, so a name made of spaces counts as empty.
			String name = mGroupNameEdt.getText().toString().trim();
			if (checkInput(name)) {
				// After a successful creation, the name field is no longer sent. Only the member
				// update is retried.
				if (mCreatedGroupId > 0) {
					postAddMembers(this);
				} else {
					postCreateGroup(this, name);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back behaves like Cancel, so a created group is reported with RESULT_OK on this path
		// too.
		goBack();
	}
}
