/*
 * Shows an exam record screen: it reads the detail id, status and exam review id from the
 * launching Intent, plus the title and creator in mixed mode, builds four tab fragments, then
 * loads the header from the server. One GET fills the header view; in mixed mode the name and
 * creator come from the Intent instead of the response. The check-detail action opens the review
 * pager with the exam review id. Tab labels start at zero and are rewritten by the count
 * callbacks, and a failed load offers either a retry or closing the screen.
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
import com.ralrano.utils.LogicUtils;

import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.SlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 考试
 *
 */
public class SuperRecordExamPager extends SuperHistoryBaseActivity implements View.OnClickListener{
	
	public static final String TAG = SuperRecordExamPager.class.getSimpleName();
	
	private ImageView mBackBtn;
	private TextView mExportBtn;
	
	private LinearLayout mTabContainer;
	private TextView mTabPassed, mTabUnPass, mTabUnFinish, mTabExpired, mTabUnFetch;	
	private SlidingTabStrip mSlidingTabStrip;	
	private ViewPager mViewPager;
	
	private List<Fragment> mTabs = new ArrayList<Fragment>();
	private FragmentPagerAdapter mAdapter;
	
	private SuperHistoryHeadView mHeadView;
	
	private String mDetailId;
	private int mDetailStatus;
	private boolean mIsFromMixed;
	
	/**
	 * Name and creator are set only in mixed mode, from the Intent; outside it they stay null and
	 * the response supplies both, while mExamReviewId is forwarded to the review screen.
	 */
	private String mExamName, mExamCreator, mExamReviewId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_super_history_exam_pager);
		// Must run before getNetworkDatas, which uses the dialog and request helper created here.
		initHttpRequestHelper();
		
		//获取是否来源于mixed
		mDetailId = getIntent().getStringExtra("detail_id");
		// A missing status gives -1, which isExpired treats as not expired.
		mDetailStatus = getIntent().getIntExtra("detail_status", -1);
		mExamReviewId = getIntent().getStringExtra("exam_id");
		mIsFromMixed = getIntent().getBooleanExtra("from_mixed", false);
		if(mIsFromMixed){
			mExamName = getIntent().getStringExtra("mixed_item_title");			
			mExamCreator = getIntent().getStringExtra("mixed_item_creator");			
		}
		
		// Called after the Intent reads, because the third tab depends on isExpired.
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
				Intent intent = new Intent(SuperRecordExamPager.this, SuperRecordReviewPager.class);
				// Review type code 0 is sent together with the exam review id, which is null if
				// the exam_id extra was absent.
				intent.putExtra("reivew_type_code", 0);
				intent.putExtra("exam_review_id", mExamReviewId);
				startActivity(intent);
				overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);				
			}
		});
		
		mTabContainer = (LinearLayout)findViewById(R.id.history_tabs_container);
		mTabPassed = (TextView)findViewById(R.id.history_tab_pass);
		mTabUnPass = (TextView)findViewById(R.id.history_tab_unpass);
		mTabUnFinish = (TextView)findViewById(R.id.history_tab_unfinish);	
		mTabExpired = (TextView)findViewById(R.id.history_tab_expire);
		mTabUnFetch = (TextView)findViewById(R.id.history_tab_unfetch);
		
		// All labels start at zero until the count callbacks supply values.
		mTabPassed.setText(getString(ralrano.core.R.string.super_history_tab_pass, 0));
		mTabUnPass.setText(getString(ralrano.core.R.string.super_history_tab_unpass, 0));
		mTabUnFinish.setText(getString(ralrano.core.R.string.super_history_tab_unfinish, 0));
		mTabExpired.setText(getString(ralrano.core.R.string.super_history_tab_expire, 0));
		mTabUnFetch.setText(getString(ralrano.core.R.string.super_history_tab_unfetch, 0));
		
		mSlidingTabStrip = (SlidingTabStrip)findViewById(R.id.history_tab_slidingtab);
		
		mViewPager = (ViewPager)findViewById(R.id.history_tab_viewpager);
		// A limit of 4 covers every other page of the four-page set, so no page is torn down while
		// switching tabs.
		mViewPager.setOffscreenPageLimit(4);
		
		mSlidingTabStrip.setSlidingBlockDrawable(getResources().getDrawable(R.drawable.v4_sliding_tab_cursor));
		mSlidingTabStrip.setViewPager(mViewPager);
		
		// Always builds four fragments, in order: feature 16, feature 17, a third feature chosen
		// by status, and feature 3.
		for(int i=0; i<4; i++){
			SuperHistoryTabFragment frg = new SuperHistoryTabFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("model", 4);
			if(i==0)bundle.putInt("feature", 16);
			else if(i==1)bundle.putInt("feature", 17);
			else if(i==2){
				// Expired removes the unfinish label and uses feature 1, otherwise the expired
				// label is removed and feature 2 is used; this runs once, at i == 2, so four
				// labels remain for the four pages.
				if(isExpired()){
					mTabContainer.removeView(mTabUnFinish);	
					bundle.putInt("feature", 1);	
				}else{
					mTabContainer.removeView(mTabExpired);
					bundle.putInt("feature", 2);	
				}
			}else if(i==3)bundle.putInt("feature", 3);
			frg.setArguments(bundle);	
			mTabs.add(frg);			
		}			
		
		// Reads the list built above, which must be filled before setAdapter.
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
		// Repeated fast taps are dropped, so back or export runs once per tap burst.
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
	
	//-----------------------------------------------------------------------------
	
	/**
	 * 加载数据
	 */
	private void getNetworkDatas(boolean canShowDialog){		
		// Any dialog already showing is closed before a new load, so a retry from the failure
		// alert starts from a closed dialog.
		if(mDialog.isShowing())mDialog.dismiss();
		if(canShowDialog)mDialog.show();
		
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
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
				mDialog.dismiss();
				if(error!=null && error.networkResponse!=null){
				    int statusCode = error.networkResponse.statusCode;
				    // 401 and 403 show the token-expired alert and return early, so the retry
				    // alert is skipped; other statuses, or an error without a network response,
				    // fall through to it.
				    if(statusCode == 401 || statusCode == 403){
				    	//token验证失败
				    	LogicUtils.getInstance().showAlertAfterTokenExpired(SuperRecordExamPager.this);
				    	return;
				    }
				}				
				showGetNetworkFailedAlert();
			}
		};
		
		// Both branches request the same path and differ only in the query values; mixed mode
		// sends multi=1&is_plan=0.
		if(!mIsFromMixed){
			mRequestHelper.getJSONObject4Get(AppConfig.getHostV3() + "notification/task/new/" + mDetailId + "/?multi=0&is_plan=1", 180000, true, successListener, errorListener);
			
		}else{
			mRequestHelper.getJSONObject4Get(AppConfig.getHostV3() + "notification/task/new/" + mDetailId + "/?multi=1&is_plan=0", 180000, true, successListener, errorListener);
			
		}			
	}
	
	private void handleNetworkResponse(JSONObject response) {
		// Any exception while building the header is printed and swallowed, and the header keeps
		// its previous contents.
		try {
			String name, startTime, creater, expiredTime;
			
			// In mixed mode the Intent's title and creator replace the response fields even when
			// those extras were absent, while start and expiry times always come from the
			// response.
			if(mIsFromMixed){
				name = mExamName;
			}else{
				name = response.optString("name");			
			}
			
			startTime = GKUtils.getFormatDate(SuperRecordExamPager.this, response.optString("start_time"));
			
			if(mIsFromMixed){
				creater = mExamCreator;
			}else{
				creater =response.optString("creater");	
			}
			
			expiredTime = GKUtils.getFormatDate(SuperRecordExamPager.this, response.optString("expired_time"));	

			mHeadView.setHeadViewConfig(SuperHistoryHeadView.TypeConfig.NEWEXAM, name, startTime, creater, expiredTime);
		} catch (Exception e) {
			e.printStackTrace();
		}					
	}
	
	private void showGetNetworkFailedAlert(){
		String message = getString(ralrano.core.R.string.super_history_get_exam_failed);
		// Retry starts a full load again with the wait dialog; cancel closes the screen with the
		// back-button exit animation.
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
		mDialog = new MPSWaitDialog(SuperRecordExamPager.this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener(){
			@Override
			public void onCancel() {
				// Cancelling the wait dialog only cancels the request through the helper; no other
				// state is reset here.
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
		// Status 3 is the only value treated as expired; it decides the third tab and which label
		// is removed in initViews.
		return  mDetailStatus == 3;
	}

	@Override
	public void passedCountCallback(int count) {
		// Each count callback formats the given count into the same string resource used for its
		// initial zero label.
		mTabPassed.setText(getString(ralrano.core.R.string.super_history_tab_pass, count));
	}
	
	@Override
	public void unPassCountCallback(int count) {
		mTabUnPass.setText(getString(ralrano.core.R.string.super_history_tab_unpass, count));
	}
	
	@Override
	public void unFinishCountCallback(int count) {
		mTabUnFinish.setText(getString(ralrano.core.R.string.super_history_tab_unfinish, count));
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
