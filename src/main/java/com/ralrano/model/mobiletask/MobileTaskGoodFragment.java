/*
 * Fragment showing a list of mobile-task entries that its host fills through refreshList, with an
 * empty view shown when there are no rows. The root layout is inflated once in onCreate and
 * returned again by each onCreateView. Tapping a row downloads that entry's configuration from its
 * conf_url as a string and opens MPSMobileTaskPreviewPager with it. Failures show the
 * token-expired alert or an invalid-configuration toast.
 */
package com.ralrano.model.mobiletask;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.MobileTaskGoodAdapter;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import galnotec.core.pulltorefresh.library.MyListView;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobileTaskGoodFragment extends Fragment {
	
	private static final String TAG = "MobileTaskGoodFragment";
	
	private MyListView mGoodList;
	private LinearLayout mRootLayout;
	
	private MPSWaitDialog mDialog = null;
    private VolleyRequestHelper mRequestHelper;
	private List<JSONObject> mGoodListDatas = new ArrayList<JSONObject>();
	private MobileTaskGoodAdapter mGoodAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// It is inflated without a parent so the same view can be returned from every onCreateView
		// call of this fragment instance.
		mRootLayout = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.mobiletask_good_frame, null);
		init();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A view can have only one parent, so the reused layout is detached from any earlier
		// container before it is returned; adding it while still attached would throw.
		ViewGroup viewGroup = (ViewGroup)mRootLayout.getParent();
		if(viewGroup != null) {
			viewGroup.removeView(mRootLayout);
		}
		
		return mRootLayout;
	}
	
	private void init() {
        // The list is created before the adapter, so the adapter and refreshList work on the same
        // instance.
        mGoodListDatas = new ArrayList<JSONObject>();
        mGoodList = (MyListView)mRootLayout.findViewById(R.id.plantask_good_list);
        mGoodList.setEmptyView(mRootLayout.findViewById(R.id.plantask_good_empty));
        
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true,
        new MPSWaitDialog.OnDialogCancelListener() {

            @Override
            public void onCancel() {
            	mRequestHelper.cancelRequest();
            }

        });
        
        initDatas();
	}
	
	protected void initDatas(){
        mGoodAdapter = new MobileTaskGoodAdapter(getActivity(), mGoodListDatas, false);
        mGoodList.setAdapter(mGoodAdapter);
        mGoodList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject jsonItem = (JSONObject) parent.getItemAtPosition(position);
                if(jsonItem != null) {
                    // A missing conf_url, or the text "null" that optString gives for a JSON null,
                    // shows the invalid-configuration toast and sends no request.
                    String confUrl = jsonItem.optString("conf_url");
                    if(!GeneralTools.isEmpty(confUrl) && !"null".equals(confUrl)) {
                        mDialog.show();
                        Response.Listener<String> success = new Response.Listener<String>() {

                            @Override
                            public void onResponse(String response) {
                            	mDialog.dismiss();
                                if(response != null) {
                                    Intent intent = new Intent(getActivity(), MPSMobileTaskPreviewPager.class);
                                    // The whole downloaded configuration text goes in net_conf;
                                    // title_res_id carries a string resource id, not text.
                                    intent.putExtra("net_conf", response);
                                    intent.putExtra("title_res_id", ralrano.core.R.string.plantask_see_title);
                                    startActivity(intent);
                                } else {
                                	GeneralTools.showToast(getActivity(), ralrano.core.R.string.plantask_comment_conf_invalid);
                                }
                            }

                        };

                        Response.ErrorListener error = new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                            	mDialog.dismiss();
                                if(error != null && error.networkResponse != null) {
                                    int statusCode = error.networkResponse.statusCode;
                                    // A 401 or 403 shows only the token-expired alert and returns;
                                    // every other failure falls through to the
                                    // invalid-configuration toast.
                                    if(statusCode == 401
                                            || statusCode == 403) {
                                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                                        return;
                                    }
                                }
                                GeneralTools.showToast(getActivity(), ralrano.core.R.string.plantask_comment_conf_invalid);
                            }

                        };

                        mRequestHelper.getStringObject4Get(confUrl, 180000, false, success, error);
                    } else {
                    	GeneralTools.showToast(getActivity(), ralrano.core.R.string.plantask_comment_conf_invalid);
                    }
                }
            }

        });
	}
	
	@Override
	public void onPause() {
		// Requests made through this fragment's helper, including a configuration download started
		// by a tap, are cancelled when the fragment pauses.
		mRequestHelper.cancelRequest();
		super.onPause();
	}
	
	/**
	 * Replaces all rows with the array's objects in order; a null or empty array leaves the
	 * current rows untouched. onCreate must have run first, because the adapter is created there.
	 */
	public void refreshList(JSONArray jsonArr) {
		if(jsonArr != null && jsonArr.length() > 0){
			mGoodListDatas.clear();
            for(int i=0; i<jsonArr.length(); i++) {
                JSONObject jsonObj = jsonArr.optJSONObject(i);
                mGoodListDatas.add(jsonObj);
            }
            mGoodAdapter.notifyDataSetChanged();
        }
	}
}
