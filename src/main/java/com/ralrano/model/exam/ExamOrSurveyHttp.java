/*
 * Loads exam and survey content from the server and submits answers, driving a shared wait dialog
 * and alerts on the activity held in mContext. Each fetch method shows the wait dialog and issues
 * a GET through VolleyRequestHelper. On success it either hands the JSON to an OnDataResponse
 * callback or shows an alert whose button finishes the screen. Submitting runs through
 * submitExamOrSurvey, which stores the answers in fields, then preSubmitExamOrSurvey for
 * confirmation, then doSubmitExamOrSurvey for the POST, whose response is routed by mType to the
 * exam or survey handler. A failed submit can be retried or saved to an ACache entry, a successful
 * one removes that entry by result id, and finishContext closes the screen and resets the single
 * instance.
 */
package com.ralrano.model.exam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.cache.ACache;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.persistence.Constants;
import com.ralrano.utils.AlertHelper;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.R;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 试卷或者调查提交类
 */

public class ExamOrSurveyHttp {
    /**
     * Process-wide single instance. finishContext sets it back to null, so the next screen gets a
     * fresh instance bound to its own context, dialog and request helper.
     */
    private static ExamOrSurveyHttp mInstance = null;

    /**
     * Double-checked lazy creation. The arguments are used only when no instance exists yet; while
     * one exists, later calls get it back unchanged and their context, dialog and helper are
     * ignored.
     */
    public static ExamOrSurveyHttp getInstance(Context context, MPSWaitDialog dialog,
                                               VolleyRequestHelper requestHelper) {
        if (mInstance == null) {
            synchronized (LogicUtils.class) {
                if (mInstance == null) {
                    mInstance = new ExamOrSurveyHttp(context, dialog, requestHelper);
                }
            }
        }
        return mInstance;
    }

    /**
     * Must be an Activity, because the listeners cast it to Activity to test isFinishing before
     * showing alerts. finishContext sets it to null, after which the dialog, alert and cache
     * methods return early.
     */
    private Context mContext = null;
    /**
     * Wait dialog shown while a request is in flight; the fetch and submit paths dismiss it before
     * showing it again.
     */
    private MPSWaitDialog mDialog = null;
    private VolleyRequestHelper mRequestHelper = null;
    /**
     * This field and the ones below hold the last submitExamOrSurvey arguments, so that retries
     * started from an alert and the cache calls reuse the same answers, result id and type.
     */
    private JSONArray mJsonArr;
    private String mResult;
    /**
     * Every branch that reads this treats 0 as an exam and 1 as a survey.
     */
    private int mType;
    /**
     * When true, the confirmation prompt is skipped and the exam success message is prefixed with
     * the exam_time_out text.
     */
    private boolean mIsAutoSubmit;        //是否自动提交
    /**
     * Chooses which confirmation prompt preSubmitExamOrSurvey shows when the submit is not
     * automatic.
     */
    private boolean mIsAllDone;
    /**
     * Only read on auto-submit, where true replaces the score text with the marking-pending text.
     */
    private boolean mContainOpenQues;

    /**
     * Private so that instances come only from getInstance.
     */
    private ExamOrSurveyHttp(Context context, MPSWaitDialog dialog, VolleyRequestHelper requestHelper) {
        super();
        mContext = context;
        mDialog = dialog;
        mRequestHelper = requestHelper;
    }

    /**
     * 获取请求试卷数据
     */
    public void obtainExamDatas(OnDataResponse callback, boolean isShowDialog, String examId, String examResult) {
        // Dismissing first makes the dialog start hidden, so a caller that passes false ends up
        // with no dialog even if an earlier request left one open.
        dismissWaitDialog();
        if (isShowDialog)
            showWaitDialog();
        // The codes 40612 and 40610 each show their own alert and never reach the callback. Any
        // other code, including a missing one that optInt reads as 0, is passed to the callback
        // with the whole response.
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    dismissWaitDialog();
                    if (response != null) {
                        int code = response.optInt("code");
                        if (40612 == code) {
                            // clearCache is false, so pressing the alert button only finishes the
                            // screen and leaves cached answers in place.
                            showAlertDialog(R.string.task_exam_reviewing, false);
                        } else if (40610 == code) {
                            showAlertDialog(R.string.test_failed_select_error, false);
                        } else {
                            if (callback != null) {
                                callback.onResponse(response);
                            }
                        }
                    } else {
                        showAlertDialog(R.string.test_content_fail, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // 401 and 403 hand off to the token-expired alert from LogicUtils and skip the generic
        // alert. Every other failure, including a null error or one without a network response,
        // shows test_content_fail.
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    dismissWaitDialog();
                    if (error != null && error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        if (statusCode == 401 || statusCode == 403) {
                            if (mContext != null) {
                                LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
                            }
                            return;
                        }
                    }
                    showAlertDialog(R.string.test_content_fail, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Example: examId 12 and examResult 34 give host +
        // quiz/v2/learner/exam/12/?exam_result=34. Both values are concatenated as given.
        String url = AppConfig.getHost() + "quiz/v2/learner/exam/" + examId + "/?exam_result=" + examResult;
        // Every request in this class passes the same 180000 value and true flag to the helper.
        mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
    }

    /**
     * 获取请求调查数据
     */
    public void obtainSurveyDatas(OnDataResponse callback, boolean isshowdiaog, String surveyId) {
        // Same dialog handling as obtainExamDatas, but the success path checks no codes, so any
        // non-null body reaches the callback.
        dismissWaitDialog();
        if (isshowdiaog)
            showWaitDialog();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    dismissWaitDialog();
                    if (response != null) {
                        if (callback != null) {
                            callback.onResponse(response);
                        }
                    } else {
                        showAlertDialog(R.string.test_content_fail, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    dismissWaitDialog();
                    if (error != null && error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        if (statusCode == 401 || statusCode == 403) {
                            if (mContext != null) {
                                LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
                            }
                            return;
                        }
                    }
                    showAlertDialog(R.string.test_content_fail, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Survey questions are fetched by surveyId alone, without an exam_result query.
        String url = AppConfig.getHost() + "survey/learner/survey/questions/" + surveyId + "/";
        mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
    }

    /**
     * 获取请求试卷答案数据
     */
    public void obtainExamAnswerDatas(OnDataResponse callback, boolean isshowdiaog, String examId, String examResult) {
        dismissWaitDialog();
        if (isshowdiaog)
            showWaitDialog();
        // Five codes (40606, 40607, 40610, 40616, 40618) each map to their own alert and stop
        // there. Only other codes reach the callback.
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    dismissWaitDialog();
                    if (response != null) {
                        int code = response.optInt("code");
                        if (code == 40606) {
                            showAlertDialog(R.string.test_failed_answer, false);
                        } else if (code == 40607) {
                            showAlertDialog(R.string.test_failed_answer_has_left, false);
                        } else if (code == 40610) {
                            showAlertDialog(R.string.test_failed_select_error, false);
                        } else if (code == 40616) {
                            showAlertDialog(R.string.test_failed_save_error, false);
                        } else if (code == 40618) {
                            showAlertDialog(R.string.test_failed_unsubmit_error, false);
                        } else {
                            if (callback != null) {
                                callback.onResponse(response);
                            }
                        }
                    } else {
                        // A null body shows test_failed_answer here rather than the generic
                        // content failure used by the other fetch methods.
                        showAlertDialog(R.string.test_failed_answer, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    dismissWaitDialog();
                    if (error != null && error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        if (statusCode == 401 || statusCode == 403) {
                            if (mContext != null) {
                                LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
                            }
                            return;
                        }
                    }
                    showAlertDialog(R.string.test_content_fail, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // my_answer=1 and omit=1 are fixed query flags. This path is quiz/learner/exam/answer
        // without the v2 segment used for loading and submitting exams.
        String url = AppConfig.getHost() + "quiz/learner/exam/answer/" + examId + "/?exam_result=" + examResult + "&my_answer=1&omit=1";
        mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
    }

    /**
     * 获取请求调查答案或者未完成数据
     */
    public void obtainSurveyAnswerDatas(OnDataResponse callback, boolean isshowdiaog, String examId, String examResult, boolean isGetAnswer) {
        // isGetAnswer chooses between the learner's stored result, fetched by examResult only, and
        // the survey question list fetched by examId with exam_result as a query.
        dismissWaitDialog();
        if (isshowdiaog)
            showWaitDialog();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    dismissWaitDialog();
                    if (response != null) {
                        if (callback != null) {
                            callback.onResponse(response);
                        }
                    } else {
                        showAlertDialog(R.string.test_content_fail, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    dismissWaitDialog();
                    if (error != null && error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        if (statusCode == 401 || statusCode == 403) {
                            if (mContext != null) {
                                LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
                            }
                            return;
                        }
                    }
                    showAlertDialog(R.string.test_content_fail, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        String url;
        // Example: examResult 34 gives survey/result/my/34/ when true, while examId 7 gives
        // survey/learner/survey/questions/7/?exam_result=34 when false.
        if (isGetAnswer) {
            url = AppConfig.getHost() + "survey/result/my/" + examResult + "/";
        } else {
            url = AppConfig.getHost() + "survey/learner/survey/questions/" + examId + "/?exam_result=" + examResult;
        }
        mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
    }

    /**
     * Stores every argument in a field before preSubmitExamOrSurvey runs, because the
     * confirmation, retry and cache callbacks read those fields later. A second call before those
     * callbacks fire changes what they will send.
     */
    public void submitExamOrSurvey(JSONArray jsonArr, String result, int type, boolean
            isAutoSubmit, boolean isAllDone, boolean containOpenQues) {
        mJsonArr = jsonArr;
        mResult = result;
        mType = type;
        mIsAutoSubmit = isAutoSubmit;
        mIsAllDone = isAllDone;
        mContainOpenQues = containOpenQues;
        preSubmitExamOrSurvey();
    }

    /**
     * Does nothing once the screen is finishing. Auto-submit posts at once; otherwise the user
     * confirms first. For an incomplete survey (type 1) only an information alert appears, with no
     * submit action attached.
     */
    private void preSubmitExamOrSurvey() {
        if (mContext != null && !((Activity) mContext).isFinishing()) {
            if (mIsAutoSubmit) {
                doSubmitExamOrSurvey();
            } else {
                try {
                    if (mIsAllDone) {
                        //真的都做完了
                        AlertHelper.show2BAlert(mContext, R.string.test_all_finished, new MPSAlertInterface.PositiveClickListener() {
                            @Override
                            public void onPositiveClick(Dialog dialog) {
                                dialog.dismiss();
                                doSubmitExamOrSurvey();
                            }
                        });
                    } else
                        // 还没做完
                        if (mType == 0) {
                            // An incomplete exam can still be submitted after confirming, with
                            // custom ok and cancel labels on the prompt.
                            AlertHelper.show2BAlert(mContext, R.string.test_notall_finished, new MPSAlertInterface.PositiveClickListener() {
                                @Override
                                public void onPositiveClick(Dialog dialog) {
                                    dialog.dismiss();
                                    doSubmitExamOrSurvey();
                                }
                            }, R.string.test_notall_finished_ok, R.string.test_notall_finished_cancel);
                        } else if (mType == 1) {
                            AlertHelper.show1BAlert(mContext, R.string.survey_notall_finished);
                        }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * 提交试卷或者调查
     */
    private void doSubmitExamOrSurvey() {
        // Builds the POST body by type. Exams send exam_result and surveys send survey_result, and
        // both send the stored JSONArray under answers.
        dismissWaitDialog();
        showWaitDialog();
        String httpUrl = null;
        Map<String, Object> params = new HashMap<String, Object>();
        if (mType == 0) {
            httpUrl = AppConfig.getHost() + "quiz/v2/learner/exam/answer/";
            params.put("exam_result", mResult);
            params.put("answers", mJsonArr);
        } else if (mType == 1) {
            httpUrl = AppConfig.getHost() + "survey/learner/survey/answers/";
            params.put("survey_result", mResult);
            params.put("answers", mJsonArr);
        }

        // The success listener skips all alerts if the screen is finishing; the wait dialog is
        // dismissed either way.
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {
                mDialog.dismiss();
                if (mContext != null && !((Activity) mContext).isFinishing()) {
                    try {
                        // A null body is handled like a failed submit. Retry re-enters
                        // doSubmitExamOrSurvey with the same fields, and cancel stores the answers
                        // in the cache and then closes the screen.
                        if (object == null) {
                            AlertHelper.show2BAlert(mContext, R.string.exam_submit_fail_message, new MPSAlertInterface.PositiveClickListener() {
                                @Override
                                public void onPositiveClick(Dialog dialog) {
                                    dialog.dismiss();
                                    doSubmitExamOrSurvey();
                                }
                            }, R.string.exam_submit_fail_ok, new MPSAlertInterface.NegativeClickListener() {
                                @Override
                                public void onNegativeClick(Dialog dialog) {
                                    dialog.dismiss();
                                    //缓存已提交数据
                                    addToCache(mJsonArr, mResult, mType);
                                    finishContext();
                                }
                            }, R.string.exam_submit_fail_cancel, R.string.exam_submit_fail_title);
                        } else {
                            // Routes by type, so a non-null body is read with exam rules for type
                            // 0 and survey rules for type 1.
                            if (mType == 0) {
                                handleExamHttpResponse(object);
                            } else if (mType == 1) {
                                handleSurveyHttpResponse(object);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // 401 and 403 go to the token-expired alert. Other failures offer the retry or
        // cache-and-close choice only for exams (type 0), and a survey failure shows no alert from
        // this listener.
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if (mContext != null && !((Activity) mContext).isFinishing()) {
                    try {
                        if (error != null && error.networkResponse != null) {
                            int statusCode = error.networkResponse.statusCode;
                            if (statusCode == 401 || statusCode == 403) {
                                if (mContext != null) {
                                    LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
                                }
                                return;
                            }
                        }
                        if (mType == 0) {//考试处理
                            AlertHelper.show2BAlert(mContext, R.string.exam_submit_fail_message, new MPSAlertInterface.PositiveClickListener() {
                                @Override
                                public void onPositiveClick(Dialog dialog) {
                                    dialog.dismiss();
                                    doSubmitExamOrSurvey();
                                }
                            }, R.string.exam_submit_fail_ok, new MPSAlertInterface.NegativeClickListener() {
                                @Override
                                public void onNegativeClick(Dialog dialog) {
                                    dialog.dismiss();
                                    //缓存已提交数据
                                    addToCache(mJsonArr, mResult, mType);
                                    finishContext();
                                }
                            }, R.string.exam_submit_fail_cancel, R.string.exam_submit_fail_title);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // For an mType other than 0 or 1, httpUrl stays null and params stays empty when this call
        // is made.
        mRequestHelper.getJSONObject4PostWithJsonParam(httpUrl, params, 180000, true, success, error);
    }

    /**
     * Exam http 请求处理
     */
    private void handleExamHttpResponse(JSONObject object) {
        // Code 0 means success, and detail then supplies score, left_spent_time, status and
        // current_is_passed for the messages below.
        if (mContext != null && !((Activity) mContext).isFinishing()) {
            try {
                JSONObject result = object.optJSONObject("detail");
                int code = object.optInt("code");
                // 提交成功处理
                if (code == 0) {
                    // When the running package equals the constant compared here, a fixed
                    // confirmation text replaces all score details.
                    if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
                        String msg = "您已顺利提交,成绩可在记录中查看";
                        showAlertDialog(msg, true);
                    } else {
                        String score = result.optString("score");
                        int left_spend_time = result.optInt("left_spent_time");
                        int statusInt = result.optInt("status");
                        // Auto-submit takes precedence over status: the time-out text is prefixed,
                        // and open questions swap the score for the marking notice.
                        if (mIsAutoSubmit) {
                            if (mContainOpenQues) {
                                String msg = mContext.getString(R.string.exam_time_out) + mContext.getString(R.string.test_result_submit_success_marking);
                                showAlertDialog(msg, true);
                            } else {
                                String msg = mContext.getString(R.string.exam_time_out) + String.format(mContext.getString(R.string.test_result_submit_success_score), score);
                                showAlertDialog(msg, true);
                            }
                        } else if (1 == statusInt) {
                            String msg = mContext.getString(R.string.test_result_submit_success_wait) + mContext.getString(R.string.test_result_submit_success_marking);
                            showAlertDialog(msg, true);
                        } else if (2 == statusInt) {
                            // A pass shows the success text with the score; a failure appends a
                            // remaining-attempts note chosen from left_spent_time.
                            boolean passed = result.optBoolean("current_is_passed");
                            String msg;
                            if (passed) {
                                // 成功
                                msg = mContext.getString(R.string.test_result_submit_success) + String.format(mContext.getString(R.string.test_result_submit_success_score), score);
                            } else {
                                // 失败
                                if (255 == left_spend_time) {
                                    // 255 appends the no-limit text and zero or below appends the
                                    // out-of-chances text. Any other value is formatted into
                                    // test_result_left_spend_time; for example, 2 fills that
                                    // string with 2.
                                    msg = mContext.getString(R.string.test_result_submit_success_fail) + String.format(mContext.getString(R.string.test_result_submit_success_score), score) + mContext.getString(R.string.test_left_spend_time_no_limited);
                                } else if (left_spend_time <= 0) {
                                    msg = mContext.getString(R.string.test_result_submit_success_fail) + String.format(mContext.getString(R.string.test_result_submit_success_score), score) + mContext.getString(R.string.task_exam_worn);
                                } else {
                                    msg = mContext.getString(R.string.test_result_submit_success_fail) + String.format(mContext.getString(R.string.test_result_submit_success_score), score) + String.format(mContext.getString(R.string.test_result_left_spend_time), left_spend_time);
                                }
                            }
                            // Success alerts pass clearCache true, so confirming removes this
                            // result's cached answers before the screen closes.
                            showAlertDialog(msg, true);
                        }
                    }
                } else if (40615 == code) { // 重复提交
                    // The known rejection codes below show a single-button alert that leaves the
                    // cache untouched and closes the screen when pressed.
                    showAlertDialog(R.string.test_submit_repeat_error, false);
                } else if (40610 == code) { // 没有选中答案
                    showAlertDialog(R.string.test_failed_select_error, false);
                } else if (40611 == code) { // 该练习已经通过
                    showAlertDialog(R.string.test_failed_has_passed, false);
                } else if (40605 == code) { // 机会用完了
                    showAlertDialog(R.string.task_exam_worn, false);
                } else if (40617 == code) { // 答案数量超限
                    showAlertDialog(R.string.test_failed_answer_limit, false);
                } else {// 提交失败
                    // Any unrecognised code offers the same retry or cache-and-close choice as a
                    // network failure.
                    AlertHelper.show2BAlert(mContext, R.string.exam_submit_fail_message, new MPSAlertInterface.PositiveClickListener() {
                        @Override
                        public void onPositiveClick(Dialog dialog) {
                            dialog.dismiss();
                            doSubmitExamOrSurvey();
                        }
                    }, R.string.exam_submit_fail_ok, new MPSAlertInterface.NegativeClickListener() {
                        @Override
                        public void onNegativeClick(Dialog dialog) {
                            dialog.dismiss();
                            addToCache(mJsonArr, mResult, mType);
                            finishContext();
                        }
                    }, R.string.exam_submit_fail_cancel, R.string.exam_submit_fail_title);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Survey http 请求处理
     */
    private void handleSurveyHttpResponse(JSONObject object) {
        // Success depends only on detail being exactly "Success"; the code field is not read for
        // surveys.
        String result = object.optString("detail");
        if ("Success".equals(result)) {
            //提交成功
            showAlertDialog(R.string.survey_result_submit_success, true);
        } else {
            //提交失败
            showAlertDialog(R.string.survey_result_submit_faild, false);
        }
    }

    /**
     * Does nothing without a context or dialog, and prints instead of rethrowing if show fails;
     * dismissWaitDialog works the same way.
     */
    private void showWaitDialog() {
        if (mContext != null) {
            try {
                if (mDialog != null) {
                    mDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void dismissWaitDialog() {
        if (mContext != null) {
            try {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops the countdown and finishes the activity only when the context is an
     * MPSExamAndSurveyPager. The finally block clears the singleton in every case, so the next
     * getInstance builds a new instance.
     */
    public void finishContext() {
        try {
            if (mContext != null) {
                if (mContext instanceof MPSExamAndSurveyPager) {
                    ((MPSExamAndSurveyPager) mContext).stopCountDown();
                    ((MPSExamAndSurveyPager) mContext).finish();
                    // With the context gone, later alerts, dialog helpers and cache calls on this
                    // instance return early.
                    mContext = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mInstance = null;
        }
    }

    /**
     * message may be a string resource id or a String, and both are passed through to
     * AlertHelper.show1BAlert. Pressing the button always leads to finishContext, whether or not
     * the cache is cleared.
     */
    private void showAlertDialog(Object message, final boolean clearCache) {
        if (mContext != null && !((Activity) mContext).isFinishing()) {
            try {
                AlertHelper.show1BAlert(mContext, message, new MPSAlertInterface.PositiveClickListener() {
                    @Override
                    public void onPositiveClick(Dialog dialog) {
                        dialog.dismiss();
                        // 清理已提交数据: before finishContext, which drops mContext that the
                        // cache needs.
                        if (clearCache) {
                            deleteCacheByResultId(mResult);
                        }
                        finishContext();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Read-modify-write of one cache entry under EXAM_SURVEY_CACHE_KEY. It loads or creates the
     * entity, appends a JSON string holding the answers, result_id, save_time in milliseconds and
     * type, then writes the entity back.
     */
    public void addToCache(JSONArray jsonArr, String result, int type) {
        if (mContext != null) {
            try {
                ACache cache = ACache.get(mContext);
                ExamOrSurveyCacheEntity entity = (ExamOrSurveyCacheEntity) cache.getAsObject(Constants.EXAM_SURVEY_CACHE_KEY);
                if (entity == null) {
                    entity = new ExamOrSurveyCacheEntity();
                }
                JSONObject object = new JSONObject();
                object.put("json_data", jsonArr);
                object.put("result_id", result);
                object.put("save_time", System.currentTimeMillis());
                object.put("type", type);
                entity.addCacheObject(object.toString());
                if (entity != null) {
                    cache.put(Constants.EXAM_SURVEY_CACHE_KEY, entity);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Counterpart to addToCache. It removes entries for the result id through the cached entity
     * and writes the entity back, and writes nothing when no entity is cached.
     */
    public void deleteCacheByResultId(String result) {
        if (mContext != null) {
            try {
                ACache cache = ACache.get(mContext);
                ExamOrSurveyCacheEntity entity = (ExamOrSurveyCacheEntity) cache.getAsObject(Constants.EXAM_SURVEY_CACHE_KEY);
                if (entity != null) {
                    entity.deleteObjectFromResultId(result);
                    if (entity != null) {
                        cache.put(Constants.EXAM_SURVEY_CACHE_KEY, entity);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives the full response body for the fetch methods, after the method's own code checks
     * have passed.
     */
    public interface OnDataResponse {
        public void onResponse(JSONObject object);
    }

}
