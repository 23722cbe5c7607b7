package com.ralrano.model.zhiliao;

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
import com.ralrano.adapters.ZhiliaoSearchListAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 智聊问题搜索
 * <p>
 * Searches the Q&A questions with GET {v2}social/plane/?q=&order=-last_update_time&count=20
 * (+next) and lists them with ZhiliaoSearchListAdapter; a tap opens the question. Once a search
 * has finished the learner may ask the question instead, with the searched text as its title.
 */
public class MPSZhiLiaoSearchPager extends BaseActivity implements View.OnClickListener,
        AbsListView.OnScrollListener {

    public static final String TAG = MPSZhiLiaoSearchPager.class.getSimpleName();

    private EditText mSearchInput;
    private TextView mCancelBtn;
    private ListView mListView;
    private View mEmptyView;
    private View mFooterView;
    private View mAskLayout;
    private TextView mAskBtn;

    private ZhiliaoSearchListAdapter mAdapter;
    private List<JSONObject> mListDatas = new ArrayList<JSONObject>();

    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;

    private String mKeyword;
    private String mNextUrl;
    private boolean mIsLoading;
    private boolean mLastItemVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_zhiliao_search_pager);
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

        mSearchInput = (EditText) findViewById(R.id.zhiliao_search_input);
        mCancelBtn = (TextView) findViewById(R.id.zhiliao_search_cancel_btn);
        mListView = (ListView) findViewById(R.id.zhiliao_search_list);
        mEmptyView = findViewById(R.id.zhiliao_search_empty);
        mAskLayout = findViewById(R.id.zhiliao_search_ask_layout);
        mAskBtn = (TextView) findViewById(R.id.zhiliao_search_ask_btn);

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

        mFooterView = LayoutInflater.from(this).inflate(ralrano.core.R.layout.mps_list_footer, null);
        mFooterView.setVisibility(View.GONE);
        mListView.addFooterView(mFooterView, null, false);
        mAdapter = new ZhiliaoSearchListAdapter(this, mListDatas);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!GKUtils.isFastDoubleClick()) {
                    Object item = parent.getItemAtPosition(position);
                    if (item instanceof JSONObject) {
                        Intent intent = new Intent(MPSZhiLiaoSearchPager.this, MPSZhiLiaoDetailPager.class);
                        intent.putExtra(MPSZhiLiaoDetailPager.RECEIVE_ID, ((JSONObject) item).optInt("id"));
                        startActivity(intent);
                        overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
                    }
                }
            }
        });

        mCancelBtn.setOnClickListener(this);
        mAskBtn.setOnClickListener(this);
    }

    /**
     * Searches the trimmed input; empty input only shows the tip.
     */
    private void doSearch() {
        String text = mSearchInput.getText().toString().trim();
        if (GeneralTools.isEmpty(text)) {
            GeneralTools.showToast(this, ralrano.core.R.string.zhiliao_search_tip);
            return;
        }
        hideKeyboard();
        mKeyword = text;
        getSearchDatas();
    }

    private void getSearchDatas() {
        mDialog.show();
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
                    mEmptyView.setVisibility(mListDatas.isEmpty() ? View.VISIBLE : View.GONE);
                    mAskLayout.setVisibility(View.VISIBLE);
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
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSZhiLiaoSearchPager.this);
                        return;
                    }
                }
                GeneralTools.showToast(MPSZhiLiaoSearchPager.this, ralrano.core.R.string.zhiliao_http_error);
            }
        };
        String query = mKeyword;
        try {
            query = URLEncoder.encode(mKeyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String url = AppConfig.getHostV2() + "social/plane/?q=" + query
                + "&order=-last_update_time&count=20";
        mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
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
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSZhiLiaoSearchPager.this);
                    }
                }
            }
        };
        mRequestHelper.getJSONObject4Get(mNextUrl, 180000, true, success, error);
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
