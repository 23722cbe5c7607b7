/*
 * Shows the user's groups, fetched ten per page from the server, in a pull-to-refresh list that
 * loads the next page when the last row becomes visible. In browse mode a tap opens a group's
 * detail and a button adds a group. In select mode ("user_select_flag") a tap toggles a group's
 * selection and mirrors it into the host activity's member list when the host is
 * SuperCreateAddMemberPager. Data flows from onViewCreated to initViews, then getListDatas, the
 * Volley success listener, dealWithHttpResponse, mListDatas and the adapter. initViews must run
 * before any load, because it creates mRequestHelper and mDialog.
 */
package com.ralrano.model.admin.member;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.SuperUserGroupListAdapter;
import com.ralrano.model.admin.create.SuperCreateAddMemberPager;
import com.ralrano.modules.SuperMemberEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import galnotec.core.pulltorefresh.library.PullToRefreshBase;
import galnotec.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SuperUserGroupFragment extends Fragment implements View.OnClickListener {

	public static final String TAG = SuperUserGroupFragment.class.getSimpleName();

	/**
	 * Request codes that onActivityResult switches on; the two group screens use EDIT_GROUP and
	 * ADD_GROUP, and the search screen uses SELECTED_REQUEST.
	 */
	private static final int EDIT_GROUP = 0;
	private static final int ADD_GROUP = 1;
	private static final int SELECTED_REQUEST = 2;

	private LinearLayout mSearchBtn;
	private LinearLayout mAddBtn;
	private LinearLayout mCheckBtn;

	/**
	 * The adapter is built with this same list, so it is only cleared and appended in place, never
	 * reassigned.
	 */
	private List<JSONObject> mListDatas = new ArrayList<JSONObject>();
	private PullToRefreshListView mPullRefreshView;
	private SuperUserGroupListAdapter mListAdapter;
	private TextView mEmptyTv;
	private TextView mGroupCountText;
	private LinearLayout mMoreView;

	private ImageView mCheckImg;
	private TextView mCheckText;

	/**
	 * Taken from the response's "next" field; an empty value or the text "null" means there are no
	 * more pages.
	 */
	private String mNextPageUrl;

	private VolleyRequestHelper mRequestHelper;

	private MPSWaitDialog mDialog;
	/**
	 * Set true only by the load-more listener and cleared by both response callbacks and by
	 * onPause; while true, pull-to-refresh is skipped.
	 */
	private boolean mIsLoading;
	/**
	 * The server's "count" field, which can exceed the rows loaded so far; select-all shows this
	 * number.
	 */
	private int mTotalGroupCount;

	private RelativeLayout mCheckBottomLayout;
	private Button mCheckCompleteBtn;
	private TextView mCheckCountTv;

	private boolean mIsMemberSelect = false;
	private int mSelectedMemberCount = 0;

	/**
	 * Holds the group count last passed to showSelectedCount.
	 */
	private int mSelectedGroupCount = 0;


	public int getSelectedGroupCount(){
		return mSelectedGroupCount;
	}
	/**
	 * Stores the member count and redraws the bottom bar with the current group count; it writes
	 * to mCheckCountTv, so it needs initViews to have run.
	 */
	public void setSelectMemberCount(int count){
		mSelectedMemberCount = count;
		showSelectedCount(mSelectedMemberCount,mSelectedGroupCount);

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			mIsMemberSelect = bundle.getBoolean("user_select_flag", false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.v4_super_user_group_fragment, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews();
		// The first page replaces the list (isMore false) and shows no wait dialog.
		getListDatas(AppConfig.getHostV3() + "user/group/?count=10", false, false);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels the in-flight request and resets the loading state and footer, so a load cut off
		// here does not leave the list locked against later loads.
		mRequestHelper.cancelRequest();
		mIsLoading = false;
		mPullRefreshView.onRefreshComplete();
		mMoreView.setVisibility(View.GONE);
	}

	private void initViews() {
		mRequestHelper = AppConfig.getRequestHelper(TAG);

		// Cancelling the dialog also aborts the pending request.
		mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {

			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});

		mSearchBtn = (LinearLayout) getView().findViewById(R.id.super_user_group_search_layout);
		mAddBtn = (LinearLayout) getView().findViewById(R.id.super_user_group_add_layout);
		mCheckBtn = (LinearLayout) getView().findViewById(R.id.super_user_group_select_layout);
		mCheckImg = (ImageView) getView().findViewById(R.id.group_select_check_img);
		mGroupCountText = (TextView) getView().findViewById(R.id.super_user_group_count_tv);
		mCheckText = (TextView) getView().findViewById(R.id.group_select_check_text);
		mCheckBottomLayout = (RelativeLayout) getView().findViewById(R.id.group_select_result_layout);
		mCheckCompleteBtn = (Button) getView().findViewById(R.id.group_select_complete_btn);
		mCheckCountTv = (TextView) getView().findViewById(R.id.group_select_count_tv);


		// Select mode hides the add button and shows the bottom bar from zero; the select-all
		// button stays hidden in both modes.
		if (mIsMemberSelect) {
			mAddBtn.setVisibility(View.GONE);
			mCheckBtn.setVisibility(View.GONE);
			mCheckBottomLayout.setVisibility(View.VISIBLE);

			showSelectedCount(0,0);
		} else {
			mAddBtn.setVisibility(View.VISIBLE);
			mCheckBtn.setVisibility(View.GONE);
			mCheckBottomLayout.setVisibility(View.GONE);
		}
		mSearchBtn.setOnClickListener(this);
		mAddBtn.setOnClickListener(this);
		mCheckBtn.setOnClickListener(this);
		mCheckCompleteBtn.setOnClickListener(this);
		
		// The footer is added before setAdapter, which older ListView versions require for
		// footers.
		mMoreView = (LinearLayout)getActivity().getLayoutInflater().inflate(ralrano.core.R.layout.mps_list_footer, null);
		mMoreView.setVisibility(View.GONE);

		mEmptyTv = (TextView) getView().findViewById(R.id.empty_tv);
		mPullRefreshView = (PullToRefreshListView) getView().findViewById(R.id.super_user_group_refresh_list);

		mPullRefreshView.getRefreshableView().addFooterView(mMoreView);



		// With this host, the adapter gets the host's member list so groups chosen earlier show as
		// selected. The bar is seeded from it: type 0 counts as a member and type 1 as a group, so
		// 3 of type 0 and 2 of type 1 show as 3 and 2. mSelectedMemberCount itself stays unchanged
		// here.
		if(getActivity() != null && getActivity() instanceof SuperCreateAddMemberPager) {

			List<SuperMemberEntity> members = ((SuperCreateAddMemberPager)getActivity()).getMembers();
			mListAdapter = new SuperUserGroupListAdapter(getActivity(), mListDatas,mIsMemberSelect,members);

			int memberCount = 0;
			int groupCount = 0;
			for (SuperMemberEntity superMemberEntity : members) {
				if (superMemberEntity.getMemberType() == 0) {
					memberCount++;
				}
				if (superMemberEntity.getMemberType() == 1) {
					groupCount ++;
				}
			}
			showSelectedCount(memberCount, groupCount);
		}else{
			mListAdapter = new SuperUserGroupListAdapter(getActivity(), mListDatas,mIsMemberSelect,null);
		}
		mPullRefreshView.setAdapter(mListAdapter);
		mPullRefreshView.setEmptyView(mEmptyTv);

		// Kept hidden until a response decides between the empty and failed messages, so no
		// message flashes before the first load.
		mEmptyTv.setVisibility(View.INVISIBLE);

		mPullRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A refresh reloads the first page; if a load-more is running, the refresh is
				// dropped and only the spinner is closed.
				if (!mIsLoading) {
					String label = DateUtils.formatDateTime(
							getActivity(),
							System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);
					mPullRefreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

					getListDatas(AppConfig.getHostV3() + "user/group/?count=10", false, false);
				} else {
					mPullRefreshView.onRefreshComplete();
				}
			}
		});

		mPullRefreshView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// mIsLoading is set before the request, so repeated last-item callbacks cannot
				// start duplicate page loads; isMore true makes the page append.
				if (GeneralTools.isEmpty(mNextPageUrl) || "null".equals(mNextPageUrl)) {
					mMoreView.setVisibility(View.GONE);	
				} else if (!mIsLoading) {
					mIsLoading = true;
					mMoreView.setVisibility(View.VISIBLE);
					getListDatas(mNextPageUrl, false, true);
				}
			}
		});

		mPullRefreshView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The null check covers taps on the footer row, whose item is null.
				JSONObject jsonObj = (JSONObject)parent.getItemAtPosition(position);
				if (jsonObj == null) {
					return;
				}

				if (mIsMemberSelect) {
					try {
						// While select-all mode is on, taps are ignored. Otherwise the adapter
						// toggles the group by id, and the new state decides whether a type-1
						// entity carrying the full group JSON is added to the host or removed by
						// type and id.
						boolean allMode = mListAdapter.getSelectAllMode();
						if (!allMode) {
							String groupId = jsonObj.optString("id");
							mListAdapter.clickPosition(groupId);

							boolean isSelected = mListAdapter.isSelectedAtPosition(groupId);

							if (isSelected) {
								SuperMemberEntity entity = new SuperMemberEntity();
								entity.setMemberType(1);
								entity.setMemberId(groupId);
								entity.setMemberJson(jsonObj.toString());
								
								if(getActivity() != null && getActivity() instanceof SuperCreateAddMemberPager) {
									((SuperCreateAddMemberPager)getActivity()).addMember(entity);
								}
							} else {
								if(getActivity() != null && getActivity() instanceof SuperCreateAddMemberPager) {
									((SuperCreateAddMemberPager)getActivity()).removeMember(1, groupId);
								}
							}
							int selectCount = mListAdapter.getSelectCount();
							showSelectedCount(mSelectedMemberCount, selectCount);
						}


					}catch (Exception e){
						e.printStackTrace();
					}
				} else {
					// A RESULT_OK result from the detail screen reloads the first page.
					Intent intent = new Intent(getActivity(), SuperUserGroupMemberPager.class);
					intent.putExtra("data", jsonObj.toString());
					startActivityForResult(intent, EDIT_GROUP);
					getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
				}


			}
		});
	}

	/**
	 * Only the group count is recorded; the string takes the member count first, then the group
	 * count.
	 */
	private void showSelectedCount(int memberCount, int groupCount) {
		mSelectedGroupCount = groupCount;
			mCheckCountTv.setText(getString(ralrano.core.R.string.super_user_select_double_count,memberCount,groupCount));
	}

	/**
	 * Any dialog still showing is dismissed first. Both listeners clear the dialog, the loading
	 * flag and the spinner, but success handles the data only while the fragment is attached and
	 * its activity is not finishing. 180000 ms is a three-minute timeout.
	 */
	private void getListDatas(String url, final boolean showDialog, final boolean isMore) {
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
				mIsLoading = false;
				mPullRefreshView.onRefreshComplete();
				if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
					dealWithHttpResponse(response, isMore);
				}
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				mIsLoading = false;
				// The failure message appears only when no rows are shown, so a failed load-more
				// keeps the rows already listed. A 401 or 403 status shows the token-expired
				// alert.
				if (mListDatas.size() == 0) {
					setFailedEmptyView(false);
				}

				mPullRefreshView.onRefreshComplete();
				if(error != null && error.networkResponse != null){
					final int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}


			}
		};

		mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
	}

	/**
	 * Example: the first page brings 10 rows with count 25 and a next URL; two load-mores append
	 * 10 and 5, giving 25 rows. On the last page "next" is JSON null, which optString returns as
	 * "null". The count label is redrawn even for a null response, showing the previous total.
	 * Exceptions are only printed.
	 */
	private void dealWithHttpResponse(JSONObject response, boolean isMore) {
		try {
			if (response != null) {
				if (!isMore) {
					mListDatas.clear();
				}

				mNextPageUrl = response.optString("next");
				mTotalGroupCount = response.optInt("count");
				ArrayList<JSONObject> temp = GeneralTools.getResponseList(response, null);
				mListDatas.addAll(temp);

				if (mListDatas.size() == 0) {
					setFailedEmptyView(true);
				}
			} else {
				setFailedEmptyView(false);
			}
			mGroupCountText.setText(String.format(getString(ralrano.core.R.string.user_search_group_cout), mTotalGroupCount));
			mListAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * true shows the no-groups message and false shows the load-failed message; either way the
	 * view becomes visible.
	 */
	private void setFailedEmptyView(boolean isEmpty) {
		if (isEmpty) {
			mEmptyTv.setText(ralrano.core.R.string.group_load_empty);
		} else {
			mEmptyTv.setText(ralrano.core.R.string.group_load_failed);
		}
		mEmptyTv.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Clicks arriving too close together are ignored.
		if (!GKUtils.isFastDoubleClick()) {
			if(v == mSearchBtn) {
				Intent intent = new Intent(getActivity(), SuperUserSearchPager.class);
				intent.setFlags(2);
				intent.putExtra("selecte_mode", mIsMemberSelect);
				// The search screen gets the current selection, and its reply comes back under
				// SELECTED_REQUEST.
				intent.putStringArrayListExtra("selected_ids",  (ArrayList)mListAdapter.getmSelectedItems());
				startActivityForResult(intent,SELECTED_REQUEST);
				getActivity().overridePendingTransition(R.anim.v4_anim_bottom_in_3s, R.anim.v4_anim_zoomout_95p_3s);
			} else if(v == mAddBtn) {
				// Every loaded group goes to the add screen as a JSON string; a RESULT_OK result
				// reloads the first page.
				Intent to = new Intent(getActivity(), SuperUserEditGroupMembersPager.class);
				ArrayList<String> jsonList = new ArrayList<String>();
				for (int i = 0; i < mListDatas.size(); i++) {
					jsonList.add(mListDatas.get(i).toString());
				}
				to.putExtra("data", jsonList);
				startActivityForResult(to, ADD_GROUP);
				getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
			} else if (v == mCheckBtn) {
				// The mode is read before it is flipped. Turning it off resets the icon, text and
				// group count to 0 and removes every type-1 entry from the host. Turning it on
				// shows the server total, not just the loaded rows.
				boolean mode = mListAdapter.getSelectAllMode();
				mListAdapter.setSelectAllMode(!mode);
				if (mode) {
					mCheckImg.setImageResource(R.drawable.ic_v4_super_cb_normal);
					mCheckText.setText(getString(ralrano.core.R.string.super_user_select_all));
					mCheckText.setTextColor(Color.parseColor("#313131"));
					showSelectedCount(mSelectedMemberCount, 0);

					if(getActivity() != null && getActivity() instanceof SuperCreateAddMemberPager) {
						((SuperCreateAddMemberPager)getActivity()).removeAllMembers(1);
					}
				} else {
					mCheckImg.setImageResource(R.drawable.ic_v4_super_cb_selected);
					mCheckText.setText(getString(ralrano.core.R.string.super_user_select_revert));
					mCheckText.setTextColor(Color.parseColor("#e70834"));
					showSelectedCount(mSelectedMemberCount, mTotalGroupCount);
				}

			} else if (v == mCheckCompleteBtn) {

				// The host's member list is returned as RESULT_OK (-1) under "selected_members".
				// The activity finishes in every case; without that host, no result is set.
				List<SuperMemberEntity> members = null;
				if(getActivity() != null && getActivity() instanceof SuperCreateAddMemberPager) {
				members =				((SuperCreateAddMemberPager)getActivity()).getMembers();}

				if(members != null) {
					Intent intent = new Intent();
					intent.putParcelableArrayListExtra("selected_members", (ArrayList)members);
					getActivity().setResult(-1, intent);
				}
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);



			}

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both group screens trigger a first-page reload only when they return RESULT_OK (-1).
		switch (requestCode) {
		case EDIT_GROUP:
			if (resultCode == -1) {
				getListDatas(AppConfig.getHostV3() + "user/group/?count=10", false, false);
			}
			break;
		case ADD_GROUP:
			if (resultCode == -1){ 
				getListDatas(AppConfig.getHostV3() + "user/group/?count=10", false, false);
			}
			break;
		case SELECTED_REQUEST:
			// Handled whenever data is present, whatever the result code. The adapter's selection
			// is replaced by the returned ids. Then every type-1 entry is dropped from the host's
			// list, and one entry is added per id with JSON holding only its "id"; two ids
			// returned leave exactly two group entries. The cast on the next lines assumes the
			// host is SuperCreateAddMemberPager.
			if (data != null) {
				ArrayList<String> hasSearch = data.getStringArrayListExtra("selected_ids");
				mListAdapter.getmSelectedItems().clear();
				mListAdapter.getmSelectedItems().addAll(hasSearch);

				mListAdapter.notifyDataSetChanged();
				int selectCount = mListAdapter.getSelectCount();
				showSelectedCount(mSelectedMemberCount, selectCount);

				ArrayList<SuperMemberEntity> temp = (ArrayList)((SuperCreateAddMemberPager)getActivity()).getMembers();

				ArrayList<SuperMemberEntity> removeTemp = new ArrayList<SuperMemberEntity>();
				for (SuperMemberEntity superMemberEntity : temp) {
					if (superMemberEntity.getMemberType() == 1) {
						removeTemp.add(superMemberEntity);
					}
				}
				temp.removeAll(removeTemp);
				for (int i = 0; i < hasSearch.size(); i++) {
					SuperMemberEntity entity = new SuperMemberEntity();
					entity.setMemberType(1);
					entity.setMemberId(hasSearch.get(i));
					JSONObject json = new JSONObject();
					try {
						json.put("id", hasSearch.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					entity.setMemberJson(json.toString());
					if(getActivity() != null && getActivity() instanceof SuperCreateAddMemberPager) {
						((SuperCreateAddMemberPager)getActivity()).addMember(entity);
					}
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
