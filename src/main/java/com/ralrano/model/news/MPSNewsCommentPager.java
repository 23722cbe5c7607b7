/*
 * Lists the comments on one news item, whose id comes from the intent. It loads the first page
 * over the network and appends later pages by following the "next" URL that each response carries.
 * Pull-to-refresh, a successful post and the retry dialog all reload through initDatas, which
 * replaces the list, while loadingMore appends to it. A scroll listener slides the bottom comment
 * bar away or back and, when the end is reached, starts the next-page request; mIsLoading and a
 * disabled pull mode keep a page load and a refresh from overlapping. Tapping the bar opens an
 * input dialog whose text submitComment posts, and a 401 or 403 from any request shows the shared
 * token-expired alert.
 */
package com.ralrano.model.news;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.ActNoticeWriteDialog;
import com.nineoldandroids.view.ViewPropertyAnimator;

import galnotec.core.pulltorefresh.library.PullToRefreshBase;
import galnotec.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 新闻评论页
 */
public class MPSNewsCommentPager extends BaseActivity implements View.OnClickListener,
PullToRefreshBase.OnRefreshListener<ListView>, AbsListView.OnScrollListener{

	private static final String TAG = "NewsCommentPager";
	private ImageView mBackBtn;
	private TextView mCommentTitle;
	// 列表
	private PullToRefreshListView mPullRefreshView;
	private ListView mListView;
	private View mFooterView;
	private LinearLayout mQuickReturnView;
	private NewsCommentAdapter mAdapter;
	// 数据
	private List<JSONObject> mListDatas;
	// others
	int startIndex;
	// 传递过来的变量
	private	int mNewsId;
	/**
	 * Keeps the last submitted text, so the retry dialog in submitComment resends the same
	 * comment.
	 */
	private String mCommentText;
	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mDialog;

	// 加载更多变量
	private String mNextUrl;
	/**
	 * True only from the start of loadingMore until one of its two callbacks runs.
	 */
	private boolean mIsLoading;
	/**
	 * Written on every onScroll and read only when scrolling comes to rest.
	 */
	private boolean mLastItemVisible;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_news_comment_pager);
		mNewsId = getIntent().getIntExtra("news_id", 0);

		initViews();
		initListeners();
		initDatas(true);
	}

	/**
	 * 初始化控件
	 */
	protected void initViews(){
		// The one helper carries every request on this page, so the cancel calls in the wait
		// dialog and in onDestroy both go through it.
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});

		mBackBtn = (ImageView) findViewById(R.id.title_back_btn);
		mCommentTitle = (TextView) findViewById(R.id.news_comment_title);

		// 评论底层
		mQuickReturnView = (LinearLayout) findViewById(R.id.news_comment_quickreturn_view);

		// 初始化列表
		mPullRefreshView = (PullToRefreshListView) findViewById(R.id.news_comment_list);
		mListView = mPullRefreshView.getRefreshableView();
		mListView.setSelector(ralrano.core.R.drawable.mps_drawable_transparent);
		mListDatas = new ArrayList<JSONObject>();
		mAdapter = new NewsCommentAdapter(this, mListDatas);
		// The footer is shown only while a next page loads, and it is added as a non-selectable
		// row before setAdapter.
		mFooterView = LayoutInflater.from(this).inflate(ralrano.core.R.layout.mps_list_footer, null);
		mFooterView.setVisibility(View.GONE);
		mListView.addFooterView(mFooterView, null, false);
		// 添加空数据View
		View emptyView = (View) findViewById(R.id.news_comment_empty);
		mListView.setEmptyView(emptyView);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * 初始化监听事件
	 */
	protected void initListeners() {
		mBackBtn.setOnClickListener(this);
		mQuickReturnView.setOnClickListener(this);
		mPullRefreshView.setOnRefreshListener(this);
		mListView.setOnScrollListener(this);
	}

	/**
	 * 初始化数据
	 *
	 */
	private void initDatas(final boolean showDialog) {
		// Refreshes pass false, because the pull header already shows progress.
		if(mDialog!=null && showDialog) {
			mDialog.show();
		}
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				mPullRefreshView.onRefreshComplete();

				if (response != null) {
					// The title uses the server's total rather than the list size, because the
					// list holds only the pages loaded so far. A count of 0 or 1 picks the
					// singular string and 2 or more the plural. The detail page, when its static
					// context is set, gets the same count.
					int count = response.optInt("count");
					if(count > 1) {
						mCommentTitle.setText(String.format(getString(ralrano.core.R.string.act_notice_midh_feedbacks), count));
					}
					else {
						mCommentTitle.setText(String.format(getString(ralrano.core.R.string.act_notice_midh_feedback), count));
					}
					// 刷新详情页
					if(MPSNewsDetailPager.mContext != null) {
						((MPSNewsDetailPager)MPSNewsDetailPager.mContext).refreshCommentCount(count);
					}

					// Replaced on every first-page load, so paging restarts from the second page
					// after a refresh or a post.
					mNextUrl = response.optString("next");
					JSONArray jsonArr = response.optJSONArray("results");
					// A first-page load replaces the list rather than appending, so refreshing or
					// reposting never duplicates comments.
					mListDatas.clear();
					if (jsonArr != null) {
						for (int i = 0; i < jsonArr.length(); i++) {
							JSONObject jsonObj =  jsonArr.optJSONObject(i);
							mListDatas.add(jsonObj);
						}
					}
					mAdapter.notifyDataSetChanged();
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				mPullRefreshView.onRefreshComplete();
				
				// With no HTTP response, as when the connection fails, a retry dialog appears; a
				// 401 or 403 shows the token-expired alert; any other status only ends the
				// refresh.
				if (error==null || error.networkResponse==null){
					showDialogWhenGetCommentFailed();
				}
				else{
					int code = error.networkResponse.statusCode;
					if (code == 401 || code == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(MPSNewsCommentPager.this);
					}
				}
			}
		};

		mRequestHelper.getJSONObject4Get(AppConfig.getHost()+"news/comment/?news=" + mNewsId, 180000, true, success, error);
	}

	/**
	 * 加载更多数据
	 */
	private void loadingMore() {
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (response != null) {
					mNextUrl = response.optString("next");
					JSONArray jsonArr = response.optJSONArray("results");
					// Appends after the earlier pages, and mNextUrl has already advanced, so the
					// next call fetches the page after this one.
					if (jsonArr != null) {
						for (int i = 0; i < jsonArr.length(); i++) {
							JSONObject jsonObj =  jsonArr.optJSONObject(i);
							mListDatas.add(jsonObj);
						}
						mAdapter.notifyDataSetChanged();
					}
				}

				// The reset runs even when the response is null, so the footer and pull mode
				// always come back and a later scroll can load again.
				mIsLoading = false;
				mFooterView.setVisibility(View.GONE);
				mPullRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mIsLoading = false;
				mFooterView.setVisibility(View.GONE);
				mPullRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				
				// Other failures while paging show nothing; mNextUrl is unchanged, so reaching the
				// end again retries the same page.
				if (error != null && error.networkResponse!=null){
					int code = error.networkResponse.statusCode;
					if (code == 401 || code == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(MPSNewsCommentPager.this);
					}
				}
			}
		};

		mRequestHelper.getJSONObject4Get(mNextUrl, 180000, true, success, error);
	}

	/**
	 * 提交评论
	 */
	private void submitComment() {
		mDialog.show();
		// 请求参数
		Map<String, Object> params = new HashMap<String, Object>();
		// The body has a single field, the comment text.
		params.put("comment", mCommentText);

		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				if (response != null) {
					String code = response.optString("code");
					// 输入内容有问题
					if("40201".equals(code)) {
						MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(MPSNewsCommentPager.this);
						builder.setTitle(ralrano.core.R.string.dialog_general_title);
						builder.setMessage(ralrano.core.R.string.send_question_input_error);
						builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
						builder.create().show();
					}
					// 评论成功
					else {
						// 刷新数据, 显示
						initDatas(false);

						MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(MPSNewsCommentPager.this);
						builder.setTitle(ralrano.core.R.string.dialog_general_title);
						builder.setMessage(ralrano.core.R.string.act_notice_midh_comment_success);
						builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
						builder.create().show();
					}
				}

			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				// 错误原因  -  1、401,403  2、网络错误
				if (error==null || error.networkResponse==null) {
					MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(MPSNewsCommentPager.this);
					builder.setTitle(ralrano.core.R.string.dialog_general_title);
					builder.setMessage(ralrano.core.R.string.act_notice_midh_comment_failed);
					builder.setOnPositiveClickListener(ralrano.core.R.string.act_notice_comment_again, new MPSAlertInterface.PositiveClickListener() {
						@Override
						public void onPositiveClick(Dialog dialog) {
							dialog.dismiss();
							// Resends the text held in mCommentText, so the user does not have to
							// type it again.
							submitComment();
						}
					});
					builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
					builder.create().show();
				}
				else{
					int code = error.networkResponse.statusCode;
					if (code==401 || code==403){
						LogicUtils.getInstance().showAlertAfterTokenExpired(MPSNewsCommentPager.this);
					}
				}
			}
		};

		mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHost()+"news/comment/?news=" + mNewsId, params, 180000, true, success, error);
	}

	/**
	 * 获取评论失败提示
	 */
	private void showDialogWhenGetCommentFailed() {
		MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
		builder.setTitle(ralrano.core.R.string.dialog_general_title);
	    builder.setMessage(ralrano.core.R.string.act_notice_midh_getcomment_failed);
	    builder.setOnPositiveClickListener(ralrano.core.R.string.act_notice_getcomment_again, new MPSAlertInterface.PositiveClickListener() {
	        @Override
	        public void onPositiveClick(Dialog dialog) {
	            dialog.dismiss();
	            // The retry shows the wait dialog again, since no pull header is visible here.
	            initDatas(true);
	        }
	    });
	    builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel,null);
	    builder.create().show();
	}

	@Override
	public void onClick(View v) {
		if (GKUtils.isFastDoubleClick())
			return;

		if (v == mBackBtn) {
			finish();
		}
		// 评论
		else if (v == mQuickReturnView) {
			int titleID = ralrano.core.R.string.act_notice_comment_title;
			int hintID = ralrano.core.R.string.act_notice_write_comment_hint;

			// Closing discards the input; finishing stores the text first, so the retry path in
			// submitComment can reuse it.
			ActNoticeWriteDialog dialog = new ActNoticeWriteDialog(this, new ActNoticeWriteDialog.OnCloseListener() {
				@Override
				public void close(Dialog dialog) {
					dialog.dismiss();
				}
			}, new ActNoticeWriteDialog.OnDoneListener() {
				@Override
				public void done(Dialog dialog, String inputText) {
					dialog.dismiss();
					mCommentText = inputText;
					submitComment();
				}
			}, titleID, hintID);
			dialog.show();
		}
	}

	// 刷新
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		String label = DateUtils.formatDateTime(this, System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		// The label records the current time before the reload starts.
		mPullRefreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		initDatas(false);
	}

	// 显示或隐藏底部评论栏, 并加载下一页
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			// Comparing the resting position with the one at drag start sets the bar: from 8 to
			// 12, the list moved toward older rows, and the bar slides down by its own height out
			// of view; from 12 to 8, it slides back to 0.
			int scrollY = view.getLastVisiblePosition();

			if (scrollY > startIndex) {
				// Scroll up
				int quickReturnHeight = mQuickReturnView.getHeight();
				ViewPropertyAnimator.animate(mQuickReturnView).setDuration(300)
				.translationY(0.0f + quickReturnHeight);
			}
			else if (scrollY < startIndex) {
				// Scroll down
				ViewPropertyAnimator.animate(mQuickReturnView).setDuration(300).translationY(0.0f);
			}

			// 加载下一页
			if (mLastItemVisible) {
				// Both an empty value and the literal "null" count as no further page.
				boolean hasNext = !(GeneralTools.isEmpty(mNextUrl) || "null".equals(mNextUrl));
				if (hasNext && !mIsLoading) {
					mIsLoading = true;
					// Pull-to-refresh is disabled during the page load, so initDatas cannot clear
					// the list while loadingMore is appending to it.
					mPullRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
					mFooterView.setVisibility(View.VISIBLE);
					loadingMore();
				}
				else if (!mIsLoading) {
					mIsLoading = false;
					mFooterView.setVisibility(View.GONE);
					mPullRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				}
			}
			break;

		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			// Use for quick return
			startIndex = view.getLastVisiblePosition();
			break;
		default:

			break;
		}
	}

	// 判断是否滚动到列表底部
	@SuppressLint("NewApi")
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// The minus one makes the check true a row early: with 5 as the first visible row, 6
		// visible rows and 12 in total, 11 ≥ 11 holds. An empty list never counts as scrolled to
		// the end.
		mLastItemVisible = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling on destroy keeps callbacks from touching dialogs and views once the page is
		// gone.
		mRequestHelper.cancelRequest();
	}
}
