/*
 * Shows a course record screen: it reads the detail id, status and mixed-source flag from the
 * launching Intent, builds one tab fragment per visible status tab, then loads the header from the
 * server. A single GET fills the header view and, outside mixed mode, stores the returned content
 * object that the check-detail action forwards. mLoadPending, mReloadOnResume and the wait dialog
 * work together so that a load cut short by onPause runs again on the next onResume, while a load
 * the user cancelled through the dialog does not. Tab labels start at a count of zero and are
 * rewritten by the count callbacks.
 */
package com.ralrano.model.admin.history;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.AlertHelper;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;

import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.SlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 课程
 *
 */
public class SuperRecordCoursePager extends SuperHistoryBaseActivity implements View.OnClickListener{

	public static final String TAG = SuperRecordCoursePager.class.getSimpleName();
	
	private ImageView mBackBtn;
	private TextView mExportBtn;
	
	private LinearLayout mTabContainer;	
	private TextView mTabOnGoing, mTabFinished, mTabExpired, mTabUnStart, mTabUnFetch;	
	private SlidingTabStrip mSlidingTabStrip;	
	private ViewPager mViewPager;
	
	private List<Fragment> mTabs = new ArrayList<Fragment>();
	private FragmentPagerAdapter mAdapter;
	
	private SuperHistoryHeadView mHeadView;
	
	private String mDetailId;
	private int mDetailStatus;
	private boolean mIsFromMixed;

	/**
	 * Content object passed to the detail screen; it comes from the mixed item's "content" in
	 * onCreate or from the response's "content" after each non-mixed load, and stays null if
	 * neither supplies one.
	 */
	private JSONObject mDetailJson;

	/**
	 * True from the start of a load until a reply, an error, a dialog cancel or a pause clears it;
	 * onPause reads it to tell whether a load was interrupted.
	 */
	private boolean mLoadPending;
	/**
	 * Set only by onPause when a load was interrupted; onResume clears it and starts the load
	 * again.
	 */
	private boolean mReloadOnResume;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_super_history_course_pager);
		// Must run before getNetworkDatas, which uses the mDialog and mRequestHelper created here.
		initHttpRequestHelper();
		
		//获取是否来源于mixed
		mDetailId = getIntent().getStringExtra("detail_id");
		// A missing status gives -1, which isExpired treats as not expired, so the four-tab layout
		// is used.
		mDetailStatus = getIntent().getIntExtra("detail_status", -1);
		mIsFromMixed = getIntent().getBooleanExtra("from_mixed", false);
		if(mIsFromMixed){
			String itemJson = getIntent().getStringExtra("mixed_item_json");
			if(!GeneralTools.isEmpty(itemJson)){
				try {
					// Malformed JSON is caught and leaves mDetailJson null, so the header falls
					// back to the server's name and the detail screen receives an empty string.
					JSONObject itemObj = new JSONObject(itemJson);
					mDetailJson = itemObj.optJSONObject("content");
				} catch (Exception e) {
					mDetailJson = null;
				}
			}			
		}
		
		// Must follow the Intent reads, since isExpired depends on mDetailStatus to pick the tab
		// set.
		initViews();
		
		getNetworkDatas(true);
	}	
	
	protected void initViews() {
		
		mBackBtn = (ImageView)findViewById(R.id.history_back_btn);
		mExportBtn = (TextView)findViewById(R.id.history_export_report_btn);		
		mBackBtn.setOnClickListener(this);
		mExportBtn.setOnClickListener(this);	
		
		mHeadView = (SuperHistoryHeadView)findViewById(R.id.super_history_head_view);
		mHeadView.setOnCheckDetailDelegate(new SuperHistoryHeadView.OnCheckDetailDelegate(){
			@Override
			public void doCheckDetail(){
				Intent intent = new Intent(SuperRecordCoursePager.this, SuperActivityCourseNoticeDetail.class);
				// An empty string is sent when no content object is available, for example before
				// the first non-mixed load has returned.
				intent.putExtra("course_detail_json", (mDetailJson==null)?"":mDetailJson.toString());
				startActivity(intent);
				overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);				
			}
		});
		
		mTabContainer = (LinearLayout)findViewById(R.id.history_tabs_container);
		mTabOnGoing = (TextView)findViewById(R.id.history_tab_underway);
		mTabUnStart = (TextView)findViewById(R.id.history_tab_unstart);
		mTabExpired = (TextView)findViewById(R.id.history_tab_expired);	
		mTabFinished = (TextView)findViewById(R.id.history_tab_finish);
		mTabUnFetch = (TextView)findViewById(R.id.history_tab_unfetch);
		
		// Every label starts with a count of zero until the matching count callback supplies a
		// real number.
		mTabFinished.setText(getString(ralrano.core.R.string.super_history_tab_finish, 0));
		mTabOnGoing.setText(getString(ralrano.core.R.string.super_history_tab_ongoing, 0));
		mTabUnStart.setText(getString(ralrano.core.R.string.super_history_tab_unstart, 0));
		mTabExpired.setText(getString(ralrano.core.R.string.super_history_tab_expire, 0));
		mTabUnFetch.setText(getString(ralrano.core.R.string.super_history_tab_unfetch, 0));
		
		mSlidingTabStrip = (SlidingTabStrip)findViewById(R.id.history_tab_slidingtab);
		
		mViewPager = (ViewPager)findViewById(R.id.history_tab_viewpager);
		// A limit of 4 covers every other page of the largest set, which has four fragments, so no
		// page is torn down while switching tabs.
		mViewPager.setOffscreenPageLimit(4);
		
		mSlidingTabStrip.setSlidingBlockDrawable(getResources().getDrawable(R.drawable.v4_sliding_tab_cursor));
		mSlidingTabStrip.setViewPager(mViewPager);		
		
		if(isExpired()){
			//已结束
			mTabContainer.removeView(mTabOnGoing);
			mTabContainer.removeView(mTabUnStart);
			
			for(int i=0; i<3; i++){
				SuperHistoryTabFragment frg = new SuperHistoryTabFragment();
				Bundle bundle = new Bundle();
				bundle.putInt("model", 1);
				if(i==0)bundle.putInt("feature", 0);
				else if(i==1)bundle.putInt("feature", 1);
				else if(i==2)bundle.putInt("feature", 3);
				frg.setArguments(bundle);
				mTabs.add(frg);
			}
			
		}else{
			//未结束
			mTabContainer.removeView(mTabExpired);
			
			for(int i=0; i<4; i++){
				SuperHistoryTabFragment frg = new SuperHistoryTabFragment();
				Bundle bundle = new Bundle();
				bundle.putInt("model", 1);
				if(i==0)bundle.putInt("feature", 0);
				else if(i==1)bundle.putInt("feature", 4);
				else if(i==2)bundle.putInt("feature", 5);
				else if(i==3)bundle.putInt("feature", 3);
				frg.setArguments(bundle);
				mTabs.add(frg);
			}	
			
		}		
		
		// Serves the prebuilt fragments in list order; the list must be complete before
		// setAdapter, since getCount reads its size.
		mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() { return mTabs.size(); }
			@Override
			public Fragment getItem(int position) { return mTabs.get(position); }
		};
		mViewPager.setAdapter(mAdapter);
		
	}
	
	@Override
	public void onClick(View v) {
		// Taps that GKUtils reports as a fast double click are ignored, so a repeated tap cannot
		// finish twice or start two exports.
		if(!GKUtils.isFastDoubleClick()){
			if(v==mBackBtn){
				finish();
				overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
			}else if(v==mExportBtn){
				exportReport(mDetailId);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The flag is reset before reloading so that a second resume does not start another load.
		if(mReloadOnResume){
			mReloadOnResume = false;
			getNetworkDatas(true);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Cancel in-flight requests when leaving, so a late reply does not touch the dialog or
		// views of a paused screen. An interrupted load is run again on resume.
		mRequestHelper.cancelRequest();
		// Only a load still waiting for its reply is rescheduled; if it had already finished, or
		// the user cancelled the dialog, the next resume does nothing.
		if(mLoadPending){
			mLoadPending = false;
			mDialog.dismiss();
			mReloadOnResume = true;
		}
	}	
	
	
	//-----------------------------------------------------------------------------
	
	/**
	 * 加载数据
	 */
	private void getNetworkDatas(boolean canShowDialog){		
		// A dialog already on screen is dismissed first, so a retry from the failure alert starts
		// from a closed dialog; with canShowDialog false no dialog appears, but the load is still
		// marked pending.
		if(mDialog.isShowing())mDialog.dismiss();
		if(canShowDialog)mDialog.show();
		mLoadPending = true;
		
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// Clearing the flag first keeps a later pause from scheduling a reload of a load
				// that has already finished.
				mLoadPending = false;
				mDialog.dismiss();
                if(response == null){
                	showGetNetworkFailedAlert();
                } else{
                	handleNetworkResponse(response);
                }
			}
		};		
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {	
				mLoadPending = false;
				mDialog.dismiss();
				if(error!=null && error.networkResponse!=null){
				    int statusCode = error.networkResponse.statusCode;
				    // 401 and 403 lead to the token-expired alert and return early, so the retry
				    // alert is not shown as well; any other status, or an error without a network
				    // response, falls through to it.
				    if(statusCode == 401 || statusCode == 403){
				    	//token验证失败
				    	LogicUtils.getInstance().showAlertAfterTokenExpired(SuperRecordCoursePager.this);
				    	return;
				    }
				}				
				showGetNetworkFailedAlert();
			}
		};
		
		// Both branches request the same path and differ only in the query values; mixed mode
		// sends multi=1&is_plan=0, otherwise multi=0&is_plan=1.
		if(!mIsFromMixed){
			mRequestHelper.getJSONObject4Get(AppConfig.getHostV3() + "notification/task/new/" + mDetailId + "/?multi=0&is_plan=1", 180000, true, successListener, errorListener);
			
		}else{
			mRequestHelper.getJSONObject4Get(AppConfig.getHostV3() + "notification/task/new/" + mDetailId + "/?multi=1&is_plan=0", 180000, true, successListener, errorListener);
			
		}			
	}
	
	private void handleNetworkResponse(JSONObject response) {
		String name, startTime, creater, expiredTime;			
		
		// In mixed mode the name comes from the item passed in, but only if its content parsed;
		// otherwise the server's name is used.
		if(mIsFromMixed && mDetailJson != null){
			name = mDetailJson.optString("name");
		}else{
			name = response.optString("name");
		}
		
		startTime = GKUtils.getFormatDate(SuperRecordCoursePager.this, response.optString("start_time"));
		creater = response.optString("creater");
		expiredTime = GKUtils.getFormatDate(SuperRecordCoursePager.this, response.optString("expired_time"));	
		
		mHeadView.setHeadViewConfig(SuperHistoryHeadView.TypeConfig.COURSE, name, startTime, creater, expiredTime);	
		// mDetailJson is refreshed on each non-mixed load, while in mixed mode the object from the
		// Intent is kept.
		if(!mIsFromMixed){
			mDetailJson = response.optJSONObject("content");
		}			
	}
	
	private void showGetNetworkFailedAlert(){
    	String message = getString(ralrano.core.R.string.super_history_get_course_failed);
		// Retry starts a full load again with the wait dialog; cancel closes the screen with the
		// same exit animation as the back button.
		AlertHelper.show2BAlert(this, message, 
			new MPSAlertInterface.PositiveClickListener() {
				@Override
				public void onPositiveClick(Dialog dialog) {
					dialog.dismiss();
					getNetworkDatas(true);
				}
			}, ralrano.core.R.string.act_notice_getcomment_again, 
			new MPSAlertInterface.NegativeClickListener() {
				@Override
				public void onNegativeClick(Dialog dialog) {
					dialog.dismiss();
					finish();
					overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
				}
			}, ralrano.core.R.string.dialog_btn_cancel, ralrano.core.R.string.dialog_general_title);
	}	
	
	//-----------------------------------------------------------------------------

	@Override
	public void initHttpRequestHelper() {
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mDialog = new MPSWaitDialog(SuperRecordCoursePager.this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener(){
			@Override
			public void onCancel() {
				// Cancelling the dialog counts as giving up on the load, so clearing the flag
				// stops onPause from scheduling a reload.
				mLoadPending = false;
				mRequestHelper.cancelRequest();
			}
		});
	}

	@Override
	public String getDetailId() {
		return mDetailId;
	}
	
	@Override
	public boolean isExpired(){
		// Status 3 is the only value treated as expired; it picks the tab set in initViews.
		return  mDetailStatus == 3;
	}

	@Override
	public void finishCountCallback(int count) {
		// Each count callback formats the given count into the same string resource used for its
		// initial zero label.
		mTabFinished.setText(getString(ralrano.core.R.string.super_history_tab_finish, count));
	}

	@Override
	public void onGoingCountCallback(int count) {
		mTabOnGoing.setText(getString(ralrano.core.R.string.super_history_tab_ongoing, count));
	}
	
	@Override
	public void unStartCountCallback(int count) {
		mTabUnStart.setText(getString(ralrano.core.R.string.super_history_tab_unstart, count));
	}
	
	@Override
	public void expireCountCallback(int count) {
		mTabExpired.setText(getString(ralrano.core.R.string.super_history_tab_expire, count));
	}
	
	@Override
	public void unFetchCountCallback(int count) {
		mTabUnFetch.setText(getString(ralrano.core.R.string.super_history_tab_unfetch, count));
	}
}
