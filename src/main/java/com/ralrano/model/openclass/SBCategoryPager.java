/*
 * Shows the courses of one category as a paged list loaded as JSON. onCreate reads the category id
 * and name from the intent, builds the views and requests the first page. Scrolling to the end
 * requests the page at the server's "next" URL and appends it to the list that backs the adapter.
 * Two flags record which request is in flight, so onResume can issue it again after onPause
 * cancelled it. Tapping a row opens the detail screen with that row's JSON passed as a string
 * extra, and the static listener proxy lets other code trigger a quiet reload through
 * onTaskRefresh.
 */
package com.ralrano.model.openclass;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SBCategoryPager extends BaseActivity implements View.OnClickListener,OnTaskRefreshListener{

	/**
	 * Static, so it is shared by every instance; initViews registers this activity and onDestroy
	 * clears it with removeAllListeners.
	 */
	public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnTaskRefreshListener.class);
	public static final String TAG = SBCategoryPager.class.getSimpleName();
	
	private ImageView mBackImg;
	private TextView mTitle;
	private Button mRefresh;
	
	private LinearLayout  mEmptyView, mFooterView;
	
	private ListView mSearchList;
	
	private SBCourseListAdapter mSearchAdapter;
	private List<JSONObject> mSearchListDatas;
	
	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mDialog;
	/**
	 * mNextUrl holds the server's "next" page URL; the scroll listener treats an empty value or
	 * the text "null" as having no further page.
	 */
	private String mNextUrl = "",mCategoryId = "",mCategoryName = "";
	private int mCount;
	private View mRootView;
	/**
	 * The two loading flags are true while a request of that kind is in flight, and mPausedCancel
	 * records that onPause cancelled requests.
	 */
	private boolean mLoadingFirst, mLoadingMore, mPausedCancel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sb_category);
		mCategoryId = getIntent().getStringExtra("id");
		mCategoryName = getIntent().getStringExtra("name");
		initViews();
		getSearchListDatas(true);
	}
	
	private void initViews(){
		listeners.addListener(this);
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// Cancelling the wait dialog cancels the request and clears both loading flags, so
		// onResume will not issue it again.
		mDialog = new MPSWaitDialog(this,ralrano.core.R.string.aq_wait_msg,true,new MPSWaitDialog.OnDialogCancelListener() {
			
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
				mLoadingFirst = false;
				mLoadingMore = false;
			}
		});
		mRootView = findViewById(R.id.root_view);
		mTitle = (TextView) findViewById(R.id.tv_title);
		mTitle.setText(mCategoryName);
		mBackImg = (ImageView) findViewById(R.id.img_back_img);
		mBackImg.setOnClickListener(this);
		mEmptyView = (LinearLayout) findViewById(R.id.ll_empty);
		mRefresh = (Button)findViewById(R.id.btn_refresh);
		mRefresh.setOnClickListener(this);
		
		mSearchList = (ListView) findViewById(R.id.lv_search);
		// It is inflated without a parent and attached with addFooterView before setAdapter below,
		// which older ListView versions require.
		mFooterView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.sb_list_footer, null);
		mFooterView.setVisibility(View.GONE);
		mRootView.setBackgroundResource(R.drawable.ic_v4_theme_default_main_bg);
		mSearchList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// load the next page once the end of the list is visible
				if(visibleItemCount + firstVisibleItem == totalItemCount){
					if(!GeneralTools.isEmpty(mNextUrl)&&!"null".equals(mNextUrl)){
						mFooterView.setVisibility(View.VISIBLE);
						// onScroll fires repeatedly while the end stays visible, so the flag keeps
						// a second request from starting before the first returns.
						if(!mLoadingMore)
							loadMoreSearchDatas();
					}else{
						mFooterView.setVisibility(View.GONE);
					}
				}
			}
		});
		mSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The footer was added without a data object, so a tap on it yields null and is
				// ignored.
				JSONObject jsonObject = (JSONObject) parent.getItemAtPosition(position); 
				if(jsonObject == null)
					return;
				
				Intent intent= new Intent(SBCategoryPager.this,SBCourseDetailPager.class);
				intent.putExtra("data", jsonObject.toString());
				startActivity(intent);
				overridePendingTransition(R.anim.v4_anim_right_in_3s,R.anim.v4_anim_zoomout_95p_3s);
				
			}
		});
		mSearchList.addFooterView(mFooterView);
		mSearchListDatas = new ArrayList<JSONObject>();
		mSearchAdapter = new SBCourseListAdapter(this, mSearchListDatas);
		mSearchList.setAdapter(mSearchAdapter);
		
	}
	
	
	
	/**
	 * isShow is false for background reloads (onResume and onTaskRefresh), which skip the wait
	 * dialog; page one is always fetched and replaces the current rows.
	 */
	private void getSearchListDatas(boolean isShow){
		if(isShow)
			mDialog.show();
		mLoadingFirst = true;
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				mLoadingFirst = false;
				if(response!=null){
					mCount = response.optInt("count");
					// The title shows the server's total count, for example "name(23)".
					mTitle.setText(mCategoryName+"("+mCount+")");
					mEmptyView.setVisibility(View.GONE);
					mNextUrl = response.optString("next");
					mFooterView.setVisibility(View.GONE);
					// Clearing before adding makes a refresh show only page one rather than
					// appending to older pages.
					mSearchListDatas.clear();
					mCount =0;
					JSONArray jsonArr = response.optJSONArray("results");
					JSONObject jsonObj = null;
					if(jsonArr.length()>0){
						for (int i = 0; i < jsonArr.length(); i++) {
							jsonObj=jsonArr.optJSONObject(i);
							mSearchListDatas.add(jsonObj);
						}
					}
					
					mSearchAdapter.notifyDataSetChanged();
					
				}else {
					// A null response leaves the rows as they were and shows the empty view.
					mEmptyView.setVisibility(View.VISIBLE);
				}
				
			}
		};
		Response.ErrorListener  error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				mLoadingFirst = false;
				mFooterView.setVisibility(View.GONE);
				mEmptyView.setVisibility(View.VISIBLE);
				if (error!=null&&error.networkResponse!=null) {
		        	int statusCode = error.networkResponse.statusCode;
		        	// A 401 or 403 status is handled as an expired token by showing the shared
		        	// alert.
		        	if (statusCode == 401 || statusCode == 403) {
		        		LogicUtils.getInstance().showAlertAfterTokenExpired(SBCategoryPager.this);
		        	}
		        }
				
			}
		};
		
		// The first page is fixed at page=1 with eight items per page, filtered by the category id
		// from the intent.
		String url = AppConfig.getCustomHost()+"course/starbucks/class/?page=1&count=8&category="+mCategoryId;
		
		// 180000 ms gives the request a three minute timeout.
		mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
	}
	
	/**
	 * Unlike the first load, no dialog is shown and the rows are appended; the footer serves as
	 * the progress indicator.
	 */
	private void loadMoreSearchDatas(){
		mLoadingMore = true;
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mLoadingMore = false;
				if(response!=null){
					mNextUrl = response.optString("next");
					mFooterView.setVisibility(View.GONE);
					JSONArray jsonArr = response.optJSONArray("results");
					JSONObject jsonObj = null;
					for (int i = 0; i < jsonArr.length(); i++) {
						jsonObj=jsonArr.optJSONObject(i);
						mSearchListDatas.add(jsonObj);
					}
					// Each page carries the total count again, so the title is refreshed from it.
					mCount = response.optInt("count");
					mTitle.setText(mCategoryName+"("+mCount+")");
					mSearchAdapter.notifyDataSetChanged();
				}
			}
		};
		Response.ErrorListener  error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mLoadingMore = false;
				mFooterView.setVisibility(View.GONE);
				if (error!=null&&error.networkResponse!=null) {
		        	int statusCode = error.networkResponse.statusCode;
		        	if (statusCode == 401 || statusCode == 403) {
		        		LogicUtils.getInstance().showAlertAfterTokenExpired(SBCategoryPager.this);
		        	}
		        }
			}
		};
		// The server-supplied URL is used as it is, so paging parameters come from the previous
		// response.
		mRequestHelper.getJSONObject4Get(mNextUrl, 180000, true, success, error);
		
	}

	@Override
	public void onClick(View v) {
		if(v == mBackImg){
			finish();
			overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
		}else if(v == mRefresh){
			getSearchListDatas(true);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
	}

	@Override
	protected void onPause() {
		// Requests in flight are cancelled on pause, so their callbacks never reach a paused
		// screen, and they are restarted on resume.
		mRequestHelper.cancelRequest();
		// Set after the cancel so onResume knows the in-flight request was dropped here rather
		// than finished.
		mPausedCancel = true;
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
		if(mPausedCancel){
			mPausedCancel = false;
			// Both checks run, so a first load and a load-more that were both pending are both
			// issued again.
			if(mLoadingFirst)
				getSearchListDatas(false);
			if(mLoadingMore)
				loadMoreSearchDatas();
		}
	}
	@Override
	protected void onDestroy() {
		listeners.removeAllListeners();
		super.onDestroy();
	}
	

	@Override
	public void onTaskRefresh() {
		// Reloads page one without the wait dialog.
		getSearchListDatas(false);
	}
}
