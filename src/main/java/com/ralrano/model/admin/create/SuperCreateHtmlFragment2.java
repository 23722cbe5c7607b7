/*
 * Collects the settings for publishing or editing a light app built from an HTML page: a
 * length-limited title, recipients, category, deadline, score, and share and tool switches.
 * Recipients come in as a member list, a select-all flag or a set of filter conditions, through
 * public setters that the host activity calls. Confirming a new post first uploads the page to the
 * material endpoint. BuildLightAppParamsTask then turns the shared fields into a request map,
 * which publishLightApp POSTs or, in edit mode, editLightApp PUTs. In one package the roles of the
 * share switch and the tool switch are swapped, so every read of the "tool" state checks the
 * package first.
 */
package com.ralrano.model.admin.create;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.model.admin.history.SuperHistoryTaskFragment;
import com.ralrano.model.autotask.SuperCreateSelectWindow3;
import com.ralrano.model.autotask.SuperUserConditionsFilterPager;
import com.ralrano.modules.SuperMemberEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.AlertHelper;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSCustom2BDialog;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.UISwitchButton;
import ralrano.core.component.datepicker.CalendarPickerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the back, send-to, type, deadline, score and confirm rows, and
 * sends each click to a branch of onClick by comparing view identity.
 */
public class SuperCreateHtmlFragment2 extends Fragment implements
		View.OnClickListener {
	public static final String TAG = SuperCreateHtmlFragment2.class
			.getSimpleName();
	/**
	 * Limit in weighted units, where characters with codes 1 to 126 count half and every other
	 * character counts one. The sum is floored, so up to 65 ASCII characters fit (32.5 floors to
	 * 32) and a 66th makes 33, which gets trimmed.
	 */
	private final int MAX_TITLE_COUNT = 32;

	private TextView mTitleText;
	private TextView mTitleLeftBtn;
	private TextView mTitleCountTip;
	private EditText mTitleEdit;

	private RelativeLayout mShareLayout;
	private TextView mShareText;
	private TextView mToolText;
	private UISwitchButton mShareSwitchBtn;
	private RelativeLayout mToolSwitchLayout;
	private UISwitchButton mToolSwitchBtn;
	
	private RelativeLayout mSendToBtn;
	private TextView mSendToText;
	private RelativeLayout mTypeBtn;
	private TextView mTypeText;
	private RelativeLayout mDeadlineBtn;
	private TextView mDeadlineText;
	private Button mConfirmPushBtn;

	/**
	 * Only ever cleared and refilled by setSendToMembers, never reassigned. Passed to the member
	 * picker as the current selection and split into groups and users when the request is built.
	 */
	private List<SuperMemberEntity> mMembers = new ArrayList<SuperMemberEntity>();

	private String mDefaultMemberTxt;
	private String mDefaultTypeTxt;
	/**
	 * Written by whichever switch plays the share role for the current package. Sent as share_able
	 * 1 or 0 inside content.
	 */
	private boolean mShareEnable = false; // 可分享
	private MPSCustom2BDialog mDatePickDialog;
	private CalendarPickerView mDatePickView;
	private MPSWaitDialog mWaitDialog;
	/**
	 * Null until setTypeValue receives a non-null object. While null, no category is sent and the
	 * type picker gets no preselected id.
	 */
	private JSONObject mTypeJsonObj;
	private VolleyRequestHelper mRequestHelper; // 用于保存所有请求任务，在onDestroyView中统一cancel
	private boolean mIsResend; // 是否是重发任务
	private boolean mIsSelectAllMode; // 是否选择所有用户发送任务
	/**
	 * Select-all counts as "send to all" only when this is empty. Otherwise it is parsed as JSON
	 * and sent as user_search together with any picked members.
	 */
	private String mSelectAllFilterParams;

	// 轻应用编辑相关
	private boolean mIsToolEdit;
	/**
	 * Parsed from the html_tool_json argument. If parsing fails it stays null and mToolEditId
	 * stays 0, while edit mode stays on.
	 */
	private JSONObject mToolEditObj;
	/**
	 * Used as the path segment of the edit PUT URL.
	 */
	private int mToolEditId;
	// 自动任务需要
	private String mAutoTaskJson;
	private String mDescription;  
	/**
	 * Set true by setSendToConditions and false by setSendToMembers. It chooses both the auto
	 * publish endpoint and the auto parameter block.
	 */
	private boolean mIsMeberConditions;

	// 个人能力积分
	private RelativeLayout mScoreLayout;
	private TextView mGeiScore;
	/**
	 * -1 means no score has been picked yet, which keeps submit disabled. The score dialog gives 0
	 * to 3, and tool mode forces 0.
	 */
	private int mScore = -1;
	private SuperCreateChoseScoreDialog mScoreDialog;

	/**
	 * Trims the text after every edit so the weighted length never passes MAX_TITLE_COUNT, then
	 * refreshes the counter and the submit state.
	 */
	private TextWatcher TitleTextWatcher = new TextWatcher() {
		// Cursor bounds captured before trimming. They are moved back one step for each deleted
		// character so the cursor ends where the trimmed text stops.
		private int editStart;
		private int editEnd;

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void afterTextChanged(Editable s) {
			editStart = mTitleEdit.getSelectionStart();
			editEnd = mTitleEdit.getSelectionEnd();

			// s.delete fires the watcher again, so the listener is detached during trimming to
			// avoid re-entering this method, and reattached afterwards.
			mTitleEdit.removeTextChangedListener(TitleTextWatcher);
			// Deletes one character just before the cursor per pass. Example: typing a 66th ASCII
			// character at the end gives 33 units, one deletion gives 32.5, which floors to 32,
			// and the loop stops.
			while (calculateLength(s.toString()) > MAX_TITLE_COUNT) {
				s.delete(editStart - 1, editEnd);
				editStart--;
				editEnd--;
			}
			mTitleEdit.setSelection(editStart);
			mTitleEdit.addTextChangedListener(TitleTextWatcher);

			calculateLeftCount();
			
			// Submit depends on the title being non-empty, so every text change re-evaluates it.
			mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
		}
	};

	// 计算字符长度
	private long calculateLength(CharSequence c) {
		// Example: "ab" plus one CJK character is 0.5 + 0.5 + 1 = 2, and "abc" is 1.5, which
		// floors to 1. Math.floor followed by Math.round converts the sum to a long.
		double len = 0;
		for (int i = 0; i < c.length(); i++) {
			int tmp = (int) c.charAt(i);
			if (tmp > 0 && tmp < 127) {
				len += 0.5;
			} else {
				len++;
			}
		}
		return Math.round(Math.floor(len));
	}

	/**
	 * Shows the remaining units, MAX_TITLE_COUNT minus the weighted length, for example 32 - 2 =
	 * 30.
	 */
	private void calculateLeftCount() {
		mTitleCountTip.setText(String
				.valueOf((long) MAX_TITLE_COUNT - calculateInputCount()));
	}

	private long calculateInputCount() {
		String currText = mTitleEdit.getText().toString();
		return calculateLength(currText);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();

		if (args != null) {
			mIsToolEdit = args.getBoolean("html_tool_edit", false);
			if (mIsToolEdit) {
				String editJson = args.getString("html_tool_json");
				try {
					mToolEditObj = new JSONObject(editJson);
					mToolEditId = mToolEditObj.optInt("id");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			mIsResend = args.getBoolean("html_resend", false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.v4_super_create_html_frg2, null);
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews();
	}

	/**
	 * Finds the views, wires the listeners, sets defaults, and finally applies the edit or resend
	 * presets and the per-package hiding.
	 */
	private void initViews() {
		mDefaultMemberTxt = getString(ralrano.core.R.string.super_all_members);
		mDefaultTypeTxt = getString(ralrano.core.R.string.super_other);
		mWaitDialog = new MPSWaitDialog(getActivity(),
				ralrano.core.R.string.aq_wait_msg, false, null);
		mRequestHelper = AppConfig.getRequestHelper(TAG);

		mTitleText = (TextView) getView()
				.findViewById(R.id.create_title_text);
		mTitleLeftBtn = (TextView) getView().findViewById(
				R.id.titlebar_left_btn);
		mTitleCountTip = (TextView) getView().findViewById(
				R.id.create_title_tip);
		mTitleEdit = (EditText) getView().findViewById(R.id.create_title_edit);
		mTitleEdit.setLongClickable(false);
		mShareText = (TextView) getView().findViewById(R.id.create_shareable_text);
		mToolText = (TextView) getView().findViewById(R.id.create_tools_text);
		mShareLayout = (RelativeLayout) getView().findViewById(R.id.create_shareable_btn);
		// In this package the share row shows the tools label and the tool row shows the share
		// label. The two switch listeners below swap roles to match. When editing, the share row,
		// which acts as the tools switch here, is hidden.
		if(AppConfig.KOOKO_PACKAGE.equals(AppConfig.getPackage())){
			mShareText.setText(R.string.super_lightapp_tools_setting);
			mToolText.setText(ralrano.core.R.string.super_lightapp_share_setting);
			if(mIsToolEdit){
				mShareLayout.setVisibility(View.GONE);
			}
		}
		mSendToBtn = (RelativeLayout) getView().findViewById(
				R.id.create_sendto_btn);
		mTypeBtn = (RelativeLayout) getView().findViewById(R.id.create_type_btn);
		mDeadlineBtn = (RelativeLayout) getView().findViewById(R.id.create_deadline_btn);
		mSendToText = (TextView) getView().findViewById(R.id.create_sendto);
		mTypeText = (TextView) getView().findViewById(R.id.create_type);
		mDeadlineText = (TextView) getView().findViewById(R.id.create_deadline);
		mConfirmPushBtn = (Button) getView().findViewById(R.id.create_push_btn);

		mShareSwitchBtn = (UISwitchButton) getView().findViewById(R.id.create_shareable_switch_btn);
		mShareSwitchBtn.setChecked(false);
		mShareSwitchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			// In the swapped package this switch toggles tool mode: it hides or shows deadline,
			// tool row and type, and leaves the score untouched. Elsewhere it only records the
			// share flag.
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(AppConfig.KOOKO_PACKAGE.equals(AppConfig.getPackage())){
					if(isChecked){
						mTitleText.setText(ralrano.core.R.string.super_lightapp_tool_title);
						mDeadlineBtn.setVisibility(View.GONE);
						mToolSwitchLayout.setVisibility(View.GONE);
						mTypeBtn.setVisibility(View.GONE);
					}else{
						mTitleText.setText(ralrano.core.R.string.super_lightapp_title);
						mDeadlineBtn.setVisibility(View.VISIBLE);
						mToolSwitchLayout.setVisibility(View.VISIBLE);
						mTypeBtn.setVisibility(View.VISIBLE);
					}
				}else{
					mShareEnable = isChecked;
				}
			}
		});

		mToolSwitchLayout = (RelativeLayout) getView().findViewById(R.id.create_tools_btn);
		mToolSwitchBtn = (UISwitchButton) getView().findViewById(R.id.create_tools_switch_btn);
		mToolSwitchBtn.setChecked(false);
		mToolSwitchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			// In the swapped package this switch is the share flag. Elsewhere it toggles tool
			// mode.
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(AppConfig.KOOKO_PACKAGE.equals(AppConfig.getPackage())){
					mShareEnable = isChecked;
				}else{
					if(isChecked){
						mDeadlineBtn.setVisibility(View.GONE);
						mTypeBtn.setVisibility(View.GONE);
						mTitleText.setText(ralrano.core.R.string.super_lightapp_tool_title);
						// 工具不要评分
						mScoreLayout.setVisibility(View.GONE);
						// Forcing 0 lets submit enable without a score pick, since tool mode hides
						// the score row.
						mScore = 0;
						mGeiScore.setText(ralrano.core.R.string.super_create_task_scroe0);
						mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
					}else{
						mDeadlineBtn.setVisibility(View.VISIBLE);
						mTypeBtn.setVisibility(View.VISIBLE);
						mTitleText.setText(ralrano.core.R.string.super_lightapp_title);
						mScoreLayout.setVisibility(View.VISIBLE);
						// Turning tool mode off resets the score to "not chosen", so the user must
						// pick one again before submitting.
						mScore = -1;
						mGeiScore.setTextColor(Color.parseColor("#b5b5b5"));
						mGeiScore.setText(ralrano.core.R.string.super_add_member_hint_3);
						mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
					}
				}
			}
		});
		// 个人能力积分
		mGeiScore = (TextView) getView().findViewById(
				R.id.create_gei_setting_tv);
		mScoreLayout = (RelativeLayout) getView().findViewById(
				R.id.create_gei_pick);
		// The score row is wired here, after mScoreLayout and mGeiScore are found; the tool switch
		// listener also uses both.
		mScoreLayout.setOnClickListener(this);

		mTitleLeftBtn.setOnClickListener(this);
		mSendToBtn.setOnClickListener(this);
		mTypeBtn.setOnClickListener(this);
		mDeadlineBtn.setOnClickListener(this);
		mConfirmPushBtn.setOnClickListener(this);
		mTitleEdit.addTextChangedListener(TitleTextWatcher);

		// 光标定位到文本的末尾
		mTitleEdit.setSelection(mTitleEdit.length());
		// Shows the initial remaining count for whatever text the edit box starts with.
		calculateLeftCount();
		
		// 默认从即日起，一周后过期
		SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		// 7 * 24 * 3600 * 1000 = 604,800,000 ms, which still fits in an int, added to the current
		// time. Only the date is shown, and the request builder appends 23:59:59.
		String nowDay = dft.format(System.currentTimeMillis() + 7 * 24 * 3600 * 1000);
		mDeadlineText.setText(nowDay);
		
		// 默认类型选择"其他"
		mTypeText.setText(mDefaultTypeTxt);

		// 如果是轻应用编辑
		if (mIsToolEdit) {
			mConfirmPushBtn.setText(ralrano.core.R.string.super_create_edit_confirm);
			// Edit mode enables submit at once; isSubmitButtonEnable also returns true whenever
			// mIsToolEdit is set.
			mConfirmPushBtn.setEnabled(true);
			// Setting the tool switch here runs its listener, which hides the deadline row; outside
			// the swapped-label package it also hides the score row and sets mScore to 0.
			(AppConfig.KOOKO_PACKAGE.equals(AppConfig.getPackage()) ? mShareSwitchBtn : mToolSwitchBtn).setChecked(true);
			mToolSwitchLayout.setVisibility(View.GONE);
			mTypeBtn.setVisibility(View.GONE);
			// Restores the title and the share state from the first entry of the content array,
			// reading its nested content object's name and share_able.
			if(mToolEditObj != null){
				JSONArray arr = mToolEditObj.optJSONArray("content");
				if(arr != null && arr.length() > 0){
					JSONObject contentObj = arr.optJSONObject(0).optJSONObject("content");
					mTitleEdit.setText(contentObj.optString("name"));
					(AppConfig.KOOKO_PACKAGE.equals(AppConfig.getPackage()) ? mToolSwitchBtn : mShareSwitchBtn).setChecked(contentObj.optBoolean("share_able", false));
				}
			}
		}else if(mIsResend){
			// In resend mode the back button reads cancel, and onClick routes it to the host's
			// give-up dialog.
			mTitleLeftBtn.setText(ralrano.core.R.string.dialog_btn_cancel);
		}
		
		// 这些包不显示工具开关
		if(AppConfig.getPackage().endsWith(AppConfig.LENOVO_LOS_PACKAGE) 
				|| AppConfig.getPackage().endsWith(AppConfig.LZ_PACKAGE)
				|| AppConfig.getPackage().endsWith(AppConfig.ZJ_PACKAGE)){
			// The check uses endsWith on the package name, so any package ending in one of these
			// values hides the tool switch row.
			mToolSwitchLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the title with surrounding whitespace removed.
	 */
	public String getName() {
		String name = mTitleEdit.getText().toString();
		return name == null ? null : name.trim();
	}
	
	/**
	 * Edit mode is always submittable. Otherwise the title must be non-empty, a score chosen, and
	 * a recipient source present. Example: title "a", score 2, no members, no select-all and no
	 * conditions gives false. Whitespace-only titles pass here and are rejected with a toast on
	 * confirm.
	 */
	private boolean isSubmitButtonEnable() {
		return mIsToolEdit
				|| ((mTitleEdit.length() != 0 && mScore != -1)
						&& (mIsMeberConditions || mIsSelectAllMode || (mMembers != null && mMembers.size() != 0)));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Dismisses the soft keyboard tied to the title field when the page becomes active, and
		// again when it pauses below.
		hideSoftInputBoarder();
	}

	private void hideSoftInputBoarder() {
		InputMethodManager mInputManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		mInputManager.hideSoftInputFromWindow(mTitleEdit.getWindowToken(), 0);
	}

	@Override
	public void onPause() {
		super.onPause();
		hideSoftInputBoarder();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pending requests made through this helper are cancelled when the fragment's view is
		// destroyed, so their callbacks do not run against a destroyed screen.
		mRequestHelper.cancelRequest();
	}

	@Override
	public void onClick(View v) {
		// Drops rapid repeat taps and taps arriving while the host activity is gone or finishing.
		if (GKUtils.isFastDoubleClick() || getActivity() == null
				|| getActivity().isFinishing()) {
			return;
		}

		if (v == mTitleLeftBtn) {
			hideSoftInputBoarder();
			// The host is cast to SuperCreateHtmlPager, so this fragment relies on that activity
			// type.
			if(mIsResend){
				((SuperCreateHtmlPager) getActivity()).showGiveupCreateDialog();
			}else{
				((SuperCreateHtmlPager) getActivity()).switchToFragment(0);
			}
		} else if (v == mSendToBtn) {
			// Edit mode opens the member picker directly with request code 0. Otherwise a
			// selection window opens with code 16, and setSendToType offers the member picker or
			// the condition filter.
			if(mIsToolEdit){
				Intent intent = new Intent(getActivity(), SuperCreateAddMemberPager.class);
				// Select-all is reported to the picker only when it has no filter, matching how
				// the request treats send_to_all.
				if (mIsSelectAllMode && GeneralTools.isEmpty(mSelectAllFilterParams)) {
					intent.putExtra("is_select_all_mode", true);
				} else {
					intent.putExtra("is_select_all_mode", false);
				}
				intent.putExtra("is_pushtask_feature", true);
				intent.putParcelableArrayListExtra("selected_members",
						(ArrayList<SuperMemberEntity>) mMembers);
				getActivity().startActivityForResult(intent, 0);
				getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s,
						R.anim.v4_anim_zoomout_95p_3s);
			}else{
				Intent intent = new Intent(getActivity(), SuperCreateSelectWindow3.class);
				getActivity().startActivityForResult(intent, 16);
			}
		}else if(v == mScoreLayout){ 
			//个人能力积分
			mScoreDialog = new SuperCreateChoseScoreDialog(getActivity(), 
					new SuperCreateChoseScoreDialog.OnChoseScoreDialog(){

						@Override
						public void callBack(int score) {
							// Values 0 to 3 get matching labels. Any other value is still stored
							// and recolours the text without changing its label.
							mScore = score;
							mGeiScore.setTextColor(Color.parseColor("#313131"));
							if(mScore == 0){
								mGeiScore.setText(ralrano.core.R.string.super_create_task_scroe0);
							}else if(mScore == 1){
								mGeiScore.setText(ralrano.core.R.string.super_create_task_scroe1);
							}else if(mScore == 2){
								mGeiScore.setText(ralrano.core.R.string.super_create_task_scroe2);
							}else if(mScore == 3){
								mGeiScore.setText(ralrano.core.R.string.super_create_task_scroe3);
							}
							
							mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
							mScoreDialog.dismiss();
						}
				});
			mScoreDialog.show();
		}else if (v == mTypeBtn) {
			// Request code 1. The current category id is passed so the picker can mark it.
			Intent intent = new Intent(getActivity(), SuperCreateAddTypePager.class);
			if (mTypeJsonObj != null) {
				intent.putExtra("selected_id", mTypeJsonObj.optString("id"));
			}
			getActivity().startActivityForResult(intent, 1);
			getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s,
					R.anim.v4_anim_zoomout_95p_3s);
		} else if (v == mDeadlineBtn) {
			// Shows the wait dialog while the calendar view is prepared, then opens the picker
			// dialog.
			new ShowDatePickerDialogThread().execute();
		} else if (v == mConfirmPushBtn) {
			// 名字不能为空
			if (GeneralTools.isEmpty(mTitleEdit.getText().toString().trim())) {
				GeneralTools.showToast(getActivity(),
						getString(ralrano.core.R.string.super_title_empty));
			} else {
				// Resend reuses the host's material id and skips the upload. Edit uploads only
				// when the host says so, and otherwise builds with a null id, so material_id is
				// left out. A new post always uploads first. The publish and edit callbacks
				// dismiss the wait dialog on every path.
				if (mIsResend) {
					if(getActivity() != null && getActivity() instanceof SuperCreateHtmlPager){
						String matrialId = ((SuperCreateHtmlPager) getActivity()).getMatrialId();
						new BuildLightAppParamsTask(matrialId).execute();
					}
				} else if(mIsToolEdit){
					if(getActivity() != null && getActivity() instanceof SuperCreateHtmlPager){
						boolean uploadMatrial = ((SuperCreateHtmlPager) getActivity()).shouldUploadMatrial();
						if(uploadMatrial){
							mWaitDialog.show();
							submitToMaterailLib();
						}else{
							new BuildLightAppParamsTask(null).execute();
						}
					}
				}else {
					mWaitDialog.show();
					submitToMaterailLib();
				}
			}
		}
	}

	/**
	 * Type 0 opens the member picker (request code 0), type 1 opens the condition filter (code 9),
	 * and any other value does nothing.
	 */
	public void setSendToType(int type) {
		if (type == 0) { // 选择用户
			Intent intent = new Intent(getActivity(), SuperCreateAddMemberPager.class);
			intent.putExtra("is_pushtask_feature", true);
			if (mIsSelectAllMode && GeneralTools.isEmpty(mSelectAllFilterParams)) {
				intent.putExtra("is_select_all_mode", true);
			} else {
				intent.putExtra("is_select_all_mode", false);
			}
			intent.putParcelableArrayListExtra("selected_members", (ArrayList<SuperMemberEntity>) mMembers);
			getActivity().startActivityForResult(intent, 0);
			getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
		}else if (type == 1) { // 条件选择用这个接口
			Intent intent = new Intent(getActivity(), SuperUserConditionsFilterPager.class);
			getActivity().startActivityForResult(intent, 9);
			getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
		}
	}
	
	/**
	 * 按条件发送
	 * 
	 * @param json 筛选条件json
	 * @param description 条件描述
	 */
	public void setSendToConditions(String json, String description) {
		// Switches to condition mode. mMembers is left as is but is not sent, because the builder
		// takes the auto branch.
		mAutoTaskJson = json;
		mDescription = description;
		mIsMeberConditions = true;
		mSendToText.setTextColor(Color.parseColor("#313131"));
		mSendToText.setText(getString(ralrano.core.R.string.super_auto_task_is_condition));
		mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
	}

	/**
	 * 上传图文素材到素材库
	 */
	private void submitToMaterailLib() {
		// Posts the page as material. The URL and description come from the host, and the
		// description falls back to the trimmed title. The timeout is 180000 ms, that is three
		// minutes.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("type", 17);
		params.put("product_line", 0);
		params.put("category", 5);
		params.put("title", mTitleEdit.getText().toString().trim());
		
		if(getActivity() != null && getActivity() instanceof SuperCreateHtmlPager){
			String url = ((SuperCreateHtmlPager) getActivity()).getHtmlAddress();
			params.put("url", url);
			String description = ((SuperCreateHtmlPager) getActivity()).getUrlDescrip();
			if (!TextUtils.isEmpty(description)) {
				params.put("description", description);
			}else {
				params.put("description", mTitleEdit.getText().toString().trim());
			}
		}else{
			params.put("description", mTitleEdit.getText().toString().trim());
		}
		
		params.put("size", 1000);

		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if (response != null) {
					String matrialUrl = response.optString("url");
					// The upload counts as failed when the returned url is empty or the literal
					// text "null". Otherwise the returned id becomes the material id for the
					// publish step.
					if (GeneralTools.isEmpty(matrialUrl) || "null".equals(matrialUrl)) {
						showMatrialUploadFailedAlert();
					} else {
						String matrialId = response.optString("id");
						new BuildLightAppParamsTask(matrialId).execute();
					}
				} else {
					showMatrialUploadFailedAlert();
				}
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				showMatrialUploadFailedAlert();
			}
		};

		String url = AppConfig.getHost() + "material/";
		mRequestHelper.getJSONObject4PostWithJsonParam(url, params, 180000, true, success, error);
	}

	private void showMatrialUploadFailedAlert() {
		// Dismisses the wait dialog and offers a retry. The retry shows the wait dialog again and
		// rebuilds the upload from the current title.
		mWaitDialog.dismiss();

		MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(getActivity());
		builder.setTitle(ralrano.core.R.string.dialog_general_title);
		builder.setMessage(ralrano.core.R.string.plantask_publish_failed);
		builder.setOnPositiveClickListener(ralrano.core.R.string.plantask_upload_again,
				new MPSAlertInterface.PositiveClickListener() {
					@Override
					public void onPositiveClick(Dialog dialog) {
						dialog.dismiss();

						mWaitDialog.show();
						submitToMaterailLib();
					}
				});
		builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
		builder.create().show();
	}

	public void setSendToMembers(boolean isAllSelect, int allCount,
			String filterParams, List<SuperMemberEntity> members) {
		// Replaces the recipient set and leaves condition mode.
		mIsSelectAllMode = isAllSelect;
		mSelectAllFilterParams = filterParams;
		mIsMeberConditions = false;	
		mMembers.clear();
		if (members != null && members.size() > 0) {
			mMembers.addAll(members);
		}

		int userCount = 0;
		int groupCount = 0;
		if (isAllSelect) {
			// With select-all on, allCount seeds the user total before picked members are added.
			// Example: 100 plus 2 picked users and 1 group gives "102" member text, a comma, then
			// "1" group text.
			userCount = allCount;
		}

		for (SuperMemberEntity member : mMembers) {
			// Member type 0 counts as a user and type 1 as a group. Other types are counted as
			// neither.
			if (member.getMemberType() == 0) {
				userCount++;
			}

			if (member.getMemberType() == 1) {
				groupCount++;
			}
		}

		// Select-all without a filter shows the all-members label. A filtered select-all shows
		// counts like any member selection.
		if (mIsSelectAllMode && GeneralTools.isEmpty(mSelectAllFilterParams)) {
			mSendToText.setTextColor(Color.parseColor("#313131"));
			mSendToText.setText(ralrano.core.R.string.super_all_members);
		} else {
			if (userCount != 0 && groupCount != 0) {
				mDefaultMemberTxt = userCount + getString(ralrano.core.R.string.super_course_one_member)
						+ "," + groupCount + getString(ralrano.core.R.string.super_course_one_group);
			} else if (userCount != 0) {
				mDefaultMemberTxt = userCount + getString(ralrano.core.R.string.super_course_one_member);
			} else if (groupCount != 0) {
				mDefaultMemberTxt = groupCount + getString(ralrano.core.R.string.super_course_one_group);
			} else {
				mDefaultMemberTxt = getString(ralrano.core.R.string.survey_sendto_hint);
			}
			mSendToText.setTextColor(Color.parseColor("#313131"));
			mSendToText.setText(mDefaultMemberTxt);
		}
		
		mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
	}

	public void setTypeValue(JSONObject jsonObj) {
		// A null argument keeps the previous selection and only refreshes the label and the submit
		// state.
		if(jsonObj != null){
			mTypeJsonObj = jsonObj;
		}
		
		if(mTypeJsonObj != null){
			mTypeText.setText(mTypeJsonObj.optString("name"));
		}
		
		mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
	}
	
	/**
	 * PUTs the built map to the tool management URL for this id, with a three-minute timeout. A
	 * null success response only closes the wait dialog.
	 */
	private void editLightApp(final int id, final Map<String, Object> params) {
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mWaitDialog.dismiss();

				if (response != null) {
					AlertHelper.show1BAlert(getActivity(),
							ralrano.core.R.string.modify_success,
							new MPSAlertInterface.PositiveClickListener() {
								@Override
								public void onPositiveClick(Dialog dialog) {
									// The alert can outlive the activity, so the handler re-checks
									// it before setting RESULT_OK and finishing.
									if (getActivity() == null
											|| getActivity().isFinishing()) {
										return;
									}
									Intent intent = new Intent();
									getActivity().setResult(Activity.RESULT_OK,
											intent);
									getActivity().finish();
								}
							}, ralrano.core.R.string.dialog_btn_confirm,
							ralrano.core.R.string.dialog_general_title);
				}
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mWaitDialog.dismiss();
				
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					// 401 and 403 go to the shared token-expired alert and offer no retry.
					if (statusCode == 401 || statusCode == 403) { // token过期处理
						LogicUtils.getInstance().showAlertAfterTokenExpired(
								getActivity());
						return; 
					}
				}

				AlertHelper.show2BAlert(getActivity(),
						ralrano.core.R.string.modify_failed,
						new MPSAlertInterface.PositiveClickListener() {

							@Override
							public void onPositiveClick(Dialog dlg) {
								// Retry resends the same id and params map with no new wait
								// dialog.
								editLightApp(id, params);
							}
						}, ralrano.core.R.string.action_retry, null, ralrano.core.R.string.dialog_btn_cancel,
						ralrano.core.R.string.dialog_general_title);
			}
		};

		String httpUrl = AppConfig.getHost() + "toolkit/tool/management/"
				+ id + "/";
		mRequestHelper.getJSONObject4Put(httpUrl, params, 180000, true,
				success, error);
	}

	private void publishLightApp(final Map<String, Object> params) {
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mWaitDialog.dismiss();

				if (response == null) {
					return;
				}

				// optInt gives 0 when "code" is absent, so any non-null body without a code counts
				// as success.
				int code = response.optInt("code");
				if (code == 0) {
					showDialogWhenPublishSuccessed();
				} else {
					showDialogWhenPublishFailed(params);
				}
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mWaitDialog.dismiss();
				
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {// token过期处理
						LogicUtils.getInstance().showAlertAfterTokenExpired(
								getActivity());
						return;
					}else if(error.networkResponse.statusCode == 400) {
						MPSAlert1BDialog.Builder b = new MPSAlert1BDialog.Builder(getActivity());
						b.setTitle(ralrano.core.R.string.dialog_general_title);
						b.setMessage(getString(ralrano.core.R.string.super_create_failed));
						b.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
						b.create().show();
						return;
					}
				}

				showDialogWhenPublishFailed(params);
			}
		};
		
		// Tool mode reads whichever switch plays the tool role for the package. It takes
		// precedence over condition mode when the endpoint is chosen.
		boolean isTools = false;
		if(AppConfig.KOOKO_PACKAGE.equals(AppConfig.getPackage())){
			isTools = mShareSwitchBtn.isChecked();
		}else{
			isTools = mToolSwitchBtn.isChecked();
		}
		String url;
		if(isTools) {
			url = AppConfig.getHost() + "toolkit/tool/quick-publish/";
		}else if(mIsMeberConditions){
			url = AppConfig.getHostV3() + "notification/task/quick-publish-auto/";
		}else{
			url = AppConfig.getHostV3() + "notification/task/quick-publish/";
		}
		
		mRequestHelper.getJSONObject4PostWithJsonParam(url, params,
				180000, true, success, error);
	}

	/**
	 * Publish-again resends the identical params map without rebuilding it from the current
	 * inputs.
	 */
	private void showDialogWhenPublishFailed(final Map<String, Object> params) {
		MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(
				getActivity());
		builder.setTitle(ralrano.core.R.string.dialog_general_title);
		builder.setMessage(ralrano.core.R.string.plantask_publish_failed);
		builder.setOnPositiveClickListener(ralrano.core.R.string.plantask_publish_again,
				new MPSAlertInterface.PositiveClickListener() {
					@Override
					public void onPositiveClick(Dialog dialog) {
						dialog.dismiss();
						publishLightApp(params);
					}
				});
		builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
		builder.create().show();
	}

	private void showDialogWhenPublishSuccessed() {
		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(
				getActivity());
		builder.setTitle(ralrano.core.R.string.dialog_general_title);
		builder.setMessage(ralrano.core.R.string.plantask_publish_success);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
				new MPSAlertInterface.PositiveClickListener() {
					@Override
					public void onPositiveClick(Dialog dlg) {

						dlg.dismiss();
						
						// Asks the history list to refresh, if one is registered, before closing
						// the host with the exit animation.
						OnTaskRefreshListener listener = (OnTaskRefreshListener) SuperHistoryTaskFragment.listeners
								.getListener();
						if (listener != null) {
							listener.onTaskRefresh();
						}

						if (getActivity() != null) {
							getActivity().finish();
							getActivity().overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
						}
					}
				});
		builder.create().show();
	}

	/**
	 * Builds a calendar ranging from today to one year ahead with today preselected, then shows it
	 * in a two-button dialog. Finish writes the chosen date as yyyy-MM-dd.
	 */
	class ShowDatePickerDialogThread extends
			AsyncTask<Void, Boolean, Boolean> {

		@Override
		protected void onPreExecute() {
			mWaitDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Calendar nextYear = Calendar.getInstance();
			nextYear.add(Calendar.YEAR, 1);

			mDatePickView = (CalendarPickerView) getActivity()
					.getLayoutInflater().inflate(R.layout.calendar_picker_dialog,
							null, false);

			mDatePickView.init(new Date(), nextYear.getTime())
					.withSelectedDate(new Date());

			// Reports whether the calendar view was obtained, which gates showing the dialog.
			return mDatePickView != null ? true : false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				MPSCustom2BDialog.Builder builder = new MPSCustom2BDialog.Builder(
						getActivity());
				builder.setTitle(ralrano.core.R.string.plantask_set_deadline);
				builder.setCustomView(mDatePickView);
				builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_finish,
						new MPSAlertInterface.PositiveClickListener() {
							@Override
							public void onPositiveClick(Dialog dialog) {
								dialog.dismiss();

								SimpleDateFormat dft = new SimpleDateFormat(
										"yyyy-MM-dd", Locale.CHINA);
								String date = dft.format(mDatePickView
										.getSelectedDate().getTime());

								mDeadlineText.setText(date);
								mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
							}
						});
				builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel,
						null);
				mDatePickDialog = builder.create();
				mDatePickDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						// Calls the view's dialog sizing method once the dialog is on screen.
						mDatePickView.fixDialogDimens();
					}
				});
				mDatePickDialog.show();

				int height = getResources().getDimensionPixelSize(ralrano.core.R.dimen.calendar_max_height);
				// After showing, sets the dialog's custom view height to the calendar_max_height
				// dimension.
				mDatePickDialog.setCustomViewHeight(height);
			}

			mWaitDialog.dismiss();
		}
	}

	/**
	 * Assembles the publish or edit body from the fragment's shared fields, then onPostExecute
	 * sends it.
	 */
	class BuildLightAppParamsTask extends
			AsyncTask<Void, Map<String, Object>, Map<String, Object>> {
		/**
		 * Null when editing without a new upload, in which case content carries no material_id.
		 */
		private String mMatrialId;//图文素材库ID

		public BuildLightAppParamsTask(String matrialId) {
			mMatrialId = matrialId;
		}

		@Override
		protected Map<String, Object> doInBackground(Void... pms) {
			Map<String, Object> params = new HashMap<String, Object>();
			// Any exception, such as malformed filter or condition JSON, is printed, and the
			// partly filled map is still returned and sent.
			try {
				params.put("name", mTitleEdit.getText().toString().trim());
				// Example: a deadline shown as yyyy-MM-dd is sent as that date followed by "
				// 23:59:59".
				params.put("expired_time", mDeadlineText.getText().toString()
						.trim() + " 23:59:59");
				// 积分，工具积分为0，不评分
				if(AppConfig.KOOKO_PACKAGE.equals(AppConfig.getPackage()) ? mShareSwitchBtn.isChecked() : mToolSwitchBtn.isChecked()){
					params.put("reward_points_level", 0);
				}else{
					params.put("reward_points_level", mScore);
				}
				// 类型
				if (mTypeJsonObj != null) {
					params.put("category", mTypeJsonObj.optInt("id"));
				}   
				// 参与用户部分
				if (!mIsMeberConditions) {
					if (mIsSelectAllMode
							&& GeneralTools.isEmpty(mSelectAllFilterParams)) {
						params.put("send_to_all", true);
					} else {
						// 用户语句搜索，如果没有筛选条件，传递空的json
						if (GeneralTools.isEmpty(mSelectAllFilterParams)) {
							// With no filter, an empty JSON object is sent as user_search, and
							// picked groups and users follow.
							params.put("user_search", new JSONObject());
						} else {
							params.put("user_search", new JSONObject(
									mSelectAllFilterParams));
						}

						if (mMembers != null && mMembers.size() > 0) {
							JSONArray groupArr = new JSONArray();
							JSONArray userArr = new JSONArray();

							for (SuperMemberEntity entity : mMembers) {
								if (entity.getMemberType() == 1) {
									// Group ids come from each member JSON's "id" field and user
									// ids from its "user" field, with groups collected in a first
									// pass and users in a second.
									groupArr.put(new JSONObject(entity
											.getMemberJson()).optInt("id"));
								}
							}

							for (SuperMemberEntity entity : mMembers) {
								if (entity.getMemberType() == 0) {
									userArr.put(new JSONObject(entity
											.getMemberJson()).optInt("user"));
								}
							}

							if (groupArr.length() > 0) {
								params.put("groups", groupArr);
							}

							if (userArr.length() > 0) {
								params.put("users", userArr);
							}
						}
					}
				}else{
					// 条件公告提交json格式
					JSONObject autoJson = new JSONObject();
					autoJson.put("auto_search_conditions", new JSONObject(mAutoTaskJson));
					autoJson.put("description", mDescription);
					autoJson.put("is_change_conditions", false);
					params.put("auto", autoJson);
				}

				// 构建content
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("type", "lightapp");
				if(!GeneralTools.isEmpty(mMatrialId)){
					jsonObj.put("material_id", mMatrialId);
				}
				// Share flag, material id and host icon URL go inside the nested content object,
				// not at the top level.
				jsonObj.put("share_able", mShareEnable ? 1 : 0);
				if(getActivity() != null && getActivity() instanceof SuperCreateHtmlPager){
					jsonObj.put("icon", ((SuperCreateHtmlPager) getActivity()).getIconUrl());
				}
				params.put("content", jsonObj);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return params;
		}

		@Override
		protected void onPostExecute(Map<String, Object> params) {
			super.onPostExecute(params);

			// Edit mode goes to the PUT. Both new posts and resends go to the publish POST.
			if (mIsToolEdit) { // 小工具编辑
				editLightApp(mToolEditId, params);
			} else {
				publishLightApp(params);
			}
		}
	}
}
