/*
 * Handles a tap on one child item of a task group. The group JSON holds a "content" array of
 * items, each with a type, status, ratio and a nested "content" object. onClick first applies the
 * group's ordering rule against the previous item, then branches on the item type. Exams pass
 * through a chain of status checks that ends in a result dialog, a fetch of the ongoing plan, or
 * the start prompt in showExamStartDialog. Surveys, notices, apply-system items and live courses
 * open their own screens. Every request goes through mRequestHelper, and each one is bracketed by
 * the single shared wait dialog mDialog, which is shown first and dismissed in both the success
 * and error listeners.
 */
package com.ralrano.model.task;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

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
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.JSONDataConverter;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;
import com.google.gson.Gson;

import ralrano.core.R;
import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Built for one child row from the group JSON and the row's index; each click reads the item again
 * from mGroupJsonObj at mChildPos rather than caching it.
 */
public final class TaskItemClickListener implements View.OnClickListener {

    /**
     * Used for every string lookup, every dialog and every startActivity call this listener makes.
     */
    private Context mContext;
    /**
     * Root id of the task. It is sent to every opened screen, used in the ongoing-plan URL, and
     * compared with MPSTaskFragment.mRefreshingTaskId to hold back exams while that task is
     * refreshing.
     */
    private String mTaskRootId;
    /**
     * Group JSON whose "content" array is indexed by mChildPos; it also supplies order_control,
     * task and expired_time.
     */
    private JSONObject mGroupJsonObj;
    /**
     * Forwarded unchanged, as fire_task or task_is_fire, to the screens this listener opens.
     */
    private boolean mIsFireTask;
    /**
     * Index of the clicked item within the group's content array; index 0 is never blocked by
     * order_control because there is no item before it.
     */
    private int mChildPos;
    /**
     * One wait dialog shared by every request this listener makes; cancelling it cancels the
     * request in flight.
     */
    private MPSWaitDialog mDialog;
    /**
     * Issues all GET requests here, and it is also the helper the wait dialog's cancel callback
     * calls cancelRequest on.
     */
    private VolleyRequestHelper mRequestHelper;

    /**
     * Stores the arguments and creates the wait dialog once; the dialog stays hidden until a
     * request starts.
     */
    public TaskItemClickListener(Context context, String taskRootId,
                                 boolean isFireTask, JSONObject groupJsonObj, int childPos,
                                 VolleyRequestHelper requestHelper) {
        this.mContext = context;
        this.mTaskRootId = taskRootId;
        this.mIsFireTask = isFireTask;
        this.mGroupJsonObj = groupJsonObj;
        this.mChildPos = childPos;
        this.mRequestHelper = requestHelper;
        this.mDialog = new MPSWaitDialog(context,
                R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {

                    // The callback reads mRequestHelper only when the user cancels, so it stops
                    // whichever request that helper is running at that moment.
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });
    }

    /**
     * Clicks that GKUtils.isFastDoubleClick reports are ignored. Any exception while reading the
     * JSON is caught at the bottom and only printed, so the tap then shows nothing. Such an
     * exception can come from a null that optJSONArray or optJSONObject returns for a missing key.
     */
    public void onClick(View parView) {
        if (!GKUtils.isFastDoubleClick()) {
            try {
                // With order_control set, an item opens only when the item just before it has
                // status 3. Example: tapping index 2 reads index 1, and if that item's status is 1
                // the warning appears and nothing opens.
                if (this.mGroupJsonObj.optBoolean("order_control") && this.mChildPos > 0) {
                    JSONObject preObj = this.mGroupJsonObj.optJSONArray("content").optJSONObject(this.mChildPos - 1);
                    int statuts = preObj.optInt("status");
                    // The warning text and the title below are built before the status test, so
                    // the lookup runs even when the item will be allowed.
                    String errorMsg = mContext.getString(R.string.task_control_ture_worn);
                    String courseTitle = null;
                    // Course items keep their title one level deeper, under content.content.title;
                    // every other type uses content.name.
                    if ("course".equals(preObj.optString("type"))) {
                        courseTitle = preObj.optJSONObject("content").optJSONObject("content").optString("title");
                    } else {
                        courseTitle = preObj.optJSONObject("content").optString("name");
                    }
                    // The title is added only when it is not empty, giving the base text followed
                    // by ,《title》.
                    if (!GeneralTools.isEmpty(courseTitle)) {
                        errorMsg += ",《" + courseTitle + "》.";
                    }
                    if (3 != statuts) {
                        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(this.mContext);
                        builder.setTitle(R.string.dialog_general_title);
                        builder.setMessage(errorMsg);
                        builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
                        builder.create().show();
                        return;
                    }
                }

                // The clicked item itself; its type picks a branch below, and a type matching none
                // of the five branches does nothing.
                JSONObject jsonObj = this.mGroupJsonObj.optJSONArray("content").optJSONObject(this.mChildPos);
                String type = jsonObj.optString("type");

                if ("exam".equals(type)) {
                    // When the fragment's static refreshing id equals this root id, exams show
                    // only a toast and no dialog or request follows.
                    if (this.mTaskRootId.equals(MPSTaskFragment.mRefreshingTaskId)) {
                        GeneralTools.showToast(mContext, R.string.exam_data_refresh);
                    } else {
                        // Passed exams go straight to a result dialog and never reach the start
                        // prompt.
                        if (jsonObj.optJSONObject("content").optBoolean("is_passed")) {
                            // In this package-specific branch the score dialog appears only when
                            // show_score is true and show_mark is 1. A show_mark other than 1
                            // shows the reviewing message, and a false show_score shows the
                            // no-answer message. The same three-way rule is repeated in the
                            // ongoing-plan response and in showExamFilterDialog.
                            if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
                                JSONObject contentJsonObject = jsonObj.optJSONObject("content");
                                int realScore = contentJsonObject.optInt("score");
                                boolean isShowScore = contentJsonObject.optBoolean("show_score");
                                if (isShowScore) {
                                    int shMark = contentJsonObject.optInt("show_mark");
                                    if (shMark == 1) {
                                        String message = mContext.getString(R.string.test_task_your_score) + realScore;
                                        String title = mContext.getString(R.string.alert_title1);
                                        // The answer button reads id, exam_result and show_answer
                                        // from the captured item when tapped, then fetches the
                                        // answers through checkExamAnswerData.
                                        AlertHelper.show2BAlert(mContext, message, null, R.string.dialog_btn_confirm, new MPSAlertInterface.NegativeClickListener() {
                                            @Override
                                            public void onNegativeClick(Dialog dialog) {
                                                dialog.dismiss();
                                                String resultId = jsonObj.optJSONObject("content").optString("id");
                                                String resultData = jsonObj.optJSONObject("content").optString("exam_result");
                                                boolean isShowAnswer = jsonObj.optJSONObject("content").optBoolean("show_answer");
                                                checkExamAnswerData(resultId, resultData, isShowAnswer);
                                            }
                                        }, R.string.test_result_answer, title);
                                    } else {
                                        showAlertDialog(R.string.history_exam_reviewing);
                                    }
                                } else {
                                    showAlertDialog(R.string.history_exam_no_answer);
                                }
                            } else {
                                // Other packages show the pass mark and the score as two formatted
                                // lines. Example: passmark 60 and score 80 give the pass-score
                                // line with 60, a newline, then the score line with 80.
                                boolean isShowAnswer = jsonObj.optJSONObject("content").optBoolean("show_answer");
                                int passScore = jsonObj.optJSONObject("content").optInt("passmark");
                                int yourScore = jsonObj.optJSONObject("content").optInt("score");
                                String msg = mContext.getString(R.string.task_exam_tip_pass_score, passScore) + "\n" + mContext.getString(R.string.task_exam_socre_new, yourScore);
                                MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this.mContext);
                                builder.setTitle(R.string.exam_passed_alert_title);
                                builder.setMessage(msg);
                                builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
                                // Only the negative button does work, dismissing the dialog and
                                // loading the answers; the positive button just closes it.
                                builder.setOnNegativeClickListener(R.string.test_result_answer, new MPSAlertInterface.NegativeClickListener() {

                                    @Override
                                    public void onNegativeClick(Dialog dialog) {
                                        dialog.dismiss();
                                        String resultId = jsonObj.optJSONObject("content").optString("id");
                                        String resultData = jsonObj.optJSONObject("content").optString("exam_result");
                                        checkExamAnswerData(resultId, resultData, isShowAnswer);
                                    }
                                });
                                builder.create().show();
                            }
                        } else {
                            // For an exam not passed, the nested content status is checked first;
                            // a value of 1 shows the reviewing message before anything else is
                            // considered.
                            int status = jsonObj.optJSONObject("content").optInt("status");
                            if (status == 1) {
                                showAlertDialog(R.string.task_exam_reviewing);
                            } else {
                                int statuts1;
                                // This reads the item-level status, not the nested one. A value of
                                // 3 or 4 goes to showExamFilterDialog, and any other value moves
                                // on to the remaining-time check.
                                if (!((statuts1 = jsonObj.optInt("status")) == 3 || statuts1 == 4)) {
                                    // A left_spent_time of 0 gives the no-time-left message. Any
                                    // other value, including 255, fetches the ongoing plan before
                                    // deciding.
                                    int leftNumber = jsonObj.optJSONObject("content").optInt("left_spent_time");
                                    if (leftNumber != 0) {
                                        // Shown before the request so the user can cancel it; both
                                        // listeners below dismiss it first.
                                        this.mDialog.show();
                                        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

                                            @Override
                                            public void onResponse(JSONObject response) {
                                                mDialog.dismiss();
                                                if (response != null) {
                                                    try {
                                                        // Wrap the single plan as a list result so it can be converted like task data
                                                        JSONObject tmpObj = new JSONObject();
                                                        tmpObj.put("count", 1);
                                                        tmpObj.put("next", "null");
                                                        tmpObj.put("previous", "null");
                                                        JSONArray jsonArr = new JSONArray();
                                                        jsonArr.put(response);
                                                        tmpObj.put("results", jsonArr);
                                                        // The first converted result stands in for the
                                                        // group, and its child is read at the same
                                                        // mChildPos, so the pick relies on the server
                                                        // listing items in the same order as mGroupJsonObj.
                                                        JSONObject newJsonObj = JSONDataConverter.convertTaskAndHistoryJson(tmpObj);
                                                        JSONObject resultObj = newJsonObj.optJSONArray("results").optJSONObject(0);
                                                        // This local jsonObj shadows the outer one, so the
                                                        // listeners below capture the refreshed item and not
                                                        // the one from the list.
                                                        JSONObject jsonObj = resultObj.optJSONArray("content").optJSONObject(mChildPos);
                                                        // Same passed-exam handling as in onClick, applied
                                                        // to the refreshed item.
                                                        if (jsonObj.optJSONObject("content").optBoolean("is_passed")) {
                                                            if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
                                                                JSONObject contentJsonObject = jsonObj.optJSONObject("content");
                                                                int realScore = contentJsonObject.optInt("score");
                                                                boolean isShowScore = contentJsonObject.optBoolean("show_score");
                                                                if (isShowScore) {
                                                                    int shMark = contentJsonObject.optInt("show_mark");
                                                                    if (shMark == 1) {
                                                                        String message = mContext.getString(R.string.test_task_your_score) + realScore;
                                                                        String title = mContext.getString(R.string.alert_title1);
                                                                        AlertHelper.show2BAlert(mContext, message, null, R.string.dialog_btn_confirm, new MPSAlertInterface.NegativeClickListener() {
                                                                            @Override
                                                                            public void onNegativeClick(Dialog dialog) {
                                                                                dialog.dismiss();
                                                                                String resultId = jsonObj.optJSONObject("content").optString("id");
                                                                                String resultData = jsonObj.optJSONObject("content").optString("exam_result");
                                                                                boolean isAnswerEnable = jsonObj.optJSONObject("content").optBoolean("show_answer");
                                                                                checkExamAnswerData(resultId, resultData, isAnswerEnable);
                                                                            }
                                                                        }, R.string.test_result_answer, title);
                                                                    } else {
                                                                        showAlertDialog(R.string.history_exam_reviewing);
                                                                    }
                                                                } else {
                                                                    showAlertDialog(R.string.history_exam_no_answer);
                                                                }
                                                            } else {
                                                                boolean isShowAnswer = jsonObj.optJSONObject("content").optBoolean("show_answer");
                                                                int passScore = jsonObj.optJSONObject("content").optInt("passmark");
                                                                int yourScore = jsonObj.optJSONObject("content").optInt("score");
                                                                String msg = mContext.getString(R.string.task_exam_tip_pass_score, passScore) + "\n" + mContext.getString(R.string.task_exam_socre_new, yourScore);
                                                                MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
                                                                builder.setTitle(R.string.exam_passed_alert_title);
                                                                builder.setMessage(msg);
                                                                builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
                                                                builder.setOnNegativeClickListener(R.string.test_result_answer, new MPSAlertInterface.NegativeClickListener() {

                                                                    @Override
                                                                    public void onNegativeClick(Dialog dialog) {
                                                                        dialog.dismiss();
                                                                        String resultId = jsonObj.optJSONObject("content").optString("id");
                                                                        String resultData = jsonObj.optJSONObject("content").optString("exam_result");
                                                                        checkExamAnswerData(resultId, resultData, isShowAnswer);
                                                                    }
                                                                });
                                                                builder.create().show();
                                                            }
                                                            // Returning here skips the start prompt at the end
                                                            // of onResponse.
                                                            return;
                                                        } else {
                                                            // leftNumber2 first holds the nested content status,
                                                            // where 1 shows the reviewing message; it is reused
                                                            // below for left_spent_time.
                                                            int leftNumber2 = jsonObj.optJSONObject("content").optInt("status");
                                                            if (leftNumber2 == 1) {
                                                                showAlertDialog(R.string.task_exam_reviewing);
                                                                return;
                                                            } else {
                                                                int statuts1;
                                                                // An item-level status of 3 or 4 hands the refreshed
                                                                // item to showExamFilterDialog.
                                                                if ((statuts1 = jsonObj.optInt("status")) == 3 || statuts1 == 4) {
                                                                    showExamFilterDialog(jsonObj);
                                                                    return;
                                                                } else {
                                                                    leftNumber2 = jsonObj.optJSONObject("content").optInt("left_spent_time");
                                                                    // Zero remaining on the server gives the
                                                                    // no-time-left message, formatted with the score as
                                                                    // the first argument and the pass mark as the
                                                                    // second.
                                                                    if (leftNumber2 == 0) {
                                                                        int score = jsonObj.optJSONObject("content").optInt("score");
                                                                        int passmark = jsonObj.optJSONObject("content").optInt("passmark");
                                                                        String str = mContext.getString(R.string.task_exam_no_left_time, score, passmark);
                                                                        showAlertDialog(str);
                                                                        return;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                // Reached after a null response, after an exception,
                                                // or when the refreshed item still has time left.
                                                // The start prompt reads mGroupJsonObj, not the
                                                // refreshed plan.
                                                showExamStartDialog();
                                            }
                                        };

                                        Response.ErrorListener mErrorListener = new Response.ErrorListener() {

                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                mDialog.dismiss();
                                                if (error != null && error.networkResponse != null) {
                                                    int errCode = error.networkResponse.statusCode;
                                                    if (errCode == 401 || errCode == 403) {
                                                        LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
                                                        return;
                                                    }
                                                }
                                                showExamStartDialog();
                                            }
                                        };
                                        // Requests this root task's ongoing plan from the v2 host;
                                        // the response is a single plan, which the listener wraps
                                        // before converting.
                                        String urlString = AppConfig.getHostV2() + "notification/learner/usertask/ongoing-plan/" + mTaskRootId + "/";
                                        this.mRequestHelper.getJSONObject4Get(urlString, 180000, true, listener,
                                                mErrorListener);
                                    } else {
                                        // Reached without any request when left_spent_time is 0;
                                        // the message is formatted with the score first and the
                                        // pass mark second.
                                        int score = jsonObj.optJSONObject("content").optInt("score");
                                        int passScore = jsonObj.optJSONObject("content").optInt("passmark");
                                        showAlertDialog(mContext.getString(R.string.task_exam_no_left_time, score, passScore));
                                    }
                                } else {
                                    // An item status of 3 or 4 skips the request entirely.
                                    showExamFilterDialog(jsonObj);
                                }
                            }
                        }
                    }
                } else if ("survey".equals(type)) {
                    // Both survey cases open MPSExamAndSurveyPager with the same extras except
                    // exam_filter_type. A ratio of 100 sends 3, and any other ratio, including a
                    // missing one read as 0, sends 1.
                    int ratio = jsonObj.optInt("ratio");
                    if (ratio != 100) {
                        Intent intent = new Intent(this.mContext, MPSExamAndSurveyPager.class);
                        Bundle args = new Bundle();
                        args.putBoolean("fire_task",
                                this.mIsFireTask);
                        args.putString("single_task_id",
                                this.mTaskRootId);
                        // data_id is the nested content id and result is the survey_result string,
                        // both passed on as read.
                        args.putString("data_id", jsonObj.optJSONObject("content").optString("id"));
                        args.putString("result", jsonObj.optJSONObject("content").optString("survey_result"));
                        args.putInt("exam_filter_type", 1);
                        intent.putExtras(args);
                        this.mContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(this.mContext, MPSExamAndSurveyPager.class);
                        Bundle args = new Bundle();
                        args.putBoolean("fire_task",
                                this.mIsFireTask);
                        args.putString("single_task_id",
                                this.mTaskRootId);
                        args.putString("data_id", jsonObj.optJSONObject("content").optString("id"));
                        args.putString("result", jsonObj.optJSONObject("content").optString("survey_result"));
                        args.putInt("exam_filter_type", 3);

                        intent.putExtras(args);
                        this.mContext.startActivity(intent);
                    }

                } else if ("notice".equals(type)) {
                    // A notice needs its full record from the server before its screen opens, so
                    // the wait dialog is shown and a GET is issued.
                    this.mDialog.show();
                    // ratio_id is the item-level id, noticeId is the nested content id, and the
                    // group's task value becomes the task query parameter.
                    String ratio_id = jsonObj.optString("id");
                    String sectionTask = this.mGroupJsonObj.optString("task");
                    String noticeId = jsonObj.optJSONObject("content").optString("id");
                    String noticeResult = jsonObj.optJSONObject("content").optString("notice_result");
                    final int ratio = jsonObj.optInt("ratio");
                    // These copies, together with noticeResult and ratio, are what the response
                    // listener captures.
                    final String noticeId1 = noticeId;
                    final String sectionTask1 = sectionTask;
                    final String submitRatioId = ratio_id;
                    // Built on AppConfig.getHost(), while the exam plan request uses getHostV2().
                    String getNoticeUrl = AppConfig.getHost()
                            + "survey/notice/"
                            + noticeId
                            + "/?task=" + sectionTask;
                    Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            mDialog.dismiss();
                            // A null response only dismisses the wait dialog and shows nothing.
                            if (response != null) {
                                Log.v("tbp","notice res:"+response);
                                // The parsed entity is used only as a non-null check; the screen
                                // receives the raw response string under notice_entity.
                                NoticeEntityNew noticeEntity = new Gson().fromJson(response.toString(), NoticeEntityNew.class);
                                if (noticeEntity != null) {
                                    Intent intent = new Intent(mContext, ActionNoticePager.class);
                                    Bundle bundle = new Bundle();
                                    // The extras carry the item's ratio, the notice id, the group
                                    // task and the item-level id; task_id and task_root_id both
                                    // hold mTaskRootId.
                                    bundle.putBoolean("notice_editable", true);
                                    bundle.putString("notice_entity", response.toString());
                                    bundle.putString("notice_result", noticeResult);
                                    bundle.putString("notice_id", noticeId1);
                                    bundle.putString("notice_task", sectionTask1);
                                    bundle.putString("notice_submit_ratio_id", submitRatioId);
                                    bundle.putString("task_id",
                                            mTaskRootId);
                                    bundle.putInt("ratio", ratio);
                                    bundle.putString("task_root_id", mTaskRootId);
                                    bundle.putBoolean("task_is_fire", mIsFireTask);
                                    intent.putExtras(bundle);
                                    mContext.startActivity(intent);
                                } else {
                                    showAlertDialog(R.string.learn_record_nodata_tip);
                                }

                            }
                        }
                    };
                    Response.ErrorListener mErrorListener = new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            mDialog.dismiss();
                            // A 401 or 403 leads to the token-expired alert and a 404 to the
                            // deleted-notice message. Any other status, or an error with no
                            // network response, shows the generic data-failure message.
                            if (error != null && error.networkResponse != null) {
                                int statusCode = error.networkResponse.statusCode;
                                if (statusCode == 401 || statusCode == 403) {
                                    LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
                                    return;
                                } else if (statusCode == 404) {
                                    showAlertDialog(R.string.act_notice_has_deleted);
                                    return;
                                }
                            }
                            showAlertDialog(R.string.common_get_data_failed);
                        }
                    };
                    this.mRequestHelper.getJSONObject4Get(getNoticeUrl,
                            180000, true, listener, mErrorListener);

                } else if ("applysystem".equals(type)) {
                    // Apply-system items open TaskAttendPager without a request; task_id is the
                    // item-level id and apply_system_id is the nested content id.
                    Intent intent = null;
                    Bundle bundle = null;
                    String task_id = jsonObj.optString("id");
                    String apply_system_id = jsonObj.optJSONObject("content").optString("id");

                    intent = new Intent(this.mContext, TaskAttendPager.class);
                    bundle = new Bundle();
                    bundle.putString("task_id", task_id);
                    bundle.putString("task_root_id", this.mTaskRootId);
                    bundle.putString("apply_system_id", apply_system_id);
                    bundle.putString("task_root_id", mTaskRootId);
                    bundle.putBoolean("task_is_fire", mIsFireTask);
                    intent.putExtras(bundle);
                    this.mContext.startActivity(intent);

                } else if ("livecourse".equals(type)) {
                    // Live courses open CoursVideoPager the same way, with the item-level id as
                    // task_id and the nested content id as live_course_id.
                    String taskId = jsonObj.optString("id");
                    String live_course_id = jsonObj.optJSONObject("content").optString("id");
                    Intent intent = new Intent(this.mContext, CoursVideoPager.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("task_id", taskId);
                    bundle.putString("live_course_id", live_course_id);
                    bundle.putString("task_root_id", mTaskRootId);
                    bundle.putBoolean("task_is_fire", mIsFireTask);
                    intent.putExtras(bundle);
                    this.mContext.startActivity(intent);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Single-button alert under the general title whose confirm button only closes it; it shows
     * every plain status message in this class.
     */
    private void showAlertDialog(int resId) {
        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(
                this.mContext);
        builder.setTitle(R.string.dialog_general_title);
        builder.setMessage(resId);
        builder.setOnPositiveClickListener(R.string.dialog_btn_confirm,
                null);
        builder.create().show();
    }

    /**
     * Same alert for text that is already formatted, such as the no-time-left message.
     */
    private void showAlertDialog(String message) {
        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(mContext);
        builder.setTitle(R.string.dialog_general_title);
        builder.setMessage(message);
        builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
        builder.create().show();
    }

    /**
     * Shows the outcome for an exam whose item-level status is 3 or 4; any other status shows
     * nothing. Callers pass either the item from the group or the item from the refreshed plan.
     */
    private void showExamFilterDialog(final JSONObject jsonObj) {
        int status = jsonObj.optInt("status");
        // Status 3 uses the package-specific score rule described in onClick. Otherwise the title
        // is the passed or un-passed text chosen by is_passed, and the message always lists the
        // pass mark, then the score.
        if (status == 3) {
            if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
                JSONObject contentJsonObject = jsonObj.optJSONObject("content");
                int realScore = contentJsonObject.optInt("score");
                boolean isShowScore = contentJsonObject.optBoolean("show_score");
                if (isShowScore) {
                    int shMark = contentJsonObject.optInt("show_mark");
                    if (shMark == 1) {
                        String message = mContext.getString(R.string.test_task_your_score) + realScore;
                        String title = mContext.getString(R.string.alert_title1);
                        AlertHelper.show2BAlert(mContext, message, null, R.string.dialog_btn_confirm, new MPSAlertInterface.NegativeClickListener() {
                            @Override
                            public void onNegativeClick(Dialog dialog) {
                                dialog.dismiss();
                                String resultId = jsonObj.optJSONObject("content").optString("id");
                                String resultData = jsonObj.optJSONObject("content").optString("exam_result");
                                boolean isShowAnswer = jsonObj.optJSONObject("content").optBoolean("show_answer");
                                checkExamAnswerData(resultId, resultData, isShowAnswer);
                            }
                        }, R.string.test_result_answer, title);
                    } else {
                        showAlertDialog(R.string.history_exam_reviewing);
                    }
                } else {
                    showAlertDialog(R.string.history_exam_no_answer);
                }
            } else {
                int passScore = jsonObj.optJSONObject("content").optInt("passmark");
                int yourScore = jsonObj.optJSONObject("content").optInt("score");
                boolean isPassed = jsonObj.optJSONObject("content").optBoolean("is_passed");
                String alertTitle = mContext.getString(R.string.test_task_passed);
                // Example: passmark 60 and score 45 give the pass-score label with 60, a newline,
                // then the score label with 45. A false is_passed puts this under the un-passed
                // title.
                String alertMsg = mContext.getString(R.string.test_task_passed_score) + passScore + "\n" + mContext.getString(R.string.test_task_your_score) + yourScore;
                // Captured by the answer button below, so the flag is read when the dialog is
                // built rather than when the button is tapped.
                final boolean isShowAnswer = jsonObj.optJSONObject("content").optBoolean("show_answer");

                if (!isPassed) {
                    alertTitle = mContext.getString(R.string.test_task_un_passed);
                }
                MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(
                        mContext);
                builder.setTitle(alertTitle);
                builder.setMessage(alertMsg);
                builder.setOnPositiveClickListener(R.string.dialog_btn_confirm,
                        null);
                builder.setOnNegativeClickListener(R.string.test_result_answer,
                        new MPSAlertInterface.NegativeClickListener() {

                            @Override
                            public void onNegativeClick(Dialog dialog) {
                                dialog.dismiss();
                                String examId = jsonObj.optJSONObject("content").optString("id");
                                String examResult = jsonObj.optJSONObject("content").optString("exam_result");
                                checkExamAnswerData(examId, examResult, isShowAnswer);
                            }
                        });

                builder.create().show();
            }
        } else if (status == 4) {
            // For status 4, an item whose ratio is not 100 gets the expired alert and nothing
            // more.
            int ratio = jsonObj.optInt("ratio");
            if (ratio != 100) {
                MPSAlert1BDialog.Builder expiredBuilder = new MPSAlert1BDialog.Builder(
                        mContext);
                expiredBuilder.setTitle(mContext.getString(R.string.test_task_expired));
                expiredBuilder.setMessage(mContext.getString(R.string.test_task_expired_reason));
                expiredBuilder.setOnPositiveClickListener(R.string.dialog_btn_confirm,
                        null);
                expiredBuilder.create().show();
                return;
            }
            JSONArray temp = this.mGroupJsonObj
                    .optJSONArray("content");
            // With ratio 100, the result dialog appears only when the group holds more than one
            // item; a group with exactly one item gets the expired alert instead.
            boolean isMixed = temp.length() > 1;
            if (isMixed) {
                if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
                    JSONObject contentJsonObject = jsonObj.optJSONObject("content");
                    int realScore = contentJsonObject.optInt("score");
                    boolean isShowScore = contentJsonObject.optBoolean("show_score");
                    if (isShowScore) {
                        int shMark = contentJsonObject.optInt("show_mark");
                        if (shMark == 1) {
                            String message = mContext.getString(R.string.test_task_your_score) + realScore;
                            String title = mContext.getString(R.string.alert_title1);
                            AlertHelper.show2BAlert(mContext, message, null, R.string.dialog_btn_confirm, new MPSAlertInterface.NegativeClickListener() {
                                @Override
                                public void onNegativeClick(Dialog dialog) {
                                    dialog.dismiss();
                                    String resultId = jsonObj.optJSONObject("content").optString("id");
                                    String resultData = jsonObj.optJSONObject("content").optString("exam_result");
                                    boolean isShowAnswer = jsonObj.optJSONObject("content").optBoolean("show_answer");
                                    checkExamAnswerData(resultId, resultData, isShowAnswer);
                                }
                            }, R.string.test_result_answer, title);
                        } else {
                            showAlertDialog(R.string.history_exam_reviewing);
                        }
                    } else {
                        showAlertDialog(R.string.history_exam_no_answer);
                    }
                } else {
                    // Same title and message rule as the status-3 branch above.
                    int passScore = jsonObj.optJSONObject("content").optInt("passmark");
                    int yourScore = jsonObj.optJSONObject("content").optInt("score");
                    boolean isPassed = jsonObj.optJSONObject("content").optBoolean("is_passed");
                    String alertTitle = mContext.getString(R.string.test_task_passed);
                    String alertMsg = mContext.getString(R.string.test_task_passed_score) + passScore + "\n" + mContext.getString(R.string.test_task_your_score) + yourScore;
                    final boolean isShowAnswer = jsonObj.optJSONObject("content").optBoolean("show_answer");

                    if (!isPassed) {
                        alertTitle = mContext.getString(R.string.test_task_un_passed);
                    }
                    MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(
                            mContext);
                    builder.setTitle(alertTitle);
                    builder.setMessage(alertMsg);
                    builder.setOnPositiveClickListener(R.string.dialog_btn_confirm,
                            null);
                    builder.setOnNegativeClickListener(R.string.test_result_answer,
                            new MPSAlertInterface.NegativeClickListener() {

                                @Override
                                public void onNegativeClick(Dialog dialog) {
                                    dialog.dismiss();
                                    String examId = jsonObj.optJSONObject("content").optString("id");
                                    String examResult = jsonObj.optJSONObject("content").optString("exam_result");
                                    checkExamAnswerData(examId, examResult, isShowAnswer);
                                }
                            });
                    builder.create().show();
                }
            } else {
                // Single-item group: it gets the same expired title and reason as the ratio check
                // above.
                String alertTitle = mContext.getString(R.string.test_task_expired);
                String alertMsg = mContext.getString(R.string.test_task_expired_reason);
                MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(
                        mContext);
                builder.setTitle(alertTitle);
                builder.setMessage(alertMsg);
                builder.setOnPositiveClickListener(R.string.dialog_btn_confirm,
                        null);
                builder.create().show();
            }
        }
    }

    /**
     * Fetches the learner's answers for an exam result before the review screen opens. Each of
     * five listed response codes shows its own alert. Any other code, including a missing one read
     * as 0, opens MPSExamAndSurveyPager with exam_filter_type 2 and the show-answer flag. The
     * screen receives the id and result string, not this response.
     */
    protected void checkExamAnswerData(String strId, String strData, final boolean isShowAnswer) {
        this.mDialog.show();
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                if (response != null) {
                    // The code field is read from a successful response body, separately from the
                    // HTTP status handled in the error listener.
                    int errCode = response.optInt("code");
                    if (errCode == 40606) {
                        showAlertDialog(R.string.test_failed_answer);
                    } else if (errCode == 40607) {
                        showAlertDialog(R.string.test_failed_answer_has_left);
                    } else if (errCode == 40610) {
                        showAlertDialog(R.string.test_failed_select_error);
                    } else if (errCode == 40616) {
                        showAlertDialog(R.string.test_failed_save_error);
                    } else if (errCode == 40618) {
                        showAlertDialog(R.string.test_failed_unsubmit_error);
                    } else {
                        Intent intent = new Intent(mContext, MPSExamAndSurveyPager.class);
                        Bundle args = new Bundle();
                        args.putBoolean("fire_task",
                                mIsFireTask);
                        args.putString("single_task_id",
                                mTaskRootId);
                        args.putString("data_id", strId);
                        args.putString("result", strData);
                        args.putInt("exam_filter_type", 2);
                        args.putBoolean("exam_filter_is_show_answer", isShowAnswer);
                        intent.putExtras(args);
                        mContext.startActivity(intent);
                    }

                } else {
                    // A null response gets the same message as a failed request.
                    showAlertDialog(R.string.test_failed_getanswer_error);
                }

            }
        };
        Response.ErrorListener mErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if (error != null && error.networkResponse != null) {
                    int errCode = error.networkResponse.statusCode;
                    // A 401 or 403 shows the token-expired alert only while a context exists.
                    // Otherwise, and for every other error, the answer-fetch failure message is
                    // shown.
                    if ((errCode == 401 || errCode == 403) && mContext != null) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(
                                mContext);
                        return;
                    }
                }
                showAlertDialog(R.string.test_failed_getanswer_error);
            }
        };
        // The result id goes in the path, and exam_result goes in the query string with the fixed
        // values my_answer=1 and omit=1.
        String urlString = AppConfig.getHost()
                + "quiz/learner/exam/answer/" + strId + "/?exam_result="
                + strData + "&my_answer=1&omit=1";

        this.mRequestHelper.getJSONObject4Get(urlString, 180000, true, listener,
                mErrorListener);
    }

    /**
     * Builds the start prompt from the item in mGroupJsonObj at mChildPos. The message depends on
     * whether max_times equals left_spent_time, whether left_spent_time is 255, whether the score
     * is above zero, and which package the app runs as. Confirming opens MPSExamAndSurveyPager
     * with exam_filter_type 0.
     */
    protected void showExamStartDialog() {
        final JSONObject jsonObj = this.mGroupJsonObj.optJSONArray("content")
                .optJSONObject(this.mChildPos);
        final int examLeftTime = jsonObj.optJSONObject("content")
                .optInt("left_spent_time");
        // left_allow_error is forwarded under the left_abandon_time key when the exam starts.
        final int examLeftAbandonTime = jsonObj.optJSONObject("content")
                .optInt("left_allow_error");
        // The score is kept as a string for formatting, while the 255 branches read it again as a
        // number to decide whether to show it.
        final String score = jsonObj.optJSONObject("content").optString("score");
        final int passScore = jsonObj.optJSONObject("content").optInt("passmark");
        int max_times = jsonObj.optJSONObject("content").optInt("max_times");
        String message = "";
        // Read from the group rather than the item, and passed to the exam screen as expired_date.
        final String expiredTime = this.mGroupJsonObj.optString("expired_time");
        // When max_times equals left_spent_time, the task_exam_chance_time text is used; otherwise
        // task_exam_chance_time_left is used, plus a score line for other packages. Example:
        // max_times 3 with 3 left uses the first text with 3, and with 2 left uses the second text
        // with 2.
        if (max_times == examLeftTime) {
            // A left_spent_time of 255 uses the task_exam_unlimited text in place of a count.
            if (255 == examLeftTime) {
                // The score is read as a number. A value that is missing, null or not a number
                // counts as 0.
                if (jsonObj.optJSONObject("content").optDouble("score", 0) <= 0) {
                    // The package-specific text is just the unlimited line; other packages put the
                    // pass-mark line first.
                    if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
                        message = mContext.getString(R.string.task_exam_unlimited);
                    } else {
                        message = mContext.getString(R.string.task_exam_tip_pass_score, passScore) + "\n" + mContext.getString(R.string.task_exam_unlimited);
                    }
                } else {
                    if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
                        message = mContext.getString(R.string.task_exam_unlimited);
                    } else {
                        message = mContext.getString(R.string.task_exam_tip_pass_score, passScore) + "\n"
                                + mContext.getString(R.string.task_exam_socre_new, score) + "\n"
                                + mContext.getString(R.string.task_exam_unlimited);
                    }
                }
            } else {
                if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
                    message = mContext.getString(R.string.task_exam_chance_time, examLeftTime);
                } else {
                    message = mContext.getString(R.string.task_exam_tip_pass_score, passScore) + "\n"
                            + mContext.getString(
                            R.string.task_exam_chance_time, examLeftTime);
                }
            }

        } else {
            // The 255 handling here matches the branch above, so both sides of the max_times
            // comparison give the same text for that value.
            if (255 == examLeftTime) {
                if (jsonObj.optJSONObject("content").optDouble("score", 0) <= 0) {
                    if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
                        message = mContext.getString(R.string.task_exam_unlimited);
                    } else {
                        message = mContext.getString(R.string.task_exam_tip_pass_score, passScore) + "\n" + mContext.getString(R.string.task_exam_unlimited);
                    }
                } else {
                    if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
                        message = mContext.getString(R.string.task_exam_unlimited);
                    } else {
                        message = mContext.getString(R.string.task_exam_tip_pass_score, passScore) + "\n"
                                + mContext.getString(R.string.task_exam_socre_new, score) + "\n"
                                + mContext.getString(R.string.task_exam_unlimited);
                    }
                }
            } else {
                // Example for other packages: passmark 60, score 40 and 2 left produce three
                // lines, in this order: pass mark, score, chances left.
                if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
                    message = mContext.getString(R.string.task_exam_chance_time_left, examLeftTime);
                } else {
                    message = mContext.getString(R.string.task_exam_tip_pass_score, passScore) + "\n"
                            + mContext.getString(R.string.task_exam_socre_new, score) + "\n"
                            + mContext.getString(R.string.task_exam_chance_time_left, examLeftTime);
                }
            }
        }
        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
        builder.setTitle(R.string.task_exam_tip);
        builder.setMessage(message);
        // Only the positive button starts the exam; it reads id and exam_result from the captured
        // item when tapped.
        builder.setOnPositiveClickListener(R.string.dialog_btn_start_exam,
                new MPSAlertInterface.PositiveClickListener() {

                    @Override
                    public void onPositiveClick(Dialog dialog) {
                        dialog.dismiss();
                        Intent intent = new Intent(mContext,
                                MPSExamAndSurveyPager.class);
                        Bundle args = new Bundle();
                        args.putBoolean("fire_task", mIsFireTask);
                        args.putString("single_task_id",
                                mTaskRootId);
                        args.putString("data_id", jsonObj.optJSONObject("content").optString("id"));
                        args.putString("result", jsonObj.optJSONObject("content").optString("exam_result"));
                        // The remaining count and the abandon count are the values read when the
                        // prompt was built, not re-read on tap.
                        args.putInt("left_spent_time", examLeftTime);
                        args.putInt("left_abandon_time", examLeftAbandonTime);
                        args.putString("expired_date", expiredTime);
                        args.putInt("exam_filter_type", 0);
                        intent.putExtras(args);
                        mContext.startActivity(intent);
                    }

                });
        // Cancel only closes the prompt; no request or screen follows.
        builder.setOnNegativeClickListener(R.string.dialog_btn_cancel, new MPSAlertInterface.NegativeClickListener() {

            @Override
            public void onNegativeClick(Dialog dialog) {
                dialog.dismiss();
            }
        });
        builder.create().show();

    }

}
