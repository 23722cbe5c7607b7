/*
 * Shows the feedback comments for one notice in a pull-to-refresh list, loads further pages as the
 * user scrolls, and lets the user post a new comment. onCreate reads the notice extras from the
 * intent, then calls initViews, then initListeners, then initDatas(true) for the first page.
 * initDatas replaces the list contents, loadingMore appends the page named by mNextUrl, and
 * submitComment posts a comment and then reloads through initDatas(false). mListDatas is the one
 * list the adapter reads, and mNextUrl and mIsLoading carry paging state between the scroll
 * callbacks and the request callbacks.
 */
package com.ralrano.model.notice;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.ActionNoticeCommentAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.ActNoticeWriteDialog;
import com.nineoldandroids.view.ViewPropertyAnimator;

import galnotec.core.pulltorefresh.library.PullToRefreshBase;
import galnotec.core.pulltorefresh.library.PullToRefreshBase.Mode;
import galnotec.core.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import galnotec.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface.PositiveClickListener;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.MPSWaitDialog.OnDialogCancelListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionNoticeCommentPager extends BaseActivity implements
		OnClickListener, OnRefreshListener<ListView>, OnScrollListener {
	
	/**
	 * Passed to AppConfig.getRequestHelper, so the cancelRequest calls in the wait dialog and in
	 * onDestroy act on this screen's requests.
	 */
	private static final String TAG = "ActionNoticeCommentPager";
	
	private ImageView		mBackBtn;
	
	private TextView		mCommentTitle;
	
	/**
	 * Clickable bar that opens the comment dialog; initViews decides whether it is shown, and the
	 * scroll handler slides it off-screen or back.
	 */
	private LinearLayout	mQuickReturnView;
	
	private PullToRefreshListView	mPullRefreshView;
	
	private ListView		mListView;
	
	private ActionNoticeCommentAdapter	mAdapter;
	
	/**
	 * Loading row shown only while loadingMore is waiting for a page.
	 */
	private View	mFooterView;
	
	/**
	 * Set to true just before loadingMore and reset in both of its callbacks, so at most one
	 * next-page request runs at a time.
	 */
	private boolean	mIsLoading;
	
	/**
	 * Written by onScroll and read when scrolling stops, to decide whether to fetch the next page.
	 */
	private boolean	mLastItemVisible;
	
	private String	mNoticeId;
	
	private String mTaskId;
	
	/**
	 * Sent as the "task" value in the list query and in the posted comment; mTaskId is used only
	 * in the commented-notice cache key.
	 */
	private String	mNoticeTask;
	
	private int		mNoticeStatus;
	
	private boolean	mIsActive;
	
	/**
	 * Holds the "next" field of the last response. optString gives "" when the field is missing
	 * and "null" when it is JSON null, and the scroll handler treats both as "no more pages".
	 */
	private String			mNextUrl;
	
	private MPSWaitDialog	mDialog;
	
	private	View	mEmptyView;
	
	/**
	 * 评论的文本内容
	 */
	private String	mCommentText;
	
	/**
	 * The adapter is built on this exact instance, so every load must change it in place and then
	 * notify the adapter rather than assign a new list.
	 */
	private List<JSONObject>	mListDatas = new ArrayList<JSONObject>();
	
	private VolleyRequestHelper		mRequestHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_notice_comment_pager);
		
		mNoticeId = getIntent().getStringExtra("notice_id");
		mTaskId = getIntent().getStringExtra("notice_task_id");
		mNoticeTask = getIntent().getStringExtra("notice_task");
		// Defaults to 0 and false when the extras are absent, which hides the comment bar.
		mNoticeStatus = getIntent().getIntExtra("notice_status", 0);
		mIsActive = getIntent().getBooleanExtra("notice_active", false);
		
		initViews();
		initListeners();
		initDatas(true);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Pending requests under this helper's tag are cancelled so their callbacks do not touch
		// dialogs or views after the screen is destroyed.
		mRequestHelper.cancelRequest();
	}

	protected void initViews() {
		
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// Cancelling the wait dialog cancels the request in flight, so its listeners are not
		// called.
		mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new OnDialogCancelListener() {
			
			@Override
			public void onCancel() {
				
				mRequestHelper.cancelRequest();
			}
		});
		
		mBackBtn = (ImageView) findViewById(R.id.title_back_btn);
		mCommentTitle = (TextView) findViewById(R.id.act_notice_title);
				
		mQuickReturnView = (LinearLayout) 	findViewById(R.id.act_notice_quickreturn_view);
		mPullRefreshView = (PullToRefreshListView) findViewById(R.id.act_notice_comment_list);
		
		mListView = mPullRefreshView.getRefreshableView();
		mListView.setSelector(ralrano.core.R.drawable.mps_drawable_transparent);
		mFooterView = LayoutInflater.from(this).inflate(ralrano.core.R.layout.mps_list_footer, null);
		// Added before any adapter is set, as older ListView versions require for footers; passing
		// false keeps the footer from being selectable.
		mListView.addFooterView(mFooterView, null, false);
		mEmptyView = findViewById(R.id.act_notice_comment_empty);
		mListView.setEmptyView(mEmptyView);
		
		mFooterView.setVisibility(View.GONE);
		// Both start hidden so that no empty message appears before the first response arrives.
		mEmptyView.setVisibility(View.GONE);
		
		// For example, active with status 2 shows the bar, while active with status 4 or any
		// inactive notice hides it.
		if (mIsActive && mNoticeStatus != 4) {
			// 只有活动中且状态不为4的通告，方显评论按钮，供反馈留言
			mQuickReturnView.setVisibility(View.VISIBLE);
		} else {
			mQuickReturnView.setVisibility(View.GONE);
		}
	}

	protected void initListeners() {
		
		mBackBtn.setOnClickListener(this);
		mQuickReturnView.setOnClickListener(this);
		mPullRefreshView.setOnRefreshListener(this);
		mListView.setOnScrollListener(this);
	}
	
	/**
	 * 初始化控件数据
	 */
	private void initDatas(boolean showDialog) {
		
		// Only the first load and the retry dialog pass true; pull-to-refresh and the reload after
		// posting rely on the pull indicator or show nothing.
		if (mDialog != null && showDialog) {
			
			mDialog.show();
		}
		
		Listener<JSONObject> success = new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				
				mDialog.dismiss();
				mPullRefreshView.onRefreshComplete();
				
				// A null response leaves the current list and title as they are.
				if (response != null) {
					int count = response.optInt("count");
					
					// A count of 0 or 1 uses the singular string and 2 or more uses the plural
					// one, for example "5" with the plural form.
					if (count > 1) {
						mCommentTitle.setText(
								String.format(getString(ralrano.core.R.string.act_notice_midh_feedbacks), count));
					} else {
						mCommentTitle.setText(
								String.format(getString(ralrano.core.R.string.act_notice_midh_feedback), count));
					}
					
					mNextUrl = response.optString("next");
					JSONArray jsonArr = response.optJSONArray("results");
					// The list is cleared before refilling, so a response without "results"
					// empties it, and the adapter is notified if it exists.
					mListDatas.clear();
					if (jsonArr != null) {
						for (int i = 0; i < jsonArr.length(); i++) {
							JSONObject jsonObj = jsonArr.optJSONObject(i);
							mListDatas.add(jsonObj);
						}
						// The adapter is created on the first response that has results and is
						// reused after that.
						if (mAdapter == null) {
							mAdapter = new ActionNoticeCommentAdapter(
									ActionNoticeCommentPager.this, mListDatas);
							mListView.setAdapter(mAdapter);
						} else {
							mAdapter.notifyDataSetChanged();
						}
					} else if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		};
		
		ErrorListener error = new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				
				mDialog.dismiss();
				mPullRefreshView.onRefreshComplete();
				// 服务器异常
				if (error != null && error.networkResponse != null) {
					
					int statusCode = error.networkResponse.statusCode;
					
					// With an HTTP response, only 401 and 403 produce the token-expired alert and
					// other status codes show nothing. A failure with no response, such as no
					// connection, falls through to the retry dialog.
					if (statusCode == 401 || statusCode == 403) {
						// 令牌过期
						
						LogicUtils.getInstance()
							.showAlertAfterTokenExpired(ActionNoticeCommentPager.this);
						
					}
				} else {
					// 在弹出的对话框中显示对应的错误
					showDialogWhenGetCommentFailed();
				}
			}
		};
		
		String url = AppConfig.getHost() + "survey/notice/comment/"
				+ "?notice=" + mNoticeId + "&task=" + mNoticeTask;
		
		// The timeout is 180000 ms, or three minutes.
		mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
	}
	
	private void loadingMore() {
		
		Listener<JSONObject> success = new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				
				if (response != null) {
					// Unlike initDatas, this appends to the existing rows, and the page cursor
					// moves to the new "next" value.
					mNextUrl = response.optString("next");
					JSONArray jsonArr = response.optJSONArray("results");
					if (jsonArr != null) {
						for (int i = 0; i < jsonArr.length(); i++) {
							JSONObject jsonObj = jsonArr.optJSONObject(i);
							mListDatas.add(jsonObj);
						}
						if (mAdapter == null) {
							mAdapter = new ActionNoticeCommentAdapter(
									ActionNoticeCommentPager.this, mListDatas);
							mListView.setAdapter(mAdapter);
						} else {
							mAdapter.notifyDataSetChanged();
						}
					}
					
				}
				// The flag, footer and pull mode are restored on success and on error alike, so a
				// failed page fetch does not leave the list stuck in loading mode.
				mIsLoading = false;
				mFooterView.setVisibility(View.GONE);
				mPullRefreshView.setMode(Mode.PULL_FROM_START);
			}
		};
		
		ErrorListener error = new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				
				mIsLoading = false;
				mFooterView.setVisibility(View.GONE);
				mPullRefreshView.setMode(Mode.PULL_FROM_START);
				
				// 服务器异常
				if (error != null && error.networkResponse != null) {
					
					int statusCode = error.networkResponse.statusCode;
					
					if (statusCode == 401 || statusCode == 403) {
						// 令牌过期
					
						LogicUtils.getInstance()
							.showAlertAfterTokenExpired(ActionNoticeCommentPager.this);
					}
				}
			}
		};
		
		// Called only after the scroll handler has checked that mNextUrl is neither empty nor
		// "null".
		mRequestHelper.getJSONObject4Get(mNextUrl, 180000, true, success, error);
	}
	
	/**
	 * 提交评论
	 */
	private void submitComment() {
		
		mDialog.show();
		
		//任务ID、用户id、评论通告的ID、评论内容
		Map<String, Object>		params = new HashMap<String, Object>();
		params.put("comment", mCommentText);
		// The user id comes from preferences and is an empty string if none is stored.
		params.put("user", Preferences.getString("u_id", ""));
		params.put("notice", mNoticeId);
		params.put("task", mNoticeTask);
		
		Listener<JSONObject> success = new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				
				// On success the list is reloaded quietly and a confirmation dialog appears on top
				// of it.
				mDialog.dismiss();
				
				// 重新加载列表数据
				initDatas(false);
				
				// 发表成功
				showDialogWhenCommentSuccessed();
			}
		};
		
		ErrorListener error = new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				
				mDialog.dismiss();
				
				// 服务器异常
				if (error != null && error.networkResponse != null) {
					
					int statusCode = error.networkResponse.statusCode;
					
					if (statusCode == 401 || statusCode == 403) {
						// 令牌过期
					
						LogicUtils.getInstance()
							.showAlertAfterTokenExpired(ActionNoticeCommentPager.this);
					}
				} else {
					
					showDialogWhenCommentFailed();
				}
			}
		};
		
		// The task is sent both as a query parameter and inside the JSON body.
		mRequestHelper.getJSONObject4PostWithJsonParam(
				AppConfig.getHost() + "survey/notice/comment/"
				+ "?task=" + mNoticeTask, params, 180000, 
				true, success, error);
	}
	
	/**
	 * 获取评论数据出错
	 */
	private void showDialogWhenGetCommentFailed() {
		
		MPSAlert2BDialog.Builder b 
			= new MPSAlert2BDialog.Builder(ActionNoticeCommentPager.this);

		b.setTitle(ralrano.core.R.string.dialog_general_title);
		b.setMessage(ralrano.core.R.string.act_notice_midh_getcomment_failed);
		b.setOnPositiveClickListener(ralrano.core.R.string.act_notice_getcomment_again,
				new PositiveClickListener() {

					@Override
					public void onPositiveClick(Dialog dialog) {
						dialog.dismiss();
						
						// 重新获取
						initDatas(true);
					}
				});
		b.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
		b.create().show();
	}
	
	/**
	 * 评论失败后重新评论
	 */
	private void showDialogWhenCommentFailed() {
		
		MPSAlert2BDialog.Builder b 
			= new MPSAlert2BDialog.Builder(ActionNoticeCommentPager.this);

		b.setTitle(ralrano.core.R.string.dialog_general_title);
		b.setMessage(ralrano.core.R.string.act_notice_midh_comment_failed);
		b.setOnPositiveClickListener(ralrano.core.R.string.act_notice_comment_again,
				new PositiveClickListener() {

					@Override
					public void onPositiveClick(Dialog dialog) {
						dialog.dismiss();
						
						// 重新提交
						submitComment();
					}
				});
		b.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
		b.create().show();
	}
	
	/**
	 * 评论成功后的提示对话框
	 */
	private void showDialogWhenCommentSuccessed() {
		
		MPSAlert1BDialog.Builder b = new MPSAlert1BDialog.Builder(this);

		b.setTitle(ralrano.core.R.string.dialog_general_title);
		b.setMessage(ralrano.core.R.string.act_notice_midh_comment_success);
		b.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
				new PositiveClickListener() {

					@Override
					public void onPositiveClick(Dialog dlg) {
						dlg.dismiss();
						
						// 将任务ID与通告ID记入已评论缓存
						MPSMainPager.mHasSubmitCommentNoticeIds.add(
								mTaskId + mNoticeId);
					}
				});
		b.create().show();
	}

	@Override
	public void onClick(View v) {
		
		// Taps that come too quickly after the previous one are ignored, which keeps a double tap
		// from opening two dialogs.
		if (GKUtils.isFastDoubleClick()) {
			return;
		}
		
		if (v == mBackBtn) {
			
			finish();
			
		} else if (v == mQuickReturnView) {
			
			// 弹出评论对话框
			int titleID = ralrano.core.R.string.act_notice_comment_title;
			int hintID = ralrano.core.R.string.act_notice_write_comment_hint;
			
			ActNoticeWriteDialog dialog = new ActNoticeWriteDialog(
					ActionNoticeCommentPager.this, 
					new ActNoticeWriteDialog.OnCloseListener() {
						
						@Override
						public void close(Dialog dialog) {
							dialog.dismiss();
						}
					}, 
					new ActNoticeWriteDialog.OnDoneListener() {
						
						@Override
						public void done(Dialog dialog, String inputText) {
							dialog.dismiss();
							// The text is stored in a field so that the retry in
							// showDialogWhenCommentFailed can submit it again.
							mCommentText = inputText;
							
							submitComment();
						}
					}, 
					titleID, hintID);
			
			dialog.show();
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		
		// 刷新
		String label = DateUtils.formatDateTime(this, 
				System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
		        | DateUtils.FORMAT_SHOW_DATE
		        | DateUtils.FORMAT_ABBREV_ALL);
		
		// Update the LastUpdatedLabel
		mPullRefreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		initDatas(false);
	}
	
	/**
	 * The last visible position when a touch scroll begins, which is compared with the position
	 * after scrolling stops.
	 */
	int startIndex;

	/**
	 * method desc：评论按钮的上下滚动动画及加载更多，在滚动结束时触发
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:	// 停止滚动状态
			
			if (mIsActive) {
				// 获取列表的最后可见项
				int scrolled = view.getLastVisiblePosition();
				
				// For example, a start of 5 and a stop at 9 means the list moved down, so the bar
				// slides down by its own height; a stop at 3 slides it back to 0. An equal
				// position leaves it as it is.
				if (scrolled > startIndex) {
					// 向下列表
					int height = mQuickReturnView.getHeight();
					
					ViewPropertyAnimator.animate(mQuickReturnView).setDuration(300)
						.translationY(height);
				} else if (scrolled < startIndex) {
					// 向上列表
					ViewPropertyAnimator.animate(
							mQuickReturnView).setDuration(300)
							.translationY(0f);
				}
			}
			
			// 判断是否还有更多项
			if (mLastItemVisible) {
				
				boolean hasMore = false;
				
				// Both the empty string and the literal "null" count as the end of the pages.
				if (!GeneralTools.isEmpty(mNextUrl) && !"null".equals(mNextUrl)) {
					hasMore = true;
				}
				
				if (hasMore && !mIsLoading) {
					mIsLoading = true;
					// Pull-to-refresh is disabled while a page loads, so a refresh cannot clear
					// the list in the middle of an append.
					mPullRefreshView.setMode(Mode.DISABLED);
					mFooterView.setVisibility(View.VISIBLE);
					
					loadingMore();
				} else if (!mIsLoading) {
					mIsLoading = false;
					mFooterView.setVisibility(View.GONE);
					mPullRefreshView.setMode(Mode.PULL_FROM_START);
				}
				
			}
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			
			startIndex = view.getLastVisiblePosition();
			break;


		default:
			break;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (totalItemCount > 0) {
			// totalItemCount includes the footer row. For example, first 10 plus 5 visible gives
			// 15, which is at least 16 minus 1, so the last item counts as visible; an empty list
			// counts as not visible.
			mLastItemVisible = firstVisibleItem + visibleItemCount >= totalItemCount - 1;
		} else {
			mLastItemVisible = false;
		}
	};
	
}
