/*
 * Shows a pull-to-refresh list of materials fetched from the server's material endpoint with
 * category 4, and lets the host activity collect selections from it. onViewCreated wires the views
 * and listeners, then requests the first page through getListDatas. Scrolling to the last row
 * follows the mNextPageUrl from the latest response through loadMoreDatas, which appends rows to
 * mListDatas, the list the adapter shares. mIsLoading is set only when a next-page load starts and
 * is cleared by that load's callbacks; while it is set, a second page load and a pull refresh are
 * both refused. Tapping a row toggles its selection in the adapter and reports the change to the
 * activity as an entity of type 1, but only when the activity implements
 * OnSelectedMatrialListener.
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

public class SuperCreateMatrialFragment1 extends Fragment{

    private static final String TAG = SuperCreateMatrialFragment1.class.getSimpleName();

    private VolleyRequestHelper mRequestHelper;
    private PullToRefreshListView mPullRefreshView;
    private SuperCreateMatrialListAdapter mAdapter;
    private LinearLayout mDialog;
    private TextView mEmptyView;
    private LinearLayout mFooterView;

    /**
     * Set only when the host activity implements the interface. When it is null, the adapter gets
     * canMulSelect false and row taps do nothing.
     */
    private OnSelectedMatrialListener mListener;

    /**
     * The adapter holds this same list. A refresh replaces its contents with page 1 and a page
     * load appends to it, and each change is followed by notifyDataSetChanged.
     */
    private List<JSONObject> mListDatas = new ArrayList<JSONObject>();

    /**
     * The "next" value from the most recent response. When it is empty or the literal text "null",
     * there are no more pages to load.
     */
    private String mNextPageUrl;
    /**
     * True only between the start of loadMoreDatas and one of its callbacks. It stops a pull
     * refresh from replacing the list while appended rows are still in flight.
     */
    private boolean mIsLoading;

    /**
     * The two counts feed the selection limit in the row-click handler. removeMatrial is keyed by
     * type and id, so the type it is given must match the one set on the added entity.
     */
    public interface OnSelectedMatrialListener {
        public void addMatrial(SuperMatrialEntity entity);
        public void removeMatrial(int type, String id);
        public List<SuperMatrialEntity> getMatrials();
        public boolean canOnlySelectHtml();
        public int hasSelectedCount();
        public int currentChapterCount();
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            // An activity without the interface is accepted, and the fragment then lists rows
            // without letting them be selected.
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

        // All requests from this fragment go through this helper. The cancelRequest calls from the
        // wait overlay and from onDestroy use the same helper.
        mRequestHelper = AppConfig.getRequestHelper(TAG);

        mDialog = (LinearLayout) getView().findViewById(R.id.wait_dialog_root);
        // Tapping the wait overlay hides it and cancels the request, unless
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
        // The footer is added before setAdapter, which ListView requires on older Android
        // releases. It stays hidden until a next-page load is running.
        mPullRefreshView.getRefreshableView().addFooterView(mFooterView);

        mEmptyView = (TextView) getView().findViewById(R.id.empty_tv);
        mEmptyView.setVisibility(View.GONE);

        // Multi-select is enabled only when an activity listener exists. The 0 passed to the
        // adapter differs from the value used by the sibling fragment.
        boolean canMulSelect = (mListener!= null);
        mAdapter = new SuperCreateMatrialListAdapter(getActivity(), mListDatas,
                0, mRequestHelper, canMulSelect);
        mPullRefreshView.setAdapter(mAdapter);

        mPullRefreshView.setOnRefreshListener(new OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // If a page load is running, the refresh ends at once so the header closes, and
                // the appended rows are not wiped.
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
                // Android's optString can give the literal "null" for a JSON null, so that text is
                // treated like an empty value.
                if (!GeneralTools.isEmpty(mNextPageUrl) && !"null".equals(mNextPageUrl)) {
                    if (!mIsLoading) {
                        // The flag is set before the request so that repeated last-item callbacks
                        // during the same scroll start only one load.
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
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null) {
                    JSONObject jsonObj = (JSONObject) parent.getItemAtPosition(position);
                    if (jsonObj != null) {
                        try {
                            String matrialId = jsonObj.optString("id");
                            // 已有章节与新选素材合计最多8个
                            boolean beyond = !mAdapter.isSelectedAtPosition(matrialId)
                                    && mListener.hasSelectedCount() >= 8 - mListener.currentChapterCount();
                            // Example: with 3 existing chapters and 5 materials already chosen, 5
                            // >= 8 - 3 is true, so a sixth row is refused with a toast. Tapping an
                            // already selected row is still allowed, so the user can deselect it.
                            if (beyond) {
                                GeneralTools.showToast(getActivity(),
                                        getString(ralrano.core.R.string.super_course_chapters_max));
                                return;
                            }

                            // After the click, the selection state is read back from the adapter
                            // rather than assumed, and that state decides whether to add the
                            // entity or remove it.
                            mAdapter.clickPosition(matrialId);
                            boolean isSelected = mAdapter.isSelectedAtPosition(matrialId);
                            if (isSelected) {
                                SuperMatrialEntity entity = new SuperMatrialEntity();
                                // Type 1 is used here and in removeMatrial below, so adds and
                                // removes for this list match.
                                entity.setMatrialType(1);
                                entity.setMatrialId(matrialId);
                                entity.setMatrialJson(jsonObj.toString());
                                mListener.addMatrial(entity);
                            } else {
                                mListener.removeMatrial(1, matrialId);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        // The first load shows the blocking wait overlay. Later loads started by pull-to-refresh
        // do not.
        getListDatas(true);
    }

    /**
     * 获取列表相关数据
     */
    private void getListDatas(boolean firstRequest) {
        // A pull refresh already shows the list's own refresh header, so the overlay is hidden in
        // that case.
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
                    // The list is cleared only when a response arrives, so a failed refresh keeps
                    // the old rows on screen. Paging restarts from the "next" link of page 1.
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

                    // An empty result shows the "empty" text, while a null response shows the
                    // error text. This lets the user tell no data apart from a failure.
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
                mDialog.setVisibility(View.GONE);
                mPullRefreshView.onRefreshComplete();
                mEmptyView.setVisibility(View.VISIBLE);
                mEmptyView.setText(ralrano.core.R.string.material_all_error);
                if (error != null) {
                    if (error.networkResponse != null) {
                        int code = error.networkResponse.statusCode;
                        // A 401 or 403 status shows the expired-token alert. Other failures only
                        // show the error text.
                        if (code == 401 || code == 403) {
                            LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                        }
                    }
                }
            }
        };

        // The URL built here is host +
        // "material/?count=10&page=1&status=0&order=-create_time&product_line=0&category=4", which
        // asks for the first 10 rows, newest first.
        StringBuilder sb = new StringBuilder();
        sb.append(AppConfig.getHost()).append("material/?");
        sb.append("count=10&page=1&status=").append(0);
        sb.append("&order=-create_time&product_line=").append(0);
        sb.append("&category=").append(4);

        mRequestHelper.getJSONObject4Get(sb.toString(), 180*1000, true, success, error);
    }

    /**
     * The caller has already checked that mNextPageUrl is usable and has set mIsLoading. Both
     * callbacks must clear the flag, or paging stops for good.
     */
    private void loadMoreDatas() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // The flag is cleared before anything else, so the next last-item callback can
                // load again whatever this response holds.
                mIsLoading = false;
                mFooterView.setVisibility(View.GONE);
                if (response != null) {
                    // When the response has no "next", optString gives an empty string, and the
                    // last-item listener then only hides the footer.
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
                // mNextPageUrl is left as it is, so scrolling to the end again retries the same
                // page.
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
        // Cancels the helper's requests before the fragment is destroyed.
        mRequestHelper.cancelRequest();
        super.onDestroy();
    }
}
