/*
 * Click handler for one child row of a history group, bound to the group's JSON object and the
 * row's index in its content array. onClick reads the row's type and does one of three things. For
 * a survey, applysystem or livecourse row it opens a screen directly, for an exam it shows result
 * dialogs, and for a notice it fetches the notice first. Exam answers go through
 * checkExamAnswerData, which maps server codes to alerts or opens the answer viewer. The shared
 * wait dialog is shown before each request and dismissed in every listener.
 */
package com.ralrano.model.history;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.model.applysystem.TaskAttendPager;
import com.ralrano.model.exam.MPSExamAndSurveyPager;
import com.ralrano.model.livecourse.CoursVideoPager;
import com.ralrano.model.notice.ActionNoticePager;
import com.ralrano.modules.NoticeEntityNew;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.AlertHelper;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;
import com.google.gson.Gson;

import ralrano.core.R;
import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;

import org.json.JSONObject;

public final class HistoryItemClickListener implements View.OnClickListener {
	private Context mContext;
	private JSONObject mGroupJsonObj;
	private MPSWaitDialog mDialog;
	private int mChildPos;
	private VolleyRequestHelper mRequestHelper;

	public HistoryItemClickListener(final Context context, final JSONObject groupJsonObj, final int childPos,
			final VolleyRequestHelper helper) {
		this.mContext = context;
		this.mGroupJsonObj = groupJsonObj;
		this.mChildPos = childPos;
		this.mRequestHelper = helper;
		// One wait dialog serves both the notice and the answer requests; cancelling it calls
		// cancelRequest on the same helper those requests go through.
		this.mDialog = new MPSWaitDialog(this.mContext, R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// 防止快速重复点击
		if (!GKUtils.isFastDoubleClick()) {
			// Taps counted as a fast double click are dropped before any dispatch. The group must
			// hold a content array with an object at mChildPos, and a type outside the five
			// handled below makes the tap do nothing.
			final JSONObject jsonObj = mGroupJsonObj.optJSONArray("content").optJSONObject(mChildPos);
			String type = mGroupJsonObj.optJSONArray("content").optJSONObject(mChildPos).optString("type");
			if ("exam".equals(type)) {
				Log.v("tbp", "json:" + mGroupJsonObj);
				int status =0;
				try{
					// An item without content makes this lookup throw, and the catch then ends
					// the tap without opening anything.
					status = jsonObj.optJSONObject("content").optInt("status");
				}catch(Exception e){
					e.printStackTrace();
					return;
				}		
				
				// Status 1 stops here with the reviewing alert; every other status, including a
				// missing one read as 0, goes on to the result logic.
				if (status == 1) {
					showAlertDialog(R.string.history_exam_reviewing);
				}else{
					
					int type_status = mGroupJsonObj.optInt("status");
					// Non-null at this point, since the try block above already returned when
					// content was absent.
					JSONObject contentJsonObject = jsonObj.optJSONObject("content");;
					boolean is_passed = contentJsonObject.optBoolean("is_passed");
					int pass_mark = contentJsonObject.optInt("passmark");
					int score = contentJsonObject.optInt("score");
					boolean is_upload = contentJsonObject.optBoolean("is_upload");
					
					// Group status 4 with no uploaded answer shows the expired alert instead of
					// any score.
					if(type_status == 4 && !is_upload){
						AlertHelper.show1BAlert(mContext, R.string.test_task_expired_reason
								,null, null, R.string.test_task_expired);
					}else{
						
						// For HOMEINNS_PACKAGE the score depends on two server flags: show_score
						// false gives the no-answer alert, and show_mark other than 1 gives the
						// reviewing alert. Only show_mark 1 offers the score with a button to the
						// answers.
						if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
							boolean show_score = contentJsonObject.optBoolean("show_score");
							if(show_score){
								int show_mark = contentJsonObject.optInt("show_mark");
								if(show_mark==1){
									String msg = mContext.getString(R.string.test_task_your_score)+score;
									String title = mContext.getString(R.string.alert_title1);
									AlertHelper.show2BAlert(mContext, msg, null, R.string.dialog_btn_confirm,
											new MPSAlertInterface.NegativeClickListener() {
												@Override
												public void onNegativeClick(Dialog dialog) {
													dialog.dismiss();
													String mTaskRootId = jsonObj.optString("id");
													String mDataId = jsonObj.optJSONObject("content").optString("id");
													String mResult = jsonObj.optJSONObject("content").optString("exam_result");
													boolean isEnableProcess = jsonObj.optJSONObject("content").optBoolean("show_answer");
													checkExamAnswerData(mTaskRootId, mDataId, mResult,isEnableProcess);
												}
											}, R.string.test_result_answer, title);	
								}else{
									showAlertDialog(R.string.history_exam_reviewing);
								}
							}else{
								showAlertDialog(R.string.history_exam_no_answer);
							}
						}else{
							// E.g. passmark 60 and score 72 give the pass-mark text followed by
							// 60, a line break, then the score text followed by 72; is_passed
							// alone picks the title, not a comparison of the two numbers.
							String msg = mContext.getString(R.string.test_task_passed_score)+pass_mark+"\n"
									+mContext.getString(R.string.test_task_your_score)+score;
							int title_id = R.string.test_task_un_passed;
							if(is_passed){
								title_id = R.string.test_task_passed;
							}
							String title = mContext.getString(title_id);
							AlertHelper.show2BAlert(mContext, msg, null, R.string.dialog_btn_confirm,
									new MPSAlertInterface.NegativeClickListener() {
										@Override
										public void onNegativeClick(Dialog dialog) {
											dialog.dismiss();
											// Row ids and exam_result are read only when the
											// answer button is pressed, then handed to
											// checkExamAnswerData.
											String mTaskRootId = jsonObj.optString("id");
											String mDataId = jsonObj.optJSONObject("content").optString("id");
											String mResult = jsonObj.optJSONObject("content").optString("exam_result");
											boolean isEnableProcess = jsonObj.optJSONObject("content").optBoolean("show_answer");
											checkExamAnswerData(mTaskRootId, mDataId, mResult,isEnableProcess);
										}
									}, R.string.test_result_answer, title);
						}
					}
				}
			} else if ("survey".equals(type)) {
				// Surveys open directly with filter type 3, while the exam answer view uses 2;
				// here, as in the later branches, the row must carry a content object.
				Intent intent = new Intent(mContext, MPSExamAndSurveyPager.class);
				Bundle bundle = new Bundle();
				bundle.putString("single_task_id", jsonObj.optString("id"));
				bundle.putString("data_id", jsonObj.optJSONObject("content").optString("id"));
				bundle.putString("result", jsonObj.optJSONObject("content").optString("survey_result"));
				bundle.putInt("exam_filter_type", 3);
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			} else if ("notice".equals(type)) {
				mDialog.show();
				// The notice URL pairs the row's content id with the group's task field, not the
				// group's id.
				final String sectionTask = mGroupJsonObj.optString("task");
				final String noticeId = jsonObj.optJSONObject("content").optString("id");
				String getNoticeUrl = AppConfig.getHost() + "survey/notice/" + noticeId + "/?task=" + sectionTask;

				final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						mDialog.dismiss();
						if (response != null) {
							NoticeEntityNew noticeEntity = null;
							Gson InfoGson = new Gson();
							// Gson parsing only confirms that the reply maps to NoticeEntityNew;
							// the screen still receives the raw JSON string.
							noticeEntity = InfoGson.fromJson(response.toString(), NoticeEntityNew.class);
							if (noticeEntity != null) {
								Intent intent = new Intent(mContext, ActionNoticePager.class);
								Bundle bundle = new Bundle();
								bundle.putString("notice_entity", response.toString());
								bundle.putString("notice_id", noticeId);
								bundle.putString("notice_task", sectionTask);
								bundle.putBoolean("notice_editable", false);
								intent.putExtras(bundle);
								mContext.startActivity(intent);
							} else {
								Toast.makeText(mContext, R.string.learn_record_nodata_tip, Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(mContext, R.string.learn_record_null_tip, Toast.LENGTH_SHORT).show();
						}
					}
				};

				final Response.ErrorListener errorListener = new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mDialog.dismiss();
						// Only 401 or 403 gets a message; other failures just close the wait
						// dialog.
						if (error != null && error.networkResponse != null) {
							int responseCode = error.networkResponse.statusCode;
							if (responseCode == 401
									|| responseCode == 403) {
								// 需要跳转到登陆界面
								LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
							}
						}
					}
				};

				mRequestHelper.getJSONObject4Get(getNoticeUrl, 180000, true, responseListener, errorListener);

			} else if ("applysystem".equals(type)) {
				// Apply-system and live-course screens take the group's id as task_id, whereas
				// exams and surveys pass the row's own id.
				String taskId = mGroupJsonObj.optString("id");
				String applySystemId = jsonObj.optJSONObject("content").optString("id");
				Intent intent = new Intent(mContext, TaskAttendPager.class);
				Bundle bundle = new Bundle();
				bundle.putString("task_id", taskId);
				bundle.putString("apply_system_id", applySystemId);
				bundle.putBoolean("apply_from_history", true);
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			} else if ("livecourse".equals(type)) {
				String taskId = mGroupJsonObj.optString("id");
				String liveCourseId = jsonObj.optJSONObject("content").optString("id");
				Intent intent = new Intent(mContext, CoursVideoPager.class);
				Bundle bundle = new Bundle();
				bundle.putString("task_id", taskId);
				bundle.putString("live_course_id", liveCourseId);
				bundle.putBoolean("live_course_ratio_false", true);
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}

		}
	}
	

	/**
	 * Fetches the exam answers and opens the answer viewer with filter type 2 unless the reply
	 * carries one of five listed codes. isEnableProcess is passed on as the show-answer flag, and
	 * all four arguments come from the row when the result dialog's answer button is pressed.
	 */
	protected void checkExamAnswerData(final String mTaskRootId, final String mDataId, final String mResult, final boolean isEnableProcess) {

		mDialog.show();

		final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				mDialog.dismiss();
				if (response != null) {
					int code = response.optInt("code");
					// Each of these five codes shows its own alert; any other code, including a
					// missing one read as 0, opens the answer viewer.
					if (code == 40606) {
						showAlertDialog(R.string.test_failed_answer);
					} else if (code == 40607) {
						showAlertDialog(R.string.test_failed_answer_has_left);
					} else if (code == 40610) {
						showAlertDialog(R.string.test_failed_select_error);
					} else if (code == 40616) {

						showAlertDialog(R.string.test_failed_save_error);
					} else if (code == 40618) {

						showAlertDialog(R.string.test_failed_unsubmit_error);
					}else {
						// 查看解析
						Intent intent = new Intent(mContext, MPSExamAndSurveyPager.class);
						Bundle bundle = new Bundle();
						bundle.putString("single_task_id", mTaskRootId);
						bundle.putString("data_id", mDataId);
						bundle.putString("result", mResult);
						bundle.putInt("exam_filter_type", 2);
						bundle.putBoolean("exam_filter_is_show_answer",isEnableProcess);
						intent.putExtras(bundle);
						mContext.startActivity(intent);

					}
				} else {
					// 获取服务器答案失败
					showAlertDialog(R.string.test_failed_getanswer_error);
				}
			}
		};

		final Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				// 响应异常
				if (error != null && error.networkResponse != null) {
					// With a context, 401 or 403 shows the token-expired alert and returns; every
					// other error, or one with no status, falls through to the generic failure
					// alert.
					int responseCode = error.networkResponse.statusCode;
					if (responseCode == 401
							|| responseCode == 403) {
						// 需要跳转到登陆界面
						if (mContext != null) {
							LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
							return;
						}
					}
				}

				// 获取服务器答案失败
				showAlertDialog(R.string.test_failed_getanswer_error);
			}
		};

		// mDataId goes into the path and mResult into the exam_result query value, concatenated as
		// given; my_answer and omit are always 1.
		String getAnswerUrl = AppConfig.getHost() + "quiz/learner/exam/answer/" + mDataId + "/?exam_result=" + mResult
				+ "&my_answer=1&omit=1";
		mRequestHelper.getJSONObject4Get(getAnswerUrl, 180000, true, responseListener, errorListener);

	}

	/**
	 * Shared one-button alert with a fixed general title, the given message and a confirm button
	 * with no extra listener.
	 */
	private void showAlertDialog(int msgId) {
		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(mContext);
		builder.setTitle(R.string.dialog_general_title);
		builder.setMessage(msgId);
		builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
		builder.create().show();
	}
}
