/*
 * Shows the organization's members in a pull-to-refresh list with swipe menus, sorted by the
 * pinyin of each real name's first character and split into unactive, general and active groups
 * that header icons switch between. getNetData sends the GET request, and its success listener
 * passes the JSON to DealNetDataAsynTask. That task's background step builds the four group lists
 * and returns the one matching filterMode, and its main-thread step updates the header counts and
 * refills adapterData in place. The swipe-menu actions (delete, invite again, toggle admin) each
 * post to the server behind the shared wait dialog; toggling admin first loads role ids and then
 * posts the change.
 */
package com.ralrano.model.admin.member;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.SuperUserAllMembersAdapter;
import com.ralrano.listeners.SwipeListeners;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import galnotec.core.pulltorefresh.library.PullToRefreshBase;

import ralrano.core.component.AlphabetScrollBar;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.swipemenulistview.PullToRefreshSwipeListView;
import ralrano.core.swipemenulistview.SwipeMenuListView;
import ralrano.core.utils.PinYin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements two click interfaces: onClick(View, int) receives swipe-menu buttons with their row
 * position, and onClick(View) receives the four header tab icons.
 */
public class SuperUserAllMembersListFragment extends Fragment implements SwipeListeners.OnSwipeMenuClickListener, View.OnClickListener{
	
	private SwipeMenuListView listView;
	private PullToRefreshSwipeListView pullToRefreshSwipeListView;
	public static final String TAG = SuperUserAllMembersListFragment.class.getSimpleName();
	private SuperUserAllMembersAdapter<JSONObject> adapter;
	private AlphabetScrollBar alphabetScrollBar;
	private TextView alphabetScrollBarIndexTv;
	private ArrayList<JSONObject> adapterData;
	private MPSWaitDialog mDialog;
	private VolleyRequestHelper mRequestHelper;
	/**
	 * Set on every swipe-menu click that gets past the double-click check; the delete success
	 * listener removes this index from adapterData. It stays -1 until the first click.
	 */
	private int currentClickItemIndex = -1; 
	private static final int DELETE_MEMBER_OK = 1;
	private TextView allSizeTv;
	private TextView activeSizeTv;
	private TextView generalSizeTv;
	private TextView unactiveSizeTv;
	private ImageView allTypeImv;
	private ImageView activeTypeImv;
	private ImageView generalTypeImv;
	private ImageView unactiveTypeImv;
	/**
	 * Decides which group adjustNetData returns, so a reload keeps the tab the user picked.
	 */
	private FILETER_MODE filterMode = FILETER_MODE.ALL;
	/**
	 * Becomes true once the current user's row is found in a load, and stays true for the
	 * fragment's life; later rows and later loads skip the Preferences lookup.
	 */
	private boolean hasGetAdmin = false;
	/**
	 * Both role ids start at -1 and are filled by getRoleID, which only overwrites a value that is
	 * still -1. The first match is then cached.
	 */
	private int adminRoleID = -1;
	private int memberRoleID = -1;
	/**
	 * The four group lists are rebuilt by adjustNetData on the background thread. onPostExecute
	 * reads them for the header counts, and the tab clicks copy from them into adapterData.
	 */
	public ArrayList<JSONObject> allDataList = new ArrayList<JSONObject>();
	private ArrayList<JSONObject> unActiveDataList = new ArrayList<JSONObject>();
	private ArrayList<JSONObject> generalDataList = new ArrayList<JSONObject>();
	private ArrayList<JSONObject> activeDataList = new ArrayList<JSONObject>();
	/**
	 * Four offsets written by adjustNetData. Index 0 and index 3 are 0, index 2 is the unactive
	 * count, and index 1 is unactive plus general, or 0 when there are no active members.
	 */
	private int[] typePostionAtList;
	/**
	 * The comparison is strictly greater than, so an activated member with score 7 counts as
	 * general and one with score 8 counts as active.
	 */
	public static final int ACTIVE_THRESHOLD = 7;
	
	private enum FILETER_MODE{
		ALL,
		UNACTIVE,
		GENERAL,
		ACTIVE;
	}
	/**
	 * Inflates with a null root, so the layout's root parameters are not resolved against the
	 * container.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v4_user_all_members_frame, null);
	}
	/**
	 * The order matters: initView must create the list and header, init must create adapterData
	 * and the adapter, and only then can bindView attach the adapter and listeners.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView();
		init();
		bindView();
	}
	
	/**
	 * Reloads with the wait dialog on every resume, including each return from the detail page.
	 */
	@Override
	public void onResume() {
		super.onResume();
		getNetData(true);
	}
	
	/**
	 * The header is added here, before bindView calls setAdapter, which older ListView versions
	 * require. Passing false makes the header unselectable, but it still takes list position 0.
	 */
	private void initView(){
		alphabetScrollBar = (AlphabetScrollBar) getView().findViewById(R.id.scrollbar);
		alphabetScrollBarIndexTv = (TextView) getView().findViewById(R.id.members_letter);
		alphabetScrollBar.setTextView(alphabetScrollBarIndexTv);
		headView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.v4_super_members_list_header, null);
		allSizeTv = (TextView) headView.findViewById(R.id.all_size_tv);
		activeSizeTv = (TextView) headView.findViewById(R.id.active_size_tv);
		generalSizeTv = (TextView) headView.findViewById(R.id.general_size_tv);
		unactiveSizeTv = (TextView) headView.findViewById(R.id.unactive_size_tv);
		allTypeImv = (ImageView) headView.findViewById(R.id.all_icon);
		activeTypeImv = (ImageView) headView.findViewById(R.id.active_icon);
		generalTypeImv = (ImageView) headView.findViewById(R.id.general_icon);
		unactiveTypeImv = (ImageView) headView.findViewById(R.id.unactive_icon);
		// Starts with the All tab selected, to match filterMode's initial ALL.
		allSizeTv.setSelected(true);
		allTypeImv.setSelected(true);
		pullToRefreshSwipeListView = (PullToRefreshSwipeListView) getView().findViewById(R.id.pull_refresh_listview);
		listView = pullToRefreshSwipeListView.getRefreshableView();
		listView.addHeaderView(headView, null, false);
	}
	
	private void init() {
		// Four zero offsets that stand until the first load finishes.
		typePostionAtList = new int[]{0 , 0 , 0 , 0};
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// Cancelling the wait dialog cancels the requests made through mRequestHelper, which is
		// created with this fragment's TAG.
		mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {

			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}

		});
		// adapterData must exist before the adapter is built, because the adapter is handed that
		// list instance and every later update mutates it in place.
		getLocalData();
		adapter = new SuperUserAllMembersAdapter<JSONObject>(getActivity(), adapterData);
	}
	
	private LinearLayout headView;
	private void bindView(){
		allTypeImv.setOnClickListener(this);
		activeTypeImv.setOnClickListener(this);
		generalTypeImv.setOnClickListener(this);
		unactiveTypeImv.setOnClickListener(this);
		listView.setAdapter(adapter);
		adapter.setmOnSwipeMenuClickListener(this);		
		
		// A pull gesture reloads without the wait dialog, since the pull-to-refresh indicator is
		// already shown. Both listeners in getNetData end that indicator.
		pullToRefreshSwipeListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<SwipeMenuListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
				
				getNetData(false);
			}
		});
		
		// Jumps to the first row whose name starts with the touched letter. Nothing happens when
		// indexSearch returns -1.
		alphabetScrollBar.setOnTouchBarListener(new AlphabetScrollBar.OnTouchBarListener() {
			
			@Override
			public void onTouch(String letter) {
				int idx = indexSearch(letter);
				if (idx != -1) {
					listView.setSelection(idx);
				} 
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent to = new Intent(getActivity(),SuperNewUserMemberDetailPager.class);
				// List positions count the header rows, so the header count is subtracted to index
				// adapterData; with one header, a tap on position 1 opens adapterData[0]. The row
				// travels as a JSON string, and request code 1 matches onActivityResult.
				to.putExtra("data", adapterData.get(position - listView.getHeaderViewsCount()).toString());
				startActivityForResult(to, 1);
				getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
			}
		});
	}
	
	
	/**  
	* Finds the first member whose name starts with the given pinyin letter.
	* @param letter the index letter touched on the scroll bar
	* @return the position in the adapter data, or -1 if none matches
	*/  
	protected int indexSearch(String letter) {
		
		for(int i = 0 ; i < adapterData.size() ; i++){
			String realName = adapterData.get(i).optString("real_name");
			// Empty names are skipped because substring(0, 1) would throw on them.
			if(realName.isEmpty()){
				continue;
			}
			// Only the first character is converted, matching how ComparatorName orders the rows,
			// so the first hit is the start of that letter's block.
			String pinYin = PinYin.getPinYin(realName.substring(0, 1)).toUpperCase();
			if(pinYin.isEmpty()){
				continue;
			}
			if(pinYin.substring(0, 1).compareToIgnoreCase(letter) == 0){
				return i;
			}
		}
		return -1;
	}
	private void getLocalData() {
		adapterData = new ArrayList<JSONObject>();
	}
	
	/**
	 * showDialog is false only for pull-to-refresh. A dialog that is still showing is dismissed
	 * first, so at most one is open.
	 */
	private void getNetData(boolean showDialog) {
		if (GeneralTools.isNetworkConnected()) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			if (showDialog) {
				mDialog.show();
			}
							
			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {	
					// The refresh indicator is stopped before the lifecycle check, so it ends even
					// when the response is then dropped.
					pullToRefreshSwipeListView.onRefreshComplete();
					// The response can arrive after the fragment has been detached or its activity
					// is finishing; in that case nothing is touched.
					if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
						return;
					}
					if (response != null) {
						// On this path the wait dialog stays up until
						// DealNetDataAsynTask.onPostExecute dismisses it.
						dealNetData(response);
					} else {
						setFailedEmptyView();
						adapter.notifyDataSetChanged();
						mDialog.dismiss();
					}
				}
			};
			
			Response.ErrorListener error = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					mDialog.dismiss();
					pullToRefreshSwipeListView.onRefreshComplete();
					
					if (error != null) {
						if (error.networkResponse != null) {
							int statusCode = error.networkResponse.statusCode;
							// A 401 or 403 status shows the token-expired alert; the failure
							// handling below still runs after it.
							if (statusCode == 401 || statusCode == 403) {
								LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
							} 
						} 
					} 
					
					setFailedEmptyView();
					adapter.notifyDataSetChanged();
				}
			};

			// Asks for 50 members with a 180000 ms (three minute) timeout.
			mRequestHelper.getJSONObject4Get(AppConfig.getHostV3() + "user/account/quickstart/?count=50",180000, true, success, error);
		} else {
			pullToRefreshSwipeListView.onRefreshComplete();
			GeneralTools.showToast(getActivity(), ralrano.core.R.string.common_network_disable);
		}
	}
	
	/**
	 * Sorting and grouping run on an AsyncTask thread rather than on the main thread.
	 */
	protected void dealNetData(JSONObject response) {
		new DealNetDataAsynTask().execute(response);
	}
	
	/**
	 * Sorts temp in place and then fills the groups in that sorted order, so each group is sorted
	 * as well. For example, activate_status true with score 8 goes to active, true with score 7
	 * goes to general, and false goes to unactive whatever the score.
	 */
	private ArrayList<JSONObject> adjustNetData(ArrayList<JSONObject> temp){
		Collections.sort(temp, new ComparatorName());
		ArrayList<JSONObject> adjustTemp = new ArrayList<JSONObject>();
		ArrayList<JSONObject> unActiveTemp = new ArrayList<JSONObject>();
		ArrayList<JSONObject> generalTmp = new ArrayList<JSONObject>();
		ArrayList<JSONObject> activeTmp = new ArrayList<JSONObject>();
		for(int  i = 0 ; i < temp.size() ; i++){
			JSONObject jsonObject = temp.get(i);
			if(!hasGetAdmin ){
				// Compares the stored u_id with each row's user field; the first match stores that
				// row's role_id in Preferences.
				String uid = Preferences.getString("u_id", "");
				String userid = jsonObject.optString("user", "");
				if(uid.equals(userid)){
					String adminID = jsonObject.optString("role_id", "");
					Preferences.putString("role_id",adminID);
					hasGetAdmin = true;
				}
			}
			boolean activateStatus = jsonObject.optBoolean("activate_status");
			int activityScore = jsonObject.optInt("activity_score");
			if(activateStatus){
				if(activityScore > ACTIVE_THRESHOLD){
					activeTmp.add(jsonObject);
				}else{
					generalTmp.add(jsonObject);
				}
			}else {
				unActiveTemp.add(jsonObject);
			}
		}
		adjustTemp.addAll(temp);
		// Example: 3 unactive, 5 general and 2 active give {0, 8, 3, 0}. With no active members
		// the same counts give {0, 0, 3, 0}.
		typePostionAtList[typePostionAtList.length - 1] = 0;
		typePostionAtList[0] = 0 ;
		typePostionAtList[2] = unActiveTemp.size();
		if(activeTmp.size() == 0){
			typePostionAtList[1] = 0;
		}else{
			typePostionAtList[1] = unActiveTemp.size() + generalTmp.size();
		}
		// The shared lists are cleared and refilled as a set, so all four match this response
		// before onPostExecute reads their sizes.
		allDataList.clear();
		unActiveDataList.clear();
		activeDataList.clear();
		generalDataList.clear();
		unActiveDataList.addAll(unActiveTemp);
		allDataList.addAll(adjustTemp);
		activeDataList.addAll(activeTmp);
		generalDataList.addAll(generalTmp);
		// Clearing the temporary lists does not empty the shared ones, because addAll copied their
		// elements.
		unActiveTemp.clear();
		generalTmp.clear();
		activeTmp.clear();
		// ALL has no case, so adjustTemp stays the full sorted list. The other modes return the
		// shared group list itself, and onPostExecute copies its elements into adapterData.
		switch(filterMode){
			case UNACTIVE:
				adjustTemp = unActiveDataList;
				break;
			case ACTIVE:
				adjustTemp = activeDataList;
				break;
			case GENERAL:
				adjustTemp = generalDataList;
				break;
		}
		return adjustTemp;
	}
	/**
	 * Orders rows by the case-insensitive pinyin of the first character of real_name. Rows with
	 * the same initial compare as 0 and keep their server order, because Collections.sort is
	 * stable. Any exception, such as substring on an empty name, also yields 0, which treats the
	 * pair as equal.
	 */
	private class ComparatorName implements Comparator<JSONObject> {

		@Override
		public int compare(JSONObject lhs, JSONObject rhs) {
			int i = 0;
			try{
			String str1 = PinYin.getPinYin(lhs.optString("real_name").substring(0, 1));
			String str2 = PinYin.getPinYin(rhs.optString("real_name").substring(0, 1));
			i =  str1.compareToIgnoreCase(str2);
			}catch(Exception e){
				e.printStackTrace();
			}
			return i;
		}	
	}
	
	/**
	 * doInBackground turns the response into the filtered list; onPostExecute applies it on the
	 * main thread.
	 */
	class DealNetDataAsynTask extends AsyncTask<JSONObject, List<JSONObject>, List<JSONObject>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<JSONObject> doInBackground(JSONObject... arg0) {

			ArrayList<JSONObject> temp = new ArrayList<JSONObject>();
			// When "results" is missing, temp stays empty and all four groups and counts become 0.
			JSONArray jsonArr = arg0[0].optJSONArray("results");
			if (jsonArr != null) {				
				for (int i = 0; i < jsonArr.length(); i++) {
					temp.add(jsonArr.optJSONObject(i));
				}
			}
			
			
			return adjustNetData(temp);
		}

		@Override
		protected void onPostExecute(List<JSONObject> result) {
			
			// The counts come from the shared group lists and not from result, so the header shows
			// every group's size whichever tab is active.
			updateHeadNumber(allDataList.size(), unActiveDataList.size(), generalDataList.size(), activeDataList.size());
			adapterData.clear();
			// adapterData is refilled in place because the adapter holds this exact list instance.
			adapterData.addAll(result);
			adapter.notifyDataSetChanged();
			
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();				
			}
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Counts above 9 get the oval background, which fits two or more digits, and smaller counts
	 * get the round one. Counts above 999 show "..." instead of the number. For example, 12 shows
	 * "12" on an oval, and 1500 shows "..." on an oval.
	 */
	private void updateHeadNumber(int allNumber , int unActiveNumber , int generalNumber , int activeNumber){
		if(allNumber > 9){
			allSizeTv.setBackgroundResource(R.drawable.v4_oval_red_gray);
		}else{
			allSizeTv.setBackgroundResource(R.drawable.text_circle_container_red_gry);
		}
		if(unActiveNumber > 9){
			unactiveSizeTv.setBackgroundResource(R.drawable.v4_oval_red_gray);
		}else{
			unactiveSizeTv.setBackgroundResource(R.drawable.text_circle_container_red_gry);
		}
		if(generalNumber > 9){
			generalSizeTv.setBackgroundResource(R.drawable.v4_oval_red_gray);
		}else {
			generalSizeTv.setBackgroundResource(R.drawable.text_circle_container_red_gry);
		}
		if(activeNumber > 9){
			activeSizeTv.setBackgroundResource(R.drawable.v4_oval_red_gray);
		}else{
			activeSizeTv.setBackgroundResource(R.drawable.text_circle_container_red_gry);
		}
		if(allNumber > 999){
			allSizeTv.setText("...");
		}else{
			allSizeTv.setText(String.valueOf(allNumber));
		}
		if(unActiveNumber > 999){
			unactiveSizeTv.setText("...");
		}else{
			unactiveSizeTv.setText(String.valueOf(unActiveNumber));
		}
		if(generalNumber > 999){
			generalSizeTv.setText("...");
		}else{
			generalSizeTv.setText(String.valueOf(generalNumber));
		}
		if(activeNumber > 999){
			activeSizeTv.setText("...");
		}else{
			activeSizeTv.setText(String.valueOf(activeNumber));
		}
	}
	
	protected void setFailedEmptyView(){
		
	}
	
	/**
	 * Swipe-menu handler. Rapid repeat taps are ignored, and position is used directly as an index
	 * into the current adapterData by every action below.
	 */
	@Override
	public void onClick(View v, final int position) {
		
		if (!GKUtils.isFastDoubleClick()) {
			currentClickItemIndex = position;
			int id = v.getId();
			// Delete asks for confirmation first; only the positive button sends the request.
			if (id == R.id.delete_lay) {
				MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(getActivity());
				builder.setTitle(ralrano.core.R.string.dialog_general_title);
				builder.setMessage(ralrano.core.R.string.delete_this_member);
				builder.setOnPositiveClickListener(ralrano.core.R.string.confirm, new MPSAlertInterface.PositiveClickListener() {
					
					@Override
					public void onPositiveClick(Dialog dialog) {
						dialog.dismiss();
						postDeleteMember(getActivity(), position);
					}
				} );
				builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel,  null);
				builder.create().show();
			} else if (id == R.id.invite_again_tv) {
				postInviteAgainMember(getActivity() , position);
			} else if (id == R.id.set_admin_tv) {
				// The button's tag must be a Boolean holding the row's current admin state. It is
				// inverted, so a tag of true (already admin) leads to a request for the member
				// role.
				boolean setAdmin = (Boolean) v.getTag();
				getRoleID(getActivity(), position, !setAdmin);
			}
		}
	}
	/**
	 * Needs adminRoleID and memberRoleID from getRoleID, which calls this method from its success
	 * listener. The request sends one-element arrays of the row's organization and user ids along
	 * with the chosen role id.
	 */
	private void postChageAdmin(final Context context, final int position, final boolean setAdmin){
		if (GeneralTools.isNetworkConnected()) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();				
			}
			mDialog.show();
			
			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {					
					if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
						mDialog.dismiss();
						return;
					}
										
					if (response != null ) {							
						int code = response.optInt("code");						
						if (code == 0) {
							if(setAdmin){
								Toast.makeText(context,  getString(ralrano.core.R.string.set_admin_ok), 0).show();
							}else{
								Toast.makeText(context, getString(ralrano.core.R.string.cancel_admin_ok), 0).show();
							}
							// A successful change reloads the whole list, so the row shows its new
							// role.
							getNetData(true);
						} else {
							if(setAdmin){
								Toast.makeText(context, getString(ralrano.core.R.string.set_admin_failed), 0).show();
							}else{
								Toast.makeText(context, getString(ralrano.core.R.string.cancel_admin_failed), 0).show();
							}
						}
						
						
					} else {
						Toast.makeText(context, getString(ralrano.core.R.string.get_data_fail), 0).show();						
					}
					mDialog.dismiss();
				}
				
			};
			
			Response.ErrorListener error = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					mDialog.dismiss();
					
					if (error != null) {
						if (error.networkResponse != null) {
							int statusCode = error.networkResponse.statusCode;
							if (statusCode == 401 || statusCode == 403) {
								LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
								return;
							} 
						} 
					} 
					if(setAdmin){
						Toast.makeText(context, getString(ralrano.core.R.string.set_admin_failed), 0).show();
					}else{
						Toast.makeText(context, getString(ralrano.core.R.string.cancel_admin_failed), 0).show();
					}
				}
			};
			// position indexes the list of the tab currently shown, not the full member list.
			JSONObject item = adapterData.get(position);
			JSONArray orgArray = new JSONArray();
			orgArray.put(item.optInt("organization"));
			int roleID = -1;
			if(setAdmin){
				roleID = adminRoleID;
			}else{
				roleID = memberRoleID;
			}
			JSONArray roleArray = new JSONArray();
			roleArray.put(roleID);
			JSONArray userArray = new JSONArray();
			userArray.put(item.optInt("user"));
			
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("org_ids", orgArray);
			params.put("role_id", roleID);
			params.put("user_ids", userArray);
			
			mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHost() 
					+ "user/role/change/", params, 180000, true, success, error);

		} else {
			GeneralTools.showToast(getActivity(), ralrano.core.R.string.common_network_disable);
		}
	}
	/**
	 * Loads every role (count=100000, ordered by create_time) and caches the ids whose names match
	 * the two fixed role names, then continues to postChageAdmin with the same arguments. An empty
	 * or missing results array ends with the failure toast for the requested direction.
	 */
	private void getRoleID(final Context context, final int position , final boolean setAdmin){
		if (GeneralTools.isNetworkConnected()) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();				
			}
			mDialog.show();
			
			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
						mDialog.dismiss();
						return;
					}
										
					if (response != null) {

						JSONArray jsonArray = response.optJSONArray("results");
						if(jsonArray != null && jsonArray.length() > 0){
							for(int i = 0 ; i < jsonArray.length() ; i++){
								JSONObject object = jsonArray.optJSONObject(i);
								String name = object.optString("name");
								if(memberRoleID == -1){
									if(name.equals("学员")){
										memberRoleID = object.optInt("id");
									}
								}
								if(adminRoleID == -1){
									if(name.equals("顶级管理员")){
										adminRoleID = object.optInt("id");
									}
								}
							}
							// Runs even if neither name matched, in which case the cached ids keep
							// their previous values.
							postChageAdmin(context, position, setAdmin);
						}else{
							if(setAdmin){
								Toast.makeText(context,  getString(ralrano.core.R.string.set_admin_failed), 0).show();
							}else{
								Toast.makeText(context, getString(ralrano.core.R.string.cancel_admin_failed), 0).show();
							}
						}
						
						
					} else {
						Toast.makeText(context, getString(ralrano.core.R.string.get_data_fail), 0).show();						
					}
					mDialog.dismiss();
				}
				
			};
			
			Response.ErrorListener error = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					mDialog.dismiss();
					pullToRefreshSwipeListView.onRefreshComplete();
					if (error != null) {
						if (error.networkResponse != null) {
							int statusCode = error.networkResponse.statusCode;
							if (statusCode == 401 || statusCode == 403) {
								LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
								return;
							} 
						} 
					} 

					Toast.makeText(context, getString(ralrano.core.R.string.get_data_fail), 0).show();
				}
			};
			
			mRequestHelper.getJSONObject4Get(AppConfig.getHost() 
					+ "user/account-role/?count=" + 100000 + "&order=create_time"
					, 180000, true, success, error);

		} else {
			GeneralTools.showToast(getActivity(), ralrano.core.R.string.common_network_disable);
		}
	}
	/**
	 * Posts the row's id field under "user". This differs from the role change, which sends the
	 * row's user field.
	 */
	private void postInviteAgainMember(final Context context , final int position) {
		if (GeneralTools.isNetworkConnected()) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();				
			}
			mDialog.show();
			
			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
						mDialog.dismiss();
						return;
					}
										
					if (response != null) {
						int code = response.optInt("code");
						JSONObject detail = response.optJSONObject("detail");
						if (detail == null) {
							mDialog.dismiss();
							return;
						}
						
						try {
							// The domain is written into detail under "code" before it is handed
							// on with the member's name and phone. A response without detail is
							// dropped before this point.
							detail.put("code", AppConfig.getDomain());
							// Only code 0 passes detail on, together with the member's real name
							// and phone in that order. Other codes only close the dialog, with no
							// toast.
							if (code == 0) {
								String[] contact = new String[]{"",""};
								contact[0] = adapterData.get(position).optString("real_name");
								contact[1] = adapterData.get(position).optString("phone");
								GeneralTools.dealNetData(detail, contact, getActivity());
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(context, getString(ralrano.core.R.string.get_contact_failed), 0).show();
						}
						
						
					} else {
						Toast.makeText(context, getString(ralrano.core.R.string.add_member_failed), 0).show();						
					}
					mDialog.dismiss();
				}
				
			};
			
			Response.ErrorListener error = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					mDialog.dismiss();
					
					if (error != null) {
						if (error.networkResponse != null) {
							int statusCode = error.networkResponse.statusCode;
							if (statusCode == 401 || statusCode == 403) {
								LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
								return;
							} 
						} 
					} 

					Toast.makeText(context, getString(ralrano.core.R.string.add_member_failed), 0).show();
				}
			};
			
			int id = adapterData.get(position).optInt("id");
			
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("user", id);
			mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHostV3() 
					+ "user/invite/", params, 180000, true, success, error);

		} else {
			GeneralTools.showToast(getActivity(), ralrano.core.R.string.common_network_disable);
		}
	}
	
	/**
	 * Posts the row's id field as a string under "userex".
	 */
	private void postDeleteMember(final Context context, final int position){
		if (GeneralTools.isNetworkConnected()) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();				
			}
			mDialog.show();
			
			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
						mDialog.dismiss();
						return;
					}
										
					if (response != null) {
						int code = response.optInt("code");						
						if (code == 0) {
							// Only adapterData loses the row. The group lists and the header
							// counts keep it until the next load.
							adapterData.remove(currentClickItemIndex);
							Toast.makeText(context, getString(ralrano.core.R.string.delete_ok), 0).show();
						} else {
							Toast.makeText(context, getString(ralrano.core.R.string.get_data_fail), 0).show();
						}
						
						
					} else {
						Toast.makeText(context, getString(ralrano.core.R.string.get_data_fail), 0).show();						
					}
					adapter.notifyDataSetChanged();
					mDialog.dismiss();
				}
				
			};
			
			Response.ErrorListener error = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					mDialog.dismiss();
					
					if (error != null) {
						if (error.networkResponse != null) {
							int statusCode = error.networkResponse.statusCode;
							if (statusCode == 401 || statusCode == 403) {
								LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
								return;
							} 
						} 
					} 

					Toast.makeText(context, getString(ralrano.core.R.string.get_data_fail), 0).show();
				}
			};
			
			String id =  adapterData.get(position).optString("id");
			
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("userex", id);
			
			mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHostV3() 
					+ "user/bulkdeleteusers/", params, 180000, true, success, error);

		} else {
			GeneralTools.showToast(getActivity(), ralrano.core.R.string.common_network_disable);
		}
	}
	/**
	 * Request code 1 comes from the row click. A RESULT_OK from the detail page reloads the list
	 * with the dialog.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

		case 1:
			if (resultCode == Activity.RESULT_OK) {
				getNetData(true);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Returns the live list that the adapter displays, not a copy.
	 */
	public ArrayList<JSONObject> getAdapterData() {
		return adapterData;
	}
	public void setAdapterData(ArrayList<JSONObject> adapterData) {
		this.adapterData = adapterData;
	}
	/**
	 * Header tab handler. Each branch marks its count text and icon as selected and clears the
	 * other three, then records filterMode so later reloads keep this tab. It copies the matching
	 * group from the last load into adapterData without a network request.
	 */
	@Override
	public void onClick(View v) {
		if (!GKUtils.isFastDoubleClick()) {
			if(v == allTypeImv){
				allSizeTv.setSelected(true);
				unactiveSizeTv.setSelected(false);
				generalSizeTv.setSelected(false);
				activeSizeTv.setSelected(false);
				allTypeImv.setSelected(true);
				unactiveTypeImv.setSelected(false);
				generalTypeImv.setSelected(false);
				activeTypeImv.setSelected(false);
				filterMode = FILETER_MODE.ALL;
				adapterData.clear();
				adapterData.addAll(allDataList);
				adapter.notifyDataSetChanged();
			}else if(v == activeTypeImv){
				allSizeTv.setSelected(false);
				unactiveSizeTv.setSelected(false);
				generalSizeTv.setSelected(false);
				activeSizeTv.setSelected(true);
				allTypeImv.setSelected(false);
				unactiveTypeImv.setSelected(false);
				generalTypeImv.setSelected(false);
				activeTypeImv.setSelected(true);
				filterMode = FILETER_MODE.ACTIVE;
				adapterData.clear();
				adapterData.addAll(activeDataList);
				adapter.notifyDataSetChanged();
			}else if(v == unactiveTypeImv){
				allSizeTv.setSelected(false);
				unactiveSizeTv.setSelected(true);
				generalSizeTv.setSelected(false);
				activeSizeTv.setSelected(false);
				allTypeImv.setSelected(false);
				unactiveTypeImv.setSelected(true);
				generalTypeImv.setSelected(false);
				activeTypeImv.setSelected(false);
				filterMode = FILETER_MODE.UNACTIVE;
				adapterData.clear();
				adapterData.addAll(unActiveDataList);
				adapter.notifyDataSetChanged();
			}else if(v == generalTypeImv){
				allSizeTv.setSelected(false);
				unactiveSizeTv.setSelected(false);
				generalSizeTv.setSelected(true);
				activeSizeTv.setSelected(false);
				allTypeImv.setSelected(false);
				unactiveTypeImv.setSelected(false);
				generalTypeImv.setSelected(true);
				activeTypeImv.setSelected(false);
				filterMode = FILETER_MODE.GENERAL;
				adapterData.clear();
				adapterData.addAll(generalDataList);
				adapter.notifyDataSetChanged();
			}
		}
	}
	
}
