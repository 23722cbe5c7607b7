/*
 * Shows one level of an organization tree as a list loaded over HTTP, and copies what it loads
 * into a shared root fragment that keeps check status, names, virtual flags and child ids for each
 * organization id. onCreate reads the parent id and virtual flag from the arguments and gets the
 * root fragment from whichever of four host activity types holds this fragment. onViewCreated
 * builds the wait dialog, request helper, list and adapter, then starts the first load.
 * dealWithHttpResponse rebuilds the rows and updates the root fragment. mLoading and
 * mReloadOnResume let a load cut short by onPause start again in onResume.
 */
package com.ralrano.model.admin.member;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.SuperUserMemberFilterListAdapter;
import com.ralrano.model.admin.create.SuperCreateAddMemberPager;
import com.ralrano.model.admin.main.MPSSuperPager;
import com.ralrano.model.autotask.SuperUserConditionsFilterPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuperUserMemberOrgFragment extends Fragment {

    public static final String TAG = SuperUserMemberOrgFragment.class.getSimpleName();

    private MPSWaitDialog mDialog;

    private ListView mOrgaList;

    private VolleyRequestHelper mRequestHelper;
    private SuperUserMemberFilterListAdapter mListAdapter;
    /**
     * Backing list handed to the adapter; it is cleared and refilled in place, so the adapter
     * keeps seeing the same list object.
     */
    private List<JSONObject> mListDatas = new ArrayList<JSONObject>();
    /**
     * Stays null when the host activity is none of the four types checked in onCreate, or when the
     * user fragment is missing; every later use is guarded by a null check.
     */
    private SuperUserMemerFilterFragment2 mRootFragment;

    /**
     * A null mParentId together with mVirtual of -1 marks the top level; any other pair requests
     * the children of mParentId.
     */
    private String mParentId;
    private int mVirtual = -1;

    /**
     * True from the moment a request is sent until its success or error callback runs or the user
     * cancels the dialog.
     */
    private boolean mLoading;
    private boolean mReloadOnResume;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the defaults stay in place, so the top level is loaded.
        Bundle mBundle = getArguments();
        if (mBundle != null) {
            mParentId = mBundle.getString("parentId");
            mVirtual = mBundle.getInt("virtual", -1);
        }

        if (getActivity() != null){
            if(getActivity() instanceof MPSSuperPager){
                SuperTabUserFragment frg = ((MPSSuperPager) getActivity()).getUserFragment();
                if(frg != null){
                    mRootFragment = frg.getOrgParentFragment();
                }
            }else if(getActivity() instanceof SuperCreateAddMemberPager){
                mRootFragment = ((SuperCreateAddMemberPager) getActivity()).getOrgParentFragment();
            }else if(getActivity() instanceof SuperUserConditionsFilterPager){
                mRootFragment = ((SuperUserConditionsFilterPager) getActivity()).getOrgParentFragment();
            }else if(getActivity() instanceof SuperUserAddMemberOrgPager){
                mRootFragment = ((SuperUserAddMemberOrgPager) getActivity()).getOrgParentFragment();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Passing null as the parent means the container's layout params are not applied to the
        // inflated root view.
        return inflater.inflate(R.layout.v4_super_user_member_org_frg,
                null);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initViews must run first, because getOrganizationDatas uses mDialog and mRequestHelper,
        // which it creates.
        initViews();
        getOrganizationDatas(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is given the root fragment, so rows are redrawn here to pick up any change
        // made to its state while this page was paused.
        mListAdapter.notifyDataSetChanged();
        if (mReloadOnResume) {
            mReloadOnResume = false;
            // A dialog still open from before the pause is shown again for the reload; otherwise
            // the reload runs quietly.
            getOrganizationDatas(mDialog.isShowing());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending requests are cancelled on pause so a late response does not update a page that
        // is no longer showing. An unfinished load is started again in onResume.
        mReloadOnResume = mLoading;
        mRequestHelper.cancelRequest();
    }

    
    /** 初始化 **/
    private void initViews() {
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        
        // Cancelling the dialog clears mLoading, so a pause right after it does not schedule a
        // reload.
        mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {

            @Override
            public void onCancel() {
                mLoading = false;
                mRequestHelper.cancelRequest();
            }
         });
        mOrgaList = (ListView) getView().findViewById(R.id.filter_member_orga_list);
        mListAdapter = new SuperUserMemberFilterListAdapter(getActivity(), mListDatas, mRootFragment, new SuperUserMemberFilterListAdapter.OnOrgaLayoutClickListener() {
            
            @Override
            public void onOrgaTextClick(JSONObject jsonObj) {
                // Tapping a name opens the next level: the root fragment gets the row's id and
                // virtual flag as a new level plus a tab labelled with the row's name.
                if(mRootFragment != null){
                    String parentId = jsonObj.optString("id");
                    int virtual = jsonObj.optInt("virtual");
                    String orgName = jsonObj.optString("name");

                    mRootFragment.addMoreOrgLevel(parentId, virtual);
                    mRootFragment.addLevelTabLabel(orgName, parentId);
                }
            }
            
            @Override
            public void onOrgaCheckboxClick(JSONObject jsonObj) {
                // The adapter toggles the row first; if the root fragment then reports status 2
                // for this id, the id becomes the single-choice selection, and any other status
                // clears that selection.
                String orgaId = jsonObj.optString("id");
                mListAdapter.clickPosition(orgaId);
                
                if(mRootFragment != null){
                    if(mRootFragment.getLevelIdStatus(orgaId) == 2){
                        mRootFragment.setCheckedIdInSingleChoiceMode(orgaId);
                    }else{
                        mRootFragment.setCheckedIdInSingleChoiceMode(null);
                    }
                }
            }
        });
        
        mOrgaList.setAdapter(mListAdapter);
    }
    
    /** 获取组织结构数据 **/
    private void getOrganizationDatas(boolean showDialog) {
        // Any open dialog is closed before a possible reshow, so a call with showDialog false, as
        // from reset, leaves no dialog on screen.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if (showDialog) {
            mDialog.show();
        }
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                mLoading = false;
                mDialog.dismiss();
                // mLoading and the dialog are cleared before this check, so a response arriving
                // after the fragment has left its activity still ends the load but changes no
                // rows.
                if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                    return;
                }

                if(response != null){
                    dealWithHttpResponse(response);
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mLoading = false;
                mDialog.dismiss();
                // Failures without an HTTP response, such as timeouts or no connection, only end
                // the load; 401 and 403 show the expired-token alert.
                if (error == null || error.networkResponse == null) {
                    return;
                }
                
                int statusCode = error.networkResponse.statusCode;
                if (statusCode == 401 || statusCode == 403) {
                    LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                }
            }
        };
        
        String httpUrl = null;
        if(mParentId == null && mVirtual == -1){
            httpUrl = AppConfig.getHost() + "company/organization/simple/";
        }else{
            // For example, mParentId "12" and mVirtual 0 give the host followed by
            // "company/organization/simple/?parent=12&virtual=0".
            httpUrl = AppConfig.getHost() + "company/organization/simple/" + "?parent=" + mParentId + "&virtual=" + mVirtual;
        }
        mLoading = true;
        // The timeout is 180 * 1000 = 180000 ms, three minutes.
        mRequestHelper.getJSONObject4Get(httpUrl  ,180 * 1000, true, success, error);
    }
    
    /** 处理返回结果 **/
    private void dealWithHttpResponse(JSONObject response){
        try {
            // Only code 0 replaces the rows; any other code leaves the list as it was, and an
            // exception thrown while rebuilding is only printed.
            int code = response.optInt("code");
            if (code == 0) {
                mListDatas.clear();
                
                if(mParentId == null && mVirtual == -1){
                    
                    // At the top level the rows are collected into a new array so the pseudo
                    // entry, when added, comes before the server's rows.
                    JSONArray newJsonArr = new JSONArray();
                    // Pseudo entry "all organizations" with id -100, only in multiple choice mode
                    if(mRootFragment != null && !mRootFragment.isSingleChoiceMode()){
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("id", -100);
                        jsonObj.put("virtual", 0);
                        jsonObj.put("children", 0);
                        jsonObj.put("name", getString(ralrano.core.R.string.super_all_organization));
                        
                        newJsonArr.put(jsonObj);
                    }
                    
                    JSONArray jsonArr = response.optJSONArray("detail");
                    if(jsonArr != null){
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject json = jsonArr.optJSONObject(i);
                            
                            // Each top-level id is recorded in the root fragment's full id set and
                            // as a child of "-100", the pseudo entry's id.
                            int id = json.optInt("id");
                            // Like the later loops, these calls are skipped when mRootFragment
                            // is null.
                            if(mRootFragment != null){
                                mRootFragment.addAllOrgIds(id);
                                mRootFragment.addLevelChildIds("-100", id + "");
                            }

                            newJsonArr.put(json);
                        }
                    }
                    
                    // Every top-level row, the pseudo entry included, is reset to status 0 with
                    // its virtual flag and name stored in the root fragment.
                    for (int i = 0; i < newJsonArr.length(); i++) {
                        JSONObject json = newJsonArr.optJSONObject(i);
                        
                        mListDatas.add(json);
                        
                        String id = json.optString("id");
                        String name = json.optString("name");
                        int virtual = json.optInt("virtual");
                        
                        if(mRootFragment != null){
                            mRootFragment.changeLevelIdStatus(id, 0);
                            mRootFragment.changeLevelIdVirtualStatus(id, virtual);
                            mRootFragment.changeLevelIdName(id, name);
                        }
                    }
                    
                    // Ids the root fragment already holds as checked are then applied on top of
                    // those resets: the last id gets 2 and each earlier one gets 1, so
                    // ["5","8","9"] gives 5 and 8 status 1 and 9 status 2.
                    if(mRootFragment != null){
                        ArrayList<String> hasCheckedLevelIds = mRootFragment.getHasCheckedLevelId();
                        if(hasCheckedLevelIds != null){
                            for (int i = 0; i < hasCheckedLevelIds.size(); i++) {
                                String levelId = hasCheckedLevelIds.get(i);

                                if(i == hasCheckedLevelIds.size()-1){
                                    mRootFragment.changeLevelIdStatus(levelId, 2);
                                }else{
                                    mRootFragment.changeLevelIdStatus(levelId, 1);
                                }
                            }
                        }
                    }
                    
                    
                }else{
                    
                    // Below the top level each child is recorded under mParentId, with its virtual
                    // flag and name stored in the root fragment.
                    JSONArray jsonArr = response.optJSONArray("detail");
                    if(jsonArr != null){
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject json = jsonArr.optJSONObject(i);
                            
                            mListDatas.add(json);

                            String id = json.optString("id");
                            String name = json.optString("name");
                            int virtual = json.optInt("virtual");
                            if(mRootFragment != null){
                                mRootFragment.addLevelChildIds(mParentId, id);
                                mRootFragment.changeLevelIdVirtualStatus(id, virtual);
                                mRootFragment.changeLevelIdName(id, name);
                                
                                // A child copies its parent's status only when that status is 0 or
                                // 2, so a parent at 2 sets every child to 2; for any other parent
                                // status the child's status is left as it was.
                                int status = mRootFragment.getLevelIdStatus(mParentId);
                                if(status == 0){
                                    mRootFragment.changeLevelIdStatus(id, 0);
                                }else if(status == 2){
                                    mRootFragment.changeLevelIdStatus(id, 2);
                                }
                                
                            }
                            
                        }
                    }
                }
                
                // Called once after either branch, so the list redraws only after all rows and
                // root-fragment state are in place.
                mListAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the current level without a wait dialog and closes any dialog that is open.
     */
    public void reset(){
        getOrganizationDatas(false);
    }

}
