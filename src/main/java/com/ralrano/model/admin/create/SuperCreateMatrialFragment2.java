/*
 * Lists materials fetched from the server's material endpoint with category 1 in a pull-to-refresh
 * list, and lets the host activity pick rows from it. It reuses OnSelectedMatrialListener from
 * SuperCreateMatrialFragment1 and has the same flow: the first page comes from getListDatas, and
 * further pages come from loadMoreDatas, which follows the latest "next" link and appends to the
 * shared mListDatas. mIsLoading guards only the next-page load, and a pull refresh is refused
 * while that load runs. Compared with the sibling, this fragment passes 1 to the adapter and
 * reports selections as type 0.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.SuperCreateMatrialListAdapter;
import com.ralrano.model.admin.create.SuperCreateMatrialFragment1.OnSelectedMatrialListener;
import com.ralrano.modules.SuperMatrialEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import galnotec.core.pulltorefresh.library.PullToRefreshBase;
import galnotec.core.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import galnotec.core.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import galnotec.core.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuperCreateMatrialFragment2 extends Fragment{

    private static final String TAG = SuperCreateMatrialFragment2.class.getSimpleName();

    private VolleyRequestHelper mRequestHelper;
    private PullToRefreshListView mPullRefreshView;
    private SuperCreateMatrialListAdapter mAdapter;
    private LinearLayout mDialog;
    private TextView mEmptyView;
    private LinearLayout mFooterView;

    /**
     * Null when the activity does not implement the shared interface. Selection is then turned off
     * in both the adapter and the click handler.
     */
    private OnSelectedMatrialListener mListener;

    /**
     * The adapter shares this list. Page 1 replaces its contents and later pages are appended.
     */
    private List<JSONObject> mListDatas = new ArrayList<JSONObject>();

    /**
     * Holds the latest "next" link. An empty value or the text "null" ends paging.
     */
    private String mNextPageUrl;
    /**
     * Set only while a next-page request is in flight. It keeps a pull refresh from clearing rows
     * that a page load is about to extend.
     */
    private boolean mIsLoading;

    @Override
    public void onAttach(Activity activity) {
        try {
            // Activities without the interface are allowed, and the fragment then only shows rows.
            if (activity instanceof OnSelectedMatrialListener) {
                mListener = (OnSelectedMatrialListener)activity;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()+" must implement OnSelectedMatrialListener");
        }
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v4_super_create_add_matrial_frame, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This one helper carries every request of the fragment and is used again to cancel them.
        mRequestHelper = AppConfig.getRequestHelper(TAG);

        mDialog = (LinearLayout) getView().findViewById(R.id.wait_dialog_root);
        // A tap on the overlay cancels the running request and hides the overlay, unless
        // GKUtils.isFastDoubleClick() returns true.
        mDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!GKUtils.isFastDoubleClick()) {
                    mDialog.setVisibility(View.GONE);
                    mRequestHelper.cancelRequest();
                }
            }
        });

        mFooterView = (LinearLayout)getActivity().getLayoutInflater()
                .inflate(ralrano.core.R.layout.mps_list_footer, null);
        mFooterView.setVisibility(View.GONE);

        mPullRefreshView = (PullToRefreshListView) getView().findViewById(R.id.matrial_refresh_list);
        // The footer must be attached before setAdapter below. It becomes visible only during a
        // page load.
        mPullRefreshView.getRefreshableView().addFooterView(mFooterView);

        mEmptyView = (TextView) getView().findViewById(R.id.empty_tv);
        mEmptyView.setVisibility(View.GONE);

        // The 1 passed here, and type 0 used for entities, are the values that set this list apart
        // from SuperCreateMatrialFragment1.
        boolean canMulSelect = (mListener!= null);
        mAdapter = new SuperCreateMatrialListAdapter(getActivity(), mListDatas,
                1, mRequestHelper, canMulSelect);
        mPullRefreshView.setAdapter(mAdapter);

        mPullRefreshView.setOnRefreshListener(new OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A refresh started during a page load is closed immediately instead of replacing
                // the list.
                if (!mIsLoading) {
                    String label = DateUtils.formatDateTime(getActivity(),
                            System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME
                            | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_ALL);

                    mPullRefreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    getListDatas(false);
                } else {
                    mPullRefreshView.onRefreshComplete();
                }
            }
        });

        mPullRefreshView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Both an empty link and the literal "null" that optString can produce for JSON
                // null mean that no page remains.
                if (!GeneralTools.isEmpty(mNextPageUrl) && !"null".equals(mNextPageUrl)) {
                    if (!mIsLoading) {
                        // Setting the flag before the request keeps repeated last-item events from
                        // sending duplicate page loads.
                        mIsLoading = true;
                        mFooterView.setVisibility(View.VISIBLE);
                        loadMoreDatas();
                    }
                } else {
                    mFooterView.setVisibility(View.GONE);
                }
            }
        });

        mPullRefreshView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                if (mListener != null) {
                    JSONObject jsonObj = (JSONObject) parent.getItemAtPosition(position);
                    if (jsonObj != null) {
                        try {
                            String matrialId = jsonObj.optString("id");
                            // 已有章节与新选素材合计最多8个
                            boolean beyond = !mAdapter.isSelectedAtPosition(matrialId)
                                    && mListener.hasSelectedCount() >= 8 - mListener.currentChapterCount();
                            // Example: with 6 chapters, the limit is 8 - 6 = 2. Once 2 materials
                            // are chosen, any other unselected row is refused, but selected rows
                            // can still be tapped to remove them.
                            if (beyond) {
                                GeneralTools.showToast(getActivity(),
                                        ralrano.core.R.string.super_course_chapters_max);
                                return;
                            }

                            // The new state comes from the adapter after the click, and that state
                            // decides between add and remove.
                            mAdapter.clickPosition(matrialId);
                            boolean isSelected = mAdapter.isSelectedAtPosition(matrialId);
                            if (isSelected) {
                                SuperMatrialEntity entity = new SuperMatrialEntity();
                                // This list uses type 0 both when adding and in removeMatrial
                                // below, so the activity can find the entity again.
                                entity.setMatrialType(0);
                                entity.setMatrialId(matrialId);
                                entity.setMatrialJson(jsonObj.toString());
                                mListener.addMatrial(entity);
                            } else {
                                mListener.removeMatrial(0, matrialId);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        // Shows the wait overlay for the initial load only.
        getListDatas(true);
    }

    /**
     * 获取列表相关数据
     */
    private void getListDatas(boolean firstRequest) {
        // When a pull refresh starts the load, the overlay is hidden because the refresh header
        // already shows progress.
        if (firstRequest) {
            mDialog.setVisibility(View.VISIBLE);
        } else {
            mDialog.setVisibility(View.GONE);
        }
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                mDialog.setVisibility(View.GONE);
                mPullRefreshView.onRefreshComplete();

                if (response != null) {
                    // Old rows are dropped only once a response arrives, and paging restarts from
                    // page 1's "next" link.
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

                    // Zero rows shows the empty text, and a null response shows the error text.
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

        Response.ErrorListener error = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mEmptyView.setVisibility(View.VISIBLE);
                mEmptyView.setText(ralrano.core.R.string.material_all_error);

                mDialog.setVisibility(View.GONE);
                mPullRefreshView.onRefreshComplete();
                if (error != null) {
                    if (error.networkResponse != null) {
                        int code = error.networkResponse.statusCode;
                        // An HTTP 401 or 403 means the token was rejected, so the expired-token
                        // alert is shown on top of the error text.
                        if (code == 401 || code == 403) {
                            LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                        }
                    }
                }
            }
        };

        // Gives host +
        // "material/?count=10&page=1&status=0&order=-create_time&product_line=0&category=1", the
        // first 10 rows ordered by create_time descending.
        StringBuilder sb = new StringBuilder();
        sb.append(AppConfig.getHost()).append("material/?");
        sb.append("count=10&page=1&status=").append(0);
        sb.append("&order=-create_time&product_line=").append(0);
        sb.append("&category=").append(1);
        mRequestHelper.getJSONObject4Get(sb.toString(), 180*1000, true, success, error);
    }

    /**
     * Runs only after the last-item listener has checked mNextPageUrl and set mIsLoading. Each
     * callback resets the flag.
     */
    private void loadMoreDatas() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Clearing the flag first lets the next scroll to the end start another load,
                // whatever this response contains.
                mIsLoading = false;
                mFooterView.setVisibility(View.GONE);
                if (response != null) {
                    // A missing "next" becomes an empty string here, which stops further page
                    // loads.
                    mNextPageUrl = response.optString("next");
                    JSONArray jsonArr = response.optJSONArray("results");
                    if (jsonArr != null) {
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject jsObject = jsonArr.optJSONObject(i);
                            mListDatas.add(jsObject);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The link is not changed on failure, so the same page is requested again on the
                // next scroll to the end.
                mIsLoading = false;
                mFooterView.setVisibility(View.GONE);
                if (error != null) {
                    if (error.networkResponse != null) {
                        int code = error.networkResponse.statusCode;
                        if (code == 401 || code == 403) {
                            LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                        }
                    }
                }
            }
        };

        mRequestHelper.getJSONObject4Get(mNextPageUrl, 180*1000, true, success, error);
    }

    @Override
    public void onDestroy() {
        // Asks the helper to cancel its requests before the fragment is torn down.
        mRequestHelper.cancelRequest();
        super.onDestroy();
    }
}
