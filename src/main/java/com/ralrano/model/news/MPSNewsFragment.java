/*
 * Shows a news screen with two pull-to-refresh lists whose visibility is switched: one for all
 * news, topped by a rotating headline pager, and one filtered by the chosen category. JSON arrives
 * from Volley requests and passes through buildNewsEntityDatas into three entity lists, which back
 * the two adapters and the pager. Category choices come back through a TaskCategoryView callback.
 * A full refresh requests headlines first and only then the main list, so headline ids are known
 * before duplicates are dropped from the list. The latest responses are written to an ACache in
 * onDestroy and read back in onViewCreated, and a Handler loop advances the pager once headlines
 * have been shown.
 */
package com.ralrano.model.news;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.cache.ACache;
import com.ralrano.model.home.MPSHomeSearchPager;
import com.ralrano.model.main.MPSNewsPager;
import com.ralrano.modules.NewsEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.TaskCategoryView;
import com.nineoldandroids.animation.ObjectAnimator;

import galnotec.core.pulltorefresh.library.PullToRefreshBase;
import galnotec.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onClick handles the title back button, the title drop-down and the search view. The other
 * listeners are anonymous classes created in initViews, initHeaderAndFooterView and
 * dealWithHeadResponse, and they close over the fields below.
 */
public class MPSNewsFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = MPSNewsFragment.class.getSimpleName();
    /**
     * Request code used when opening a news detail. onActivityResult matches it to decide whether
     * the visible list should be reloaded.
     */
    public static final int NEWS_DETAIL_BACK = 0;

    /**
     * One wait dialog is shared by the first loads of both lists. Each list callback dismisses it,
     * whichever list started it.
     */
    private MPSWaitDialog mDialog;
    private VolleyRequestHelper mRequestHelper;

    private ImageView mTitleBackBtn;
    private TextView mTitleDropDownBtn;

    private LinearLayout mNewsCategoryContainer;
    private TaskCategoryView mCategoryView;
    private View mSearchView;

    private PullToRefreshListView mAllListView;
    private LinearLayout mAllListHeader;
    private TextView mHeaderTitle;
    private TextView mHeaderLabel;
    private TextView mHeaderBroswerCount;
    private ImageView mHeaderPraiseIcon;
    private TextView mHeaderPraiseCount;
    private ImageView mHeaderCommentIcon;
    private TextView mHeaderCommentCount;
    private ImageView mHeaderShareIcon;
    private TextView mHeaderShareCount;

    private LinearLayout mAllListFooter;
    private View mAllListEmptyView;
    private ImageView mAllListEmptyIcon;
    private TextView mAllListEmptyDes;
    private NewsListAdapter mAllListAdapter;

    private PullToRefreshListView mCategoryListView;
    private LinearLayout mCategoryListFooter;
    private View mCategoryListEmptyView;
    private ImageView mCategoryListEmptyIcon;
    private TextView mCategoryListEmptyDes;
    private NewsListAdapter mCategoryListAdapter;

    /**
     * mIsShow is true while the category picker is open, and onClick and getCategoryViewMiss flip
     * it. The two loading flags keep onLastItemVisible from sending a second load-more for the
     * same list while one is still pending; the load-more callbacks clear them.
     */
    private boolean mIsShow, mIsAllListLoading, mIsCategoryListLoading;
    /**
     * Raw category JSON, handed as a live list to TaskCategoryView. After resetCategoryDatas runs,
     * the first entry is the synthetic one with id "-999" and server categories follow it.
     */
    private List<JSONObject> mCategoryDatas = new ArrayList<JSONObject>();
    /**
     * mAllListDatas backs the all-news adapter, mHeaderDatas feeds the headline pager and
     * mCategoryListDatas backs the category adapter. All three are appended to by
     * buildNewsEntityDatas according to its type argument.
     */
    private List<NewsEntity> mAllListDatas = new ArrayList<NewsEntity>();
    private List<NewsEntity> mHeaderDatas = new ArrayList<NewsEntity>();
    private List<NewsEntity> mCategoryListDatas = new ArrayList<NewsEntity>();
    /**
     * mCurrentCategoryId starts empty and is set on each category selection. The two next URLs
     * hold a response's "next" field, and a blank or "null" value ends paging for that list.
     */
    private String mCurrentCategoryId = "", mAllListNextUrl, mCategoryListNextUrl;

    private ViewPager mAutoScrollPager;
    /**
     * imageList holds one reused ImageView per headline and tv_dots_list one indicator dot per
     * image. dealWithHeadResponse rebuilds both in the same pass, so their sizes match.
     */
    private List<ImageView> imageList = new ArrayList<ImageView>();
    private List<TextView> tv_dots_list = new ArrayList<TextView>();
    private LinearLayout ll_dots;

    /**
     * mCache is obtained in onCreate. The two JSON fields keep the latest headline response and
     * the latest first-page list response so that onDestroy can store them.
     */
    private ACache mCache = null;
    private JSONObject mHeadCacheObj, mListCacheObj;
    /**
     * These keys are built each time the fragment is created, from the stored "ue_id" at that
     * moment.
     */
    private final String CACHE_HEAD_KEY = "gk_news_head_cache_" + Preferences.getString("ue_id", "");
    private final String CACHE_LIST_KEY = "gk_news_list_cache_" + Preferences.getString("ue_id", "");
    private final String CACHE_CATEGORY_KEY = "gk_news_category_cache_" + Preferences.getString("ue_id", "");

    /**
     * Gets the cache before onViewCreated reads from it. Each time the fragment is created, the
     * current time is written under "new_join_time" in Preferences.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mCache = ACache.get(getActivity());
        long curTime = System.currentTimeMillis();
        Preferences.putLong("new_join_time", curTime);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v4_news_frame, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initHeaderAndFooterView has to run first, because initViews attaches the two footers it
        // inflates to the lists and would otherwise add null views.
        initHeaderAndFooterView();
        initViews();

        // Cached responses are rendered before any request, so the last known headlines and rows
        // show while the network call runs.
        JSONObject headCacheObj = this.mCache.getAsJSONObject(CACHE_HEAD_KEY);
        JSONObject listCacheObj = this.mCache.getAsJSONObject(CACHE_LIST_KEY);

        if (headCacheObj != null) {
           JSONArray jsonArr = headCacheObj.optJSONArray("results");
           if (jsonArr != null && jsonArr.length() > 0) {
               dealWithHeadResponse(headCacheObj);
           }
        }

        // The blocking dialog is only shown when no cached list rows could be displayed. With a
        // non-empty cached list the refresh runs silently behind the cached content, whatever the
        // headline cache held.
        boolean showDialog = true;
        if (listCacheObj != null) {
            JSONArray jsonArr = listCacheObj.optJSONArray("results");
            if (jsonArr != null && jsonArr.length() > 0) {
                // Type 0 appends to mAllListDatas and skips ids that match a headline. The
                // headline cache was applied just above, so cached duplicates are already filtered
                // here.
                buildNewsEntityDatas(0, jsonArr);
                mAllListAdapter.notifyDataSetChanged();
                showDialog = false;
            }
        }

        // Starts the headline request, and its callbacks chain into the list request.
        getAllHeaderAndListDatas(showDialog);
    }

    private void initViews() {
        // This helper, obtained with this fragment's TAG, issues every request the fragment makes
        // and is also passed to TaskCategoryView.
        mRequestHelper = AppConfig.getRequestHelper(TAG);

        // When the user cancels the dialog, cancelRequest is called on the same helper that issued
        // the pending requests.
        mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });

        mTitleBackBtn = (ImageView)getView().findViewById(R.id.news_title_back_btn);
        mTitleDropDownBtn = (TextView)getView().findViewById(R.id.news_title_dropdown_btn);
        mSearchView = (View)getView().findViewById(R.id.tab_find_search_btn);

        mTitleBackBtn.setOnClickListener(this);
        mTitleDropDownBtn.setOnClickListener(this);
        mSearchView.setOnClickListener(this);

        // Three package constants each get a fixed title text, and any other package uses the
        // tab_news string. Every branch hides the search view and shows the back button, so only
        // the title differs.
        if (AppConfig.KOOKO_PACKAGE.equals(AppConfig.getPackage())) {
            mTitleDropDownBtn.setText("\u516c\u544a");
            mSearchView.setVisibility(View.GONE);
            mTitleBackBtn.setVisibility(View.VISIBLE);
        } else if (AppConfig.LEVOKE_PACKAGE.equals(AppConfig.getPackage())) {
            mTitleDropDownBtn.setText("\u8d44\u8baf");
            mSearchView.setVisibility(View.GONE);
            mTitleBackBtn.setVisibility(View.VISIBLE);
        } else if (AppConfig.RYBBABY_PACKAGE.equals(AppConfig.getPackage())) {
            mTitleDropDownBtn.setText("\u54c1\u724c\u52a8\u6001");
            mSearchView.setVisibility(View.GONE);
            mTitleBackBtn.setVisibility(View.VISIBLE);
        } else {
            mTitleDropDownBtn.setText(R.string.tab_news);
            mSearchView.setVisibility(View.GONE);
            mTitleBackBtn.setVisibility(View.VISIBLE);
        }

        // 分类初始化和选择器
        mNewsCategoryContainer = (LinearLayout)getView().findViewById(
                R.id.news_category_container);

        // Categories come from the cache first. resetCategoryDatas runs only when the cache held
        // none, so mCategoryDatas has at least one entry before TaskCategoryView is built on it.
        JSONArray categoryCacheArr = mCache.getAsJSONArray(CACHE_CATEGORY_KEY);
        if (categoryCacheArr != null && categoryCacheArr.length() > 0) {
            for (int i=0; i<categoryCacheArr.length(); i++) {
                JSONObject categoryObj = categoryCacheArr.optJSONObject(i);
                mCategoryDatas.add(categoryObj);
            }
        }

        if (mCategoryDatas.size() == 0) {
            resetCategoryDatas();
        }

        String categoryUrl = AppConfig.getHost()
                + "course/category/?content_type=news&count=1000";
        // The view gets the category URL, the live mCategoryDatas list and the shared request
        // helper. The listener below runs when the user picks a category.
        mCategoryView = new TaskCategoryView(getActivity(),
                categoryUrl, mCategoryDatas, mRequestHelper,
                new TaskCategoryView.OnItemSelectedListener() {
                    public void onItemSelected(String categoryId,
                            String categoryName) {
                        // The list that is shown is faded back in from near transparency, which
                        // undoes the fade-out onClick applied when the picker opened.
                        View view = null;
                        if (mAllListView.getVisibility() == View.VISIBLE) {
                            view = mAllListView;
                        } else {
                            view = mCategoryListView;
                        }

                        ObjectAnimator.ofFloat(view, "alpha",
                                new float[] { 0.03f, 1f }).setDuration(200)
                                .start();
                        // Picking a category closes the picker: the title shows the chosen name
                        // with a down arrow and mIsShow is reset, matching the closing branch of
                        // onClick.
                        Drawable drawable = getResources().getDrawable(
                                R.drawable.ic_v4_arrow_fill_down_white);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                                drawable.getMinimumHeight());
                        mTitleDropDownBtn.setCompoundDrawables(null, null, drawable,
                                null);
                        mTitleDropDownBtn.setText(categoryName);
                        mCurrentCategoryId = categoryId;
                        mIsShow = false;

                        // "-999" is the id resetCategoryDatas gives its own entry. Choosing it
                        // shows the all list and refreshes headlines plus list; any other id shows
                        // the category list and requests news for that id. Both paths scroll to
                        // the top and show the wait dialog.
                        if ("-999".equals(mCurrentCategoryId)) {
                            mAllListView.setVisibility(View.VISIBLE);
                            mCategoryListView.setVisibility(View.GONE);
                            ((ListView)mAllListView.getRefreshableView()).setSelection(0);
                            getAllHeaderAndListDatas(true);
                        } else {
                            mAllListView.setVisibility(View.GONE);
                            mCategoryListView.setVisibility(View.VISIBLE);
                            ((ListView)mCategoryListView.getRefreshableView()).setSelection(0);
                            getCategoryListDatas(true);
                        }
                    }
                });
        mNewsCategoryContainer.addView(mCategoryView);

        // Refreshes categories from the server. On success the entries shown so far are replaced
        // and TaskCategoryView is notified.
        getCategoryItems();

        // 全部资讯列表
        mAllListEmptyView = getActivity().getLayoutInflater().inflate(
                R.layout.v4_empty_view, null);

        mAllListEmptyIcon = (ImageView)mAllListEmptyView.findViewById(R.id.emptyViewIcon);
        mAllListEmptyDes = (TextView)mAllListEmptyView.findViewById(R.id.emptyViewDes);

        mAllListView = (PullToRefreshListView)getView().findViewById(
                R.id.news_all_listview);
        // The footer is added before setAdapter, which older ListView versions require. It stays
        // GONE until a load-more starts.
        mAllListView.getRefreshableView().addFooterView(mAllListFooter);
        mAllListView.setEmptyView(mAllListEmptyView);
        mAllListAdapter = new NewsListAdapter(getActivity(), mAllListDatas);
        mAllListView.setAdapter(mAllListAdapter);

        // Pull-to-refresh stamps the current date and time as the last-updated label, then reloads
        // headlines and list without the wait dialog.
        mAllListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getActivity(),
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                mAllListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                getAllHeaderAndListDatas(false);
            }
        });

        mAllListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            public void onLastItemVisible() {
                // "null" is tested because optString turns a JSON null "next" into that text,
                // while a missing field gives an empty string; either way there is no further
                // page. Otherwise mIsAllListLoading blocks repeat requests until
                // loadMoreAllListDatas clears it in either callback.
                if (GeneralTools.isEmpty(mAllListNextUrl) || "null".equals(mAllListNextUrl)) {
                    mAllListFooter.setVisibility(View.GONE);
                } else {
                    if (!mIsAllListLoading) {
                        mIsAllListLoading = true;
                        mAllListFooter.setVisibility(View.VISIBLE);
                        loadMoreAllListDatas();
                    }
                }
            }
        });

        mAllListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // isFastDoubleClick drops rapid repeat taps so one item isn't opened twice. The
                // header and footer rows were added without data, so getItemAtPosition returns
                // null for them and the null check skips those taps.
                if (!GKUtils.isFastDoubleClick()) {
                    NewsEntity entity = (NewsEntity) parent
                            .getItemAtPosition(position);
                    if (entity != null) {
                        openNewsDetailPager(entity);
                    }
                }
            }
        });

        // 分类栏目
        mCategoryListEmptyView = getActivity().getLayoutInflater().inflate(
                R.layout.v4_empty_view, null);

        mCategoryListEmptyIcon = (ImageView)mCategoryListEmptyView.findViewById(R.id.emptyViewIcon);
        mCategoryListEmptyDes = (TextView)mCategoryListEmptyView.findViewById(R.id.emptyViewDes);

        // The category list is wired the same way as the all list, with its own footer, empty view
        // and adapter over mCategoryListDatas.
        mCategoryListView = (PullToRefreshListView)getView().findViewById(
                R.id.news_category_listview);
        mCategoryListView.getRefreshableView().addFooterView(mCategoryListFooter);
        mCategoryListView.setEmptyView(mCategoryListEmptyView);
        mCategoryListAdapter = new NewsListAdapter(getActivity(), mCategoryListDatas);
        mCategoryListView.setAdapter(mCategoryListAdapter);

        // Pulling reloads the current category with a count at least as large as the rows already
        // shown, without the wait dialog.
        mCategoryListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getActivity(),
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                mCategoryListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                getCategoryListDatas(false);
            }
        });

        mCategoryListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            public void onLastItemVisible() {
                // Same paging rule as the all list, using mCategoryListNextUrl and
                // mIsCategoryListLoading.
                if (GeneralTools.isEmpty(mCategoryListNextUrl)
                        || "null".equals(mCategoryListNextUrl)) {
                    mCategoryListFooter.setVisibility(View.GONE);
                } else {
                    if (!mIsCategoryListLoading) {
                        mIsCategoryListLoading = true;
                        mCategoryListFooter.setVisibility(View.VISIBLE);
                        loadMoreCategoryListDatas();
                    }
                }
            }
        });

        mCategoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                if (!GKUtils.isFastDoubleClick()) {
                    NewsEntity entity = (NewsEntity) parent
                            .getItemAtPosition(position);
                    if (entity != null) {
                        openNewsDetailPager(entity);
                    }
                }
            }
        });
    }

    private void initHeaderAndFooterView() {
        // The header is inflated without a parent so that dealWithHeadResponse can attach it to
        // the all list and detach it again on each refresh.
        mAllListHeader = (LinearLayout)getActivity()
                .getLayoutInflater().inflate(R.layout.v4_news_list_header, null);

        mHeaderTitle = (TextView)mAllListHeader.findViewById(R.id.header_title);
        mHeaderLabel = (TextView)mAllListHeader.findViewById(R.id.header_label);
        mHeaderBroswerCount = (TextView)mAllListHeader
                .findViewById(R.id.header_broswer_count);
        mHeaderPraiseIcon = (ImageView)mAllListHeader
                .findViewById(R.id.header_praise_icon);
        mHeaderPraiseCount = (TextView)mAllListHeader
                .findViewById(R.id.header_praise_count);
        mHeaderCommentIcon = (ImageView)mAllListHeader
                .findViewById(R.id.header_comment_icon);
        mHeaderCommentCount = (TextView)mAllListHeader
                .findViewById(R.id.header_comment_count);
        mHeaderShareIcon = (ImageView)mAllListHeader
                .findViewById(R.id.header_share_icon);
        mHeaderShareCount = (TextView)mAllListHeader
                .findViewById(R.id.header_share_count);

        /**
         * 轮播图
         */
        ll_dots = (LinearLayout) mAllListHeader.findViewById(R.id.ll_dots);
        mAutoScrollPager = (ViewPager) mAllListHeader.findViewById(R.id.header_view_pager);
        // The listener keeps the dots and the header text in step with the page that is shown,
        // whether the page changed by swipe or by the auto-advance handler.
        mAutoScrollPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrollStateChanged(int state) { }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int pos) {
                // The adapter reports a near-unlimited page count, so the page is reduced modulo
                // the image count. With 5 images, page 5003 maps to headline 3.
                int position = pos % imageList.size();
                // 更新指示点
                for (int i = 0; i < tv_dots_list.size(); i++) {
                    if(i == position){
                        tv_dots_list.get(i).setSelected(true);
                    }else{
                        tv_dots_list.get(i).setSelected(false);
                    }
                }
                // Text updates run only while the fragment is attached and its activity is not
                // finishing. Any exception inside, such as an index outside mHeaderDatas, is
                // printed and that update is skipped.
                if(getActivity() != null && !getActivity().isFinishing() && isAdded()){
                    try {
                        // Comment and praise counters are shown or hidden together and follow the
                        // headline's comment flag. Share icon and count follow the share flag.
                        if (mHeaderDatas.get(position).isComment()) {
                            mHeaderCommentIcon.setVisibility(View.VISIBLE);
                            mHeaderCommentCount.setVisibility(View.VISIBLE);
                            mHeaderPraiseIcon.setVisibility(View.VISIBLE);
                            mHeaderPraiseCount.setVisibility(View.VISIBLE);
                        } else {
                            mHeaderCommentIcon.setVisibility(View.GONE);
                            mHeaderCommentCount.setVisibility(View.GONE);
                            mHeaderPraiseIcon.setVisibility(View.GONE);
                            mHeaderPraiseCount.setVisibility(View.GONE);
                        }
                        if (mHeaderDatas.get(position).isShareAble()) {
                            mHeaderShareIcon.setVisibility(View.VISIBLE);
                            mHeaderShareCount.setVisibility(View.VISIBLE);
                        } else {
                            mHeaderShareIcon.setVisibility(View.GONE);
                            mHeaderShareCount.setVisibility(View.GONE);
                        }
                        mHeaderTitle.setText(mHeaderDatas.get(position).getName());
                        mHeaderLabel.setText(mHeaderDatas.get(position)
                                .getCategoryName());
                        mHeaderBroswerCount.setText(""
                                + mHeaderDatas.get(position).getBrowseCount());
                        mHeaderPraiseCount.setText(""
                                + mHeaderDatas.get(position).getPraiseCount());
                        mHeaderCommentCount.setText(""
                                + mHeaderDatas.get(position).getCommentCount());
                        mHeaderShareCount.setText(""
                                + mHeaderDatas.get(position).getShareCount());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Both footers start hidden. Only the last-item listeners show them, for the duration of a
        // load-more request.
        mAllListFooter = (LinearLayout) getActivity().getLayoutInflater()
                .inflate(ralrano.core.R.layout.mps_list_footer, null);
        mAllListFooter.setVisibility(View.GONE);

        mCategoryListFooter = (LinearLayout) getActivity().getLayoutInflater()
                .inflate(ralrano.core.R.layout.mps_list_footer, null);
        mCategoryListFooter.setVisibility(View.GONE);

    }

    /**
     * 重置全部分类
     */
    private void resetCategoryDatas() {
        // Clears the list and reinserts only the entry with id "-999", labelled with the task_all
        // string. Callers then append server categories after it, so it stays first. getString
        // requires the fragment to be attached.
        mCategoryDatas.clear();
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("id", "-999");
            jsonObj.put("name", getString(ralrano.core.R.string.task_all));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mCategoryDatas.add(jsonObj);
    }

    /**
     * Only the id and the current comment count are passed. The detail screen reports back to
     * onActivityResult under NEWS_DETAIL_BACK.
     */
    private void openNewsDetailPager(NewsEntity entity){
        Intent intent = new Intent(getActivity(), MPSNewsDetailPager.class);
        Bundle bundle = new Bundle();
        bundle.putInt("news_id", entity.getId());
        bundle.putInt("news_comment_count", entity.getCommentCount());
        intent.putExtras(bundle);
        startActivityForResult(intent, NEWS_DETAIL_BACK);
    }

    private void getCategoryItems() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                // A response can arrive after the fragment is detached. Returning early avoids
                // resetCategoryDatas calling getString without an activity.
                if(getActivity() == null || getActivity().isFinishing() || ! isAdded()){
                    return;
                }
                if (response != null) {
                    JSONArray jsonArr = response.optJSONArray("results");
                    if (jsonArr != null) {
                        // Any present results array, even an empty one, replaces the categories
                        // with the "-999" entry followed by the server items.
                        resetCategoryDatas();

                        for (int i=0; i<jsonArr.length(); i++) {
                            mCategoryDatas.add(jsonArr.optJSONObject(i));
                        }

                        mCategoryView.notifyDataSetChanged();
                    }
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                // Only HTTP 401 and 403 trigger the expired-credential alert. Failures without a
                // network response, such as a timeout, only end this callback.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    // 凭证过期类似401的403
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(
                                getActivity());
                    }
                }
            }
        };

        String categoryUrl = AppConfig.getHost()
                + "course/category/?content_type=news&count=1000";
        mRequestHelper.getJSONObject4Get(categoryUrl, 180000, true,
                success, error);
    }

    /**
     * Requests up to five headlines. The list request starts from the success callback (while
     * attached) and from the error callback, so a failed headline request still loads the list.
     */
    private void getAllHeaderAndListDatas(boolean showDialog) {
        if (showDialog && mDialog != null) {
            mDialog.dismiss();
            mDialog.show();
        }

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                if(getActivity() == null || getActivity().isFinishing() || ! isAdded()){
                    return;
                }

                if (response != null) {
                    JSONArray jsonArr = response.optJSONArray("results");
                    if (jsonArr != null && jsonArr.length() >= 0) {
                        // dealWithHeadResponse replaces mHeaderDatas before the list request goes
                        // out, so the list is filtered against the new headlines.
                        dealWithHeadResponse(response);
                    }
                }

                // Chaining the list request after the headline answer means isSurroundInHeadNews
                // and the equal-count check in dealWithAllListResponse compare against current
                // headlines.
                getAllListDatas();
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                // When headlines fail, the list still loads and is filtered against whatever
                // headlines are already held.
                getAllListDatas();

                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    // 凭证过期类似401的403
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(
                                getActivity());
                    }
                }
            }
        };

        String httpUrl = AppConfig.getHost()
                + "news/mobile/?is_headliner=1&count=5";
        mRequestHelper.getJSONObject4Get(httpUrl, 180000, true,
                success, error);
    }

    /**
     * Becomes true the first time dealWithHeadResponse receives a non-null response, from cache or
     * network. Until then onResume, onPause and onDestroy leave the pager handler alone.
     */
    boolean isNotFisrst = false;
    private void dealWithHeadResponse(JSONObject response) {
        if (response != null) {
            try {
                isNotFisrst = true;
                this.mHeadCacheObj = response;
                mHeaderDatas.clear();
                // The header is removed before rebuilding so repeated refreshes cannot attach it
                // twice. It is added back only if at least one headline was parsed.
                mAllListView.getRefreshableView().removeHeaderView(mAllListHeader);
                JSONArray jsonArr = response.optJSONArray("results");
                buildNewsEntityDatas(2, jsonArr);
                if (mHeaderDatas.size() > 0) {
                    mAllListView.getRefreshableView().addHeaderView(mAllListHeader);
                    //初始化设置文字
                    int index = mAutoScrollPager.getCurrentItem() % mHeaderDatas.size();
                    if (mHeaderDatas.get(index).isComment()) {
                        mHeaderCommentIcon.setVisibility(View.VISIBLE);
                        mHeaderCommentCount.setVisibility(View.VISIBLE);
                        mHeaderPraiseIcon.setVisibility(View.VISIBLE);
                        mHeaderPraiseCount.setVisibility(View.VISIBLE);
                    } else {
                        mHeaderCommentIcon.setVisibility(View.GONE);
                        mHeaderCommentCount.setVisibility(View.GONE);
                        mHeaderPraiseIcon.setVisibility(View.GONE);
                        mHeaderPraiseCount.setVisibility(View.GONE);
                    }
                    if (mHeaderDatas.get(index).isShareAble()) {
                        mHeaderShareIcon.setVisibility(View.VISIBLE);
                        mHeaderShareCount.setVisibility(View.VISIBLE);
                    } else {
                        mHeaderShareIcon.setVisibility(View.GONE);
                        mHeaderShareCount.setVisibility(View.GONE);
                    }
                    mHeaderTitle.setText(mHeaderDatas.get(index).getName());
                    mHeaderLabel.setText(mHeaderDatas.get(index).getCategoryName());
                    mHeaderBroswerCount.setText(""
                            + mHeaderDatas.get(index).getBrowseCount());
                    mHeaderPraiseCount.setText(""
                            + mHeaderDatas.get(index).getPraiseCount());
                    mHeaderCommentCount.setText(""
                            + mHeaderDatas.get(index).getCommentCount());
                    mHeaderShareCount.setText(""
                            + mHeaderDatas.get(index).getShareCount());

                    // Pending auto-advance messages are dropped before the images are replaced, so
                    // the running loop cannot move the pager while it is being rebuilt.
                    handler.removeMessages(msgWhat);
                    imageList.clear();
                    for (int i = 0; i < mHeaderDatas.size(); i++) {
                        ImageView imageView = new ImageView(getActivity());
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        String bigCover = mHeaderDatas.get(i).getBigCover();
                        // Headlines without a big cover get the error drawable directly, and no
                        // image request is made.
                        if(GeneralTools.isEmpty(bigCover)){
                            imageView.setImageResource(R.drawable.display_image_onerror);
                        }else{
                            MPSImageLoader.showHttpImageNotAnim(bigCover, imageView,
                                    R.drawable.display_image_onerror);
                        }
                        // Each image captures its own entity, so tapping a slide opens that
                        // headline's detail.
                        final NewsEntity entity = mHeaderDatas.get(i);
                        imageView.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                openNewsDetailPager(entity);
                            }
                        });
                        imageList.add(imageView);
                    }

                    ll_dots.removeAllViews();
                    tv_dots_list.clear();
                    // Dots are 15 by 15 pixels with a 15 pixel gap on the right. LayoutParams
                    // sizes are raw pixels, not density-independent units.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(15, 15);
                    params.setMargins(0, 0, 15, 0);
                    for (int i = 0; i < imageList.size(); i++) {
                        TextView tv_dot = new TextView(getActivity());
                        tv_dot.setBackgroundResource(R.drawable.tv_dot_selector);
                        ll_dots.addView(tv_dot, params);
                        tv_dots_list.add(tv_dot);
                    }

                    // A new adapter is set on every rebuild. The pager then jumps to the image
                    // count times 1000, which maps to headline 0 and leaves room to swipe
                    // backwards; with 5 images it starts on page 5000.
                    mAutoScrollPager.setAdapter(new MyAdapter());
                    mAutoScrollPager.setCurrentItem(imageList.size() * 1000);

                    // The runnable waits 4 seconds and then sends a message delayed by 2 more, so
                    // the first slide change comes about 6 seconds after the rebuild.
                    // handleMessage then repeats every 3 seconds.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handler.removeMessages(msgWhat);
                            handler.sendEmptyMessageDelayed(msgWhat, 2000);
                        }
                    }, 4000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Presents the headline images as an effectively endless loop: it reports Integer.MAX_VALUE
     * pages and maps each position onto imageList modulo its size.
     */
    public class MyAdapter extends PagerAdapter {
        public int getCount() { return Integer.MAX_VALUE; }
        public boolean isViewFromObject(View view, Object object) { return view == object; }

        public Object instantiateItem(ViewGroup container, int position) {
            // One ImageView serves every page with the same remainder, and a view can have only
            // one parent. It is therefore removed from any previous parent before being added
            // here.
            ImageView view = imageList.get(position % imageList.size());
            ViewParent vp =view.getParent();
            if(vp != null){
                ViewGroup parent = (ViewGroup)vp;
                parent.removeView(view);
            }
            container.addView(view);
            return view;
        }

        /**
         * The view stays in the container here. instantiateItem detaches it when the same image is
         * needed for another page.
         */
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            view.clearFocus();
        }
    }

    /**
     * Single message code for the auto-advance loop. It is removed before each new send, so at
     * most one loop is queued through this code.
     */
    int msgWhat = 0;
    /**
     * The Handler is bound to the thread that creates the fragment. Each message moves the pager
     * one page forward and queues the next in 3 seconds, so the loop runs until messages with
     * msgWhat are removed.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            mAutoScrollPager.setCurrentItem(mAutoScrollPager.getCurrentItem() + 1);
            handler.sendEmptyMessageDelayed(msgWhat, 3000);
        };
    };

    @Override
    public void onResume() {
        super.onResume();
        // Restarts auto-advance right away on return, but only after headlines have been shown
        // once. Removing first keeps two loops from running together.
        if(isNotFisrst){
            handler.removeMessages(msgWhat);
            handler.sendEmptyMessage(msgWhat);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the loop while the fragment is paused. onResume starts it again.
        if(isNotFisrst){
            handler.removeMessages(msgWhat);
        }
    }

    private void getAllListDatas() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                // The pull indicator is completed and the dialog dismissed in both callbacks,
                // whichever call started the refresh.
                mAllListView.onRefreshComplete();
                if (mDialog != null) { mDialog.dismiss(); }

                if (response != null) {
                    // Only a non-null first-page response is kept for caching. Load-more pages
                    // never replace it.
                    mListCacheObj = response;
                }

                dealWithAllListResponse(response, false, false);
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                mAllListView.onRefreshComplete();
                if (mDialog != null) { mDialog.dismiss(); }
                // A failure is handed on as a network error. dealWithAllListResponse then shows
                // the error empty state, or a blank row if headlines exist.
                dealWithAllListResponse(null, false, true);

                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    // 凭证过期类似401的403
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(
                                getActivity());
                    }
                }
            }
        };

        // The count covers headlines plus current rows, with a floor of 10, so a refresh can
        // refill what was on screen after headline duplicates are dropped. For example, 5
        // headlines and 12 rows request 17 items, and an empty screen requests 10.
        int totalCount = mHeaderDatas.size() + mAllListDatas.size();
        if (totalCount < 10) totalCount = 10;
        String url = AppConfig.getHost()
                + "news/mobile/?order=-create_time&category=&count="
                + totalCount;
        mRequestHelper.getJSONObject4Get(url, 180000, true, success,
                error);
    }

    private void loadMoreAllListDatas() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                // Both callbacks clear the loading flag and hide the footer, so the next time the
                // last row shows another page can be requested.
                mIsAllListLoading = false;
                mAllListFooter.setVisibility(View.GONE);
                dealWithAllListResponse(response, true, false);
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                mIsAllListLoading = false;
                mAllListFooter.setVisibility(View.GONE);

                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    // 凭证过期类似401的403
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(
                                getActivity());
                    }
                }
            }
        };

        // Follows the server's next URL unchanged. The onLastItemVisible check has already ruled
        // out blank and "null" values.
        mRequestHelper.getJSONObject4Get(mAllListNextUrl, 180000,
                true, success, error);
    }

    private void dealWithAllListResponse(JSONObject response, boolean isMore, boolean networkError) {
        try {
            // Returns early if the fragment is detached, because getString and adapter updates
            // below need the activity.
            if(getActivity() == null || getActivity().isFinishing() || ! isAdded()){
                return;
            }

            // A first page replaces the rows; a load-more page (isMore true) appends to them.
            if (!isMore) { mAllListDatas.clear(); }

            JSONArray jsonArr = response != null ? response.optJSONArray("results") : null;
            if (response == null || networkError || jsonArr == null
                    || jsonArr.length() == 0) {
                // With nothing to show and no headlines, the empty view is styled for error or no
                // data. With headlines, a blank entity keeps the adapter non-empty so the empty
                // view doesn't cover the headline header.
                if (mHeaderDatas.size() == 0) {
                    setEmptyViewStyle(networkError);
                } else {
                    mAllListDatas.add(new NewsEntity()); // 置一空数据占位
                }
            } else {
                // When a refresh response holds exactly as many items as there are headlines, a
                // single blank entity is added in place of list rows. In that case mAllListNextUrl
                // keeps its previous value.
                if (!isMore && mHeaderDatas.size() == jsonArr.length()) {
                    mAllListDatas.add(new NewsEntity()); // 置一空数据占位
                } else {
                    // The next URL is updated only on this branch. buildNewsEntityDatas appends
                    // the rows with headline duplicates skipped.
                    mAllListNextUrl = response.optString("next");
                    buildNewsEntityDatas(0, jsonArr);
                }
            }

            mAllListAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getCategoryListDatas(boolean showDialog) {
        if (showDialog && mDialog != null) {
            mDialog.dismiss();
            mDialog.show();
        }

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                mCategoryListView.onRefreshComplete();
                if (mDialog != null) { mDialog.dismiss(); }
                dealWithCategoryListResponse(response, false, false);
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                mCategoryListView.onRefreshComplete();
                if (mDialog != null) { mDialog.dismiss(); }
                dealWithCategoryListResponse(null, false, true);

                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    // 凭证过期类似401的403
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(
                                getActivity());
                    }
                }
            }
        };

        // The count is the rows currently shown, with a floor of 10. For example, 23 rows request
        // 23, so a refresh can refill what is on screen.
        int totalCount = mCategoryListDatas.size();
        if (totalCount < 10) totalCount = 10;
        // mCurrentCategoryId is put into the query unchanged.
        String url = AppConfig.getHost()
                + "news/mobile/?order=-create_time&category="
                + mCurrentCategoryId + "&count=" + totalCount;
        mRequestHelper.getJSONObject4Get(url, 180000, true, success,
                error);
    }

    private void loadMoreCategoryListDatas() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                // Both callbacks clear mIsCategoryListLoading and hide the footer, so paging can
                // resume.
                mIsCategoryListLoading = false;
                mCategoryListFooter.setVisibility(View.GONE);
                dealWithCategoryListResponse(response, true, false);
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                mIsCategoryListLoading = false;
                mCategoryListFooter.setVisibility(View.GONE);

                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    // 凭证过期类似401的403
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(
                                getActivity());
                    }
                }
            }
        };

        mRequestHelper.getJSONObject4Get(mCategoryListNextUrl, 180000,
                true, success, error);
    }

    private void dealWithCategoryListResponse(JSONObject response,
            boolean isMore, boolean networkError) {
        try {
            // Returns early if the fragment is detached, because setEmptyViewStyle and adapter
            // updates need it attached.
            if(getActivity() == null || getActivity().isFinishing() || ! isAdded()){
                return;
            }
            if (!isMore) { mCategoryListDatas.clear(); }

            // This list has no headlines and no blank row. An error or a missing response styles
            // the empty view, and a response with no results leaves the list empty after the
            // clear.
            if (response == null || networkError) {
                setEmptyViewStyle(networkError);
            } else {
                // The next URL is taken even when results are empty. optString gives an empty
                // string for a missing field, which ends paging.
                mCategoryListNextUrl = response.optString("next");
                JSONArray jsonArr = response.optJSONArray("results");
                buildNewsEntityDatas(1, jsonArr);
            }

            mCategoryListAdapter.notifyDataSetChanged();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Turns each result object into a NewsEntity and routes it by type: 0 to the all list
     * (headline ids skipped), 1 to the category list, 2 to the headlines. Lists are only appended
     * to here, so callers clear them first when replacing data.
     */
    private void buildNewsEntityDatas(int type, JSONArray jsonArr) {
        if (jsonArr == null || jsonArr.length() == 0) {
            return;
        }

        for (int i = 0; i < jsonArr.length(); i++) {
            JSONObject obj = jsonArr.optJSONObject(i);

            NewsEntity entity = new NewsEntity();
            entity.setId(obj.optInt("id"));
            entity.setShareAble(obj.optBoolean("share_able"));
            entity.setCategory(obj.optInt("category"));
            entity.setCategoryName(obj.optString("category_name"));
            entity.setNewsAbstract(obj.optString("abstract"));
            entity.setName(obj.optString("name"));

            entity.setBigCover(obj.optString("big_cover"));
            entity.setCreateTime(obj.optString("create_time"));
            entity.setReleaseTime(obj.optString("release_time"));
            entity.setLastUpdateTime(obj.optString("last_update_time"));
            // Missing numeric fields default to 0 and the comment flag to false.
            boolean commentAble = obj.optBoolean("is_comment", false);
            entity.setComment(commentAble);
            entity.setCommentCount(obj.optInt("comment_num", 0));
            entity.setBrowseCount(obj.optInt("click_times", 0));
            entity.setPraiseCount(obj.optInt("praise_num", 0));
            entity.setShareCount(obj.optInt("share_num", 0));

            // This assignment replaces the share flag set above, so the stored flag is true only
            // when "share_able" reads as the integer 1.
            int shareAble = obj.optInt("share_able");
            entity.setShareAble((shareAble == 1 ? true : false));
            if (type == 0) {
                if (!isSurroundInHeadNews(entity)) {
                    mAllListDatas.add(entity);
                }
            } else if (type == 1) {
                mCategoryListDatas.add(entity);
            } else if (type == 2) {
                mHeaderDatas.add(entity);
            }
        }
    }

    /**
     * Linear search of the current headlines by id. A null entity, or an empty headline list,
     * gives false.
     */
    private boolean isSurroundInHeadNews(NewsEntity entity) {
        boolean result = false;
        if (entity != null) {
            for (NewsEntity e : mHeaderDatas) {
                if (e.getId() == entity.getId()) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Chooses which list's empty view to style from mAllListView's visibility. A network error
     * shows the sad icon and error text; no data hides the icon and shows an empty message that
     * differs for one package constant.
     */
    private void setEmptyViewStyle(boolean networkError){
        boolean isAllListVisible=false;
        // getString needs the fragment attached, so nothing is styled otherwise. Exceptions are
        // printed and the styling is skipped.
        if(isAdded()){
            try {
                isAllListVisible=(mAllListView.getVisibility()==View.VISIBLE);
                if (isAllListVisible) {
                    if (networkError) {
                        mAllListEmptyIcon.setVisibility(View.VISIBLE);
                        mAllListEmptyIcon.setImageResource(R.drawable.ic_v4_task_sad);
                        mAllListEmptyDes.setText(getString(ralrano.core.R.string.load_network_error));
                    } else {
                        mAllListEmptyIcon.setVisibility(View.GONE);
                        if (AppConfig.KOOKO_PACKAGE.equals(AppConfig.getPackage())) {
                            mAllListEmptyDes.setText(getString(ralrano.core.R.string.news_data_empty_kooko));
                        } else {
                            mAllListEmptyDes.setText(getString(ralrano.core.R.string.news_data_empty));
                        }
                    }
                } else {
                    if (networkError) {
                        mCategoryListEmptyIcon.setVisibility(View.VISIBLE);
                        mCategoryListEmptyIcon.setImageResource(R.drawable.ic_v4_task_sad);
                        mCategoryListEmptyDes.setText(getString(ralrano.core.R.string.load_network_error));
                    } else {
                        mCategoryListEmptyIcon.setVisibility(View.GONE);
                        if (AppConfig.KOOKO_PACKAGE.equals(AppConfig.getPackage())) {
                            mCategoryListEmptyDes.setText(getString(ralrano.core.R.string.news_filter_empty_kooko));
                        } else {
                            mCategoryListEmptyDes.setText(getString(ralrano.core.R.string.news_filter_empty));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog and stops the pager loop before writing the latest data to the
        // ue_id-based cache keys, which onViewCreated and initViews read back next time.
        if (mDialog != null) { mDialog.dismiss(); }
        if(isNotFisrst)handler.removeMessages(msgWhat);

        try {
            // 缓存
            if (this.mHeadCacheObj != null) {
                mCache.put(CACHE_HEAD_KEY, this.mHeadCacheObj);
            }

            if (this.mListCacheObj != null) {
                mCache.put(CACHE_LIST_KEY, this.mListCacheObj);
            }

            // Categories are written as a JSON array that includes the "-999" entry, so a later
            // load from cache skips resetCategoryDatas.
            if ((mCategoryDatas != null) && (mCategoryDatas.size() > 0)) {
                JSONArray categoryCacheArr = new JSONArray();
                for (int i=0; i<mCategoryDatas.size(); i++) {
                    JSONObject categoryObj = mCategoryDatas.get(i);
                    categoryCacheArr.put(categoryObj);
                }

                mCache.put(CACHE_CATEGORY_KEY, categoryCacheArr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Taps arriving in quick succession are dropped by isFastDoubleClick for all three views.
        if (!GKUtils.isFastDoubleClick()) {
            if (v == mTitleBackBtn) {
                // The back button finishes the host activity only when it is an MPSNewsPager.
                if (getActivity() instanceof MPSNewsPager) {
                    ((MPSNewsPager) getActivity()).finishActivity();
                }
            } else if (v == mTitleDropDownBtn) {
                // Opening the picker fades the visible list almost to transparent over 400 ms and
                // flips the arrow up. Closing fades it back over 200 ms and flips the arrow down.
                // For one package constant the search view fades along with the all list.
                if (!mIsShow) {
                    if (mAllListView.getVisibility() == View.VISIBLE) {
                        ObjectAnimator.ofFloat(mAllListView, "alpha", new float[] { 1f, 0.03f }).setDuration(400).start();
                        if (AppConfig.CRTC_PACKAGE.equals(AppConfig.getPackage())) {
                            ObjectAnimator.ofFloat(mSearchView, "alpha", new float[] { 1f, 0.03f }).setDuration(400).start();
                        }
                    } else {
                        ObjectAnimator.ofFloat(mCategoryListView, "alpha", new float[] { 1f, 0.03f }).setDuration(400).start();
                    }

                    Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_up_white);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);

                    mIsShow = true;
                } else {
                    if (mAllListView.getVisibility() == View.VISIBLE) {
                        ObjectAnimator.ofFloat(mAllListView, "alpha", new float[] { 0.03f, 1f }).setDuration(200).start();
                        if (AppConfig.CRTC_PACKAGE.equals(AppConfig.getPackage())) {
                            ObjectAnimator.ofFloat(mSearchView, "alpha", new float[] { 0.03f, 1f }).setDuration(200).start();
                        }
                    } else {
                        ObjectAnimator.ofFloat(mCategoryListView, "alpha", new float[] { 0.03f, 1f }).setDuration(200).start();
                    }

                    Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_down_white);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
                    mIsShow = false;
                }

                // Called on every open and close, after mIsShow has been flipped.
                mCategoryView.getViewShowOrMiss();
            } else if (v == mSearchView) {
                // Opens the search screen with a custom enter and exit transition.
                Intent intent = new Intent(getActivity(), MPSHomeSearchPager.class);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            }
        }
    }

    /**
     * Public counterpart to the closing branch of onClick. It does nothing while the picker is
     * closed; otherwise it restores the list alpha, the down arrow and mIsShow, then calls
     * setListviewGone on the category view.
     */
    public void getCategoryViewMiss(){
        if(mIsShow){
            View view = null;
            if (mAllListView.getVisibility() == View.VISIBLE) {
                view = mAllListView;
            } else {
                view = mCategoryListView;
            }

            ObjectAnimator.ofFloat(view, "alpha", new float[] { 0.03f, 1f })
                    .setDuration(200).start();
            Drawable drawable = getResources().getDrawable(
                    R.drawable.ic_v4_arrow_fill_down_white);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight());
            mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
            mIsShow = false;
            mCategoryView.setListviewGone();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK return from a detail screen silently refreshes whichever list is visible.
        // Other results and other request codes leave the lists unchanged.
        switch(requestCode){
            case NEWS_DETAIL_BACK:
                if(resultCode == Activity.RESULT_OK){
                    boolean isAllListVisible=false;
                    isAllListVisible = (mAllListView.getVisibility() == View.VISIBLE);
                    if (isAllListVisible) {
                        getAllHeaderAndListDatas(false);
                    }else{
                        getCategoryListDatas(false);
                    }
                }
                break;
        }
    }
}
