/*
 * Shows a pull-to-refresh list of tools fetched from the server, pages through the response's
 * "next" URL, and uses an empty view whose icon and text report either no data or a network
 * failure. The root layout is inflated once in onCreate and returned again on each onCreateView,
 * so the list and its adapter survive view recreation. Each onResume asks the server for an
 * "updated" flag, passed to the hosting MPSMainPager through TabActionListener, and reloads the
 * first page. Tapping a server item first posts a click record and then opens its HTML detail
 * screen, on success or on any error except 401/403. In the fornet package a fixed local entry
 * sits at the top of the list and opens FornetPluginPager instead.
 */
package com.ralrano.model.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.model.admin.create.SuperCreateHtmlSeePager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.VolleyRequestHelper;

import galnotec.core.pulltorefresh.library.PullToRefreshBase;
import galnotec.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabToolFragment extends Fragment {
    public static final String TAG = TabToolFragment.class.getSimpleName();

    private RelativeLayout mRootLayout;
    private PullToRefreshListView mPullRefreshView;
    private ListView mListView;
    private View mEmptyRootView;
    private ImageView mEmptyViewIcon;
    private TextView mEmptyViewDes;
    private LinearLayout mFooterView;

    private List<JSONObject> mToolListDatas;
    /**
     * Read by each row, keyed by the row's "url", to fill its bottom text; it stays null until a
     * load with results replaces it with a new object.
     */
    private JSONObject mCountJson;
    private ToolListAdapter mAdapter;
    private MPSWaitDialog mDialog;

    /**
     * True when the app runs as the fornet package; it adds the local entry at index 0, changes
     * how that entry is clicked and drawn, and suppresses the empty-view messages.
     */
    private boolean mIsFornet;
    /**
     * Guards both pull-to-refresh and paging; only the last-item listener sets it and only the
     * loadMorDatas callbacks clear it, so a pull made while a page is loading is closed at once.
     */
    private boolean mIsLoading;
    /**
     * The "next" value of the latest response; paging stops when it is empty or the text "null".
     */
    private String mNextUrl;
    private VolleyRequestHelper mRequestHelper;

    /**
     * Set only when the host activity is an MPSMainPager; otherwise status results are dropped.
     */
    private TabActionListener mTabActionListener;

    @Override
    public void onAttach(Activity activity) {
        try {
            if (activity instanceof MPSMainPager) {
                mTabActionListener = (MPSMainPager)activity;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated here, before any view callback, because initDatas finds the list inside it and
        // the same tree is reused for the fragment's whole life.
        mRootLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.tab_tool_content_pager, null);
        initDatas();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A reused root may still be attached to the previous container; it must be removed first,
        // since a view can have only one parent and adding it again would throw.
        ViewGroup vg = (ViewGroup) mRootLayout.getParent();
        if (vg != null) {
            vg.removeView(mRootLayout);
        }
        return mRootLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both requests run on every resume, so coming back from a detail screen refreshes the
        // status flag and reloads the list from its first page.
        checkToolStatusRequest();
        getNetworkDatas();
    }

    private void initDatas(){
        mIsFornet = AppConfig.getPackage().equals(AppConfig.FORNET_PACKAGE);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Cancelling the wait dialog calls cancelRequest on this fragment's request helper, so the
        // user can abandon a pending click post.
        mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });

        mEmptyRootView = getActivity().getLayoutInflater().inflate(R.layout.v4_empty_view, null);
        // Starts hidden and is shown only while a further page is being loaded.
        mFooterView = (LinearLayout) getActivity().getLayoutInflater().inflate(ralrano.core.R.layout.mps_list_footer, null);
        mFooterView.setVisibility(View.GONE);
        mEmptyViewIcon = (ImageView) mEmptyRootView.findViewById(R.id.emptyViewIcon);
        mEmptyViewDes = (TextView) mEmptyRootView.findViewById(R.id.emptyViewDes);

        mPullRefreshView = (PullToRefreshListView) mRootLayout.findViewById(R.id.pull_refresh_listview);
        mListView = mPullRefreshView.getRefreshableView();

        // The ListView decides when this view shows, from the adapter's count; the two
        // set…EmptyView methods only swap its icon and text.
        mListView.setEmptyView(mEmptyRootView);
        mPullRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if (!mIsLoading) {
                    // Stamps the pull header with the current date and time before the reload
                    // starts.
                    String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    mPullRefreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                    getNetworkDatas();
                } else {
                    // A load is already running, so the gesture is closed without starting another
                    // request.
                    mPullRefreshView.onRefreshComplete();
                }
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Drops rapid repeated taps so one tap does not post the click twice.
                if(!GKUtils.isFastDoubleClick()){
                    try {
                        JSONObject jsonObj = (JSONObject) parent.getItemAtPosition(position);
                        // optBoolean gives false for an absent key, so a server item takes this
                        // branch only if it carries "is_fornet" set to true.
                        if (mIsFornet && jsonObj.optBoolean("is_fornet")) {
                            Intent intent = new Intent(getActivity(), FornetPluginPager.class);

                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
                        } else {
                            if (jsonObj != null) {
                                notifyServerClickItem(jsonObj);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        mPullRefreshView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Both an empty string and the text "null" mean no further page; optString turns a
                // JSON null into "null".
                if(!GeneralTools.isEmpty(mNextUrl) && !"null".equals(mNextUrl)){
                    if(!mIsLoading) {
                        // Set before the request starts, so more last-item events during the load
                        // are ignored until a callback clears it.
                        mIsLoading = true;
                        mFooterView.setVisibility(View.VISIBLE);
                        loadMorDatas();
                    }
                } else {
                    mFooterView.setVisibility(View.GONE);
                }
            }
        });

        // The adapter wraps this very list, so the request callbacks change the list and then only
        // need notifyDataSetChanged.
        mToolListDatas = new ArrayList<JSONObject>();
        mAdapter = new ToolListAdapter(getActivity(), mToolListDatas);
        mListView.setAdapter(mAdapter);
        mListView.addFooterView(mFooterView);
    }

    private void checkToolStatusRequest() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    // A missing "updated" key counts as false.
                    boolean status = response.optBoolean("updated", false);
                    if (mTabActionListener != null) {
                        mTabActionListener.onTabToolStatusChanged(status);
                    }
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(error != null && error.networkResponse != null){
                    int statusCode = error.networkResponse.statusCode;
                    // Only 401 and 403 are treated as an expired token and show the alert; other
                    // errors and responses without a network part are ignored.
                    if(statusCode == 401 || statusCode == 403){
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };
        String httpUrl = AppConfig.getHost() + "toolkit/tool/check-status/";
        mRequestHelper.getJSONObject4Get(httpUrl, 180000, true, success, error);
    }

    private void clickToDetail(JSONObject jsonObj) {
        JSONArray content = jsonObj.optJSONArray("content");
        // Expects content[0].content to exist; a missing array or object means no detail screen
        // is opened.
        if (content == null || content.optJSONObject(0) == null
                || content.optJSONObject(0).optJSONObject("content") == null) {
            return;
        }
        // All four values come from the same nested object; missing keys give empty strings and
        // share_able defaults to false.
        String htmlTitle = content.optJSONObject(0).optJSONObject("content").optString("name");
        String htmlUrl = content.optJSONObject(0).optJSONObject("content").optString("url");
        boolean shareable = content.optJSONObject(0).optJSONObject("content").optBoolean("share_able", false);
        String shareReportId = content.optJSONObject(0).optJSONObject("content").optString("id");
        Intent intent = new Intent(getActivity(), SuperCreateHtmlSeePager.class);

        intent.putExtra("html_title", htmlTitle);
        intent.putExtra("html_url", htmlUrl);
        intent.putExtra("html_shareable", shareable);
        intent.putExtra("html_tools", true);
        intent.putExtra("html_share_report_id", shareReportId);

        startActivity(intent);
    }

    private void notifyServerClickItem(final JSONObject jsonObj) {
        // Stays up until one of the two callbacks below dismisses it.
        mDialog.show();
        // A missing "id" is sent as 0.
        int toolId = jsonObj.optInt("id");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", toolId);
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                // The detail screen opens only after the server answers, so the click is posted
                // before navigation.
                clickToDetail(jsonObj);
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();

                if(error != null && error.networkResponse != null){
                    int statusCode = error.networkResponse.statusCode;
                    if(statusCode == 401 || statusCode == 403){
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                        return;
                    }
                }
                // Any other failure, including one with no network response, still opens the
                // detail screen; only 401/403 stop navigation.
                clickToDetail(jsonObj);
            }
        };
        String httpUrl = AppConfig.getHost() + "toolkit/tool/click/";

        mRequestHelper.getJSONObject4PostWithJsonParam(httpUrl, params, 180000, true, success, error);
    }

    private void getNetworkDatas(){
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Closed first so the pull header ends even if the parsing below throws.
                mPullRefreshView.onRefreshComplete();

                try {
                    // Cleared before parsing, so a null response leaves the list empty and a full
                    // one replaces it instead of appending to it.
                    mToolListDatas.clear();

                    if (response != null) {
                        mNextUrl = response.optString("next");
                        int count = response.optInt("count");

                        // With a count of 0 the fornet package skips the no-data message, because
                        // its list still gets the local entry below; other packages show the
                        // no-data view.
                        if (count == 0 && !mIsFornet) {
                            setMineSuccessEmptyView();
                        } else {
                            mCountJson = new JSONObject();
                            JSONArray jsonArr = response.optJSONArray("results");

                            for (int i = 0; i < jsonArr.length(); i++) {
                                JSONObject jsonObj = jsonArr.optJSONObject(i);
                                mToolListDatas.add(jsonObj);
                            }
                        }
                    } else {
                        if (!mIsFornet) {
                            setMineFailedEmptyView();
                        }
                    }

                    // Inserted at index 0 after the server items, because the adapter treats
                    // position 0 as the local entry whenever mIsFornet is set and reads it
                    // directly instead of unwrapping content[0].content.
                    if (mIsFornet) {
                        JSONObject js = new JSONObject();
                        js.put("name", "晨星订单系统");
                        js.put("description", "自助下单系统订购店内辅料及日化产品，配送部接单后将与您确认金额。配送部分机:000");
                        js.put("is_fornet", true);
                        mToolListDatas.add(0, js);
                    }

                    mAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mPullRefreshView.onRefreshComplete();

                // On failure the fornet package shows the local entry alone instead of the error
                // view; clearing first removes server items from an earlier load.
                if (mIsFornet) {
                    try {
                        mToolListDatas.clear();
                        JSONObject js = new JSONObject();
                        js.put("name", "晨星订单系统");
                        js.put("description", "自助下单系统订购店内辅料及日化产品，配送部接单后将与您确认金额。配送部分机:000");
                        js.put("is_fornet", true);
                        mToolListDatas.add(js);

                        mAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    setMineFailedEmptyView();
                }

                if(error != null && error.networkResponse != null){
                    int statusCode = error.networkResponse.statusCode;
                    if(statusCode == 401 || statusCode == 403){
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };
        mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "toolkit/tool", 180000, true, success, error);
    }

    private void loadMorDatas(){
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Both callbacks clear mIsLoading and hide the footer, so paging can go on after
                // either outcome.
                mIsLoading = false;
                mFooterView.setVisibility(View.GONE);

                if (response != null) {
                    // Updated before appending so the next last-item event asks for the following
                    // page; an absent key gives an empty string, which stops paging.
                    mNextUrl = response.optString("next");
                    JSONArray jsonArr = response.optJSONArray("results");

                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject jsonObj = jsonArr.optJSONObject(i);
                        mToolListDatas.add(jsonObj);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mIsLoading = false;
                mFooterView.setVisibility(View.GONE);

                if(error != null && error.networkResponse != null){
                    int statusCode = error.networkResponse.statusCode;
                    if(statusCode == 401 || statusCode == 403){
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };
        // The stored value is requested as a full URL, not as a path under the host.
        mRequestHelper.getJSONObject4Get(mNextUrl, 180000, true, success, error);
    }

    /**
     * Only the look changes; whether the view shows is left to the ListView and the adapter's
     * count.
     */
    private void setMineSuccessEmptyView(){
        mEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_smile);
        mEmptyViewDes.setText(ralrano.core.R.string.common_no_data);
    }

    private void setMineFailedEmptyView(){
        mEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_sad);
        mEmptyViewDes.setText(ralrano.core.R.string.task_network_error);
    }


    /**
     * An inner class so getView can read mIsFornet and mCountJson; server rows show the nested
     * content[0].content object, not the list element itself.
     */
    public class ToolListAdapter extends ArrayAdapter<JSONObject> {
        private Context mContext;

        public ToolListAdapter(Context context, List<JSONObject> list) {
            // Resource id 0 is passed because getView inflates its own row layout and never falls
            // back to the superclass's row.
            super(context, 0, list);
            this.mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject jsonObj = null;

            try{
                // In fornet mode position 0 is the flat local entry; every other item is unwrapped
                // to content[0].content, and any missing level throws inside the try and leaves
                // jsonObj null.
                if (mIsFornet && position == 0) {
                    jsonObj = (JSONObject) getItem(position);
                } else {
                    jsonObj = ((JSONObject) getItem(position)).optJSONArray("content").optJSONObject(0).optJSONObject("content");
                }
            } catch (Exception e) {
            }

            ViewHolder viewHolder;

            // Views are looked up once per inflated row and reused through the tag when the
            // ListView hands back a recycled convertView.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(mContext, R.layout.tab_tool_list_item, null);

                viewHolder.title = (TextView) convertView.findViewById(R.id.goldfish_title_tv);
                viewHolder.bottom = (TextView) convertView.findViewById(R.id.goldfish_content_bottom);
                viewHolder.description = (TextView) convertView.findViewById(R.id.goldfish_content_tv);
                viewHolder.icon = (RoundedImageView) convertView.findViewById(R.id.img_tool_icon);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            if(jsonObj != null){
                try{
                    viewHolder.title.setText(jsonObj.optString("name"));
                    viewHolder.description.setText(jsonObj.optString("description"));
                    String iconUrl = jsonObj.optString("icon");
                    // A blank or "null" icon URL falls back to the built-in tool image, which the
                    // loader also gets as its default image.
                    if(TextUtils.isEmpty(iconUrl) || "null".equals(iconUrl)){
                        viewHolder.icon.setImageResource(R.drawable.ic_v4_goldfish_tool);
                    } else {
                        MPSImageLoader.showHttpImageNotAnim(iconUrl, viewHolder.icon, R.drawable.ic_v4_goldfish_tool);
                    }

                    // The row's "url" is the key into mCountJson; a url with no entry gives an
                    // empty string and clears the text, which keeps a recycled row from showing
                    // another row's value.
                    String bottom = mCountJson.optString(jsonObj.optString("url"));
                    if(TextUtils.isEmpty(bottom) || "null".equals(bottom)){
                        viewHolder.bottom.setText("");
                    } else {
                        viewHolder.bottom.setText(bottom);
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }
            } else {
                // Rows that could not be unwrapped only have their bottom text reset.
                viewHolder.bottom.setText("");
            }
            return convertView;
        }
    }

    /**
     * Holds one row's views so getView skips findViewById on recycled rows.
     */
    private class ViewHolder {
        RoundedImageView icon;
        TextView title;
        TextView description;
        TextView bottom;
    }
}
