/*
 * Shows one mobile task, built from the "results" extra of the launching intent, and loads the
 * learner's own work and the featured works from the server. Each list goes to one of two
 * fragments that share one container. onCreate reads the extras, initViews builds the views and
 * adds both fragments with one hidden, and initDatas sends the request whose success callback
 * refreshes both fragments and the attachment cover. Tab clicks go through switchToFragment, which
 * uses mCurrentStepIndex to choose the slide direction. When the edit screen returns RESULT_OK,
 * the page switches to the read-only two-tab mode, reloads and notifies the single-task listener.
 */
package com.ralrano.model.mobiletask;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.OnSingleTaskChangedListener;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.model.media.MPSGestureImagePager;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.modules.LearnRecordEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.VolleyRequestHelper;

import galnotec.core.pulltorefresh.library.PullToRefreshBase;
import galnotec.core.pulltorefresh.library.PullToRefreshScrollView;

import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MPSMobileTaskDetailPager extends BaseActivity implements View.OnClickListener{
	public static final String TAG = "PlanTaskLeanerPager";

	private VolleyRequestHelper mRequestHelper;
	/**
	 * Kept after each load so the featured-works tab can be refilled on click without a new
	 * request.
	 */
	private JSONArray mGoodJsonArr;
	private JSONArray mMineJsonArr;
	private ImageView mBack;
	private TextView mTitle;
	private TextView mDate;
	private TextView mCreator;
	private TextView mDescription;

	private Context mContext;
	private TextView mGoodAlone;
	private String mTaskTitle;
	private String mTaskCreator;
	private String mTaskDate;
	private String mTaskDescription;
	private String mUserTask;
	private String mTaskId;
	private String mUserTaskId;

	private RoundedImageView mCoverImage;
	private ImageView mPlayIcon;

	private LinearLayout mBottomLayout;

	private String mAttachmentUrl;
	private String mAttachmentIcon;
	/*** 标记单任务界面提交作业后，返回时是否需更新单任务模块配置*/
	private String mRatioTaskId;
	/**
	 * Chooses which listener callback onActivityResult fires after a successful submission.
	 */
	private boolean mIsFireTask;
	private RelativeLayout mConverLayout;
	
	private LearnRecordEntity.Results mResults;
	/**
	 * When true, the submit bar and the standalone label are shown and the featured-works fragment
	 * opens first. It is cleared after a successful return from the edit screen.
	 */
	private boolean mCanEdit = false;

	private PullToRefreshScrollView mScrollView;
	private MPSWaitDialog mDialog;
	private TextView mTab0;
	private TextView mTab1;
	private LinearLayout tabLay0;
	private LinearLayout tabLay1;
	/**
	 * Index into mFragments of the visible fragment. It is compared with the target index to pick
	 * the animation direction.
	 */
	private int mCurrentStepIndex;
	/**
	 * The order is fixed: index 0 is MobileTaskMineFragment and index 1 is MobileTaskGoodFragment.
	 * The casts in initDatas and onClick rely on this order.
	 */
	private List<Fragment> mFragments = new ArrayList<Fragment>();
	private LinearLayout mGoodLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobile_task_detail);
		mRatioTaskId = getIntent().getStringExtra("ratio_task_id");
		mIsFireTask = getIntent().getBooleanExtra("is_fire_task", false);
		// Without a results extra the task strings stay null, so initDatas sees an empty task id
		// and sends no request.
		mResults = (LearnRecordEntity.Results) getIntent().getSerializableExtra("results");
		if(mResults !=null){
		mTaskTitle = mResults.getTitle();
		// Only the first content entry is read, so an empty content list throws here.
		mTaskCreator = mResults.getContent().get(0).getContent().getCreator();
		mTaskDate =mResults.getRelease_time();
		mTaskDescription = mResults.getContent().get(0).getContent().getDescription();
		mTaskId =mResults.getContent().get(0).getContent().getId()+"";
		mUserTask = mResults.getTask() + "";
		mUserTaskId =mResults.getContent().get(0).getId() + "";
		}
		mCanEdit = getIntent().getBooleanExtra("mCanEdit", false);
		initViews();
		// initDatas must run after initViews because its callbacks use the dialog, the scroll view
		// and the fragments created there.
		initDatas();
	}

	protected void initViews() {
		mContext = this;
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// Cancelling the wait dialog cancels the requests pending on this helper.
		mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});

		tabLay0 = (LinearLayout) findViewById(R.id.ll_mine_layout);
		tabLay1 = (LinearLayout) findViewById(R.id.ll_good_layout);
		mConverLayout = (RelativeLayout) findViewById(R.id.plan_do_work_layout);// 封面父布局
		mCoverImage = (RoundedImageView) findViewById(R.id.plantask_mediaicon);// 封面
		mBack = (ImageView) findViewById(R.id.plan_back);
		mPlayIcon = (ImageView) findViewById(R.id.play_icon);
		
		mBottomLayout = (LinearLayout) findViewById(R.id.rl_bottom);
		mGoodLayout = (LinearLayout) findViewById(R.id.slidingTabStrip);
		mTitle = (TextView) findViewById(R.id.plan_task_title);
		mDate = (TextView) findViewById(R.id.plan_date);
		mCreator = (TextView) findViewById(R.id.plan_creator);
		mDescription = (TextView) findViewById(R.id.plan_description);
		mScrollView = (PullToRefreshScrollView) findViewById(R.id.refresh_scrollView);
		mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// A pull shows the current date and time as the last-updated label, then reruns
				// the same load.
				String label = DateUtils.formatDateTime(MPSMobileTaskDetailPager.this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				mScrollView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				initDatas();
			}
		});
		mTab0 = (TextView) findViewById(R.id.tab0);
		mTab1 = (TextView) findViewById(R.id.tab1);
		mGoodAlone = (TextView) findViewById(R.id.tv_good_alone);

		if (mCanEdit) {
			mGoodLayout.setVisibility(View.GONE);// tab
			mGoodAlone.setVisibility(View.VISIBLE);// 优秀作业
			mBottomLayout.setVisibility(View.VISIBLE);

		} else {
			mGoodLayout.setVisibility(View.VISIBLE);
			mGoodAlone.setVisibility(View.GONE);
			mBottomLayout.setVisibility(View.GONE);
			mTab0.setTextColor(Color.parseColor("#d0021b"));
			mTab1.setTextColor(Color.parseColor("#000000"));
		}
		if (mResults != null) {
			mTitle.setText(mTaskTitle);
			mCreator.setText(getString(ralrano.core.R.string.plantask_from) + mTaskCreator);
			mDate.setText(GKUtils.getFormatDate(this, mTaskDate));
			mDescription.setText(mTaskDescription);
		}
	
		mFragments.add(new MobileTaskMineFragment());
		mFragments.add(new MobileTaskGoodFragment());
		// The index must match the fragment left visible by the hide below. In edit mode that is
		// 1, so the featured works show and the own-work fragment is hidden.
		if (mCanEdit) {
			mCurrentStepIndex = 1;
		} else {
			mCurrentStepIndex = 0;
		}
		// Both fragments are added at once so the load callback can refresh either one, even while
		// it is hidden.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.ll_contain, mFragments.get(0));
		ft.add(R.id.ll_contain, mFragments.get(1));
		ft.hide(mCanEdit ? mFragments.get(0) : mFragments.get( 1));
		ft.commitAllowingStateLoss();
		mBack.setOnClickListener(this);
		tabLay0.setOnClickListener(this);
		tabLay1.setOnClickListener(this);
		mConverLayout.setOnClickListener(this);
		mBottomLayout.setOnClickListener(this);
	}
	/**
	 * Pauses the current fragment, then resumes the target or adds it to the container. The show
	 * and hide work is committed in showFragment before this transaction. Example: going from 0 to
	 * 1, getFragmentTransaction sees 1 > 0 and uses the right-in and left-out animations.
	 */
	public void switchToFragment(int step) {
		Fragment fragment = mFragments.get(step);
		FragmentTransaction ft = getFragmentTransaction(step);
		// Hiding a fragment does not pause it, so the lifecycle callbacks are called here by hand.
		mFragments.get(mCurrentStepIndex).onPause();
		if (fragment.isAdded()) {
			fragment.onResume();
		} else {
			ft.add(R.id.ll_contain, fragment);
		}
	
		showFragment(step);
		ft.commitAllowingStateLoss();
	}

	/**
	 * Commits one transaction per fragment. Each transaction is animated against the old index,
	 * because mCurrentStepIndex is updated only after the loop.
	 */
	private void showFragment(int step) {
		for (int i = 0; i < mFragments.size(); i++) {
			Fragment fragment = mFragments.get(i);
			FragmentTransaction ft = getFragmentTransaction(step);
			if (step == i) {
				ft.show(fragment);
			} else {
				ft.hide(fragment);
			}
			ft.commitAllowingStateLoss();
		}
		mCurrentStepIndex = step;
	}

	private FragmentTransaction getFragmentTransaction(int index) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// A higher index slides in from the right, and a lower or equal one slides in from the
		// left.
		if (index > mCurrentStepIndex) {
			ft.setCustomAnimations(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_left_out_3s);
		} else {
			ft.setCustomAnimations(R.anim.v4_anim_left_in_3s, R.anim.v4_anim_right_out_3s);
		}
		return ft;
	}

	




	protected void initDatas() {

		// An empty task id skips both the wait dialog and the request.
		if (!GeneralTools.isEmpty(mTaskId)) {
			mDialog.show();
			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					mDialog.dismiss();
					mScrollView.onRefreshComplete();
					if (response != null) {
						try {
							// optJSONArray yields null when the key is missing or not an array,
							// and that null is passed on to refreshList.
							mGoodJsonArr = response.optJSONArray("its_works");
							mMineJsonArr = response.optJSONArray("my_work");
							MobileTaskGoodFragment mobileTaskGoodFragment = (MobileTaskGoodFragment) mFragments.get(1);
							mobileTaskGoodFragment.refreshList(mGoodJsonArr);
							MobileTaskMineFragment mobileTaskMineFragment = (MobileTaskMineFragment) mFragments.get(0);
							mobileTaskMineFragment.refreshList(mMineJsonArr);
							// optString yields an empty string for a missing key and can yield the
							// text "null" for a JSON null. showAttachment checks for both.
							mAttachmentUrl = response.optString("res_url");
							mAttachmentIcon = response.optString("big_cover");
							showAttachment(mAttachmentUrl, mAttachmentIcon);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
			Response.ErrorListener error = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					mDialog.dismiss();
					mScrollView.onRefreshComplete();
					// A 401 or 403 shows the token-expired alert. Other status codes that come
					// with a response show nothing, and only failures without a network response
					// show the toast.
					if (error != null && error.networkResponse != null) {
						int statusCode = error.networkResponse.statusCode;
						if (statusCode == 401 || statusCode == 403) {
							LogicUtils.getInstance().showAlertAfterTokenExpired(MPSMobileTaskDetailPager.this);
						}
					} else {
						GeneralTools.showToast(MPSMobileTaskDetailPager.this, ralrano.core.R.string.plantask_getdata_failed);
					}
				}
			};
			mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "mobile/learner/mobiletask/" + mTaskId + "/", 180000, true, success, error);
		}
	}

	private void showAttachment(String attachmentUrl, String big_cover) {
		// With no usable attachment URL the whole cover block is hidden, and the click handler for
		// it cannot fire.
		if (GeneralTools.isEmpty(attachmentUrl) || "null".equals(attachmentUrl)) {
			mConverLayout.setVisibility(View.GONE);
			return;
		}
		mConverLayout.setVisibility(View.VISIBLE);
		if (isAttachmentVideo(attachmentUrl)) {// 视频资源
			mCoverImage.setImageResource(R.drawable.plantask_thumb_small);
			mCoverImage.setVisibility(View.VISIBLE);
			mPlayIcon.setVisibility(View.VISIBLE);
			if (!GeneralTools.isEmpty(big_cover) && !"null".equals(big_cover)) {
				MPSImageLoader.showHttpImage(big_cover, mCoverImage);
			} else {
				// Without a cover URL, the video URL is loaded with a query that asks for a small
				// jpg frame.
				MPSImageLoader.showHttpImage(attachmentUrl + "?vframe/jpg/offset/1/w/120/h/80", mCoverImage);
			}

		} else {
			// The error drawable stays visible until the remote image arrives or if it fails to
			// load.
			mCoverImage.setImageResource(R.drawable.display_image_onerror);
			mCoverImage.setVisibility(View.VISIBLE);
			mPlayIcon.setVisibility(View.GONE);
			MPSImageLoader.showHttpImage(attachmentUrl, mCoverImage);
		}
	}

	// 非png/jpg的附件都按视频处理
	private boolean isAttachmentVideo(String attachmentUrl) {
		// Example: "A.PNG" lower-cases to "a.png" and counts as an image, while "a.jpeg" or
		// "a.gif" count as video.
		return !attachmentUrl.toLowerCase().endsWith(".png") && !attachmentUrl.toLowerCase().endsWith(".jpg");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pending loads are cancelled whenever the screen pauses, including while another screen
		// is opened from here.
		mRequestHelper.cancelRequest();
	}

	@Override
	public void onClick(View v) {
		// A click within the fast-double-click window is ignored entirely.
		if (!GKUtils.isFastDoubleClick()) {
			if (v == mBack) {
				finish();
			} else if (v == mBottomLayout) {
				Intent intent = new Intent(mContext, MobileTaskEditPager.class);
				intent.putExtra("title", mTaskTitle);
				intent.putExtra("description", mTaskDescription);
				intent.putExtra("taskId", mTaskId);
				intent.putExtra("usertask", mUserTask);
				intent.putExtra("usertaskId", mUserTaskId);
				intent.putExtra("ratio_task_id", mRatioTaskId);
				// The request code 14 is what onActivityResult matches to detect a finished
				// submission.
				startActivityForResult(intent, 14);
			} else if (v == tabLay0) {
				mTab0.setTextColor(Color.parseColor("#d0021b"));
				mTab1.setTextColor(Color.parseColor("#000000"));
				switchToFragment(0);
			} else if (v == tabLay1) {
				mTab0.setTextColor(Color.parseColor("#000000"));
				mTab1.setTextColor(Color.parseColor("#d0021b"));
				switchToFragment(1);
				// Refills the featured list from the last loaded array each time this tab is
				// chosen.
				MobileTaskGoodFragment mobileTaskGoodFragment = (MobileTaskGoodFragment) mFragments.get(1);
				if (mobileTaskGoodFragment != null){
					mobileTaskGoodFragment.refreshList(mGoodJsonArr);;
				}
			} else if (v == mConverLayout) {
				if (isAttachmentVideo(mAttachmentUrl)) {// 视频播放
					Intent intent = new Intent(this, ActivityVideoPlayer.class);
					Bundle bundle = new Bundle();
					bundle.putString("video_url", mAttachmentUrl);
					bundle.putString("play_type", "network");
					// These extras tell the player to stream the URL and not to report progress.
					bundle.putBoolean("update_ratio_able", false);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {// 图片预览
					Intent intent = new Intent(this, MPSGestureImagePager.class);
					intent.putExtra("image_path", mAttachmentUrl);
					// Passes the remote URL as the image path, with type 1 as the image mode.
					intent.putExtra("image_type", 1);
					startActivity(intent);
				}
			}
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/*** 返回后，需做单任务的刷新操作*/
		if (resultCode == RESULT_OK && requestCode == 14) {// 提交完作业
			// Resets the screen to the read-only two-tab layout, with the own-work tab
			// highlighted.
			mCanEdit = false;
			// The index is reset before switchToFragment, so both the pause and the resume go to
			// fragment 0 and the left-in animation is used.
			mCurrentStepIndex = 0;
			mBottomLayout.setVisibility(View.GONE);
			mGoodLayout.setVisibility(View.VISIBLE);
			mGoodAlone.setVisibility(View.GONE);
			mBottomLayout.setVisibility(View.GONE);
			mTab0.setTextColor(Color.parseColor("#d0021b"));
			mTab1.setTextColor(Color.parseColor("#000000"));
			switchToFragment(0);
			// Reloads so the own-work list shows the newly submitted work.
			initDatas();// 提交后重新获取数据
			// Only screens opened with a ratio task id notify the listener. A fire task reports a
			// configuration change with 100 and the user task id, and any other task reports the
			// ratio task id.
			if (!GeneralTools.isEmpty(mRatioTaskId)) {
				OnSingleTaskChangedListener listener = MPSTaskFragment.listeners.getListener();
				if (listener != null) {
					if (mIsFireTask) {
						listener.onSingleTaskConfigChanged(false, true, 100, mUserTaskId);
					} else {
						listener.onSingleTaskChanged(mRatioTaskId);
					}					
				}
			}
			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
