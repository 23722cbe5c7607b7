/*
 * Shows a pull-to-refresh list of question-and-answer entries fetched as paged JSON from the
 * server, where tapping a row opens a detail screen. onCreate reads the url and flags from the
 * arguments, builds the view tree once and requests the first page. Pulling down reloads the first
 * page, while reaching the end follows the server's "next" link and appends to the list. The
 * tapped row's index and id are kept so that onResume can refetch just that entry and replace it
 * in place, or reload everything for admin lists. All three request paths write mListDatas, the
 * list the adapter reads.
 */
package com.ralrano.model.zhiliao;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.QAItemListAdapter;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnCountChangeListener;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import galnotec.core.pulltorefresh.library.PullToRefreshBase;
import galnotec.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 咨询answer动态的Fragment
 */
public class MPSQAItemFragment extends Fragment {
    /**
     * Argument keys read in onCreate. A missing url stays null and then falls back to the relation
     * endpoint in getDatas; both flags default to false.
     */
    public static final String QA_URL_KEY = "qa_url";
    public static final String QA_ISFIND_DATA = "is_find_data";
    public static final String QA_ADMIN_DATA = "is_admin_data" ;
    private LinearLayout mFooterView;
    private TextView mEmptyViewDes;
    private ImageView mEmptyViewIcon;
    private QAItemListAdapter mListAdapter;
    /**
     * Backing list handed to the adapter: getDatas clears and refills it, loadMoreMineDatas
     * appends to it, and getSigleDatas swaps one element, each followed by notifyDataSetChanged.
     */
    private ArrayList<JSONObject> mListDatas;
    private PullToRefreshListView mRefreshList;
    private ListView mListView;
    private RelativeLayout mRootLayout;
    private View mEmptyRootView;
    private MPSWaitDialog mDialog;

    private VolleyRequestHelper mRequestHelper;
    /* 服务器返回的下一页链接 */
    private String mNextUrl;
    /* 是否正在加载*/
    private boolean mIsLoading;
    /* 加载条目数量*/
    private int mItemCount = 8;

    /*查询列表的url */
    private String mUrl;
    /*是否查找数据的列表 */
    private boolean isFindData;
    /*是否我管理数据 */
    private boolean mIsAdmin;
    /*点击某一条后更新的id */
    private int mClickID = -1;
    /*点击某一条的索引*/
    private int mClickPosition = -1;

    /* 监听器 */
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnCountChangeListener.class);


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mUrl = args.getString(QA_URL_KEY);
            isFindData = args.getBoolean(QA_ISFIND_DATA);
            mIsAdmin = args.getBoolean(QA_ADMIN_DATA, false);
        }
        listeners.addListener(this);

        // The view is inflated here with no parent rather than in onCreateView, so the same tree
        // and its loaded list survive each time the fragment's view is recreated.
        mRootLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.qa_item_fragment, null);
        initViews();
        // The first page loads without the wait dialog.
        getDatas(mUrl, false);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cached root may still be attached to the container from an earlier onCreateView;
        // Android throws IllegalStateException when a view that already has a parent is added, so
        // it is detached first.
        final ViewGroup parent = (ViewGroup) mRootLayout.getParent();
        if (parent != null) {
            parent.removeView(mRootLayout);
        }
        return mRootLayout;
    }


    /**
     * 初始化页面元素
     */
    private void initViews() {
        listeners.addListener(this);

        // The wait dialog's cancel action goes through this same helper, which is the one all
        // requests below use.
        mRequestHelper = AppConfig.getRequestHelper(mUrl);
        mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg,
                true, new MPSWaitDialog.OnDialogCancelListener() {

            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }

        });


        mRefreshList = (PullToRefreshListView) mRootLayout.findViewById(R.id.mine_refresh_listview);
        // The footer stays hidden except while a next-page request is running.
        mFooterView = (LinearLayout) getActivity().getLayoutInflater().inflate(ralrano.core.R.layout.mps_list_footer, null);
        mFooterView.setVisibility(View.GONE);

        mEmptyRootView = getActivity().getLayoutInflater().inflate(R.layout.v4_empty_view, null);
        mEmptyViewIcon = (ImageView) mEmptyRootView.findViewById(R.id.emptyViewIcon);
        mEmptyViewDes = (TextView) mEmptyRootView.findViewById(R.id.emptyViewDes);
        // Admin lists show the empty-state text in grey.
        if(mIsAdmin){
            mEmptyViewDes.setTextColor(Color.parseColor("#a8a8a8"));
        }
        mEmptyViewIcon.setVisibility(View.GONE);


        mListDatas = new ArrayList<JSONObject>();

        mListAdapter = new QAItemListAdapter(getActivity(), mListDatas, isFindData);


        mListView = mRefreshList.getRefreshableView();

        //listview中添加尾视图(加载更多)
        mListView.addFooterView(mFooterView);
        //为listview设置空视图
        mListView.setEmptyView(mEmptyRootView);
        //为listview设置adapter
        mListView.setAdapter(mListAdapter);
        //添加刷新
        mRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // While a load-more request is in flight the refresh is ended at once, with no
                // request, so two responses never write the list together.
                if (mIsLoading) {
                    mRefreshList.onRefreshComplete();
                } else {
                    // A refresh always returns to the first page with 8 items.
                    mItemCount = 8;
                    String label = DateUtils.formatDateTime(
                            getActivity(),
                            System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL);
                    // Update the LastUpdatedLabel 设置更新标签
                    mRefreshList.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    getDatas(mUrl, false);
                }
            }
        });

        // 设置滚动到尾部的监听
        mRefreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                // optString turns a JSON null "next" into the text "null", so both that and an
                // empty value mean there is no further page.
                if (!GeneralTools.isEmpty(mNextUrl) && !"null".equals(mNextUrl)) {

                    if (!mIsLoading) {
                        // Set before the request and cleared in both callbacks of
                        // loadMoreMineDatas, so one end-of-list event starts one request.
                        mIsLoading = true;

                        mFooterView.setVisibility(View.VISIBLE);

                        /** 上拉加载 */
                        loadMoreMineDatas();
                    }

                } else {
                    mFooterView.setVisibility(View.GONE);
                }
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // For the footer row getItemAtPosition gives null, because addFooterView was
                // called without data, so tapping it does nothing.
                JSONObject jsonObj = (JSONObject) parent.getItemAtPosition(position);
                if (jsonObj != null) {
                    Intent intent = new Intent(getActivity(), MPSZhiLiaoDetailPager.class);
                    // getSigleDatas uses this value as an index into mListDatas, which assumes one
                    // row above the data; a tap on position 1 is stored as index 0.
                    mClickPosition = position - 1;
                    mClickID = jsonObj.optInt("id");
                    // Find lists pass the entry's own "id", while other lists pass its "plane"
                    // field.
                    if (isFindData) {
                        intent.putExtra("dataid", jsonObj.optInt("id"));
                    } else {
                        intent.putExtra("dataid", jsonObj.optInt("plane"));
                    }
                    if (mIsAdmin) {
                        intent.putExtra("isAdmin", true);
                    }
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
                }
            }
        });
        // The empty view starts in the no-data state until a request fails.
        setSuccessEmptyView();

    }

    /**
     * 通过不同的url切换数据
     */
    public void refreshData(String url) {
        // Only the url changes; the page size stays as it was and no dialog is shown.
        mUrl = url;
        getDatas(mUrl, false);
    }

    /**
     * 获取数据
     */
    private void getDatas(String httpUrl, boolean isshowdialog) {
        // Any dialog still showing from an earlier request is dismissed first.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if (isshowdialog) {
            mDialog.show();
        }
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                mRefreshList.onRefreshComplete();
                if (response != null) {
                    if (isFindData) {
                        GeneralTools.dazhi("发现问答--->" + response.toString());
                    }

                    int count = response.optInt("count");
                    // The next link is read on every reply, so a refresh resets load-more to the
                    // second page.
                    mNextUrl = response.optString("next");
                    // The list is cleared before the count is checked, so a reply with a count of
                    // 0 empties the list and the empty view shows the no-data message.
                    mListDatas.clear();
                    if (count == 0) {
                        setSuccessEmptyView();
                    } else {

                        JSONArray jsonArr = response.optJSONArray("results");

                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject jsonObj = jsonArr.optJSONObject(i);
                            mListDatas.add(jsonObj);
                        }

                    }
                    mListAdapter.notifyDataSetChanged();
                } else {
                    // A null reply leaves the old items in place and only changes the empty-view
                    // message.
                    setFailedEmptyView();
                }
            }

        };

        Response.ErrorListener listener2 = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                mRefreshList.onRefreshComplete();
                // Items already shown are kept; the network-error message is visible only while
                // the list is empty.
                setFailedEmptyView();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    // 401 or 403 leads to the expired-token alert; other status codes only change
                    // the empty view.
                    if (statusCode == 401
                            || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(
                                getActivity());
                    }
                }
            }
        };

        // An empty url falls back to the relation list endpoint.
        if (GeneralTools.isEmpty(httpUrl)) {
            httpUrl = AppConfig.getHostV2() + "social/plane/relation/";
        }
        // The page size is appended with '&' when httpUrl already carries a query string (the
        // tab urls start one with '?'), otherwise with '?'. With 8, "...?type=1&order=-last_update_time" becomes
        // "...&count=8".
        httpUrl += (httpUrl.contains("?") ? "&" : "?") + "count=" + mItemCount;
        if (isFindData) {
            GeneralTools.dazhi("发现问答url--->" + httpUrl);
        }
        // The count parameter is not reset between calls, but httpUrl is a local copy, so mUrl
        // never builds up repeated count parameters.
        mRequestHelper.getJSONObject4Get(httpUrl, 180000, true, listener, listener2);

    }


    /**
     * 上拉加载新数据
     */
    private void loadMoreMineDatas() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Cleared before the reply is checked, so a null reply cannot block later loads.
                mIsLoading = false;
                if (response != null) {
                    // When the last page comes back with a null "next", this becomes "null" and
                    // the next end-of-list event hides the footer instead of loading.
                    mNextUrl = response.optString("next");

                    final JSONArray jsonArr = response.optJSONArray("results");

                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject jsonObj = jsonArr.optJSONObject(i);
                        mListDatas.add(jsonObj);
                    }

                    mListAdapter.notifyDataSetChanged();
                }
            }

        };

        Response.ErrorListener listener2 = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mIsLoading = false;
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401
                            || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }

            }
        };
        // The server's next link is used as it is, with no count added.
        mRequestHelper.getJSONObject4Get(mNextUrl, 180000, true, listener, listener2);
    }




    /** 没有数据的情况*/
    private void setSuccessEmptyView() {
        mEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_smile);
        mEmptyViewDes.setText(ralrano.core.R.string.qa_no_new_questions);
    }

    /** 数据获取失败情况*/
    private void setFailedEmptyView() {
        mEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_sad);
        mEmptyViewDes.setText(ralrano.core.R.string.task_network_error);
    }

    /**
     * 查询单条数据
     */
    private void getSigleDatas() {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                mRefreshList.onRefreshComplete();
                if (response != null) {
                    // Removing and then inserting at the same index keeps the row order while
                    // replacing the stale entry with the fresh one.
                    mListDatas.remove(mClickPosition);
                    mListDatas.add(mClickPosition, response);
                    mListAdapter.notifyDataSetChanged();
                    GeneralTools.dazhi("单条问答--->" + response.toString());
                }
                // Both markers are reset after every reply and error, so a later resume does not
                // refetch the same entry.
                mClickID = -1;
                mClickPosition = -1;
            }

        };

        Response.ErrorListener listener2 = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                GeneralTools.dazhi("单条问答失败--->");
                mRefreshList.onRefreshComplete();
                mClickID = -1;
                mClickPosition = -1;

                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401
                            || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };

        String httpUrl;
        if (isFindData) {
            // The clicked id goes in the path; find lists use the detail endpoint, and other lists
            // use the relation detail endpoint.
            httpUrl = AppConfig.getHostV2() + "social/plane/detail/" + mClickID;
        } else {
            httpUrl = AppConfig.getHostV2() + "social/plane/relation/detail/" + mClickID;
        }
        GeneralTools.dazhi("单条问答httpUrl--->" + httpUrl);

        mRequestHelper.getJSONObject4Get(httpUrl, 180000, true, listener, listener2);

    }


    @Override
    public void onResume() {
        super.onResume();
        // Returning from the detail screen hides any footer left visible by an interrupted
        // load-more.
        mFooterView.setVisibility(View.GONE);
        // Admin lists reload the whole first page on every resume, including the first one after
        // onCreate. Other lists refetch only the entry opened last, and only when a tap recorded
        // both its id and its index.
        if(mIsAdmin){
            getDatas(mUrl,false);
        }else{
            if (mClickID != -1 && mClickPosition != -1) {
                getSigleDatas();
            }
        }

    }

    @Override
    public void onDestroy() {
        // listeners is static, so this acts on the proxy shared by every instance of this
        // fragment.
        listeners.removeAllListeners();
        super.onDestroy();
    }
}
