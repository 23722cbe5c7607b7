/*
 * Pages through all groups ten at a time in a pull-to-refresh list. Each tap sends an immediate
 * bulk update that adds or removes one member (id from "data") for the tapped group. memberGroups
 * holds that member's group ids as strings, starts from "data2", is handed to the adapter and
 * changes only after the server accepts an edit. getAllGroups loads the first page and replaces
 * the rows, and loadMoreDatas follows the stored next-page URL and appends. On leaving, RESULT_OK
 * is set only if memberGroups differs from the copy taken at the start.
 */
package com.ralrano.model.admin.member;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.SuperEditMemberGroupsAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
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

public class SuperActivityEditMemberGroup extends BaseActivity implements View.OnClickListener {

    public final static String TAG = SuperActivityEditMemberGroup.class.getSimpleName();

    private VolleyRequestHelper mRequestHelper;

    private ImageView backImv;

    // 列表分页
    private LinearLayout mMoreView; // 點擊加載更多
    private PullToRefreshListView mPullRefreshView;
    private SuperEditMemberGroupsAdapter mGroupAdapter;

    /**
     * URL of the next page, read from the last reply's "next" field; the last-item check treats
     * empty or the text "null" as no further page.
     */
    private String mNextPageUrl;
    /**
     * Set just before loadMoreDatas runs and cleared by the listeners of both loads; while set,
     * pull-to-refresh and further page loads do nothing.
     */
    private boolean mIsLoading;
    private MPSWaitDialog mDialog;

    private List<JSONObject> mGroupDatas = new ArrayList<JSONObject>();
    /**
     * Ids of the member's groups as strings; handed to the adapter in initViews and updated in
     * place by editGroup.
     */
    private List<String> memberGroups = new ArrayList<String>();
    /**
     * Copy of memberGroups taken on entry; compared on exit to decide whether to set RESULT_OK.
     */
    private List<String> memberGroupsBack = new ArrayList<String>();

    /**
     * Member whose groups are edited, from the "data" extra; -1 when the extra is absent.
     */
    private int memberId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_super_activity_edit_member_groups);
        initData();
        initViews();
        getAllGroups(true);
    }

    private void initData() {
        // This must run before initViews, which hands memberGroups to the adapter; the backup is a
        // separate list, so later edits leave it unchanged.
        memberGroups = getIntent().getStringArrayListExtra("data2");
        memberGroupsBack.addAll(memberGroups);
        memberId = getIntent().getIntExtra("data", -1);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {

            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });

    }

    protected void initViews() {
        backImv = (ImageView) findViewById(R.id.back_imv);
        backImv.setOnClickListener(this);

        // Footer row shown only while a further page is loading.
        mMoreView = (LinearLayout) getLayoutInflater().inflate(ralrano.core.R.layout.mps_list_footer, null);
        mMoreView.setVisibility(View.GONE);
        mPullRefreshView = (PullToRefreshListView) findViewById(R.id.super_user_group_refresh_list);
        mPullRefreshView.getRefreshableView().addFooterView(mMoreView);
        mGroupAdapter = new SuperEditMemberGroupsAdapter(this, mGroupDatas, memberGroups);
        mPullRefreshView.setAdapter(mGroupAdapter);

        mPullRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // While a next page is loading, a pull only ends the refresh indicator, so a
                // reload does not start in the middle of a page load.
                if (!mIsLoading) {
                    String label = DateUtils.formatDateTime(SuperActivityEditMemberGroup.this,
                            System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL);
                    // The last-updated label shows the current date and time in abbreviated form.
                    mPullRefreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    getAllGroups(false);
                } else {
                    mPullRefreshView.onRefreshComplete();
                }
            }
        });

        mPullRefreshView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                // With no next page the footer stays hidden. Otherwise the flag is set before the
                // request, so later scroll callbacks are ignored until a listener clears it.
                if (GeneralTools.isEmpty(mNextPageUrl) || "null".equals(mNextPageUrl)) {
                    mMoreView.setVisibility(View.GONE);
                } else {
                    if (!mIsLoading) {
                        mIsLoading = true;
                        mMoreView.setVisibility(View.VISIBLE);
                        loadMoreDatas();
                    }
                }
            }
        });

        mPullRefreshView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The tapped row's group id decides the direction: a group the adapter reports as
                // selected is removed, and any other is added.
                JSONObject jsonObj = (JSONObject) parent.getItemAtPosition(position);
                if (jsonObj != null) {
                    try {
                        String groupId = jsonObj.optString("id");
                        boolean isSelected = mGroupAdapter.isSelectedAtPosition(groupId);
                        editGroup(!isSelected, groupId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void loadMoreDatas() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Every outcome clears the flag and hides the footer, so the next scroll to the
                // end can try again; failures other than 401/403 show nothing.
                mIsLoading = false;
                mMoreView.setVisibility(View.GONE);
                mPullRefreshView.onRefreshComplete();
                dealWithHttpResponse(response, true);
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mIsLoading = false;
                mMoreView.setVisibility(View.GONE);
                mPullRefreshView.onRefreshComplete();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    switch (statusCode) {
                        case 401:
                        case 403:
                            LogicUtils.getInstance()
                                    .showAlertAfterTokenExpired(SuperActivityEditMemberGroup.this);
                            break;

                        default:
                            break;
                    }
                }
            }
        };
        // The next-page URL is used exactly as the server returned it.
        mRequestHelper.getJSONObject4Get(mNextPageUrl, 180000, true, success, error);
    }

    /**
     * Sends one change at once: the member's id goes into add or delete and the other array stays
     * empty. memberGroups changes only after a reply with code 0, so the list shows what the
     * server accepted.
     */
    protected void editGroup(final boolean isAdd, final String groupId) {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    int code = response.optInt("code");
                    if (code == 0) {
                        if (isAdd) {
                            // contains keeps a repeated add from listing the same group twice.
                            if (!memberGroups.contains(groupId)) {
                                memberGroups.add(groupId);
                            }
                        } else {
                            // This is remove(Object) with a String, so it drops the matching id,
                            // not an entry at an index.
                            memberGroups.remove(groupId);
                        }
                        mGroupAdapter.notifyDataSetChanged();
                        Toast.makeText(SuperActivityEditMemberGroup.this,
                                getString(ralrano.core.R.string.edit_member_groups_ok), Toast.LENGTH_SHORT)
                                .show();
                    }
                } else {
                    Toast.makeText(SuperActivityEditMemberGroup.this,
                            getString(ralrano.core.R.string.get_data_fail), Toast.LENGTH_SHORT).show();
                }
                mDialog.dismiss();
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                // 401 and 403 show the expired-token alert and return before the failure toast, as
                // in postAddGroup of the member editor.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    switch (statusCode) {
                        case 401:
                        case 403:
                            LogicUtils.getInstance().showAlertAfterTokenExpired(
                                    SuperActivityEditMemberGroup.this);
                            return;

                        default:
                            break;
                    }
                }
                Toast.makeText(SuperActivityEditMemberGroup.this,
                        getString(ralrano.core.R.string.get_data_fail), Toast.LENGTH_SHORT).show();
            }
        };
        JSONArray addjsonArray = new JSONArray();
        JSONArray deletejsonArray = new JSONArray();
        if (isAdd) {
            addjsonArray.put(memberId);
        } else {
            deletejsonArray.put(memberId);
        }
        Map<String, Object> params = new HashMap<String, Object>();
        // groupId is the row's "id" as text and is sent as an int; a non-numeric id makes parseInt
        // throw NumberFormatException, which the try in onItemClick catches.
        params.put("group_id", Integer.parseInt(groupId));
        params.put("add", addjsonArray);
        params.put("delete", deletejsonArray);
        // 批量修改用户组关系
        mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHostV3()
                + "user/group/bulkupdate/", params, 180000, true, success, error);

    }

    /**
     * isMore false, for the first page, clears mGroupDatas before appending, and true appends. A
     * null reply leaves both the rows and mNextPageUrl unchanged. An empty list afterwards calls
     * the empty-view hook.
     */
    private void dealWithHttpResponse(JSONObject response, boolean isMore) {
        if (response != null) {
            try {
                mNextPageUrl = response.optString("next");
                if (!isMore) {
                    mGroupDatas.clear();
                }
                ArrayList<JSONObject> temp = GeneralTools.getResponseList(response, null);
                mGroupDatas.addAll(temp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mGroupDatas.size() == 0) {
            setFailedEmptyView();
        }
        mGroupAdapter.notifyDataSetChanged();
    }

    /**
     * Empty hook; nothing extra is shown for an empty or failed load.
     */
    private void setFailedEmptyView() {

    }

    /**
     * Loads the first page of groups (count=10) and replaces the rows; showDialog is true only for
     * the load from onCreate.
     */
    private void getAllGroups(boolean showDialog) {
        if (showDialog) {
            mDialog.show();
        }
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                mIsLoading = false;
                mPullRefreshView.onRefreshComplete();
                dealWithHttpResponse(response, false);
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                mIsLoading = false;
                mPullRefreshView.onRefreshComplete();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    switch (statusCode) {
                        case 401:
                        case 403:
                            LogicUtils.getInstance().showAlertAfterTokenExpired(
                                    SuperActivityEditMemberGroup.this);
                            break;

                        default:
                            break;
                    }
                }
            }
        };

        // 获取所有用户组
        mRequestHelper.getJSONObject4Get(AppConfig.getHostV3() + "user/group/?count=10", 180000,
                true, success, error);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen cancels outstanding requests on this helper.
        mRequestHelper.cancelRequest();
    }

    @Override
    public void onClick(View v) {
        if (!GKUtils.isFastDoubleClick()) {
            if (v == backImv) {
                // List equality depends on order: starting from ["2","5"], removing and re-adding
                // "2" gives ["5","2"], which differs and still sets RESULT_OK.
                if (!memberGroupsBack.equals(memberGroups)) {
                    setResult(RESULT_OK);
                }
                finish();
                overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,
                        R.anim.v4_anim_right_out_3s);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super finishes the activity, so that it is sent with it.
        if (!memberGroupsBack.equals(memberGroups)) {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

}
