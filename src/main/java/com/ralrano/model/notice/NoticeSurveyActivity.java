/*
 * Shows one survey question from a notice passed in as a JSON intent extra, and PUTs the user's
 * answer to the server's notice-result endpoint. The answer is either a single choice among radio
 * buttons (type 1) or free text (type 2). onCreate runs initUI first to bind views and listeners,
 * then parses the extras and calls initData to build the widgets for the question type. The submit
 * handler reads the shared fields type, selectOrder, noticeReuslt and the answer text. On success
 * it records the task and notice ids in MPSMainPager's shared set and closes with RESULT_OK, while
 * a text watcher keeps the free-text answer within a weighted length limit.
 */
package com.ralrano.model.notice;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.modules.NoticeEntityNew;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.services.NetStateService;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;
import com.google.gson.Gson;

import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.Trace;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NoticeSurveyActivity extends BaseActivity {

    public static final String TAG = NoticeSurveyActivity.class.getSimpleName();
    /**
     * Obtained from AppConfig under TAG in initUI; cancelling the wait dialog calls cancelRequest
     * on it, so it must exist before the dialog is created.
     */
    private VolleyRequestHelper mRequestHelper;
    /**
     * Shown just before each PUT and dismissed in both the success and the error callback.
     */
    private MPSWaitDialog mDialog;
    
    private ImageView mBackBtn;           // 返回按钮
    private TextView surveyQuestion;      // 问卷调查的问题
    private TextView surveySubmit;       // 提交按钮
    private RadioGroup radioGroup;      // 选择题选项的组
    private EditText surveyAnswer;      // 填空题的答案
    private TextView mInputCountTip;    // 输入字数提示
    
    private String mNoticeId;//通知id
    private String mTaskId;//任务id
    private String mJsonString;//评论实体
    private NoticeEntityNew noticeEntity = null;
    /**
     * When non-empty, this id becomes the last path segment of the request URL; when empty or
     * absent, the bare endpoint is used.
     */
    private String noticeReuslt;//评论id
    /**
     * Candidates from the entity; their order values double as RadioButton view ids.
     */
    private List<NoticeEntityNew.FeedBack> list = null;//选项集合
    /**
     * 1 means single choice and 2 means free text; any other value gets no widgets from initData
     * and makes the submit button do nothing.
     */
    private int type = 0;//选择类型
    private String question = "";//问题
    /**
     * Sent as the "choice" parameter; it stays 0 until the radio listener matches a checked id.
     */
    private int selectOrder;//选中的单选按钮
    
    /**
     * Limit in weighted units from calculateLength, not in chars: 280 ASCII characters or 140
     * non-ASCII characters.
     */
    private final int MAX_COUNT = 140; // 最大输入字数
    
    /**
     * 计算输入内容的长度
     */
    private long calculateLength(CharSequence c) {
        // Characters with codes 1 to 126 count half and all others count one, then the sum is
        // floored. For example "ab中" gives 0.5+0.5+1 = 2, and "abc" gives 1.5, floored to 1.
        double len = 0;
        for (int i = 0; i < c.length(); i++) {
            int tmp = (int) c.charAt(i);
            if (tmp > 0 && tmp < 127) {
                len += 0.5;
            } else {
                len++;
            }
        }
        return (long) Math.floor(len);
    }
    
    private void calculateLeftCount() {
        
        // Remaining units, shown as a string; 10 Chinese characters typed gives 140 - 10 = "130".
        mInputCountTip.setText(MAX_COUNT - calculateInputCount() + "");
    }
    
    private long calculateInputCount() {
        
        // Measures the current answer field with the weighted rule, so it needs initUI to have
        // bound surveyAnswer.
        return calculateLength(surveyAnswer.getText().toString());
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_survey);
        
        // Must come before reading the extras, because initData and the else branch below both use
        // views bound in initUI.
        this.initUI();
        
        mJsonString = getIntent().getStringExtra("notice_entity");
        Gson gson = new Gson();
        // A missing extra gives a null string, which Gson turns into a null entity and so into the
        // else branch.
        noticeEntity = gson.fromJson(mJsonString, NoticeEntityNew.class);
        noticeReuslt = getIntent().getStringExtra("notice_result");
        mNoticeId = getIntent().getStringExtra("notice_id");
        mTaskId = getIntent().getStringExtra("notice_task_id");
        if (noticeEntity != null) {
            type = noticeEntity.getQuestion_type();
            question = noticeEntity.getFeedback_question();
            list = noticeEntity.getFeedback_candidates();
            Trace.e("dev", "the type == " + type);
            this.initData();
        } else {
            // Without an entity, both answer widgets are hidden and type stays 0, so submitting
            // sends nothing.
            radioGroup.setVisibility(View.GONE);
            surveyAnswer.setVisibility(View.GONE);
            mInputCountTip.setVisibility(View.GONE);
        }
        
    }
    
    protected void initUI() {
        
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // The dialog is cancellable; cancelling aborts the pending request instead of leaving its
        // callbacks to arrive later.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    
                    @Override
                    public void onCancel() {
                        
                        mRequestHelper.cancelRequest();
                    }
                });
        mBackBtn = (ImageView) findViewById(R.id.title_back_btn);
        surveyQuestion = (TextView) findViewById(R.id.survey_question_tv);
        surveySubmit = (TextView) findViewById(R.id.survey_submit_tv);
        radioGroup = (RadioGroup) findViewById(R.id.survey_radiogroup_rg);
        surveyAnswer = (EditText) findViewById(R.id.survey_answer_et);
        mInputCountTip = (TextView) findViewById(R.id.survey_answer_count_tip);
        
        surveyAnswer.addTextChangedListener(mTextWatcher);
        surveyAnswer.setSelection(surveyAnswer.length());
        // Sets the tip once at start: 140 for an empty field, since the watcher only fires on
        // later edits.
        calculateLeftCount();

        mBackBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // Ignores rapid repeated taps so finish is not called twice.
                if (!GKUtils.isFastDoubleClick()) {
                    finish();
                }
            }
        });
        
        //选择创建回调函数
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // initData gave each button its candidate's order as view id, so the checked id is
                // looked up among the orders. If nothing matches, for example -1 when the group is
                // cleared, selectOrder keeps its previous value.
                for (int i = 0; i < list.size(); i++) {
                    if (checkedId == list.get(i).getOrder()) {
                        selectOrder = list.get(i).getOrder();
                        break;
                    }
                }

            }
        });
        
        //提交按钮点击事件
        surveySubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // 快速点击拦截
                if (!GKUtils.isFastDoubleClick()) {
                    // When offline, only a toast is shown and no request or dialog starts.
                    if (!NetStateService.getState()) {
                        Toast.makeText(NoticeSurveyActivity.this,
                                ralrano.core.R.string.common_network_disable,
                                Toast.LENGTH_SHORT).show();
                    } else {

                        
                        // Choice branch: no validation is needed, because initData pre-checks the
                        // first candidate.
                        if (type  == 1) {
                            mDialog.show();
                            Map<String, Object> params = new HashMap<String, Object>();
                            // The order is sent as a string, so order 2 becomes "2".
                            params.put("choice", selectOrder + "");
                            
                            Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

                                @Override
                                public void onResponse(JSONObject response) {
                                    
                                    mDialog.dismiss();
                                    // Only a non-null body counts as success; a null body shows
                                    // the failure toast and keeps the screen open for another try.
                                    if (null != response) {
                                        GeneralTools.showToast(NoticeSurveyActivity.this,
                                                ralrano.core.R.string.act_notice_comment_success);

                                        // The key is the two ids joined as text, so task "12" and
                                        // notice "34" give "1234"; MPSMainPager keeps it in a
                                        // shared static set.
                                        MPSMainPager.mHasSubmitCommentNoticeIds.add(mTaskId + mNoticeId);

                                        Intent intent = new Intent();
                                        // RESULT_OK tells the launching screen that the answer was
                                        // stored.
                                        NoticeSurveyActivity.this.setResult(RESULT_OK, intent);
                                        finish();
                                    } else {
                                        GeneralTools.showToast(NoticeSurveyActivity.this,
                                                ralrano.core.R.string.act_notice_comment_failed);
                                    }
                                }
                            };
                            
                            Response.ErrorListener error = new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    
                                    mDialog.dismiss();
                                    // Only errors with an HTTP response are checked for status;
                                    // timeouts and connection failures fall through to the generic
                                    // failure toast.
                                    if ((error != null)
                                            && (error.networkResponse != null)) {
                                        int statusCode = error.networkResponse.statusCode;
                                        // 401 or 403 shows the token-expired alert, and the return
                                        // skips the failure toast so the user sees one message.
                                        if ((statusCode == 401)
                                                || (statusCode == 403)) {
                                            LogicUtils.getInstance()
                                                    .showAlertAfterTokenExpired(NoticeSurveyActivity.this);
                                            return;
                                        }
                                    }

                                    GeneralTools.showToast(NoticeSurveyActivity.this,
                                            ralrano.core.R.string.act_notice_comment_failed);
                                }
                            };
                            
                            // 执行请求.
                            String reqUrl;
                            // An empty result id posts to ".../survey/notice/noticeresult/"; id 57
                            // gives ".../survey/notice/noticeresult/57/", with the trailing slash
                            // kept.
                            if (TextUtils.isEmpty(noticeReuslt)) {
                                reqUrl = AppConfig.getHost() + "survey/notice/noticeresult/";
                            } else {
                                reqUrl = AppConfig.getHost() + "survey/notice/noticeresult/" + noticeReuslt + "/";
                            }

                            mRequestHelper.getJSONObject4Put(reqUrl, params,
                                    180000,
                                    true, success, error);
                        
                        } else if (type  == 2) {

                            // Free-text branch: an empty answer gets a prompt toast, and no dialog
                            // or request is started.
                            if (TextUtils.isEmpty(surveyAnswer.getText())) {
                                Toast.makeText(NoticeSurveyActivity.this,
                                        ralrano.core.R.string.submit_input_tips,
                                        Toast.LENGTH_SHORT).show();
                            } else {

                                mDialog.show();
                                Map<String, Object> params = new HashMap<String, Object>();
                                // Appending "" turns the Editable into a plain String before it
                                // goes into the params.
                                params.put("answer", surveyAnswer.getText()
                                        + "");
                                
                                // Same success handling as the choice branch: record the key,
                                // return RESULT_OK and finish.
                                Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

                                    @Override
                                    public void onResponse(JSONObject response) {
                                        
                                        mDialog.dismiss();
                                        if (null != response) {
                                            GeneralTools.showToast(NoticeSurveyActivity.this,
                                                    ralrano.core.R.string.act_notice_comment_success);

                                            MPSMainPager.mHasSubmitCommentNoticeIds.add(mTaskId + mNoticeId);
                                            Intent intent = new Intent();
                                            NoticeSurveyActivity.this.setResult(RESULT_OK, intent);
                                            finish();
                                        } else {
                                            GeneralTools.showToast(NoticeSurveyActivity.this,
                                                    ralrano.core.R.string.act_notice_comment_failed);
                                        }
                                    }
                                };
                                
                                // Same error handling as the choice branch, with the auth alert
                                // for 401 and 403 and the toast otherwise.
                                Response.ErrorListener error = new Response.ErrorListener() {

                                    @Override
                                    public void onErrorResponse(VolleyError error) {

                                        mDialog.dismiss();
                                        if ((error != null)
                                                && (error.networkResponse != null)) {
                                            int statusCode = error.networkResponse.statusCode;
                                            if ((statusCode == 401)
                                                    || (statusCode == 403)) {
                                                LogicUtils.getInstance()
                                                        .showAlertAfterTokenExpired(NoticeSurveyActivity.this);
                                                return;
                                            }
                                        }

                                        GeneralTools.showToast(NoticeSurveyActivity.this,
                                                ralrano.core.R.string.act_notice_comment_failed);
                                    }
                                };
                                
                                // 执行请求.
                                String reqUrl;
                                // Same URL rule as the choice branch, driven by noticeReuslt.
                                if (TextUtils.isEmpty(noticeReuslt)) {
                                    reqUrl = AppConfig.getHost() + "survey/notice/noticeresult/";
                                } else {
                                    reqUrl = AppConfig.getHost() + "survey/notice/noticeresult/" + noticeReuslt + "/";
                                }
                                
                                mRequestHelper.getJSONObject4Put(reqUrl, params,
                                        180000,
                                        true, success, error);
                            }
                        }
                    }
                }
            }
        });

    }
    
    protected void initData() {

        // Only the widgets for the current type are made visible, so the user never sees both
        // answer forms.
        if (type  == 1) {
            
            radioGroup.setVisibility(View.VISIBLE);
            surveyAnswer.setVisibility(View.GONE);
            mInputCountTip.setVisibility(View.GONE);
            
            surveyQuestion.setText(question);
            
            // A null or empty candidate list leaves the group with no buttons, so submitting would
            // send the default selectOrder.
            if (list != null && list.size() > 0) {
                
                for (int i = 0; i < list.size(); i++) {
                    
                    RadioButton rb = new RadioButton(this);
                    rb.setText(list.get(i).getContent());
                    rb.setTextColor(0xFF000000);
                    // The id ties the button to onCheckedChanged's lookup; two candidates with the
                    // same order would share one id.
                    rb.setId(list.get(i).getOrder());
                    // The first candidate is pre-checked so a choice exists even if the user taps
                    // submit at once.
                    if (i == 0) {
                        rb.setChecked(true);
                    }
                    radioGroup.addView(rb);
                }
            }
            
        } else if (type  == 2) {
            
            radioGroup.setVisibility(View.GONE);
            surveyAnswer.setVisibility(View.VISIBLE);
            // The count tip is shown only with the text field, because only free text has a limit.
            mInputCountTip.setVisibility(View.VISIBLE);
            
            surveyQuestion.setText(question);
        }
    }
    
    private TextWatcher mTextWatcher = new TextWatcher() {

        private int editStart;
        private int editEnd;

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {};
        
        public void onTextChanged(CharSequence s, int start, int before, int count) {};
        
        public void afterTextChanged(Editable s) {

            // The caret is captured before trimming so deletions happen just before it and the
            // caret can be put back.
            editStart = surveyAnswer.getSelectionStart();
            editEnd = surveyAnswer.getSelectionEnd();
            // Removing the watcher stops each delete below from calling afterTextChanged again.
            surveyAnswer.removeTextChangedListener(mTextWatcher);
            
            // Deletes one character before the caret per pass until the weighted length fits.
            // Example: 139 Chinese characters with "中文" typed at the end makes 141 units with the
            // caret at 141; one pass deletes position 140, leaving 140 units with the caret at
            // 140.
            while (calculateLength(s.toString()) > MAX_COUNT) {
                
                s.delete(editStart - 1, editEnd);
                editStart--;
                editEnd--;
            }
            // Puts the caret back at its shifted position, reattaches the watcher, then refreshes
            // the remaining count.
            surveyAnswer.setSelection(editStart);
            surveyAnswer.addTextChangedListener(mTextWatcher);
            calculateLeftCount();
        }
    };
    
    
    
    @Override
    public void onBackPressed() {
        // Closes without calling setResult, so the caller gets the default RESULT_CANCELED and the
        // notice is not recorded as answered.
        this.finish();
    }
    

}
