/*
 * Shows the logged-in user's ongoing tasks in a pull-to-refresh expandable list, with a category
 * drop-down above it, paging through the server's "next" links and a per-user disk cache. onCreate
 * inflates the root layout once, onViewCreated builds the views through initViews, shows any
 * cached rows at once and then asks the server for the first page; getTaskDatas replaces the rows,
 * loadMoreDatas appends to them and singleTaskRefresh replaces or removes one row. Every path
 * edits the same mTaskDatas list that the adapter was built over, then calls invalidateList. A
 * group click checks the task's validity and dependencies before it expands the row or opens a
 * detail screen. onResume submits a pending progress value or refreshes the last clicked task, and
 * onDestroy writes the rows back to the cache.
 */
package com.ralrano.model.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.cache.ACache;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnSingleTaskChangedListener;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.model.admin.create.SuperCreateHtmlSeePager;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.model.main.TabActionListener;
import com.ralrano.model.mobiletask.MPSMobileTaskDetailPager;
import com.ralrano.modules.LearnRecordEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.services.NetStateService;
import com.ralrano.utils.AlertHelper;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.JSONDataConverter;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.TaskCategoryView;
import com.ralrano.views.TaskCategoryView.OnItemSelectedListener;
import com.google.gson.Gson;
import com.nineoldandroids.animation.ObjectAnimator;
import com.umeng.socialize.utils.Log;

import galnotec.core.pulltorefresh.library.PullToRefreshBase;
import galnotec.core.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import galnotec.core.pulltorefresh.library.PullToRefreshExpandableListView;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface.PositiveClickListener;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.MPSWaitDialog.OnDialogCancelListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for title clicks, list scrolling, group clicks, pull-to-refresh
 * and the task-change callbacks it gets through the static proxy below.
 */
@SuppressLint("NewApi")
public class MPSTaskFragment extends Fragment implements OnClickListener, OnTaskRefreshListener, OnSingleTaskChangedListener, OnScrollListener,
        OnGroupClickListener, OnRefreshListener<ExpandableListView> {

    /**
     * Also used as the tag when the request helper is fetched in initViews, so the helper's
     * cancelRequest applies to the requests made here.
     */
    public static final String TAG = MPSTaskFragment.class.getSimpleName();
    /**
     * Static, so the proxy is shared by every instance of this fragment; initViews adds this
     * instance, and onDestroy clears every listener on it, not just this one.
     */
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnTaskRefreshListener.class, OnSingleTaskChangedListener.class);
    /**
     * The key is built when the fragment is created, from the "ue_id" preference of the user who
     * is then logged in, so each user's tasks are cached under their own key.
     */
    private final String CACHE_KEY = "gk_task_cache_" + Preferences.getString("ue_id", "");
    /**
     * Static id of the task whose single-row refresh is in flight; singleTaskRefresh sets it, and
     * clears it again when the request ends or when the id is not in the list.
     */
    public static String mRefreshingTaskId = null;

    /**
     * Reopened lazily in cacheTaskDatas and getCacheTaskDatas if it is still null when they run.
     */
    private ACache mCache = null;

    /**
     * Sent as the cat_id query value; the empty default matches the synthetic "all" category that
     * initViews puts first in mCategoryDatas.
     */
    public String currentCategoryId = "";
    /**
     * Set by the drop-down button, getCategoryViewShow and getCategoryViewMiss, and reset when a
     * category is picked; it decides which way the next toggle fades the list and which arrow is
     * shown.
     */
    private boolean mIsShow;// 分类列表弹出开关
    private TaskCategoryView mCategoryView;
    /**
     * Index 0 is always the synthetic "all" entry with an empty id; getCategoryDatas appends the
     * server's categories after it.
     */
    private List<JSONObject> mCategoryDatas;
    /**
     * One JSON object per group row. getTaskDatas clears and refills it, loadMoreDatas appends,
     * and singleTaskRefresh replaces or removes single entries by position.
     */
    private List<JSONObject> mTaskDatas = new ArrayList<JSONObject>();
    /**
     * Ids of rows removed by singleTaskRefresh because they were finished, expired or invalid; the
     * dependency check in onGroupClick skips these ids. In this file entries are only ever added.
     */
    private List<String> mDeleteTaskIds = new ArrayList<String>();
    /**
     * Last group the user clicked; -1 until the first click. It lets a new click collapse the row
     * that was opened before.
     */
    private int mLastClickGroupPos = -1;
    /**
     * This flag and the three fields below come from onSingleTaskConfigChanged, are reset on each
     * group click and are read in onResume. Nothing else here resets them, so they stay in effect
     * for later resumes until the next click.
     */
    private boolean mIsExam;
    private boolean mShouldSubmit;
    private int mSubmitRatio;
    private String mSubmitId;
    /**
     * Set to true at the end of onViewCreated. It keeps initViews from registering with the proxy
     * a second time when the view is rebuilt, and getCategoryViewShow waits for it before it
     * touches the views.
     */
    private boolean mHasStart;
    /**
     * Link to the next page from the last response; an empty value or the literal text "null" both
     * mean there is no further page.
     */
    private String mNextUrl;
    /**
     * Recomputed on every onScroll call and read when scrolling stops.
     */
    private boolean mLastItemVisible;
    /**
     * True while a list request is running. It keeps pull-to-refresh, onTaskRefresh, onResume and
     * the load-more trigger from starting a second list request on top of it.
     */
    private boolean mIsLoading;
    /**
     * Footer row used as the load-more indicator; it is shown only while loadMoreDatas runs.
     */
    private View mMoreView;
    /**
     * Used only for the KOOKO package, so that the first onResume after creation does not load the
     * list again.
     */
    private boolean mIsFirstOnResume = false;

    /**
     * Id of the row last clicked; handleGroupClick uses it to build the status URL, and onResume
     * refreshes this task.
     */
    private String mClickedTaskGroupId;
    /**
     * True when the clicked row has plan_type 10; it is passed to the detail screens and decides
     * whether onResume refreshes anything in the non-KOOKO branch.
     */
    private boolean mIsFireTask;

    private View mEmptyRootView;
    private ImageView mEmptyViewIcon;
    private TextView mEmptyViewDes;
    private PullToRefreshExpandableListView mRefreshExpandListView;
    private ExpandableListView mExpandableList;

    /**
     * Read from the "from_home_all" argument in onCreate.
     */
    private boolean mFromHomeAll;// 第一个pager是全部了

    private RelativeLayout mRootLayout;
    private TextView mTitleDropDownBtn;
    private TextView mTitleRightBtn;
    private ImageView mTitleBackBtn;
    private RelativeLayout mTitleLeftBtn;
    private LinearLayout mContain_layout;

    /**
     * Built once, either over cached rows in onViewCreated or in the first list response, and
     * after that only told to redraw.
     */
    private MPSTaskExpandableListAdapter mListAdapter;
    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;

    /**
     * Stays null unless the host activity is an MPSMainPager; getTotalCountAndUrgentTask reports
     * the task count through it.
     */
    private TabActionListener mTabActionListener;

    /**
     * The cast sits inside a try, so if MPSMainPager does not implement TabActionListener the
     * ClassCastException is caught and the listener stays null.
     */
    @Override
    public void onAttach(Activity activity) {
        try {
            if (activity instanceof MPSMainPager) {
                mTabActionListener = (TabActionListener) ((MPSMainPager) activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated with no parent and kept in a field, so the same root view survives a rebuild of
        // the fragment's view and is returned by every onCreateView call.
        mRootLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.v4_task_content_frame, null);
        // Opens the disk cache here so it is ready before onViewCreated reads the cached rows.
        mCache = ACache.get(getActivity());

        // Arguments are optional; without them mFromHomeAll stays false.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mFromHomeAll = bundle.getBoolean("from_home_all", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The kept root may still be attached to the container of an earlier view; a view that
        // already has a parent cannot be added again, so it is detached first.
        ViewGroup parent = (ViewGroup) mRootLayout.getParent();
        if (parent != null) {
            parent.removeView(mRootLayout);
        }
        return mRootLayout;
    }

    /**
     * initViews must run first, because the cache branch below needs mExpandableList and
     * mRequestHelper.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews();

        // Null means no cached rows or a read error; the list is then loaded with the wait dialog.
        // Otherwise the cached rows are shown at once and refreshed quietly without the dialog.
        JSONArray jsonArr = getCacheTaskDatas();
        if (jsonArr == null) {
            // 如果缓存没有，则走正常流程
            getTaskDatas(currentCategoryId, true);
        } else {
            // 如果缓存有，优先显示缓存，同时加载服务端数据
            for (int i = 0; i < jsonArr.length(); i++) {
                mTaskDatas.add(jsonArr.optJSONObject(i));
            }
            // In this branch the adapter exists before the request, so the response only calls
            // invalidateList.
            mListAdapter = new MPSTaskExpandableListAdapter(getActivity(), mTaskDatas, mRequestHelper);
            mExpandableList.setAdapter(mListAdapter);
            getTaskDatas(currentCategoryId, false);
        }

        // Set only after the first full setup, so the proxy registration in initViews happens once
        // per instance.
        mHasStart = true;
    }

    /**
     * Runs on every onViewCreated and rebuilds views that belong to the old view hierarchy: the
     * category view, the empty view, the list listeners and the footer.
     */
    protected void initViews() {

        // The fragment registers itself once on the shared static proxy so it receives task-refresh and
        // single-task callbacks.
        if (!mHasStart) {
            listeners.addListener(this);
        }

        // The helper comes from AppConfig under this fragment's tag; all requests in this file go
        // through it.
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // The wait dialog is shared by the list load, the task-status check, single-task refresh
        // and the progress submit; each of them dismisses it before showing it again.
        mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true, new OnDialogCancelListener() {
            @Override
            public void onCancel() {
                // Cancelling the wait dialog cancels the requests pending on this helper. Their
                // listeners may then never run, so mIsLoading is cleared here.
                mRequestHelper.cancelRequest();
                mIsLoading = false;
                mRefreshExpandListView.onRefreshComplete();
            }
        });

        mTitleLeftBtn = (RelativeLayout) getView().findViewById(R.id.task_title_left_btn);
        mTitleRightBtn = (TextView) getView().findViewById(R.id.task_title_right_btn);
        // Starts hidden; onClick still handles it, in case it is made visible.
        mTitleRightBtn.setVisibility(View.GONE);
        mTitleBackBtn = (ImageView) getView().findViewById(R.id.task_title_left_back_btn);
        mTitleDropDownBtn = (TextView) getView().findViewById(R.id.task_title_dropdown_btn);
        mContain_layout = (LinearLayout) getView().findViewById(R.id.contain_layout);

        mTitleLeftBtn.setOnClickListener(this);
        mTitleBackBtn.setOnClickListener(this);
        mTitleDropDownBtn.setOnClickListener(this);
        mTitleRightBtn.setOnClickListener(this);

        // Both branches hide the left and back buttons, so mFromHomeAll changes nothing here.
        if (mFromHomeAll) {
            mTitleLeftBtn.setVisibility(View.GONE);
            mTitleBackBtn.setVisibility(View.GONE);
        } else {
            mTitleLeftBtn.setVisibility(View.GONE);
            mTitleBackBtn.setVisibility(View.GONE);
        }
        // Two packages use the core "menu_task" title; all others use this module's "tab_task"
        // title.
        if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE) || AppConfig.getPackage().equals(AppConfig.PORTQHD_PACKAGE)) {
            mTitleDropDownBtn.setText(ralrano.core.R.string.menu_task);
        } else {
            mTitleDropDownBtn.setText(R.string.tab_task);
        }

        // A fresh list with a synthetic first entry whose id is "", so choosing it sends an empty
        // cat_id and loads tasks from every category.
        mCategoryDatas = new ArrayList<JSONObject>();
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("id", "");
            jsonObj.put("name", getString(ralrano.core.R.string.task_all));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mCategoryDatas.add(jsonObj);
        // On a rebuilt view the old category view is taken out of the container before a new one
        // is added, so only one drop-down is shown.
        if (mCategoryView != null) {
            mContain_layout.removeView(mCategoryView);
        }
        // The category view is given the same list object that getCategoryDatas appends to later,
        // so notifyDataSetChanged there shows the new entries.
        mCategoryView = new TaskCategoryView(getActivity(), AppConfig.getHost() + "course/category/?content_type=plan&count=1000",
                mCategoryDatas, mRequestHelper, new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(String id, String name) {
                        // Picking a category closes the drop-down: the title shows the chosen
                        // name, the list fades back from 0.03 to full opacity in 200 ms and the
                        // arrow points down again.
                        mTitleDropDownBtn.setText(name);
                        ObjectAnimator.ofFloat(mRefreshExpandListView, "alpha", 0.03f, 1f).setDuration(200).start();
                        Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_down_white);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());// 设置边界
                        mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);

                        // Open groups are collapsed before the reload, since the row positions
                        // will belong to other tasks afterwards.
                        mIsShow = false;
                        for (int i = 0; i < mTaskDatas.size(); i++) {
                            if (mExpandableList.isGroupExpanded(i)) {
                                mExpandableList.collapseGroup(i);
                            }
                        }
                        // Kept in currentCategoryId so later refreshes, resumes and
                        // pull-to-refresh reload the same category.
                        currentCategoryId = id;
                        getTaskDatas(id, true);
                    }
                });
        mContain_layout.addView(mCategoryView);

        // Asynchronous; the drop-down shows only the "all" entry until the response arrives.
        getCategoryDatas();

        // Made the list's empty view, so its icon and text, set by setSuccessEmptyView or
        // setFailedEmptyView, show only while the adapter has no rows.
        mEmptyRootView = getActivity().getLayoutInflater().inflate(R.layout.v4_empty_view, null);
        mEmptyViewIcon = (ImageView) mEmptyRootView.findViewById(R.id.emptyViewIcon);
        mEmptyViewDes = (TextView) mEmptyRootView.findViewById(R.id.emptyViewDes);
        mRefreshExpandListView = (PullToRefreshExpandableListView) getView().findViewById(R.id.refreshExpandList);
        mExpandableList = mRefreshExpandListView.getRefreshableView();
        // The list view itself is wrapped by the pull-to-refresh container, whose refresh callback
        // comes back to onRefresh.
        mExpandableList.setEmptyView(mEmptyRootView);
        mRefreshExpandListView.setOnRefreshListener(this);
        mExpandableList.setOnScrollListener(this);
        mExpandableList.setOnGroupClickListener(this);

        // The footer of an earlier list is removed before a new one is inflated and added.
        if (mMoreView != null) {
            mExpandableList.removeFooterView(mMoreView);
        }
        mMoreView = LayoutInflater.from(getActivity()).inflate(ralrano.core.R.layout.mps_list_footer, null);
        mMoreView.setVisibility(View.GONE);
        // Added as not selectable, so a tap on the footer does nothing.
        mExpandableList.addFooterView(mMoreView, null, false);
    }

    /**
     * Loads the first page of the given category and replaces every row with it. With showDialog
     * true the wait dialog is shown; the dialog is dismissed first in all cases, so it is never
     * shown twice.
     */
    private void getTaskDatas(final String categoryId, boolean showDialog) {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        if (mDialog != null && showDialog) {
            mDialog.show();
        }

        // Set before the request; both listeners and the dialog's cancel handler clear it.
        mIsLoading = true;
        Listener<JSONObject> success = new Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    mIsLoading = false;
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    // Loading state and the pull spinner are reset before the isAdded check, so a
                    // response that arrives after the fragment is detached still ends the refresh
                    // state.
                    mRefreshExpandListView.onRefreshComplete();

                    // Past this point the code uses the fragment's activity and views, so a
                    // response for a detached fragment stops here.
                    if (!isAdded()) {
                        return;
                    }
                    // A null result from the converter is treated as a failure; the old rows are
                    // then kept and only the empty view is changed to its error form.
                    JSONObject jsonObj = JSONDataConverter.convertTaskAndHistoryJson(response);
                    mRefreshExpandListView.onRefreshComplete();
                    if (jsonObj != null) {
                        // Stored for loadMoreDatas; the scroll handler only uses it when it is
                        // non-empty and not "null".
                        mNextUrl = jsonObj.optString("next");
                        if (!GeneralTools.isEmpty(mNextUrl) && !"null".equals(mNextUrl)) {
                            mMoreView.setVisibility(View.GONE);
                        }
                        // The old rows are cleared only once a usable response is in hand.
                        mTaskDatas.clear();
                        int count = jsonObj.optInt("count");
                        // A count of 0 leaves the list empty and picks the smiling empty view; any
                        // other count adds the "results" array, and a missing array also leaves
                        // the list empty.
                        if (count == 0) {
                            setSuccessEmptyView();
                        } else {
                            JSONArray jsonArr = jsonObj.optJSONArray("results");
                            if (jsonArr != null) {
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    mTaskDatas.add(jsonArr.optJSONObject(i));
                                }
                            }
                        }
                    } else {
                        // Setting mNextUrl to "" stops further paging until the next successful
                        // load.
                        mNextUrl = "";
                        mMoreView.setVisibility(View.GONE);
                        setFailedEmptyView();
                    }

                    // The first response builds the adapter over mTaskDatas; later responses only
                    // ask it to redraw.
                    if (mListAdapter == null) {
                        mListAdapter = new MPSTaskExpandableListAdapter(getActivity(), mTaskDatas, mRequestHelper);
                        mExpandableList.setAdapter(mListAdapter);
                    } else {
                        mListAdapter.invalidateList();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // On failure the current rows stay; the error empty view appears only if the list is
        // empty. A 401 or 403 status also shows the token-expired alert.
        ErrorListener error = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    mIsLoading = false;
                    mRefreshExpandListView.onRefreshComplete();
                    if (!isAdded()) {
                        return;
                    }
                    // Changes only the empty view's text and icon, which are visible only when
                    // there are no rows.
                    setFailedEmptyView();
                    if (mListAdapter == null) {
                        mListAdapter = new MPSTaskExpandableListAdapter(getActivity(), mTaskDatas, mRequestHelper);
                        mExpandableList.setAdapter(mListAdapter);
                    } else {
                        mListAdapter.invalidateList();
                    }
                    // Volley errors without a network response, such as timeouts, carry no status
                    // code, so only the empty view is updated for them.
                    if (error != null) {
                        NetworkResponse response = error.networkResponse;
                        if (response != null) {
                            int statusCode = error.networkResponse.statusCode;
                            if (statusCode == 401 || statusCode == 403) {
                                LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // The HOMEINNS package uses its own host and path; all others use the v2 host. count=6
        // asks for six rows per page.
        String url;
        if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
            url = AppConfig.getCustomHost()
                    + "notification/homeinns/learner/usertask/ongoing-plan/?count=6&cat_id="
                    + categoryId;
        } else {
            url = AppConfig.getHostV2()
                    + "notification/learner/usertask/ongoing-plan/?count=6&cat_id="
                    + categoryId;
        }
        // A newer list request does not cancel one that is already running, so the mIsLoading
        // checks in the callers are what keep the loads from overlapping.
        mRequestHelper.getJSONObject4Get(url, 3 * 60 * 1000, true,
                success, error);
    }

    /**
     * 加载更多
     */
    private void loadMoreDatas() {
        // Fetches mNextUrl and appends its rows. It is only called from onScrollStateChanged,
        // which sets mIsLoading and shows the footer first; this success listener clears both at
        // its end.
        Listener<JSONObject> success = new Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The same converter as the first page is used, so paged rows have the same
                    // shape as the first ones.
                    JSONObject jsonObj = JSONDataConverter.convertTaskAndHistoryJson(response);
                    if (jsonObj != null) {
                        mNextUrl = jsonObj.optString("next");
                        if (!GeneralTools.isEmpty(mNextUrl) && !"null".equals(mNextUrl)) {
                            mMoreView.setVisibility(View.GONE);
                        }
                        JSONArray jsonArr = jsonObj.optJSONArray("results");
                        if (jsonArr != null) {
                            for (int i = 0; i < jsonArr.length(); i++) {
                                mTaskDatas.add(jsonArr.optJSONObject(i));
                            }
                            // Redraws only when a results array came back; an empty page changes
                            // nothing but mNextUrl.
                            mListAdapter.invalidateList();
                        }
                    } else {
                        mMoreView.setVisibility(View.GONE);
                        mNextUrl = "";
                    }
                    // Cleared here rather than at the start so the scroll handler cannot start
                    // another page while these rows are being added.
                    mIsLoading = false;
                    mMoreView.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // On failure the next link is kept, so scrolling to the end again retries the same page.
        ErrorListener error = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mIsLoading = false;
                mMoreView.setVisibility(View.GONE);
                if (error != null) {
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        int statusCode = error.networkResponse.statusCode;
                        if (statusCode == 401 || statusCode == 403) {
                            LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                        }
                    }
                }
            }
        };

        // mNextUrl is the absolute link returned by the server, so no host is added here.
        mRequestHelper.getJSONObject4Get(mNextUrl, 3 * 60 * 1000, true,
                success, error);
    }

    /**
     * Loads every plan category in a single request (count=1000) and appends it after the "all"
     * entry. For each category that has a "children" array, a synthetic first child is inserted
     * that copies the parent's id, type, parent and content_type and is named "all". Example: a
     * category with id 5 and children A and B ends up with the children [all(5), A, B], so picking
     * the first child filters by the parent's id 5.
     */
    private void getCategoryDatas() {
        Listener<JSONObject> success = new Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    JSONArray jsonArr = response.optJSONArray("results");
                    if (jsonArr != null) {
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject jsonObj = jsonArr.optJSONObject(i);
                            if (jsonObj != null) {
                                // Categories without a children array are appended unchanged.
                                JSONArray childrenArray = jsonObj.optJSONArray("children");
                                if (childrenArray != null) {
                                    JSONObject allJsonObject = new JSONObject();
                                    try {
                                        allJsonObject.put("id", jsonObj.optInt("id"));
                                        allJsonObject.put("type", jsonObj.optInt("type"));
                                        allJsonObject.put("parent", jsonObj.optInt("parent"));
                                        allJsonObject.put("content_type", jsonObj.optInt("content_type"));
                                        // The name needs a Context; if the fragment is no longer
                                        // attached the synthetic child keeps its ids but gets no
                                        // name.
                                        if (isAdded()) {
                                            allJsonObject.put("name", getActivity().getString(ralrano.core.R.string.task_all));
                                        }
                                        JSONArray newChildrenArray = new JSONArray();
                                        newChildrenArray.put(allJsonObject);
                                        for (int j = 0; j < childrenArray.length(); j++) {
                                            newChildrenArray.put(childrenArray.get(j));
                                        }
                                        jsonObj.put("children", newChildrenArray);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Appended in server order after the entries already in the list.
                            mCategoryDatas.add(jsonObj);
                        }
                        // Tells the category view to redraw once, after the whole array has been
                        // added.
                        mCategoryView.notifyDataSetChanged();
                    }
                }
            }
        };

        // A failure leaves the drop-down with only its "all" entry; only 401 and 403 produce the
        // token-expired alert.
        ErrorListener error = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        int statusCode = error.networkResponse.statusCode;
                        if (statusCode == 401 || statusCode == 403) {
                            LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                        }
                    }
                }
            }
        };

        // The same URL is given to TaskCategoryView in initViews.
        String url = AppConfig.getHost() + "course/category/?content_type=plan&count=1000";
        mRequestHelper.getJSONObject4Get(url, 3 * 60 * 1000, true, success,
                error);
    }

    /**
     * Used when the server reports zero tasks.
     */
    private void setSuccessEmptyView() {
        mEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_smile);
        mEmptyViewDes.setText(ralrano.core.R.string.task_empty);
    }

    /**
     * Used when the response cannot be converted or the request fails.
     */
    private void setFailedEmptyView() {
        mEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_sad);
        mEmptyViewDes.setText(ralrano.core.R.string.task_network_error);
    }

    /**
     * Loading is triggered only when scrolling stops, not on each scroll event, so one fling
     * starts at most one page request.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_IDLE:
                // Nothing happens unless the last row was visible at the latest onScroll.
                if (mLastItemVisible) {
                    // A page is requested only if a real next link exists and no other list load
                    // is running; mIsLoading is set here, before the request, so an idle event in
                    // between cannot start a second one.
                    if (!GeneralTools.isEmpty(mNextUrl) && !"null".equals(mNextUrl) && !mIsLoading) {
                        mIsLoading = true;
                        mMoreView.setVisibility(View.VISIBLE);
                        loadMoreDatas();
                    } else if (!mIsLoading) {
                        mIsLoading = false;
                        mMoreView.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True when the last visible position reaches the end. Example: firstVisibleItem 10 and
        // visibleItemCount 5 with totalItemCount 15 gives 15 >= 15, so true; with totalItemCount
        // 16 it is false.
        mLastItemVisible = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount);
    }

    /**
     * Always returns true, so the list never expands or collapses a group by itself; this method
     * does it by hand once the row has passed the validity and dependency checks.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, final View v, final int groupPosition, long id) {
        try {
            // The config from an earlier task is cleared, so onResume only acts on config sent
            // after this click.
            mIsExam = false;
            mShouldSubmit = false;
            mSubmitRatio = 0;
            mSubmitId = null;
            Log.v("tbp", "lightapp shareable:" + mTaskDatas.get(groupPosition));
            // An invalid task shows an alert and is neither expanded nor opened.
            boolean invalid = mTaskDatas.get(groupPosition).optBoolean("invalid");
            if (invalid) {
                showAlertDialog(ralrano.core.R.string.task_has_invalid);
            } else {// 有依赖任务

                // Each dependency is checked in order; the first one that blocks shows its message
                // and ends the click.
                JSONArray depends = mTaskDatas.get(groupPosition).optJSONArray("depends");
                if (depends != null && depends.length() > 0) {
                    String title = mTaskDatas.get(groupPosition).optString("title");
                    for (int i = 0; i < depends.length(); i++) {
                        JSONObject depend = depends.optJSONObject(i);
                        String dependId = depend.optString("root_usertask_id");
                        String type = depend.optString("type");
                        String name = depend.optString("name");
                        int status = depend.optInt("status");// 0表示未开始 3表示过期 4表示失效
                        // Dependencies whose row was already removed here as finished or expired
                        // are treated as satisfied.
                        if (mDeleteTaskIds.contains(dependId)) {
                            continue;
                        }
                        // Status 3 means expired, and such a dependency does not block; status 4
                        // means invalid, and it blocks with a message that names the task, the
                        // dependency's type label and its name.
                        if (status == 3) {// 过期无需弹框
                            continue;
                        } else if (status == 4) {// 失效需要弹框
                            showAlertDialog(String.format(getString(ralrano.core.R.string.task_do_depend_title1), title, getTipType(type), name));
                            return true;
                        } else {
                            // The dependency row is found by matching its root_usertask_id against
                            // each row's "id", leaving out the clicked row itself.
                            final int position = getPositionFromSectionId(dependId, groupPosition);
                            if (position == -1) { // 本地列表中找不到依赖的任务
                                showAlertDialog(String.format(getString(ralrano.core.R.string.task_do_depend_title3), title, getTipType(type), name));
                                return true;
                            } else {
                                // The progress is found by matching the dependency id against the
                                // content ids inside the rows, not the row id. If no content
                                // matches, the ratio is 0, which is below 100, so the dialog is
                                // shown.
                                int currentRatio = getTaskRatioFromSectionId(dependId);
                                if (currentRatio < 100) {
                                    String message = String.format(getString(ralrano.core.R.string.task_do_depend_title2), title, getTipType(type),
                                            name);
                                    MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(getActivity());
                                    builder.setTitle(ralrano.core.R.string.dialog_general_title);
                                    builder.setMessage(message);
                                    // Confirming collapses every group and opens the dependency's
                                    // row, so the user can start there.
                                    builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new PositiveClickListener() {
                                        @Override
                                        public void onPositiveClick(Dialog dialog) {
                                            dialog.dismiss();

                                            for (int i = 0; i < mTaskDatas.size(); i++) {
                                                mExpandableList.collapseGroup(i);
                                            }

                                            // expandGroup(int, boolean) exists only from API level
                                            // 14; on older versions the one-argument form is used
                                            // and setSelection scrolls the row into view instead
                                            // of animating.
                                            if (Build.VERSION.SDK_INT > 14) {
                                                mExpandableList.expandGroup(position, true);
                                            } else {
                                                mExpandableList.expandGroup(position);
                                                mExpandableList.setSelection(position);
                                            }
                                        }
                                    });
                                    builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
                                    builder.create().show();
                                    return true;
                                }
                            }
                        }
                    }
                }

                // Stored for handleGroupClick and for the single-task refresh in onResume after
                // the user returns.
                mClickedTaskGroupId = mTaskDatas.get(groupPosition).optString("id");
                // plan_type 10 marks the task as a fire task, which shows the delayed removal
                // effect in singleTaskRefresh.
                mIsFireTask = mTaskDatas.get(groupPosition).optInt("plan_type") == 10 ? true : false;

                // The kind of task comes from the first content item. A row without a content
                // array throws here; the catch at the end then swallows it and the click does
                // nothing.
                String taskType = mTaskDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optString("type");
                if ("mobiletask".equals(taskType)) {
                    handleGroupClick("mobiletask", groupPosition);
                    return true;
                } else if ("lightapp".equals(taskType)) {
                    handleGroupClick("lightapp", groupPosition);
                    return true;
                }

                // Other rows toggle in place: a click on an open row closes it, otherwise the row
                // opened before is closed and this one is opened.
                if (mExpandableList.isGroupExpanded(groupPosition)) {
                    mExpandableList.collapseGroup(groupPosition);
                } else {
                    // When the same row is clicked again after it was closed, there is nothing
                    // else to collapse.
                    if (mLastClickGroupPos != groupPosition) {
                        if (mExpandableList.isGroupExpanded(mLastClickGroupPos)) {
                            mExpandableList.collapseGroup(mLastClickGroupPos);
                        }
                    }
                    if (Build.VERSION.SDK_INT > 14) {
                        mExpandableList.expandGroup(groupPosition, true);
                    } else {
                        mExpandableList.expandGroup(groupPosition);
                        mExpandableList.setSelection(groupPosition);
                    }
                }
                mLastClickGroupPos = groupPosition;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after every path, including caught exceptions, so the click never falls through
        // to the default handling.
        return true;
    }

    /**
     * Checks the task's current status on the server before the detail screen is opened. Status 4
     * reloads the list and shows a toast instead of opening.
     */
    private void handleGroupClick(final String taskType, final int groupPosition) {
        // Dismissed first so the dialog is never shown twice.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        if (mDialog != null) {
            mDialog.show();
        }

        // Any status other than 4, or an empty response, opens the task.
        Listener<JSONObject> success = new Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                // The list reload also shows a toast telling the user the task has expired.
                if (response != null && response.optInt("status") == 4) {
                    onTaskRefresh();
                    GeneralTools.showToast(getActivity(), ralrano.core.R.string.test_task_expired);
                } else {
                    openGroupTask(taskType, groupPosition);
                }
            }
        };

        // On 401 or 403 only the token-expired alert is shown; any other failure still opens the
        // task, so a network problem does not block it.
        ErrorListener error = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                if (error != null) {
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        int statusCode = error.networkResponse.statusCode;
                        if (statusCode == 401 || statusCode == 403) {
                            LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                            return;
                        }
                    }
                }
                // Reached for errors without a network response and for statuses other than 401
                // and 403.
                openGroupTask(taskType, groupPosition);
            }
        };

        // This URL always uses the v2 host and path, whatever the package.
        mRequestHelper.getJSONObject4Get(AppConfig.getHostV2() + "notification/learner/usertask/ongoing-plan/"
                + mClickedTaskGroupId + "/", 3 * 60 * 1000, true, success, error);
    }

    /**
     * Opens the screen for the clicked row; other task types do nothing here.
     */
    private void openGroupTask(String taskType, int groupPosition) {
        if ("mobiletask".equals(taskType)) {// 线下任务

            // The row's JSON text is turned into a LearnRecordEntity.Results object by Gson and
            // passed to the detail screen, along with the task id, the fire flag and an edit flag.
            LearnRecordEntity.Results results = new Gson().fromJson(mTaskDatas.get(groupPosition).toString(),
                    LearnRecordEntity.Results.class);
            Intent taskdetailIntent = new Intent(getActivity(), MPSMobileTaskDetailPager.class);
            taskdetailIntent.putExtra("mCanEdit", true);
            taskdetailIntent.putExtra("ratio_task_id", mClickedTaskGroupId);
            taskdetailIntent.putExtra("is_fire_task", mIsFireTask);
            taskdetailIntent.putExtra("results", results);
            startActivity(taskdetailIntent);
        } else if ("lightapp".equals(taskType)) {//　轻应用任务

            // Every field comes from content[0].content, except sectionid, which is the id of
            // content[0] itself.
            String name = mTaskDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optJSONObject("content").optString("name");
            String url = mTaskDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optJSONObject("content").optString("url");
            String description = mTaskDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optJSONObject("content").optString("description");
            String icon = mTaskDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optJSONObject("content").optString("icon");
            String sectionid = mTaskDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optString("id");
            boolean shareable = mTaskDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optJSONObject("content").optBoolean("share_able");
            String report_id = mTaskDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optJSONObject("content").optString("id");

            // Read only for the game check below; the score defaults to 0, which fails the 500
            // threshold.
            boolean isIndia = Preferences.getBoolean("user_is_india", false);
            float gei_score_count = Preferences.getFloat("gei_score_count", 0);

            // Game links, those containing "drawgame=1", open only when the user_is_india
            // preference is true and gei_score_count is at least 500; otherwise an alert is shown.
            // The account name is then put into the link: right after an existing "username=", or
            // added as "&username=". Example: "...?drawgame=1" with account u1 becomes
            // "...?drawgame=1&username=u1".
            if (url.contains("drawgame=1")) {
                if (isIndia && gei_score_count >= 500) {
                    // 为轻应用的url加上用户名
                    if (url.contains("username=")) {
                        String username = Preferences.getString("account_name", "");
                        url = url.replace("username=", "username=" + username);
                    } else {
                        String username = Preferences.getString("account_name", "");
                        url = url + "&username=" + username;
                    }

                    Intent it = new Intent(getActivity(), SuperCreateHtmlSeePager.class);
                    it.putExtra("html_fromlightapp", true);
                    it.putExtra("html_title", name);
                    it.putExtra("html_url", url);
                    it.putExtra("html_description", description);
                    it.putExtra("html_icon", icon);
                    it.putExtra("html_task_id", mClickedTaskGroupId);
                    it.putExtra("html_chapter_id", sectionid);
                    it.putExtra("html_firetask", mIsFireTask);
                    it.putExtra("html_shareable", shareable);
                    it.putExtra("html_share_report_id", report_id);
                    // This branch only runs for links that contain "drawgame=1", and adding the
                    // user name keeps that text, so the extra game flag is set for every link that
                    // reaches here.
                    if (url.contains("drawgame=1")) {
                        it.putExtra("is_lenovo_game", true);
                    }
                    startActivity(it);
                } else {

                    // The user does not meet the preference and score conditions, so only a
                    // one-button alert is shown.
                    AlertHelper.show1BAlert(getActivity(), Integer.valueOf(ralrano.core.R.string.lev_home_game_failed));

                }
            } else {
                // Links that are not games open the same web screen with the same extras, but
                // without the account name and without the game flag.
                Intent it = new Intent(getActivity(), SuperCreateHtmlSeePager.class);
                it.putExtra("html_fromlightapp", true);
                it.putExtra("html_title", name);
                it.putExtra("html_url", url);
                it.putExtra("html_description", description);
                it.putExtra("html_icon", icon);
                it.putExtra("html_task_id", mClickedTaskGroupId);
                it.putExtra("html_chapter_id", sectionid);
                it.putExtra("html_firetask", mIsFireTask);
                it.putExtra("html_shareable", shareable);
                it.putExtra("html_share_report_id", report_id);
                startActivity(it);
            }

        }

    }

    /**
     * Turns a dependency's type into the label used in the dependency messages; an unknown type,
     * or null, gets the course label.
     */
    private String getTipType(String type) {
        String rslt = null;
        if ("course".equals(type)) {
            // 课程
            rslt = getString(ralrano.core.R.string.task_title_bar_course);
        } else if ("exam".equals(type)) {
            // 考试
            rslt = getString(ralrano.core.R.string.task_title_bar_exams);
        } else if ("survey".equals(type)) {
            // 调查
            rslt = getString(ralrano.core.R.string.task_title_bar_surveys);
        } else if ("notice".equals(type)) {
            // 公告
            rslt = getString(ralrano.core.R.string.task_title_bar_notices);
        } else if ("applysystem".equals(type)) {
            // 申请表
            rslt = getString(ralrano.core.R.string.task_attend_bar_title);
        } else if ("livecourse".equals(type)) {
            // 直播课
            rslt = getString(ralrano.core.R.string.course_video_bar_tilte);
        } else {
            rslt = getString(ralrano.core.R.string.task_title_bar_course);
        }
        return rslt;
    }

    /**
     * One-button alert built from text that is already formatted.
     */
    private void showAlertDialog(String msg) {
        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(getActivity());
        builder.setTitle(ralrano.core.R.string.dialog_general_title);
        builder.setMessage(msg);
        builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
        builder.create().show();
    }

    /**
     * Same alert, built from a string resource id.
     */
    private void showAlertDialog(int msgId) {
        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(getActivity());
        builder.setTitle(ralrano.core.R.string.dialog_general_title);
        builder.setMessage(msgId);
        builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
        builder.create().show();
    }

    /**
     * Runs on every return to the fragment, including after the screens opened from a group click,
     * so it picks up progress sent through onSingleTaskConfigChanged meanwhile.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The tab's task count is refreshed on every resume, in every package.
        getTotalCountAndUrgentTask();

        // The KOOKO package reloads the whole list after a return; all other packages refresh only
        // the clicked row, and only when it is a fire task.
        if (AppConfig.getPackage().equals(AppConfig.KOOKO_PACKAGE)) {// 酷帽子
            // Skips the first resume, because onViewCreated has just started a load.
            if (!mIsFirstOnResume) {// 第一次执行，跳过
                mIsFirstOnResume = true;
            } else if (mShouldSubmit) {
                // A pending progress value is sent with PUT as the "ratio" field to the user-task
                // identified by mSubmitId.
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                if (mDialog != null) {
                    mDialog.show();
                }
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("ratio", String.valueOf(mSubmitRatio));
                Listener<JSONObject> success = new Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // After the submit succeeds, the list is reloaded and the pending value is
                        // dropped from NetStateService.
                        getTaskDatas(currentCategoryId, true);
                        NetStateService.removePendingRatio(mSubmitId);
                    }
                };
                ErrorListener error = new ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (mDialog != null) {
                            mDialog.dismiss();
                        }
                        // On failure the value is left with NetStateService as pending, keyed by
                        // the submit id.
                        NetStateService.putPendingRatio(mSubmitId, mSubmitRatio);
                    }
                };
                mRequestHelper.getJSONObject4Put(AppConfig.getHost() + "notification/user-task/" + mSubmitId + "/", params,
                        3 * 60 * 1000, true, success, error);
            } else if (!mIsLoading) {
                // With nothing to submit, the list is reloaded unless a load is already running.
                getTaskDatas(currentCategoryId, true);
            }
        } else {// 非酷帽子
            // Nothing happens here unless the last clicked row was a fire task.
            if (mIsFireTask) {
                // For an exam only the row is refreshed, with no submit, even when mShouldSubmit
                // is set.
                if (mIsExam) {
                    singleTaskRefresh(mClickedTaskGroupId, true);
                } else if (mShouldSubmit) {
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    if (mDialog != null) {
                        mDialog.show();
                    }

                    // Same submit as in the KOOKO branch, but success refreshes only the clicked
                    // row, with the fire effect.
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("ratio", String.valueOf(mSubmitRatio));
                    Listener<JSONObject> success = new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            singleTaskRefresh(mClickedTaskGroupId, true);
                            NetStateService.removePendingRatio(mSubmitId);
                        }
                    };
                    ErrorListener error = new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (mDialog != null) {
                                mDialog.dismiss();
                            }
                            NetStateService.putPendingRatio(mSubmitId, mSubmitRatio);
                        }
                    };
                    mRequestHelper.getJSONObject4Put(AppConfig.getHost() + "notification/user-task/" + mSubmitId + "/", params,
                            3 * 60 * 1000, true, success, error);
                } else {
                    singleTaskRefresh(mClickedTaskGroupId, true);
                }
            }
        }
    }

    /**
     * The dialog is dismissed before the fragment goes away, and the rows are cached so the next
     * creation can show them before the server answers.
     */
    @Override
    public void onDestroy() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        // Clears every listener on the static proxy, including those of other instances.
        listeners.removeAllListeners();
        // An empty list is not written, so the previous cache stays in place.
        cacheTaskDatas();
        super.onDestroy();
    }

    /**
     * Asks the homepage-info endpoint for "count" and passes it to the host's tab listener; it
     * does nothing when the fragment is not in an MPSMainPager.
     */
    public void getTotalCountAndUrgentTask() {
        Listener<JSONObject> success = new Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    Log.v("tbp", "urgent:" + response);
                    // A missing count reads as 0.
                    int taskCount = response.optInt("count");
                    if (mTabActionListener != null) {
                        mTabActionListener.onTabTaskCountChanged(taskCount);
                    }
                }
            }
        };

        ErrorListener error = new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        int statusCode = error.networkResponse.statusCode;
                        if (statusCode == 401 || statusCode == 403) {
                            LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                        }
                    }
                }
            }

        };

        // Uses the v2 host in every package.
        String url = AppConfig.getHostV2() + "notification/learner/homepage/info/";
        mRequestHelper.getJSONObject4Get(url, 3 * 60 * 1000, true, success, error);
    }

    /**
     * Writes the current rows as one JSON array under the per-user key.
     */
    private void cacheTaskDatas() {
        // Only a non-empty list is written, so a user whose list was empty at destroy time sees
        // the older cached rows on the next start.
        if (mTaskDatas != null && mTaskDatas.size() > 0) {
            try {
                JSONArray jsonArr = new JSONArray();
                for (JSONObject jsonObj : mTaskDatas) {
                    jsonArr.put(jsonObj);
                }
                if (mCache == null) {
                    mCache = ACache.get(getActivity());
                }
                mCache.put(CACHE_KEY, jsonArr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when nothing is stored under the key or the read fails, and onViewCreated then
     * takes the no-cache path.
     */
    private JSONArray getCacheTaskDatas() {
        JSONArray rslt = null;
        try {
            if (mCache == null) {
                mCache = ACache.get(getActivity());
            }
            // The cache may hold rows from an earlier session, which the fresh request in
            // onViewCreated replaces.
            rslt = mCache.getAsJSONArray(CACHE_KEY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rslt;
    }

    /**
     * Handles the title bar buttons.
     */
    @Override
    public void onClick(View v) {
        // A second tap that comes too soon after the first is ignored.
        if (GKUtils.isFastDoubleClick()) {// 防止快速点击
            return;
        }
        // The left and back buttons have no action here.
        if (v == mTitleLeftBtn || v == mTitleBackBtn) {
        } else if (v == mTitleDropDownBtn) {// 分类列表
            // Opening fades the list to 0.03 over 400 ms and shows the up arrow; closing fades it
            // back over 200 ms and shows the down arrow. The category view toggles its own list in
            // step.
            if (!mIsShow) {
                ObjectAnimator.ofFloat(mRefreshExpandListView, "alpha", 1f, 0.03f).setDuration(400).start();
                Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_up_white);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());// 设置边界
                mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
                mIsShow = true;
            } else {
                ObjectAnimator.ofFloat(mRefreshExpandListView, "alpha", 0.03f, 1f).setDuration(200).start();
                Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_down_white);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());// 设置边界
                mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
                mIsShow = false;
            }
            // Called on both paths, so the category view's own state must match mIsShow for the
            // arrow and the fade to agree with it.
            mCategoryView.getViewShowOrMiss();
        } else if (v == mTitleRightBtn) {// 全部历史记录
            // Switches the host to its history page; this does nothing when the host is not an
            // MPSMainPager.
            if (getActivity() != null && getActivity() instanceof MPSMainPager) {
                MPSMainPager mainPager = (MPSMainPager) getActivity();
                mainPager.changePageFragment("history");
            }
        }
    }


    /**
     * Public hook for the host: closes the drop-down only if it is open, with the same fade and
     * arrow as a closing toggle.
     */
    public void getCategoryViewMiss() {
        if (mIsShow) {
            ObjectAnimator.ofFloat(mRefreshExpandListView, "alpha", 0.03f, 1f).setDuration(200).start();
            Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_down_white);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());// 设置边界
            mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
            mIsShow = false;
            mCategoryView.setListviewGone();
        }
    }

    /**
     * Public hook for the host: opens the drop-down only if it is closed and the views exist,
     * which mHasStart shows.
     */
    public void getCategoryViewShow() {
        // mHasStart is false until the first onViewCreated ends, and until then the views used
        // below are null.
        if (!mIsShow && mHasStart) {
            ObjectAnimator.ofFloat(mRefreshExpandListView, "alpha", 1f, 0.03f).setDuration(400).start();
            Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_up_white);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());// 设置边界
            mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
            mIsShow = true;
            mCategoryView.setListViewShow();
        }
    }

    /**
     * Pull-to-refresh reloads the current category without the wait dialog, since the pull header
     * already shows progress.
     */
    @Override
    public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
        // The header's last-updated label shows the current date and time in the device's
        // abbreviated format.
        String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

        mRefreshExpandListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

        // All groups are collapsed first, because the reload may move tasks to other positions.
        for (int i = 0; i < mTaskDatas.size(); i++) {
            mExpandableList.collapseGroup(i);
        }
        // A pull while another load is running does not start a new request; its spinner is
        // stopped at once.
        if (!mIsLoading) {
            getTaskDatas(currentCategoryId, false);
        } else {
            mRefreshExpandListView.onRefreshComplete();
        }
    }

    /**
     * Proxy callback that reloads the current category quietly; it is also called from
     * handleGroupClick when a task turns out to be invalid. It does nothing while another list
     * load runs.
     */
    @Override
    public void onTaskRefresh() {
        if (!mIsLoading) {
            getTaskDatas(currentCategoryId, false);
        }
    }

    /**
     * Linear search on each row's "id"; returns the first match, or -1 when there is none. A null
     * taskId throws inside the try, which also gives -1.
     */
    private int getPositionFromTaskId(String taskId) {
        int rslt = -1;
        try {
            for (int i = 0; i < mTaskDatas.size(); i++) {
                String id = mTaskDatas.get(i).optString("id");
                if (taskId.equals(id)) {
                    rslt = i;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rslt;
    }

    /**
     * Like getPositionFromTaskId, but skips clickPosition, so a task that names itself as a
     * dependency is not found.
     */
    private int getPositionFromSectionId(String sectionId, int clickPosition) {
        int rslt = -1;
        try {
            for (int i = 0; i < mTaskDatas.size(); i++) {
                String id = mTaskDatas.get(i).optString("id");
                // optString never returns null, so calling equals on id cannot throw here.
                if (id.equals(sectionId) && i != clickPosition) {// 依赖需排除自身过滤掉点击的情况
                    rslt = i;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rslt;
    }

    /**
     * Scans every content item of every row for content.id equal to sectionId and returns that
     * item's "ratio". It returns 0 when nothing matches, and also when a row or item lacks the
     * expected objects, because the exception ends the scan.
     */
    private int getTaskRatioFromSectionId(String sectionId) {
        int rslt = 0;
        try {
            for (int i = 0; i < mTaskDatas.size(); i++) {
                JSONArray jsonArr = mTaskDatas.get(i).optJSONArray("content");
                // A row without a content array throws here, which stops the whole scan with the
                // result 0.
                for (int j = 0; j < jsonArr.length(); j++) {
                    String id = jsonArr.optJSONObject(j).optJSONObject("content").optString("id");
                    if (sectionId.equals(id)) {
                        rslt = jsonArr.optJSONObject(j).optInt("ratio");
                        return rslt;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rslt;
    }

    /**
     * Fetches one task and updates its row. A task with ratio 100, status 3 or status 4 is
     * removed; any other task has its row replaced in place. hasFireEffect true delays the removal
     * so the redrawn row can be seen first.
     */
    private void singleTaskRefresh(final String taskId, final boolean hasFireEffect) {
        // Published before the request so other code can see which task is being refreshed.
        mRefreshingTaskId = taskId;
        final int position = getPositionFromTaskId(taskId);
        // If the task is not in the list, no request is made and the dialog opened by the caller
        // is closed.
        if (position == -1) {
            mRefreshingTaskId = null;
            if (mDialog != null) {
                mDialog.dismiss();
            }
        } else {
            Listener<JSONObject> success = new Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    if (response != null) {
                        // The single task is wrapped as a one-item page with count 1 and the
                        // literal "null" links, so the same converter as the list pages can be
                        // used; the converted row is then results[0].
                        JSONObject tmpObj = new JSONObject();
                        try {
                            tmpObj.put("count", 1);
                            tmpObj.put("next", "null");
                            tmpObj.put("previous", "null");
                            JSONArray jsonArr = new JSONArray();
                            jsonArr.put(response);
                            tmpObj.put("results", jsonArr);

                            // The converter returns null when it cannot handle the page, and the
                            // row is then left unchanged.
                            JSONObject jsonObj = JSONDataConverter.convertTaskAndHistoryJson(tmpObj);
                            // The list may have changed while the request ran, so the row is
                            // looked up again by its id.
                            int currentPosition = getPositionFromTaskId(taskId);
                            if (jsonObj != null && currentPosition != -1) {
                                JSONObject newJsonObj = jsonObj.optJSONArray("results").optJSONObject(0);
                                int ratio = newJsonObj.optInt("ratio", 0);
                                int status = newJsonObj.optInt("status");// 0表示可以开始，3表示过期，4表示失效
                                // Finished (ratio 100), expired (status 3) and invalid (status 4)
                                // tasks leave the list, and all groups are collapsed first so no
                                // open group moves onto another task.
                                if (ratio == 100 || status == 3 || status == 4) {
                                    for (int i = 0; i < mTaskDatas.size(); i++) {
                                        mExpandableList.collapseGroup(i);
                                    }
                                    // With the fire effect, the row is redrawn first and removed
                                    // 3000 ms later. The row is looked up again by its id when
                                    // the delay ends, so a changed list does not lose track of the
                                    // task.
                                    if (hasFireEffect) {
                                        // Redraws only the row at currentPosition, so it shows its
                                        // new state before it is removed.
                                        mListAdapter.invalidateList(currentPosition);
                                        // The Handler is bound to the looper of the thread that
                                        // runs this listener, so the delayed removal runs on that
                                        // same thread.
                                        new Handler().postDelayed(new Runnable() {

                                            @Override
                                            public void run() {
                                                int current = getPositionFromTaskId(taskId);
                                                if (current == -1) {
                                                    return;
                                                }
                                                saveRemovedSectionIds(current);
                                                mTaskDatas.remove(current);
                                                mListAdapter.invalidateList();
                                            }
                                        }, 3000);
                                    } else {
                                        // Without the fire effect the id is recorded and the row
                                        // is removed at once.
                                        saveRemovedSectionIds(currentPosition);
                                        mTaskDatas.remove(currentPosition);
                                        mListAdapter.invalidateList();
                                    }
                                } else {
                                    // The row stays in place and its object is replaced with the
                                    // new data, so the order of the list is kept.
                                    mTaskDatas.remove(currentPosition);
                                    mTaskDatas.add(currentPosition, newJsonObj);
                                    mListAdapter.invalidateList();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Cleared after every response, even when the row was not updated.
                    mRefreshingTaskId = null;
                }
            };

            ErrorListener error = new ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    mRefreshingTaskId = null;
                    if (error != null) {
                        NetworkResponse response = error.networkResponse;
                        if (response != null) {
                            int statusCode = error.networkResponse.statusCode;
                            if (statusCode == 401 || statusCode == 403) {
                                LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                            }
                        }
                    }
                }
            };

            String url;
            if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
                url = AppConfig.getCustomHost() + "notification/homeinns/learner/usertask/ongoing-plan/" + taskId + "/";
            } else {
                url = AppConfig.getHostV2() + "notification/learner/usertask/ongoing-plan/" + taskId + "/";
            }
            mRequestHelper.getJSONObject4Get(url, 3 * 60 * 1000, true, success, error);
        }
    }

    /**
     * Records the row's id before removal, so a later dependency check treats that task as done;
     * an invalid position is caught and nothing is recorded.
     */
    private void saveRemovedSectionIds(int position) {
        try {
            String taskId = mTaskDatas.get(position).optString("id");
            mDeleteTaskIds.add(taskId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Proxy callback: the row is refreshed without the fire effect, so a finished task is removed
     * at once.
     */
    @Override
    public void onSingleTaskChanged(String taskId) {
        singleTaskRefresh(taskId, false);
    }

    /**
     * Proxy callback that stores the exam flag, the submit flag, the ratio and the submit id;
     * nothing is sent here, since onResume acts on them when the user returns.
     */
    @Override
    public void onSingleTaskConfigChanged(boolean isExam, boolean submit, int ratio, String submitId) {
        mIsExam = isExam;
        mShouldSubmit = submit;
        mSubmitRatio = ratio;
        mSubmitId = submitId;
    }
}
