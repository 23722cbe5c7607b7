/*
 * Shows a course's list of sections, filling it first from a per-course disk cache and then from
 * the server. The hosting activity must implement CourseDetailBundle. onAttach reads the course id
 * from the activity's data to build the cache key. Each server response sends the course's
 * collected flag back to the activity. onActivityCreated builds the views and starts loading,
 * onDestroy writes the current sections back to the cache, and other screens can start a silent
 * reload through the static listener proxy.
 */
package com.ralrano.model.openclass;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.cache.ACache;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnCourseDetailRefreshListener;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SBCourseCatalogFragment extends Fragment implements OnCourseDetailRefreshListener {

	public static final String TAG = SBCourseCatalogFragment.class.getSimpleName();
	/**
	 * Static proxy through which other screens reach onCourseDetailRefresh; this fragment adds
	 * itself in initViews, and onDestroy calls removeAllListeners on it.
	 */
	public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnCourseDetailRefreshListener.class);

	private ListView mListView;
	private MPSWaitDialog mDialog;
	private VolleyRequestHelper mRequestHelper;
	private SBCourseCatalogListAdapter mAdapter;
	private CourseDetailBundle mBundleAction;
	/**
	 * Shared by reference with the adapter, so it is filled in place and never replaced, and each
	 * change is followed by a redraw call.
	 */
	private List<JSONObject> mListDatas = new ArrayList<JSONObject>();
	
	private String mCourseId;
	/**
	 * onAttach appends the course id, so id "12" gives "course_catalog_12"; without activity data
	 * the key stays the bare prefix.
	 */
	private String CACHE_KEY = "course_catalog_";
	private ACache mCache = null;
	
	@Override
	public void onAttach(Activity activity) {
		try {
			// A non-implementing activity fails this cast and is rethrown below with a clearer
			// message.
			mBundleAction = (CourseDetailBundle) activity;
			mCache = ACache.get(this.getActivity());
			if(mBundleAction != null && mBundleAction.getData() != null){
				mCourseId = mBundleAction.getData().optString("id");
				CACHE_KEY += mCourseId;
			}
			
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement CourseDetailBundle");
		}
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.v4_sb_course_detail_catelog_frg, null);
		
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initViews();
		//如果不存在，则拉取服务的数据
		JSONArray jsonArr = getCacheTaskDatas();
		
		// With no cached copy the user waits on the dialog; with one, the cached sections show at
		// once and a silent fetch replaces them.
		if(jsonArr == null){
			getListDatas(true,mCourseId);
		}else{
			
			for(int i = 0;i < jsonArr.length();i++){
				mListDatas.add(jsonArr.optJSONObject(i));
			}
			mAdapter.notifyDataSetChanged();
			getListDatas(false,mCourseId);
		}
	}

	private JSONArray getCacheTaskDatas() {
		return mCache.getAsJSONArray(CACHE_KEY);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// No onResume restarts the fetch, so a reload cancelled here leaves the list as it was.
		mRequestHelper.cancelRequest();
	}
	
	@Override
	public void onDestroy() {
		listeners.removeAllListeners();
		cacheTaskDatas();
		super.onDestroy();
	}
	
	/**缓存*/
	private void cacheTaskDatas() {
		// An empty list is not written, so an empty load leaves any earlier cache in place.
		if(mListDatas != null && mListDatas.size() > 0){
			JSONArray jsonArr = new JSONArray();
			for(JSONObject jsonObj : mListDatas){
				jsonArr.put(jsonObj);
			}
			mCache.put(CACHE_KEY, jsonArr);
		}
	}
	
	/**初始化*/
	private void initViews() {
		
		listeners.addListener(this);
		
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mDialog = new MPSWaitDialog(this.getActivity(), ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});
		mAdapter = new SBCourseCatalogListAdapter(this.getActivity(),mListDatas);
		mListView = (ListView) getActivity().findViewById(R.id.course_catalog_listview);
		mListView.setAdapter(mAdapter);
	}

	/**获得各个课程课时数据*/
	private void getListDatas(boolean showDialog,String o_id) {

		// Dismissing first means a silent refresh also hides a dialog left from an earlier call.
		if(mDialog.isShowing())	mDialog.dismiss();
		if(showDialog) mDialog.show();
		
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				if(response != null){
					Log.v("tbp", "catalog res:"+response);
					// The activity's favorite icon takes its state from this response.
					if(mBundleAction!=null)
						mBundleAction.setCollection(response.optBoolean("is_collect"));
					int courseId = response.optInt("id");
					int lastOrder = response.optInt("last_order");
					String courseThumb = response.optString("big_cover");
					
					// Clearing happens only on a non-null response, so a failed request keeps the
					// cached rows; a missing or empty "sections" leaves the list empty.
					mListDatas.clear();
					
					JSONArray jsonArr = response.optJSONArray("sections");
					if(jsonArr != null && jsonArr.length() > 0){
						for (int i = 0; i < jsonArr.length(); i++) {
							JSONObject jsonObj = jsonArr.optJSONObject(i);
							mListDatas.add(jsonObj);
						}
					}
					// Missing keys reach the adapter as 0 or an empty string, because optInt and
					// optString supply those defaults.
					mAdapter.notifyDataSetChanged(courseId,lastOrder,courseThumb);
				}
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if(error != null && error.networkResponse != null){
					int statusCode = error.networkResponse.statusCode;
					// Only 401 and 403 give feedback; other failures just close the dialog.
					if(statusCode == 401 || statusCode == 403){
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}
			}
		};

		String url = AppConfig.getCustomHost() + "course/starbucks/class/detail/";
		url +=o_id+"/";
		mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
	}

	@Override
	public void onCourseDetailRefresh() {
		// Rereads the id from the activity rather than using mCourseId, and reloads without the
		// dialog.
		if(mBundleAction != null && mBundleAction.getData() != null){
			String id = mBundleAction.getData().optString("id");
			getListDatas(false,id);
		}
	}
	
	/**为Activity提供JSONObject对象*/
	public interface CourseDetailBundle{
		public void setCollection(boolean isCollect);
		public JSONObject getData();
	}
}
