/*
 * Implements a search screen that queries a remote API for either members or groups and shows
 * paged JSON results in a list, optionally letting the user pick items and return them. onCreate
 * runs initData, which reads the intent extras and builds the adapter, then initViews and
 * bindViews; the search button builds the first-page URL and calls getNetData. The response stores
 * the server's next link in mNextPageUrl, which the scroll listener later follows to append pages
 * while mIsLoading blocks overlapping loads. In selection mode the Complete button returns the
 * adapter's chosen ids and JSON strings through setResult.
 */
package com.ralrano.model.admin.member;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.SuperUserSearchListAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 *     成员搜索
 *
 *     支持选择模式
 * </p>
 */
public class SuperUserSearchPager extends BaseActivity implements View.OnClickListener, TextWatcher,SuperUserSearchListAdapter.UpdateSelecteStatus {

    /**
     * Passed to AppConfig.getRequestHelper in initData to obtain the request helper this screen
     * uses.
     */
    public static final String TAG = SuperUserSearchPager.class.getSimpleName();

    /**
     * 是否是多选模式
     */
    public static final String SELECTE_MODE = "selecte_mode";
    /**
     * Extra key used both ways: it is read in initData as the preselected ids and written back
     * with the adapter's selected ids when Complete is pressed.
     */
    public static final String SELECTED_IDS = "selected_ids";
    /**
     * Extra key for a list of JSON strings; each is parsed into a JSONObject on entry, and the
     * adapter's selected objects are written back as strings on completion.
     */
    public static final String SELECTED_JSONS = "selected_jsons";

    /** 过滤组id */
    public static final String FILTER_GROUP_ID = "filter_group_id";

    /**
     * 搜索成员
     */
    public static final int SEARCH_TYPE_MEMBER = 1;
    /**
     * 搜索部门/标签
     */
    public static final int SEARCH_TYPE_GROUP = 2;

    /**
     * Sends every search request; the wait dialog's cancel callback calls cancelRequest on it to
     * abort the one in flight.
     */
    private VolleyRequestHelper mRequestHelper;

    private ImageView mTitleLeftBtn;
    private TextView mTitleRightBtn;
    private EditText mInputEdit;
    private ListView mListView;
    private LinearLayout mMoreView;
    private MPSWaitDialog mDialog;

    private TextView mSearchCountTv;
    private TextView mEmptyView;

    /** 更多link */
    private String mNextPageUrl;

    /** 加载数据状态 */
    private boolean mLastItemVisible;
    /**
     * Set true only before a next-page request and reset in both response callbacks, so the scroll
     * listener never starts a second page load while one is pending.
     */
    private boolean mIsLoading ;
    private SuperUserSearchListAdapter<JSONObject> mAdapter;

    /**
     * 底部显示已选数量布局
     */
    private RelativeLayout mCheckBottomLayout;
    /**
     * 显示已选数量
     */
    private TextView mCheckCountTv;
    /**
     * 完成
     */
    private Button mCheckCompleteBtn;

    /**
     * Read from the SELECTE_MODE extra; it decides which adapter constructor is used, whether the
     * bottom count bar shows, and whether a row tap toggles selection or opens a detail screen.
     */
    private boolean isSelectedMode = false;

    /**
     * Replaced with an empty list in initData when the extra is absent, so the selection-mode
     * adapter always receives a list.
     */
    private ArrayList<String> mHistorySelectedIdList;
    private ArrayList<JSONObject> mHistorySelectedJsonList = new ArrayList<JSONObject>();
    /**
     * Holds -1 when the extra is missing; only a value above zero turns on isGroupFilter, so 0 or
     * -1 means no exclusion.
     */
    private int mFilterGroupId;

    /**
     * 是否进行组过滤
     * <p>
     *      对搜索结果中的某个组进行过滤
     * </p>
     */
    private boolean isGroupFilter = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_super_user_member_search_pager);

        // Must run before initViews and bindViews, because bindViews reads isSelectedMode and
        // mAdapter, which are set here.
        initData();
        initViews();
        bindViews();
    }

    private void initData() {
        if(getIntent() != null){
            isSelectedMode = getIntent().getBooleanExtra(SELECTE_MODE,false);
            mHistorySelectedIdList = getIntent().getStringArrayListExtra(SELECTED_IDS);
            ArrayList<String> temp = getIntent().getStringArrayListExtra(SELECTED_JSONS);
            if(temp != null){
                for(int i=0;i<temp.size();i++){
                    try{
                        // A malformed entry is printed and skipped, so this list can end up
                        // shorter than the id list.
                        mHistorySelectedJsonList.add(new JSONObject(temp.get(i)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            if(mHistorySelectedIdList == null){
                mHistorySelectedIdList = new ArrayList<String>();
            }

            // With no extra the default of -1 fails the check below and leaves the filter off.
            mFilterGroupId = getIntent().getIntExtra(FILTER_GROUP_ID,-1);
            if(mFilterGroupId > 0){
                isGroupFilter = true;
            }
        }

        mRequestHelper = AppConfig.getRequestHelper(TAG);

        // The dialog can be cancelled; doing so aborts the pending request, and neither callback
        // then runs to reset mIsLoading.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {

            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
        // Only selection mode hands the history lists to the adapter so earlier picks show as
        // chosen.
        if(!isSelectedMode){
            mAdapter = new SuperUserSearchListAdapter<JSONObject>(this, new ArrayList<JSONObject>(),isSelectedMode);
        }else{
            mAdapter = new SuperUserSearchListAdapter<JSONObject>(this,new ArrayList<JSONObject>(), isSelectedMode, mHistorySelectedIdList, mHistorySelectedJsonList);
        }

        // The search type travels in the intent's flags field: only exactly 1 selects member
        // search, and any other value, including 0 when no flags were set, selects group search.
        int searchType = getIntent().getFlags();
        if(searchType == SEARCH_TYPE_MEMBER){
            mAdapter.setmSearchType(SuperUserSearchListAdapter.SearchType.MEMBER);
        }else{
            mAdapter.setmSearchType(SuperUserSearchListAdapter.SearchType.GROUP);
        }
    }

    private void initViews() {
        mTitleLeftBtn = (ImageView) findViewById(R.id.titlebar_left_btn);
        mTitleRightBtn = (TextView) findViewById(R.id.titlebar_right_btn);
        mInputEdit = (EditText) findViewById(R.id.titlebar_input_edit);
        mSearchCountTv = (TextView) findViewById(R.id.search_count_tv);
        mSearchCountTv.setVisibility(View.GONE);
        mCheckBottomLayout = (RelativeLayout) findViewById(R.id.member_select_result_layout);
        mCheckCompleteBtn = (Button) findViewById(R.id.member_select_complete_btn);
        mCheckCountTv = (TextView) findViewById(R.id.member_select_count_tv);
        mEmptyView = (TextView) findViewById(R.id.empty_tv);
        mEmptyView.setText(ralrano.core.R.string.user_search_empty);
        mEmptyView.setVisibility(View.GONE);
        mListView = (ListView) findViewById(R.id.matrial_list);
        mMoreView = (LinearLayout) getLayoutInflater().inflate(ralrano.core.R.layout.mps_list_footer, null);
        mMoreView.setVisibility(View.GONE);
        // The footer is added before setAdapter at bindViews, which older Android versions require
        // for footers to appear.
        mListView.addFooterView(mMoreView);

    }

    private void bindViews() {
        if(isSelectedMode){
            mCheckBottomLayout.setVisibility(View.VISIBLE);
            // Shows zero at start; later values come from the adapter through updateSelecteSize.
            mCheckCountTv.setText(getString(ralrano.core.R.string.super_user_member_select_count, 0));
        }else{
            mCheckBottomLayout.setVisibility(View.GONE);
        }
        // Registers this activity as the adapter's callback so selection changes update the bottom
        // count text.
        mAdapter.setmUpdateSelecteStatus(this);
        mListView.setAdapter(mAdapter);

        mTitleLeftBtn.setOnClickListener(this);
        mTitleRightBtn.setOnClickListener(this);
        mInputEdit.addTextChangedListener(this);
        mCheckCompleteBtn.setOnClickListener(this);

        // list监听
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if(isSelectedMode){
                    try{
                        // Tapping the footer row returns a null item, so optString throws; the
                        // catch below absorbs it and nothing is selected.
                        JSONObject item = (JSONObject) arg0.getItemAtPosition(arg2);
                        String userId = item.optString("id");
                        mAdapter.clickPosition(userId, item);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    // 点击条目
                    if(mAdapter.getmSearchType() == SuperUserSearchListAdapter.SearchType.GROUP){
                        JSONObject item = (JSONObject) arg0.getItemAtPosition(arg2);
                        Intent to = new Intent(SuperUserSearchPager.this, SuperUserGroupMemberPager.class);
                        // A null item, as from the footer row, is sent as an empty string rather
                        // than skipped.
                        to.putExtra("data", item == null ? "" : item.toString());
                        startActivity(to);
                        overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
                    }else{
                        JSONObject item = (JSONObject) arg0.getItemAtPosition(arg2);
                        Intent to = new Intent(SuperUserSearchPager.this, SuperNewUserMemberDetailPager.class);
                        to.putExtra("data", item == null ? "" : item.toString());
                        startActivity(to);
                        overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
                    }
                }
            }
        });
        // 更多监听
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView arg0, int scrollState) {
                // Paging is checked only when scrolling stops, not on every scroll frame.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (mLastItemVisible) {
                        boolean hasMore = false; // 是否加载更多
                        // The next link counts as absent when empty or the literal text null,
                        // which optString returns for a JSON null value.
                        if (!GeneralTools.isEmpty(mNextPageUrl) && !"null".equals(mNextPageUrl)) {
                            hasMore = true;
                        }
                        if (hasMore && !mIsLoading) {
                            mIsLoading = true;
                            mMoreView.setVisibility(View.VISIBLE);
                            // For example, after a first page whose response has a non-empty next
                            // link, scrolling to the bottom shows the footer and requests that
                            // link with isMore true, appending its rows.
                            getNetData(mNextPageUrl, true);
                        }else if(!mIsLoading){
                            mIsLoading = false;
                            mMoreView.setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The footer counts in totalItemCount; e.g. first visible 10, 5 visible and 15
                // total gives 15 >= 15, so the last row is visible, while an empty list always
                // gives false.
                mLastItemVisible = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount);
            }
        });
    }

    /**
     * 根据搜索url，获取网络数据
     * @param url
     * @param isMore
     */
    private void getNetData(String url, final boolean isMore) {
        // 关闭键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard for both fresh searches and next-page loads.
        imm.hideSoftInputFromWindow(mInputEdit.getWindowToken(), 0);
        // 发请求
        mDialog.show();

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                mIsLoading = false;

                try {
                    if (response != null) {
                        // Overwritten on every successful response, so the scroll listener always
                        // follows the most recent page's link.
                        mNextPageUrl = response.optString("next");
                        int count = response.optInt("count");
                        ArrayList<JSONObject> result = GeneralTools.getResponseList(response,null);
                        // A fresh search passes true to replace the rows; a next-page load passes
                        // false to append them.
                        mAdapter.update(result, isMore?false:true);
                        mSearchCountTv.setVisibility(View.VISIBLE);
                        // Shows the response's count field, not the number of rows loaded so far.
                        mSearchCountTv.setText(String.format(getString(ralrano.core.R.string.user_search_cout), count));
                        // The empty view depends on the rows now in the adapter, so an empty later
                        // page does not hide earlier results.
                        if(mAdapter.getCount() == 0) {
                            mEmptyView.setVisibility(View.VISIBLE);
                        } else {
                            mEmptyView.setVisibility(View.GONE);
                        }
                    } else {
                        // A null body only shows a toast; the list and mNextPageUrl keep their
                        // previous values.
                        Toast.makeText(SuperUserSearchPager.this, ralrano.core.R.string.zhiliao_http_error, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                mIsLoading = false;
                // Only 401 and 403 trigger the expired-token alert; other failures just close the
                // dialog silently.
                if(error != null && error.networkResponse != null){
                    int code = error.networkResponse.statusCode;
                    if(code == 401 || code == 403)
                        LogicUtils.getInstance().showAlertAfterTokenExpired(SuperUserSearchPager.this);
                }
            }
        };

        if(isGroupFilter){
            // Appended to every request, including next links taken from the server's response.
            url = url + "&exclude_group=" + mFilterGroupId;
        }

        // Both callbacks dismiss the dialog and clear mIsLoading before doing anything else.
        mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_bottom_out_3s);
    }

    @Override
    public void onClick(View v) {
        // Clicks arriving too soon after the last one are ignored for every button.
        if(!GKUtils.isFastDoubleClick()){
            if (v == mTitleLeftBtn) {
                onBackPressed();
            } else if(v == mTitleRightBtn){
                // 点击右上角搜索按钮
                // 关闭键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mInputEdit.getWindowToken(), 0);
                // 获取结果
                JSONObject json = new JSONObject();
                try {
                    // Member search sends the keyword wrapped in JSON as the s parameter, e.g. li
                    // becomes {"keyword":"li"} URL-encoded, while group search sends the bare
                    // keyword as q.
                    json.put("keyword", mInputEdit.getText().toString().trim());

                    String url;
                    if(mAdapter.getmSearchType() == SuperUserSearchListAdapter.SearchType.MEMBER){
                        url = AppConfig.getHost() + "user/account/search/?count=15&role=1&org=1&s=" + URLEncoder.encode(json.toString());
                    }else{
                        url = AppConfig.getHostV3() + "user/group/?count=15&q=" + URLEncoder.encode(mInputEdit.getText().toString().trim());
                    }
                    // Passing false makes the response replace any previous results instead of
                    // appending.
                    getNetData(url, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }else if(v == mCheckCompleteBtn) {
                // 完成按钮
                Intent data = new Intent();
                data.putExtra(SELECTED_IDS,mAdapter.getmSelectedItems());
                // JSONObject cannot be put in an intent directly, so each selected item is stored
                // as its string form, matching the parsing done in initData.
                ArrayList<String> temp = new ArrayList<String>();
                for(int i=0;i<mAdapter.getmSelectedJsons().size();i++){
                    temp.add(mAdapter.getmSelectedJsons().get(i).toString());
                }
                data.putExtra(SELECTED_JSONS,temp);
                // The caller receives the ids and JSON strings only through this OK result;
                // leaving by back or the title button sets no result.
                setResult(RESULT_OK,data);
                finish();
            }
        }
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Whitespace-only input counts as empty, so trimming keeps the search button disabled and
        // shown in the inactive colour.
        if(s.toString().trim().length() > 0){
            mTitleRightBtn.setEnabled(true);
            mTitleRightBtn.setTextColor(Color.parseColor("#e70834"));
        }else{
            mTitleRightBtn.setEnabled(false);
            mTitleRightBtn.setTextColor(Color.parseColor("#808080"));
        }
    }

    @Override
    public void updateSelecteSize(int size) {
        // Chooses the group or member wording for the selected count according to the adapter's
        // search type.
        if(mAdapter.getmSearchType() == SuperUserSearchListAdapter.SearchType.GROUP){
            mCheckCountTv.setText(getString(ralrano.core.R.string.super_user_group_select_count,size));
        }else{
            mCheckCountTv.setText(getString(ralrano.core.R.string.super_user_member_select_count,size));
        }

    }
}
