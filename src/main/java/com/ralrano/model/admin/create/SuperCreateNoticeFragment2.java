/*
 * Second step of writing a notice task: it collects a title capped by a weighted character count,
 * the recipients, a category, a deadline and a reward level, then posts them to the server. The
 * recipients come in one of three shapes: explicit members and groups, select-all with an optional
 * filter, or auto conditions. The public setters take these choices back in, update the shared
 * recipient and type fields and the summary labels, and re-check whether the push button may be
 * enabled. Pushing runs BuildNoticeParamsTask, which turns the fields into a map, then
 * publishNotice posts it and shows a success, retry or error dialog. The host activity must be
 * SuperCreateNoticePager, since it is cast to that type for page switching and for the notice
 * body.
 */
package com.ralrano.model.admin.create;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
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
 * 写任务页面2 设置
 *
 */
public class SuperCreateNoticeFragment2 extends Fragment implements View.OnClickListener {

    public static final String TAG = SuperCreateNoticeFragment2.class.getSimpleName();
    /**
     * Limit in weighted units, as counted by calculateLength: ASCII characters count half and
     * others count one, so a title holds up to 64 ASCII characters or 32 Chinese ones.
     */
    private final int MAX_TITLE_COUNT = 32;

    /** 页面view */
    private TextView mTitleLeftBtn;
    private TextView mTitleRightBtn;
    private TextView mTitleCountTip;
    private EditText mTitleEdit;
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

    /** 消息类型的JSONObject */
    private JSONObject mTypeJsonObj;
    /** 消息类型 */
    private String mDefaultTypeTxt;
    /** 发送给xx人 */
    private List<SuperMemberEntity> mMembers = new  ArrayList<SuperMemberEntity>();
    /**
     * Summary text for the recipient row. initViews sets it to the all-members string and
     * setSendToMembers rebuilds it from the counts.
     */
    private String mDefaultMemberTxt;
    /** 是否为再次发送 */
    private boolean mIsReSend = false;

    /** 节点条件 */
    private boolean mIsMeberConditions;
    /**
     * Set only by setSendToConditions and read only when mIsMeberConditions is true;
     * BuildNoticeParamsTask parses it as a JSONObject.
     */
    private String mAutoTaskJson;
    private String mDescription;

    /** 全站推送 */
    private boolean mIsSelectAllMode;
    /**
     * Together with mIsSelectAllMode: an empty value means a site-wide push (send_to_all). A
     * non-empty value is a filter sent as user_search.
     */
    private String mSelectAllFilterParams;

    /** 赠送智慧方块数 */
    private int mScore = -1;
    /**
     * -1 means no reward level has been chosen yet; isSubmitButtonEnable keeps the push button
     * disabled until the score dialog sets 0 to 3.
     */
    private SuperCreateChoseScoreDialog mScoreDialog;

    /** 网络请求类 */
    private VolleyRequestHelper mRequestHelper;



    /**
     * constructor, also used when the fragment is restored; the re-send flag then comes back from
     * its arguments
     */
    public SuperCreateNoticeFragment2() {
    }

    /**
     * constructor
     */
    public SuperCreateNoticeFragment2(boolean isReSend) {
        // The flag is also put into the arguments, because after a restore the no-argument
        // constructor runs and initViews reads the flag back from the arguments.
        this.mIsReSend = isReSend;
        Bundle args = new Bundle();
        args.putBoolean("is_resend", isReSend);
        setArguments(args);
    }

    /**
     * 计算字符数
     */
    private long calculateLength(CharSequence c) {
        // Codes 1 to 126 add 0.5 and every other char adds 1, then the sum is floored. For example
        // "ab中" gives 0.5+0.5+1 = 2, and "abc" gives 1.5, floored to 1.
        double len = 0;
        for(int i = 0; i<c.length(); i++) {
            int tmp = (int)c.charAt(i);
            if(tmp > 0 && tmp < 127) {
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
        // Shows what is left of the 32 units. For example the title "abc" counts as 1, so the tip
        // shows 31.
        mTitleCountTip.setText(String.valueOf((MAX_TITLE_COUNT - calculateInputCount())));
    }

    /**
     * 计算已输入字数
     */
    private long calculateInputCount() {
        return calculateLength(mTitleEdit.getText().toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the container's layout params are not applied to the root
        // view.
        return inflater.inflate(R.layout.v4_super_create_notice_frg2, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    /**
     * 初始化页面view
     */
    private void initViews() {
        // Default texts are read here, so getString runs only once the fragment is attached.
        mDefaultMemberTxt = getString(ralrano.core.R.string.super_all_members);
        mDefaultTypeTxt = getString(ralrano.core.R.string.super_other);
        // One wait dialog is shared by the date picker task, the parameter task and the publish
        // callbacks, which dismiss it.
        mWaitDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, false, null);
        mRequestHelper = AppConfig.getRequestHelper(TAG);

        mTitleLeftBtn = (TextView)getView().findViewById(R.id.titlebar_left_btn);
        mTitleRightBtn = (TextView)getView().findViewById(R.id.titlebar_right_btn);
        mTitleCountTip = (TextView)getView().findViewById(R.id.create_title_tip);
        mTitleEdit = (EditText)getView().findViewById(R.id.create_title_edit);
        // Turns off the long-press menu on the title field.
        mTitleEdit.setLongClickable(false);
        mSendToBtn = (RelativeLayout)getView().findViewById(R.id.create_sendto_btn);
        mTypeBtn = (RelativeLayout)getView().findViewById(R.id.create_type_btn);
        mDeadlineBtn = (RelativeLayout)getView().findViewById(R.id.create_deadline_btn);
        mSendToText = (TextView)getView().findViewById(R.id.create_sendto);
        mTypeText = (TextView)getView().findViewById(R.id.create_type);
        mDeadlineText = (TextView)getView().findViewById(R.id.create_deadline);
        mConfirmPushBtn = (Button)getView().findViewById(R.id.create_push_btn);

        mGeiScore = (TextView)getView().findViewById(R.id.create_gei_setting_tv);
        mScoreLayout = (RelativeLayout)getView().findViewById(R.id.create_gei_pick);
        mScoreLayout.setOnClickListener(this);

        mTitleLeftBtn.setOnClickListener(this);
        mTitleRightBtn.setOnClickListener(this);
        mSendToBtn.setOnClickListener(this);
        mTypeBtn.setOnClickListener(this);
        mDeadlineBtn.setOnClickListener(this);
        mConfirmPushBtn.setOnClickListener(this);

        // Read from the arguments rather than the field, so a restored instance gets the same
        // value as one built with the flag.
        mIsReSend = getArguments() != null && getArguments().getBoolean("is_resend");
        // When re-sending, the back button that returns to page 0 is hidden but keeps its space,
        // and the right button that offers to abandon is shown instead.
        if(mIsReSend) {
            mTitleLeftBtn.setVisibility(View.INVISIBLE);
            mTitleRightBtn.setVisibility(View.VISIBLE);
        }

        // The watcher is added before the first count, so any later edit is trimmed to the limit
        // and updates the tip and the button.
        mTitleEdit.addTextChangedListener(TitleTextWatcher);
        mTitleEdit.setSelection(mTitleEdit.length());
        calculateLeftCount();

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        // 1000*60*60*24*7 = 604,800,000 still fits in an int before it is added to the long time,
        // so the default deadline is the date seven days from now.
        String nowDay = df.format(System.currentTimeMillis() + 1000 * 60 * 60 * 24 * 7);
        mDeadlineText.setText(nowDay);
        mTypeText.setText(mDefaultTypeTxt);
    }

    /**
     * 判断推送按钮是否可用
     *
     */
    private boolean isSubmitButtonEnable() {
        // A deadline or category is not needed. The button needs a non-empty title (length only,
        // so spaces count), a chosen score, and at least one recipient source: conditions,
        // select-all, or a non-empty member list.
        return mTitleEdit.length() != 0 &&
                mScore != -1 &&
                (mIsMeberConditions || mIsSelectAllMode || (mMembers != null && mMembers.size() != 0));
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getActivity() != null) {
            // The keyboard is hidden both on resume and on pause, so it is not left open across
            // screen changes.
            InputMethodManager mInputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            mInputManager.hideSoftInputFromWindow(mTitleEdit.getWindowToken(), 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(getActivity() != null) {
            InputMethodManager mInputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            mInputManager.hideSoftInputFromWindow(mTitleEdit.getWindowToken(), 0);
        }
    }

    @Override
    public void onClick(View view) {

        // Ignores rapid repeat taps and any click while the activity is missing or finishing,
        // because every branch below uses getActivity().
        if (GKUtils.isFastDoubleClick() || getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // Returns to the host's first page; this needs the host to be SuperCreateNoticePager, or
        // the cast throws.
        if(view == mTitleLeftBtn) {// 左上角按钮
            ((SuperCreateNoticePager)getActivity()).switchToFragment(0);

        } else if(view == mTitleRightBtn) {// 右上角按钮
            // Asks before abandoning. Confirming hides the keyboard, then finishes the host
            // activity with the exit animation.
            MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(getActivity());
            builder.setTitle(ralrano.core.R.string.dialog_general_title2);
            builder.setMessage(ralrano.core.R.string.push_giveup_tip);
            builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
                @Override
                public void onPositiveClick(Dialog dialog) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mTitleEdit.getWindowToken(), 0);

                    getActivity().finish();
                    getActivity().overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,R.anim.v4_anim_right_out_3s);
                }
            });
            builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
            builder.create().show();

        } else if(view == mSendToBtn) {// 发送给xx人
            Intent intent = new Intent(getActivity(), SuperCreateSelectWindow3.class);
            // Started from the activity, not the fragment, so the result for request code 16
            // arrives in the activity's onActivityResult.
            getActivity().startActivityForResult(intent, 16);

        } else if(view == mScoreLayout) {// 赠送智慧方块数
            // A new dialog is built on each tap. Its callback stores the level, and only 0 to 3
            // have label texts; any other value leaves the old label but still counts as chosen.
            mScoreDialog = new SuperCreateChoseScoreDialog(getActivity(), new SuperCreateChoseScoreDialog.OnChoseScoreDialog() {
                @Override
                public void callBack(int score) {
                    mScore = score;
                    // Switches the label to dark text once a value is chosen.
                    mGeiScore.setTextColor(Color.parseColor("#313131"));
                    if(mScore == 0) {
                        mGeiScore.setText(ralrano.core.R.string.super_create_task_scroe0);
                    } else if(mScore == 1) {
                        mGeiScore.setText(ralrano.core.R.string.super_create_task_scroe1);
                    } else if(mScore == 2) {
                        mGeiScore.setText(ralrano.core.R.string.super_create_task_scroe2);
                    } else if(mScore == 3) {
                        mGeiScore.setText(ralrano.core.R.string.super_create_task_scroe3);
                    }
                    mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
                    mScoreDialog.dismiss();
                }
            });
            mScoreDialog.show();

        } else if(view == mTypeBtn) {// 消息类型
            Intent intent = new Intent(getActivity(), SuperCreateAddTypePager.class);
            // Passes the current category id, if one is set, so the picker can mark it as
            // selected.
            if(mTypeJsonObj != null) {
                intent.putExtra("selected_id", mTypeJsonObj.optString("id"));
            }
            // Request code 2; the chosen category is expected back through setTypeValue.
            getActivity().startActivityForResult(intent, 2);
            getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);

        } else if(view == mDeadlineBtn) {// 截止日期
            // The calendar view is built in an AsyncTask behind the wait dialog, and the dialog is
            // shown from onPostExecute.
            new ShowDatePickerDialogThread().execute();

        } else if(view == mConfirmPushBtn) {// 任务点推送
            // Checks the trimmed title, because the button can be enabled by a title of only
            // spaces.
            if(GeneralTools.isEmpty(mTitleEdit.getText().toString().trim())) {
                GeneralTools.showToast(getActivity(),
                        getString(ralrano.core.R.string.task_title_bar_notices) + getString(ralrano.core.R.string.super_title_empty));
            } else {
                // Building the map and posting are chained inside the task, so nothing more
                // happens here.
                new BuildNoticeParamsTask().execute();
            }
        }
    }

    /**
     * 选择推送对象
     *
     * @param type 0：打开成员选择页；1：打开条件筛选页
     */
    public void setSendToType(int type) {

        // Type 0 opens member selection with request code 1, type 1 opens condition filtering with
        // request code 9, and any other value does nothing.
        if(type == 0) {// 成员选择
            Intent intent = new Intent(getActivity(), SuperCreateAddMemberPager.class);
            intent.putExtra("is_pushtask_feature", true);
            // The select-all flag is passed only for a site-wide push with no filter; a filtered
            // select-all reopens as plain selection.
            if(mIsSelectAllMode && GeneralTools.isEmpty(mSelectAllFilterParams)) {
                intent.putExtra("is_select_all_mode", true);
            } else {
                intent.putExtra("is_select_all_mode", false);
            }
            // The cast holds because mMembers is created as an ArrayList and is only cleared and
            // refilled, never reassigned.
            intent.putParcelableArrayListExtra("selected_members", (ArrayList<SuperMemberEntity>)mMembers);
            getActivity().startActivityForResult(intent, 1);
            getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);

        } else if(type == 1) {// 条件筛选
            Intent intent = new Intent(getActivity(), SuperUserConditionsFilterPager.class);
            getActivity().startActivityForResult(intent, 9);
            getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
        }
    }

    /**
     * 条件筛选完成回调
     */
    public void setSendToConditions(String json, String description) {
        // Switches to condition mode. Members are not cleared, but BuildNoticeParamsTask checks
        // mIsMeberConditions first, so they are ignored while it is true.
        mAutoTaskJson = json;
        mDescription = description;
        mIsMeberConditions = true;
        mSendToText.setTextColor(Color.parseColor("#313131"));
        mSendToText.setText(getString(ralrano.core.R.string.super_auto_task_is_condition));
        mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
    }

    /**
     * 设置发送给xx人
     */
    public void setSendToMembers(boolean selectAll, int allCount, String filterParams,
                                 List<SuperMemberEntity> members) {
        // Any member choice leaves condition mode, and the list is replaced rather than merged.
        mIsMeberConditions = false;
        mIsSelectAllMode = selectAll;
        mSelectAllFilterParams = filterParams;
        mMembers.clear();
        if (members != null && members.size() > 0) {
            mMembers.addAll(members);
        }

        int memberCount = 0;
        int groupCount = 0;
        // For select-all, allCount is the base and the explicit entries are added to it. For
        // example a filtered select-all of 50 with two type 0 entries and one type 1 entry gives
        // 52 members and 1 group.
        if(selectAll) {
            memberCount = allCount;
        }
        for(SuperMemberEntity member : mMembers) {
            if(member.getMemberType() == 0) {
                memberCount++;
            }
            if(member.getMemberType() == 1) {
                groupCount++;
            }
        }
        // A site-wide push shows the all-members text whatever the counts are.
        if (mIsSelectAllMode && GeneralTools.isEmpty(mSelectAllFilterParams)){
            mSendToText.setTextColor(Color.parseColor("#313131"));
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
                // With no members and no groups the hint is shown, and the button then depends
                // only on the select-all flag.
                mDefaultMemberTxt = getString(ralrano.core.R.string.survey_sendto_hint);
            }
            mSendToText.setTextColor(Color.parseColor("#313131"));
            mSendToText.setText(mDefaultMemberTxt);
        }
        mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
    }

    /**
     * 设置消息类型
     */
    public void setTypeValue(JSONObject jsonobj) {
        // A null argument keeps the previous category, but the label and the button are still
        // refreshed.
        if (jsonobj != null) {
            mTypeJsonObj = jsonobj;
        }

        if (mTypeJsonObj != null) {
            mTypeText.setText(mTypeJsonObj.optString("name"));
        }
        mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
    }

    /**
     * 发布写任务消息
     */
    private void publishNotice(final Map<String, Object> params) {

        // The wait dialog is dismissed first. Code 0 shows success and any other code offers a
        // retry; a null response only dismisses the wait dialog.
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                mWaitDialog.dismiss();
                if (response != null) {
                    int code = response.optInt("code");
                    if (code == 0) {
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
                // 401 and 403 go to the expired-token alert, and 400 shows a one-button failure
                // with no retry. Any other error, or one without a network response, offers a
                // retry.
                if(error != null && error.networkResponse != null) {
                    int code = error.networkResponse.statusCode;
                    if (code == 401 || code == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                        return;

                    } else if(error.networkResponse.statusCode == 400){
                        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(getActivity());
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

        // Condition mode posts to the auto endpoint, and every other mode posts to the plain
        // quick-publish endpoint.
        String requestUrl;
        // 是否使用智能筛选
        if(mIsMeberConditions) {
            requestUrl = AppConfig.getHostV3() +  "notification/task/quick-publish-auto/";
        } else {
            requestUrl = AppConfig.getHostV3() +  "notification/task/quick-publish/";
        }

        // Timeout of 180000 ms, which is three minutes.
        mRequestHelper.getJSONObject4PostWithJsonParam(requestUrl, params, 180000, true,
                successListener, errorListener);
    }

    /**
     * 发布失败Dialog
     */
    private void showDialogWhenPublishFailed(final Map<String, Object> params) {
        // The retry sends the same map again; it is not rebuilt from the current fields.
        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(getActivity());
        builder.setTitle(ralrano.core.R.string.dialog_general_title);
        builder.setMessage(ralrano.core.R.string.plantask_publish_failed);
        builder.setOnPositiveClickListener(ralrano.core.R.string.plantask_publish_again, new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
                publishNotice(params);
            }
        });
        builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
        builder.create().show();
    }

    /**
     * 发布成功Dialog
     */
    private void showDialogWhenPublishSuccessed() {
        // On confirm, the task history list is told to refresh if a listener is registered, then
        // the host activity is finished.
        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(getActivity());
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

                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,R.anim.v4_anim_right_out_3s);
            }
        });
        builder.create().show();
    }

    /**
     * 构建写任务请求参数
     */
    class BuildNoticeParamsTask extends AsyncTask<Void, Map<String, Object>, Map<String, Object>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mWaitDialog.show();
        }

        @Override
        protected Map<String, Object> doInBackground(Void... params) {
            // Runs on a worker thread but reads widget text and the mode fields, so these must not
            // change while it runs.
            Map<String, Object> params2 = new HashMap<String, Object>();

            try {
                params2.put("name", mTitleEdit.getText().toString().trim());
                // The deadline is sent as the end of the chosen day, for example "2025-01-08
                // 23:59:59" for the date "2025-01-08".
                params2.put("expired_time", mDeadlineText.getText().toString().trim() + " 23:59:59");
                if(mTypeJsonObj != null) {
                    // Category is sent only after a type is picked; the default label set in
                    // initViews sends no category.
                    params2.put("category", mTypeJsonObj.optInt("id"));
                }
                params2.put("reward_points_level", mScore);

                if(!mIsMeberConditions) {
                    // Recipient shapes: send_to_all for a site-wide push. Otherwise user_search
                    // (the filter, or an empty object) plus optional groups and users arrays.
                    if (mIsSelectAllMode && GeneralTools.isEmpty(mSelectAllFilterParams)) {
                        params2.put("send_to_all", true);

                    } else {
                        if(GeneralTools.isEmpty(mSelectAllFilterParams)) {
                            params2.put("user_search", new JSONObject());
                        } else {
                            params2.put("user_search", new JSONObject(mSelectAllFilterParams));
                        }
                        // Groups are type 1 entries, sending their "id", and users are type 0
                        // entries, sending their "user" field. An empty array is left out of the
                        // map.
                        JSONArray arr = null;
                        JSONArray arr2 = null;
                        if (mMembers != null && mMembers.size() > 0) {
                            arr = new JSONArray();
                            arr2 = new JSONArray();
                            for (SuperMemberEntity entity : mMembers) {
                                if (entity.getMemberType() == 1) {
                                    JSONObject obj = new JSONObject(entity.getMemberJson());
                                    arr.put(obj.optInt("id"));
                                }
                            }
                            for (SuperMemberEntity entity : mMembers) {
                                if (entity.getMemberType() == 0) {
                                    JSONObject obj = new JSONObject(entity.getMemberJson());
                                    arr2.put(obj.optInt("user"));
                                }
                            }
                            if (arr.length() > 0) {
                                params2.put("groups", arr);
                            }
                            if (arr2.length() > 0) {
                                params2.put("users", arr2);
                            }
                        }
                    }

                } else {
                    // Condition mode sends an "auto" object holding the parsed conditions, the
                    // description and is_change_conditions set to false.
                    JSONObject positionObj = new JSONObject();
                    positionObj.put("auto_search_conditions", new JSONObject(mAutoTaskJson));
                    positionObj.put("description", mDescription);
                    positionObj.put("is_change_conditions", false);
                    params2.put("auto", positionObj);
                }

                String content = null;
                if (getActivity() != null) {
                    // The notice body comes from the host activity; if the fragment is detached,
                    // content_txt is left out.
                    content = ((SuperCreateNoticePager) getActivity()).getContent();
                }

                JSONObject contentObj = new JSONObject();
                contentObj.put("type", "notice");
                if (content != null) {
                    contentObj.put("content_txt", content);
                }
                params2.put("content", contentObj);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return params2;
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            super.onPostExecute(result);
            // Runs on the main thread once the map is built, and the wait dialog stays up until
            // publishNotice's callbacks dismiss it.
            publishNotice(result);
        }
    }

    /**
     * 显示时间选择 Dialog
     */
    class ShowDatePickerDialogThread extends AsyncTask<Void, Boolean, Boolean> {

        @Override
        protected void onPreExecute() {
            mWaitDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The selectable range runs from today to one year ahead. The preselected date is
            // today, not the deadline currently shown.
            Calendar nextYear = Calendar.getInstance();
            nextYear.add(Calendar.YEAR, 1);
            mDatePickView = (CalendarPickerView)getActivity().getLayoutInflater().inflate(R.layout.calendar_picker_dialog, null, false);
            mDatePickView.init(new Date(), nextYear.getTime()).withSelectedDate(new Date());
            return mDatePickView != null ? true : false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(result) {

                MPSCustom2BDialog.Builder builder = new MPSCustom2BDialog.Builder(getActivity());
                builder.setTitle(ralrano.core.R.string.plantask_set_deadline);
                builder.setCustomView(mDatePickView);

                builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_finish, new MPSAlertInterface.PositiveClickListener() {
                    @Override
                    public void onPositiveClick(Dialog dialog) {
                        dialog.dismiss();
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                        // The chosen date is written back in the same yyyy-MM-dd form that
                        // initViews uses, so BuildNoticeParamsTask can append the time to it.
                        String str = df.format(mDatePickView.getSelectedDate().getTime());
                        mDeadlineText.setText(str);
                        mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
                    }
                });

                builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
                mDatePickDialog = builder.create();
                // The dialog size is adjusted once the dialog is on screen, through the picker's
                // fixDialogDimens.
                mDatePickDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        mDatePickView.fixDialogDimens();
                    }
                });
                mDatePickDialog.show();
                // The custom view height is set after show(), to the calendar_max_height
                // dimension.
                int height = getResources().getDimensionPixelSize(ralrano.core.R.dimen.calendar_max_height);
                mDatePickDialog.setCustomViewHeight(height);
            }
            // The wait dialog is dismissed whether or not the picker was built.
            mWaitDialog.dismiss();
        }
    }

    /**
     * title 字数限制
     */
    private TextWatcher TitleTextWatcher = new TextWatcher() {
        // Cursor positions taken before trimming; they move back in step with each deleted char.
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

            // The watcher is removed while it deletes from s, because deleting inside
            // afterTextChanged would otherwise call this method again.
            mTitleEdit.removeTextChangedListener(TitleTextWatcher);
            // Deletes the char just before the cursor until the count fits. With 32 units at the
            // end, one "a" counts 32.5 and is kept by the floor, but a second "a" makes 33 and is
            // removed.
            while (calculateLength(s.toString()) > MAX_TITLE_COUNT) {
                s.delete(editStart - 1, editEnd);
                editStart--;
                editEnd--;
            }
            // Puts the cursor where the deletions stopped, then reattaches the watcher for the
            // next edit.
            mTitleEdit.setSelection(editStart);
            mTitleEdit.addTextChangedListener(TitleTextWatcher);

            calculateLeftCount();

            // Re-checks the button after every edit, since the title is one of its conditions.
            mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
        }
    };
}
