/*
 * Builds a filter screen of expandable groups from two chained HTTP GETs and turns the user's
 * choices into a result for the hosting activity. onViewCreated loads the attribute list, and its
 * success starts the group request. Only when both succeed does dealWithHttpResponse fill
 * mListDatas, the list the adapter renders, with synthetic organization, role and group entries
 * followed by the reshaped attributes. Group clicks either hand off to the host pager for the
 * organization entry or collapse the previously clicked group as another opens. The confirm button
 * merges the adapter's conditions with the pager's organization choices into JSON and a readable
 * description, and returns both through setResult.
 */
package com.ralrano.model.autotask;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import galnotec.core.pulltorefresh.library.PullToRefreshBase;
import galnotec.core.pulltorefresh.library.PullToRefreshBase.Mode;
import galnotec.core.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import galnotec.core.pulltorefresh.library.PullToRefreshExpandableListView;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuperUserConditionsFilterFragment1 extends Fragment implements OnClickListener {
	public static final String TAG = SuperUserConditionsFilterFragment1.class.getSimpleName();
	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mDialog;
	private TextView mTitleLeftBtn;
	private TextView mTitleRightBtn;
	private TextView mTitleResetBtn;
	private PullToRefreshExpandableListView mRefreshExpandListView;
	/**
	 * Inner list of the pull-to-refresh wrapper; every expand, collapse and adapter call goes
	 * through it.
	 */
	private ExpandableListView mExpandableList;
	private SuperUserConditionsFilterExpandListAdapter mListAdapter;
	/**
	 * Same list instance handed to the adapter in initViews, so entries appended here appear once
	 * notifyDataSetChanged runs.
	 */
	private List<JSONObject> mListDatas = new ArrayList<JSONObject>();
	/**
	 * Attribute response kept from the first request until the group request succeeds and
	 * dealWithHttpResponse reshapes it.
	 */
	private JSONObject mAttrJson;
	private JSONArray mGroupArray;
	private JSONArray mRoleArray;
	/**
	 * Set in onPause when nothing has been loaded yet; read and cleared in onResume.
	 */
	private boolean mReloadOnResume = false;
	/**
	 * Position of the group clicked last; stays -1 until the first click on a non-organization
	 * group.
	 */
	private int mLastClickGroupPos = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v4_super_user_member_filter_frg1, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Views and the request helper must exist before the first load, because the request
		// callbacks use the dialog and the refresh view.
		initViews();
		getAttributeDatas(true);
	}

	// ///////////////////////////////////////////////////////////////////////////
	// ////////////1.UI Setting
	// //////////////////////////////////////////////////////////////////////////
	protected void initViews() {
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true,
				new MPSWaitDialog.OnDialogCancelListener() {
					public void onCancel() {
						// Cancelling the wait dialog also cancels the helper's pending request.
						mRequestHelper.cancelRequest();
					}
				});
		mTitleLeftBtn = (TextView)getView().findViewById(R.id.titlebar_left_btn);
		mTitleRightBtn = (TextView)getView().findViewById(R.id.titlebar_right_btn);
		mTitleResetBtn = (TextView)getView().findViewById(R.id.titlebar_right_btn2);
		mTitleLeftBtn.setOnClickListener(this);
		mTitleRightBtn.setOnClickListener(this);
		mTitleResetBtn.setOnClickListener(this);

		mRefreshExpandListView = (PullToRefreshExpandableListView)getView().findViewById(R.id.filter_attr_refresh_expand_list);
		mExpandableList = mRefreshExpandListView.getRefreshableView();
		
		mListAdapter = new SuperUserConditionsFilterExpandListAdapter(getActivity(), mListDatas);
		mExpandableList.setAdapter(mListAdapter);
		
		mRefreshExpandListView.setOnRefreshListener(new OnRefreshListener<ExpandableListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				mRefreshExpandListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Collapses every current group, then starts the two-request chain again without a
				// dialog.
				for (int i = 0; i < mListDatas.size(); i++) {
					mExpandableList.collapseGroup(i);
				}
				getAttributeDatas(false);
			}
		});
		
		mExpandableList.setOnGroupClickListener(new OnGroupClickListener() {
			
			@SuppressLint("NewApi")
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				try {
					JSONObject json = mListDatas.get(groupPosition);
					// The synthetic organization entry (type -100, added first by
					// dealWithHttpResponse) carries no inline options. Tapping it switches the
					// host pager to its organization page instead.
					if (json.optInt("type") == -100) {
						if (getActivity() != null && getActivity() instanceof SuperUserConditionsFilterPager) {
							((SuperUserConditionsFilterPager)getActivity()).goToOrgSelectPager();
						}
					} else {
						// A tap on an open group closes it. Otherwise the group clicked last is
						// collapsed when it differs and is still open, and then the tapped group
						// opens.
						boolean selfGroupExpanded = mExpandableList.isGroupExpanded(groupPosition);
						if (selfGroupExpanded) {
							mExpandableList.collapseGroup(groupPosition);
						} else {
							if (mLastClickGroupPos != groupPosition) {
								boolean otherGroupExpanded = mExpandableList.isGroupExpanded(mLastClickGroupPos);
								if (otherGroupExpanded) {
									mExpandableList.collapseGroup(mLastClickGroupPos);
								}
							}
							// API levels above 14 use the animated two-argument expandGroup. Lower
							// ones expand and then call setSelection to scroll the group into
							// view.
							if (Build.VERSION.SDK_INT > 14) {
								mExpandableList.expandGroup(groupPosition, true);
							} else {
								mExpandableList.expandGroup(groupPosition);
								mExpandableList.setSelection(groupPosition);
							}
						}
						// Recorded for collapses too, so tapping a group again after closing it
						// simply reopens it.
						mLastClickGroupPos = groupPosition;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Returning true consumes the click, so ExpandableListView does not also toggle
				// the group on its own.
				return true;
			}
		});
	}
	
	// ///////////////////////////////////////////////////////////////////////////
	// ////////////2.Http Request
	// //////////////////////////////////////////////////////////////////////////
	private void getAttributeDatas(boolean showDialog) {
		// Dismisses any dialog still showing first, so a pull-to-refresh call (showDialog false)
		// leaves no earlier dialog up, and a dialog call shows only one.
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
		if (showDialog) {
			mDialog.show();
		}
		Listener<JSONObject> success = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// A non-null response does not dismiss the dialog or end the refresh here.
				// getGroupDatas finishes both, which keeps the wait indicator up across the two
				// requests.
				if (response != null) {
					mAttrJson = response;
					getGroupDatas();
				} else {
					mRefreshExpandListView.onRefreshComplete();
					if (getActivity() != null)
						Toast.makeText(getActivity(), ralrano.core.R.string.zhiliao_http_error, Toast.LENGTH_SHORT).show();
				}
			}
		};

		ErrorListener error = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				mRefreshExpandListView.onRefreshComplete();
				// Only failures with no network response get a toast. A 401 or 403 goes to the
				// token-expiry alert, and any other status code shows nothing.
				if (error == null || error.networkResponse == null) {
					if (getActivity() != null)
						Toast.makeText(getActivity(), ralrano.core.R.string.zhiliao_http_error, Toast.LENGTH_SHORT).show();
				} else if (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403) {
					LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
				}
			}
		};

		StringBuilder url = new StringBuilder();
		url.append(AppConfig.getHost()).append("user/attribute/").append("?sys=2")
		   .append("&exclude_type=3")
		   .append("&count=100");
		// 180000 ms gives a 180-second timeout, the same value as 180*1000 in getGroupDatas.
		mRequestHelper.getJSONObject4Get(url.toString(), 180000, true, success, error);
	}

	private void getGroupDatas() {
		Listener<JSONObject> success = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				mRefreshExpandListView.onRefreshComplete();
				// The dialog and refresh are ended first. The callback then stops if the fragment
				// is detached or its activity is finishing, because getString and Toast need an
				// attached context.
				if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
					return;
				}
				if (response != null) {
					// A response without "results" leaves mGroupArray null, and then no group
					// entry is added.
					mGroupArray = response.optJSONArray("results");
					dealWithHttpResponse();
				} else {
					Toast.makeText(getActivity(), ralrano.core.R.string.zhiliao_http_error, Toast.LENGTH_SHORT).show();
				}
			}
		};

		ErrorListener error = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				mRefreshExpandListView.onRefreshComplete();
				if (error == null || error.networkResponse == null) {
					if (getActivity() != null)
						Toast.makeText(getActivity(), ralrano.core.R.string.zhiliao_http_error, Toast.LENGTH_SHORT).show();
				} else if (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403) {
					LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
				}
			}
		};

		StringBuilder url = new StringBuilder();
		url.append(AppConfig.getHost()).append("user/groupex/").append("?count=100000");
		mRequestHelper.getJSONObject4Get(url.toString(), 180*1000, true, success, error);
	}
	
	// ///////////////////////////////////////////////////////////////////////////
	// ////////////3.Data Deal
	// //////////////////////////////////////////////////////////////////////////
	private void dealWithHttpResponse() {
		// After the first successful load, pull-to-refresh is switched off, so pulling no longer
		// refetches the list.
		mRefreshExpandListView.setMode(Mode.DISABLED);
		JSONArray jsonArr;
		try {
			// Entries go into mListDatas in a fixed order: the organization entry (type -100)
			// first, then the role entry (-200) only if mRoleArray is non-null, then the group
			// entry (-300) only if mGroupArray is non-null, then each converted attribute.
			JSONObject orgObj = new JSONObject();
			orgObj.put("id", -100);
			orgObj.put("type", -100);
			orgObj.put("name", this.getString(ralrano.core.R.string.super_user_organization));
			mListDatas.add(orgObj);
			if (mRoleArray != null) {
				JSONObject roleObj = new JSONObject();
				roleObj.put("id", -200);
				roleObj.put("type", -200);
				roleObj.put("name", this.getString(ralrano.core.R.string.super_auto_task_chose_role));
				JSONArray mRoArray = new JSONArray();
				// Each role or group is reshaped into the {id, text} form that attribute options
				// use. optString turns a numeric id into a string, so {"id":7,"name":"A"} becomes
				// {"id":"7","text":"A"}.
				for (int i = 0; i < mRoleArray.length(); i++) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("id", mRoleArray.optJSONObject(i).optString("id"));
					jsonObject.put("text", mRoleArray.optJSONObject(i).optString("name"));
					mRoArray.put(jsonObject);
				}
				roleObj.put("options", mRoArray);
				mListDatas.add(roleObj);
			}
			if (mGroupArray != null) {
				JSONObject groupObj = new JSONObject();
				groupObj.put("id", -300);
				groupObj.put("type", -300);
				groupObj.put("name", this.getString(ralrano.core.R.string.super_auto_task_chose_group));
				JSONArray mGrArray = new JSONArray();
				for (int i = 0; i < mGroupArray.length(); i++) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("id", mGroupArray.optJSONObject(i).optString("id"));
					jsonObject.put("text", mGroupArray.optJSONObject(i).optString("name"));
					mGrArray.put(jsonObject);
				}
				groupObj.put("options", mGrArray);
				mListDatas.add(groupObj);
			}
			
			JSONObject json = convertAttributeJson(mAttrJson);
			jsonArr = json.optJSONArray("results");
			if (jsonArr != null) {
				// Converted attributes follow the synthetic entries in the order the server
				// returned them.
				for (int i = 0; i < jsonArr.length(); i++) {
					mListDatas.add(jsonArr.optJSONObject(i));
				}
			}
			// The adapter holds the same list, so this redraw is what makes the new entries
			// visible.
			mListAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies next, previous and count, and for every result copies name, type, id and is_optional,
	 * then rebuilds its options. Returns null for null input, and a JSONException leaves a partly
	 * filled object.
	 */
	private JSONObject convertAttributeJson(JSONObject jsonObj) {
		JSONObject newObj = null;
		if (jsonObj != null) {
			newObj = new JSONObject();
			try {
				newObj.put("next", jsonObj.optString("next"));
				newObj.put("previous", jsonObj.optString("previous"));
				newObj.put("count", jsonObj.optInt("count"));
				JSONArray rsltArr = new JSONArray();
				JSONObject rsltObj;
				JSONObject defOption;
				JSONArray rsltOptions;
				JSONArray options;
				JSONArray jsonArr = jsonObj.optJSONArray("results");
				if (jsonArr != null) {
					for (int i = 0; i < jsonArr.length(); i++) {
						rsltObj = new JSONObject();
						rsltObj.put("name", jsonArr.optJSONObject(i).optString("name"));
						rsltObj.put("type", jsonArr.optJSONObject(i).optInt("type"));
						rsltObj.put("id", jsonArr.optJSONObject(i).optInt("id"));
						rsltObj.put("is_optional", jsonArr.optJSONObject(i).optBoolean("is_optional"));
						rsltOptions = new JSONArray();
						// Type 2 gets a single option with empty id and text. Every other type
						// gets a leading option with id -101 and the super_user_attr_type_unlimit
						// text, followed by the original options. For example, a type 1 attribute
						// with options [A, B] ends with three options: -101, A, B.
						if (jsonArr.optJSONObject(i).optInt("type") == 2) {
							defOption = new JSONObject();
							defOption.put("id", "");
							defOption.put("text", "");
							rsltOptions.put(defOption);
						} else {
							defOption = new JSONObject();
							defOption.put("id", -101);
							defOption.put("text", this.getString(ralrano.core.R.string.super_user_attr_type_unlimit));
							rsltOptions.put(defOption);
							
							options = jsonArr.optJSONObject(i).optJSONArray("options");
							if (options != null) {
								for (int j = 0; j < options.length(); j++) {
									rsltOptions.put(options.optJSONObject(j));
								}
							}
						}
						rsltObj.put("options", rsltOptions);
						rsltArr.put(rsltObj);
					}
				}
				newObj.put("results", rsltArr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return newObj;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// ////////////4.External call
	// //////////////////////////////////////////////////////////////////////////
	public void changeOrgNameLabel(String orgLabel) {
		// Passes the label to the adapter for the organization row and redraws the list so the
		// label shows at once.
		mListAdapter.setOrgNameLable(orgLabel);
		mListAdapter.notifyDataSetChanged();
	}
	
	public JSONArray getFilterConditions() {
		return mListAdapter.getFilterConditions();
	}

	// ///////////////////////////////////////////////////////////////////////////
	// ////////////5.System Method
	// //////////////////////////////////////////////////////////////////////////
	@Override
	public void onPause() {
		super.onPause();
		// Cancels pending requests when the page leaves the foreground, so callbacks do not arrive
		// after the view is gone; a list still empty is loaded again on resume.
		mRequestHelper.cancelRequest();
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mReloadOnResume = mListDatas.isEmpty();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared before reloading, so each pause with an empty list leads to one
		// reload.
		if (mReloadOnResume) {
			mReloadOnResume = false;
			getAttributeDatas(true);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (!GKUtils.isFastDoubleClick()) {
			if (v == mTitleLeftBtn) {
				// Finishes the host activity without setting a result, using the zoom-in and
				// right-out transition.
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
			} else if (v == mTitleRightBtn) {
				if (getActivity() != null) {
					try {
						// Each selection part enters the result JSON only when it is non-empty.
						// isChoseOne records whether any part did; with none chosen, the screen
						// stays open and shows a toast.
						JSONArray conditions = mListAdapter.getFilterConditions();
						JSONArray orgs = ((SuperUserConditionsFilterPager)getActivity()).getOrgFilterConditions();
						JSONObject jsonObj = new JSONObject();
						boolean isChoseOne = false;
						if (conditions != null && conditions.length() > 0) {
							isChoseOne = true;
							jsonObj.put("conditions", conditions);
						}
						if (orgs != null && orgs.length() > 0) {
							isChoseOne = true;
							jsonObj.put("orgs", orgs);
						}
						if (!TextUtils.isEmpty(mListAdapter.getCheckGroupId())) {
							isChoseOne = true;
							jsonObj.put("group", mListAdapter.getCheckGroupId());
						}
						// The description puts the host's organization names in a parenthesised
						// prefix and adds the adapter's condition string after " and " only when
						// both are non-empty. Otherwise it holds whichever part exists, or stays
						// empty.
						StringBuilder builder = new StringBuilder();
						String orgName = ((SuperUserConditionsFilterPager)getActivity()).getOrgNames();
						String conditionName = mListAdapter.getFilterConditionsString();
						if (!TextUtils.isEmpty(orgName)) {
							builder.append("(组织结构="+orgName+")");
						}
						if (!TextUtils.isEmpty(conditionName) && !TextUtils.isEmpty(orgName)) {
							builder.append(" and " + conditionName);
						} else {
							builder.append(conditionName);
						}
						// Only a host of type SuperUserConditionsFilterPager receives a result.
						if (getActivity() instanceof SuperUserConditionsFilterPager) {
							if (isChoseOne) {
								Intent intent = new Intent();
								// The auto_task extra carries the JSON string with any of the
								// conditions, orgs and group keys; the description extra carries
								// the readable text.
								intent.putExtra("auto_task", jsonObj.toString());
								intent.putExtra("description", builder.toString());
								getActivity().setResult(Activity.RESULT_OK, intent);
								getActivity().finish();
								getActivity().overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
							} else {
								Toast.makeText(getActivity(), "请至少选择一个条件!", Toast.LENGTH_SHORT).show();
							}
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			} else if (v == mTitleResetBtn) {
				// Clears the host's organization selection first, then the adapter's conditions.
				// The loaded groups and options stay in the list.
				if (getActivity() instanceof SuperUserConditionsFilterPager) {
					((SuperUserConditionsFilterPager)getActivity()).resetOrgSelectPager();
				}
				mListAdapter.resetFilterConditions();
			}
		}
	}
}
