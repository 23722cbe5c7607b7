/*
 * Shows the server's user groups in a pull-to-refresh swipe list. Tapping a row opens that group's
 * member list, and the swipe delete button confirms and then deletes the group. onViewCreated runs
 * initView, init and bindView in that order. The list view must exist and the adapter must be
 * built before bindView joins them. adapterData is the one list behind the adapter: a load
 * replaces its contents, and a delete removes one entry, each followed by notifyDataSetChanged.
 * onResume loads with the wait dialog; pull-to-refresh reloads without it.
 */
package com.ralrano.model.admin.member;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.SuperUserAllGroupAdapter;
import com.ralrano.listeners.SwipeListeners;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import galnotec.core.pulltorefresh.library.PullToRefreshBase;

import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.swipemenulistview.PullToRefreshSwipeListView;
import ralrano.core.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuperUserAllGroupListFragment extends Fragment implements SwipeListeners.OnSwipeMenuClickListener  {
	
	public final static String TAG = SuperUserAllGroupListFragment.class.getSimpleName();
	/**
	 * Created once in getLocalData and only changed in place afterwards, so the adapter keeps
	 * seeing the same list.
	 */
	private ArrayList<JSONObject> adapterData;
	private SuperUserAllGroupAdapter<JSONObject> adapter;
	private SwipeMenuListView listView;
	private PullToRefreshSwipeListView pullToRefreshSwipeListView;
	private MPSWaitDialog mDialog ;
    private VolleyRequestHelper mRequestHelper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle arg2) {
		return inflater.inflate(R.layout.v4_user_all_group_frame, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView();
		init();
		bindView();
	}
	
	private void init() {
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {

			@Override
			public void onCancel() {
				// Backing out of the wait dialog cancels the pending request made through this
				// fragment's request helper.
				mRequestHelper.cancelRequest();

			}
		});
		getLocalData();
	}
	
	private void getLocalData() {
		adapterData = new ArrayList<JSONObject>();
		adapter = new SuperUserAllGroupAdapter<JSONObject>(getActivity(), adapterData, R.layout.v4_item_swipe_menu);
	}
	
	private void initView() {
		pullToRefreshSwipeListView = (PullToRefreshSwipeListView) getView().findViewById(R.id.pull_refresh_listview);
		listView = pullToRefreshSwipeListView.getRefreshableView();
	}
	
	private void bindView() {
		listView.setAdapter(adapter);
		adapter.setmOnSwipeMenuClickListener(this);
		pullToRefreshSwipeListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<SwipeMenuListView>() {

			@Override
			public void onRefresh(
					PullToRefreshBase<SwipeMenuListView> refreshView) {
				getNetData(false);
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent to = new Intent(getActivity(), SuperActivityGroupMemberList.class);
				// The click position is one ahead of adapterData, so position 1 maps to element 0;
				// the group's JSON goes to the next screen as a string extra.
				to.putExtra("data", adapterData.get(arg2 - 1).toString());
				startActivity(to);
				getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
			}
		});
	}
	
	private void getNetData(final boolean isShowDialog) {
		if(GeneralTools.isNetworkConnected()){
			// Dismissing first means a dialog left open by an earlier call is not shown twice;
			// onResume passes true and pull-to-refresh passes false.
			if(mDialog.isShowing()) mDialog.dismiss();
			if(isShowDialog) mDialog.show();
			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
				
				@Override
				public void onResponse(JSONObject response) {
					pullToRefreshSwipeListView.onRefreshComplete();
					if (response != null) {
						adapterData.clear();
						adapterData.addAll(dealNetData(response));						
					} else {
						setFailedEmptyView();
					}
					adapter.notifyDataSetChanged();
					mDialog.dismiss();
				}
			};
			Response.ErrorListener error = new Response.ErrorListener() {
				
				@Override
				public void onErrorResponse(VolleyError error) {
					mDialog.dismiss();
					pullToRefreshSwipeListView.onRefreshComplete();
					setFailedEmptyView();
					adapter.notifyDataSetChanged();
					if (error != null && error.networkResponse != null) {
						int code = error.networkResponse.statusCode;
						// HTTP 401 or 403 is treated as an expired login and shows the
						// token-expired alert; other errors only end the refresh.
						if (code == 401 || code == 403) {
							LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
						}
					}
				}
			};
			// The URL asks for count=10; the 3*60*1000 argument works out to 180,000.
			mRequestHelper.getJSONObject4Get(AppConfig.getHostV3() + "user/group/?count=10", 3*60*1000, true, success, error);
		} else {
			pullToRefreshSwipeListView.onRefreshComplete();
			GeneralTools.showToast(getActivity(), ralrano.core.R.string.common_network_disable);
		}
	}
	
	protected void setFailedEmptyView() {
    }
	
	/**
	 * A response with no "results" array yields an empty list, which clears the shown rows;
	 * optJSONObject gives null for entries that are not objects, and those nulls are added as they
	 * are.
	 */
	protected ArrayList<JSONObject> dealNetData(JSONObject response) {
		ArrayList<JSONObject> temp = new ArrayList<JSONObject>();
		JSONArray jsonArr = response.optJSONArray("results");
		if (jsonArr != null) {
			for(int i = 0 ; i < jsonArr.length() ; i++){
				temp.add(jsonArr.optJSONObject(i));
			}
		}
		return temp;
	}

	@Override
	public void onClick(View v, final int position) {
		// Taps that come too quickly after the previous one are ignored, so one swipe cannot open
		// two confirm dialogs.
		if (!GKUtils.isFastDoubleClick()) {
			int id = v.getId();
			switch (id) {
			case R.id.delete_lay:
				MPSAlert2BDialog.Builder alertDialogBuilder = new MPSAlert2BDialog.Builder(
						getActivity());
				alertDialogBuilder.setTitle(ralrano.core.R.string.dialog_general_title);
				alertDialogBuilder.setMessage(ralrano.core.R.string.delete_group);
				alertDialogBuilder.setOnPositiveClickListener(ralrano.core.R.string.confirm,
												new MPSAlertInterface.PositiveClickListener() {
													@Override
													public void onPositiveClick(Dialog dialog) {
														dialog.dismiss();
														// The row position is captured at click time and
														// used only after the user confirms.
														postDeleteGroup(getActivity(), position);
													}
				});
				alertDialogBuilder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
				alertDialogBuilder.create().show();
				break;

			default:
				break;
			}
		}
		
	}
	
	private void postDeleteGroup(final Context mContext, final int position) {
		if (GeneralTools.isNetworkConnected()) {
			if(mDialog.isShowing())mDialog.dismiss();
			mDialog.show();
			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					pullToRefreshSwipeListView.onRefreshComplete();
					if (response != null) {
						int code = response.optInt("code");
						// Only code 0 counts as success; the row is then removed locally by its
						// captured position instead of reloading the list.
						if (code == 0) {
							Toast.makeText(mContext, mContext.getString(ralrano.core.R.string.delete_ok), Toast.LENGTH_SHORT).show();
							adapterData.remove(position);
						} else {
							Toast.makeText(mContext, mContext.getString(ralrano.core.R.string.delete_group_failed), Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(mContext, mContext.getString(ralrano.core.R.string.get_data_fail), Toast.LENGTH_SHORT).show();
					}
					adapter.notifyDataSetChanged();
					mDialog.dismiss();

				}
			};
			Response.ErrorListener error = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					mDialog.dismiss();
					pullToRefreshSwipeListView.onRefreshComplete();
					if (error != null && error.networkResponse != null) {
						int code = error.networkResponse.statusCode;
						if (code == 401 || code == 403) {
							LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
						}
						
					}
					Toast.makeText(mContext, mContext.getString(ralrano.core.R.string.get_data_fail), Toast.LENGTH_SHORT).show();
				}
			};
			// optInt gives 0 if the row has no "id"; the body is {"groups":[id]}, a one-element
			// list sent to the bulk-delete endpoint.
			int id = adapterData.get(position).optInt("id");
			JSONArray jsonArray = new JSONArray();
			jsonArray.put(id);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("groups", jsonArray);
			mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHostV3() + "user/bulkdeletegroups/", params, 3*60*1000, true, success, error);
		} else {
			GeneralTools.showToast(getActivity(), ralrano.core.R.string.common_network_disable);
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads each time the fragment resumes, for example after returning from a group's
		// member list.
		getNetData(true);
	}
}
