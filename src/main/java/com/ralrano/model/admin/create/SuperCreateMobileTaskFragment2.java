/*
 * Runs the second step of a mobile task creation flow. It collects a title, the recipients, a
 * reward score level, a category and a deadline, then posts the task to the server. Recipients
 * arrive by one of three routes, each set from the hosting activity through the public setters:
 * every member, a member or group selection (optionally narrowed by a search filter), or a saved
 * search condition. The activity must be a SuperCreateMobileTaskPager, because the fragment casts
 * to it to switch steps and to read the first step's content and attachment. Each change of state
 * recomputes whether the push button is enabled. Pushing builds the request map on a background
 * task and then posts it, with retry, token-expiry and failure dialogs.
 */
package com.ralrano.model.admin.create;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.ThumbnailTools;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSCustom2BDialog;
import ralrano.core.component.MPSWaitDialog;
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
import org.json.JSONObject;

/**
 * 第二布： 整合发送对象和任务配置
 */
@SuppressLint("ValidFragment")
public class SuperCreateMobileTaskFragment2 extends Fragment implements View.OnClickListener {
	
	/**
	 * Also names the request helper obtained in initViews.
	 */
	public static final String TAG = SuperCreateMobileTaskFragment2.class.getSimpleName();
	

	
	private TextView mTitleLeftBtn;
	private TextView mTitleRightBtn;
	private EditText mTitleEdit;
	private TextView mTitleCountTip;
	private Button mConfirmPushBtn;
	
	private RelativeLayout mSendToBtn;
	private RelativeLayout mTypeBtn;
	private RelativeLayout mDeadlineBtn;
	
	private TextView mSendToText;
	private TextView mTypeText;
	private TextView mDeadlineText;
	
	/**
	 * Counted in the weighted units of calculateLength, so the title holds up to 64 ASCII
	 * characters or 32 other characters.
	 */
	private static final int MAX_TITLE_COUNT = 32;
	
	/** 文章内容，更改之前的内容*/
	private String mContentString;
	
	/** 附件URL，更改之前的附件URL*/
	private String mCoverUrlString;
	
	/**
	 * Resource URL from the arguments; it is sent only when mIsReSend is true.
	 */
	private String mRes_url;
	
	/**
	 * Created in the constructor and afterwards only cleared and refilled, so it is never null.
	 */
	private List<SuperMemberEntity> mMembers;
	private boolean mIsReSend;
	
	private SuperCreateChoseScoreDialog mScoreDialog;
	private RelativeLayout mScoreLayout;
	private TextView mGeiScore;
	/**
	 * -1 means no score has been chosen yet and keeps the push button disabled; the score dialog
	 * sets a level from 0 to 3.
	 */
	private int mScore;
	
	private MPSWaitDialog mWaitDialog;
	private VolleyRequestHelper mRequestHelper;
	
	/**
	 * True when recipients come from a saved search condition. It selects the auto-publish
	 * endpoint and the "auto" payload. setSendToConditions sets it and setSendToMembers clears it.
	 */
	private boolean mIsMeberConditions;
	private String mAutoTaskJson;
	private String mDescription; // 自动任务的描述，同步教师端
	
	/**
	 * Select-all with an empty filter means every member; select-all with a filter means the
	 * filtered set, whose size setSendToMembers receives separately.
	 */
	private boolean mIsSelectAllMode;
	private String mSelectAllFilterParams;
	
	/**
	 * Starts as the all-members label, but setSendToMembers overwrites it with the count summary
	 * it shows.
	 */
	private String mDefaultMemberTxt; // 发送对象默认文字
	private String mDefaultTypeTxt; // 类型默认文字
	
	private MPSCustom2BDialog mDatePickDialog;
	private CalendarPickerView mDatePickView;
	
	/**
	 * Category chosen in the type picker. Its "id" goes into the request and its "name" is shown;
	 * it stays null until a category is returned.
	 */
	private JSONObject mTypeJsonObj; // 分类数据
	
	public SuperCreateMobileTaskFragment2() {
		mMembers = new ArrayList<SuperMemberEntity>();
		
		mIsReSend = false;
		mScore = -1;
	}
	
	/**
	 * Weighs a string for the title limit: characters with codes 1 to 126 count half and every
	 * other character counts one. For example, "ab任务" weighs 0.5 + 0.5 + 1 + 1 = 3.
	 */
	private long calculateLength(CharSequence c) {
		double len = 0;
		for (int i = 0; i < c.length(); i++) {
			int tmp = (int) c.charAt(i);
			if (tmp > 0 && tmp < 127) {
				len += 0.5;
			} else {
				len++;
			}
		}

		// Rounds down, so "abc" weighs 1.5 and counts as 1, and a lone ASCII character counts as
		// 0.
		return (long) Math.floor(len);
	}
	
	/**
	 * Enforces the title limit as the user types, then refreshes the remaining count and the push
	 * button.
	 */
	private TextWatcher TitleTextWatcher = new TextWatcher() {

		private int editStart, editEnd;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@SuppressLint("NewApi")
		@Override
		public void afterTextChanged(Editable s) {
			// The cursor is read before trimming, because characters are deleted just before it.
			editStart = mTitleEdit.getSelectionStart();
			editEnd = mTitleEdit.getSelectionEnd();

			// The watcher is detached while deleting, because s.delete would otherwise call
			// afterTextChanged again from inside this call.
			mTitleEdit.removeTextChangedListener(TitleTextWatcher);

			// Removes the character before the cursor, one at a time, until the weighted length
			// fits. For example, typing a 33rd CJK character at the end deletes that character
			// again.
			while (calculateLength(s.toString()) > MAX_TITLE_COUNT) {
				s.delete(editStart - 1, editEnd);
				editStart--;
				editEnd--;
			}

			// Puts the cursor back where the deletions stopped, then re-attaches the watcher for
			// later edits.
			mTitleEdit.setSelection(editStart);
			mTitleEdit.addTextChangedListener(TitleTextWatcher);
			
			calculateLeftCount();
			
			mConfirmPushBtn.setEnabled(isSubmitButtonEnable());

		}
	};
	
	/**
	 * Shows the remaining weighted units. For example, a title of 10 CJK characters shows 22.
	 */
	private void calculateLeftCount() {
		mTitleCountTip.setText(String.valueOf(MAX_TITLE_COUNT - calculateInputCount()));
	}
	
	private long calculateInputCount() {
		return calculateLength(mTitleEdit.getText().toString());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments are optional. Without them the resend fields stay null and mIsReSend stays
		// false from the constructor.
		Bundle bundle = getArguments();
		if (bundle != null) {
			mContentString = bundle.getString("content_string");
			mCoverUrlString = bundle.getString("cover_string");
			mRes_url = bundle.getString("res_url");
			mIsReSend = bundle.getBoolean("is_resend", false);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; the fragment system attaches the returned view.
		return inflater.inflate(R.layout.v4_super_create_mobiletask_frg2, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews();
	}
	
	private void initViews() {
		// Both labels are loaded here because getString needs the fragment to be attached.
		mDefaultMemberTxt = getString(ralrano.core.R.string.super_all_members);
		mDefaultTypeTxt = getString(ralrano.core.R.string.super_other);
		
		mWaitDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, false, null);
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		
		mTitleLeftBtn = (TextView) getView().findViewById(R.id.titlebar_left_btn);
		mTitleRightBtn = (TextView) getView().findViewById(R.id.titlebar_right_btn);
		
		mTitleCountTip = (TextView) getView().findViewById(R.id.create_title_tip);
		mTitleEdit = (EditText) getView().findViewById(R.id.create_title_edit);
		
		mSendToBtn = (RelativeLayout) getView().findViewById(R.id.create_sendto_btn);
		mTypeBtn = (RelativeLayout) getView().findViewById(R.id.create_type_btn);
		mDeadlineBtn = (RelativeLayout) getView().findViewById(R.id.create_deadline_btn);
		
		mSendToText = (TextView) getView().findViewById(R.id.create_sendto);
		mTypeText = (TextView) getView().findViewById(R.id.create_type);
		mDeadlineText = (TextView) getView().findViewById(R.id.create_deadline);
		
		mConfirmPushBtn = (Button) getView().findViewById(R.id.create_push_btn);
		
		// In resend mode there is no earlier step to go back to, so the back button is hidden and
		// the abandon button is shown.
		if (mIsReSend) {
			mTitleLeftBtn.setVisibility(View.INVISIBLE);
			mTitleRightBtn.setVisibility(View.VISIBLE);
		}
		
		 //小宝分数选择
		mGeiScore = (TextView) getView().findViewById(R.id.create_gei_setting_tv);
		mScoreLayout = (RelativeLayout) getView().findViewById(R.id.create_gei_pick);
		mScoreLayout.setOnClickListener(this);
		
		mTitleRightBtn.setOnClickListener(this);
		mTitleLeftBtn.setOnClickListener(this);
		
		mSendToBtn.setOnClickListener(this);
		mTypeBtn.setOnClickListener(this);
		mDeadlineBtn.setOnClickListener(this);
		
		mConfirmPushBtn.setOnClickListener(this);
		
		// The watcher is attached before the counter is set, so later edits keep the counter and
		// the button in step.
		mTitleEdit.addTextChangedListener(TitleTextWatcher);
		mTitleEdit.setSelection(mTitleEdit.length());
		
		// With an empty title this shows 32.
		calculateLeftCount();
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

		// 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms is one week added to the current time. It fits
		// in an int and is widened when added to the long from currentTimeMillis.
		String nowDay = formatter.format(System.currentTimeMillis() + 7*24*60*60*1000); // 默认时间，当前+7天
		mDeadlineText.setText(nowDay);
		
		// The category label defaults to the "other" text until setTypeValue supplies a name.
		mTypeText.setText(mDefaultTypeTxt);
	}
	
	/**
	 * 确定按钮置灰规则：
	 * 1）任务内容为空
	 * 2）未选择小宝的分数
	 * 3）发送对象，接收人员列表为空，并且非全员发送、非条件发送不可提交
	 */
	private boolean isSubmitButtonEnable() {
		// Deadline and category are not checked: the deadline always has a default, and the
		// category key is simply left out when none was chosen.
		return mTitleEdit.length() != 0 && mScore != -1
				&& (mIsMeberConditions || mIsSelectAllMode || mMembers != null && mMembers.size() != 0);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		if (getActivity() != null) {

			// The keyboard is hidden both on resume and on pause, so it is not left open when
			// returning to or leaving this step.
			InputMethodManager mInputManager = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			mInputManager.hideSoftInputFromWindow(mTitleEdit.getWindowToken(), 0);

		}

	}

	@Override
	public void onPause() {
		super.onPause();
		if (getActivity() != null) {
			InputMethodManager mInputManager = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			mInputManager.hideSoftInputFromWindow(mTitleEdit.getWindowToken(), 0);
		}

	}

	@Override
	public void onClick(View v) {
		
		// Ignores rapid repeat taps and taps that arrive while the activity is gone or finishing,
		// since every branch uses getActivity.
		if (GKUtils.isFastDoubleClick() || getActivity() == null || getActivity().isFinishing()) return;
		
		// Returns to the first step of the pager.
		if (v == mTitleLeftBtn) {
			
			((SuperCreateMobileTaskPager) getActivity()).switchToFragment(0);
			
		} else if (v == mTitleRightBtn) { // 放弃发送
			
			MPSAlert2BDialog.Builder builder=new MPSAlert2BDialog.Builder(getActivity());
			builder.setTitle(ralrano.core.R.string.dialog_general_title2);
			builder.setMessage(ralrano.core.R.string.push_giveup_tip);
			
			builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
				@Override
				public void onPositiveClick(Dialog dialog) {
					// The keyboard is closed before finishing so it does not linger during the
					// exit animation.
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		        	imm.hideSoftInputFromWindow(mTitleEdit.getWindowToken(), 0);
		        	getActivity().finish();
		    		getActivity().overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,R.anim.v4_anim_right_out_3s);
				}
			});
			builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
			
			builder.create().show();
			
		} else if (v == mSendToBtn) {
			
			Intent intent3 = new Intent(getActivity(), SuperCreateSelectWindow3.class);
			// Started from the activity, so result code 16 is delivered to the activity's
			// onActivityResult rather than to this fragment. The same holds for the other request
			// codes here.
			getActivity().startActivityForResult(intent3, 16);
			
		} else if (v == mScoreLayout) {  // 小宝积分
			
			// A new dialog is built on each tap, and its callback closes it after storing the
			// score.
			mScoreDialog = new SuperCreateChoseScoreDialog(getActivity(), new SuperCreateChoseScoreDialog.OnChoseScoreDialog() {
				
				@Override
				public void callBack(int score) {
					// Each of levels 0 to 3 picks its own label; the darker text colour replaces
					// the hint colour once a choice exists.
					mScore = score;
					mGeiScore.setTextColor(Color.parseColor("#313131"));
					if (mScore == 0) {
						mGeiScore.setText(ralrano.core.R.string.super_create_task_scroe0);
					} else if (mScore == 1) {
						mGeiScore.setText(ralrano.core.R.string.super_create_task_scroe1);
					} else if (mScore == 2) {
						mGeiScore.setText(ralrano.core.R.string.super_create_task_scroe2);
					} else if (mScore == 3) {
						mGeiScore.setText(ralrano.core.R.string.super_create_task_scroe3);
					}
					
					mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
					
					mScoreDialog.dismiss();
				}
			});
			mScoreDialog.show();
			
		} else if (v == mTypeBtn) { // 类型
			
			Intent i = new Intent(getActivity(), SuperCreateAddTypePager.class);
			
			// Passes the current category id so that the picker can mark it as selected.
			if (mTypeJsonObj != null) 
				i.putExtra("selected_id", mTypeJsonObj.optString("id"));
				
			getActivity().startActivityForResult(i, 2);
			getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
			
		} else if (v == mDeadlineBtn) { // 截止时间
			
			// The date picker is prepared on a background task behind the wait dialog; see
			// ShowDatePickerDialogThread.
			new ShowDatePickerDialogThread().execute();
			
		} else if (v == mConfirmPushBtn) { // 确定按钮
			
			// The button is enabled whenever the title has any length, so a title made only of
			// spaces reaches this check and is stopped with a toast.
			if (GeneralTools.isEmpty(mTitleEdit.getText().toString().trim())) {
				GeneralTools.showToast(getActivity(), getString(ralrano.core.R.string.mobiletask) + getString(ralrano.core.R.string.super_title_empty));
				return;
			}
			
			// 提交操作
			new BuildMobileTaskParamsTask().execute();
			
		}
	}

	/**
	 * 外部改变发送对象类型，在发送对象选择页面全选、自动条件的时候进行回调
	 */
	public void setSendToType(int type) {
		
		// Type 0 opens the member picker with the current selection, and type 1 opens the
		// condition filter. Any other value does nothing.
		if (type == 0) {
			
			boolean isStudent = false;
			
			if (getActivity() != null) {
				isStudent = ((SuperCreateMobileTaskPager) getActivity()).isStudentEnd();
			}
			
			Intent i = new Intent(getActivity(), SuperCreateAddMemberPager.class);
			i.putExtra("is_pushtask_feature", true); // 学生和老师第三步的功能是一样的，只是功能选项有差异，故用参数来区分
			i.putExtra("is_student", isStudent);
			
			// The picker reopens in select-all mode only for the plain all-members case; a
			// filtered select-all is reopened as an ordinary selection.
			if (mIsSelectAllMode && GeneralTools.isEmpty(mSelectAllFilterParams)) {
				i.putExtra("is_select_all_mode", true);
			} else {
				i.putExtra("is_select_all_mode", false);
			}
			
			// The cast holds because mMembers is the ArrayList created in the constructor.
			i.putParcelableArrayListExtra("selected_members", (ArrayList<? extends Parcelable>) mMembers);
			getActivity().startActivityForResult(i, 1);
			getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
			
		}  else if (type == 1){ // 自动条件
			
			Intent i = new Intent(getActivity(), SuperUserConditionsFilterPager.class);
			getActivity().startActivityForResult(i, 9);
			getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
			
		} 
		
	}
	
	@SuppressLint("NewApi")
	public void setSendToConditions(String json, String descrition) {
		// Switches to condition mode. Any earlier member selection stays in mMembers but is not
		// sent while this flag is set.
		mAutoTaskJson = json;
		mDescription = descrition;
		mIsMeberConditions = true;
		
		mSendToText.setTextColor(Color.parseColor("#313131"));
		mSendToText.setText(getString(ralrano.core.R.string.super_auto_task_is_condition));
		mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
	}
	
	/**
	 * @param isSelectAllMode 是否是全选
	 * @param memberCount 全选人数
	 * @param filterParams 筛选的参数，全员发送也算进去也需要传值，影响筛选的逻辑
	 * @param members 选择的成员
	 */
	@SuppressLint("NewApi")
	public void setSendToMembers(boolean isSelectAllMode, int memberCount, String filterParams, List<SuperMemberEntity> members) {
		
		// Leaves condition mode; the stored condition JSON is kept but not sent.
		mIsMeberConditions = false;
		mIsSelectAllMode = isSelectAllMode;
		mSelectAllFilterParams = filterParams;

		mMembers.clear();
		
		if (members != null && members.size() > 0)
			mMembers.addAll(members);
		
		// Plain select-all shows the all-members label instead of counts.
		if (mIsSelectAllMode && GeneralTools.isEmpty(mSelectAllFilterParams)) {
			mSendToText.setTextColor(Color.parseColor("#313131"));
			mSendToText.setText(ralrano.core.R.string.super_all_members);
		} else {
			int memberCnt = 0;
			int groupCnt = 0;
			
			// Counts members (type 0) and groups (type 1) separately; entries of any other type
			// are not counted.
			for (SuperMemberEntity member : mMembers) {
				if (member.getMemberType() == 0) { // 成员
					memberCnt ++;
				}
				
				if (member.getMemberType() == 1) { // 群组
					groupCnt ++;
				}
			}

			// For a filtered select-all the member count comes from the caller, because the
			// selected list need not hold every matched member.
			if (mIsSelectAllMode && !GeneralTools.isEmpty(mSelectAllFilterParams)) {
				memberCnt = memberCount;
			}
			
			// For example, 3 members and 2 groups produce "3" + member unit + "," + "2" + group
			// unit. With no counts at all, the hint text is shown.
			if (memberCnt != 0 && groupCnt != 0) {
				mDefaultMemberTxt = memberCnt + getString(ralrano.core.R.string.super_course_one_member) + "," + groupCnt + getString(ralrano.core.R.string.super_course_one_group);
			} else if (memberCnt != 0) {
				mDefaultMemberTxt = memberCnt + getString(ralrano.core.R.string.super_course_one_member);
			} else if (groupCnt != 0) {
				mDefaultMemberTxt = groupCnt + getString(ralrano.core.R.string.super_course_one_group);
			} else {
				mDefaultMemberTxt = getString(ralrano.core.R.string.survey_sendto_hint);
			}
			
			mSendToText.setTextColor(Color.parseColor("#313131"));
			mSendToText.setText(mDefaultMemberTxt);
		}
		
		mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
	}

	/**
	 * 外部回调的类型，传json过来
	 */
	public void setTypeValue(JSONObject jsonObj) {
		
		// A null argument keeps the earlier category, and the label is refreshed from whatever is
		// stored.
		if (jsonObj != null) mTypeJsonObj = jsonObj;
		
		if (mTypeJsonObj != null) {
			mTypeText.setText(mTypeJsonObj.optString("name"));
		}
		
		mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
	}
	
	private void publishMobileTask(final Map<String, Object> params) {
		// Both listeners close the wait dialog that was shown by the caller, either the build task
		// or the retry button.
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mWaitDialog.dismiss();
				// optInt yields 0 when "code" is missing, so a response without that key also
				// counts as success.
				if (response != null && response.optInt("code") == 0) {
					showDialogWhenPublishSuccessed();
				}else {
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
					// 401 and 403 go to the token-expired alert. 400 shows a one-button failure
					// notice with no retry, and every other error (including a missing
					// networkResponse) offers a retry.
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(
								SuperCreateMobileTaskFragment2.this.getActivity());
						return;
					} else if(error.networkResponse.statusCode == 400) {
						MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(SuperCreateMobileTaskFragment2.this.getActivity());
						builder.setTitle(ralrano.core.R.string.dialog_general_title);
						builder.setMessage(getString(ralrano.core.R.string.super_create_failed));
						builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
						builder.create().show();
						return;
					}
				}
				showDialogWhenPublishFailed(params);
			}
		};
		
		String url = "";
		
		// The condition route and the member route post to different endpoints, matching the
		// differently shaped payloads built in BuildMobileTaskParamsTask.
		if (mIsMeberConditions) {
			
			url = AppConfig.getHostV3() + "notification/task/quick-publish-auto/";
			
		} else {
			
			url = AppConfig.getHostV3() + "notification/task/quick-publish/";
			
		}
		
		// Posts the map as a JSON body with a 180,000 ms (three minute) timeout.
		mRequestHelper.getJSONObject4PostWithJsonParam(url, params, 180000, true, success, error);
	}

	private void showDialogWhenPublishFailed(final Map<String, Object> params) {
		// Offers a retry with the same parameters, or cancel, which leaves the user on this step.
		MPSAlert2BDialog.Builder builder=new MPSAlert2BDialog.Builder(getActivity());
		builder.setTitle(ralrano.core.R.string.dialog_general_title);
		
		builder.setMessage(ralrano.core.R.string.plantask_publish_failed);
		
		builder.setOnPositiveClickListener(ralrano.core.R.string.plantask_publish_again, new MPSAlertInterface.PositiveClickListener() {
			
			@Override
			public void onPositiveClick(Dialog dialog) {
				dialog.dismiss();
				// Retry reuses the same params map, so edits made after the first attempt are not
				// sent. The wait dialog covers it as it covered the first attempt.
				mWaitDialog.show();
				publishMobileTask(params);
			}
		});
		builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
		
		builder.create().show();
	}
	
	private void showDialogWhenPublishSuccessed() {
		// The only way out of this dialog is its confirm button, which closes the whole creation
		// flow.
		MPSAlert1BDialog.Builder builder=new MPSAlert1BDialog.Builder(getActivity());
		builder.setTitle(ralrano.core.R.string.dialog_general_title);
		builder.setMessage(ralrano.core.R.string.plantask_publish_success);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dlg){
				dlg.dismiss();
                // Tells the history screen to reload if it has registered a listener; when no
                // listener is registered the refresh is skipped.
                OnTaskRefreshListener listener = (OnTaskRefreshListener) SuperHistoryTaskFragment.listeners.getListener();
                if (listener != null) {
                    listener.onTaskRefresh();
                }

				// RESULT_OK tells the activity that launched the creation flow that a task was
				// published.
				getActivity().setResult(Activity.RESULT_OK);
				
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,R.anim.v4_anim_right_out_3s);
			}
		});
		builder.create().show();
	}
	
	/**
	 * Builds the request map from the current fragment state. The wait dialog shown in
	 * onPreExecute stays up until publishMobileTask's listeners close it.
	 */
	class BuildMobileTaskParamsTask extends AsyncTask<Void, Map<String, Object>, Map<String, Object>> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			mWaitDialog.show();
		}
		
		@Override
		protected Map<String, Object> doInBackground(Void... params) {
			// Keys are added in order, so if anything throws partway, the keys added before that
			// point are still returned and posted.
			Map<String, Object> paramsMap = new HashMap<String, Object>();
			try {
				// 标题
				paramsMap.put("name", mTitleEdit.getText().toString().trim()); 
				// 截止时间
				paramsMap.put("expired_time", mDeadlineText.getText().toString().trim() + " 23:59:59");
				
				// The category is left out when none was chosen; the shown default label has no
				// id.
				if (mTypeJsonObj != null)
					paramsMap.put("category", mTypeJsonObj.optInt("id")); // 类型
				
				// 小宝分数
				paramsMap.put("reward_points_level", mScore);
				
				// Exactly one recipient shape is sent: send_to_all, or user_search with optional
				// groups/users, or auto.
				if (!mIsMeberConditions) { // 不是条件发送
					if (mIsSelectAllMode && GeneralTools.isEmpty(mSelectAllFilterParams)) { // 全员
						paramsMap.put("send_to_all", true);
					} else { // 条件之后，按照成员
						
						// user_search is always present on the member route, as an empty object
						// when there is no filter.
						if (!GeneralTools.isEmpty(mSelectAllFilterParams)) {
							paramsMap.put("user_search", new JSONObject(mSelectAllFilterParams));
						} else {
							paramsMap.put("user_search", new JSONObject());
						}
						
						// Group ids come from each group's "id" field and user ids from each
						// member's "user" field. Each array key is omitted when it would be empty.
						if (mMembers != null && mMembers.size() > 0) {
							
							JSONArray groupsArr = new JSONArray();
							JSONArray userArr = new JSONArray();
							
							for (SuperMemberEntity memberEntity : mMembers) {
								if (memberEntity.getMemberType() == 1) {
									JSONObject group = new JSONObject(memberEntity.getMemberJson());
									groupsArr.put(group.optInt("id"));
								}
							}
							
							for (SuperMemberEntity memberEntity : mMembers) {
								if (memberEntity.getMemberType() == 0) {
									JSONObject member = new JSONObject(memberEntity.getMemberJson());
									userArr.put(member.optInt("user"));
								}
							}
							
							if (groupsArr.length() > 0) {
								paramsMap.put("groups", groupsArr);
							}
							if (userArr.length() > 0) {
								paramsMap.put("users", userArr);
							}
						}
					}
				} else { // 按照条件发送
					// 生成auto
					JSONObject autoObj = new JSONObject();
					
					// The stored condition string is parsed back into an object. Conditions chosen
					// here are sent as unchanged.
					autoObj.put("auto_search_conditions", new JSONObject(mAutoTaskJson));
					autoObj.put("description", mDescription);
					autoObj.put("is_change_conditions", false);
					
					paramsMap.put("auto", autoObj);
				}
				
				// 文章内容
				JSONObject contentObj = new JSONObject();
				// Marks the content as a mobile task.
				contentObj.put("type", "mobiletask");  //  文章类型，这里是移动任务
				
				// 内容和图片
				if (mIsReSend) { 
					// A resend reuses the description, resource URL and cover passed in the
					// arguments.
					contentObj.put("description", mContentString);
					contentObj.put("res_url", mRes_url);
					contentObj.put("big_cover", mCoverUrlString);
				} else {
					
					String content = null;
					String attachmentUrl = null;
					ThumbnailTools.ThumbnailType attachmentType = null;
					// A new task takes its content and attachment from the first step, through the
					// host activity. If the fragment is detached these stay null and are left out.
					if (getActivity() != null) {
						content = ((SuperCreateMobileTaskPager) getActivity()).getContent();
						attachmentUrl = ((SuperCreateMobileTaskPager) getActivity()).getAttachmentUrl();
						attachmentType = ((SuperCreateMobileTaskPager) getActivity()).getAttachmentType();
					}
					
					if (content != null) contentObj.put("description", content);
					if (attachmentUrl != null) contentObj.put("res_url", attachmentUrl);
					
					// An image attachment is used as its own cover. Any other attachment type gets
					// its URL followed by a fixed query suffix as the cover, and with no known
					// type no cover is sent.
					if (attachmentUrl != null && attachmentType != null) {
						if (attachmentType == ThumbnailTools.ThumbnailType.Image) {
							contentObj.put("big_cover", attachmentUrl);
						} else {
							contentObj.put("big_cover", String.format("%s?vframe/jpg/offset/1/w/120/h/80", attachmentUrl));
						}
					}
					
				}
				
				paramsMap.put("content", contentObj);
				
			} catch (Exception e) {
				// The exception is only printed; the map built so far is still returned and
				// posted.
				e.printStackTrace();
			}
			
			return paramsMap;
		}
		
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			super.onPostExecute(result);
			
			// Runs on the main thread, where the network request is started.
			publishMobileTask(result);
		}
		
	}
	
	/**
	 * Builds a calendar picker that runs from today to one year ahead, then shows it in a
	 * two-button dialog. Picking a date replaces the deadline text.
	 */
	class ShowDatePickerDialogThread extends AsyncTask<Void, Boolean, Boolean> {
		@Override
		protected void onPreExecute() {
			mWaitDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Calendar nextYear = Calendar.getInstance();
			nextYear.add(Calendar.YEAR, 1);
			
			// The calendar view is inflated and set up off the UI thread, from today to one year
			// ahead with today selected; the wait dialog covers this work. Nothing is built once
			// the fragment has left its activity.
			Activity activity = getActivity();
			if (activity == null) {
				return false;
			}
			mDatePickView = (CalendarPickerView) activity.getLayoutInflater().inflate(R.layout.calendar_picker_dialog, null, false);
			mDatePickView.init(new Date(), nextYear.getTime())
				.withSelectedDate(new Date());

			// Reports success to onPostExecute, which shows the dialog only when this is true.
			if (mDatePickView != null) {
				return true;
			}
			
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// isAdded stops the dialog from being shown after the fragment has left its activity
			// during the background work.
			if (result && isAdded()) {
				
				MPSCustom2BDialog.Builder builder=new MPSCustom2BDialog.Builder(getActivity());
				
				builder.setTitle(ralrano.core.R.string.plantask_set_deadline);
				
				builder.setCustomView(mDatePickView);
				
				builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_finish, new MPSAlertInterface.PositiveClickListener() {
					
					@Override
					public void onPositiveClick(Dialog dlg) {
						dlg.dismiss();
						
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
				        // The chosen date is written in the same yyyy-MM-dd form as the default,
				        // so the request builder can append " 23:59:59" to either one.
				        String dateStr = formatter.format(mDatePickView.getSelectedDate().getTime());
						
						mDeadlineText.setText(dateStr);
						
						mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
					}
				});
				
				builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
				
				mDatePickDialog = builder.create();
				// The picker resizes itself once the dialog is on screen, when its window
				// dimensions exist.
				mDatePickDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						mDatePickView.fixDialogDimens();
					}
				});
				mDatePickDialog.show();
				// The height cap is applied after show(), once the dialog's views exist.
				int height = getResources().getDimensionPixelSize(ralrano.core.R.dimen.calendar_max_height);

				mDatePickDialog.setCustomViewHeight(height);
				
			}
			
			// Runs whatever the result, so the wait dialog from onPreExecute is always closed.
			mWaitDialog.dismiss();
			
		}
	}
	
}
