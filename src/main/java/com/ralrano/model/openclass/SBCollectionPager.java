/*
 * Shows the signed-in user's collected courses in a pull-to-refresh list, with an edit mode for
 * picking entries and removing them from the collection. On create, a cached entity and a cached
 * raw JSON array fill the list at once if both exist, and a page-1 request then refreshes it; if
 * either is missing, the request runs behind a wait dialog. Reaching the last row follows the
 * server's "next" URL and appends that page. mList and mJsonObjects are kept in step by index: the
 * first feeds the adapter and the selection, and the second supplies the raw JSON handed to the
 * detail screen. mDeleteId maps list indices to course ids for the delete request, and onDestroy
 * writes both lists back to the cache.
 */
package com.ralrano.model.openclass;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.cache.ACache;
import com.ralrano.modules.SBCollectEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import galnotec.core.pulltorefresh.library.PullToRefreshBase;
import galnotec.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 收藏
 */
public class SBCollectionPager extends BaseActivity implements View.OnClickListener {
    /**
     * Passed to AppConfig.getRequestHelper in initViews, so all requests from this screen go
     * through a helper obtained with this tag.
     */
    public final static String TAG = SBCollectionPager.class.getSimpleName();

    /**
     * Both cache keys are built each time the screen is created, from the "ue_id" preference at
     * that moment.
     */
    private final String CACHE_KEY_OBJECT = "course_collection_" + Preferences.getString("ue_id", "");
    /**
     * Despite the names, CACHE_KEY_LIST holds the SBCollectEntity object and CACHE_KEY_OBJECT
     * holds the raw JSON array; getCacheData and cacheCurrentData must keep using each key for the
     * same kind of value.
     */
    private final String CACHE_KEY_LIST = "course_collenction_list_" + Preferences.getString("ue_id", "");

    // 标题栏 返回键
    private ImageView mBackImg;

    //标题栏 编辑 全部 删除
    private TextView mEdit;
    private TextView mAll;
    /**
     * mAll toggles select-all, and mCheck sends the delete request; mCheck's label carries the
     * selected count, e.g. "(3)".
     */
    private TextView mCheck;

    // 列表
    private ListView mCourseList;
    /**
     * Wraps mCourseList; the item click handler treats position 0 as a non-data row, so list
     * position p maps to mList index p - 1.
     */
    private PullToRefreshListView pullToRefreshListView;

    // 底部编辑栏
    private LinearLayout mBottomLayout;


    private MPSWaitDialog mDialog;
    private VolleyRequestHelper mRequestHelper;
    private SBCollectListAdapter mAdapter;
    /**
     * Shown only while a next page is being fetched; it is hidden again once the page arrives or
     * when no next URL remains.
     */
    private LinearLayout mFooterView;
    // 对象封装
    private SBCollectEntity sbCollectEntity;
    // 加载更多URL
    private String mNextUrl;
    //存放json对象
    private List<JSONObject> mJsonObjects = new ArrayList<JSONObject>();
    /**
     * Index i here must describe the same course as index i in mJsonObjects, because clicks read
     * both lists with the same index.
     */
    private List<SBCollectEntity.CollectResults> mList;
    private RelativeLayout mRootView;
    private LinearLayout mEmptyLaout;
    private View mEmptyRootView;
    private ImageView mEmptyViewIcon;
    private TextView mEmptyViewDes;

    private ACache mCache;

    /**
     * Set in onPause when a load was cut short, so that onResume can start it again.
     */
    private boolean mReloadOnResume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sb_collection);
        initViews();
        getCacheData();

    }

    /**
     * Both cached parts are required: with either missing, page 1 is fetched behind the dialog;
     * with both present, the cached rows are shown first and page 1 is then fetched silently.
     */
    private void getCacheData() {
        SBCollectEntity sb = (SBCollectEntity) mCache.getAsObject(CACHE_KEY_LIST);
        JSONArray json = mCache.getAsJSONArray(CACHE_KEY_OBJECT);
        if (sb == null || json == null) {
            getListDatas(true);
        } else {
            dataFormat(sb, json);
            getListDatas(false);
        }
    }

    /**
     * Mirrors the success path of getListDatas but does not clear the lists, since it runs only
     * from onCreate on lists that initViews has just created.
     */
    private void dataFormat(SBCollectEntity sb, JSONArray json) {

        sbCollectEntity = sb;
        mNextUrl = sbCollectEntity.getNext();
        // An empty value and the literal text "null" both mean there is no further page, so the
        // footer stays hidden.
        if (GeneralTools.isEmpty(mNextUrl) || "null".equals(mNextUrl)) {
            mFooterView.setVisibility(View.GONE);
        }
        mList.addAll(sbCollectEntity.getResults());

        // The result count decides between the empty layout and the edit button: with no results
        // there is nothing to edit.
        if (sbCollectEntity.getResults().size() > 0) {
            mEmptyLaout.setVisibility(View.GONE);
            mEdit.setVisibility(View.VISIBLE);
        } else {
            mEmptyLaout.setVisibility(View.VISIBLE);
            mEdit.setVisibility(View.GONE);
        }

        // 退出编辑状态
        mIsEdit = false;
        // Fills mList and resets edit mode before filling mJsonObjects, so any adapter refresh
        // runs on the new rows; notifyDataSetChanged(false) is the adapter's overload also called
        // with false in onClick when edit mode is left.
        mBottomLayout.setVisibility(View.GONE);
        mEdit.setText(ralrano.core.R.string.member_edit_group_title);
        mDeleteId = new SparseArray<Integer>();
        mAdapter.notifyDataSetChanged(false);

        // Copied one element at a time in array order, so entry i lines up with result i of the
        // cached entity.
        if (json.length() > 0) {
            for (int i = 0; i < json.length(); i ++) {
                JSONObject jsonObj = json.optJSONObject(i);
                mJsonObjects.add(jsonObj);
            }
        }

    }

    // 初始化控件
    private void initViews() {
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mCache = ACache.get(this);
        // Cancelling the dialog also cancels the pending request through the helper.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg,
                true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
        mFooterView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.sb_list_footer, null);

        // 根布局, 设置背景
        mRootView = (RelativeLayout) findViewById(R.id.collection_pager_root_view);
        mRootView.setBackgroundResource(R.drawable.ic_v4_theme_default_main_bg);

        // Hidden at start; only onLastItemVisible shows it, and only when a next URL is known.
        mFooterView.setVisibility(View.GONE);

        mEmptyRootView = getLayoutInflater().inflate(R.layout.v4_empty_view, null);
        mEmptyViewIcon = (ImageView) mEmptyRootView.findViewById(R.id.emptyViewIcon);
        mEmptyViewDes = (TextView) mEmptyRootView.findViewById(R.id.emptyViewDes);

        // 标题栏
        mBackImg = (ImageView) findViewById(R.id.img_back_img);
        mEdit = (TextView) findViewById(R.id.tv_edit);
        mAll = (TextView) findViewById(R.id.tv_all);
        mCheck = (TextView) findViewById(R.id.tv_check);

        mBackImg.setOnClickListener(this);
        mEdit.setOnClickListener(this);
        mAll.setOnClickListener(this);
        mCheck.setOnClickListener(this);


        pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.refresh_listview);


        // 设置下拉刷新事件
        pullToRefreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                    // Refreshes the "last updated" label to the current date and time, then
                    // reloads page 1 without the wait dialog, since the pull indicator already
                    // shows progress.
                    @Override
                    public void onRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // 更新刷新时间
                        String label = DateUtils.formatDateTime(
                                SBCollectionPager.this,
                                System.currentTimeMillis(),
                                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL
                        );
                        // 为lable加入新的刷新时间
                        pullToRefreshListView.getLoadingLayoutProxy()
                                .setLastUpdatedLabel(label);
                        // Do work to refresh the list here.
                        getListDatas(false);
                    }
                });

        // 设置上拉加载事件
        pullToRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                //加载更多
                if (!GeneralTools.isEmpty(mNextUrl) && !"null".equals(mNextUrl)) {
                    mFooterView.setVisibility(View.VISIBLE);
                    loadMoreDatas();
                } else {
                    mFooterView.setVisibility(View.GONE);
                }
            }
        });

        // 列表视图
        mCourseList = pullToRefreshListView.getRefreshableView();
        mCourseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Ignores position 0 and anything past the data, such as the footer. Example: with
                // 8 items, positions 1 to 8 map to indices 0 to 7, and position 9 (the footer) is
                // skipped.
                if (position > 0 && position <= mList.size()) {
                    // 如果是编辑状态
                    if (mIsEdit) {
                        // Unchecking drops the index from mDeleteId and clears select-all;
                        // checking stores index to course id, and select-all turns on once every
                        // row is checked, e.g. 8 of 8.
                        if (mList.get(position - 1).getIsCheck()) {
                            mList.get(position - 1).setIsCheck(false);
                            mDeleteId.remove(position - 1);
                            if (mIsSlectAll) {
                                mIsSlectAll = false;
                                mAll.setText(R.string.tab_open_course_choose_all);
                            }
                            if (mDeleteId.size() == 0) {
                                mCheck.setText(R.string.tab_open_course_choose_cancel);
                            } else {
                                mCheck.setText(getString(R.string.tab_open_course_choose_cancel) + "(" + mDeleteId.size() + ")");
                            }
                        } else {
                            mList.get(position - 1).setIsCheck(true);
                            mDeleteId.put(position - 1, mList.get(position - 1).getId());
                            if (mDeleteId.size() == mList.size()) {
                                mIsSlectAll = true;
                                mAll.setText(R.string.tab_open_course_no_chose);
                            }
                            mCheck.setText(getString(R.string.tab_open_course_choose_cancel) + "(" + mDeleteId.size() + ")");
                        }
                        mAdapter.notifyDataSetChanged();
                    } else {//否则进入课程详情
                        Intent intent = new Intent(SBCollectionPager.this, SBCourseDetailPager.class);
                        // The detail screen receives the raw JSON of the tapped course, taken from
                        // mJsonObjects at the same index as mList.
                        intent.putExtra("data", mJsonObjects.get(position - 1).toString());
                        startActivity(intent);
                        overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
                    }
                }
            }
        });


        // 底部编辑栏
        mBottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);

        mEmptyLaout = (LinearLayout) findViewById(R.id.ll_empty);

        // Created before the adapter so the adapter and this activity share one list; later pages
        // and refreshes change this list in place.
        mList = new ArrayList<SBCollectEntity.CollectResults>();

        // The footer is added before setAdapter, the order that older Android versions require for
        // footer views.
        mCourseList.addFooterView(mFooterView);

        mCourseList.setEmptyView(mEmptyRootView);

        mAdapter = new SBCollectListAdapter(this, mList);
        mCourseList.setAdapter(mAdapter);
    }

    @Override
    protected void onPause() {
        // Notes whether a load was under way, then cancels requests in every case; an interrupted
        // load also has its dialog and pull indicator closed so onResume can start cleanly.
        mReloadOnResume = mDialog.isShowing() || pullToRefreshListView.isRefreshing();
        mRequestHelper.cancelRequest();
        if (mReloadOnResume) {
            mDialog.dismiss();
            pullToRefreshListView.onRefreshComplete();
        }
        super.onPause();
    }

    /**
     * Turns the empty view into the network-error state, with the sad icon and the error text.
     */
    private void setFailedEmptyView() {
        mEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_sad);
        mEmptyViewDes.setText(ralrano.core.R.string.task_network_error);
    }


    // 获取课程列表
    private void getListDatas(boolean isShow) {
        // Any dialog already showing is closed first, so a silent refresh never leaves an earlier
        // dialog open.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }

        if (isShow) {
            mDialog.show();
        }

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                GeneralTools.dazhi(response.toString());
                mDialog.dismiss();
                pullToRefreshListView.onRefreshComplete();
                if (response != null) {
                    // The raw "next" value is read first and then replaced by the parsed entity's
                    // value, so the entity decides the next URL.
                    mNextUrl = response.optString("next");
                    // Both lists are cleared together because a page-1 response replaces all rows
                    // loaded so far, extra pages included.
                    mList.clear();
                    mJsonObjects.clear();
                    sbCollectEntity = GeneralTools.convertJsonToObject(response.toString(), SBCollectEntity.class);
                    mNextUrl = sbCollectEntity.getNext();
                    if (GeneralTools.isEmpty(mNextUrl) || "null".equals(mNextUrl)) {
                        mFooterView.setVisibility(View.GONE);
                    }
                    mList.addAll(sbCollectEntity.getResults());

                    if (sbCollectEntity.getResults().size() > 0) {
                        mEmptyLaout.setVisibility(View.GONE);
                        mEdit.setVisibility(View.VISIBLE);
                    } else {
                        mEmptyLaout.setVisibility(View.VISIBLE);
                        mEdit.setVisibility(View.GONE);
                    }

                    // 退出编辑状态
                    mIsEdit = false;
                    mBottomLayout.setVisibility(View.GONE);
                    mEdit.setText(ralrano.core.R.string.member_edit_group_title);
                    mDeleteId = new SparseArray<Integer>();
                    mAdapter.notifyDataSetChanged(false);

                    // The raw "results" array is read from the same response as the parsed entity,
                    // so its order matches mList.
                    JSONArray jsonArr = response.optJSONArray("results");

                    if (jsonArr.length() > 0) {
                        for (int i = 0; i < jsonArr.length(); i ++) {
                            JSONObject jsonObj = jsonArr.optJSONObject(i);
                            mJsonObjects.add(jsonObj);
                        }
                    }



                } else {
                    setFailedEmptyView();
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                setFailedEmptyView();
                pullToRefreshListView.onRefreshComplete();
                // A 401 or 403 reply shows the token-expired alert; other failures only show the
                // network-error empty view.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(SBCollectionPager.this);
                    }
                }
            }
        };

        // Always asks for page 1 with 8 rows; later pages come only from the server's next URL.
        String url = AppConfig.getCustomHost()
                + "course/starbucks/class/box/?page=1&count=8";

        // 3 * 60 * 1000 is 180000 milliseconds; the same value and the true flag are passed in
        // each request on this screen.
        mRequestHelper.getJSONObject4Get(url, 3 * 60 * 1000, true, success, error);


    }

    /**
     * Appends the next page without touching edit mode or mDeleteId, and shows no dialog; only the
     * footer signals progress.
     */
    private void loadMoreDatas() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    sbCollectEntity = GeneralTools.convertJsonToObject(response.toString(), SBCollectEntity.class);
                    mNextUrl = sbCollectEntity.getNext();
                    // The footer is hidden as soon as the page arrives; onLastItemVisible shows it
                    // again if the new next URL allows another load.
                    mFooterView.setVisibility(View.GONE);
                    mList.addAll(sbCollectEntity.getResults());
                    mAdapter.notifyDataSetChanged();
                    JSONArray jsonArr = response.optJSONArray("results");

                    if (jsonArr.length() > 0) {
                        for (int i = 0; i < jsonArr.length(); i ++) {
                            JSONObject jsonObj = jsonArr.optJSONObject(i);
                            mJsonObjects.add(jsonObj);
                        }
                    }
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(SBCollectionPager.this);
                    }

                }
            }
        };

        // mNextUrl is a complete URL taken from the previous response, so no host is prefixed
        // here.
        mRequestHelper.getJSONObject4Get(mNextUrl, 3 * 60 * 1000, true, success, error);


    }
    //选中的id
    private SparseArray<Integer> mDeleteId = new SparseArray<Integer>();
    // 是否是编辑状态
    private boolean mIsEdit = false;

    /**
     * True when every row is checked; it decides whether mAll selects all or clears all, and
     * switches mAll's label to match.
     */
    private boolean mIsSlectAll = false;

    //取消选中课程的收藏
    private void deleteCollect() {
        // On success, the selection and select-all state are reset and page 1 is reloaded behind
        // the dialog; on failure the selection is kept.
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                mIsSlectAll = false;
                mAll.setText(R.string.tab_open_course_choose_all);
                mCheck.setText(R.string.tab_open_course_choose_cancel);
                mDeleteId.clear();
                getListDatas(true);
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(SBCollectionPager.this);
                    }
                }

            }
        };

        String url = AppConfig.getCustomHost() + "course/starbucks/class/record/";
        JSONArray ids = new JSONArray();
        // Course ids are collected in ascending key order. Example: indices 0 and 2 holding ids 15
        // and 40 send {"is_collect":0,"course_ids":[15,40]}.
        for (int i = 0; i < mDeleteId.size(); i ++) {
            int key = mDeleteId.keyAt(i);
            ids.put(mDeleteId.get(key));
        }
        Map<String, Object> params = new HashMap<>();
        params.put("is_collect", 0);
        params.put("course_ids", ids);
        mRequestHelper.getJSONObject4PostWithJsonParam(url, params, 3 * 60 * 1000, true, success, error);

    }

    @Override
    public void onClick(View v) {
        // Dispatches by comparing the clicked view with the four title-bar views.
        if (v == mBackImg) {
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        } else if (v == mEdit) {
            // Entering or leaving edit mode starts a fresh mDeleteId, shows or hides the bottom
            // bar, and switches the edit label.
            if (mIsEdit) {
                mAdapter.notifyDataSetChanged(false);
                mIsEdit = false;
                mBottomLayout.setVisibility(View.GONE);
                mEdit.setText(ralrano.core.R.string.member_edit_group_title);
                mDeleteId = new SparseArray<Integer>();
            } else {
                mAdapter.notifyDataSetChanged(true);
                mIsEdit = true;
                mBottomLayout.setVisibility(View.VISIBLE);
                mEdit.setText(ralrano.core.R.string.register_finish);
                mDeleteId = new SparseArray<Integer>();
            }
        } else if (v == mAll) {
            // Clearing all gives a new empty mDeleteId and unchecks every row, then puts both
            // labels back to their plain text.
            if (mIsSlectAll) {
                mDeleteId = new SparseArray<Integer>();
                for (int i = 0; i < mList.size(); i ++) {
                    mList.get(i).setIsCheck(false);
                    mDeleteId.remove(i);
                }
                mAdapter.notifyDataSetChanged();
                mIsSlectAll = false;
                mAll.setText(R.string.tab_open_course_choose_all);
                mCheck.setText(R.string.tab_open_course_choose_cancel);
            } else {
                // Selecting all maps every index to its course id, so mCheck's count equals the
                // row count, e.g. "(8)" for 8 rows.
                for (int i = 0; i < mList.size(); i ++) {
                    mList.get(i).setIsCheck(true);
                    mDeleteId.put(i, mList.get(i).getId());
                }
                mAdapter.notifyDataSetChanged();
                mIsSlectAll = true;
                mAll.setText(R.string.tab_open_course_no_chose);
                mCheck.setText(getString(R.string.tab_open_course_choose_cancel) + "(" + mDeleteId.size() + ")");
            }
        } else if (v == mCheck) {
            // Deletes only with at least one selection; with none, a toast is shown and no request
            // is sent.
            if (mDeleteId.size() > 0) {
                deleteCollect();
            } else {
                Toast.makeText(this, R.string.tab_open_course_no_course, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before reloading so the next resume does not load again unless
        // onPause sets it.
        if (mReloadOnResume) {
            mReloadOnResume = false;
            getListDatas(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Uses the same exit animation as the back image in the title bar.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    @Override
    protected void onDestroy() {
        // The current rows are written to the cache before the activity is torn down, so the next
        // visit can show them at once.
        cacheCurrentData();
        super.onDestroy();
    }

    private void cacheCurrentData() {
        // Nothing is written when either list is empty, so an empty result leaves any earlier
        // cache entries as they were.
        if (sbCollectEntity == null || mList == null || mJsonObjects == null || mJsonObjects.size() <= 0 || mList.size() <= 0) return;

        // The cached entity takes mList as its results, so it stores every page loaded so far,
        // together with the next URL of the last page parsed.
        sbCollectEntity.getResults().clear();
        sbCollectEntity.setResults(mList);
        mCache.put(CACHE_KEY_LIST, sbCollectEntity);
        // The raw array is rebuilt in mList order, which keeps the index pairing that getCacheData
        // and dataFormat rely on.
        JSONArray array = new JSONArray();
        for (int i = 0; i < mJsonObjects.size(); i ++) {
            array.put(mJsonObjects.get(i));
        }
        mCache.put(CACHE_KEY_OBJECT, array);

    }
}
