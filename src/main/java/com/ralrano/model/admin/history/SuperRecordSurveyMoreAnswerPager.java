/*
 * Shows a paged list of answers to one survey question within a task, loaded as JSON from the
 * host's survey result detail endpoint. onCreate reads the task, survey and question ids from the
 * intent, wires up the pull-to-refresh list and then fetches the first page behind a wait dialog.
 * Pulling down reloads page one and replaces the rows, while reaching the last row follows the
 * stored next-page URL and appends to them. Both paths end in dealWithHttpResponse, which fills
 * the list the adapter reads, and mIsLoading stops a refresh from running while a page is being
 * appended. Tapping a row opens a detail screen that receives that row's JSON as text.
 */
package com.ralrano.model.admin.history;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.SuperRecordSurveyMoreAnswerAdapter;
import com.ralrano.app.BaseActivity;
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

public class SuperRecordSurveyMoreAnswerPager extends BaseActivity implements View.OnClickListener{
	public static final String TAG = SuperRecordSurveyMoreAnswerPager.class.getSimpleName();

    /**
     * These ids are pasted into the first-page query string as they are; a missing extra is null
     * and so appears as the text "null" in the URL.
     */
    private String mTaskId;
    private String mSurveyId;
    private String mQuestionId;

    private PullToRefreshListView mPullRefreshView;
    /**
     * This list is shared with the adapter, so it is changed in place and followed by
     * notifyDataSetChanged. Assigning a new list here would leave the adapter showing the old one.
     */
    private List<JSONObject> mListDatas = new ArrayList<JSONObject>();
    private SuperRecordSurveyMoreAnswerAdapter mListAdapter;

    /**
     * True from the start of a next-page load until its success or error callback runs. It blocks
     * a second append and a pull-down refresh during that time.
     */
    private boolean mIsLoading;
    private MPSWaitDialog mDialog;
    private LinearLayout mFooterView;
    private ImageView mTitleLeftBtn;

    private VolleyRequestHelper mRequestHelper;
    /**
     * Holds the "next" field of the latest response that had results. optString gives the text
     * "null" for a JSON null, which is why that text is treated like an empty value meaning no
     * further page.
     */
    private String mNextPageUrl;

    @Override
    protected void onPause() {
    	super.onPause();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Pending requests under this tag are cancelled when the screen is destroyed, so
    	// callbacks do not touch a finished activity.
    	mRequestHelper.cancelRequest();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_super_history_survey_more_answer_pager);
        mTaskId = getIntent().getStringExtra("task_id");
        mSurveyId = getIntent().getStringExtra("survey_id");
        mQuestionId = getIntent().getStringExtra("question_id");
        initViews();
        getListDatas(true);
    }

    private void initViews() {
        // Created before the wait dialog because cancelling the dialog cancels the requests made
        // through this helper.
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });
        mFooterView = (LinearLayout) getLayoutInflater().inflate(ralrano.core.R.layout.mps_list_footer, null);
        mFooterView.setVisibility(View.GONE);

        mTitleLeftBtn = (ImageView) findViewById(R.id.titlebar_left_btn);

        mPullRefreshView = (PullToRefreshListView) findViewById(R.id.record_survey_refresh_list);

        // The footer is added before setAdapter, since older ListView versions accept footers only
        // in that order. Footer rows have no data item.
        mPullRefreshView.getRefreshableView().addFooterView(mFooterView);

        mListAdapter = new SuperRecordSurveyMoreAnswerAdapter(this, mListDatas);

        mPullRefreshView.setAdapter(mListAdapter);
        mTitleLeftBtn.setOnClickListener(this);

        mPullRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Skipped while a next page is loading; the refresh spinner is then stopped.
                if (!mIsLoading) {
                    String label = DateUtils.formatDateTime(SuperRecordSurveyMoreAnswerPager.this, System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    mPullRefreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    getListDatas(false);
                } else {
                    mPullRefreshView.onRefreshComplete();
                }
            }
        });
        mPullRefreshView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// The footer and any non-object entry give null here, so tapping them does
            	// nothing.
            	JSONObject json = (JSONObject) parent.getItemAtPosition(position);
            	if (json == null) {
            		return;
            	}
	            Intent intent = new Intent(SuperRecordSurveyMoreAnswerPager.this, MPSSurveyAnswerDetailPager.class);
		             intent.putExtra("data", json.toString());
		             startActivity(intent);
            }
		});
        mPullRefreshView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // A next page is requested only when a usable URL exists and no append is running.
                // Without a URL the footer is hidden instead.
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
    }

    /**
     * shouldFinish is true only for the first load, which shows the blocking dialog. A pull-down
     * refresh passes false and relies on the list's own spinner. Any dialog still showing is
     * dismissed first so the two cases start from the same state.
     */
    private void getListDatas(boolean shouldFinish) {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if (shouldFinish) {
            mDialog.show();
        }

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                mDialog.dismiss();
                // Both indicators are stopped on success and on error, so neither stays on screen
                // after a response.
                mPullRefreshView.onRefreshComplete();

                Log.v("tbp","more answer:"+jsonObject);
                if (jsonObject != null) {
                    dealWithHttpResponse(jsonObject, false);
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
                mPullRefreshView.onRefreshComplete();
                // networkResponse is null when no HTTP reply arrived, for example on a timeout, so
                // only server status codes can reach the expired-token alert.
                if (error != null && error.networkResponse != null) {
                    int code = error.networkResponse.statusCode;
                    if (code == 401 || code == 403) {// Token 失效
                        LogicUtils.getInstance().showAlertAfterTokenExpired(SuperRecordSurveyMoreAnswerPager.this);
                    }
                }

			}
        };
        String httpUrl = AppConfig.getHost() + "survey/survey_result/detail/?task_id="+mTaskId+"&survey_id="+mSurveyId+"&question_id="+mQuestionId;
        // The timeout is 180000 ms, which is three minutes.
        mRequestHelper.getJSONObject4Get(httpUrl, 180000, true, success, error);
    }

    private void loadMoreDatas() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {

                // The flag is cleared before parsing, so a parse failure cannot leave appends
                // blocked.
                mIsLoading = false;
                mFooterView.setVisibility(View.GONE);

                if (jsonObject != null) {
                    dealWithHttpResponse(jsonObject, true);
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mIsLoading = false;
                mFooterView.setVisibility(View.GONE);
                if (error != null && error.networkResponse != null) {
                    int code = error.networkResponse.statusCode;
                    if (code == 401 || code == 403) {// Token 失效
                        LogicUtils.getInstance().showAlertAfterTokenExpired(SuperRecordSurveyMoreAnswerPager.this);
                    }
                }

			}
        };
        // Each append uses the full URL that the server returned, not one built from the ids.
        mRequestHelper.getJSONObject4Get(mNextPageUrl, 180000, true, success, error);
    }

    /**
     * When "results" is missing, the rows and mNextPageUrl are both left as they were. Otherwise a
     * refresh (isMore false) clears the rows first and an append keeps them. For example, a 10-row
     * first page followed by a 10-row next page gives 20 rows, and a refresh then brings it back
     * to 10.
     */
    private void dealWithHttpResponse(JSONObject object, boolean isMore) {
        try {
            JSONArray jsonArr = object.optJSONArray("results");
            if (jsonArr != null) {
                mNextPageUrl = object.optString("next");
                if (!isMore) {
                    mListDatas.clear();
                }
                for (int i = 0; i < jsonArr.length(); i++) {
                	JSONObject json = jsonArr.optJSONObject(i);
                      mListDatas.add(json);
                }
                mListAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Behaves like the title bar's back button: it finishes the screen and then sets the exit
	 * animation.
	 */
	public void onBackPressed() {
		this.finish();
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
	};

	@Override
	public void onClick(View v) {
		// 快速点击
		if (GKUtils.isFastDoubleClick()) return;
		// Only the title bar's left button is registered with this listener.
		if( v == mTitleLeftBtn ){
            this.finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
		}
	}
}
