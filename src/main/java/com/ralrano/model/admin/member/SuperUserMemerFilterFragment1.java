/*
 * Shows a pull-to-refresh expandable list of member filter attributes fetched from the server,
 * headed by a locally built organization entry, and hands the chosen filters to the host activity.
 * When the view is created, the views are wired up and the attributes load behind a wait dialog.
 * Each response is reshaped by convertAttributeJson and appended to mListDatas, a list the adapter
 * shares, and the adapter is then refreshed. A group click either opens the host's organization
 * picker or expands that group after collapsing the one clicked before it. The title buttons go
 * back, apply the combined organization and attribute filters, or reset them.
 */
package com.ralrano.model.admin.member;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.SuperUserMemberFilterExpandListAdapter;
import com.ralrano.model.admin.create.SuperCreateAddMemberPager;
import com.ralrano.model.admin.main.MPSSuperPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import galnotec.core.pulltorefresh.library.PullToRefreshBase;
import galnotec.core.pulltorefresh.library.PullToRefreshExpandableListView;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 超级后台——团队管理——人员筛选Fragment
 */

public class SuperUserMemerFilterFragment1 extends Fragment implements View.OnClickListener {

    public static final String TAG = SuperUserMemerFilterFragment1.class.getSimpleName();

    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;

    private PullToRefreshExpandableListView mRefreshExpandListView;
    private ExpandableListView mExpandableList;

    private SuperUserMemberFilterExpandListAdapter mListAdapter;
    /**
     * Shared by reference with the adapter, so rows appear only after items are added here and
     * notifyDataSetChanged runs; after a load, index 0 is the organization entry.
     */
    private List<JSONObject> mListDatas = new ArrayList<JSONObject>();

    /**
     * Stays -1 until a non-organization group is clicked.
     */
    private int mLastClickGroupPos = -1;

    /**
     * Set in onPause when nothing has loaded yet and cleared in onResume once the reload starts.
     */
    private boolean mReloadOnResume = false;

    private TextView mTitleLeftBtn;
    private TextView mTitleRightBtn;
    private TextView mTitleResetBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v4_super_user_member_filter_frg1, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        // The first load shows the wait dialog.
        getAttributeDatas(true);
    }

    protected void initViews() {
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Cancelling the wait dialog also cancels the request in flight, so neither listener
        // reports a result the user gave up on.
        mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });

        mTitleLeftBtn = (TextView) getView().findViewById(R.id.titlebar_left_btn);
        mTitleRightBtn = (TextView) getView().findViewById(R.id.titlebar_right_btn);
        mTitleResetBtn = (TextView) getView().findViewById(R.id.titlebar_right_btn2);
        mTitleLeftBtn.setOnClickListener(this);
        mTitleRightBtn.setOnClickListener(this);
        mTitleResetBtn.setOnClickListener(this);

        mRefreshExpandListView = (PullToRefreshExpandableListView) getView().findViewById(R.id.filter_attr_refresh_expand_list);
        // The adapter and the group-click listener go on the inner ExpandableListView, not on the
        // pull-to-refresh wrapper.
        mExpandableList = mRefreshExpandListView.getRefreshableView();

        mListAdapter = new SuperUserMemberFilterExpandListAdapter(getActivity(), mListDatas);
        mExpandableList.setAdapter(mListAdapter);

        mRefreshExpandListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
                // The pull header shows the current date and time, abbreviated, as its
                // last-updated label.
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                mRefreshExpandListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // Every group is collapsed before reloading, so no group is left open while its
                // data is fetched again.
                for (int i = 0; i < mListDatas.size(); i++) {
                    mExpandableList.collapseGroup(i);
                }

                // No dialog here, because the pull-to-refresh header already shows progress.
                getAttributeDatas(false);
            }
        });

        mExpandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @SuppressLint("NewApi")
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                try {
                    JSONObject attrObj = mListDatas.get(groupPosition);
                    // -100 marks the organization entry
                    if (attrObj.optInt("type") == -100) {
                        // The route depends on the host: MPSSuperPager goes through its user
                        // fragment, SuperCreateAddMemberPager handles it itself, and any other
                        // host does nothing.
                        if (getActivity() != null) {
                            if (getActivity() instanceof MPSSuperPager) {
                                SuperTabUserFragment frg = ((MPSSuperPager) getActivity()).getUserFragment();
                                if (frg != null) {
                                    frg.goToOrgSelectPager();
                                }
                            } else if (getActivity() instanceof SuperCreateAddMemberPager) {
                                ((SuperCreateAddMemberPager) getActivity()).goToOrgSelectPager();
                            }
                        }
                    } else {
                        boolean isExpanded = mExpandableList.isGroupExpanded(groupPosition);
                        if (isExpanded) {
                            mExpandableList.collapseGroup(groupPosition);
                        } else {
                            // Opening a different group first collapses the group clicked last, if
                            // that group is still open.
                            if (mLastClickGroupPos != groupPosition) {
                                boolean isLastExpanded = mExpandableList.isGroupExpanded(mLastClickGroupPos);
                                if (isLastExpanded) {
                                    mExpandableList.collapseGroup(mLastClickGroupPos);
                                }
                            }

                            // Above API 14 the animated expandGroup overload is used; otherwise
                            // the group is expanded and then scrolled into view with setSelection.
                            if (Build.VERSION.SDK_INT > 14) {
                                mExpandableList.expandGroup(groupPosition, true);
                            } else {
                                mExpandableList.expandGroup(groupPosition);
                                mExpandableList.setSelection(groupPosition);
                            }
                        }

                        // Recorded on collapse as well, so the next click on another group checks
                        // this one.
                        mLastClickGroupPos = groupPosition;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Returning true consumes the click, so the list's own expand toggle does not run
                // on top of the handling above.
                return true;
            }
        });

    }

    /**
     * Any visible dialog is dismissed first, so a repeated call does not stack dialogs; showDialog
     * only decides whether a new one is shown.
     */
    private void getAttributeDatas(boolean showDialog) {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if (showDialog) {
            mDialog.show();
        }

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                mRefreshExpandListView.onRefreshComplete();

                // The dialog and the refresh header are stopped before this check, so they finish
                // even if the fragment has already been detached when the response arrives.
                if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                    return;
                }

                if (response == null) {
                    Toast.makeText(getActivity(), ralrano.core.R.string.zhiliao_http_error, Toast.LENGTH_SHORT).show();
                } else {
                    dealWithHttpResponse(response);
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                mRefreshExpandListView.onRefreshComplete();

                // A 401 or 403 status shows the token-expired alert, and other HTTP statuses show
                // nothing. An error with no network response shows a toast instead, if the
                // activity is still attached.
                if (error != null && error.networkResponse != null) {
                    int errorCode = error.networkResponse.statusCode;
                    if (errorCode == 401 || errorCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                } else {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), ralrano.core.R.string.zhiliao_http_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        // One request asks for up to 100 attributes of the fixed system and excluded type given in
        // the query.
        String httpUrl = AppConfig.getHost() + "user/attribute/?sys=2&exclude_type=3&count=100";
        mRequestHelper.getJSONObject4Get(httpUrl, 180000, true, success, error);
    }

    private void dealWithHttpResponse(JSONObject response) {
        // Pull-to-refresh is switched off after a successful load, so this method appends to
        // mListDatas without clearing it first.
        mRefreshExpandListView.setMode(PullToRefreshBase.Mode.DISABLED);
        try {
            // 先加入一个组织条目
            JSONObject orgObj = new JSONObject();
            // Both id and type are -100; onGroupClick checks only type to recognise this entry.
            orgObj.put("id", -100);
            orgObj.put("type", -100);
            orgObj.put("name", getString(ralrano.core.R.string.super_user_organization));
            mListDatas.add(orgObj);

            // Both callers pass a non-null response, so the converted object is never null here;
            // if conversion fails partway, only the results built so far are kept.
            response = convertAttributeJson(response);

            JSONArray jsonArr = response.optJSONArray("results");
            if (jsonArr != null) {
                for (int i = 0; i < jsonArr.length(); i++) {
                    mListDatas.add(jsonArr.optJSONObject(i));
                }
            }

            mListAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new object with the paging fields and, for each result, its name, type, id,
     * is_optional and a rebuilt options array. A type 2 attribute gets a single option with empty
     * id and text. Any other type gets an "unlimited" option with id -101, followed by the
     * server's options in order. For example, a type 1 attribute with options [A, B] becomes
     * [unlimited, A, B].
     */
    private JSONObject convertAttributeJson(JSONObject jsonObj) {
        if (jsonObj == null) {
            return null;
        }

        JSONObject newObj = new JSONObject();
        try {
            // The opt getters fill in defaults for missing fields: an empty string for next and
            // previous, and 0 for count, type and id.
            newObj.put("next", jsonObj.optString("next"));
            newObj.put("previous", jsonObj.optString("previous"));
            newObj.put("count", jsonObj.optInt("count"));

            JSONArray rsltArr = new JSONArray();
            JSONArray jsonArr = jsonObj.optJSONArray("results");
            if (jsonArr != null) {
                for (int i = 0; i < jsonArr.length(); i++) {
                    JSONObject rsltObj = new JSONObject();
                    rsltObj.put("name", jsonArr.optJSONObject(i).optString("name"));
                    rsltObj.put("type", jsonArr.optJSONObject(i).optInt("type"));
                    rsltObj.put("id", jsonArr.optJSONObject(i).optInt("id"));
                    rsltObj.put("is_optional", jsonArr.optJSONObject(i).optBoolean("is_optional"));

                    JSONArray rsltOptions = new JSONArray();
                    if (jsonArr.optJSONObject(i).optInt("type") == 2) {
                        JSONObject defOption = new JSONObject();
                        defOption.put("id", "");
                        defOption.put("text", "");
                        rsltOptions.put(defOption);
                    } else {
                        // -101 marks the "unlimited" option
                        JSONObject defOption = new JSONObject();
                        defOption.put("id", -101);
                        defOption.put("text", getString(ralrano.core.R.string.super_user_attr_type_unlimit));
                        rsltOptions.put(defOption);

                        JSONArray options = jsonArr.optJSONObject(i).optJSONArray("options");
                        if (options != null) {
                            for (int j = 0; j < options.length(); j++) {
                                rsltOptions.put(options.optJSONObject(j));
                            }
                        }
                    }

                    rsltObj.put("options", rsltOptions);

                    rsltArr.put(rsltObj);
                }
            }

            newObj.put("results", rsltArr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return newObj;
    }

    /**
     * Called by the host after an organization is picked, so the organization row shows its name.
     */
    public void changeOrgNameLabel(String orgLabel) {
        mListAdapter.setOrgNameLable(orgLabel);
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * The adapter builds the conditions; the host reads them through this method when the right
     * title button is pressed.
     */
    public JSONArray getFilterConditions() {
        return mListAdapter.getFilterConditions();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling here means a response will not arrive while the fragment is in the
        // background.
        mRequestHelper.cancelRequest();
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        // A reload is needed only if nothing loaded yet, for example when the first request was
        // cancelled just above before it answered.
        mReloadOnResume = mListDatas.isEmpty();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mReloadOnResume) {
            mReloadOnResume = false;
            getAttributeDatas(true);
        }
    }

    @Override
    public void onClick(View v) {
        // Stays null, so when neither organizations nor conditions are set, the host's list
        // refresh gets null.
        String filterStr = null;
        // A second tap in quick succession is ignored for all three buttons.
        if (GKUtils.isFastDoubleClick()) {
            return;
        } else if (v == mTitleLeftBtn) {
            if (getActivity() != null) {
                if (getActivity() instanceof MPSSuperPager) {
                    SuperTabUserFragment frg = ((MPSSuperPager) getActivity()).getUserFragment();
                    if (frg != null) {
                        frg.switchToFragment(0);
                    }
                } else if (getActivity() instanceof SuperCreateAddMemberPager) {
                    ((SuperCreateAddMemberPager) getActivity()).switchToFragment(0);
                }
            }
        } else if (v == mTitleRightBtn) {
            if (getActivity() != null) {
                try {
                    JSONArray conditions = null;
                    JSONArray orgs = null;
                    if (getActivity() instanceof MPSSuperPager) {
                        SuperTabUserFragment frg = ((MPSSuperPager) getActivity()).getUserFragment();
                        if (frg != null) {
                            conditions = frg.getFilterConditions();
                            orgs = frg.getOrgFilterConditions();
                        }
                    } else if (getActivity() instanceof SuperCreateAddMemberPager) {
                        conditions = ((SuperCreateAddMemberPager) getActivity()).getFilterConditions();
                        orgs = ((SuperCreateAddMemberPager) getActivity()).getOrgFilterConditions();
                    }

                    JSONObject jsonObj = null;
                    // The JSON is built only when at least one part is non-empty, and empty parts
                    // are left out. For example, orgs [x] with no conditions gives {"orgs":[x]}.
                    if ((conditions != null && conditions.length() != 0) || (orgs != null && orgs.length() != 0)) {
                        jsonObj = new JSONObject();
                        try {
                            if (orgs != null && orgs.length() > 0) {
                                jsonObj.put("orgs", orgs);
                            }
                            if (conditions != null && conditions.length() > 0) {
                                jsonObj.put("conditions", conditions);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // The host switches back to fragment 0 before its list is refreshed with the
                    // filter string.
                    if (getActivity() instanceof MPSSuperPager) {
                        SuperTabUserFragment frg = ((MPSSuperPager) getActivity()).getUserFragment();
                        if (frg != null) {
                            frg.switchToFragment(0);
                            frg.filterRefreshList((jsonObj != null) ? jsonObj.toString() : filterStr);
                        }
                    } else if (getActivity() instanceof SuperCreateAddMemberPager) {
                        ((SuperCreateAddMemberPager) getActivity()).switchToFragment(0);
                        ((SuperCreateAddMemberPager) getActivity()).filterRefreshList((jsonObj != null) ? jsonObj.toString() : filterStr);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (v == mTitleResetBtn) {
            if (getActivity() instanceof MPSSuperPager) {
                SuperTabUserFragment frg = ((MPSSuperPager) getActivity()).getUserFragment();
                if (frg != null) {
                    frg.resetOrgSelectPager();
                }
            } else if (getActivity() instanceof SuperCreateAddMemberPager) {
                ((SuperCreateAddMemberPager) getActivity()).resetOrgSelectPager();
            }

            // The adapter's own attribute selections are cleared after the host has reset the
            // organization choice.
            mListAdapter.resetFilterConditions();
        }
    }

}
