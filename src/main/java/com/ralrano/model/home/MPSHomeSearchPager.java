package com.ralrano.model.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.HomeSearchListAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.model.news.MPSNewsDetailPager;
import com.ralrano.model.notice.ActionNoticePager;
import com.ralrano.model.zhiliao.MPSSendQuestionPager;
import com.ralrano.model.zhiliao.MPSZhiLiaoDetailPager;
import com.ralrano.modules.NoticeEntityNew;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;
import com.google.gson.Gson;

import ralrano.core.component.MPSWaitDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 全局搜索
 * <p>
 * Searches everything the learner can see with GET {v1}search/?q=&count=20 (+next): Q&A
 * questions ("plane"), notices, news and courses, listed by HomeSearchListAdapter. A tap opens
 * the question, the news article or the notice; course rows open their chapters themselves.
 * When nothing is found the learner is offered to ask the question in the Q&A community.
 * <p>
 * Screens that change a task's progress fire OnTaskRefreshListener through the static
 * {@link #listeners}; the open search then runs again, so the chapter ratios stay current.
 */
public class MPSHomeSearchPager extends BaseActivity implements View.OnClickListener,
        OnTaskRefreshListener, AbsListView.OnScrollListener {

    public static final String TAG = MPSHomeSearchPager.class.getSimpleName();

    /**
     * Shared by every instance of the screen; cleared when one is destroyed.
     */
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnTaskRefreshListener.class);

    private static final int PAGE_COUNT = 20;

    private EditText mSearchInput;
    private TextView mCancelBtn;
    private ListView mListView;
    private View mFooterView;
    private View mEmptyLayout;
    private TextView mAskBtn;

    private HomeSearchListAdapter mAdapter;
    private List<JSONObject> mListDatas = new ArrayList<JSONObject>();

    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;

    /**
     * The text of the last search sent; a task refresh searches it again.
     */
    private String mKeyword;
    private String mNextUrl;
    private boolean mIsLoading;
    private boolean mLastItemVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_home_search_pager);
        listeners.addListener(this);
        initViews();
    }

    private void initViews() {
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });

        mSearchInput = (EditText) findViewById(R.id.home_search_input);
        mCancelBtn = (TextView) findViewById(R.id.home_search_cancel_btn);
        mListView = (ListView) findViewById(R.id.home_search_list);
        mEmptyLayout = findViewById(R.id.home_search_empty_layout);
        mAskBtn = (TextView) findViewById(R.id.home_search_ask_btn);

        mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search key, or Enter on a hardware keyboard, starts the search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    doSearch();
                    return true;
                }
                return false;
            }
        });

        // The footer stays hidden until a next page is being loaded.
        mFooterView = LayoutInflater.from(this).inflate(ralrano.core.R.layout.mps_list_footer, null);
        mFooterView.setVisibility(View.GONE);
        mListView.addFooterView(mFooterView, null, false);
        mAdapter = new HomeSearchListAdapter(this, mListDatas, mRequestHelper);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!GKUtils.isFastDoubleClick()) {
                    Object item = parent.getItemAtPosition(position);
                    if (item instanceof JSONObject) {
                        openItem((JSONObject) item);
                    }
                }
            }
        });

        mCancelBtn.setOnClickListener(this);
        mAskBtn.setOnClickListener(this);
    }

    /**
     * Searches the trimmed input; empty input only shows the hint.
     */
    private void doSearch() {
        String text = mSearchInput.getText().toString().trim();
        if (GeneralTools.isEmpty(text)) {
            GeneralTools.showToast(this, ralrano.core.R.string.home_search_hint2);
            return;
        }
        hideKeyboard();
        mKeyword = text;
        getSearchDatas(true);
    }

    /**
     * Loads the first page for mKeyword and replaces the list.
     */
    private void getSearchDatas(boolean showDialog) {
        if (showDialog) {
            mDialog.show();
        }
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                if (response != null) {
                    mNextUrl = response.optString("next");
                    mListDatas.clear();
                    JSONArray jsonArr = response.optJSONArray("results");
                    if (jsonArr != null) {
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject jsonObj = jsonArr.optJSONObject(i);
                            if (jsonObj != null) {
                                mListDatas.add(jsonObj);
                            }
                        }
                    }
                    mIsLoading = false;
                    mFooterView.setVisibility(View.GONE);
                    mEmptyLayout.setVisibility(mListDatas.isEmpty() ? View.VISIBLE : View.GONE);
                    mAdapter.notifyDataSetChanged();
                    if (!mListDatas.isEmpty()) {
                        mListView.setSelection(0);
                    }
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSHomeSearchPager.this);
                        return;
                    }
                }
                GeneralTools.showToast(MPSHomeSearchPager.this, ralrano.core.R.string.home_search_failed);
            }
        };
        mRequestHelper.getJSONObject4Get(getSearchUrl(mKeyword), 180000, true, success, error);
    }

    private String getSearchUrl(String text) {
        String query = text;
        try {
            // Spaces and non-ASCII text must survive in the q parameter.
            query = URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return AppConfig.getHost() + "search/?q=" + query + "&count=" + PAGE_COUNT;
    }

    /**
     * Appends the page at the server's "next" link; only called from the idle-scroll check.
     */
    private void loadMoreDatas() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    mNextUrl = response.optString("next");
                    JSONArray jsonArr = response.optJSONArray("results");
                    if (jsonArr != null) {
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject jsonObj = jsonArr.optJSONObject(i);
                            if (jsonObj != null) {
                                mListDatas.add(jsonObj);
                            }
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }
                mIsLoading = false;
                mFooterView.setVisibility(View.GONE);
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mIsLoading = false;
                mFooterView.setVisibility(View.GONE);
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSHomeSearchPager.this);
                    }
                }
            }
        };
        mRequestHelper.getJSONObject4Get(mNextUrl, 180000, true, success, error);
    }

    /**
     * Opens a hit by its type. Course rows are not opened as a whole: their chapter lines and
     * outline icon handle their own taps in HomeSearchListAdapter.
     */
    private void openItem(JSONObject item) {
        String type = item.optString("type");
        if ("plane".equals(type)) {
            Intent intent = new Intent(this, MPSZhiLiaoDetailPager.class);
            intent.putExtra(MPSZhiLiaoDetailPager.RECEIVE_ID, item.optInt("id"));
            startActivity(intent);
            overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
        } else if ("news".equals(type)) {
            Intent intent = new Intent(this, MPSNewsDetailPager.class);
            intent.putExtra("news_id", item.optInt("id"));
            intent.putExtra("news_comment_count", item.optInt("comment_num"));
            startActivity(intent);
            overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
        } else if ("notice".equals(type)) {
            openNotice(item);
        }
    }

    /**
     * Fetches the notice under its task, as the task list does, and opens it editable.
     */
    private void openNotice(final JSONObject item) {
        final String noticeId = item.optString("id");
        final String noticeTask = item.optString("task");
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                if (response == null) {
                    return;
                }
                // Parsed only to check that the reply is a notice; the raw JSON is passed on.
                NoticeEntityNew entity = new Gson().fromJson(response.toString(), NoticeEntityNew.class);
                if (entity == null) {
                    GeneralTools.showToast(MPSHomeSearchPager.this, ralrano.core.R.string.learn_record_nodata_tip);
                    return;
                }
                Intent intent = new Intent(MPSHomeSearchPager.this, ActionNoticePager.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("notice_editable", true);
                bundle.putString("notice_entity", response.toString());
                bundle.putString("notice_result", item.optString("notice_result"));
                bundle.putString("notice_id", noticeId);
                bundle.putString("notice_task", noticeTask);
                bundle.putString("notice_submit_ratio_id", item.optString("usertask_id"));
                bundle.putString("task_id", noticeTask);
                bundle.putInt("ratio", item.optInt("ratio"));
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSHomeSearchPager.this);
                        return;
                    } else if (statusCode == 404) {
                        GeneralTools.showToast(MPSHomeSearchPager.this, ralrano.core.R.string.act_notice_has_deleted);
                        return;
                    }
                }
                GeneralTools.showToast(MPSHomeSearchPager.this, ralrano.core.R.string.common_get_data_failed);
            }
        };
        String url = AppConfig.getHost() + "survey/notice/" + noticeId + "/?task=" + noticeTask;
        mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
    }

    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
        }
    }

    @Override
    public void onClick(View v) {
        if (GKUtils.isFastDoubleClick()) {
            return;
        }
        if (v == mCancelBtn) {
            hideKeyboard();
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        } else if (v == mAskBtn) {
            // The searched text becomes the title of the new question.
            Intent intent = new Intent(this, MPSSendQuestionPager.class);
            intent.putExtra("keywords", mKeyword);
            startActivity(intent);
            overridePendingTransition(R.anim.v4_anim_bottom_in_3s, R.anim.v4_anim_zoomout_95p_3s);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    @Override
    protected void onDestroy() {
        // Clears the shared proxy, as the other screens with static listeners do.
        listeners.removeAllListeners();
        super.onDestroy();
    }

    @Override
    public void onTaskRefresh() {
        // A task's progress changed: the last search runs again, quietly.
        if (!GeneralTools.isEmpty(mKeyword)) {
            getSearchDatas(false);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mLastItemVisible) {
            // "next" may be JSON null, which optString returns as the text "null".
            boolean hasMore = !GeneralTools.isEmpty(mNextUrl) && !"null".equals(mNextUrl);
            if (hasMore && !mIsLoading) {
                mIsLoading = true;
                mFooterView.setVisibility(View.VISIBLE);
                loadMoreDatas();
            } else if (!hasMore) {
                mFooterView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        mLastItemVisible = totalItemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount;
    }
}
