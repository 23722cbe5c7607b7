/*
 * Lets the user search plan-type task records by keyword and open one in a detail screen chosen by
 * its child type. Typing enables the title-bar search button, and tapping it runs searchRecords.
 * That fetches the first page, replaces mListDatas (the list the adapter shows) and stores the
 * server's next-page URL in mNextUrl. When the list is scrolled to its end and comes to rest,
 * loadMoreDatas fetches mNextUrl and appends to the same list; mIsLoading keeps a second page load
 * from starting while one is running. On both paths, items whose child type is applysystem or
 * livecourse are dropped before display.
 */
package com.ralrano.model.admin.history;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.MPSSuperRecordAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuperRecordSearchPager extends BaseActivity implements View.OnClickListener, TextWatcher {

    private static final String TAG = SuperRecordSearchPager.class.getSimpleName();

    private ImageView mTitleLeftBtn;
    private TextView mTitleRightBtn;
    private EditText mInputEdit;
    private TextView mEmptyView;

    /**
     * Backing list shared with mAdapter: searchRecords clears and refills it, loadMoreDatas
     * appends to it, and each is followed by notifyDataSetChanged.
     */
    private List<JSONObject> mListDatas;
    private MPSSuperRecordAdapter mAdapter;
    private ListView mRecordList;

    /**
     * Footer row holding the loading layout. The scroll listener shows it when a next-page request
     * starts, and loadMoreDatas hides it when that request ends.
     */
    private View mMoreView;

    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;

    /**
     * Next-page URL taken from the response's next field. Empty, or the text null, means there are
     * no more pages.
     */
    private String mNextUrl;
    /**
     * True from the moment a next-page request starts until its success or error callback runs, so
     * overlapping page loads are refused.
     */
    private boolean mIsLoading;
    /**
     * Set by onScroll whenever the last row (the footer counts as a row) is on screen, and read
     * when scrolling stops.
     */
    private boolean mLastItemVisible;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.v4_super_history_search_pager);
        initViews();
    }

    protected void initViews() {
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Cancelling the wait dialog cancels the helper's pending request.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });

        mTitleLeftBtn = (ImageView) findViewById(R.id.titlebar_left_btn);
        mTitleRightBtn = (TextView) findViewById(R.id.titlebar_right_btn);
        mInputEdit = (EditText) findViewById(R.id.titlebar_input_edit);
        // The activity watches its own input field so that afterTextChanged can enable or disable
        // the search button.
        mInputEdit.addTextChangedListener(this);
        mEmptyView = (TextView) findViewById(R.id.empty_tv);
        mEmptyView.setText(ralrano.core.R.string.user_search_empty);
        // Hidden until a search returns a page with no displayable records.
        mEmptyView.setVisibility(View.GONE);

        mTitleLeftBtn.setOnClickListener(this);
        mTitleRightBtn.setOnClickListener(this);

        mRecordList = (ListView) findViewById(R.id.matrial_list);

        mMoreView = LayoutInflater.from(this).inflate(ralrano.core.R.layout.mps_list_footer, null);
        mMoreView.setVisibility(View.GONE);
        // Passing false makes the footer non-selectable, so a tap on it never reaches the
        // item-click listener below.
        mRecordList.addFooterView(mMoreView, null, false);

        mListDatas = new ArrayList<>();
        mAdapter = new MPSSuperRecordAdapter(this, mListDatas);
        mRecordList.setAdapter(mAdapter);

        mRecordList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // OnScrollListener.SCROLL_STATE_IDLE：滑动到底部，并且停止了
                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && mLastItemVisible) {
                    // Android's optString can turn a JSON null next value into the text null, so
                    // that string is treated the same as an empty URL.
                    boolean nextUrlState = !GeneralTools.isEmpty(mNextUrl) && !"null".equals(mNextUrl);
                    if (nextUrlState && !mIsLoading) {
                        mIsLoading = true;
                        mMoreView.setVisibility(View.VISIBLE);
                        loadMoreDatas();
                    } else if (!mIsLoading) {
                        // On the last page, with no load running, this resets the flag and hides
                        // the footer.
                        mIsLoading = false;
                        mMoreView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With 20 records plus the footer, totalItemCount is 21, so the flag turns true
                // once firstVisibleItem + visibleItemCount reaches 21, for example 14 + 7.
                mLastItemVisible = ((totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount));
            }
        });

        mRecordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The footer cannot be clicked, so this position maps to a record held in
                // mListDatas.
                JSONObject item = (JSONObject) adapterView.getItemAtPosition(position);
                String detailId = item.optString("id");
                int detailStatus = item.optInt("status");
                // Picks the detail activity from child_type. A non-empty type not listed here
                // leaves intent null and the tap does nothing, while an empty type opens the mixed
                // view.
                String child_type = item.optJSONObject("child_info").optString("child_type");
                Intent intent = null;
                if ("course".equals(child_type)) {
                    intent = new Intent(SuperRecordSearchPager.this, SuperRecordCoursePager.class);
                } else if ("mobiletask".equals(child_type)) {
                    intent = new Intent(SuperRecordSearchPager.this, SuperRecordMobileTaskPager.class);
                } else if ("notice".equals(child_type)) {
                    intent = new Intent(SuperRecordSearchPager.this, SuperRecordNoticePager.class);
                } else if ("survey".equals(child_type)) {
                    intent = new Intent(SuperRecordSearchPager.this, SuperRecordSurveyPager.class);
                    // Surveys and new exams also need the content id from child_info, and surveys
                    // the task id too, besides the detail id and status added below.
                    String surveyId = item.optJSONObject("child_info").optString("child_content_id");
                    String surveyTaskId = item.optJSONObject("child_info").optString("child_task_id");
                    intent.putExtra("survey_id", surveyId);
                    intent.putExtra("survey_task_id", surveyTaskId);
                } else if ("newexam".equals(child_type)) {
                    intent = new Intent(SuperRecordSearchPager.this, SuperRecordExamPager.class);
                    String examId = item.optJSONObject("child_info").optString("child_content_id");
                    intent.putExtra("exam_id", examId);
                } else if ("lightapp".equals(child_type)) {
                    intent = new Intent(SuperRecordSearchPager.this, SuperRecordHtmlPager.class);
                } else if (TextUtils.isEmpty(child_type)) {
                    intent = new Intent(SuperRecordSearchPager.this, SuperRecordMixedPager.class);
                }
                if (intent == null) {
                    return;
                }
                // Every target receives the record's id and status; optInt yields 0 when status is
                // missing.
                intent.putExtra("detail_id", detailId);
                intent.putExtra("detail_status", detailStatus);
                startActivity(intent);
                overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Drops taps that GKUtils.isFastDoubleClick reports as a quick repeat.
        if (GKUtils.isFastDoubleClick()) {
            return;
        }

        if (v == mTitleLeftBtn) {
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        } else if (v == mTitleRightBtn) {
            // afterTextChanged enables the button only for non-blank input, so the trimmed keyword
            // here is normally non-empty.
            searchRecords(mInputEdit.getText().toString().trim());
        }
    }

    private void searchRecords(String keyWords) {
        // Closes the soft keyboard before the blocking wait dialog appears.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mInputEdit.getWindowToken(), 0);

        mDialog.show();

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();

                if (response != null) {
                    JSONArray jsonArr = response.optJSONArray("results");
                    // Stored even when results is missing, so a later scroll to the end pages from
                    // this response's next URL.
                    mNextUrl = response.optString("next");

                    if (jsonArr != null) {
                        // A new search replaces the previous results rather than appending to
                        // them, and does so only when results is present.
                        mListDatas.clear();
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject jsonObj = jsonArr.optJSONObject(i);
                            String child_type = jsonObj.optJSONObject("child_info").optString("child_type");
                            // Records of type applysystem or livecourse are skipped, so a page
                            // holding only those types shows the empty view even though the server
                            // returned items.
                            if (!"applysystem".equals(child_type) && !"livecourse".equals(child_type)) {
                                mListDatas.add(jsonObj);
                            }
                        }

                        if (mListDatas.size() == 0) {
                            mEmptyView.setVisibility(View.VISIBLE);
                        } else {
                            mEmptyView.setVisibility(View.GONE);
                        }

                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();

                // Only 401 and 403 bring up the token-expired prompt. Other failures, including
                // those with no network response, just close the dialog and leave the list as it
                // was.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        // 出现token过期提醒框
                        LogicUtils.getInstance().showAlertAfterTokenExpired(SuperRecordSearchPager.this);
                    }
                }
            }
        };

        try {
            // Encodes the keyword for the query string: a space becomes + and non-ASCII text
            // becomes UTF-8 percent escapes. If encoding fails, the raw keyword is used.
            keyWords = URLEncoder.encode(keyWords, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String s = keyWords.length() == 0 ? "" : keyWords;

        String url = AppConfig.getHostV3() + "notification/task/new/?content_type=plan&order=-start_time&q=" + s;
        mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
    }

    /**
     * Fetches the page at mNextUrl without the wait dialog; the footer made visible by the scroll
     * listener is the only sign of progress.
     */
    private void loadMoreDatas() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    // Updated before parsing, so the next scroll to the end asks for the following
                    // page, or stops when the server returns no next URL.
                    mNextUrl = response.optString("next");
                    JSONArray jsonArr = response.optJSONArray("results");
                    if (jsonArr != null && jsonArr.length() > 0) {
                        // Appends rather than replaces, using the same type filter as the first
                        // page.
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject jsonObj = jsonArr.optJSONObject(i);
                            String child_type = jsonObj.optJSONObject("child_info").optString("child_type");
                            if (!"applysystem".equals(child_type) && !"livecourse".equals(child_type)) {
                                mListDatas.add(jsonObj);
                            }
                        }
                    }

                    mAdapter.notifyDataSetChanged();
                }

                // Reset on both success and error, so a later scroll to the end can retry or
                // continue.
                mIsLoading = false;
                mMoreView.setVisibility(View.GONE);
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mIsLoading = false;
                mMoreView.setVisibility(View.GONE);

                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(SuperRecordSearchPager.this);
                    }
                }
            }
        };
        mRequestHelper.getJSONObject4Get(mNextUrl, 180000, true, success, error);
    }

    @Override
    public void onBackPressed() {
        // Same exit transition as the title-bar back button in onClick.
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Trimmed so that input of only spaces keeps the search button disabled; the button text
        // also switches between its two colours.
        String string = s.toString().trim();
        if (string.length() > 0) {
            mTitleRightBtn.setEnabled(true);
            mTitleRightBtn.setTextColor(Color.parseColor("#e70834"));
        } else {
            mTitleRightBtn.setEnabled(false);
            mTitleRightBtn.setTextColor(Color.parseColor("#808080"));
        }
    }
}
