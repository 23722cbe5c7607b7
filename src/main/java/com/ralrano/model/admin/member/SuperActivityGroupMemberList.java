/*
 * Shows the members of one group and lets a manager remove a member, add members or delete the
 * whole group. onCreate runs the base class's initData before initViews, because the title, the
 * request URL and the wait dialog all read state that initData sets up. mMembers is the one list
 * shared by the adapter, the count text, the member-editor launch and the removal path. Every load
 * clears and refills it, and a removal edits it in place. Group changes go through the base
 * class's postBulkUpdate and showDeleteGroupDialog, and coming back from the editor with RESULT_OK
 * reloads the list.
 */
package com.ralrano.model.admin.member;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.SuperUserGroupMembersAdapter;
import com.ralrano.listeners.SwipeListeners;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.views.SuperUserGroupManagerDialog;

import galnotec.core.pulltorefresh.library.PullToRefreshBase;

import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.swipemenulistview.PullToRefreshSwipeListView;
import ralrano.core.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Members of one group, opened from SuperUserAllGroupListFragment with the group as JSON in the
 * "data" extra. A member is taken out of the group with the swipe menu. The "more" button opens
 * SuperUserGroupManagerDialog: adding members goes to SuperActivityEditGroupMembers with the group
 * ("data") and its current members ("data2"), and deleting the group closes this screen.
 */
public class SuperActivityGroupMemberList extends SuperGroupMemberBasePager implements View.OnClickListener,
		SwipeListeners.OnSwipeMenuClickListener {

	public static final String TAG = SuperActivityGroupMemberList.class.getSimpleName();
	/**
	 * Request code checked in onActivityResult, so only the member editor's result can trigger a
	 * reload.
	 */
	private static final int EDIT_GROUP_MEMBERS = 1;

	private TextView mBackBtn;
	private View mMoreBtn;
	private TextView mTitleTv;
	private TextView mCountTv;
	private TextView mEmptyTv;
	private PullToRefreshSwipeListView mPullRefreshView;
	private SwipeMenuListView mListView;

	private SuperUserGroupMembersAdapter<JSONObject> mAdapter;
	/**
	 * Handed by reference to the adapter and never reassigned. It is changed only through clear,
	 * addAll and remove, so notifyDataSetChanged always sees the current rows.
	 */
	private ArrayList<JSONObject> mMembers = new ArrayList<JSONObject>();
	/**
	 * Built once here and reused for every tap on the "more" button.
	 */
	private SuperUserGroupManagerDialog mManagerDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_super_activity_group_member_list);
		// initData must come first: it sets mGroupJson, mRequestHelper and mDialog, which
		// initViews and getNetData use right away.
		initData();
		initViews();
		getNetData(true);
	}

	private void initViews() {
		mBackBtn = (TextView) findViewById(R.id.titlebar_left_btn);
		mMoreBtn = findViewById(R.id.title_right);
		mTitleTv = (TextView) findViewById(R.id.titlebar_center_title);
		mCountTv = (TextView) findViewById(R.id.super_user_member_count_tv);
		mEmptyTv = (TextView) findViewById(R.id.empty_tv);
		mPullRefreshView = (PullToRefreshSwipeListView) findViewById(R.id.pull_refresh_listview);
		mListView = mPullRefreshView.getRefreshableView();

		// When the group object is empty, optString yields an empty name, and that is what
		// GeneralTools formats into the title.
		mTitleTv.setText(GeneralTools.formatReturnValue(mGroupJson.optString("name")));
		mAdapter = new SuperUserGroupMembersAdapter<JSONObject>(this, mMembers);
		mAdapter.setmOnSwipeMenuClickListener(this);
		mListView.setAdapter(mAdapter);
		// Kept hidden until a load finishes and chooses between the empty text and the failed
		// text.
		mEmptyTv.setVisibility(View.GONE);

		mBackBtn.setOnClickListener(this);
		mMoreBtn.setOnClickListener(this);
		mPullRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<SwipeMenuListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
				getNetData(false);
			}
		});

		mManagerDialog = new SuperUserGroupManagerDialog(this, new SuperUserGroupManagerDialog.OnItemSelectedListener() {
			@Override
			public void deleteGroup() {
				showDeleteGroupDialog();
			}

			@Override
			public void AddMembers() {
				// The editor shows the current members checked, followed by the other accounts.
				ArrayList<String> memberList = new ArrayList<String>();
				// Each member is turned into its JSON string, because the Intent carries a String
				// list rather than JSONObjects.
				for (JSONObject member : mMembers) {
					memberList.add(member.toString());
				}
				Intent to = new Intent(SuperActivityGroupMemberList.this, SuperActivityEditGroupMembers.class);
				to.putExtra("data", mGroupJson.toString());
				to.putStringArrayListExtra("data2", memberList);
				startActivityForResult(to, EDIT_GROUP_MEMBERS);
				overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
			}
		});
	}

	/**
	 * Loads the members of the group. The wait dialog shows only when showDialog is set, so a
	 * pull-to-refresh relies on the list's own indicator.
	 */
	private void getNetData(boolean showDialog) {
		// No response will arrive to end a pull in progress, so the refresh is completed here
		// before returning.
		if (!GeneralTools.isNetworkConnected()) {
			mPullRefreshView.onRefreshComplete();
			GeneralTools.showToast(this, ralrano.core.R.string.common_network_disable);
			return;
		}
		// Dismissing first keeps the dialog from being shown twice when a load starts while
		// another request still holds it.
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
		if (showDialog) {
			mDialog.show();
		}
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				mPullRefreshView.onRefreshComplete();
				// Once the screen is finishing, the views are left alone.
				if (isFinishing()) {
					return;
				}
				if (response != null) {
					// The list is replaced on every load.
					mMembers.clear();
					// The member objects are taken out of the response by
					// GeneralTools.getResponseList and replace whatever was listed.
					mMembers.addAll(GeneralTools.getResponseList(response, null));
					showEmptyView(mMembers.size() == 0, ralrano.core.R.string.member_load_empty);
				} else {
					// A null response keeps the earlier rows. The failed text appears only if
					// there were none.
					showEmptyView(mMembers.size() == 0, ralrano.core.R.string.member_load_failed);
				}
				// The count is refreshed on every outcome. For example, 3 loaded members are
				// formatted into the count string with the number 3.
				mCountTv.setText(getString(ralrano.core.R.string.user_search_member_cout, mMembers.size()));
				mAdapter.notifyDataSetChanged();
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				mPullRefreshView.onRefreshComplete();
				// A failed refresh leaves a filled list as it was. Only an empty list shows the
				// failed text.
				showEmptyView(mMembers.size() == 0, ralrano.core.R.string.member_load_failed);
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					// Only 401 and 403 raise the token-expired alert. Other errors show nothing
					// beyond the empty view.
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(SuperActivityGroupMemberList.this);
					}
				}
			}
		};
		// The group id goes in as a query parameter. A group with id 12 gives
		// "user/info/?group=12", and an empty group object sends group=0. The timeout is 180000
		// ms.
		mRequestHelper.getJSONObject4Get(AppConfig.getHostV3() + "user/info/?group=" + mGroupJson.optInt("id"),
				180000, true, success, error);
	}

	private void showEmptyView(boolean show, int textId) {
		if (show) {
			mEmptyTv.setText(textId);
			mEmptyTv.setVisibility(View.VISIBLE);
		} else {
			mEmptyTv.setVisibility(View.GONE);
		}
	}

	/**
	 * Swipe menu of a member row: asks first, then takes the member out of the group.
	 */
	@Override
	public void onClick(View v, final int position) {
		// Quick second taps are ignored, and so are positions outside the current mMembers, before
		// any dialog is built.
		if (GKUtils.isFastDoubleClick() || position < 0 || position >= mMembers.size()) {
			return;
		}
		MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
		builder.setTitle(ralrano.core.R.string.dialog_general_title);
		builder.setMessage(ralrano.core.R.string.delete_member);
		builder.setOnPositiveClickListener(ralrano.core.R.string.confirm, new MPSAlertInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dialog) {
				dialog.dismiss();
				// The member is read from mMembers at confirm time, using the position the swipe
				// reported.
				postRemoveMember(SuperActivityGroupMemberList.this, mMembers.get(position));
			}
		});
		builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
		builder.create().show();
	}

	/**
	 * Removes one member through the bulk update of the group, with the member's id as the only
	 * entry of "delete".
	 */
	private void postRemoveMember(final Context context, final JSONObject member) {
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				if (response != null && response.optInt("code") == 0) {
					// Removed by object, so a reload in between cannot take out another row.
					mMembers.remove(member);
					// The count and empty state are updated locally, with no reload from the
					// server.
					mCountTv.setText(getString(ralrano.core.R.string.user_search_member_cout, mMembers.size()));
					showEmptyView(mMembers.size() == 0, ralrano.core.R.string.member_load_empty);
					mAdapter.notifyDataSetChanged();
					Toast.makeText(context, ralrano.core.R.string.delete_ok, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, ralrano.core.R.string.delete_member_failed, Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Only the member's "id" goes to the server. A member with no "id" field sends 0.
		JSONArray deleteArray = new JSONArray();
		deleteArray.put(member.optInt("id"));
		// The bulk update always carries both arrays, so an empty "add" array goes with the
		// one-entry "delete".
		postBulkUpdate(new JSONArray(), deleteArray, success);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The member editor returns RESULT_OK after a successful update, so the list is reloaded.
		if (requestCode == EDIT_GROUP_MEMBERS && resultCode == RESULT_OK) {
			getNetData(true);
		}
		// The result is handed on to the superclass whether or not it was ours.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		// One guard covers both buttons: a quick second tap neither closes the screen twice nor
		// opens the dialog twice.
		if (!GKUtils.isFastDoubleClick()) {
			if (v == mBackBtn) {
				finish();
				overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
			} else if (v == mMoreBtn) {
				mManagerDialog.show();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The animation is set after super so the system back exit uses the same slide as the
		// title-bar back button.
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
	}
}
