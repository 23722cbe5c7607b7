/*
 * Shows the detail page of one sign-up task and lets the learner apply for it or withdraw the
 * application. initUI reads the ids from the launching Intent, binds the views and calls initData.
 * initData GETs the task record into allData and posts INIT_DATA to the handler. The handler fills
 * the texts and picks the button state from the task status and the learner's apply code. The
 * attend and withdraw buttons each ask for confirmation and then POST to the same learner
 * endpoint; the two requests differ only in apply_type (50 to apply, 20 to withdraw). After a
 * successful POST, and on every nonzero result code, refreshTaskList tells the home and task-list
 * screens to reload; for audited tasks formatInfos and initInfosViews draw one colored bar per
 * audit level.
 */
package com.ralrano.model.applysystem;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.OnSingleTaskChangedListener;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.model.home.MPSHomeSearchPager;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.R;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class TaskAttendPager extends BaseActivity {
    /**
     * Used as the key when obtaining the request helper in initUI.
     */
    public static final String TAG = TaskAttendPager.class.getSimpleName();

    private TextView courseTitle;
    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;
    private ImageButton back;
    private Button attendBtn;
    private TextView attendNum;
    private TextView taskStartTime;
    private TextView taskEndTime;
    private TextView attendDescription;
    private TextView attendStatus;
    private Context context;
    /**
     * Raw JSON of the task returned by initData; null until the first GET succeeds, which is why
     * attendTask checks it before reading is_audit.
     */
    private JSONObject allData;
    private String task_id;
    private String mTaskRootId;
    /**
     * Sign-up system id from the Intent; used in the GET path and, parsed as an int, in both POST
     * bodies.
     */
    private String apply_id;
    /**
     * The learner's apply code from the last loaded record, compared with the APPLY_ constants
     * below; initInfosViews reads it, so it must be assigned before that call.
     */
    private int baseApply;
    /**
     * Number of audit levels taken from auditor_level; initInfosViews pads with gray bars until
     * this many bars exist.
     */
    private int auditLevel;
    /**
     * Maps 0, 1, 2… to the string of a level followed by its apply_status, filled by formatInfos
     * in array order.
     */
    private HashMap<Object, Object> mLevelInfos;
    /**
     * Container for the bar and spacer pairs; it is made visible only by the handler branches that
     * also call initInfosViews.
     */
    private LinearLayout mLevelInfosView;

    private Button withDraw;

    /**
     * Task status codes read from the status field: not yet open, open, ended. Any other value
     * leaves the button as the layout defines it.
     */
    private static final int STATUS_NOT_BEGIN = 20; // 未开始

    private static final int STATUS_HAS_BEGON = 30; // 进行中
    private static final int STATUS_HAS_END = 40; // 已结束
    /**
     * Apply codes compared both with the record's apply field and with each level's apply_status.
     * Rejected1 is shown with the capacity message, Rejected2 with the audit-rejection message.
     */
    private static final int APPLY_CAN_APPLAY = 0;
    private static final int APPLY_BE_REJECTED1 = 1;
    private static final int APPLY_REVIEW = 100;
    private static final int APPLY_REVIEW2 = 200;
    private static final int APPLY_BE_REJECTED2 = 10;
    private static final int APPLY_HAS_WITHDRAW = 20;
    private static final int APPLY_HAS_SINGED = 300;

    private static final int APPLY_STATUS_REVIEWING = 100; // 审核中
    private static final int APPLY_STATUS_REVIEWING2 = 200; // 审核中
    private static final int APPLY_STATUS_REJECTED = 10; // 申请被拒绝
    private static final int APPLY_STATUS_SUCCESS = 300; // 申请通过

    /**
     * The only message the handler acts on; it is sent once the GET response is stored in allData.
     */
    private static final int INIT_DATA = 0; // 数据初始化

    /**
     * Read from the task_is_fire extra; selects which task-list listener call refreshTaskList
     * makes.
     */
    private boolean mIsFireTask; // 推送任务标识

    /**
     * Created while the activity is constructed, so it runs on that thread's looper. INIT_DATA is
     * handled after initData's callback returns, and every view update for a loaded record happens
     * here.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case INIT_DATA:
                // Any exception while rendering is only printed, which can leave the views partly
                // filled.
                try {
                    // For audited tasks the per-level records are collected now. The bars are
                    // drawn only in the branches that call initInfosViews, which run after
                    // baseApply is set below.
                    boolean isAudit = allData.optBoolean("is_audit");
                    if (isAudit) {
                        auditLevel = allData.optInt("auditor_level");
                        formatInfos(allData);
                    }
                    courseTitle.setText(allData.optString("name"));
                    taskStartTime.setText(allData.optString("begin_time"));
                    taskEndTime.setText(allData.optString("end_time"));
                    // Shown as current/max; for example, 3 applicants out of 20 gives "3/20".
                    attendNum.setText(allData.optString("current_apply_user") + "/" + allData.optString("max_user"));
                    attendDescription.setText(allData.optString("comments"));

                    // Kept in a field because initInfosViews reads it.
                    baseApply = allData.optInt("apply");

                    // status selects the outer branch (not open, ended, open); baseApply then
                    // selects the inner one.
                    int status = allData.optInt("status");

                    // Before the task opens nobody can apply or withdraw, whatever baseApply
                    // holds, and no level bars are drawn.
                    if (STATUS_NOT_BEGIN == status) {// 不能报名
                        attendBtn.setText(R.string.task_attend_havnt_begin);
                        attendBtn.setPadding(0, 0, 0, 0);
                        attendBtn.setClickable(false);
                        withDraw.setVisibility(View.GONE);  // 不能撤销报名
                        attendBtn.setBackgroundResource(com.galnotec.phone.lenovo.los.R.drawable.sign_finish);
                    } else if (STATUS_HAS_END == status) { // 课程已经结束
                        withDraw.setVisibility(View.GONE); // 不能撤销报名
                        // Passed, under-review and rejected states still draw the level bars when
                        // audited; the withdrawn and never-applied states draw none.
                        if (APPLY_HAS_SINGED == baseApply) { // 已经通过报名申请
                            attendBtn.setText(R.string.task_attend_wana_signed); // 已报名
                            attendBtn.setClickable(false);
                            attendBtn.setBackgroundResource(com.galnotec.phone.lenovo.los.R.drawable.signed_bg);
                            if (isAudit) {
                                mLevelInfosView.setVisibility(View.VISIBLE);
                                initInfosViews(mLevelInfos);
                            }
                        } else if (APPLY_HAS_WITHDRAW == baseApply) {
                            attendBtn.setText(R.string.task_attend_has_withdrawed);   
                            attendBtn.setBackgroundResource(com.galnotec.phone.lenovo.los.R.drawable.sign_finish);
                            attendStatus.setText(R.string.task_attend_has_withdrawed);
                            attendBtn.setClickable(false);
                            attendBtn.setPadding(0, 0, 0, 0);
                        } else if (APPLY_REVIEW == baseApply || APPLY_REVIEW2 == baseApply) {
                            attendBtn.setText(R.string.task_attend_review);   
                            attendBtn.setPadding(0, 0, 0, 0);
                            attendBtn.setBackgroundResource(com.galnotec.phone.lenovo.los.R.drawable.sign_finish);
                            attendBtn.setClickable(false);
                            withDraw.setVisibility(View.GONE);
                            attendStatus.setText(R.string.task_attend_review);
                            if (isAudit) {
                                mLevelInfosView.setVisibility(View.VISIBLE);
                                initInfosViews(mLevelInfos);
                            }
                        } else if (APPLY_BE_REJECTED1 == baseApply) {
                            attendBtn.setText(R.string.task_attend_rejected);   
                            attendBtn.setBackgroundResource(com.galnotec.phone.lenovo.los.R.drawable.sign_finish);
                            attendBtn.setClickable(false);
                            attendBtn.setPadding(0, 0, 0, 0);
                            attendStatus.setText(R.string.task_attend_over_num);
                            if (isAudit) {
                                mLevelInfosView.setVisibility(View.VISIBLE);
                                initInfosViews(mLevelInfos);
                            }
                        } else if (APPLY_BE_REJECTED2 == baseApply) {
                            attendBtn.setText(R.string.task_attend_rejected);   
                            attendBtn.setBackgroundResource(com.galnotec.phone.lenovo.los.R.drawable.sign_finish);
                            attendBtn.setClickable(false);
                            attendBtn.setPadding(0, 0, 0, 0);
                            attendStatus.setText(R.string.task_attend_review_reject);
                            if (isAudit) {
                                mLevelInfosView.setVisibility(View.VISIBLE);
                                initInfosViews(mLevelInfos);
                            }
                        } else {
                            attendBtn.setText(R.string.task_attend_havnt_finish);  // 未进行
                            attendStatus.setText(R.string.task_attend_havnt_signed);
                            attendBtn.setBackgroundResource(com.galnotec.phone.lenovo.los.R.drawable.sign_finish);
                            attendBtn.setClickable(false);
                            attendBtn.setPadding(0, 0, 0, 0);
                            withDraw.setVisibility(View.GONE);
                        }
                    } else if (STATUS_HAS_BEGON == status) {
                        if (APPLY_HAS_SINGED == baseApply) {
                            attendBtn.setText(R.string.task_attend_wana_signed); // 已报名
                            attendBtn.setClickable(false);
                            attendBtn.setBackgroundResource(com.galnotec.phone.lenovo.los.R.drawable.signed_bg);
                            withDraw.setVisibility(View.VISIBLE); // can be withdrawn while the sign-up is open
                            if (isAudit) {
                                mLevelInfosView.setVisibility(View.VISIBLE);
                                initInfosViews(mLevelInfos);
                            }
                        } else if (APPLY_HAS_WITHDRAW == baseApply) {
                            attendBtn.setText(R.string.task_attend_has_withdrawed);   
                            attendBtn.setBackgroundResource(com.galnotec.phone.lenovo.los.R.drawable.sign_finish);
                            attendBtn.setClickable(false);
                            withDraw.setVisibility(View.GONE);
                            attendBtn.setPadding(0, 0, 0, 0);
                            
                        } else if (APPLY_CAN_APPLAY == baseApply) { // 能报名
                            attendBtn.setText(R.string.task_attend_wanna_sign); // 报名
                            attendBtn.setClickable(true);
                            attendBtn.setBackgroundResource(com.galnotec.phone.lenovo.los.R.drawable.wanna_sing_bg);
                        } else if (APPLY_REVIEW == baseApply || APPLY_REVIEW2 == baseApply) {
                            attendBtn.setText(R.string.task_attend_review);
                            attendBtn.setPadding(0, 0, 0, 0);
                            attendBtn.setBackgroundResource(com.galnotec.phone.lenovo.los.R.drawable.sign_finish);
                            attendBtn.setClickable(false);
                            withDraw.setVisibility(View.GONE);
                            attendStatus.setText(R.string.task_attend_review);
                            if (isAudit) {
                                mLevelInfosView.setVisibility(View.VISIBLE);
                                initInfosViews(mLevelInfos);
                            }
                        } else if (APPLY_BE_REJECTED2 == baseApply) {
                            attendBtn.setText(R.string.task_attend_rejected);   
                            attendBtn.setBackgroundResource(com.galnotec.phone.lenovo.los.R.drawable.sign_finish);
                            attendBtn.setClickable(false);
                            attendBtn.setPadding(0, 0, 0, 0);
                            withDraw.setVisibility(View.GONE);
                            attendStatus.setText(R.string.task_attend_review_reject);
                            if (isAudit) {
                                mLevelInfosView.setVisibility(View.VISIBLE);
                                initInfosViews(mLevelInfos);
                            }
                        } else if (APPLY_BE_REJECTED1 == baseApply) {
                            attendBtn.setText(R.string.task_attend_rejected);   
                            attendBtn.setBackgroundResource(com.galnotec.phone.lenovo.los.R.drawable.sign_finish);
                            attendBtn.setClickable(false);
                            attendBtn.setPadding(0, 0, 0, 0);
                            attendStatus.setText(R.string.task_attend_over_num);

                            if (isAudit) {
                                mLevelInfosView.setVisibility(View.VISIBLE);
                                initInfosViews(mLevelInfos);
                            }
                            withDraw.setVisibility(View.GONE);
                        } else {
                            attendBtn.setText(R.string.task_attend_havnt_finish);
                            attendBtn.setBackgroundResource(com.galnotec.phone.lenovo.los.R.drawable.sign_finish);
                            attendBtn.setClickable(false);
                            withDraw.setVisibility(View.GONE);
                            attendBtn.setPadding(0, 0, 0, 0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    };


    /**
     * The layout must be set before initUI, because initUI looks up every view by id and then
     * starts the request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.galnotec.phone.lenovo.los.R.layout.activity_task_attend);
        initUI();
    }

    /**
     * Collects apply_level_infos into mLevelInfos as the level joined with apply_status; for
     * example, level "2" with status 100 gives "2100". A missing or empty array adds nothing, and
     * the map is appended to, not cleared.
     */
    protected void formatInfos(JSONObject allData) {
        JSONArray levelInfosArray = allData.optJSONArray("apply_level_infos");
        int j = 0;
        if (levelInfosArray != null && levelInfosArray.length() > 0) {
            for (int i = 0; i < levelInfosArray.length(); i ++) {
                JSONObject levelInfosObject = levelInfosArray.optJSONObject(i);
                String level = levelInfosObject.optString("level");
                int status = levelInfosObject.optInt("apply_status");
                // The duplicate check is on the joined string, so the same level with a different
                // status is kept as a separate entry. When an entry is skipped, j does not
                // advance, so keys stay 0..n-1 with no gaps, which is what initInfosViews' get(i)
                // loop relies on.
                if (!mLevelInfos.containsValue(level + status)) {
                    mLevelInfos.put(j, level + status);
                    j++;
                }

            }
        }
    }

    /**
     * Appends one colored bar plus one 15x15 white spacer per stored level, then gray bars for
     * unrecorded levels until auditLevel bars exist. Example: auditLevel 3 with entries "1300" and
     * "2100" gives green (height 7), orange (height 10), then one gray padding bar. Nothing is
     * removed from the container first, so each call adds more views.
     */
    protected void initInfosViews(HashMap<Object, Object> mLevelInfos) {
        if (mLevelInfos != null) {
            boolean ifHasRed = false;
            for (int i = 0; i < mLevelInfos.size(); i ++) {
                String value = "" + mLevelInfos.get(i);
                try {
                    // Drops exactly the first character (the level), so the status parses
                    // correctly only for one-character levels: "2100" yields 100. A value that
                    // fails to parse skips that level's bar through the catch below.
                    int status = Integer.parseInt(value.substring(1, value.length()));
                    TextView textView = new TextView(context);
                    TextView line = new TextView(context);;
                    line.setWidth(15);
                    line.setHeight(15);
                    line.setBackgroundColor(Color.WHITE);
                    // Bar height marks the state: under review 10, rejected and passed 7, anything
                    // else 5. Every bar is 35 wide.
                    if (APPLY_REVIEW2 == status || APPLY_REVIEW == status) { //审核中
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(35, 10);  
                        textView.setLayoutParams(lp);  
                        textView.setBackgroundResource(com.galnotec.phone.lenovo.los.R.color.orange_default);
                    } else if (APPLY_BE_REJECTED2 == status) { // 审核失败
                        // Records that a rejection is already drawn, so the padding loop does not
                        // add a second red bar.
                        ifHasRed = true;
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(35, 7);  
                        textView.setLayoutParams(lp);  
                        textView.setBackgroundResource(com.galnotec.phone.lenovo.los.R.color.red);
                    } else if (APPLY_HAS_SINGED == status) {  // 审核通过
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(35, 7);  
                        textView.setLayoutParams(lp);  
                        textView.setBackgroundResource(com.galnotec.phone.lenovo.los.R.color.green_guy);
                    } else if ((i == mLevelInfos.size()) && baseApply == APPLY_BE_REJECTED2) { // 最后一个 返回
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(35, 7);  
                        textView.setLayoutParams(lp);  
                        textView.setBackgroundResource(com.galnotec.phone.lenovo.los.R.color.red);
                    } else {
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(35, 5);  
                        textView.setLayoutParams(lp);  
                        textView.setBackgroundResource(com.galnotec.phone.lenovo.los.R.color.gray);
                    }
                    // Bar and spacer are added as a pair, which puts a white gap between
                    // neighbouring bars.
                    mLevelInfosView.addView(textView);
                    mLevelInfosView.addView(line);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Adds one bar per level that has no record yet. It runs zero times when auditLevel is
            // not larger than the record count; for example, auditLevel 3 with one record adds two
            // bars.
            for (int j = 0; j < auditLevel - mLevelInfos.size(); j ++) {
                TextView textView = new TextView(context);
                TextView line = new TextView(context);;
                line.setWidth(15);
                line.setHeight(15);
                line.setBackgroundColor(Color.WHITE);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(35, 7);  
                textView.setLayoutParams(lp);  
                // When the application was rejected but no stored level is red, the first
                // unrecorded level is painted red to show where the application stopped. For
                // example, record "1300" with baseApply 10 and auditLevel 3 gives green, red,
                // gray.
                if (j == 0 && baseApply == APPLY_BE_REJECTED2) {
                    if (!ifHasRed) {
                        textView.setBackgroundResource(com.galnotec.phone.lenovo.los.R.color.red);
                    } else {
                        textView.setBackgroundResource(com.galnotec.phone.lenovo.los.R.color.gray);
                    }
                } else {
                    textView.setBackgroundResource(com.galnotec.phone.lenovo.los.R.color.gray);
                }

                mLevelInfosView.addView(textView);
                mLevelInfosView.addView(line);
            }
        }

    }

    /**
     * context is assigned first because the dialogs and the bar views use it. getExtras() is used
     * without a null check, so the launching Intent must carry the extras. initData runs last,
     * after every listener is attached.
     */
    private void initUI() {
        context = this;

        mRequestHelper = AppConfig.getRequestHelper(TAG);

        /*****************请稍候***************/
        mDialog = new MPSWaitDialog(this, R.string.aq_wait_msg, false, null);
        // Created before initData, so formatInfos always has a map to fill.
        mLevelInfos = new HashMap<Object, Object>();

        Bundle bundle = getIntent().getExtras();
        // task_id and apply_system_id must be decimal integer strings, because both POSTs pass
        // them to Integer.parseInt.
        task_id = bundle.getString("task_id");
        mTaskRootId = bundle.getString("task_root_id");
        apply_id = bundle.getString("apply_system_id");
        mIsFireTask = bundle.getBoolean("task_is_fire");

        courseTitle = (TextView)findViewById(com.galnotec.phone.lenovo.los.R.id.course_title);
        attendBtn = (Button)findViewById(com.galnotec.phone.lenovo.los.R.id.attend_btn);
        attendNum = (TextView)findViewById(com.galnotec.phone.lenovo.los.R.id.attend_num);
        taskStartTime = (TextView)findViewById(com.galnotec.phone.lenovo.los.R.id.task_start_time);
        taskEndTime = (TextView)findViewById(com.galnotec.phone.lenovo.los.R.id.task_end_time);
        attendDescription = (TextView)findViewById(com.galnotec.phone.lenovo.los.R.id.attent_description); 
        mLevelInfosView = (LinearLayout)findViewById(com.galnotec.phone.lenovo.los.R.id.level_infos_ll);

        // Apply flow: a confirmation dialog whose positive button alone calls attendTask. Taps
        // that GKUtils reports as a fast double click are ignored.
        attendBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!GKUtils.isFastDoubleClick()) {
                    MPSAlert2BDialog.Builder builder1 = new MPSAlert2BDialog.Builder(
                            context);
                    builder1.setTitle(R.string.alert_title1);
                    builder1.setMessage(R.string.task_attend_joined_worn);
                    builder1.setOnPositiveClickListener(R.string.alert_forward,
                            new MPSAlertInterface.PositiveClickListener() {
                        @Override
                        public void onPositiveClick(Dialog dialog) {
                            dialog.dismiss();
                            attendTask();
                        }
                    });
                    builder1.setOnNegativeClickListener(R.string.alert_no1,
                            new MPSAlertInterface.NegativeClickListener() {

                        @Override
                        public void onNegativeClick(Dialog dialog) {
                            dialog.dismiss();
                        }
                    });
                    builder1.create().show();
                }
            }
        });

        back = (ImageButton)findViewById(com.galnotec.phone.lenovo.los.R.id.btn_back);
        // Closes the screen without any request; repeated taps are filtered the same way.
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!GKUtils.isFastDoubleClick()) {
                    finish();
                }
            }
        });

        attendStatus = (TextView)findViewById(com.galnotec.phone.lenovo.los.R.id.attend_status);

        // 撤销报名按钮
        withDraw = (Button)findViewById(com.galnotec.phone.lenovo.los.R.id.cancel_task);
        // Mirrors the attend flow: confirm first, then withDrawAttend.
        withDraw.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!GKUtils.isFastDoubleClick()) {
                    int messageR = R.string.task_attend_withdraw_worn;
                    int positiveTitleR = R.string.alert_forward;
                    int negativeTitleR = R.string.alert_no1;
                    MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(context);
                    builder.setTitle(R.string.alert_title1);
                    builder.setMessage(messageR);
                    builder.setOnPositiveClickListener(positiveTitleR,
                            new MPSAlertInterface.PositiveClickListener() {
                        @Override
                        public void onPositiveClick(Dialog dialog) {
                            dialog.dismiss();
                            withDrawAttend();
                        }
                    });
                    builder.setOnNegativeClickListener(negativeTitleR,
                            new MPSAlertInterface.NegativeClickListener() {
                        @Override
                        public void onNegativeClick(Dialog dialog) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        });

        initData();
    }

    /**
     * 撤销报名
     */
    protected void withDrawAttend() {
        // Dismissing a still-visible wait dialog before showing it again keeps a single instance
        // on screen across overlapping requests.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog.show();
        // 请求参数
        Map<String, Object> params = new HashMap<String, Object>();
        // apply_type 20 marks a withdrawal; attendTask sends 50 with the same two ids.
        // Integer.parseInt throws NumberFormatException here if either id is missing or not
        // numeric, before any request is sent.
        params.put("apply_system", Integer.parseInt(apply_id));  //报名系统ID
        params.put("usertask", Integer.parseInt(task_id));      //任务id
        params.put("apply_type", 20);

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                // A null response only shows a failure toast; a nonzero code is passed to
                // ErroCode.
                if (response != null) {
                    int code = response.optInt("code");
                    // On code 0, other screens are refreshed and this screen takes the same
                    // withdrawn look the handler uses for APPLY_HAS_WITHDRAW, without reloading
                    // the record.
                    if (code == 0)  {
                        refreshTaskList();
                        attendBtn.setText(R.string.task_attend_has_withdrawed);
                        withDraw.setVisibility(View.GONE);
                        attendBtn.setClickable(false);
                        attendBtn.setPadding(0, 0, 0, 0);
                        attendBtn.setBackgroundResource(com.galnotec.phone.lenovo.los.R.drawable.sign_finish);
                        attendStatus.setText(R.string.task_attend_has_withdrawed);
                        Toast.makeText(TaskAttendPager.this, R.string.task_attend_withdraw_success, Toast.LENGTH_SHORT).show();
                    } else {
                        ErroCode(code);
                    }
                } else {
                    Toast.makeText(TaskAttendPager.this, R.string.task_attend_withdraw_failed, Toast.LENGTH_SHORT).show();
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                // Only 401 and 403 produce feedback, the token-expired alert; other network errors
                // just close the wait dialog.
                if (error!=null && error.networkResponse!=null){
                    int statusCode =error.networkResponse.statusCode;
                    if(statusCode == 401 || statusCode ==403){
                        LogicUtils.getInstance().showAlertAfterTokenExpired(TaskAttendPager.this);
                    }
                }
            }
        };

        // Apply and withdraw both post to this path; the GET in initData uses a different path
        // that includes apply_id.
        String url = AppConfig.getHost() + "survey/applysystem/learner/";
        //请求接口
        mRequestHelper.getJSONObject4PostWithJsonParam(url,params, 180000, true, success ,error);
    }

    /**
     * 更新任务列表
     */
    protected void refreshTaskList() {
        // The home search screen is refreshed whenever it has registered a listener; the cast
        // requires that listener to implement OnTaskRefreshListener.
        OnTaskRefreshListener homeListener = (OnTaskRefreshListener) MPSHomeSearchPager.listeners.getListener();
        if (homeListener!=null) {
            homeListener.onTaskRefresh();
        }
        // The task list is notified only when a root task id was passed in. A pushed task gets
        // onSingleTaskConfigChanged with fixed arguments; other tasks get the plain single-task
        // reload.
        if(!GeneralTools.isEmpty(mTaskRootId)) {
            OnSingleTaskChangedListener listener = (OnSingleTaskChangedListener) MPSTaskFragment.listeners.getListener();
            if(listener != null) {
                if(mIsFireTask) { // 推送任务
                    listener.onSingleTaskConfigChanged(false, false, 100, mTaskRootId);
                } else { // 使用普通的刷新方式
                    listener.onSingleTaskChanged(mTaskRootId);
                }
            }
        }
    }
    /**
     * 报名课程
     */
    protected void attendTask() {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog.show();
        // 请求参数
        Map<String, Object> params = new HashMap<String, Object>();
        // apply_type 50 requests sign-up; otherwise the body matches withDrawAttend's.
        params.put("apply_system", Integer.parseInt(apply_id));  //报名系统ID
        params.put("usertask", Integer.parseInt(task_id));      //任务id
        params.put("apply_type", 50);
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                if (response != null) {
                    int code = response.optInt("code");
                    if (code == 0)  {
                        refreshTaskList();
                        // is_audit from the loaded record decides the new look: audited tasks now
                        // wait for review, others are signed up at once. If allData is still null,
                        // the non-audit look is used.
                        boolean isAudit = false;
                        if (allData!=null) {
                            isAudit = allData.optBoolean("is_audit");
                        }
                        if (isAudit) {
                            attendBtn.setText(R.string.task_attend_review);
                            attendBtn.setBackgroundResource(com.galnotec.phone.lenovo.los.R.drawable.sign_finish);
                            attendStatus.setText(R.string.task_attend_review);
                        } else {
                            attendBtn.setText(R.string.task_attend_wana_signed);
                            attendBtn.setBackgroundResource(com.galnotec.phone.lenovo.los.R.drawable.signed_bg);
                            attendStatus.setText("");
                            
                        }
                        // Withdraw stays hidden right after applying, although reloading an open
                        // task with apply 300 would show it.
                        withDraw.setVisibility(View.GONE);
                        attendBtn.setClickable(false);
                        attendBtn.setPadding(0, 0, 0, 0);
                        Toast.makeText(TaskAttendPager.this, R.string.task_attend_joined_success, Toast.LENGTH_SHORT).show();
                    } else {
                        ErroCode(code);
                    }
                } else {
                    Toast.makeText(TaskAttendPager.this, R.string.tast_attend_joined_failed, Toast.LENGTH_SHORT).show();
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if (error!=null && error.networkResponse!=null){
                    int statusCode =error.networkResponse.statusCode;
                    if(statusCode == 401 || statusCode ==403){
                        LogicUtils.getInstance().showAlertAfterTokenExpired(TaskAttendPager.this);
                    }
                }
            }
        };

        String url = AppConfig.getHost() + "survey/applysystem/learner/";
        //请求接口
        mRequestHelper.getJSONObject4PostWithJsonParam(url,params, 180000, true, success ,error);
    }
    /**
     * Handles nonzero result codes from both POSTs. refreshTaskList runs first for every code.
     * 40800 only shows a toast. 40801 and 40802 switch the button to the rejected look, with a
     * capacity message or an existing-record message. Any other code changes nothing on this
     * screen, and only 40801 disables the withdraw button.
     */
    protected void ErroCode(int code) {
        refreshTaskList();
        if (40800 == code) {
            Toast.makeText(this, R.string.task_attend_not_found, Toast.LENGTH_SHORT).show();
        } else if (40801 == code) {
            attendBtn.setText(R.string.task_attend_rejected);   
            attendBtn.setBackgroundResource(com.galnotec.phone.lenovo.los.R.drawable.sign_finish);
            attendBtn.setClickable(false);
            attendBtn.setPadding(0, 0, 0, 0);
            attendStatus.setText(R.string.task_attend_over_num);
            Toast.makeText(TaskAttendPager.this, R.string.task_attend_over_num, Toast.LENGTH_SHORT).show();
            withDraw.setEnabled(false);
        } else if (40802 == code) {
            attendBtn.setText(R.string.task_attend_rejected);   
            attendBtn.setBackgroundResource(com.galnotec.phone.lenovo.los.R.drawable.sign_finish);
            attendBtn.setClickable(false);
            attendBtn.setPadding(0, 0, 0, 0);
            attendStatus.setText(R.string.task_attend_has_record);
            Toast.makeText(TaskAttendPager.this, R.string.task_attend_has_record, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Loads the task record for apply_id with a GET. The response is stored in allData before
     * INIT_DATA is posted, because the handler reads only that field. A null response leaves the
     * screen as the layout defines it.
     */
    private void initData() {

        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                if (response != null) {
                    allData = response;
                    if (allData != null) {
                        handler.sendEmptyMessage(INIT_DATA);
                    } else {
                        GeneralTools.showToast(context, R.string.get_data_fail);
                    }
                }
            }
        };

        // Same error handling as the POSTs: only 401 or 403 shows the token-expired alert.
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if (error!=null && error.networkResponse!=null){
                    int statusCode =error.networkResponse.statusCode;
                    if(statusCode == 401 || statusCode ==403){
                        LogicUtils.getInstance().showAlertAfterTokenExpired(TaskAttendPager.this);
                    }
                }
            }
        };

        // The GET carries apply_id in the path, while the POSTs send it in the body.
        String url = AppConfig.getHost() + "survey/learner/applysystem/" + apply_id + "/";
        //请求接口
        mRequestHelper.getJSONObject4Get(url, 180000,true, success ,error);
    }

}
