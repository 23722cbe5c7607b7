/*
 * Lists materials in pages from the server and, when the host activity implements the selection
 * listener, reports each ticked row to it as a type-3 material. onViewCreated wires the wait
 * overlay, the load-more footer, the pull-to-refresh list and the click handling, and then loads
 * page 1 with the overlay shown. getListDatas replaces mListDatas, and loadMoreDatas appends the
 * page whose URL came from the previous response's "next" field. mIsLoading is true only while an
 * append is running, and a refresh gesture during that time is closed without reloading. A
 * listener option can limit selection to a single ticked row.
 */
package com.ralrano.model.admin.create;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.SuperCreateMatrialListAdapter;
import com.ralrano.modules.SuperMatrialEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import galnotec.core.pulltorefresh.library.PullToRefreshBase;
import galnotec.core.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuperCreateMatrialFragment4 extends Fragment {
    /**
     * Used only as the key passed to AppConfig.getRequestHelper.
     */
    private static final String TAG = SuperCreateMatrialFragment4.class.getSimpleName();

    private LinearLayout mDialog;
    private TextView mEmptyView;
    private LinearLayout mFooterView;
    private PullToRefreshListView mPullRefreshView;

    /**
     * Handed to the adapter's constructor; each change made here is followed by
     * notifyDataSetChanged.
     */
    private List<JSONObject> mListDatas = new ArrayList<JSONObject>();
    private SuperCreateMatrialListAdapter mAdapter;
    private VolleyRequestHelper mRequestHelper;
    /**
     * Holds the "next" field of the latest response; "" (key absent) or "null" (JSON null) both
     * mean there is no further page.
     */
    private String mNextPageUrl;

    /**
     * Set when a load-more starts and cleared by either of its handlers.
     */
    private boolean mIsLoading;
    /**
     * Null unless the host activity implements the listener; that decides select mode and whether
     * clicks do anything.
     */
    private SuperCreateMatrialFragment1.OnSelectedMatrialListener mListener;
    @Override
    public void onAttach(Activity activity) {
        try {
            if(activity instanceof SuperCreateMatrialFragment1.OnSelectedMatrialListener)
                this.mListener = (SuperCreateMatrialFragment1.OnSelectedMatrialListener) activity;
        }catch(ClassCastException e){
            throw new ClassCastException(activity.toString()
                    + " must implement OnSelectedMatrialListener");
        }
        super.onAttach(activity);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v4_super_create_add_matrial_frame, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must be created before the adapter below, which receives it, and before the first
        // request.
        mRequestHelper = AppConfig.getRequestHelper(TAG);

        mDialog = (LinearLayout) getView().findViewById(R.id.wait_dialog_root);
        // A tap on the overlay hides it and cancels pending requests; quick repeat taps are
        // ignored.
        mDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!GKUtils.isFastDoubleClick()){
                    mDialog.setVisibility(View.GONE);
                    mRequestHelper.cancelRequest();
                }
            }
        });

        // Attached as the list footer and shown only while a next-page request runs.
        mFooterView = (LinearLayout) getActivity().getLayoutInflater().inflate(ralrano.core.R.layout.mps_list_footer, null);
        mFooterView.setVisibility(View.GONE);

        mPullRefreshView = (PullToRefreshListView) getView().findViewById(R.id.matrial_refresh_list);
        mPullRefreshView.getRefreshableView().addFooterView(mFooterView);

        // Left at its layout visibility here; getListDatas hides it before each load.
        mEmptyView = (TextView) getView().findViewById(R.id.empty_tv);

        boolean isSelectMode = mListener != null;
        // The adapter gets 4 here, while selected entities and removeMatrial below use 3.
        mAdapter = new SuperCreateMatrialListAdapter(getActivity(),mListDatas, 4,
                mRequestHelper, isSelectMode);
        mPullRefreshView.setAdapter(mAdapter);
        mPullRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // During a running append the gesture is closed at once, so a page-1 reload cannot
                // clear the list underneath it.
                if(!mIsLoading) {
                    String date = DateUtils.formatDateTime(getActivity(),
                            System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE |DateUtils.FORMAT_ABBREV_ALL);
                    mPullRefreshView.getLoadingLayoutProxy().setLastUpdatedLabel(date);
                    // Passes false because the pull header already shows progress, so the blocking
                    // overlay stays hidden.
                    getListDatas(false);
                } else {
                    mPullRefreshView.onRefreshComplete();
                }
            }
        });
        mPullRefreshView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // For example, "next": null leaves "null" here, so the footer hides and no request
                // is sent.
                if(!GeneralTools.isEmpty(mNextPageUrl) && !"null".equals(mNextPageUrl)){
                    if(!mIsLoading) {
                        mIsLoading = true;
                        mFooterView.setVisibility(View.VISIBLE);
                        loadMoreDatas();
                    }
                }else {
                    mFooterView.setVisibility(View.GONE);
                }
            }
        });

        mPullRefreshView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(mListener != null){
                    JSONObject jsonObj = (JSONObject) parent.getItemAtPosition(position);
                    if(jsonObj != null){
                        try {
                            String matrialId = jsonObj.optString("id");

                            // In this mode every check in the adapter is cleared first, so at most
                            // the clicked row can end up ticked.
                            boolean isHtmlOnly = mListener.canOnlySelectHtml();
                            if(isHtmlOnly){
                                // After this call the clicked row reads as unselected in the
                                // adapter, so the limit test below treats the click as a new tick;
                                // the listener's own count is not changed here.
                                mAdapter.removeAllCheck();
                            }

                            // at most 8 chapters in total
                            if(!mAdapter.isSelectedAtPosition(matrialId) && mListener.hasSelectedCount() >= 8 - mListener.currentChapterCount() ){
                                GeneralTools.showToast(getActivity(), getString(ralrano.core.R.string.super_course_chapters_max));
                            }else{
                                // The state read back after the click decides between add and
                                // remove.
                                mAdapter.clickPosition(matrialId);
                                boolean isSelected = mAdapter.isSelectedAtPosition(matrialId);
                                if(isSelected){
                                    SuperMatrialEntity entity = new SuperMatrialEntity();
                                    entity.setMatrialType(3);
                                    entity.setMatrialId(matrialId);
                                    entity.setMatrialJson(jsonObj.toString());
                                    mListener.addMatrial(entity);
                                }else {
                                    mListener.removeMatrial(3, matrialId);
                                }
                            }
                        }catch (Exception e){
                            // An exception from the listener callbacks is printed, and that click
                            // has no further effect.
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        getListDatas(true);
    }

    /**
     * isNeedDialog is true only for the first load; refreshes pass false.
     */
    private void getListDatas(final boolean isNeedDialog) {
        if(isNeedDialog){
            mDialog.setVisibility(View.VISIBLE);
        }else {
            mDialog.setVisibility(View.GONE);
        }
        // Hides any earlier empty or error text before the request is sent.
        mEmptyView.setVisibility(View.GONE);
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.setVisibility(View.GONE);
                mPullRefreshView.onRefreshComplete();
                if (response != null) {
                    // Cleared only once a non-null response arrives, so a failed reload keeps the
                    // old rows.
                    mListDatas.clear();
                    mNextPageUrl = response.optString("next");
                    JSONArray jsonArr = response.optJSONArray("results");
                    if(jsonArr != null){
                        for(int i = 0; i < jsonArr.length(); i ++){
                            JSONObject jsObject = jsonArr.optJSONObject(i);
                            mListDatas.add(jsObject);
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                    // An empty page shows the empty text, while a null response shows the error
                    // text.
                    if(mListDatas.size() == 0){
                        mEmptyView.setVisibility(View.VISIBLE);
                        mEmptyView.setText(ralrano.core.R.string.lightapp_material_empty);
                    }else{
                        mEmptyView.setVisibility(View.GONE);
                    }
                } else {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mEmptyView.setText(ralrano.core.R.string.lightapp_material_error);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error text is shown even when rows from an earlier load remain.
                mEmptyView.setVisibility(View.VISIBLE);
                mEmptyView.setText(ralrano.core.R.string.lightapp_material_error);
                mDialog.setVisibility(View.GONE);
                mPullRefreshView.onRefreshComplete();
                if (error != null) {
                    if (error.networkResponse != null) {//如果有错误信息
                        int code = error.networkResponse.statusCode;
                        // Status 401 or 403 triggers the alert for an expired token; other
                        // failures only show the error text.
                        if (code == 401 || code == 403) {
                            LogicUtils.getInstance().showAlertAfterTokenExpired(
                                    getActivity());
                        }
                    }
                }
            }
        };
        mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "material/" + "?count=" + 10
                + "&page=" + 1 + "&status=" + 0 + "&order=-create_time" + "&product_line=" + 0 + "&category="
                + 5, 180000, true, successListener, errorListener);
    }

    /**
     * Called only after the caller has checked mNextPageUrl and set mIsLoading.
     */
    private void loadMoreDatas(){
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Clearing the flag first lets the next time the last row becomes visible start
                // another page.
                mIsLoading = false;
                mFooterView.setVisibility(View.GONE);
                if (response != null) {
                    // A last page yields "" or "null" here, which stops further appends.
                    mNextPageUrl = response.optString("next");
                    JSONArray jsonArr = response.optJSONArray("results");
                    if(jsonArr != null){
                        for(int i = 0; i < jsonArr.length(); i ++){
                            JSONObject jsObject = jsonArr.optJSONObject(i);
                            mListDatas.add(jsObject);
                        }
                        // Only runs when a results array arrived, since nothing changes otherwise.
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // mNextPageUrl is left unchanged, so reaching the end of the list again retries
                // the same page.
                mIsLoading = false;
                mFooterView.setVisibility(View.GONE);
                if (error != null) {
                    if (error.networkResponse != null) {//如果有错误信息
                        int code = error.networkResponse.statusCode;
                        if (code == 401 || code == 403) {
                            LogicUtils.getInstance().showAlertAfterTokenExpired(
                                    getActivity());
                        }
                    }
                }
            }
        };
        mRequestHelper.getJSONObject4Get(mNextPageUrl, 180000, true, successListener, errorListener);
    }

    @Override
    public void onDestroy() {
        // Cancels outstanding requests, whose listeners would otherwise update this fragment's
        // views after it is destroyed.
        mRequestHelper.cancelRequest();
        super.onDestroy();
    }
}
