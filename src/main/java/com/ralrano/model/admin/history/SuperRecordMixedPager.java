/*
 * An Android activity that shows the record of a mixed task. It reads a detail id and status from
 * the launching intent and builds tab fragments whose set depends on whether that status counts as
 * expired. It then fetches the task from the v3 host, fills the header and lists the child tasks
 * as tappable rows; tapping a row fetches that child and opens a record screen chosen by its type.
 * The flags mRecordPending and mRecordCancelled link onPause and onResume, so a main fetch cut off
 * by pausing runs again on return. The overridden count callbacks rewrite the tab labels with the
 * counts they receive.
 */
package com.ralrano.model.admin.history;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class SuperRecordMixedPager extends SuperHistoryBaseActivity implements
		View.OnClickListener {

	/**
	 * Passed to AppConfig.getRequestHelper in initHttpRequestHelper as the key for this screen's
	 * request helper.
	 */
	public static final String TAG = SuperRecordMixedPager.class
			.getSimpleName();

	public static final String MIXED_ITEM = "mixedItem";
	public static final String FROM_MIXED_CREATOR = "FromMixedCreator";

	private LinearLayout mDetailLayout;
	private LinearLayout mItmelayout;
	private ImageView mDetailIcon;
	private ImageView mBackBtn;
	private TextView mExportBtn;

	/**
	 * Taken from the "detail_id" extra, and null when that extra is absent; it is used in the main
	 * fetch URL and forwarded to most child screens.
	 */
	private String mDetailId;
	private SuperHistoryHeadView mHeadView;

	private SlidingTabStrip mSlidingTabStrip;
	private ViewPager mViewPager;
	private FragmentPagerAdapter mAdapter;

    private LinearLayout mTabContainer;
	private TextView mTabFinished;
	private TextView mTabOnGoing;
	private TextView mTabUnStart;
	private TextView mTabExpired;
    private TextView mTabUnFetch;

	/**
	 * Defaults to -1 when the "detail_status" extra is missing, which isExpired treats as not
	 * expired.
	 */
	private int mDetailStatus;

	private String mTitle;
	private String mStartTime;
	private String mCreator;
	private String mExpireTime;

	/**
	 * Child-task objects kept after filtering, in server order; setItemLayout builds one row per
	 * entry.
	 */
	private List<JSONObject> mChildListDatas = new ArrayList<>();
	/**
	 * Fragments in page order; the adapter reads this list by position, so its size is the page
	 * count.
	 */
	private List<Fragment> mTabs = new ArrayList<>();

	/**
	 * True from the start of the main fetch until one of its callbacks runs; onPause reads it to
	 * decide whether the fetch was cut off.
	 */
	private boolean mRecordPending;
	/**
	 * Set in onPause only while the main fetch is pending, then cleared and consumed by onResume
	 * to run the fetch again.
	 */
	private boolean mRecordCancelled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_super_history_mixed_pager);
		initHttpRequestHelper();
		// Both extras must be read before initViews, because isExpired decides which tabs are
		// built.
		mDetailId = getIntent().getStringExtra("detail_id");
		mDetailStatus = getIntent().getIntExtra("detail_status", -1);
		initViews();
		// initHttpRequestHelper must already have run, since this call uses mRequestHelper and
		// mDialog.
		getRecordDatas(true);
	}
	
	protected void initViews(){
		mBackBtn = (ImageView) findViewById(R.id.history_back_btn);
		mExportBtn = (TextView) findViewById(R.id.history_export_report_btn);
		mDetailIcon = (ImageView) findViewById(R.id.detail_icon);
		mItmelayout = (LinearLayout) findViewById(R.id.detail_itme_layout);
		mDetailLayout = (LinearLayout) findViewById(R.id.detail_layout);
		mBackBtn.setOnClickListener(this);
		mExportBtn.setOnClickListener(this);
		mDetailLayout.setOnClickListener(this);
		
		mHeadView = (SuperHistoryHeadView) findViewById(R.id.super_history_head_view);
		mHeadView.setCheckBtnVisibility(View.GONE);
		
		mTabContainer = (LinearLayout)findViewById(R.id.history_tabs_container);
		mTabFinished = (TextView) findViewById(R.id.history_tab_finish);
		mTabOnGoing = (TextView) findViewById(R.id.history_tab_ongoing);
		mTabUnStart = (TextView) findViewById(R.id.history_tab_unstart);
		mTabExpired = (TextView) findViewById(R.id.history_tab_expired);
        mTabUnFetch = (TextView) findViewById(R.id.history_tab_unfetch);
		// Labels start with a count of 0 and are only updated when a count callback arrives.
		mTabFinished.setText(getString(ralrano.core.R.string.super_history_tab_finish, 0));
		mTabOnGoing.setText(getString(ralrano.core.R.string.super_history_tab_ongoing, 0));
		mTabUnStart.setText(getString(ralrano.core.R.string.super_history_tab_unstart, 0));
		mTabExpired.setText(getString(ralrano.core.R.string.super_history_tab_expire, 0));
        mTabUnFetch.setText(getString(ralrano.core.R.string.super_history_tab_unfetch,0));
		
		mSlidingTabStrip = (SlidingTabStrip) findViewById(R.id.history_tab_slidingtab);
		mViewPager = (ViewPager) findViewById(R.id.history_tab_viewpager);
		mSlidingTabStrip.setSlidingBlockDrawable(getResources().getDrawable(R.drawable.v4_sliding_tab_cursor));
		mSlidingTabStrip.setViewPager(mViewPager);
		// Five labels exist in the layout; the expired branch removes two and leaves three,
		// matching the three fragments, while the other branch removes one and leaves four for
		// four fragments.
		if (isExpired()){
            mTabContainer.removeView(mTabUnStart);
            mTabContainer.removeView(mTabOnGoing);
            // With three pages, a limit of 3 keeps every page alive, so swiping never destroys a
            // fragment.
            mViewPager.setOffscreenPageLimit(3);
			for (int i = 0;i < 3;i++){
				SuperHistoryTabFragment frg = new SuperHistoryTabFragment();
				Bundle bundle = new Bundle();
				// Every fragment gets model 6; only the feature value differs, so tab position and
				// feature stay paired by index.
				bundle.putInt("model", 6);
				if (i == 0){
					bundle.putInt("feature", 0);
				}else if (i == 1){
					bundle.putInt("feature", 1);
				} else if (i == 2) {
                    bundle.putInt("feature", 3);
                }
				frg.setArguments(bundle);
				mTabs.add(frg);
			}
		} else {
            mTabContainer.removeView(mTabExpired);
            // Four pages with a limit of 4 likewise keeps all pages in memory.
            mViewPager.setOffscreenPageLimit(4);
            for (int i = 0;i < 4;i++){
                SuperHistoryTabFragment frg = new SuperHistoryTabFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("model", 6);
                if (i == 0){
                    bundle.putInt("feature", 0);
                } else if (i == 1) {
                    bundle.putInt("feature", 4);
                } else if (i == 2) {
                    bundle.putInt("feature", 5);
                } else if (i == 3) {
                    bundle.putInt("feature", 3);
                }
                frg.setArguments(bundle);
                mTabs.add(frg);
            }
        }
		// Pages come straight from mTabs, so the label order in the container has to match the
		// fragment order built above.
		mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return mTabs.size();
			}

			@Override
			public Fragment getItem(int position) {
				return mTabs.get(position);
			}
		};
		mViewPager.setAdapter(mAdapter);
	}
	
	/**
	 * Any showing dialog is dismissed first, so at most one wait dialog is visible; the flag only
	 * decides whether a new one is shown.
	 */
	private void getRecordDatas(boolean mIsShowDialog){
		if (mDialog.isShowing()){
			mDialog.dismiss();
		}
		if (mIsShowDialog){
			mDialog.show();
		}
		mRecordPending = true;
		
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mRecordPending = false;
				mDialog.dismiss();
				// A null body is handled the same way as a failed request, with the retry alert.
				if (response == null){
					showGetNetworkFailedAlert();
				} else {
					handleNetworkResponse(response);
				}
			}
		};
		
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mRecordPending = false;
				mDialog.dismiss();
				// A missing network response, such as no connection, gets the retry alert; 401 or
				// 403 gets the token-expired alert; any other status also gets the retry alert.
				if (error == null || error.networkResponse == null){
					showGetNetworkFailedAlert();
				} else {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(SuperRecordMixedPager.this);
					} else {
						showGetNetworkFailedAlert();
					}
				}
			}
		};
		// The flags multi=1 and is_plan=1 request the parent task, while handleRecordItemClick
		// asks for a single child with multi=0 and is_plan=0.
		String url = "notification/task/new/" + mDetailId + "/?multi=1&is_plan=1";
		mRequestHelper.getJSONObject4Get(AppConfig.getHostV3() + url, 180000, true, success, error);
	}

	/**
	 * Fills the header from the response, then keeps the child tasks. If "content" is absent, the
	 * null dereference is caught below, so the header stays filled and no rows are added.
	 */
	private void handleNetworkResponse(JSONObject response){
		try{
			mTitle = response.optString("name");
			mStartTime = GKUtils.getFormatDate(this, response.optString("start_time"));
			mCreator = response.optString("creater");
			mExpireTime = GKUtils.getFormatDate(this, response.optString("expired_time"));
			mHeadView.setHeadViewConfig(SuperHistoryHeadView.TypeConfig.MIXED, mTitle,
					mStartTime, mCreator, mExpireTime);
			JSONObject contentJson = response.optJSONObject("content");
			
			JSONArray jsonArr = contentJson.optJSONArray("child_tasks");
			// With a missing or empty child_tasks array, setItemLayout is skipped and the list
			// area stays empty.
			if (jsonArr != null && jsonArr.length() > 0) {
				int count = jsonArr.length();
				for (int i = 0; i < count; i++) {
					// 得到 每个对象

					JSONObject item = jsonArr.optJSONObject(i);
					String child_type = item.optString("child_type");
					// applysystem and livecourse children are not listed
					if (!"applysystem".equals(child_type) && !"livecourse".equals(child_type)) {
						mChildListDatas.add(item);

					}
				}
				setItemLayout();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The retry button runs the main fetch again with the dialog; cancel closes the screen with
	 * the same exit animation as the back button.
	 */
	private void showGetNetworkFailedAlert(){
		String msg = getString(ralrano.core.R.string.super_history_get_mixed_failed);
		AlertHelper.show2BAlert(SuperRecordMixedPager.this, msg,
				new MPSAlertInterface.PositiveClickListener() {

					@Override
					public void onPositiveClick(Dialog dialog) {
						dialog.dismiss();
						getRecordDatas(true);
					}
				},
				ralrano.core.R.string.act_notice_getcomment_again,
				new MPSAlertInterface.NegativeClickListener() {

					@Override
					public void onNegativeClick(Dialog dialog) {
						dialog.dismiss();
						finish();
						overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
					}
				},
				ralrano.core.R.string.dialog_btn_cancel,
				ralrano.core.R.string.dialog_general_title
		);
	}
	
	/**
	 * A child_type outside the six handled here keeps the layout's default icon but still gets a
	 * clickable row.
	 */
	private void setItemLayout() {

		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < mChildListDatas.size(); i++) {
			final JSONObject item = mChildListDatas.get(i);
			View itemView = inflater.inflate(R.layout.v4_super_history_mixed_item, null);
			ImageView icon = (ImageView) itemView.findViewById(R.id.record_item_icon_img);
			TextView title = (TextView) itemView.findViewById(R.id.record_item_title_tv);
			title.setText(item.optString("content_name"));
			final String child_type = item.optString("child_type");
			if ("mobiletask".equals(child_type)) {   //移动学习
				icon.setImageResource(R.drawable.ic_v4_super_record_mobile);
			} else if("notice".equals(child_type)) {   //通知
				icon.setImageResource(R.drawable.ic_v4_super_record_notice);
			} else if ("survey".equals(child_type)) {  //问卷调查
				icon.setImageResource(R.drawable.ic_v4_super_record_servey);
			} else if ("course".equals(child_type)) {   //课程
				icon.setImageResource(R.drawable.ic_v4_super_record_course);
			} else if ("newexam".equals(child_type)) {  //考试
				icon.setImageResource(R.drawable.ic_v4_super_record_test);
			} else if ("lightapp".equals(child_type)){   //应用
				icon.setImageResource(R.drawable.ic_v4_record_light_app);
			} 
			mItmelayout.addView(itemView);
			itemView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// The fast-double-click guard stops one tap from starting two child fetches;
					// optInt yields 0 when child_task_id is missing.
					if(!GKUtils.isFastDoubleClick()){
						int recordID = item.optInt("child_task_id");
						handleRecordItemClick(recordID, child_type, item);
					}
				}
			});
		}
	}


	/**
	 * Fetches one child task, then starts a record screen chosen by child_type. This request does
	 * not touch mRecordPending, so pausing while it runs cancels it without a re-fetch on resume.
	 */
	private void handleRecordItemClick(int recordID, final String child_type, final JSONObject item){
		if (mDialog.isShowing()){
			mDialog.dismiss();
		}
		mDialog.show();
		
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (response != null){
					mDialog.dismiss();
					Intent intent = null;
					// The course, mobiletask and notice screens get the fetched child JSON as a
					// string, together with the parent id and status.
					if ("course".equals(child_type)){
						intent = new Intent(SuperRecordMixedPager.this, SuperRecordCoursePager.class);
						intent.putExtra("from_mixed", true);
						intent.putExtra("detail_id", mDetailId);
						intent.putExtra("detail_status", mDetailStatus);
						intent.putExtra("mixed_item_json", response.toString());
					} else if ("mobiletask".equals(child_type)){
						intent = new Intent(SuperRecordMixedPager.this, SuperRecordMobileTaskPager.class);
						intent.putExtra("from_mixed", true);
						intent.putExtra("detail_id", mDetailId);
						intent.putExtra("detail_status", mDetailStatus);
						intent.putExtra("mixed_item_json", response.toString());
					} else if ("notice".equals(child_type)){
						intent = new Intent(SuperRecordMixedPager.this, SuperRecordNoticePager.class);
						intent.putExtra("from_mixed", true);
						intent.putExtra("detail_id", mDetailId);
						intent.putExtra("detail_status", mDetailStatus);
						intent.putExtra("mixed_item_json", response.toString());
					} else if ("survey".equals(child_type)){
						intent = new Intent(SuperRecordMixedPager.this, SuperRecordSurveyPager.class);
						intent.putExtra("from_mixed", true);
						intent.putExtra("detail_id", mDetailId);
						intent.putExtra("detail_status", mDetailStatus);
						intent.putExtra("survey_id", item.optString("content_id"));
						intent.putExtra("survey_task_id", item.optString("child_task_id"));
						intent.putExtra("mixed_item_title", item.optString("content_name"));
					} else if ("newexam".equals(child_type)){
						intent = new Intent(SuperRecordMixedPager.this, SuperRecordExamPager.class);
						intent.putExtra("from_mixed", true);
						// The exam screen alone takes its detail_id from the child response's "id"
						// instead of mParent's mDetailId.
						intent.putExtra("detail_id", response.optString("id"));
						intent.putExtra("detail_status", mDetailStatus);
						intent.putExtra("exam_id", item.optString("content_id"));
						intent.putExtra("mixed_item_creator", mCreator);
						intent.putExtra("mixed_item_title", item.optString("content_name"));
					} else if ("lightapp".equals(child_type)){
						intent = new Intent(SuperRecordMixedPager.this, SuperRecordHtmlPager.class);
						intent.putExtra("from_mixed", true);
						intent.putExtra("detail_id", mDetailId);
						intent.putExtra("detail_status", mDetailStatus);
						intent.putExtra("mixed_item_title", item.optString("content_name"));
					}
					// Any other child_type leaves intent null, so the dialog closes and nothing
					// opens.
					if (intent != null) {
						startActivity(intent);
					}
				}
			}
		};
		
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				// Failures without a network response are ignored here, unlike the main fetch, and
				// any status other than 401 or 403 is ignored too.
				if (error == null || error.networkResponse == null){
					//  not deal with
				} else {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(SuperRecordMixedPager.this);
					}
				}
			}
		};
		
		String url = "notification/task/new/" + recordID + "/?multi=0&is_plan=0";
		mRequestHelper.getJSONObject4Get(AppConfig.getHostV3() + url, 180000, true, success, error);
	}

	@Override
	public void onClick(View v) {
		if(!GKUtils.isFastDoubleClick()){
			if (v == mBackBtn) {
				finish();
				overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
			} else if (v == mExportBtn) {
				exportReport(mDetailId);
			} else if (v == mDetailLayout) {
				if (mItmelayout.getVisibility() == View.GONE){
					mItmelayout.setVisibility(View.VISIBLE);
					mDetailIcon.setImageResource(R.drawable.ic_v4_record_mixed_up);
				} else {
					mItmelayout.setVisibility(View.GONE);
					mDetailIcon.setImageResource(R.drawable.ic_v4_record_mixed_down);
				}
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
    public void onPause() {
        super.onPause();

        // 取消请求
        mRequestHelper.cancelRequest();
        if (mRecordPending) {
            mRecordCancelled = true;
        }
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        // This runs on every resume, but a re-fetch only happens after onPause has marked a
        // pending main fetch as cancelled.
        super.onResume();
        if (mRecordCancelled) {
            mRecordCancelled = false;
            getRecordDatas(true);
        }
    }

    @Override
    public void initHttpRequestHelper() {
        this.mRequestHelper = AppConfig.getRequestHelper(TAG);

        this.mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg,
                true, new MPSWaitDialog.OnDialogCancelListener() {

            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
    }
    
    @Override
	public String getDetailId() {
		return mDetailId;
	}
	
	@Override
	public boolean isExpired() {
		return mDetailStatus == 3;
	}

	/**
	 * Each count callback formats its label with the given count. The expired and unstarted or
	 * ongoing labels may already be removed from the container, but their fields still hold the
	 * views, so setting their text is harmless.
	 */
	@Override
	public void finishCountCallback(int count) {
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
