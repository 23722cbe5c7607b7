/*
 * Shows one survey push: a list header with the survey's name, times, creator and completion
 * percentage, above a pull-to-refresh list of its questions that loads further pages as the last
 * row comes into view. onCreate reads the ids from the intent, builds the header and footer, then
 * requests the task record. Only when that request succeeds does handleNetworkResponse fill the
 * header and start the first question request. Each question page goes through
 * handleSurveyQuesHttpResponse, which replaces or extends mListDatas and stores the next-page link
 * in mNextPageUrl. mIsLoading stops a pull refresh from starting while a load-more request is
 * running.
 */
package com.ralrano.model.admin.history;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.SuperRecordSurveyListAdapter;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.AlertHelper;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;

import galnotec.core.pulltorefresh.library.PullToRefreshBase;
import galnotec.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 查看问卷调查详情 & 问卷答卷情况(Activity)
 * <p>
 * 1.history_back_btn点击事件,返回上一层; history_export_report_btn点击事件,导出报告
 * 2.record_survey_detail_layout点击事件,查看问卷详情
 * 3.问卷题目列表中点击查看更多答案
 */
public class SuperRecordSurveyPager extends SuperHistoryBaseActivity implements View.OnClickListener {
    /* 日志标识 */
    public static final String TAG = SuperRecordSurveyPager.class.getSimpleName();
    /**
     * Head view inside the list header; it shows the name, start time, creator and expiry, and its
     * check-detail action opens the review page.
     */
    private SuperHistoryHeadView mHeadTopView;
    private PullToRefreshListView mPullRefreshView;
    private ImageView mBackBtn;
    private TextView mExportBtn;
    /**
     * Completion text in the list header, filled from the "content" counts of the task record.
     */
    private TextView mDetailPercent;
    private LinearLayout mSurveyDetailBtn;
    /**
     * Footer row of the list, visible only while a next page is being fetched.
     */
    private LinearLayout mFooterView;

    private SuperRecordSurveyListAdapter mListAdapter;
    /**
     * Question rows from every loaded page, in order; a first-page load clears it, a load-more
     * appends to it, and the adapter is notified after each change.
     */
    private List<JSONObject> mListDatas = new ArrayList<JSONObject>();
    /**
     * Link to the next question page, read from the response's "next" field; an empty value or the
     * text "null" means there are no more pages.
     */
    private String mNextPageUrl;

    private View mHeaderView;

    /**
     * Task record id, used for the header request, for export and for the detail page.
     */
    private String mDetailId;
    /**
     * -1 when the intent has no "detail_status"; it is only passed on to the detail page.
     */
    private int mDetailStatus;
    /**
     * Survey and task ids select the question statistics and are passed on to the review and
     * more-answer pages.
     */
    private String mSurveyId;
    private String mSurveyTaskId;
    /**
     * When true, the survey name comes from the intent and the header request uses
     * multi=1&is_plan=0 instead of multi=0&is_plan=1.
     */
    private boolean mIsFromMixed;

    /**
     * Header values are kept so the detail page can be opened with them; they stay null until the
     * task record arrives, except for a name taken from the intent.
     */
    private String mSurveyName;
    private String mSurveyStartTime;
    private String mSurveyCreator;
    private String mSurveyExpireTime;
    /**
     * Set only when a load-more starts and cleared in both of its callbacks.
     */
    private boolean mIsLoading;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_super_history_survey_pager);

        // Must run before any request, because it creates the mRequestHelper and mDialog that the
        // requests below use.
        initHttpRequestHelper();

        mDetailId = getIntent().getStringExtra("detail_id");
        mDetailStatus = getIntent().getIntExtra("detail_status", -1);
        mSurveyId = getIntent().getStringExtra("survey_id");
        mSurveyTaskId = getIntent().getStringExtra("survey_task_id");
        mIsFromMixed = getIntent().getBooleanExtra("from_mixed", false);
        // 从混合任务进入时，使用传入的标题作为问卷名称
        if (mIsFromMixed == true) {
            mSurveyName = getIntent().getStringExtra("mixed_item_title");
        }
        // The header and footer have to exist before initViews adds them to the list view.
        initListHeaderAndFooterView();

        initViews();

        // Loads the task record with the wait dialog; the question list is requested only from its
        // success path.
        getNetworkDatas(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending requests are cancelled when the screen goes, so their callbacks do not touch
        // dialogs or views of a destroyed activity.
        mRequestHelper.cancelRequest();
    }

    @Override
    public void onBackPressed() {
        this.finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    /**
     * 初始化列表header与footer
     **/
    private void initListHeaderAndFooterView() {
        mFooterView = (LinearLayout) getLayoutInflater().inflate(ralrano.core.R.layout.mps_list_footer, null);
        mFooterView.setVisibility(View.GONE);

        mHeaderView = getLayoutInflater().inflate(R.layout.v4_super_history_survey_list_header, null);
        mDetailPercent = (TextView) mHeaderView.findViewById(R.id.record_suervey_detail_percent_tv);
        mSurveyDetailBtn = (LinearLayout) mHeaderView.findViewById(R.id.record_survey_detail_layout);
        mSurveyDetailBtn.setOnClickListener(this);
        mHeadTopView = (SuperHistoryHeadView) mHeaderView.findViewById(R.id.super_history_head_view);
        // Check-detail opens the review page with type code 1 and this survey's id and task id.
        mHeadTopView.setOnCheckDetailDelegate(new SuperHistoryHeadView.OnCheckDetailDelegate() {
            @Override
            public void doCheckDetail() {
                Intent intent = new Intent(SuperRecordSurveyPager.this, SuperRecordReviewPager.class);
                intent.putExtra("reivew_type_code", 1);
                intent.putExtra("survey_review_id", mSurveyId);
                intent.putExtra("survey_review_task_id", mSurveyTaskId);
                startActivity(intent);
                overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            }
        });
    }

    private void initViews() {
        /* 初始化下拉刷新列表 */
        mPullRefreshView = (PullToRefreshListView) findViewById(R.id.record_survey_refresh_list);

        // Header and footer are added before the adapter is set, which ListView requires on older
        // platform versions.
        mPullRefreshView.getRefreshableView().addHeaderView(mHeaderView);
        mPullRefreshView.getRefreshableView().addFooterView(mFooterView);
        // Each question's more-answers link opens a page for that question id within this survey
        // and task.
        mListAdapter = new SuperRecordSurveyListAdapter(this, mListDatas, new SuperRecordSurveyListAdapter.OnMoreAnswerClickListener() {
            @Override
            public void onMoreAnswerClick(String questionId) {
                Intent intent = new Intent(SuperRecordSurveyPager.this, SuperRecordSurveyMoreAnswerPager.class);
                intent.putExtra("task_id", mSurveyTaskId);
                intent.putExtra("survey_id", mSurveyId);
                intent.putExtra("question_id", questionId);
                startActivity(intent);
                overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            }
        });
        mPullRefreshView.setAdapter(mListAdapter);        /* 获取界面元素 */
        mBackBtn = (ImageView) findViewById(R.id.history_back_btn);
        mExportBtn = (TextView) findViewById(R.id.history_export_report_btn);

        /* 设置监听 */
        mBackBtn.setOnClickListener(this);
        mExportBtn.setOnClickListener(this);

        /* 设置下拉刷新与加载更多监听 */
        mPullRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
                // A pull made while a load-more runs is refused, and onRefreshComplete only closes
                // the spinner.
                if (mIsLoading == false) {
                    final String label = DateUtils.formatDateTime(SuperRecordSurveyPager.this, System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                    mPullRefreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                    // A refresh reloads only the first page of questions, without the wait dialog;
                    // the header is not requested again, and on success the list is replaced.
                    getSurveyQuesListDatas(false);
                } else {
                    mPullRefreshView.onRefreshComplete();
                }
            }

        });
        mPullRefreshView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // The flag is set before the request so that repeated last-item callbacks cannot
                // fetch the same page twice.
                if (GeneralTools.isEmpty(mNextPageUrl) || "null".equals(mNextPageUrl)) {
                    mFooterView.setVisibility(View.GONE);
                } else {
                    if (mIsLoading == false) {
                        mIsLoading = true;
                        mFooterView.setVisibility(View.VISIBLE);
                        loadMoreDatas();
                    }
                }
            }
        });
    }

    /**
     * Requests the task record for mDetailId. Any dialog already showing is dismissed first, and
     * it is shown again only when isShowDialog is true.
     */
    private void getNetworkDatas(final boolean isShowDialog) {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }

        if (mDialog != null && isShowDialog) {
            mDialog.show();
        }

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }

                // A null body is handled like a failure and offers a retry.
                if (response == null) {
                    showGetNetworkFailedAlert();
                } else {
                    handleNetworkResponse(response);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }

                // 401 and 403 lead to the token-expired alert with no retry prompt. Any other
                // error, including one with no network response, offers a retry.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(SuperRecordSurveyPager.this);
                        return;
                    }
                }
                showGetNetworkFailedAlert();
            }
        };
        if (mIsFromMixed == false) {
            mRequestHelper.getJSONObject4Get(AppConfig.getHostV3() + "notification/task/new/" + mDetailId
                    + "/?multi=0&is_plan=1", 180000, true, successListener, errorListener);
        } else {
            mRequestHelper.getJSONObject4Get(AppConfig.getHostV3() + "notification/task/new/" + mDetailId
                    + "/?multi=1&is_plan=0", 180000, true, successListener, errorListener);
        }
    }

    /**
     * Positive button dismisses and reruns the whole load with the wait dialog; negative closes
     * this screen with the same exit animation as back.
     */
    private void showGetNetworkFailedAlert() {
        String msg = getString(ralrano.core.R.string.super_history_get_mobiletask_failed);
        AlertHelper.show2BAlert(this, msg, new MPSAlertInterface.PositiveClickListener() {
                    @Override
                    public void onPositiveClick(final Dialog dialog) {
                        dialog.dismiss();
                        getNetworkDatas(true);
                    }
                }, Integer.valueOf(ralrano.core.R.string.act_notice_getcomment_again),
                new MPSAlertInterface.NegativeClickListener() {
                    @Override
                    public void onNegativeClick(final Dialog dialog) {
                        dialog.dismiss();
                        finish();
                        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
                    }
                }, Integer.valueOf(ralrano.core.R.string.dialog_btn_cancel),
                Integer.valueOf(ralrano.core.R.string.dialog_general_title));
    }

    /**
     * Fills the header, then chains the question request. An exception is only printed, so the
     * header may be left partly filled and the question list never requested.
     */
    private void handleNetworkResponse(final JSONObject response) {
        try {
            if (mIsFromMixed == false) {
                // For a mixed task the name taken from the intent is kept.
                mSurveyName = response.optString("name");
            }
            mSurveyStartTime = GKUtils.getFormatDate(this, response.optString("start_time"));
            mSurveyCreator = response.optString("creater");
            mSurveyExpireTime = GKUtils.getFormatDate(this, response.optString("expired_time"));
            mHeadTopView.setHeadViewConfig(SuperHistoryHeadView.TypeConfig.SURVEY, mSurveyName, mSurveyStartTime, mSurveyCreator, mSurveyExpireTime);

            JSONObject contentJson = response.optJSONObject("content");
            if (contentJson != null) {
                final int total = contentJson.optInt("total_user_count");
                final int finish = contentJson.optInt("finish");
                // No finished answers shows "0%" directly, without any division.
                if (finish == 0) {
                    mDetailPercent.setText(getString(ralrano.core.R.string.survey_push_percent, "0%"));
                } else {
                    // Example: finish 37 of total 120 gives 30.83, and the int cast shows "30%";
                    // finish 3 of total 400 gives 0.75, shown as "<1%".
                    float percent = (float) finish / total * 100;
                    if (percent < 1f) {
                        mDetailPercent.setText(getString(ralrano.core.R.string.survey_push_percent, "<1%"));
                    } else {
                        mDetailPercent.setText(getString(ralrano.core.R.string.survey_push_percent, (int) percent + "%"));
                    }
                }
            }
            // Questions load only after the header data has arrived, with the wait dialog shown.
            getSurveyQuesListDatas(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从网络获取问卷题目数据
     *
     * @param isfirst 是否显示等待对话框
     */
    private void getSurveyQuesListDatas(final boolean isfirst) {
        // Requests the first page (fetch_all=0) of question statistics; success replaces the list.
        // Errors only close the dialog and the refresh spinner, with a message only for 401 or
        // 403.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if (isfirst) {
            mDialog.show();
        }
        final Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // Both callbacks close the dialog and the spinner, because this request can come
                // from the first load or from a pull refresh.
                mDialog.dismiss();
                mPullRefreshView.onRefreshComplete();
                if (response != null) {
                    handleSurveyQuesHttpResponse(response, false);
                }
            }
        };
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                mDialog.dismiss();
                mPullRefreshView.onRefreshComplete();

                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(SuperRecordSurveyPager.this);
                    }
                }
            }
        };
        // Uses AppConfig.getHost, whereas the task record comes from getHostV3.
        String httpUrl = AppConfig.getHost() + "statistic/report/content/detail/survey/chart/?fetch_all=0&id="
                + mSurveyId + "&task_id=" + mSurveyTaskId;
        mRequestHelper.getJSONObject4Get(httpUrl, 180000, true, successListener, errorListener);
    }

    /**
     * 加载更多数据
     */
    private void loadMoreDatas() {
        // Fetches mNextPageUrl as given. Both callbacks clear mIsLoading and hide the footer so a
        // later last-item event can load again. Success appends the rows.
        final Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                mIsLoading = false;
                mFooterView.setVisibility(View.GONE);
                if (response != null) {
                    handleSurveyQuesHttpResponse(response, true);
                }
            }
        };
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                mIsLoading = false;
                mFooterView.setVisibility(View.GONE);

                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(SuperRecordSurveyPager.this);
                    }
                }
            }
        };
        mRequestHelper.getJSONObject4Get(mNextPageUrl, 180000, true, successListener, errorListener);
    }

    /**
     * 处理Http返回数据
     *
     * @param response http返回结果
     * @param isMore   是否是更多数据
     */
    private void handleSurveyQuesHttpResponse(final JSONObject response, final boolean isMore) {
        // Nothing changes unless results.questions is an array. Example: a first page of 10 rows
        // fills the list with 10, a load-more brings it to 20, and a later refresh resets it to
        // the first page's rows.
        try {
            JSONObject jsonObj = response.optJSONObject("results");
            if (jsonObj != null) {
                JSONArray jsonArr = jsonObj.optJSONArray("questions");
                if (jsonArr != null) {
                    // Overwritten on every page; a response without "next" gives an empty string,
                    // which stops further load-more.
                    mNextPageUrl = response.optString("next");
                    if (!isMore) {
                        mListDatas.clear();
                    }
                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject json = jsonArr.optJSONObject(i);
                        mListDatas.add(json);
                    }
                    mListAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(final View v) {
        // A tap for which GKUtils.isFastDoubleClick returns true is ignored.
        if (GKUtils.isFastDoubleClick())
            return;

        /* 点击事件判断 */
        if (v == mBackBtn) {
            this.finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        } else if (v == mExportBtn) {
            // Export uses the task record id and the inherited exportReport.
            exportReport(mDetailId);
        } else if (v == mSurveyDetailBtn) {
            Intent intent = new Intent(this, SuperRecordSurveyDetailPager.class);
            intent.putExtra("survey_name", mSurveyName);
            intent.putExtra("survey_starttime", mSurveyStartTime);
            intent.putExtra("survey_creator", mSurveyCreator);
            intent.putExtra("survey_expiretime", mSurveyExpireTime);
            intent.putExtra("detail_id", mDetailId);
            intent.putExtra("detail_status", mDetailStatus);
            startActivity(intent);
            overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
        }
    }

    @Override
    public void initHttpRequestHelper() {
        // The helper is tagged with TAG, and cancelling the wait dialog cancels this screen's
        // pending requests.
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
    }
}
