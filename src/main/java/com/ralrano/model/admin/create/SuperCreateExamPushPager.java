/*
 * Collects the publish settings for an exam, or for a survey through the subclass's overrides, and
 * posts them as a task. onCreate reads the questions into mQuestions once. After that, every
 * setting change re-evaluates isSubmitButtonEnable to enable or disable the publish button. The
 * recipients are in exactly one of three states, chosen by whichever of setSendToConditions or
 * setSendToMembers ran last: conditions, select-all, or a member list. Publishing runs
 * BuildParamsTask to build the parameter map and then publish to send it. The result leads to a
 * success dialog or to a failure dialog that can resend the same map.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.model.admin.history.SuperHistoryTaskFragment;
import com.ralrano.model.autotask.SuperCreateSelectWindow3;
import com.ralrano.model.autotask.SuperUserConditionsFilterPager;
import com.ralrano.modules.SuperMemberEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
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
 * 考试发布设置: publishes an exam's questions as a task. The questions come in the extra
 * "review_root_data", shaped like the exam paper review response ({"detail": {"name", settings,
 * "questions": [{"type", "title", "candidate": [{"text", "is_correct"}]}]}}), either from
 * SuperRecordReviewPager (re-publish, "from_review_pager" true) or from SuperCreateExamPager. The
 * page sets title, recipients, category, deadline and reward score, then posts to
 * notification/task/quick-publish[-auto]/ with content {"type": "exam", "name", "questions"} plus
 * the exam settings the source exam had.
 * <p>
 * SuperCreateSurveyPushPager is the same page for a survey: it overrides the parts that differ
 * (title, root data, question shape and content type).
 */
public class SuperCreateExamPushPager extends BaseActivity implements View.OnClickListener {

    public static final String TAG = SuperCreateExamPushPager.class.getSimpleName();
    /**
     * The limit is measured in the weighted units of calculateLength. For example, 65 ASCII
     * characters weigh 32.5, which floors to 32 and still fits, while a 66th character pushes the
     * weight to 33.
     */
    private final int MAX_TITLE_COUNT = 32;

    private static final int REQUEST_SEND_TO_MEMBERS = 1;
    private static final int REQUEST_TYPE = 2;
    private static final int REQUEST_CONDITIONS = 9;
    /**
     * The recipient-type picker answers under this code, and setSendToType then opens either the
     * member page or the conditions page.
     */
    private static final int REQUEST_SEND_TO_WINDOW = 16;

    /** 页面view */
    private TextView mTitleLeftBtn;
    private TextView mTitleCenterTitle;
    private TextView mTitleCountTip;
    private EditText mTitleEdit;
    private TextView mQuestionCountText;
    private RelativeLayout mSendToBtn;
    private RelativeLayout mTypeBtn;
    private RelativeLayout mDeadlineBtn;
    private TextView mGeiScore;
    private RelativeLayout mScoreLayout;
    private TextView mSendToText;
    private TextView mTypeText;
    private TextView mDeadlineText;
    private Button mConfirmPushBtn;

    /** 日期选择Dialog */
    private MPSCustom2BDialog mDatePickDialog;
    private CalendarPickerView mDatePickView;
    /** 等待Dialog */
    private MPSWaitDialog mWaitDialog;

    /** 考试题目 */
    private JSONArray mQuestions = new JSONArray();
    /** 原考试的设置 (re-publish only) */
    private JSONObject mExamSettings = new JSONObject();
    /**
     * Only these keys are copied from the source exam's detail into mExamSettings, and from there
     * into the published content.
     */
    private static final String[] EXAM_SETTING_KEYS = {
            "max_times", "show_answer", "time_limit", "passmark", "fullmark", "is_controled" };
    /** 是否从题目预览页进入 */
    private boolean mFromReviewPager;

    /** 消息类型的JSONObject */
    private JSONObject mTypeJsonObj;
    /** 发送给xx人 */
    private List<SuperMemberEntity> mMembers = new ArrayList<SuperMemberEntity>();
    /**
     * The label starts as the hint. setSendToMembers replaces it with the member and group count
     * text, or with the hint again when nobody is chosen.
     */
    private String mDefaultMemberTxt;

    /** 节点条件 */
    private boolean mIsMeberConditions;
    /**
     * These are used only while mIsMeberConditions is true. BuildParamsTask parses mAutoTaskJson
     * into "auto_search_conditions".
     */
    private String mAutoTaskJson;
    private String mDescription;

    /** 全站推送 */
    private boolean mIsSelectAllMode;
    /**
     * With select-all on, an empty filter means every member and is sent as "send_to_all". A
     * non-empty filter is parsed and sent as "user_search".
     */
    private String mSelectAllFilterParams;

    /** 赠送智慧方块数 */
    private int mScore = -1;
    /**
     * A new dialog is created on each score click. The field lets the callback dismiss the dialog
     * it belongs to.
     */
    private SuperCreateChoseScoreDialog mScoreDialog;

    /** 网络请求类 */
    private VolleyRequestHelper mRequestHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_super_create_push_pager);
        // This flag decides whether a successful publish sets RESULT_OK for the caller.
        mFromReviewPager = getIntent().getBooleanExtra("from_review_pager", false);
        initViews();
        // initRootData must run after initViews, because it writes into the title field, the count
        // views and the publish button.
        initRootData(getIntent().getStringExtra("review_root_data"));
    }

    /**
     * 初始化页面view
     */
    private void initViews() {
        mDefaultMemberTxt = getString(ralrano.core.R.string.survey_sendto_hint);
        mWaitDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, false, null);
        // Tagged with the TAG of the page actually shown (this class or the survey subclass).
        mRequestHelper = AppConfig.getRequestHelper(getClass().getSimpleName());

        mTitleLeftBtn = (TextView) findViewById(R.id.titlebar_left_btn);
        mTitleCenterTitle = (TextView) findViewById(R.id.titlebar_center_title);
        mTitleCountTip = (TextView) findViewById(R.id.create_title_tip);
        mTitleEdit = (EditText) findViewById(R.id.create_title_edit);
        mQuestionCountText = (TextView) findViewById(R.id.create_question_count);
        mSendToBtn = (RelativeLayout) findViewById(R.id.create_sendto_btn);
        mTypeBtn = (RelativeLayout) findViewById(R.id.create_type_btn);
        mDeadlineBtn = (RelativeLayout) findViewById(R.id.create_deadline_btn);
        mSendToText = (TextView) findViewById(R.id.create_sendto);
        mTypeText = (TextView) findViewById(R.id.create_type);
        mDeadlineText = (TextView) findViewById(R.id.create_deadline);
        mConfirmPushBtn = (Button) findViewById(R.id.create_push_btn);
        mGeiScore = (TextView) findViewById(R.id.create_gei_setting_tv);
        mScoreLayout = (RelativeLayout) findViewById(R.id.create_gei_pick);

        mTitleCenterTitle.setText(getPushTitleId());
        mTitleLeftBtn.setOnClickListener(this);
        mSendToBtn.setOnClickListener(this);
        mTypeBtn.setOnClickListener(this);
        mDeadlineBtn.setOnClickListener(this);
        mScoreLayout.setOnClickListener(this);
        mConfirmPushBtn.setOnClickListener(this);

        mTitleEdit.addTextChangedListener(mTitleTextWatcher);
        mSendToText.setText(mDefaultMemberTxt);
        mTypeText.setText(ralrano.core.R.string.super_other);

        // The default deadline is seven days from now, shown and sent as yyyy-MM-dd.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        // The product is 604,800,000 ms, which is seven days. The date is formatted in the
        // device's default time zone.
        mDeadlineText.setText(df.format(System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 7));
    }

    /** 标题栏文字 */
    protected int getPushTitleId() {
        return ralrano.core.R.string.super_exam_push_title;
    }

    /** 任务类型名称, shown before the "title empty" tip */
    protected int getTaskNameId() {
        return ralrano.core.R.string.task_title_bar_exams;
    }

    /**
     * Fills the title and the question count from the extra "review_root_data".
     */
    private void initRootData(String rootData) {
        // A parse error is logged, and the page still opens with an empty title and whatever
        // questions were read before the failure.
        try {
            if (!GeneralTools.isEmpty(rootData)) {
                String name = readRootData(new JSONObject(rootData));
                // For a JSON null name, optString returns the text "null", so that literal is
                // rejected along with an empty name.
                if (!GeneralTools.isEmpty(name) && !"null".equals(name)) {
                    mTitleEdit.setText(name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The caret is placed at the end of whatever title is now in the field, or at 0 when the
        // field is empty.
        mTitleEdit.setSelection(mTitleEdit.length());
        calculateLeftCount();
        mQuestionCountText.setText(String.format(
                getString(ralrano.core.R.string.super_exam_survey_question_count), mQuestions.length()));
        // mScore is still -1 at this point, so the publish button always starts disabled.
        mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
    }

    /**
     * Reads the exam settings and questions and returns the exam name (null if there is none).
     * Only question types 1 (single) and 2 (multi) are kept, the same filter
     * SuperRecordReviewPager applies.
     */
    protected String readRootData(JSONObject root) throws Exception {
        JSONObject detail = root.optJSONObject("detail");
        // When there is no "detail", no questions or settings are read and the title stays empty.
        if (detail == null) {
            return null;
        }
        // A limit of 2 keeps questions of type 1 and 2 under the "type" key.
        readQuestions(detail.optJSONArray("questions"), "type", 2);
        // A re-published exam keeps the settings of the exam it came from.
        for (String key : EXAM_SETTING_KEYS) {
            if (detail.has(key)) {
                // get copies the raw value, so each setting reaches the content with its original
                // JSON type.
                mExamSettings.put(key, detail.get(key));
            }
        }
        // optString returns an empty string when there is no name.
        return detail.optString("name");
    }

    /**
     * Adds the questions whose type (under typeKey) is 1 to maxType, through buildQuestion.
     */
    protected void readQuestions(JSONArray quesArr, String typeKey, int maxType) throws Exception {
        if (quesArr != null) {
            for (int i = 0; i < quesArr.length(); i++) {
                JSONObject ques = quesArr.optJSONObject(i);
                // An entry that is not an object counts as type 0 and is skipped. For example,
                // types [1, 3, 2] keep the first and third entries.
                int type = ques != null ? ques.optInt(typeKey) : 0;
                if (type >= 1 && type <= maxType) {
                    mQuestions.put(buildQuestion(ques));
                }
            }
        }
    }

    /**
     * Keeps only what a new exam needs: type, title and each candidate's text and correctness.
     */
    protected JSONObject buildQuestion(JSONObject ques) throws Exception {
        JSONObject question = new JSONObject();
        // Only type and title are kept from the question itself, and every other field of the
        // source question is dropped.
        question.put("type", ques.optInt("type"));
        question.put("title", ques.optString("title"));
        JSONArray candidates = new JSONArray();
        JSONArray baseCandidates = ques.optJSONArray("candidate");
        if (baseCandidates != null) {
            for (int i = 0; i < baseCandidates.length(); i++) {
                JSONObject baseCandidate = baseCandidates.optJSONObject(i);
                if (baseCandidate != null) {
                    JSONObject candidate = new JSONObject();
                    candidate.put("text", baseCandidate.optString("text"));
                    // A missing "is_correct" is stored as false.
                    candidate.put("is_correct", baseCandidate.optBoolean("is_correct"));
                    candidates.put(candidate);
                }
            }
        }
        question.put("candidate", candidates);
        return question;
    }

    /**
     * The start of the published content: the source exam's settings and the type; the name and
     * the questions follow.
     */
    protected JSONObject newContent() throws Exception {
        // The settings are copied through toString, so the type, name and questions put into the
        // content never reach mExamSettings.
        JSONObject contentObj = new JSONObject(mExamSettings.toString());
        contentObj.put("type", "exam");
        return contentObj;
    }

    /**
     * 计算字符数: ASCII counts half, any other char one, floored.
     */
    private long calculateLength(CharSequence c) {
        double len = 0;
        for (int i = 0; i < c.length(); i++) {
            int tmp = (int) c.charAt(i);
            // Characters 1 to 126 count half, and every other char value counts one, including
            // each half of a surrogate pair. For example, "ab中" weighs 0.5 + 0.5 + 1 = 2.
            if (tmp > 0 && tmp < 127) {
                len += 0.5;
            } else {
                len++;
            }
        }
        return (long) Math.floor(len);
    }

    /**
     * 计算剩余可输入字数并显示
     */
    private void calculateLeftCount() {
        // For example, the title "abc" weighs floor(1.5) = 1, so the tip shows 31.
        mTitleCountTip.setText(String.valueOf(MAX_TITLE_COUNT - calculateLength(mTitleEdit.getText().toString())));
    }

    /**
     * 判断推送按钮是否可用: a title, a chosen score, a target and at least one question.
     */
    private boolean isSubmitButtonEnable() {
        // length() counts raw characters, so a title made only of spaces passes this check; the
        // publish click then refuses it after trimming. mScore stays -1 until a score is picked in
        // the dialog.
        return mTitleEdit.length() != 0 &&
                mScore != -1 &&
                mQuestions.length() > 0 &&
                (mIsMeberConditions || mIsSelectAllMode || (mMembers != null && mMembers.size() != 0));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The keyboard is hidden whenever the page leaves the foreground, for example when a
        // picker or another page opens.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mTitleEdit.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    @Override
    public void onClick(View view) {
        if (GKUtils.isFastDoubleClick() || isFinishing()) {
            return;
        }

        if (view == mTitleLeftBtn) {// 返回上一页
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);

        } else if (view == mSendToBtn) {// 发送给xx人
            Intent intent = new Intent(this, SuperCreateSelectWindow3.class);
            startActivityForResult(intent, REQUEST_SEND_TO_WINDOW);

        } else if (view == mScoreLayout) {// 赠送智慧方块数
            // The callback stores the score and closes the dialog. Scores 0 to 3 get a label, and
            // any other value is still stored but leaves the label unchanged.
            mScoreDialog = new SuperCreateChoseScoreDialog(this, new SuperCreateChoseScoreDialog.OnChoseScoreDialog() {
                @Override
                public void callBack(int score) {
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

        } else if (view == mTypeBtn) {// 消息类型
            Intent intent = new Intent(this, SuperCreateAddTypePager.class);
            // The current category id is passed as "selected_id" only after one has been chosen.
            if (mTypeJsonObj != null) {
                intent.putExtra("selected_id", mTypeJsonObj.optString("id"));
            }
            startActivityForResult(intent, REQUEST_TYPE);
            overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);

        } else if (view == mDeadlineBtn) {// 截止日期
            // The calendar is inflated inside an AsyncTask while the wait dialog is showing.
            new ShowDatePickerDialogThread().execute();

        } else if (view == mConfirmPushBtn) {// 发布
            // This check trims the title first, so a whitespace-only title is refused with a toast
            // that names the task type.
            if (GeneralTools.isEmpty(mTitleEdit.getText().toString().trim())) {
                GeneralTools.showToast(this,
                        getString(getTaskNameId()) + getString(ralrano.core.R.string.super_title_empty));
            } else {
                new BuildParamsTask().execute();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Null data ends handling here for every request, including a picker that was closed
        // without an answer.
        if (data == null) {
            return;
        }
        try {
            if (requestCode == REQUEST_SEND_TO_WINDOW) {
                // SuperCreateSelectWindow3: 0 members, 1 conditions, 2 cancel.
                setSendToType(data.getIntExtra("index", 2));
            } else if (requestCode == REQUEST_SEND_TO_MEMBERS && resultCode == Activity.RESULT_OK) {
                List<SuperMemberEntity> members = data.getParcelableArrayListExtra("selected_members");
                setSendToMembers(data.getBooleanExtra("is_select_all_mode", false),
                        data.getIntExtra("select_all_mode_count", 0),
                        data.getStringExtra("select_all_mode_filter"), members);
            } else if (requestCode == REQUEST_TYPE && resultCode == Activity.RESULT_OK) {
                String json = data.getStringExtra("json_obj");
                if (!GeneralTools.isEmpty(json)) {
                    setTypeValue(new JSONObject(json));
                }
            } else if (requestCode == REQUEST_CONDITIONS && resultCode == Activity.RESULT_OK) {
                setSendToConditions(data.getStringExtra("auto_task"), data.getStringExtra("description"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 选择推送对象
     *
     * @param type 0：打开成员选择页；1：打开条件筛选页
     */
    private void setSendToType(int type) {
        // Types other than 0 and 1 open nothing, which is how the default 2 behaves as a cancel.
        if (type == 0) {// 成员选择
            Intent intent = new Intent(this, SuperCreateAddMemberPager.class);
            intent.putExtra(SuperCreateAddMemberPager.IS_PUSHTASK_FEATURE, true);
            // Select-all is restored on the member page only when it meant every member, not a
            // filtered set.
            intent.putExtra(SuperCreateAddMemberPager.IS_SELECT_ALL_MODE,
                    mIsSelectAllMode && GeneralTools.isEmpty(mSelectAllFilterParams));
            // The cast holds because mMembers is never reassigned after its initializer creates an
            // ArrayList.
            intent.putParcelableArrayListExtra(SuperCreateAddMemberPager.HAS_SELECT_MEMBERS, (ArrayList<SuperMemberEntity>) mMembers);
            startActivityForResult(intent, REQUEST_SEND_TO_MEMBERS);
            overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);

        } else if (type == 1) {// 条件筛选
            Intent intent = new Intent(this, SuperUserConditionsFilterPager.class);
            startActivityForResult(intent, REQUEST_CONDITIONS);
            overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
        }
    }

    /**
     * 条件筛选完成回调
     */
    private void setSendToConditions(String json, String description) {
        mAutoTaskJson = json;
        mDescription = description;
        // Choosing conditions switches BuildParamsTask to its "auto" branch and publish to the
        // quick-publish-auto endpoint. The member and select-all fields keep their values but are
        // ignored while this flag is set.
        mIsMeberConditions = true;
        mSendToText.setTextColor(Color.parseColor("#313131"));
        mSendToText.setText(getString(ralrano.core.R.string.super_auto_task_is_condition));
        mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
    }

    /**
     * 设置发送给xx人: with select-all, allCount is the starting member count and picked members
     * add to it.
     */
    private void setSendToMembers(boolean selectAll, int allCount, String filterParams,
                                  List<SuperMemberEntity> members) {
        // A member choice replaces any earlier condition choice and the earlier member list.
        mIsMeberConditions = false;
        mIsSelectAllMode = selectAll;
        mSelectAllFilterParams = filterParams;
        mMembers.clear();
        if (members != null && members.size() > 0) {
            mMembers.addAll(members);
        }

        // For example, select-all with a filter and allCount 10, plus two users and one group,
        // shows 12 members and 1 group.
        int memberCount = selectAll ? allCount : 0;
        int groupCount = 0;
        for (SuperMemberEntity member : mMembers) {
            if (member.getMemberType() == 0) {
                memberCount++;
            } else if (member.getMemberType() == 1) {
                groupCount++;
            }
        }
        mSendToText.setTextColor(Color.parseColor("#313131"));
        // An unfiltered select-all shows the all-members label and skips the count text, leaving
        // mDefaultMemberTxt as it was.
        if (mIsSelectAllMode && GeneralTools.isEmpty(mSelectAllFilterParams)) {
            mSendToText.setText(ralrano.core.R.string.super_all_members);
        } else {
            if (memberCount != 0 && groupCount != 0) {
                mDefaultMemberTxt = memberCount + getString(ralrano.core.R.string.super_course_one_member) + "," +
                        groupCount + getString(ralrano.core.R.string.super_course_one_group);
            } else if (memberCount != 0) {
                mDefaultMemberTxt = memberCount + getString(ralrano.core.R.string.super_course_one_member);
            } else if (groupCount != 0) {
                mDefaultMemberTxt = groupCount + getString(ralrano.core.R.string.super_course_one_group);
            } else {
                // With nobody chosen the hint comes back, and the button stays disabled unless
                // select-all is on.
                mDefaultMemberTxt = getString(ralrano.core.R.string.survey_sendto_hint);
            }
            mSendToText.setText(mDefaultMemberTxt);
        }
        mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
    }

    /**
     * 设置消息类型
     */
    private void setTypeValue(JSONObject jsonobj) {
        // A null object keeps the previous category. The button state is re-checked either way,
        // although the category is not one of its conditions.
        if (jsonobj != null) {
            mTypeJsonObj = jsonobj;
            mTypeText.setText(mTypeJsonObj.optString("name"));
        }
        mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
    }

    /**
     * 发布考试/问卷
     */
    private void publish(final Map<String, Object> params) {
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mWaitDialog.dismiss();
                // A null response only dismisses the wait dialog and shows nothing else.
                if (response != null) {
                    // Any non-zero code offers the retry dialog with the same params.
                    if (response.optInt("code") == 0) {
                        showDialogWhenPublishSuccessed();
                    } else {
                        showDialogWhenPublishFailed(params);
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mWaitDialog.dismiss();
                // When there is no network response, as with a timeout, the retry dialog is shown.
                if (error != null && error.networkResponse != null) {
                    int code = error.networkResponse.statusCode;
                    // 401/403: token expired; 400: plain failure without retry; else retry.
                    if (code == 401 || code == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(SuperCreateExamPushPager.this);
                        return;
                    } else if (code == 400) {
                        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(SuperCreateExamPushPager.this);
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

        String requestUrl;
        // 是否使用智能筛选
        if (mIsMeberConditions) {
            requestUrl = AppConfig.getHostV3() + "notification/task/quick-publish-auto/";
        } else {
            requestUrl = AppConfig.getHostV3() + "notification/task/quick-publish/";
        }
        // The timeout is 180,000 ms, which is three minutes.
        mRequestHelper.getJSONObject4PostWithJsonParam(requestUrl, params, 180000, true,
                successListener, errorListener);
    }

    /**
     * 发布失败Dialog: retry sends the same params again.
     */
    private void showDialogWhenPublishFailed(final Map<String, Object> params) {
        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
        builder.setTitle(ralrano.core.R.string.dialog_general_title);
        builder.setMessage(ralrano.core.R.string.plantask_publish_failed);
        builder.setOnPositiveClickListener(ralrano.core.R.string.plantask_publish_again, new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
                // The wait dialog is shown again before the resend because both response listeners
                // dismiss it.
                mWaitDialog.show();
                publish(params);
            }
        });
        builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
        builder.create().show();
    }

    /**
     * 发布成功Dialog: refreshes the record list and closes; a page opened from the exam (survey) editor
     * gets RESULT_OK so the editor closes too.
     */
    private void showDialogWhenPublishSuccessed() {
        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(this);
        builder.setTitle(ralrano.core.R.string.dialog_general_title);
        builder.setMessage(ralrano.core.R.string.plantask_publish_success);
        builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dlg) {
                dlg.dismiss();

                // 更新任务列表中数据
                OnTaskRefreshListener listener = (OnTaskRefreshListener) SuperHistoryTaskFragment.listeners.getListener();
                if (listener != null) {
                    listener.onTaskRefresh();
                }

                if (!mFromReviewPager) {
                    setResult(Activity.RESULT_OK);
                }
                finish();
                overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
            }
        });
        builder.create().show();
    }

    /**
     * 构建发布请求参数: the recipients take the same three shapes as the other create pages
     * ("auto", "send_to_all", or "user_search" with groups/users).
     */
    class BuildParamsTask extends AsyncTask<Void, Void, Map<String, Object>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The wait dialog stays up through building and sending, until one of publish's
            // listeners dismisses it.
            mWaitDialog.show();
        }

        @Override
        protected Map<String, Object> doInBackground(Void... params) {
            // Any exception is logged, and the map built so far is still passed to publish.
            Map<String, Object> params2 = new HashMap<String, Object>();
            try {
                String name = mTitleEdit.getText().toString().trim();
                params2.put("name", name);
                // The chosen date is sent with the time fixed to the last second of that day.
                params2.put("expired_time", mDeadlineText.getText().toString().trim() + " 23:59:59");
                if (mTypeJsonObj != null) {
                    params2.put("category", mTypeJsonObj.optInt("id"));
                }
                // mScore cannot be -1 here, because this task starts only from the publish button.
                // That button is enabled only after a score is picked, and nothing sets mScore
                // back to -1.
                params2.put("reward_points_level", mScore);

                if (!mIsMeberConditions) {
                    if (mIsSelectAllMode && GeneralTools.isEmpty(mSelectAllFilterParams)) {
                        params2.put("send_to_all", true);
                    } else {
                        if (GeneralTools.isEmpty(mSelectAllFilterParams)) {
                            // A member list without a filter still sends an empty "user_search"
                            // object alongside "groups" and "users".
                            params2.put("user_search", new JSONObject());
                        } else {
                            params2.put("user_search", new JSONObject(mSelectAllFilterParams));
                        }
                        JSONArray groups = new JSONArray();
                        JSONArray users = new JSONArray();
                        for (SuperMemberEntity entity : mMembers) {
                            // Each entry's stored JSON is parsed: groups contribute their "id"
                            // field and users their "user" field. Entries with any other member
                            // type are left out.
                            JSONObject obj = new JSONObject(entity.getMemberJson());
                            if (entity.getMemberType() == 1) {
                                groups.put(obj.optInt("id"));
                            } else if (entity.getMemberType() == 0) {
                                users.put(obj.optInt("user"));
                            }
                        }
                        if (groups.length() > 0) {
                            params2.put("groups", groups);
                        }
                        if (users.length() > 0) {
                            params2.put("users", users);
                        }
                    }
                } else {
                    JSONObject autoObj = new JSONObject();
                    autoObj.put("auto_search_conditions", new JSONObject(mAutoTaskJson));
                    autoObj.put("description", mDescription);
                    autoObj.put("is_change_conditions", false);
                    params2.put("auto", autoObj);
                }

                // newContent is the hook that differs per page. In the exam version it starts from
                // the copied settings and adds the exam type.
                JSONObject contentObj = newContent();
                contentObj.put("name", name);
                contentObj.put("questions", mQuestions);
                params2.put("content", contentObj);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return params2;
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            super.onPostExecute(result);
            publish(result);
        }
    }

    /**
     * 显示时间选择 Dialog: today through one year ahead.
     */
    class ShowDatePickerDialogThread extends AsyncTask<Void, Boolean, Boolean> {

        @Override
        protected void onPreExecute() {
            mWaitDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The selectable range runs from today to the same date one year ahead, with today
            // preselected.
            Calendar nextYear = Calendar.getInstance();
            nextYear.add(Calendar.YEAR, 1);
            mDatePickView = (CalendarPickerView) getLayoutInflater().inflate(R.layout.calendar_picker_dialog, null, false);
            mDatePickView.init(new Date(), nextYear.getTime()).withSelectedDate(new Date());
            return mDatePickView != null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                MPSCustom2BDialog.Builder builder = new MPSCustom2BDialog.Builder(SuperCreateExamPushPager.this);
                builder.setTitle(ralrano.core.R.string.plantask_set_deadline);
                builder.setCustomView(mDatePickView);
                builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_finish, new MPSAlertInterface.PositiveClickListener() {
                    @Override
                    public void onPositiveClick(Dialog dialog) {
                        dialog.dismiss();
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                        mDeadlineText.setText(df.format(mDatePickView.getSelectedDate().getTime()));
                        mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
                    }
                });
                builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
                mDatePickDialog = builder.create();
                mDatePickDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // fixDialogDimens runs only once the dialog is on screen. After show
                        // returns, the custom view's height is set from calendar_max_height.
                        mDatePickView.fixDialogDimens();
                    }
                });
                mDatePickDialog.show();
                int height = getResources().getDimensionPixelSize(ralrano.core.R.dimen.calendar_max_height);
                mDatePickDialog.setCustomViewHeight(height);
            }
            // The wait dialog is dismissed whether or not the picker was built.
            mWaitDialog.dismiss();
        }
    }

    /**
     * title 字数限制: trims before the caret until the weighted length fits.
     */
    private TextWatcher mTitleTextWatcher = new TextWatcher() {
        private int editStart;
        private int editEnd;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            editStart = mTitleEdit.getSelectionStart();
            editEnd = mTitleEdit.getSelectionEnd();
            // The watcher removes itself before changing s, so its own deletions do not re-enter
            // afterTextChanged, and it is added back afterwards.
            mTitleEdit.removeTextChangedListener(mTitleTextWatcher);
            // Each pass deletes the character before the caret. For example, 32 Chinese characters
            // plus a 33rd typed at the end weigh 33, one pass deletes the new character, the
            // weight drops to 32 and the loop stops.
            while (calculateLength(s.toString()) > MAX_TITLE_COUNT && editStart > 0) {
                s.delete(editStart - 1, editEnd);
                editStart--;
                editEnd--;
            }
            // getSelectionStart returns -1 when there is no selection, and in that case the caret
            // is left where it is.
            if (editStart >= 0) {
                mTitleEdit.setSelection(editStart);
            }
            mTitleEdit.addTextChangedListener(mTitleTextWatcher);
            calculateLeftCount();
            mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
        }
    };
}
