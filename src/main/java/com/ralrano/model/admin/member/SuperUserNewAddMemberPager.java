/*
 * Lets an administrator fill in a new member's name, phone, optional user name, organisation and
 * the server-defined required attributes, then posts an invite and sends the returned invite
 * message. onCreate reads any prefilled name and phone from the intent, builds the header form and
 * expandable list, and fetches the attributes. The attributes go into mListDatas, which the
 * adapter renders; the adapter keeps the answers in its id, text and date maps. Every text change,
 * organisation pick and adapter callback runs checkInputParams, which enables the title-bar done
 * button only when every input is filled. Tapping done runs startInvite, whose response
 * dealInviteResponse turns into either a sent invite and a finished page, or an alert.
 */
package com.ralrano.model.admin.member;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.SuperUserNewAddMemberAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.InviteTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import galnotec.core.pulltorefresh.library.PullToRefreshBase;
import galnotec.core.pulltorefresh.library.PullToRefreshExpandableListView;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 超级管理员添加成员页面
 */
public class SuperUserNewAddMemberPager
	extends BaseActivity
	implements View.OnClickListener, TextWatcher, SuperUserNewAddMemberAdapter.CheckInputParams {

	public static final String TAG                              = SuperUserNewAddMemberPager.class.getSimpleName();
	/**
	 * Intent extra keys that initData reads to prefill the real-name and phone fields.
	 */
	public static final String INVITE_NAME                      = "name";
	public static final String INVITE_PHONE                     = "phone";

	/**
	 * Request code for the organisation picker; onActivityResult matches on it.
	 */
	private static final int SELECTE_ORG                        = 0x001;

	private SuperUserNewAddMemberAdapter mListAdapter           = null;    // 用户属性适配器

	/**
	 * One JSONObject per required attribute, as built by convertAttributeJson; it is passed to the
	 * adapter's constructor, and dealWithHttpResponse appends to it and then calls
	 * notifyDataSetChanged.
	 */
	private List<JSONObject>          mListDatas                = new ArrayList<JSONObject>();
	/**
	 * mUserNameLayout and mUserNameEdt are only assigned when the package is XMZ_PACKAGE, so every
	 * use of them sits behind the same package check.
	 */
	private RelativeLayout            mUserNameLayout           = null;
	private EditText                  mUserNameEdt              = null;
	private ExpandableListView        mExpandableList           = null;
	private PullToRefreshExpandableListView mRefreshExpandListView = null;
	private ImageView                 mLeftTitleImv             = null;         // 左侧图标
	private TextView                  mRightTitleTv             = null;         // 右侧文字
	private EditText                  mNameEdt                  = null;         // 用户真实名字
	private EditText                  mPhoneEdt                 = null;
	private RelativeLayout            mOrgLayout                = null;         // 机构部分的布局
	private TextView                  mOrgNameTv                = null;
	private VolleyRequestHelper       mRequestHelper            = null;
	private MPSWaitDialog             mDialog                    = null;         // 自定义dialog
	/**
	 * Stays -1 until the first group click; it lets a newly opened group collapse the one opened
	 * before.
	 */
	private int                       mLastClickGroupPos        = -1;           // 上一次被点击group的位置
	private String                    mOrgName                  = null;         // 当前点击的机构名
	/**
	 * Set from the picker's "org_level_id" extra and null until a pick; checkInputParams keeps
	 * done disabled while it is empty, and startInvite relies on that before parsing it as an int.
	 */
	private String                    mSelectedId               = null;         // 选取的层级id
	/**
	 * Sent back to the picker as "org_select_ids" so it can reopen at the previous selection.
	 */
	private ArrayList<String>         mSelectLevelIds;
	private String                    mPhone                    = null;         // 手机
	private String                    mName                     = null;         // 真是姓名
	/**
	 * Ids of the required attributes, added as strings by convertAttributeJson.
	 */
	private List<String>              mGroupIdList              = new ArrayList<String>();
	private InputMethodManager        mInputManager             = null;         // 控制软键盘

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: initData fills mName and mPhone before initViews writes them into the
		// fields, and initViews creates mDialog and mRequestHelper before getAttributeDatas uses
		// them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_super_user_add_pager);
		mInputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		initData();
		initViews();
		getAttributeDatas(true);
	}

	// 上移添加用户传递过来的参数
	private void initData() {
		Intent intent = getIntent();
		// Missing extras become "" so that setText and getPhoneText get a non-null string.
		if (intent != null) {
			mPhone = intent.getStringExtra(INVITE_PHONE);
			mName  = intent.getStringExtra(INVITE_NAME);
			if (mPhone == null) {
				mPhone = "";
			}
			if (mName == null) {
				mName = "";
			}
		}
	}

	protected void initViews() {
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// The dialog can be cancelled with the back key, which also cancels the outstanding
		// request through the helper.
		mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
				new MPSWaitDialog.OnDialogCancelListener() { // 监听dailog点击返回键的时候
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest(); // 取消请求
			}
		});
		mLeftTitleImv             = (ImageView)findViewById(R.id.titlebar_left_btn);
		mRightTitleTv             = (TextView)findViewById(R.id.titlebar_right_btn);

		// 添加头部布局
		View mHeadView            = LayoutInflater.from(this).inflate(R.layout.v4_super_user_add_member_head, null);
		mNameEdt                  = (EditText) mHeadView.findViewById(R.id.user_add_member_name_edt);
		mPhoneEdt                 = (EditText) mHeadView.findViewById(R.id.user_add_member_phone_edt);
		mOrgLayout                = (RelativeLayout)mHeadView.findViewById(R.id.user_add_member_org_layout);
		mOrgNameTv                = (TextView)mHeadView.findViewById(R.id.filter_attr_name_tv);

		// 新增用户名（其他包默认为手机号）
		if (AppConfig.XMZ_PACKAGE.equals(AppConfig.getPackage())) {
			// The user-name row is only shown for XMZ_PACKAGE; its watcher makes typing in it
			// re-validate the form.
			mUserNameLayout                  = (RelativeLayout) mHeadView.findViewById(R.id.filter_username_layout);
			mUserNameLayout.setVisibility(View.VISIBLE);
			mUserNameEdt              = (EditText) mHeadView.findViewById(R.id.user_add_member_user_name_edt);
			mUserNameEdt.addTextChangedListener(this);

			// 用户名，名字，，手机号之间添加分割线
			View line1 = mHeadView.findViewById(R.id.user_line1);
			line1.setVisibility(View.VISIBLE);
			View line2 = mHeadView.findViewById(R.id.user_line2);
			line2.setVisibility(View.VISIBLE);
		}

		// Done starts greyed and not clickable until checkInputParams finds all inputs present.
		mRightTitleTv.setTextColor(Color.parseColor("#b5b5b5"));
		mRightTitleTv.setClickable(false);
		// Each watched view leads to afterTextChanged and so to checkInputParams; mOrgNameTv is
		// watched too, so setting the organisation label re-validates.
		mNameEdt.addTextChangedListener(this);
		mPhoneEdt.addTextChangedListener(this);
		mOrgNameTv.addTextChangedListener(this);

		// These setText calls already fire the watchers, so checkInputParams runs here while
		// mListDatas is still empty.
		mNameEdt.setText(mName);
		// Only digits are kept, e.g. "+1 555-010 2030" becomes "15550102030".
		mPhoneEdt.setText(getPhoneText(mPhone));
		mOrgLayout.setOnClickListener(this);
		mLeftTitleImv.setOnClickListener(this);
		mRightTitleTv.setOnClickListener(this);
		mRightTitleTv.setClickable(false);

		mRefreshExpandListView    = (PullToRefreshExpandableListView)findViewById(R.id.filter_attr_refresh_expand_list);
		// Pull-to-refresh is disabled; the widget only hosts the expandable list.
		mRefreshExpandListView.setMode(PullToRefreshBase.Mode.DISABLED);

		mExpandableList           = mRefreshExpandListView.getRefreshableView();
		mListAdapter              = new SuperUserNewAddMemberAdapter(SuperUserNewAddMemberPager.this,mListDatas);
		mListAdapter.setmCheckInputParams(this);
		// The header is added before setAdapter, which older platform versions require for list
		// headers.
		mExpandableList.addHeaderView(mHeadView);
		mExpandableList.setAdapter(mListAdapter);
		mExpandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			@SuppressLint("NewApi") // 需要4.0以上才有
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {

				try {
					// groupPosition is used as an index into mListDatas; text and time groups
					// consume the click and never expand.
					int type  = mListDatas.get(groupPosition).optInt("type");
					if (type == mListAdapter.TYPE_TEXT_INPUT || type == mListAdapter.TYPE_TIME) {
						return true;
					}else {
					mInputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the soft keyboard so it does not cover the options of the group being
					// opened.
					mInputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					boolean isExpand = mExpandableList.isGroupExpanded(groupPosition);
					if (isExpand) {
						mExpandableList.collapseGroup(groupPosition);
					}else {
						// Opening a different group collapses the last clicked one if it is still
						// expanded.
						if (mLastClickGroupPos != groupPosition) {
							boolean isLastcollpased = mExpandableList.isGroupExpanded(mLastClickGroupPos);
							if (isLastcollpased) {
								mExpandableList.collapseGroup(mLastClickGroupPos);
							}
						}
						// Animated expansion is used above API 14; older versions expand without
						// animation and scroll to the group.
						if (Build.VERSION.SDK_INT > 14) {
							mExpandableList.expandGroup(groupPosition, true);
						}else {
							mExpandableList.expandGroup(groupPosition);
							mExpandableList.setSelection(groupPosition);
						}
					}
					// Recorded after a collapse as well, so reopening the same group skips the
					// collapse-last step.
					mLastClickGroupPos = groupPosition;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Always returns true, so the list's default expand or collapse never runs on top
				// of the handling above.
				return true;
			}
		});
	}

	//获取电话号码的数字部分
	private String getPhoneText(String phone){
		// Keeps only the characters '0' to '9' in order; null or "" gives "".
		String text = "";

		if(phone == null || "".equals(phone))
			return text;
		for(int i = 0; i < phone.length(); i++){
			if(phone.charAt(i) >= '0' && phone.charAt(i) <= '9'){
				text += phone.charAt(i);
			}
		}
		return text;
	}

	/**
	 * 获取添加成员的属性
	 */
	private void getAttributeDatas(boolean needShowWaitDialog) {
		// Dismissing first and then showing keeps a repeated call from leaving a dialog up.
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
		if (needShowWaitDialog) {
			mDialog.show();
		}
		// The dialog is closed on success as well as on error; only a non-null body is processed.
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				if (response != null) {
					dealWithHttpResponse(response);
				}
			}
		};
		// Only 401 and 403 lead to the token-expired alert; any other failure just closes the
		// dialog.
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(SuperUserNewAddMemberPager.this);
					}
				}
			}
		};
		String httpUrl = AppConfig.getHost() + "user/attribute/?sys=2&count=20";
		mRequestHelper.getJSONObject4Get(httpUrl, 180000, true, success, error);
	}

	// 处理网络请求成功后的回调
	private void dealWithHttpResponse(JSONObject response) {
		try {
			// Rows are appended rather than replacing the list, so each call adds to what is
			// already there; only onCreate calls this.
			JSONArray jsonArr = convertAttributeJson(response).optJSONArray("results");
			if (jsonArr != null) {
				for (int i = 0;i < jsonArr.length();i++) {
					mListDatas.add(jsonArr.optJSONObject(i));
				}
			}
			mListAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 对拿到的属性json数据做处理
	private JSONObject convertAttributeJson(JSONObject jsonObj) {
		// Builds a reduced copy: next, previous and count are copied, and results is rebuilt from
		// items whose is_optional is false. E.g. results
		// [{id:3,is_optional:false},{id:4,is_optional:true}] keeps only id 3. A null input returns
		// null.
		JSONObject newObj = null;
		if (jsonObj == null) {
			newObj = null;
		}else {
			newObj                 = new JSONObject();
			try {
				newObj.put("next", jsonObj.optString("next"));
				newObj.put("previous", jsonObj.optString("previous"));
				newObj.put("count", jsonObj.optInt("count"));
				JSONArray rsltArr      = new JSONArray();
				JSONArray jsonArr      = jsonObj.optJSONArray("results");
				if (jsonArr != null) {
					for (int i = 0;i < jsonArr.length();i++) {
						JSONObject rsltObj = new JSONObject();
						JSONObject item    = jsonArr.optJSONObject(i);
						boolean isOptional = item.optBoolean("is_optional");
						// 是否是可选属性
						if (!isOptional) {
							int type           = item.optInt("type");
							rsltObj.put("name", item.optString("name"));
							rsltObj.put("type", type);
							rsltObj.put("id", item.optInt("id"));
							rsltObj.put("is_optional", true);
							// Each kept attribute's id is also recorded as a string in
							// mGroupIdList.
							mGroupIdList.add(item.optString("id"));
							JSONArray rsltOptions = item.optJSONArray("options");
							rsltObj.put("options", rsltOptions);
							rsltArr.put(rsltObj);
						}
					}
				}
				newObj.put("results", rsltArr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return newObj;
	}

	/**
	 * 改变机构名字栏
	 * 
	 * @param orgLabel
	 */
	public void changeOrgNameLabel(String orgLabel) {
		// The label argument is not used; only the adapter is refreshed.
		mListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Pending requests are cancelled when the page is destroyed, so a callback cannot update
		// the screen after it is gone.
		mRequestHelper.cancelRequest();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Taps that come too quickly after one another are ignored, so one burst of taps cannot
		// open two pickers or post two invites.
		if (!GKUtils.isFastDoubleClick()) {
			if (v == mOrgLayout) { // 点击选择机构
				Intent mIntent = new Intent(this, SuperUserAddMemberOrgPager.class);
				// Both extras are null on the first open, before any organisation has been picked.
				mIntent.putStringArrayListExtra("org_select_ids", mSelectLevelIds);
				mIntent.putExtra("org_node_name", mOrgName);
				startActivityForResult(mIntent, SELECTE_ORG);
			}else if (v == mLeftTitleImv) { // 关闭添加用户界面
				finish();
				// The same exit animation as onBackPressed.
				overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_bottom_out_3s);
			}else if (v == mRightTitleTv) { // 点击右上角的完成按钮
				// Only reachable once checkInputParams has made the done text clickable.
				startInvite(true);
			}
		}
	}

	/**
	 * 调用邀请接口
	 */
	private void startInvite(boolean needShowWaitDialog) {
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
		if (needShowWaitDialog) {
			mDialog.show();
		}

		String formatPhone = null;
		String phone = mPhoneEdt.getText().toString();
		if (phone != null) {
			// Strips spaces, '+' and '-', e.g. "+1 555-010 2030" becomes "15550102030".
			formatPhone = phone.replaceAll(" ", "").replaceAll("\\+", "").replaceAll("-", "");
		}
		JSONArray attrs = getInviteInfo();

		Map<String, Object> map = new HashMap<String, Object>();
		// Relies on mSelectedId holding an integer string, which the organisation picker supplies.
		map.put("org", Integer.parseInt(mSelectedId));
		map.put("phone", formatPhone == null ? "" : formatPhone.trim());
		// The account is the typed user name for XMZ_PACKAGE and the cleaned phone for other
		// packages.
		if (AppConfig.getPackage().equals(AppConfig.XMZ_PACKAGE)) { // 该包传递用户名，其他包默认传递手机号
			map.put("account", mUserNameEdt.getText().toString().trim());
		}else {
			map.put("account", formatPhone == null ? "" : formatPhone.trim());
		}
		map.put("real_name", mNameEdt.getText().toString().trim());
		map.put("attributes", attrs);
		// The phone is read again from the field when the response arrives and cleaned the same
		// way before it is put into the invite message.
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				String formatPhone = null;
				String phone       = mPhoneEdt.getText().toString().trim();
				if (phone != null) {
					formatPhone = phone.replaceAll(" ", "").replaceAll("\\+", "").replaceAll("-", "");
				}
				dealInviteResponse(response,SuperUserNewAddMemberPager.this,mNameEdt.getText().toString().trim(),formatPhone,AppConfig.getDomain());
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(SuperUserNewAddMemberPager.this);
					}
				}
			}
		};
		String httpUrl = AppConfig.getHostV3() + "user/account/quickstart/";
		mRequestHelper.getJSONObject4PostWithJsonParam(httpUrl, map, 180000, true, success, error);
	}

	// 调用邀请接口的时候，属性参数整理
	private JSONArray getInviteInfo() {
		// Builds one entry per attribute group holding its integer id plus its answer. E.g. a
		// multi-choice group "7" with chosen ids ["12","15"] gives {"id":7,"selected":[12,15]}.
		JSONArray jsonArray = new JSONArray();
		try {
			for (JSONObject jsonObject : mListDatas) {
				JSONObject newJsonObject = new JSONObject();
				String parentId = jsonObject.optString("id");
				newJsonObject.put("id", Integer.parseInt(parentId));
				JSONArray childArray = new JSONArray();
				int type = jsonObject.optInt("type");
				// A choice group always gets a "selected" array, which stays empty when nothing is
				// chosen.
				if (type == mListAdapter.TYPE_SING_CHOISE || type == mListAdapter.TYPE_MULT_CHOISE) {
					ArrayList<String> selectedIds = mListAdapter.getmIdMaps().get(parentId);
					if (selectedIds != null) {
						for (int i = 0;i < selectedIds.size();i++) {
							childArray.put(Integer.parseInt(selectedIds.get(i)));
						}
					}
					newJsonObject.put("selected", childArray);
				}else if (type == mListAdapter.TYPE_TEXT_INPUT) {
					// When no text is recorded the value is null, and org.json's put then leaves
					// the "text" key out.
					newJsonObject.put("text", mListAdapter.getmTextMaps().get(parentId));
				}else if (type == mListAdapter.TYPE_TIME) {
					String[] date = mListAdapter.getmDateMaps().get(parentId);
					if (date != null) {
						// Only the first element of the stored date array is sent.
						newJsonObject.put("time", date[0]);
					}
				}
				jsonArray.put(newJsonObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArray;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SELECTE_ORG: // 选择机构页面返回后
			// A cancelled picker changes nothing; an empty name shows the grey hint, otherwise the
			// name is shown in dark text.
			if (resultCode == RESULT_OK) { // 获取选取到的层级的id
				mSelectedId                    = data.getStringExtra("org_level_id");
				mSelectLevelIds                = data.getStringArrayListExtra("org_select_ids");
				mOrgName                       = data.getStringExtra("org_node_name");
				if (GeneralTools.isEmpty(mOrgName)) {
					mOrgNameTv.setTextColor(Color.parseColor("#979797"));
					mOrgNameTv.setText(getString(ralrano.core.R.string.super_add_member_hint_2));
				}else {
					mOrgNameTv.setTextColor(Color.parseColor("#101010"));
					mOrgNameTv.setText(mOrgName);
				}
				// Re-validates so the new organisation can enable done.
				checkInputParams();
			}
			break;
		default:
			break;
		}
		// super is called for every request code.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void afterTextChanged(Editable arg0) {
		// Runs on every edit of any watched field, keeping the done button's state current.
		checkInputParams();
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_bottom_out_3s);
	}

	// after invite , response's action
	public void dealInviteResponse(JSONObject response, Context context, String realName, String formatPhone, String domain) {
		// A null response shows the contact-failed alert; a code that matches none of the branches
		// below shows nothing and leaves the page open.
		if (response != null) {
			int code = response.optInt("code");
			// Code 0 sends an invite built from the detail's applink and password; an empty
			// applink is replaced by the built-in default link.
			if (code == 0) {
				JSONObject jsonObj = response.optJSONObject("detail");
				String applink = jsonObj.optString("applink");
				String password = jsonObj.optString("password");
				// EDUQX_PACKAGE uses its own message with realName, applink, phone and password;
				// other packages use invite_message_3 with the domain as a fifth argument.
				if (AppConfig.getPackage().equals(AppConfig.EDUQX_PACKAGE)) {
					if (GeneralTools.isEmpty(applink)) {
						applink  = "http://links.example/r/406/";
					}
					String inviteMsg = context.getString(ralrano.core.R.string.invite_message_eduqx);
					inviteMsg = String.format(inviteMsg, realName,applink,formatPhone,password);
					InviteTools.inviteStep2(formatPhone, inviteMsg, context);
					// After InviteTools.inviteStep2 gets the message, RESULT_OK tells the caller a
					// member was added and the page closes.
					setResult(RESULT_OK);
					finish();
				}else {
					if (!GeneralTools.isEmpty(applink)) {
						String inviteMsg = context.getString(ralrano.core.R.string.invite_message_3);
						inviteMsg = String.format(inviteMsg, realName,applink,formatPhone,password,domain);
						InviteTools.inviteStep2(formatPhone, inviteMsg, context);
						setResult(RESULT_OK);
						finish();
					}else {
						// 如果applink为空，使用默认链接
						applink  = "http://links.example/r/406/";
						String inviteMsg = context.getString(ralrano.core.R.string.invite_message_3);
						inviteMsg = String.format(inviteMsg, realName,applink,formatPhone,password,domain);
						InviteTools.inviteStep2(formatPhone, inviteMsg, context);
						setResult(RESULT_OK);
						finish();
					}
				}
			}else if (code == 40206) { // user existed
				// The alert wording depends on whether the package is XMZ_PACKAGE.
				if (AppConfig.getPackage().equals(AppConfig.XMZ_PACKAGE)) {
					InviteTools.showAlertDialog(ralrano.core.R.string.invite_member_has_exist, context);
				}else {
					InviteTools.showAlertDialog(ralrano.core.R.string.invite_member_has_exist2, context);
				}
			}else if (code == 40211) { 
				JSONObject jsonObj = response.optJSONObject("detail");
				String password = jsonObj.optString("password");
				String applink = jsonObj.optString("applink");
				if (!GeneralTools.isEmpty(applink)) {
					String inviteMsg = context.getString(ralrano.core.R.string.invite_message_3);
					inviteMsg = String.format(inviteMsg, realName,applink,formatPhone,password,domain);
					InviteTools.inviteStep2(formatPhone, inviteMsg, context);
					setResult(RESULT_OK);
					finish();
				}else {
					InviteTools.showAlertDialog(ralrano.core.R.string.invite_link_empty, context);
				}
			}else if (code == 40205) { // account invalid
				if (AppConfig.getPackage().equals(AppConfig.XMZ_PACKAGE)) {
					InviteTools.showAlertDialog(ralrano.core.R.string.invite_account_invalid, context);
				}else {
					InviteTools.showAlertDialog(ralrano.core.R.string.invite_account_invalid2, context);
				}
			}else if (code == 4002) { // error 
				InviteTools.showAlertDialog(ralrano.core.R.string.invite_server_error, context);
			}else if (code == 4001) { // invalid params
				InviteTools.showAlertDialog(ralrano.core.R.string.invite_params_invalid, context);
			}
		}else { // response is not valid
			InviteTools.showAlertDialog(ralrano.core.R.string.invite_contact_failed, context);
		}
	}

	@Override
	public boolean checkInputParams() {
		// Called from the text watchers, from onActivityResult and by the adapter through
		// CheckInputParams.
		boolean isInputCompleted = false;
		String phone             = mPhoneEdt.getText().toString();
		// A phone longer than 11 characters is cut to 11 with a toast. setText re-enters
		// afterTextChanged and this method on the 11-character text, which does not truncate
		// again; setSelection(11) puts the cursor at the end.
		if (phone.length() > 11) {
			// 如果超过手机号长度
			Toast.makeText(SuperUserNewAddMemberPager.this, ralrano.core.R.string.add_user_phone_error, Toast.LENGTH_SHORT).show();
			phone = phone.substring(0, 11);
			mPhoneEdt.setText(phone);
			mPhoneEdt.setSelection(11);
			phone = mPhoneEdt.getText().toString();
		}
		// Starts true; any unanswered attribute group makes it false, and the loop still goes on
		// over every group.
		isInputCompleted         = true;
		for (JSONObject jsonObject : mListDatas) {
			String parentId = jsonObject.optString("id");
			int type        = jsonObject.optInt("type");
			// 日期输入页面type = 2
			if (type == mListAdapter.TYPE_TEXT_INPUT) { // 文本编辑
				// A text group needs a stored entry that is not empty.
				if (!mListAdapter.getmTextMaps().containsKey(parentId)) {
					isInputCompleted = false;
					continue;
				}
				if (GeneralTools.isEmpty(mListAdapter.getmTextMaps().get(parentId))) {
					isInputCompleted = false;
				}
				continue;
			}else if (type == mListAdapter.TYPE_SING_CHOISE || type == mListAdapter.TYPE_MULT_CHOISE) { // 单选多选类型
				if (!mListAdapter.getmIdMaps().containsKey(parentId)) {
					isInputCompleted = false;
					continue;
				}
				ArrayList<String> selectedIds = mListAdapter.getmIdMaps().get(parentId);
				// A single- or multi-choice group needs at least one selected id.
				if (selectedIds.size() == 0) {
					isInputCompleted = false;
				}
			}else if (type == mListAdapter.TYPE_TIME) { // 日期选择
				if (!mListAdapter.getmDateMaps().containsKey(parentId)) {
					isInputCompleted = false;
					continue;
				}
				String[] date = mListAdapter.getmDateMaps().get(parentId);
				// A time group needs a non-null, non-empty date array.
				if (date == null || date.length == 0) {
					isInputCompleted = false;
				}
			}
		}
		// Any non-empty phone passes here; only its length cap is applied above.
		boolean isPhoneOk   = !GeneralTools.isEmpty(phone);
		String name         = mNameEdt.getText().toString().trim();
		boolean isNameOk    = !GeneralTools.isEmpty(name);
		boolean isLevelOk   = !GeneralTools.isEmpty(mSelectedId);
		boolean isUserNameOk = true;
		// The user name is only required for XMZ_PACKAGE.
		if (AppConfig.getPackage().equals(AppConfig.XMZ_PACKAGE)) {
			String username = mUserNameEdt.getText().toString().trim();
			if (TextUtils.isEmpty(username)) {
				isUserNameOk = false; // 空字符串为false
			}
		}
		// All five checks must hold to turn done red and clickable; otherwise it goes grey and
		// unclickable. The result is also returned to the adapter.
		if (isPhoneOk && isNameOk && isLevelOk && isInputCompleted && isUserNameOk) {
			mRightTitleTv.setTextColor(Color.parseColor("#e70834"));
			mRightTitleTv.setClickable(true);
			return true;
		}else {
			mRightTitleTv.setTextColor(Color.parseColor("#b5b5b5"));
			mRightTitleTv.setClickable(false);
			return false;
		}
	}
}
