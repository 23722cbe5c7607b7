/*
 * Shows a pull-to-refresh list of materials loaded as paged JSON from the server. When the host
 * activity implements the selection listener, the user can tick rows, and each tick is reported to
 * that listener as a type-2 material. onViewCreated finds the views, wires the listeners and
 * starts the first load with the wait overlay shown. getListDatas replaces the list with page 1,
 * and loadMoreDatas appends the page named by mNextPageUrl once the last row becomes visible.
 * mIsLoading is set only while a load-more is running, and during that time a pull-to-refresh ends
 * at once without reloading.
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

public class SuperCreateMatrialFragment3 extends Fragment {
    /**
     * Used only as the key passed to AppConfig.getRequestHelper.
     */
    private static final String TAG = SuperCreateMatrialFragment3.class.getSimpleName();

    private LinearLayout mDialog;
    private TextView mEmptyView;
    private LinearLayout mFooterView;
    private PullToRefreshListView mPullRefreshView;

    /**
     * Handed to the adapter's constructor; every change made here is followed by
     * notifyDataSetChanged so the list redraws.
     */
    private List<JSONObject> mListDatas = new ArrayList<JSONObject>();
    private SuperCreateMatrialListAdapter mAdapter;
    private VolleyRequestHelper mRequestHelper;
    /**
     * Holds the "next" field of the latest response. optString gives "" when the key is absent and
     * the text "null" for a JSON null, so both mean there is no further page.
     */
    private String mNextPageUrl;

    /**
     * Set when a load-more request starts and cleared in both its success and error handlers.
     */
    private boolean mIsLoading;

    /**
     * Stays null unless the host activity implements the listener; it decides select mode for the
     * adapter and whether item clicks do anything.
     */
    private SuperCreateMatrialFragment1.OnSelectedMatrialListener mListener;

    /**
     * A host that does not implement the listener leaves mListener null, and the fragment then
     * works as a plain browsing list.
     */
    public void onAttach(Activity activity) {
        try {
            if (activity instanceof SuperCreateMatrialFragment1.OnSelectedMatrialListener)
                this.mListener = (SuperCreateMatrialFragment1.OnSelectedMatrialListener) activity;
        } catch (ClassCastException e) {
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
        // Must run before the adapter is built below, because the adapter receives this helper,
        // and before any request is sent.
        mRequestHelper = AppConfig.getRequestHelper(TAG);

        mDialog = (LinearLayout) getView().findViewById(R.id.wait_dialog_root);
        // Tapping the wait overlay hides it and cancels the helper's pending requests; the
        // double-click guard ignores a second tap that comes too quickly.
        mDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!GKUtils.isFastDoubleClick()) {
                    mDialog.setVisibility(View.GONE);
                    mRequestHelper.cancelRequest();
                }
            }
        });

        // The footer serves as the load-more indicator; it is attached under the rows and stays
        // hidden until a next-page request starts.
        mFooterView = (LinearLayout) getActivity().getLayoutInflater().inflate(ralrano.core.R.layout.mps_list_footer, null);
        mFooterView.setVisibility(View.GONE);

        mPullRefreshView = (PullToRefreshListView) getView().findViewById(R.id.matrial_refresh_list);
        mPullRefreshView.getRefreshableView().addFooterView(mFooterView);

        mEmptyView = (TextView) getView().findViewById(R.id.empty_tv);
        mEmptyView.setVisibility(View.GONE);

        boolean isSelectMode = mListener != null;
        // The 2 is the same type code that this fragment puts on selected entities and passes to
        // removeMatrial.
        mAdapter = new SuperCreateMatrialListAdapter(getActivity(), mListDatas, 2,
                mRequestHelper, isSelectMode);
        mPullRefreshView.setAdapter(mAdapter);
        mPullRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // If a load-more is still running, the gesture is closed at once, so a page-1
                // reload cannot clear mListDatas while that append is pending.
                if (!mIsLoading) {
                    String date = DateUtils.formatDateTime(getActivity(),
                            System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    mPullRefreshView.getLoadingLayoutProxy().setLastUpdatedLabel(date);
                    // Passes false because the pull header already shows progress, so the blocking
                    // overlay is hidden.
                    getListDatas(false);
                } else {
                    mPullRefreshView.onRefreshComplete();
                }
            }
        });
        mPullRefreshView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // For example, a last page with "next": null leaves "null" here, so the footer is
                // hidden and no request is sent.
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

        mPullRefreshView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null) {
                    JSONObject jsonObj = (JSONObject) parent.getItemAtPosition(position);
                    if (jsonObj != null) {
                        try {
                            String matrialId = jsonObj.optString("id");
                            // at most 8 chapters in total
                            if (!mAdapter.isSelectedAtPosition(matrialId) && mListener.hasSelectedCount() >= 8 - mListener.currentChapterCount()) {
                                GeneralTools.showToast(getActivity(), getString(ralrano.core.R.string.super_course_chapters_max));
                            } else {
                                // The click changes the row's state, and the state read back
                                // afterwards decides whether the listener gets an add or a remove.
                                mAdapter.clickPosition(matrialId);
                                boolean isSelected = mAdapter.isSelectedAtPosition(matrialId);
                                if (isSelected) {
                                    SuperMatrialEntity entity = new SuperMatrialEntity();
                                    entity.setMatrialType(2);
                                    entity.setMatrialId(matrialId);
                                    entity.setMatrialJson(jsonObj.toString());
                                    mListener.addMatrial(entity);
                                } else {
                                    mListener.removeMatrial(2, matrialId);
                                }
                            }
                        } catch (Exception e) {
                            // Any exception from the listener callbacks is printed, and that click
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
        if (isNeedDialog) {
            mDialog.setVisibility(View.VISIBLE);
        } else {
            mDialog.setVisibility(View.GONE);
        }
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.setVisibility(View.GONE);
                mPullRefreshView.onRefreshComplete();
                if (response != null) {
                    // Old rows are cleared only when a non-null response arrives, so on failure
                    // the previous rows stay on screen.
                    mListDatas.clear();
                    mNextPageUrl = response.optString("next");
                    JSONArray jsonArr = response.optJSONArray("results");
                    if (jsonArr != null) {
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject jsObject = jsonArr.optJSONObject(i);
                            mListDatas.add(jsObject);
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                    // An empty page shows the empty text, while a null response shows the error
                    // text instead.
                    if (mListDatas.size() == 0) {
                        mEmptyView.setVisibility(View.VISIBLE);
                        mEmptyView.setText(ralrano.core.R.string.material_all_empty);
                    } else {
                        mEmptyView.setVisibility(View.GONE);
                    }
                } else {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mEmptyView.setText(ralrano.core.R.string.material_all_error);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error text is shown even if rows from an earlier load are still listed.
                mEmptyView.setVisibility(View.VISIBLE);
                mEmptyView.setText(ralrano.core.R.string.material_all_error);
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
                + "&page=" + 1 + "&status=" + 0 + "&order=-create_time" + "&product_line=" + 2, 180000, true, successListener,
                errorListener);
    }

    /**
     * Called only after the caller has checked that mNextPageUrl names a page and has set
     * mIsLoading.
     */
    private void loadMoreDatas() {
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The flag is cleared before parsing, so the next time the last row becomes
                // visible another page can be requested.
                mIsLoading = false;
                mFooterView.setVisibility(View.GONE);
                if (response != null) {
                    // Overwriting the URL moves to the following page; a last page yields "" or
                    // "null", which stops further load-more calls.
                    mNextPageUrl = response.optString("next");
                    JSONArray jsonArr = response.optJSONArray("results");
                    if (jsonArr != null) {
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject jsObject = jsonArr.optJSONObject(i);
                            mListDatas.add(jsObject);
                        }
                        // Only runs when a results array was present, since nothing changes
                        // otherwise.
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure mNextPageUrl keeps its value, so reaching the end of the list again
                // retries the same page.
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
        mRequestHelper.getJSONObject4Get(mNextPageUrl, 180000, true, successListener,
                errorListener);
    }

    @Override
    public void onDestroy() {
        // Cancels the helper's outstanding requests, whose listeners would otherwise update this
        // fragment's views after it is destroyed.
        mRequestHelper.cancelRequest();
        super.onDestroy();
    }

}
