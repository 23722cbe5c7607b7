/*
 * Shows the questions of a survey or exam review as a numbered list and lets the user pass them on
 * to a push screen. The type code from the launching intent picks the request URL, the JSON shape
 * that is parsed and the hint texts: 1 reads results.questions and 0 reads detail.questions.
 * getListDatas fetches the first page, either with a wait dialog or on pull-to-refresh.
 * loadMoreDatas follows the stored next URL when the last row shows. Both hand the reply to
 * dealWithHttpResponse, which fills mListDatas and mDetailJson before refreshUI redraws. The right
 * title button is enabled only when the list has rows, and it sends mDetailJson as a string to the
 * matching create pager.
 */
package com.ralrano.model.admin.history;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.admin.create.SuperCreateExamPushPager;
import com.ralrano.model.admin.create.SuperCreateSurveyPushPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import galnotec.core.pulltorefresh.library.PullToRefreshBase;
import galnotec.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuperRecordReviewPager extends BaseActivity implements View.OnClickListener {

    public static final String TAG = SuperRecordReviewPager.class.getSimpleName();
    private String mExamReviewId, mSurveyReviewId, mSurveyReviewTaskId;
    private TextView mEmptyTv, mTitleLeftBtn, mTitleRightBtn;
    private LinearLayout mFooterView;
    private PullToRefreshListView mPullRefreshView;
    private RecordReviewListAdapter mListAdapter;
    /**
     * Question texts shown in the list. The adapter wraps this same list, so it is changed in
     * place with clear and add and is never reassigned; notifyDataSetChanged then shows the new
     * rows.
     */
    private List<String> mListDatas = new ArrayList<String>();
    /**
     * Filtered copy of the last reply, built by filterConditionMatchedItems and sent to the push
     * pager. For surveys it collects questions across pages. It stays null until a reply with a
     * questions array arrives.
     */
    private JSONObject mDetailJson;
    private VolleyRequestHelper mRequestHelper;
    /**
     * URL of the next survey page, taken from the reply's next field. An empty value or the text
     * "null" means there are no more pages. Only the survey branch sets it, so exam reviews never
     * page.
     */
    private String mNextPageUrl;
    /**
     * True only while a load-more request is running. It blocks a second load-more and makes
     * pull-to-refresh end at once. The first-page request does not set it.
     */
    private boolean mIsLoading;
    private MPSWaitDialog mDialog;
    /**
     * 1 selects survey handling and 0 selects exam handling; the value is read from the intent,
     * with -1 when the extra is absent.
     */
    private int mReviewTypeCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_super_history_survey_review_pager);
        mReviewTypeCode = getIntent().getIntExtra("reivew_type_code", -1);
        mExamReviewId = getIntent().getStringExtra("exam_review_id");
        mSurveyReviewId = getIntent().getStringExtra("survey_review_id");
        mSurveyReviewTaskId = getIntent().getStringExtra("survey_review_task_id");
        initViews();
        // The first load shows the blocking wait dialog; pull-to-refresh later passes false.
        getListDatas(true);
    }

    private void initViews() {
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Cancelling the wait dialog calls cancelRequest on the helper created just above, so the
        // helper must exist before the dialog can be cancelled.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
        mTitleLeftBtn = (TextView) findViewById(R.id.titlebar_left_btn);
        mTitleRightBtn = (TextView) findViewById(R.id.titlebar_right_btn);

        // 初始化列表 View
        mPullRefreshView = (PullToRefreshListView) findViewById(R.id.record_survey_review_list);
        // Footer row shown only while a next page loads. It is added to the inner ListView and
        // hidden right away.
        mFooterView = (LinearLayout) getLayoutInflater().inflate(ralrano.core.R.layout.mps_list_footer, null);
        mPullRefreshView.getRefreshableView().addFooterView(mFooterView);
        mFooterView.setVisibility(View.GONE);

        mEmptyTv = (TextView) findViewById(R.id.empty_tv);
        mPullRefreshView.setEmptyView(mEmptyTv);
        // Starts hidden; setEmptyHintText sets which hint it carries after each reply.
        mEmptyTv.setVisibility(View.GONE);

        // 初始化事件
        mTitleLeftBtn.setOnClickListener(this);
        mTitleRightBtn.setOnClickListener(this);

        mPullRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // While a load-more is running, the refresh ends at once instead of starting a
                // second request, so two replies cannot both rewrite mListDatas.
                if (!mIsLoading) {
                    String label = DateUtils.formatDateTime(SuperRecordReviewPager.this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    // Update the LastUpdatedLabel
                    mPullRefreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    // Refresh reloads the first page without the dialog. The pull header gives the
                    // feedback, and the listeners in getListDatas close it.
                    getListDatas(false);
                } else {
                    mPullRefreshView.onRefreshComplete();
                }
            }
        });
        mPullRefreshView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            public void onLastItemVisible() {
                // A next URL counts only when it is non-empty and not the literal "null", which
                // optString yields for a JSON null. mIsLoading is set before the request, so
                // repeated last-item events during scrolling start only one load.
                if (!GeneralTools.isEmpty(mNextPageUrl) && !"null".equals(mNextPageUrl)) {
                    if (!mIsLoading) {
                        mIsLoading = true;
                        mFooterView.setVisibility(View.VISIBLE);
                        loadMoreDatas();
                    }
                } else {
                    mFooterView.setVisibility(View.GONE);
                }
            }
        });

        mPullRefreshView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
    }

    private void getListDatas(boolean isShowDialog) {
        // Any dialog still showing is closed first so that show() does not stack on it. With
        // false, no dialog stays up during the refresh.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if (isShowDialog) {
            mDialog.show();
        }

        Response.Listener<JSONObject> respListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The dialog and the pull header are both closed before parsing, whichever of them
                // started the request.
                mDialog.dismiss();
                mPullRefreshView.onRefreshComplete();
                dealWithHttpResponse(response, false);
                // A successful reply, even one with no questions, shows the hint for this review
                // type.
                setEmptyHintText(false);
                refreshUI();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                mPullRefreshView.onRefreshComplete();
                if (error != null && error.networkResponse != null) {
                    int code = error.networkResponse.statusCode;
                    // A 401 or 403 shows the token-expired alert and returns, leaving the list,
                    // the hint and the button as they were.
                    if (code == 401 || code == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(SuperRecordReviewPager.this);
                        return;
                    }
                }
                // Other failures, including a missing network response, show the generic hint.
                // refreshUI still runs, so the push button matches the current list.
                setEmptyHintText(true);
                refreshUI();
            }
        };

        String reqUrl = null;
        // The survey URL carries the review id and the task id as query parameters with
        // fetch_all=0. For example, id 5 and task 9 give host +
        // ".../chart/?fetch_all=0&id=5&task_id=9". The exam URL puts the review id in the path
        // instead.
        if (mReviewTypeCode == 1) { // 问卷调查
            reqUrl = AppConfig.getHost() + "statistic/report/content/detail/survey/chart/" + "?fetch_all=0" + "&id=" + mSurveyReviewId
                    + "&task_id=" + mSurveyReviewTaskId;
        } else if (mReviewTypeCode == 0) { // 考试
            reqUrl = AppConfig.getHost() + "quiz/exam/paper/review/" + mExamReviewId + "/";
        }

        mRequestHelper.getJSONObject4Get(reqUrl, 180000, true, respListener, errorListener);
    }

    private void loadMoreDatas() {
        // Follows mNextPageUrl; the caller has already set mIsLoading and shown the footer.
        Response.Listener<JSONObject> respListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mIsLoading = false;
                mFooterView.setVisibility(View.GONE);
                // Passing true appends this page to mListDatas instead of clearing it.
                dealWithHttpResponse(response, true);
                setEmptyHintText(false);
                refreshUI();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On any failure the footer hides and mIsLoading clears. mNextPageUrl is
                // unchanged, so scrolling to the end again retries the same page.
                mIsLoading = false;
                mFooterView.setVisibility(View.GONE);
                setEmptyHintText(true);
                if (error != null && error.networkResponse != null) {
                    int code = error.networkResponse.statusCode;
                    if (code == 401 || code == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(SuperRecordReviewPager.this);
                        return;
                    }
                }
                setEmptyHintText(true);
                refreshUI();
            }
        };

        mRequestHelper.getJSONObject4Get(mNextPageUrl, 180000, true, respListener, errorListener);
    }

    /**
     * Parses one reply into mListDatas and mDetailJson. With isLoadingMore false it replaces the
     * rows, and with true it appends them. Nothing changes when the expected questions array is
     * absent.
     */
    private void dealWithHttpResponse(JSONObject response, boolean isLoadingMore) {
        try {
            if (mReviewTypeCode == 1) { // 问卷调查
                if (response != null) {
                    JSONObject rsltsObj = response.optJSONObject("results");
                    if (rsltsObj != null) {
                        JSONArray quesArr = rsltsObj.optJSONArray("questions");
                        if (quesArr != null) {
                            // mDetailJson is rebuilt from this response; on a later page the
                            // questions of earlier pages are carried over first, so it holds
                            // all pages like mListDatas.
                            JSONObject pageJson = filterConditionMatchedItems(response);
                            JSONObject pageResults = pageJson.optJSONObject("results");
                            JSONObject prevResults = mDetailJson != null ? mDetailJson.optJSONObject("results") : null;
                            // Questions are merged only for a load-more when earlier survey
                            // questions exist. Example: earlier pages kept 3 questions and this
                            // page keeps 2, so results.questions ends with 5 in page order, while
                            // count and next come from this page.
                            if (isLoadingMore && prevResults != null && pageResults != null
                                    && prevResults.optJSONArray("questions") != null) {
                                JSONArray allQues = prevResults.optJSONArray("questions");
                                JSONArray pageQues = pageResults.optJSONArray("questions");
                                for (int i = 0; pageQues != null && i < pageQues.length(); i++) {
                                    allQues.put(pageQues.opt(i));
                                }
                                pageResults.put("questions", allQues);
                            }
                            mDetailJson = pageJson;
                            // 保存分页链接
                            mNextPageUrl = response.optString("next");
                            if (!isLoadingMore) {
                                mListDatas.clear();
                            }
                            // Only types 1, 2 and 3 are listed, the same filter
                            // filterConditionMatchedItems applies, so the rows line up with
                            // mDetailJson's questions. Example: a page of types 1, 4 and 3 adds
                            // two texts.
                            for (int quesIndex = 0; quesIndex < quesArr.length(); quesIndex++) {
                                JSONObject quesObj = (JSONObject) quesArr.optJSONObject(quesIndex);
                                int quesTypeIndex = quesObj.optInt("question_type");
                                if (quesTypeIndex == 1 || quesTypeIndex == 2 || quesTypeIndex == 3) {
                                    mListDatas.add(quesObj.optString("text"));
                                }
                            }
                        }
                    }
                }
            } else if (mReviewTypeCode == 0) {// 考试
                if (response != null) {
                    JSONObject detailObj = response.optJSONObject("detail");
                    if (detailObj != null) {
                        JSONArray quesArr = detailObj.optJSONArray("questions");
                        if (quesArr != null) {
                            // Exam replies are not paged here. mDetailJson is replaced whole and
                            // mNextPageUrl is left as it was.
                            mDetailJson = filterConditionMatchedItems(response);
                            if (!isLoadingMore) {
                                mListDatas.clear();
                            }
                            for (int quesIndex = 0; quesIndex < quesArr.length(); quesIndex++) {
                                JSONObject quesObj = (JSONObject) quesArr.optJSONObject(quesIndex);
                                int quesTypeIndex = quesObj.optInt("type");
                                // Exam rows keep types 1 and 2 only, and they show the title field
                                // rather than text.
                                if (quesTypeIndex == 1 || quesTypeIndex == 2) {
                                    mListDatas.add(quesObj.optString("title"));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any parse error is printed and ends parsing; rows added before it stay in the list.
            e.printStackTrace();
        }
    }

    /**
     * Enables the push button only when at least one question row exists.
     */
    private boolean isPushButtonEnabled() {
        if (mListDatas == null || mListDatas.size() <= 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Passing true, for a failed request, gives the generic hint. Otherwise the hint names the
     * review type, and an unknown code falls back to the generic one.
     */
    private void setEmptyHintText(boolean isNetworkError) {
        if (isNetworkError) {
            mEmptyTv.setText(ralrano.core.R.string.review_empty_hint);
        } else {
            if (mReviewTypeCode == 1) { // 问卷调查
                mEmptyTv.setText(ralrano.core.R.string.review_survey_empty_hint);
            } else if (mReviewTypeCode == 0) { // 考试
                mEmptyTv.setText(ralrano.core.R.string.review_exam_empty_hint);
            } else {
                mEmptyTv.setText(ralrano.core.R.string.review_empty_hint);
            }
        }
    }

    /**
     * Adapter over mListDatas that numbers rows from 1 using the chapter string format.
     */
    private class RecordReviewListAdapter extends ArrayAdapter<String> {

        public RecordReviewListAdapter(Context context, List<String> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String quesContent = getItem(position);
            ViewHolder holder = null;
            // A new row is inflated once and its two TextViews are cached in a ViewHolder tag;
            // recycled rows reuse that holder.
            if (convertView == null) {
                convertView = View.inflate(SuperRecordReviewPager.this, R.layout.v4_create_survey_sort_list_item, null);
                holder = new ViewHolder();
                holder.itemIndex = (TextView) convertView.findViewById(R.id.item_index);
                holder.itemTitle = (TextView) convertView.findViewById(R.id.item_title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Position 0 shows as 1, so the numbers follow list order, including rows from
            // appended pages.
            holder.itemIndex.setText(getString(ralrano.core.R.string.survey_chapter_text, position + 1));
            holder.itemTitle.setText(quesContent);

            return convertView;
        }

        class ViewHolder {
            TextView itemIndex;
            TextView itemTitle;
        }
    }

    /**
     * Runs after each reply. The adapter is created on the first reply and wraps mListDatas
     * itself, so later replies only need notifyDataSetChanged.
     */
    private void refreshUI() {
        mTitleRightBtn.setEnabled(isPushButtonEnabled());

        if (mListAdapter == null) {
            mListAdapter = new RecordReviewListAdapter(this, mListDatas);
            mPullRefreshView.setAdapter(mListAdapter);
        } else {
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds a new JSON object holding only what the push pagers receive, using the same question
     * filter as the list. For surveys it copies count, next, results.name and the questions of
     * types 1 to 3. On an exception the partly built object is returned.
     */
    private JSONObject filterConditionMatchedItems(JSONObject response) {
        JSONObject rsltObj = new JSONObject();
        try {
            if (mReviewTypeCode == 1) {
                rsltObj.put("count", response.optInt("count"));
                rsltObj.put("next", response.optString("next"));
                JSONObject resultObj = new JSONObject();
                JSONObject baseResult = response.optJSONObject("results");
                resultObj.put("name", baseResult.optString("name"));

                // 处理题目数组
                JSONArray quesArr = new JSONArray();
                JSONArray baseQues = baseResult.optJSONArray("questions");
                if (baseQues != null && baseQues.length() > 0) {
                    for (int i = 0; i < baseQues.length(); i++) {
                        JSONObject ques = baseQues.optJSONObject(i);
                        int questionType = ques.optInt("question_type");
                        if (questionType == 1 || questionType == 2 || questionType == 3) {
                            // Each kept question object is put as it stands, so all its fields
                            // pass through.
                            quesArr.put(ques);
                        }
                    }
                }
                resultObj.put("questions", quesArr);

                rsltObj.put("results", resultObj);
            } else if (mReviewTypeCode == 0) {
                // The exam copy carries a fixed code of 0 and copies the listed detail settings
                // one by one. A missing field becomes 0, false or an empty string through the opt
                // getters.
                rsltObj.put("code", 0);

                JSONObject detailObj = new JSONObject();
                JSONObject baseDetail = response.optJSONObject("detail");
                detailObj.put("id", baseDetail.optInt("id"));
                detailObj.put("max_times", baseDetail.optInt("max_times"));
                detailObj.put("category", baseDetail.optString("category"));
                detailObj.put("show_answer", baseDetail.optBoolean("show_answer"));
                detailObj.put("time_limit", baseDetail.optInt("time_limit"));
                detailObj.put("name", baseDetail.optString("name"));
                detailObj.put("is_controled", baseDetail.optBoolean("is_controled"));
                detailObj.put("fullmark", baseDetail.optInt("fullmark"));
                detailObj.put("type", baseDetail.optInt("type"));
                detailObj.put("passmark", baseDetail.optInt("passmark"));
                detailObj.put("question_number", baseDetail.optInt("question_number"));

                // 处理题目数组
                JSONArray quesArr = new JSONArray();
                JSONArray baseQues = baseDetail.optJSONArray("questions");
                if (baseQues != null && baseQues.length() > 0) {
                    for (int i = 0; i < baseQues.length(); i++) {
                        JSONObject ques = baseQues.optJSONObject(i);
                        int questionType = ques.optInt("type");
                        // Exam questions of types 1 and 2 are kept, matching the rows that
                        // dealWithHttpResponse lists.
                        if (questionType == 1 || questionType == 2) {
                            quesArr.put(ques);
                        }
                    }
                }
                detailObj.put("questions", quesArr);

                rsltObj.put("detail", detailObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rsltObj;
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    @Override
    public void onClick(View v) {
        // Rapid repeated taps are dropped through GKUtils.isFastDoubleClick.
        if (!GKUtils.isFastDoubleClick()) {
            if (v == mTitleLeftBtn) {
                finish();
                overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
            } else if (v == mTitleRightBtn) {
                Intent intent = null;
                if (mReviewTypeCode == 1) { // 问卷调查发布
                    intent = new Intent(this, SuperCreateSurveyPushPager.class);
                } else if (mReviewTypeCode == 0) { // 考试发布
                    intent = new Intent(this, SuperCreateExamPushPager.class);
                }
                // from_review_pager marks where the launch came from. review_root_data is added
                // only after a reply has filled mDetailJson.
                intent.putExtra("from_review_pager", true);
                if (mDetailJson != null) {
                    intent.putExtra("review_root_data", mDetailJson.toString());
                }
                startActivity(intent);
                overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            }
        }
    }
}
