/*
 * Shows a group's current members plus a fetched list of accounts in a checkable grid, and sends
 * that group's membership changes in one bulk update. The caller passes the group as a JSON string
 * in "data" and its members as JSON strings in "data2". These members start checked and stay at
 * the front of the list. onCreate builds the views, reads the extras and wires the listeners
 * before it loads accounts, so adapterData and the incoming members exist before any response
 * arrives. On confirm, checked and unchecked items become add and delete id arrays, and a reply
 * with code 0 closes the screen with RESULT_OK.
 */
package com.ralrano.model.admin.member;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.SuperUserAddMemberToGroupAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import galnotec.core.pulltorefresh.library.PullToRefreshBase;
import galnotec.core.pulltorefresh.library.PullToRefreshGridView;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuperActivityEditGroupMembers extends BaseActivity implements View.OnClickListener {
	public static final String TAG = SuperActivityEditGroupMembers.class.getSimpleName();
	private TextView cancelTv, confirmTv;
	private EditText groupEdt;
	private PullToRefreshGridView pullToRefreshGridView;
	private GridView gridView;
	/**
	 * bindView creates this once over adapterData; later loads clear and refill that same list and
	 * then call notifyDataSetChanged.
	 */
	private SuperUserAddMemberToGroupAdapter<JSONObject> adapter;

	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mDialog;

	private ArrayList<JSONObject> adapterData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_super_activity_add_member_to_group);
		initViews();
		init();
		bindView();
		getNetData(this, true);
	}

	private void initViews() {
		cancelTv = (TextView) findViewById(R.id.cancel_tv);
		confirmTv = (TextView) findViewById(R.id.confirm_tv);
		groupEdt = (EditText) findViewById(R.id.group_name_edit);
		pullToRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pulltorefreshGridView);
		gridView = pullToRefreshGridView.getRefreshableView();
	}

	/**
	 * Group being edited, parsed from the "data" extra; stays null when that extra is missing,
	 * empty or not valid JSON.
	 */
	private JSONObject inComingJSONObject;
	/**
	 * Members the group had on entry. They are put first in the list, and they decide which
	 * unchecked ids go into the delete array. Null when "data" is missing or empty.
	 */
	private ArrayList<JSONObject> inComingJSONObjectList;

	private void init() {
		try {
			adapterData = new ArrayList<JSONObject>();
			if (getIntent() != null) {
				String inComingStr = getIntent().getStringExtra("data");
				if (!GeneralTools.isEmpty(inComingStr)) {
					inComingJSONObject = new JSONObject(inComingStr);
					inComingJSONObjectList = new ArrayList<JSONObject>();
					// Each entry of "data2" is one member as a JSON string; every parsed member is
					// marked checked and hasBeenMember so it starts selected in the grid.
					ArrayList<String> temp = (ArrayList<String>) getIntent().getSerializableExtra("data2");
					if (temp != null) {
						for (int i = 0; i < temp.size(); i++) {
							JSONObject member = new JSONObject(temp.get(i));
							member.put("checked", true);
							member.put("hasBeenMember", true);
							inComingJSONObjectList.add(member);
						}
					}
					adapterData.addAll(inComingJSONObjectList);
				}
			}
		} catch (JSONException e) {
			// A malformed member stops the loop there: members parsed before it stay in
			// inComingJSONObjectList, but addAll is skipped, so the grid starts without them.
			e.printStackTrace();
		}
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// Cancelling the wait dialog calls cancelRequest on the request helper shared by both
		// requests of this screen.
		mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
				new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});
	}

	private void bindView() {
		adapter = new SuperUserAddMemberToGroupAdapter<JSONObject>(this, adapterData);
		gridView.setAdapter(adapter);
		if (inComingJSONObject != null) {
			groupEdt.setText(inComingJSONObject.optString("name"));
		}
		// The group name is only displayed here; what gets sent is the membership change, keyed by
		// the group's id.
		groupEdt.setEnabled(false);
		cancelTv.setOnClickListener(this);
		confirmTv.setOnClickListener(this);
		pullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {

			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				// Pull-to-refresh reloads the accounts without showing the wait dialog.
				getNetData(SuperActivityEditGroupMembers.this, false);
			}

		});
	}

	@Override
	public void onClick(View v) {
		// Taps that GKUtils.isFastDoubleClick reports are ignored.
		if (!GKUtils.isFastDoubleClick()) {
			if (v == cancelTv) {
				finish();
				overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
			} else if (v == confirmTv) {
				if (checkInput()) {
					postAddGroup(this);
				}
			}
		}
	}

	private boolean checkInput() {
		return !GeneralTools.isEmpty(groupEdt.getText().toString());
	}

	private void postAddGroup(final Context context) {
		if (GeneralTools.isNetworkConnected()) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			mDialog.show();
			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						try {
							// The server's detail text is toasted whatever the code; only code 0
							// leads to dealNetData, which closes the screen.
							int code = response.optInt("code");
							String detail = response.optString("detail");
							Toast.makeText(context, detail == null ? "" : detail, Toast.LENGTH_SHORT)
									.show();
							if (code == 0) {
								dealNetData(response);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						Toast.makeText(context, getString(ralrano.core.R.string.get_data_fail),
								Toast.LENGTH_SHORT).show();
					}
					adapter.notifyDataSetChanged();
					mDialog.dismiss();
				}
			};
			Response.ErrorListener error = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					mDialog.dismiss();
					// A 401 or 403 shows the expired-token alert and returns before the generic
					// failure toast; any other status, or an error with no network response, shows
					// that toast.
					if (error != null && error.networkResponse != null) {
						int statusCode = error.networkResponse.statusCode;
						switch (statusCode) {
						case 401:
						case 403:
							LogicUtils.getInstance().showAlertAfterTokenExpired(context);
							return;

						default:
							break;
						}
					}
					Toast.makeText(context, getString(ralrano.core.R.string.get_data_fail),
							Toast.LENGTH_SHORT).show();
				}
			};
			// Add holds the id of every checked item, including members already in the group.
			// Delete holds only unchecked ids found in the incoming member list, so unchecked
			// accounts that never belonged are not sent. Example: incoming 3 and 7 with 7
			// unchecked, plus 9 checked, gives add [3, 9], delete [7].
			JSONArray addjsonArray = new JSONArray();
			JSONArray deletejsonArray = new JSONArray();
			for (int i = 0; i < adapterData.size(); i++) {
				JSONObject item = adapterData.get(i);
				int id = item.optInt("id");
				boolean checked = item.optBoolean("checked");

				if (!checked) {
					for (JSONObject object : inComingJSONObjectList) {
						if (id == object.optInt("id")) {
							deletejsonArray.put(id);
						}
					}
				} else {
					addjsonArray.put(item.optInt("id"));
				}
			}
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("group_id", inComingJSONObject.optInt("id"));
			params.put("add", addjsonArray);
			params.put("delete", deletejsonArray);
			mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHostV3()
					+ "user/group/bulkupdate/", params, 180000, true, success, error);
		} else {
			GeneralTools.showToast(this, ralrano.core.R.string.common_network_disable);
		}
	}

	protected void dealNetData(JSONObject response) {
		// RESULT_OK is set before finish so the caller receives it with the finished activity.
		setResult(RESULT_OK);
		finish();
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
	}

	/**
	 * flag decides whether the wait dialog is shown: true for the first load from onCreate, false
	 * for pull-to-refresh.
	 */
	private void getNetData(final Context context, boolean flag) {
		if (GeneralTools.isNetworkConnected()) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			if (flag) {
				mDialog.show();
			}
			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					pullToRefreshGridView.onRefreshComplete();
					if (response != null) {
						// A reply replaces the whole list, which dealAllMembersNetData rebuilds
						// with the incoming members at the front.
						adapterData.clear();
						adapterData.addAll(dealAllMembersNetData(response));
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
					pullToRefreshGridView.onRefreshComplete();
					// 401 and 403 show the expired-token alert. Only an error without a network
					// response reaches the empty-view hook, so other HTTP statuses end with
					// nothing shown.
					if (error != null && error.networkResponse != null) {
						int statusCode = error.networkResponse.statusCode;
						switch (statusCode) {
						case 401:
						case 403:
							LogicUtils.getInstance().showAlertAfterTokenExpired(context);
							break;
						default:
							break;
						}
					} else {
						setFailedEmptyView();
						adapter.notifyDataSetChanged();
					}
				}
			};
			// Asks for up to 50 accounts; no further page is requested by this screen.
			mRequestHelper.getJSONObject4Get(AppConfig.getHostV3()
					+ "user/account/quickstart/?count=50", 180000, true, success, error);
		} else {
			pullToRefreshGridView.onRefreshComplete();
			GeneralTools.showToast(this, ralrano.core.R.string.common_network_disable);
		}
	}

	/**
	 * Empty hook run when a load fails; being protected, a subclass may override it.
	 */
	protected void setFailedEmptyView() {

	}

	/**
	 * Builds the grid's list: incoming members first, then each fetched result whose id is not yet
	 * present. Each result is checked against the list as it grows, so incoming 3, 7 and results
	 * 7, 9, 9 give 3, 7, 9.
	 */
	protected ArrayList<JSONObject> dealAllMembersNetData(JSONObject response) {
		ArrayList<JSONObject> temp = new ArrayList<JSONObject>();
		if (inComingJSONObjectList != null) {
			for (JSONObject jsonObject : inComingJSONObjectList) {
				try {
					// These are the same objects held in adapterData, so a refresh sets checked
					// back to true on any member the user had unchecked.
					jsonObject.put("checked", true);
					jsonObject.put("hasBeenMember", true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			temp.addAll(inComingJSONObjectList);
		}
		JSONArray jsonArr = response.optJSONArray("results");
		if(jsonArr!=null){
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject jsonObject = jsonArr.optJSONObject(i);
				boolean isContain = false;
				for (JSONObject object : temp) {
					int id = object.optInt("id");
					if(id==jsonObject.optInt("id")){
						isContain = true;
					}
				}
				if(!isContain){
					temp.add(jsonObject);
				}
			}
		}
		return adjustNetData(temp);

	}

	/**
	 * Returns the merged list as it is.
	 */
	private ArrayList<JSONObject> adjustNetData(ArrayList<JSONObject> temp) {
		return temp;
	}

	@Override
	public void onBackPressed() {
		// Leaves with the same exit animation used by cancel and by a successful save.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
	}

}
