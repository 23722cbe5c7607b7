/*
 * Runs the notice detail screen as a list whose non-selectable header holds the notice and whose
 * rows are its comments. onCreate reads the extras, parses the notice JSON twice, once as a
 * JSONObject for display and once with Gson into NoticeEntityNew for the question type. It then
 * builds the list, fills the header and may report the reading at once. onResume reloads the first
 * comment page on every return. onScroll records whether the list end is visible, and
 * onScrollStateChanged uses that on idle to append the page at mNextUrl. A successful feedback
 * result leads to submitRatio, whose success tells the task lists to refresh.
 */
package com.ralrano.model.notice;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.ActionNoticeCommentAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.OnSingleTaskChangedListener;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.model.home.MPSHomeSearchPager;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.modules.NoticeEntityNew;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.services.NetStateService;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MyWebViewClient;
import com.ralrano.utils.VolleyRequestHelper;
import com.google.gson.Gson;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 活动通告详情
 * <p>
 * Shows one notice (the JSON of GET survey/notice/{id}/?task= passed as "notice_entity"): its
 * name, time and content, then the first pages of its comments. From here the learner answers
 * the notice's feedback question (NoticeSurveyActivity) and reads or writes comments
 * (ActionNoticeCommentPager). Opened from the task list (editable) and from the history
 * (read only, "notice_editable" false).
 * <p>
 * In an editable notice the reading is reported as ratio 100 on the user task
 * "notice_submit_ratio_id": at once when the notice asks no feedback question, otherwise once the
 * feedback has been submitted.
 */
public class ActionNoticePager extends BaseActivity implements View.OnClickListener,
        AbsListView.OnScrollListener {

    /**
     * Also keys the request helper, so cancelling the wait dialog cancels this screen's requests.
     */
    private static final String TAG = ActionNoticePager.class.getSimpleName();

    /**
     * Matched in onActivityResult to recognise the return from NoticeSurveyActivity.
     */
    private static final int REQUEST_FEEDBACK = 1;

    /**
     * Notices with this status are closed: no feedback and no new comments.
     */
    private static final int STATUS_CLOSED = 4;

    private View mBackBtn;
    private TextView mTitleText;
    private ListView mListView;
    private View mHeaderView;
    private TextView mNameText;
    private TextView mTimeText;
    private LinearLayout mWebViewContainer;
    private WebView mWebView;
    private TextView mCommentCountText;
    private TextView mCommentEmptyText;
    private View mBottomLayout;
    private TextView mFeedbackBtn;
    private TextView mCommentBtn;
    private View mFooterView;

    private ActionNoticeCommentAdapter mAdapter;
    /**
     * The same list object is handed to the adapter, so it is cleared and refilled in place, never
     * replaced.
     */
    private List<JSONObject> mListDatas = new ArrayList<JSONObject>();

    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;

    private String mEntityJson;
    private JSONObject mNoticeJson;
    private NoticeEntityNew mNoticeEntity;
    private boolean mEditable;
    private String mNoticeResult;
    /**
     * Used with mNoticeTask as the query of the comment requests and passed on to the survey and
     * comment screens.
     */
    private String mNoticeId;
    private String mNoticeTask;
    private String mTaskId;
    /**
     * Id of the user task record that the ratio PUT updates; without it nothing is reported.
     */
    private String mSubmitRatioId;
    private String mTaskRootId;
    private boolean mIsFireTask;
    /**
     * The reading progress passed in; 100 or more means the notice is already done.
     */
    private int mRatio;
    private int mNoticeStatus;

    /**
     * The "next" address of the last comment page; it may hold the text "null" when there are no
     * more pages.
     */
    private String mNextUrl;
    /**
     * Stops a second page request while one is running.
     */
    private boolean mIsLoading;
    private boolean mLastItemVisible;
    /**
     * Set after the first successful load, so the wait dialog shows only for that first load.
     */
    private boolean mCommentsLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_notice_pager);

        Intent intent = getIntent();
        mEntityJson = intent.getStringExtra("notice_entity");
        mEditable = intent.getBooleanExtra("notice_editable", false);
        mNoticeResult = intent.getStringExtra("notice_result");
        mNoticeId = intent.getStringExtra("notice_id");
        mNoticeTask = intent.getStringExtra("notice_task");
        mSubmitRatioId = intent.getStringExtra("notice_submit_ratio_id");
        mTaskRootId = intent.getStringExtra("task_root_id");
        mIsFireTask = intent.getBooleanExtra("task_is_fire", false);
        mRatio = intent.getIntExtra("ratio", 0);
        // The history passes no task id; the notice's task then keys the answered-notice set.
        mTaskId = intent.getStringExtra("task_id");
        if (GeneralTools.isEmpty(mTaskId)) {
            mTaskId = mNoticeTask;
        }

        // If parsing fails, the Gson line is skipped and mNoticeEntity stays null, so
        // hasFeedbackQuestion answers false.
        try {
            mNoticeJson = new JSONObject(mEntityJson);
            mNoticeEntity = new Gson().fromJson(mEntityJson, NoticeEntityNew.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mNoticeJson == null) {
            mNoticeJson = new JSONObject();
        }
        // optInt gives 0 when "status" is missing, so such a notice is never treated as closed.
        mNoticeStatus = mNoticeJson.optInt("status");

        // initViews assigns the views that showNotice fills, so this order is required.
        initViews();
        showNotice();

        // A notice without a feedback question is done once it has been read.
        if (isActive() && !hasFeedbackQuestion() && mRatio < 100) {
            // mRatio below 100 keeps a notice already reported from being sent again.
            submitRatio();
        }
    }

    @Override
    protected void onResume() {
        // On the first resume the comments load behind the wait dialog; later reloads run without
        // it.
        super.onResume();
        // Reloaded on every return, so comments written in ActionNoticeCommentPager show here.
        getCommentDatas(!mCommentsLoaded);
    }

    @Override
    protected void onDestroy() {
        // The WebView is detached before destroy(), so it does not leak with the window.
        mWebViewContainer.removeView(mWebView);
        mWebView.removeAllViews();
        mWebView.destroy();
        super.onDestroy();
    }

    private void initViews() {
        // Requests made through this helper can all be cancelled together by cancelRequest.
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });

        mBackBtn = findViewById(R.id.title_back_btn);
        mTitleText = (TextView) findViewById(R.id.act_notice_title);
        mListView = (ListView) findViewById(R.id.act_notice_list);
        mBottomLayout = findViewById(R.id.act_notice_bottom_layout);
        mFeedbackBtn = (TextView) findViewById(R.id.act_notice_feedback_btn);
        mCommentBtn = (TextView) findViewById(R.id.act_notice_comment_btn);

        // The header is laid out in the same file and moved into the list, so the notice scrolls
        // together with its comments.
        mHeaderView = findViewById(R.id.act_notice_header);
        ((ViewGroup) mHeaderView.getParent()).removeView(mHeaderView);
        // A ListView header needs AbsListView.LayoutParams; the params left from its former parent
        // are of another type.
        mHeaderView.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        mNameText = (TextView) mHeaderView.findViewById(R.id.act_notice_name);
        mTimeText = (TextView) mHeaderView.findViewById(R.id.act_notice_time);
        mWebViewContainer = (LinearLayout) mHeaderView.findViewById(R.id.act_notice_webview_container);
        mWebView = (WebView) mHeaderView.findViewById(R.id.act_notice_webview);
        mWebView.setWebViewClient(new MyWebViewClient(this));
        // Transparent, so the header's own background shows behind the notice body.
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setHorizontalScrollBarEnabled(false);
        mCommentCountText = (TextView) mHeaderView.findViewById(R.id.act_notice_comment_count);
        mCommentEmptyText = (TextView) mHeaderView.findViewById(R.id.act_notice_comment_empty);

        mFooterView = LayoutInflater.from(this).inflate(ralrano.core.R.layout.mps_list_footer, null);
        mFooterView.setVisibility(View.GONE);
        // Header and footer are added before setAdapter and are not selectable; both count as
        // items in onScroll's totalItemCount.
        mListView.addHeaderView(mHeaderView, null, false);
        mListView.addFooterView(mFooterView, null, false);
        mAdapter = new ActionNoticeCommentAdapter(this, mListDatas);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);

        mBackBtn.setOnClickListener(this);
        mFeedbackBtn.setOnClickListener(this);
        mCommentBtn.setOnClickListener(this);
        mCommentCountText.setOnClickListener(this);
        // Shows the zero-count text before the first page arrives.
        setCommentCount(0);
    }

    /**
     * Fills the header from the notice JSON and decides which actions are offered.
     */
    private void showNotice() {
        // The heading falls back from "name" to "title"; with neither, the generic detail title
        // shows and the name line is hidden.
        String name = mNoticeJson.optString("name");
        if (GeneralTools.isEmpty(name) || "null".equals(name)) {
            name = mNoticeJson.optString("title");
        }
        if (GeneralTools.isEmpty(name) || "null".equals(name)) {
            mTitleText.setText(ralrano.core.R.string.task_notice_detail);
            mNameText.setVisibility(View.GONE);
        } else {
            mTitleText.setText(name);
            mNameText.setText(name);
        }

        // "create_time" is used when "start_time" is missing or the text "null".
        String time = mNoticeJson.optString("start_time");
        if (GeneralTools.isEmpty(time) || "null".equals(time)) {
            time = mNoticeJson.optString("create_time");
        }
        mTimeText.setText(GKUtils.getFormatDate(this, time));

        // The body is either the notice's "content" text or, as the publish form sends it, an
        // object holding "content_txt". It may carry <img> tags, so it is shown as HTML.
        String content;
        JSONObject contentObj = mNoticeJson.optJSONObject("content");
        if (contentObj != null) {
            content = contentObj.optString("content_txt");
        } else {
            content = mNoticeJson.optString("content");
        }
        if (GeneralTools.isEmpty(content) || "null".equals(content)) {
            mWebViewContainer.setVisibility(View.GONE);
        } else {
            // HTML ignores plain line breaks, so each "\n" is turned into <br/> to keep the
            // paragraphs.
            content = content.replace("\n", "<br/>");
            mWebView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
            mWebViewContainer.setVisibility(View.VISIBLE);
        }

        // For example, an editable notice with status 2, question type 1, mRatio 0 and no entry in
        // the answered set shows both buttons.
        boolean showFeedback = isActive() && hasFeedbackQuestion() && !isFeedbackSubmitted();
        boolean showComment = isActive();
        mFeedbackBtn.setVisibility(showFeedback ? View.VISIBLE : View.GONE);
        mCommentBtn.setVisibility(showComment ? View.VISIBLE : View.GONE);
        // The bar is hidden only when neither button is offered.
        mBottomLayout.setVisibility(showFeedback || showComment ? View.VISIBLE : View.GONE);
    }

    /**
     * Editable (opened from the task list) and not closed.
     */
    private boolean isActive() {
        return mEditable && mNoticeStatus != STATUS_CLOSED;
    }

    /**
     * Question type 1 is single choice, 2 is fill-in text; anything else asks for no feedback.
     */
    private boolean hasFeedbackQuestion() {
        // Null when the notice JSON could not be parsed.
        if (mNoticeEntity == null) {
            return false;
        }
        int type = mNoticeEntity.getQuestion_type();
        return type == 1 || type == 2;
    }

    private boolean isFeedbackSubmitted() {
        // The answered-notice set is a static set in MPSMainPager keyed by the task id followed by
        // the notice id; mRatio 100 also counts as submitted.
        return mRatio >= 100 || MPSMainPager.mHasSubmitCommentNoticeIds.contains(mTaskId + mNoticeId);
    }

    private void setCommentCount(int count) {
        // Counts of 0 and 1 use the singular text, as in ActionNoticeCommentPager.
        if (count > 1) {
            mCommentCountText.setText(String.format(
                    getString(ralrano.core.R.string.act_notice_midh_feedbacks), count));
        } else {
            mCommentCountText.setText(String.format(
                    getString(ralrano.core.R.string.act_notice_midh_feedback), count));
        }
    }

    /**
     * Loads the first page of comments and replaces the list.
     */
    private void getCommentDatas(boolean showDialog) {
        if (showDialog) {
            mDialog.show();
        }
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Dismissed on every response, shown or not, so a dialog from the first load never
                // stays up.
                mDialog.dismiss();
                if (response != null) {
                    // Only a non-null response marks the comments as loaded; otherwise the next
                    // resume shows the dialog again.
                    mCommentsLoaded = true;
                    setCommentCount(response.optInt("count"));
                    mNextUrl = response.optString("next");
                    // The list is replaced, not appended, so reloading on resume never duplicates
                    // comments.
                    mListDatas.clear();
                    JSONArray jsonArr = response.optJSONArray("results");
                    if (jsonArr != null) {
                        for (int i = 0; i < jsonArr.length(); i++) {
                            mListDatas.add(jsonArr.optJSONObject(i));
                        }
                    }
                    // The empty text shows only when the first page has no comments.
                    mCommentEmptyText.setVisibility(mListDatas.isEmpty() ? View.VISIBLE : View.GONE);
                    mAdapter.notifyDataSetChanged();
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    // An expired or refused token gets its own alert instead of the load-failure
                    // toast, hence the return.
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(ActionNoticePager.this);
                        return;
                    }
                }
                GeneralTools.showToast(ActionNoticePager.this,
                        ralrano.core.R.string.act_notice_midh_getcomment_failed);
            }
        };
        // The first page is always fetched from this fixed address; later pages come only from
        // "next".
        String url = AppConfig.getHost() + "survey/notice/comment/"
                + "?notice=" + mNoticeId + "&task=" + mNoticeTask;
        // Timeout of 180000 ms, three minutes.
        mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
    }

    /**
     * Appends the page at mNextUrl; only called from the idle-scroll check.
     */
    private void loadMoreComments() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    // Stored before the rows are added, so the next idle scroll follows the new
                    // "next".
                    mNextUrl = response.optString("next");
                    JSONArray jsonArr = response.optJSONArray("results");
                    if (jsonArr != null) {
                        for (int i = 0; i < jsonArr.length(); i++) {
                            mListDatas.add(jsonArr.optJSONObject(i));
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }
                // Reset on both success and error, so a later idle scroll can try again.
                mIsLoading = false;
                mFooterView.setVisibility(View.GONE);
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mIsLoading = false;
                mFooterView.setVisibility(View.GONE);
                // Other errors fail silently; the footer is hidden and the user may scroll again.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(ActionNoticePager.this);
                    }
                }
            }
        };
        mRequestHelper.getJSONObject4Get(mNextUrl, 180000, true, success, error);
    }

    /**
     * Reports the notice as done (ratio 100). Without a network the ratio is left to
     * NetStateService, which sends it when the connection is back.
     */
    private void submitRatio() {
        // Without a record id, mRatio stays as it was and the task lists are not refreshed.
        if (GeneralTools.isEmpty(mSubmitRatioId)) {
            return;
        }
        // Copied into a final local so the callbacks keep the id they were sent for.
        final String ratioId = mSubmitRatioId;
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ratio", String.valueOf(100));
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    // From here isFeedbackSubmitted is true and the submitRatio checks stop a
                    // repeat.
                    mRatio = 100;
                    // Drops any copy queued earlier while offline, so NetStateService does not
                    // send it again.
                    NetStateService.removePendingRatio(ratioId);
                    refreshTaskList();
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(ActionNoticePager.this);
                    }
                } else {
                    // No network response means the server was never reached, so the ratio is
                    // queued; other HTTP errors are dropped.
                    NetStateService.putPendingRatio(ratioId, 100);
                }
            }
        };
        // PUT of {"ratio": "100"} to the user task record.
        mRequestHelper.getJSONObject4Put(AppConfig.getHost() + "notification/user-task/" + ratioId + "/",
                params, 180000, true, success, error);
    }

    /**
     * Tells the open task lists that this notice task changed.
     */
    private void refreshTaskList() {
        // Static listener holders; a listener is null when its screen is not registered, and that
        // screen is then skipped.
        OnTaskRefreshListener homeListener = (OnTaskRefreshListener) MPSHomeSearchPager.listeners.getListener();
        if (homeListener != null) {
            homeListener.onTaskRefresh();
        }
        // The single-task listener is told only when a root task id was passed in.
        if (!GeneralTools.isEmpty(mTaskRootId)) {
            OnSingleTaskChangedListener listener = (OnSingleTaskChangedListener) MPSTaskFragment.listeners.getListener();
            if (listener != null) {
                if (mIsFireTask) {
                    // The ratio is already sent, so the task list is only asked to refresh.
                    listener.onSingleTaskConfigChanged(false, false, 100, mTaskRootId);
                } else {
                    // Non-fire tasks let the task list reload that one root task.
                    listener.onSingleTaskChanged(mTaskRootId);
                }
            }
        }
    }

    private void openCommentPager() {
        Intent intent = new Intent(this, ActionNoticeCommentPager.class);
        intent.putExtra("notice_id", mNoticeId);
        // This is mTaskId after the fallback in onCreate, so it matches the key used for the
        // answered set.
        intent.putExtra("notice_task_id", mTaskId);
        intent.putExtra("notice_task", mNoticeTask);
        intent.putExtra("notice_status", mNoticeStatus);
        intent.putExtra("notice_active", mEditable);
        startActivity(intent);
        overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
    }

    @Override
    public void onClick(View v) {
        // A second tap in quick succession is ignored, so one tap cannot open two screens.
        if (GKUtils.isFastDoubleClick()) {
            return;
        }
        if (v == mBackBtn) {
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        } else if (v == mFeedbackBtn) {
            Intent intent = new Intent(this, NoticeSurveyActivity.class);
            // The raw notice JSON is passed on, not a re-serialised entity.
            intent.putExtra("notice_entity", mEntityJson);
            intent.putExtra("notice_result", mNoticeResult);
            intent.putExtra("notice_id", mNoticeId);
            intent.putExtra("notice_task_id", mTaskId);
            startActivityForResult(intent, REQUEST_FEEDBACK);
            overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
        } else if (v == mCommentBtn || v == mCommentCountText) {
            openCommentPager();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK counts; a cancelled survey leaves the feedback button in place.
        if (requestCode == REQUEST_FEEDBACK && resultCode == RESULT_OK) {
            // The feedback is in; the notice task is now done.
            mFeedbackBtn.setVisibility(View.GONE);
            // The bar hides only when the comment button is also gone, as for a notice that is not
            // active.
            if (mCommentBtn.getVisibility() != View.VISIBLE) {
                mBottomLayout.setVisibility(View.GONE);
            }
            if (isActive() && mRatio < 100) {
                submitRatio();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Closes with the same animation as the back button.
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads happen only once scrolling stops with the list end on screen.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mLastItemVisible) {
            // "next" may be JSON null, which optString returns as the text "null".
            boolean hasMore = !GeneralTools.isEmpty(mNextUrl) && !"null".equals(mNextUrl);
            if (hasMore && !mIsLoading) {
                mIsLoading = true;
                mFooterView.setVisibility(View.VISIBLE);
                loadMoreComments();
            } else if (!hasMore) {
                // With no further page the footer stays hidden even when the end is reached.
                mFooterView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // For example, 20 comments plus header and footer give 22 items; with the first visible at
        // 15 and 7 visible, 22 ≥ 22 marks the end as visible.
        mLastItemVisible = totalItemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount;
    }
}
