/*
 * Shows the members of one group in a pull-to-refresh list that pages through the server's "next"
 * links. onCreate reads the group, builds the views and loads page one from getGroupMembersUrl. A
 * pull reloads page one, and reaching the last row appends the next page; both responses pass
 * through dealWithHttpResponse, which replaces or extends mListDatas and updates the total. The
 * manager dialog either deletes the group or opens a picker, whose result is sent as one bulk
 * update and then triggers a reload. mIsGroupChanged and onGroupDeleted decide whether leaving
 * returns RESULT_OK.
 */
package com.ralrano.model.admin.member;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.SuperNewUserGroupMemberListAdapter;
import com.ralrano.model.admin.create.SuperCreateAddMemberPager;
import com.ralrano.modules.SuperMemberEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.views.SuperUserGroupManagerDialog;

import galnotec.core.pulltorefresh.library.PullToRefreshBase;
import galnotec.core.pulltorefresh.library.PullToRefreshListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description 超级后台——团队管理——群组成员
 * Members of one group, opened from SuperUserGroupFragment and SuperUserSearchPager with the group
 * as JSON in the "data" extra. A member opens SuperNewUserMemberDetailPager. The "more" button
 * opens SuperUserGroupManagerDialog: members are added through SuperCreateAddMemberPager (which
 * then lists only people outside this group), or the group is deleted. RESULT_OK tells the caller
 * that the group changed.
 */
public class SuperUserGroupMemberPager extends SuperGroupMemberBasePager implements View.OnClickListener {

	public static final String TAG = SuperUserGroupMemberPager.class.getSimpleName();
	/**
	 * Request codes for the two screens started for a result; onActivityResult branches on them.
	 */
	private static final int ADD_MEMBERS = 1;
	private static final int MEMBER_DETAIL = 2;

	private TextView mBackBtn;
	private View mMoreBtn;
	private TextView mTitleTv;
	private TextView mCountTv;
	private TextView mEmptyTv;
	private PullToRefreshListView mPullRefreshView;
	private LinearLayout mMoreView;

	/**
	 * Rows behind the adapter, one member JSON each: a refresh clears them first and a next page
	 * adds to the end.
	 */
	private List<JSONObject> mListDatas = new ArrayList<JSONObject>();
	private SuperNewUserGroupMemberListAdapter mListAdapter;
	private SuperUserGroupManagerDialog mManagerDialog;

	// The group (mGroupJson) stays an empty object when the search page sends "" for a missing row.
	private String mNextPageUrl;
	/**
	 * Set before a next-page request and cleared in both callbacks, so while a page is in flight
	 * further last-row events do nothing and a pull only ends its animation.
	 */
	private boolean mIsLoading;
	/**
	 * The server's "count", so it can exceed the rows loaded so far: 40 members with 15 per page
	 * shows 40 after the first page.
	 */
	private int mTotalMemberCount;
	/**
	 * Set once members were added, so going back returns RESULT_OK and the group list reloads.
	 */
	private boolean mIsGroupChanged;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_super_user_group_member_pager);
		// initViews and the first load both read mGroupJson, for the title and the group id, so
		// they run after initData.
		initData();
		initViews();
		// Only the first load shows the blocking wait dialog; later loads rely on the pull
		// indicator or the footer.
		getListDatas(getGroupMembersUrl(), true, false);
	}

	private void initViews() {
		mBackBtn = (TextView) findViewById(R.id.titlebar_left_btn);
		mMoreBtn = findViewById(R.id.title_right);
		mTitleTv = (TextView) findViewById(R.id.titlebar_center_title);
		mCountTv = (TextView) findViewById(R.id.super_user_member_count_tv);
		mEmptyTv = (TextView) findViewById(R.id.empty_tv);
		mPullRefreshView = (PullToRefreshListView) findViewById(R.id.super_user_member_refresh_list);

		mTitleTv.setText(GeneralTools.formatReturnValue(mGroupJson.optString("name")));
		mBackBtn.setOnClickListener(this);
		mMoreBtn.setOnClickListener(this);

		// Footer row shown only while a next page loads, and hidden again by either callback.
		mMoreView = (LinearLayout) getLayoutInflater().inflate(ralrano.core.R.layout.mps_list_footer, null);
		mMoreView.setVisibility(View.GONE);
		mPullRefreshView.getRefreshableView().addFooterView(mMoreView);

		mListAdapter = new SuperNewUserGroupMemberListAdapter(this, mListDatas);
		// Nothing is picked on this screen, so the rows show no check box.
		mListAdapter.setShowCheck(false);
		mPullRefreshView.setAdapter(mListAdapter);
		mPullRefreshView.setEmptyView(mEmptyTv);
		// Kept hidden until a response sets its text, so the list shows no empty message before
		// the first answer.
		mEmptyTv.setVisibility(View.GONE);

		mPullRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (!mIsLoading) {
					String label = DateUtils.formatDateTime(SuperUserGroupMemberPager.this, System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					mPullRefreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					// isMore is false, so the rows are replaced. mIsLoading is not set for a pull.
					getListDatas(getGroupMembersUrl(), false, false);
				} else {
					mPullRefreshView.onRefreshComplete();
				}
			}
		});

		mPullRefreshView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// No "next", or the text "null", means the last page is shown.
				if (GeneralTools.isEmpty(mNextPageUrl) || "null".equals(mNextPageUrl)) {
					mMoreView.setVisibility(View.GONE);
				} else if (!mIsLoading) {
					// Set before the request goes out, so a second last-row event during the
					// request starts nothing.
					mIsLoading = true;
					mMoreView.setVisibility(View.VISIBLE);
					getListDatas(mNextPageUrl, false, true);
				}
			}
		});

		mPullRefreshView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = parent.getItemAtPosition(position);
				// The footer row has no member behind it.
				if (!(item instanceof JSONObject) || GKUtils.isFastDoubleClick()) {
					return;
				}
				Intent intent = new Intent(SuperUserGroupMemberPager.this, SuperNewUserMemberDetailPager.class);
				// The whole member JSON is passed as text under "data".
				intent.putExtra("data", item.toString());
				startActivityForResult(intent, MEMBER_DETAIL);
				overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
			}
		});

		mManagerDialog = new SuperUserGroupManagerDialog(this, new SuperUserGroupManagerDialog.OnItemSelectedListener() {
			@Override
			public void deleteGroup() {
				showDeleteGroupDialog();
			}

			@Override
			public void AddMembers() {
				// Member-only picker that leaves out the people already in this group.
				Intent intent = new Intent(SuperUserGroupMemberPager.this, SuperCreateAddMemberPager.class);
				intent.putExtra(SuperCreateAddMemberPager.EDIT_GROUP_FLAG, true);
				// optInt yields 0 when the group has no "id", for example when mGroupJson is an
				// empty object.
				intent.putExtra(SuperCreateAddMemberPager.FILTER_GROUP_ID, mGroupJson.optInt("id"));
				startActivityForResult(intent, ADD_MEMBERS);
				overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
			}
		});
	}

	/**
	 * First page of the group's members: the member search with the group as its filter.
	 */
	private String getGroupMembersUrl() {
		// Stays empty if building or encoding fails, and the URL then ends with an empty s.
		String filter = "";
		try {
			JSONArray groups = new JSONArray();
			groups.put(mGroupJson.optInt("id"));
			JSONObject json = new JSONObject();
			json.put("groups", groups);
			// Group 7 gives {"groups":[7]}, which is URL-encoded as %7B%22groups%22%3A%5B7%5D%7D.
			filter = URLEncoder.encode(json.toString(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only the first page is built here, 15 rows long; every later page URL comes from "next".
		return AppConfig.getHost() + "user/account/search/?role=1&org=1&count=15&s=" + filter;
	}

	private void getListDatas(String url, boolean showDialog, final boolean isMore) {
		// Any wait dialog that is still open is closed first, so at most one is showing.
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
		if (showDialog) {
			mDialog.show();
		}
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// Both callbacks reset the same four things: dialog, loading flag, footer and pull
				// indicator. This leaves the list usable whatever the outcome.
				mDialog.dismiss();
				mIsLoading = false;
				mMoreView.setVisibility(View.GONE);
				mPullRefreshView.onRefreshComplete();
				// A response that comes back after the screen began to finish is not drawn.
				if (!isFinishing()) {
					dealWithHttpResponse(response, isMore);
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				mIsLoading = false;
				mMoreView.setVisibility(View.GONE);
				mPullRefreshView.onRefreshComplete();
				// The failure text only replaces an empty list; loaded rows stay.
				if (mListDatas.size() == 0) {
					setEmptyText(ralrano.core.R.string.member_load_failed);
				}
				// 401 and 403 go to the shared token-expired alert; other failures only set the
				// empty text.
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(SuperUserGroupMemberPager.this);
					}
				}
			}
		};
		// The timeout is 180000 ms, which is three minutes.
		mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
	}

	private void dealWithHttpResponse(JSONObject response, boolean isMore) {
		if (response != null) {
			// A refresh replaces the rows, a next page is appended.
			if (!isMore) {
				mListDatas.clear();
			}
			// org.json returns "" for a missing key and the text "null" for a JSON null, which is
			// why the last-row check tests both.
			mNextPageUrl = response.optString("next");
			mTotalMemberCount = response.optInt("count");
			mListDatas.addAll(GeneralTools.getResponseList(response, null));
			// The empty message is shown only if no rows exist after the merge, so an empty extra
			// page keeps the list.
			if (mListDatas.size() == 0) {
				setEmptyText(ralrano.core.R.string.member_load_empty);
			}
		} else if (mListDatas.size() == 0) {
			setEmptyText(ralrano.core.R.string.member_load_failed);
		}
		// Runs on success and failure alike. It shows the last known total, or 0 before any
		// successful load.
		mCountTv.setText(getString(ralrano.core.R.string.user_search_member_cout, mTotalMemberCount));
		mListAdapter.notifyDataSetChanged();
	}

	private void setEmptyText(int textId) {
		mEmptyTv.setText(textId);
		mEmptyTv.setVisibility(View.VISIBLE);
	}

	/**
	 * Adds the picked members to the group with one bulk update, then reloads the list.
	 */
	private void postAddMembers(final Context context, JSONArray addIds) {
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				// Only a response whose "code" is 0 counts as success; anything else, including a
				// missing code that optInt reads as 0… is handled by the same check, so a body
				// without "code" passes.
				if (response != null && response.optInt("code") == 0) {
					mIsGroupChanged = true;
					Toast.makeText(context, ralrano.core.R.string.super_user_group_add_ok, Toast.LENGTH_SHORT).show();
					// Reloads page one with the dialog, so the new members replace the old rows
					// instead of being appended.
					getListDatas(getGroupMembersUrl(), true, false);
				} else {
					Toast.makeText(context, ralrano.core.R.string.get_data_fail, Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Only addIds carries ids; the second array is passed empty.
		postBulkUpdate(addIds, new JSONArray(), success);
	}

	/**
	 * The group was deleted: RESULT_OK tells the caller.
	 */
	@Override
	protected void onGroupDeleted() {
		// Set before the base handling so the result is already in place when it runs.
		setResult(RESULT_OK);
		super.onGroupDeleted();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == ADD_MEMBERS && data != null) {
				// Only single members (type 0) are picked here, each with its id.
				List<SuperMemberEntity> members = data.getParcelableArrayListExtra("selected_members");
				JSONArray addIds = new JSONArray();
				if (members != null) {
					for (SuperMemberEntity entity : members) {
						// The id must be all digits: "42" becomes 42, while "g3", null and
						// non-member entries are skipped.
						if (entity.getMemberType() == 0 && entity.getMemberId() != null
								&& entity.getMemberId().matches("\\d+")) {
							addIds.put(Integer.parseInt(entity.getMemberId()));
						}
					}
				}
				if (addIds.length() > 0) {
					postAddMembers(this, addIds);
				} else {
					// Nothing usable was picked, so no request is sent.
					Toast.makeText(this, ralrano.core.R.string.super_user_group_add_empty, Toast.LENGTH_SHORT).show();
				}
			} else if (requestCode == MEMBER_DETAIL) {
				// The member may have been deleted or moved to other groups.
				mIsGroupChanged = true;
				// Reloaded quietly, without the dialog, because the detail screen reported a
				// change.
				getListDatas(getGroupMembersUrl(), false, false);
			}
		}
		// Always forwarded, so the base pager also sees every result.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void goBack() {
		if (mIsGroupChanged) {
			setResult(RESULT_OK);
		}
		// Finishes whether or not a result was set; without mIsGroupChanged the caller gets
		// whatever result was set before.
		finish();
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
	}

	@Override
	public void onClick(View v) {
		// Ignores fast repeat taps so the dialog or the back transition cannot fire twice.
		if (!GKUtils.isFastDoubleClick()) {
			if (v == mBackBtn) {
				goBack();
			} else if (v == mMoreBtn) {
				mManagerDialog.show();
			}
		}
	}

	@Override
	public void onBackPressed() {
		goBack();
	}
}
