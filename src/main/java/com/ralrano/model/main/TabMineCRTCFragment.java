/*
 * Builds the Mine tab from a layout inflated once in onCreate and reused across view recreations,
 * showing the user card, settings, customer chat and an optional admin entry. onCreate registers
 * the fragment on the shared static listeners proxy, inflates the root and runs initData, which
 * binds views, reads the admin and plan flags from Preferences and requests extra user attributes.
 * onClick routes taps to the admin, task, settings or customer-service screens, and onHeadChanged
 * pushes a new avatar URL into the user card. onDestroy dismisses the wait dialog and empties the
 * listener proxy.
 */
package com.ralrano.model.main;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnHeadChangeListener;
import com.ralrano.model.admin.main.MPSSuperPager;
import com.ralrano.model.mobiletask.MPSMobileTaskPager;
import com.ralrano.model.settings.MPSSettingPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.SettingUserView;
import com.meiqia.meiqiasdk.util.MQIntentBuilder;

import ralrano.core.component.MPSWaitDialog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({ "deprecation", "unchecked" })
public class TabMineCRTCFragment extends Fragment implements View.OnClickListener ,
OnHeadChangeListener{
	// Passed to AppConfig.getRequestHelper to obtain this fragment's request helper.
	public final static String TAG = TabMineCRTCFragment.class.getSimpleName();

	private View mCustomLayout;
	private View mSettingView;
	private RelativeLayout mGoAdmin;
	private RelativeLayout mRootLayout;
	// Package-private flags cached from Preferences in initData and read again on each admin tap.
	boolean mIsAdmin;
	boolean mIsMobileTask;
	private MPSWaitDialog mDialog;
	private VolleyRequestHelper mRequestHelper;
	private SettingUserView mSettingUserView;
	
	// Static, so it outlives each fragment instance; each instance adds itself in onCreate to
	// receive onHeadChanged calls.
	public static MPSMonitorProxy listeners = new MPSMonitorProxy(
			OnHeadChangeListener.class);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before the layout and data are set up, so this instance is on the proxy from
		// onCreate onward.
		listeners.addListener(this);
		// Inflated here rather than in onCreateView so the bound views and loaded data survive
		// view destruction; no parent is given because the view is attached later.
		mRootLayout =(RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.tab_mine_crtc_pager, null);
		initData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A reused view may still belong to the previous container, and a View may have only one
		// parent, so it is detached first.
		ViewGroup p = (ViewGroup) mRootLayout.getParent();
		if (p != null) {
			p.removeView(mRootLayout);
		}
		return mRootLayout;
	}
	
	protected void initData() {
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// Its cancel callback cancels mRequestHelper's request, so dismissing the wait dialog
		// stops the load.
		mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});
		
		mSettingUserView = (SettingUserView) mRootLayout.findViewById(R.id.user_layout);
		mSettingUserView.showTitle(false);
		mCustomLayout = mRootLayout.findViewById(R.id.go_to_customer);
		mCustomLayout.setOnClickListener(this);
		mSettingView = mRootLayout.findViewById(R.id.tab_mine_setting);
		mSettingView.setOnClickListener(this);
		
		mGoAdmin = (RelativeLayout) mRootLayout.findViewById(R.id.tab_mine_toadmin);
		mIsAdmin = Preferences.getBoolean("admin_permisson", false);
		mIsMobileTask = Preferences.getBoolean("can_plan", false);
		// The entry is hidden only when the user has neither admin permission nor the plan flag.
		if (!mIsAdmin && !mIsMobileTask) {
			mGoAdmin.setVisibility(View.GONE);
		} else {
			mGoAdmin.setVisibility(View.VISIBLE);
		}
		mGoAdmin.setOnClickListener(this);

		getAppendUserAttributes();
	}

	/**
	 * 获取用户更多信息(组织、附加属性)
	 */
	private void getAppendUserAttributes() {
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (response != null) {
					// optString gives an empty string when organization is absent; attributes are
					// passed on only when the array exists.
					String orgName = response.optString("organization");
					mSettingUserView.setUserOrganization(orgName);
					JSONArray jsonArr = response.optJSONArray("attributes");
					if (jsonArr != null) {
						mSettingUserView.setUserAppendAttributes(jsonArr);
					}
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (error != null && error.networkResponse != null) {
					int errorCode = error.networkResponse.statusCode;
					if (errorCode == 401 || errorCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}
			}
		};
		String ue_id = Preferences.getString("ue_id", "");
		// The account id stored under ue_id selects whose flat account record is fetched.
		String url = AppConfig.getHost() + "user/account/flat/" + ue_id + "/";
		mRequestHelper.getJSONObject4Get(url, 180000, true, successListener, errorListener);
	}


	@Override
	public void onClick(View v) {
		if (!GKUtils.isFastDoubleClick()) {
			if (v == mGoAdmin) {
				// Flags are read again so a change since onCreate takes effect; admin permission
				// wins when both are set.
				mIsAdmin = Preferences.getBoolean("admin_permisson", false);
				mIsMobileTask = Preferences.getBoolean("can_plan", false);
				// 跳转管理员页
				if (mIsAdmin) {
					Intent intent = new Intent(getActivity(), MPSSuperPager.class);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
				} else if (mIsMobileTask) {
					// 跳转进入执行页面
					Intent intent = new Intent(getActivity(), MPSMobileTaskPager.class);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
				}
			} else if (v == mSettingView) {
				Intent intent = new Intent(getActivity(), MPSSettingPager.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
			} else if(v == mCustomLayout){
				Intent intent;
				// Profile details handed to the customer-service chat; the version entry is
				// skipped if the package lookup fails.
				HashMap<String, String> clientInfo = new HashMap<>();
				clientInfo.put("name", AppConfig.getShowName());
				clientInfo.put("avatar",Preferences.getString("icon",""));
				clientInfo.put("tel",Preferences.getString("phone",""));
				clientInfo.put("账号",Preferences.getString("username",""));
				try{
					PackageManager manager = getActivity().getPackageManager();
					PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(),
							0);
					String version = info.versionName;
					clientInfo.put("来自", getString(R.string.app_name)+" V" + version);
				}catch(PackageManager.NameNotFoundException e){
					e.printStackTrace();
				}

				// The stored u_id becomes the customized id, so chats map to the same user each
				// time.
				intent = new MQIntentBuilder(getActivity())
						.setCustomizedId(Preferences.getString("u_id",""))
						.setClientInfo(clientInfo)
						.build();
				startActivity(intent);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
		// Clears every listener on the shared static proxy, not only this fragment's registration.
		listeners.removeAllListeners();
		super.onDestroy();
	}

	@Override
	public void onHeadChanged(String iconUrl) {
		mSettingUserView.setUserHeader(iconUrl);
	}
}
