/*
 * Runs one exam or survey screen: it reads the mode and ids from the launching Intent, fetches the
 * question set through ExamOrSurveyHttp, and builds one page per question in a ViewPager plus a
 * numbered grid for jumping between them. The mPagers list is shared by the pager adapter, the
 * grid adapter, submission and the completion check, and its index i always matches index i of
 * mQuestions. In exam mode a countdown starts once the questions arrive, and when it runs out the
 * answers are submitted automatically. Submission collects each page's answer object and sends it,
 * or, when offline, offers to cache it and leave. Callbacks from the question pages pause or
 * resume the clock, re-check completion and block input while recording is in progress.
 */
package com.ralrano.model.exam;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.OnSingleTaskChangedListener;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.AlertHelper;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.VolleyRequestHelper;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MPSExamAndSurveyPager extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
                                                                  AdapterView.OnItemClickListener, ViewPager.OnPageChangeListener, ExamOrSurveyActionListener {

    /**
     * Used as the request tag when the request helper is obtained in initViews.
     */
    public static final String TAG = MPSExamAndSurveyPager.class.getSimpleName();

    private ViewPager mExamPagers;
    /**
     * Filled only by handleHttpDatas, one fragment per question in server order, so a page index
     * is also the question index.
     */
    private ArrayList<Fragment> mPagers = new ArrayList<Fragment>();
    private ExamPagerAdapter mPagerAdapter;

    private TextView mGiveupBtn;
    private ImageView mBackBtn;
    private TextView mCountDownTv;
    private TextView mAnswerTv;
    private TextView mSubmitBtn;
    private TextView mPreviousBtn;
    private TextView mNextBtn;
    private TextView mSoonExpireTv;
    private ToggleButton mPanelBtn;
    private GridView mQuesPanelView;
    private ExamPanelAdapter mPanelAdapter;
    /**
     * One of the ExamFilter.Type values, or -1 when the Intent carries none; it picks the fetch
     * call, the visible controls and whether a clock runs.
     */
    private int mType;

    private CountDownTimer mCountDownTimer;
    /**
     * Last value reported by onTick, so resumeCountDown can restart the clock from where it was
     * paused.
     */
    private long mMillisUntilFinished;

    private ExamOrSurveyHttp mHttpHelper;
    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;
    private String mResult;
    private String mDataId;
    private String mExpiredDate;
    private String mSingleTaskId;
    private boolean mIsFireTask;
    private boolean mIsShowAnswer;
    private boolean mIsLongClickRecord;
    /**
     * Both come from Intent extras and only choose the message shown by giveupExam.
     */
    private int mLeftSpentTime, mLeftAbandonTime;
    /**
     * Becomes true once any question of type 3 is built, and is then passed along with every
     * submission.
     */
    private boolean mContainOpenQues = false;
    /**
     * Stays null until the first response is handled; the back handling treats null or empty as
     * nothing to lose.
     */
    private JSONArray mQuestions = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_exam_and_survey_pager);

        // Every extra falls back to a default when missing, so a bare Intent leaves mType at -1
        // and no request is sent.
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            mIsFireTask = bundle.getBoolean(ExamFilter.FIRE_TASK, false);
            mSingleTaskId = bundle.getString(ExamFilter.SINGLE_TASK_ID, null);

            mDataId = bundle.getString(ExamFilter.DATA_ID, null);
            mResult = bundle.getString(ExamFilter.RESULT, null);
            mLeftSpentTime = bundle.getInt(ExamFilter.LEFT_SPENT_TIME, 0);
            mLeftAbandonTime = bundle.getInt(ExamFilter.LEFT_ABANDON_TIME, 0);
            mExpiredDate = bundle.getString(ExamFilter.EXPIRED_DATE, null);
            mType = bundle.getInt(ExamFilter.TYPE, -1);

            mIsShowAnswer = bundle.getBoolean(ExamFilter.IS_SHOW_ANSWER);
        }

        // initViews must run before the helper is created, because it creates mDialog and
        // mRequestHelper, which are handed to getInstance here.
        initViews();
        // 初始化请求类
        mHttpHelper = ExamOrSurveyHttp.getInstance(this, mDialog, mRequestHelper);
        // Each mode calls a different fetch, but all of them end in handleHttpDatas; survey answer
        // checking first goes through getSurveyAnswer.
        if (mType == ExamFilter.Type.EXAM) {
            mHttpHelper.obtainExamDatas(new ExamOrSurveyHttp.OnDataResponse() {
                @Override
                public void onResponse(JSONObject jsonObj) {
                    handleHttpDatas(jsonObj, null);
                }
            }, true, mDataId, mResult);
        }
        else if (mType == ExamFilter.Type.SURVEY) {
            mHttpHelper.obtainSurveyDatas(new ExamOrSurveyHttp.OnDataResponse() {
                @Override
                public void onResponse(JSONObject jsonObj) {
                    handleHttpDatas(jsonObj, null);
                }
            }, true, mDataId);
        }
        else if (mType == ExamFilter.Type.EXAM_CHECK_ANSWER) {
            mHttpHelper.obtainExamAnswerDatas(new ExamOrSurveyHttp.OnDataResponse() {
                @Override
                public void onResponse(JSONObject jsonObj) {
                    handleHttpDatas(jsonObj, null);
                }
            }, true, mDataId, mResult);
        }
        else if (mType == ExamFilter.Type.SURVEY_CHECK_ANSWER) {
            mHttpHelper.obtainSurveyAnswerDatas(new ExamOrSurveyHttp.OnDataResponse() {
                @Override
                public void onResponse(JSONObject jsonObj) {
                    getSurveyAnswer(jsonObj);
                }
            }, true, mDataId, mResult, false);
        }
    }

    // 获取问卷调查答案
    private void getSurveyAnswer(final JSONObject question) {
        // Second step of survey answer checking: the question JSON from the first call is kept in
        // the closure and passed to handleHttpDatas together with this response, so every page
        // receives both.
        mHttpHelper.obtainSurveyAnswerDatas(new ExamOrSurveyHttp.OnDataResponse() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                handleHttpDatas(question, jsonObj);
            }
        }, true, mDataId, mResult, true);
    }

    protected void initViews() {
        // Cancelling the wait dialog cancels requests made through this helper, so the dialog and
        // the helper must be the same pair given to ExamOrSurveyHttp.
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });

        mGiveupBtn = (TextView)findViewById(R.id.exam_giveup_btn);
        mBackBtn = (ImageView)findViewById(R.id.exam_back_btn);
        mCountDownTv = (TextView)findViewById(R.id.exam_countdown_tv);
        mAnswerTv = (TextView) findViewById(R.id.exam_answer_tv);
        mSubmitBtn = (TextView)findViewById(R.id.exam_submit_btn);
        mPreviousBtn = (TextView)findViewById(R.id.exam_previous_btn);
        mNextBtn = (TextView)findViewById(R.id.exam_next_btn);
        mSoonExpireTv = (TextView)findViewById(R.id.exam_expire_tips_tv);
        mPanelBtn = (ToggleButton)findViewById(R.id.exam_panel_btn);

        mGiveupBtn.setOnClickListener(this);
        mBackBtn.setOnClickListener(this);
        mSubmitBtn.setOnClickListener(this);
        mPreviousBtn.setOnClickListener(this);
        mNextBtn.setOnClickListener(this);
        mSoonExpireTv.setOnClickListener(this);
        mPanelBtn.setOnCheckedChangeListener(this);

        // 滑动面板
        mExamPagers = (ViewPager)findViewById(R.id.exam_detail_viewpager);
        mExamPagers.setOnPageChangeListener(this);
        // The adapter reads the mPagers field directly and ignores the list argument, so pages
        // added later show up after notifyDataSetChanged.
        mPagerAdapter = new ExamPagerAdapter(getSupportFragmentManager(), mPagers);
        mExamPagers.setAdapter(mPagerAdapter);

        // 题目面板
        mQuesPanelView = (GridView)findViewById(R.id.exam_index_panel_gv);
        mPanelAdapter = new ExamPanelAdapter(this, mPagers);
        mQuesPanelView.setAdapter(mPanelAdapter);
        mQuesPanelView.setOnItemClickListener(this);

        // Only a live exam shows the clock and the give-up button; every other mode gets a back
        // arrow and the survey label on the submit button.
        if (mType == ExamFilter.Type.EXAM) {
            mCountDownTv.setVisibility(View.VISIBLE);
            mGiveupBtn.setVisibility(View.VISIBLE);
            mBackBtn.setVisibility(View.GONE);

            mSubmitBtn.setText(ralrano.core.R.string.test_detail_submit_btn);
        }
        else {
            mCountDownTv.setVisibility(View.GONE);
            mGiveupBtn.setVisibility(View.GONE);
            mBackBtn.setVisibility(View.VISIBLE);

            mSubmitBtn.setText(ralrano.core.R.string.test_detail_survey_txt);
        }

        // Both answer-viewing modes hide submission entirely and show the answer label instead.
        if ((mType == ExamFilter.Type.EXAM_CHECK_ANSWER) || (mType == ExamFilter.Type.SURVEY_CHECK_ANSWER)) {
            mSubmitBtn.setVisibility(View.GONE);
            mAnswerTv.setVisibility(View.VISIBLE);
        }
        else {
            mSubmitBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // Drops a tap that follows the previous one too quickly, so submit or give-up cannot fire
        // twice.
        if (GKUtils.isFastDoubleClick()) {
            return;
        }

        // While a page reports that recording is running, every button only shows a toast, so the
        // user cannot move pages or submit in the middle of a recording.
        if(mIsLongClickRecord){
            Toast.makeText(this, ralrano.core.R.string.exam_is_recording, Toast.LENGTH_SHORT).show();
        }else {
            if (view == mGiveupBtn) {
                giveupExam();
            }
            else if (view == mSubmitBtn) {
                submitExamOrSurveyAnswer(false);
            }
            else if (view == mPreviousBtn) {
                // Moves one page back or forward; the buttons are enabled and disabled in
                // onPageSelected so the index stays within range, and the grid panel is closed
                // after each move.
                mExamPagers.setCurrentItem(mExamPagers.getCurrentItem()-1, true);
                mPanelBtn.setChecked(false);
            }
            else if (view == mNextBtn) {
                mExamPagers.setCurrentItem(mExamPagers.getCurrentItem()+1, true);
                mPanelBtn.setChecked(false);
            }
            else if (view == mBackBtn) {
                handleBackPressedAction();
            }
            else if (view == mSoonExpireTv) {
                dismissSoonExpireAlert();
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Tells the task list about this task when the screen loses focus; fire tasks ask for
            // a config refresh, and other tasks report their id. Nothing is sent when no task id
            // was passed in.
            if (!GeneralTools.isEmpty(mSingleTaskId)) {
                OnSingleTaskChangedListener listener = (OnSingleTaskChangedListener) MPSTaskFragment.listeners.getListener();
                if (null != listener) {
                    if (mIsFireTask) {
                        listener.onSingleTaskConfigChanged(true, false, 0 , null);
                    }
                    else {
                        listener.onSingleTaskChanged(mSingleTaskId);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the question grid if it is open, and only a second press goes on to
        // the exit handling.
        if (mQuesPanelView.getVisibility() == View.VISIBLE) {
            mQuesPanelView.setVisibility(View.GONE);
        }
        else {
            handleBackPressedAction();
        }
    }

    private void handleBackPressedAction() {
        try {
            // Viewing modes and live surveys close at once; only a live exam that has questions
            // shows a dialog.
            if ((mType == ExamFilter.Type.EXAM_CHECK_ANSWER) || (mType == ExamFilter.Type.SURVEY) || (mType == ExamFilter.Type.SURVEY_CHECK_ANSWER)) {
                mHttpHelper.finishContext();
            } else {
                // Nothing has been loaded yet, so there are no answers to lose and the screen
                // closes without asking.
                if (null == mQuestions || mQuestions.length() == 0) {
                    mHttpHelper.finishContext();
                    return;
                }

                boolean networkStatus = GeneralTools.isNetworkConnected();
                // Online, the dialog has only a confirm button with no action attached; only the
                // offline dialog's confirm button calls finishContext.
                if (networkStatus) { // 联网
                    MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(this);
                    builder.setTitle(ralrano.core.R.string.dialog_general_title);
                    builder.setMessage(ralrano.core.R.string.exam_quit_tip);
                    builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
                    builder.create().show();
                } else { // 断网
                    MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
                    builder.setTitle(ralrano.core.R.string.dialog_general_title);
                    builder.setMessage(ralrano.core.R.string.exam_force_quit);
                    builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
                        @Override
                        public void onPositiveClick(Dialog dialog) {
                            dialog.dismiss();
                            mHttpHelper.finishContext();
                        }
                    });
                    builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
                    builder.create().show();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The toggle is forced back to unchecked during recording, so the grid cannot be opened.
        if(mIsLongClickRecord){
            Toast.makeText(this, ralrano.core.R.string.exam_is_recording, Toast.LENGTH_SHORT).show();
            mPanelBtn.setChecked(false);
        }else {
            if (isChecked) {
                // Refreshing the grid before showing it redraws each cell's done state from the
                // current answers.
                mPanelAdapter.notifyDataSetChanged();
                mQuesPanelView.setVisibility(View.VISIBLE);
            } else {
                mQuesPanelView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
        // The grid position equals the page index because both adapters read the same mPagers
        // list.
        mExamPagers.setCurrentItem(index, true);
        mPanelBtn.setChecked(false);
    }

    class ExamPagerAdapter extends FragmentPagerAdapter{
        public ExamPagerAdapter(FragmentManager fm, List<Fragment> list) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Returns the existing fragment instance from mPagers, so FragmentPagerAdapter never
            // creates a page on its own.
            return mPagers == null ? null : mPagers.get(i);
        }

        @Override
        public int getCount() {
            return mPagers == null ? 0 : mPagers.size();
        }
    }

    /**
     * Draws the jump grid: one square numbered cell per page, shown in the checked style when that
     * page reports it has an answer.
     */
    class ExamPanelAdapter extends ArrayAdapter<Fragment>{
        public ExamPanelAdapter(Context context, List<Fragment> list) {
            super(context, 0, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            try {
                TextView txt;
                if (convertView == null) {
                    txt = new TextView(MPSExamAndSurveyPager.this);
                    // Cells are a fixed 100 by 100 pixels; the TextView is also stored as its own
                    // tag so a recycled view can be reused as is.
                    txt.setLayoutParams(new AbsListView.LayoutParams(100, 100));
                    txt.setTextColor(Color.WHITE);
                    txt.setTextSize(20);
                    txt.setGravity(Gravity.CENTER);
                    convertView = txt;
                    convertView.setTag(txt);
                } else {
                    txt = (TextView) convertView.getTag();
                }

                // Positions start at zero and labels start at one, so position 0 shows "1".
                txt.setText(""+ (position+1));
                boolean hasDone = false;
                Fragment fragment = getItem(position);
                if (fragment != null) {
                    if (fragment instanceof MPSExamChoiceFragment) {
                        hasDone = ((MPSExamChoiceFragment) fragment).getQuestionHasDo();
                    }
                    else if (fragment instanceof MPSExamOpenFragment) {
                        hasDone = ((MPSExamOpenFragment)fragment).getQuestionHasDo();
                    }
                }

                // When viewing survey answers every cell is drawn as done, whatever the page
                // reports.
                if (mType == ExamFilter.Type.SURVEY_CHECK_ANSWER) {
                    hasDone = true;
                }

                txt.setBackgroundResource(hasDone ? R.drawable.v4_exam_panel_item_checked : R.drawable.v4_exam_panel_item_normal);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
    }

    @Override
    public void onPageSelected(int i) {
        // With five pages, index 0 disables Previous and index 4 disables Next; for an exam,
        // reaching the last page also enables submit, and nothing here disables it again.
        mPreviousBtn.setEnabled(i != 0);
        mNextBtn.setEnabled(i != (mPagers.size() - 1));
        if(mType==ExamFilter.Type.EXAM && i == (mPagers.size() - 1)) {
            mSubmitBtn.setEnabled(true);
        }

        // The toggle's label shows the one-based page number, matching the grid labels.
        mPanelBtn.setText(getResources().getString(ralrano.core.R.string.exam_title_item, i + 1));
    }

    /**
     * Builds all pages from the response's detail object, then starts the clock and the expiry
     * warning for an exam; surveyAnswerObj is non-null only when viewing survey answers.
     */
    private void handleHttpDatas(JSONObject jsonObj, JSONObject surveyAnswerObj) {
        if (null != jsonObj) {
            try {
                JSONObject detail = jsonObj.optJSONObject("detail");
                // The time limit is given in minutes; 30 becomes 30 * 60 * 1000 = 1,800,000 ms.
                long timeLimitMillis = detail.optInt("time_limit") * 60 * 1000;
                mQuestions = detail.optJSONArray("questions");
                if(null != mQuestions && mQuestions.length() > 0) {// 题目为空时不初始化view
                    if(mType==ExamFilter.Type.EXAM) {
                        // In an exam, submit starts enabled only when there is a single question;
                        // with more, it is enabled by reaching the last page or by
                        // questionAnswerChanged.
                        mSubmitBtn.setEnabled(mQuestions.length() == 1); // 题目个数及答题完情况判断
                    }

                    mNextBtn.setEnabled(mQuestions.length() > 1);
                    for (int i = 0; i < mQuestions.length(); i++) {
                        JSONObject question = mQuestions.optJSONObject(i);
                        int type = question.optInt("type");
                        // 根据问题类型初始化fragment
                        Fragment frg = null;
                        // Types 1, 2, 4 and 5 all use the choice page, and type 3 uses the
                        // open-answer page.
                        if (type == 1) {
                            frg = new MPSExamChoiceFragment();
                        }
                        else if (type == 2) {
                            frg = new MPSExamChoiceFragment();
                        }
                        else if (type == 3) {
                            mContainOpenQues = true;
                            frg = new MPSExamOpenFragment();
                        }
                        else if (type == 4) {
                            frg = new MPSExamChoiceFragment();
                        }
                        else if (type == 5) {
                            frg = new MPSExamChoiceFragment();
                        }

                        // Each page gets its own question JSON plus the screen mode and the
                        // show-answer flag, and the page builds its content from these arguments.
                        Bundle bundle = new Bundle();
                        bundle.putString("question", question.toString());
                        if (null != surveyAnswerObj) {
                            bundle.putString("survey_answer", surveyAnswerObj.toString());
                        }
                        bundle.putInt("type", mType);
                        bundle.putBoolean("isShowAnswer", mIsShowAnswer);
                        frg.setArguments(bundle);
                        mPagers.add(frg);
                    }

                    mPagerAdapter.notifyDataSetChanged();
                    mPanelBtn.setText(getResources().getString(ralrano.core.R.string.exam_title_item, 1));
                    // For this one package, an exam marked as limited uses the custom limit when
                    // it is shorter than the normal one. The warning is shown at once and the
                    // method returns early, so the expiry-date check below is skipped.
                    if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
                        if (mType == 0 && detail.optBoolean("is_limited")) {
                            long customLimitMillis = detail.optInt("custom_time_limit") * 60 * 1000;
                            if (customLimitMillis < timeLimitMillis) {
                                startCountDown(customLimitMillis);
                                showSoonExpireAlert();
                                return;
                            }
                        }
                    }

                    // Mode 0 is the live exam; other modes never start a clock.
                    if (mType == 0) { // 考试开始倒计时
                        startCountDown(timeLimitMillis);
                    }

                    if (null != mExpiredDate) {
                        long expiredDateMillis = GeneralTools.convertStr2Millis(mExpiredDate);
                        long nowDateMillis = System.currentTimeMillis();
                        // Warns when the deadline is no further away than the exam's length; with
                        // a 30 minute limit and the deadline 20 minutes away, 1,200,000 ≤
                        // 1,800,000, so the warning shows.
                        if (expiredDateMillis - nowDateMillis <= timeLimitMillis) {
                            showSoonExpireAlert();
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the remaining time as hh:mm:ss once per tick and saves it in mMillisUntilFinished so a
     * pause can later resume from it.
     */
    class ExamCountDownTimer extends CountDownTimer {
        private long hours, minutes, seconds;

        public ExamCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            mMillisUntilFinished = millisUntilFinished;
            // For 3,725,000 ms left: hours = 1, minutes = 125,000 / 60,000 = 2, seconds = 5,000 /
            // 1000 = 5, shown as "01:02:05".
            hours = millisUntilFinished / (60 * 60 * 1000);
            minutes = (millisUntilFinished - hours * (60 * 60 * 1000)) / (60 * 1000);
            seconds = (millisUntilFinished - hours * (60 * 60 * 1000) - minutes * (60 * 1000)) / 1000;

            mCountDownTv.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
        }

        @Override
        public void onFinish() {
            mCountDownTv.setText(String.format("%02d:%02d:%02d", 0, 0, 0));
            // When time runs out in a live exam, the answers are submitted with auto set to true,
            // which skips the offline prompt in submitExamOrSurveyAnswer.
            if(mType==ExamFilter.Type.EXAM) {
                submitExamOrSurveyAnswer(true);//系统提交考试成绩
            }
        }
    }

    // 提交作答题目
    private void submitExamOrSurveyAnswer(final boolean auto) {
        // Collects one answer object per page in page order, building each from the question at
        // the same index in mQuestions.
        final JSONArray jsonArr = new JSONArray();
        try {
            for (int i = 0; i < mPagers.size(); i++) {
                Fragment frg = mPagers.get(i);
                if (frg instanceof MPSExamChoiceFragment) {
                    jsonArr.put(((MPSExamChoiceFragment) frg).getAnswerObject(mQuestions.getJSONObject(i)));
                }
                else if (frg instanceof MPSExamOpenFragment) {
                    jsonArr.put(((MPSExamOpenFragment)frg).getAnswerObject(mQuestions.getJSONObject(i)));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        boolean networkStatus = GeneralTools.isNetworkConnected();
        // Online, or when the clock forced the submit, the answers go straight to the helper along
        // with the completion state and the open-question flag.
        if (networkStatus) {
            mHttpHelper.submitExamOrSurvey(jsonArr, mResult, mType, auto, isAllQuestionCompleted(), mContainOpenQues);
        }
        else {
            if (auto) {
                mHttpHelper.submitExamOrSurvey(jsonArr, mResult, mType, auto, isAllQuestionCompleted(), mContainOpenQues);
            }
            else {
                // A manual submit while offline asks first: confirm still submits, and cancel
                // stores the answers in the helper's cache and closes the screen.
                AlertHelper.show2BAlert(this, ralrano.core.R.string.exam_submit_nonetwork_message,
                        new MPSAlertInterface.PositiveClickListener() {
                            @Override
                            public void onPositiveClick(Dialog dialog) {
                                dialog.dismiss();
                                mHttpHelper.submitExamOrSurvey(jsonArr, mResult, mType, auto, isAllQuestionCompleted(), mContainOpenQues);
                            }
                        }, ralrano.core.R.string.exam_submit_nonetwork_ok, new MPSAlertInterface.NegativeClickListener() {
                    @Override
                    public void onNegativeClick(Dialog dialog) {
                        dialog.dismiss();
                        mHttpHelper.addToCache(jsonArr, mResult, mType);
                        mHttpHelper.finishContext();
                    }
                }, ralrano.core.R.string.exam_submit_nonetwork_cancel, ralrano.core.R.string.exam_submit_nonetwork_title);
            }
        }
    }

    @Override
    public void startCountDown(long millis) {
        // Ticks every 1000 ms; the timer is kept in mCountDownTimer so pause and stop can cancel
        // it.
        mCountDownTimer = new ExamCountDownTimer(millis, 1000);
        mCountDownTimer.start();
    }

    @Override
    public void pauseCountDown() {
        // Clearing the field after cancelling lets resumeCountDown see that no clock is running
        // and start a new one from mMillisUntilFinished.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    @Override
    public void resumeCountDown() {
        // A clock that runs already (never paused, or resumed twice) is kept: a second timer
        // could no longer be paused or stopped.
        if (mCountDownTimer != null) {
            return;
        }
        mCountDownTimer = new ExamCountDownTimer(mMillisUntilFinished, 1000);
        mCountDownTimer.start();
    }

    @Override
    public void stopCountDown() {
        // Same cancel as pauseCountDown; onDestroy calls it so a finished clock cannot auto-submit
        // after the screen is gone.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    @Override
    public void questionAnswerChanged() {
        // Called by a page when its answer changes, so submit tracks whether every page now counts
        // as answered.
        mSubmitBtn.setEnabled(isAllQuestionCompleted());
    }

    /////////////////////////////////////////////////////////////////////
    /// 考试即将到期alert
    /////////////////////////////////////////////////////////////////////

    private void showSoonExpireAlert() {
        // Fades the warning in over 300 ms, making it visible when the fade starts, then a 2000 ms
        // timer fades it out again; tapping it ends it sooner through onClick.
        ObjectAnimator animator = ObjectAnimator.ofFloat(mSoonExpireTv, "alpha", 0f, 1f).setDuration(300);
        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                mSoonExpireTv.setVisibility(View.VISIBLE);
            }
        });
        animator.start();

        new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                dismissSoonExpireAlert();
            }
        }.start();
    }

    private void dismissSoonExpireAlert() {
        // The view is set to GONE only after the fade-out ends, so it does not vanish before it
        // has faded.
        ObjectAnimator animator = ObjectAnimator.ofFloat(mSoonExpireTv, "alpha", 1f, 0f).setDuration(300);
        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mSoonExpireTv.setVisibility(View.GONE);
            }
        });
        animator.start();
    }

    /**
     * Stops at the first page that reports no answer; pages of other types count as done, and an
     * empty list gives true.
     */
    private boolean isAllQuestionCompleted() {
        boolean rslt = true;
        for (Fragment fragment : mPagers) {
            boolean done = true;
            if (fragment instanceof MPSExamChoiceFragment) {
                done = ((MPSExamChoiceFragment)fragment).getQuestionHasDo();
            }
            else if (fragment instanceof MPSExamOpenFragment) {
                done = ((MPSExamOpenFragment)fragment).getQuestionHasDo();
            }
            if (!done) {
                rslt = done;
                break;
            }
        }

        return rslt;
    }

    // 放弃考试任务
    private void giveupExam() {
        String message = null;
        // The message depends on the counts passed in the Intent: a spent-time value of 255 picks
        // the first text, zero give-ups left picks the fourth, and otherwise the remaining count
        // is filled into the general text.
        if(mLeftSpentTime == 255){
            message = getString(ralrano.core.R.string.task_exam_drop_description1);
        }
        else if(mLeftAbandonTime == 0){//没有次数
            message = getString(ralrano.core.R.string.task_exam_drop_description4);
        }
        else{//有剩余次数
            message = String.format(getString(ralrano.core.R.string.task_exam_drop_description), mLeftAbandonTime);
        }
        // Confirming only closes the screen through the helper; nothing is submitted on this path.
        AlertHelper.show2BAlert(this, message, new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
                mHttpHelper.finishContext();
            }
        },  ralrano.core.R.string.task_exam_drop_description2, ralrano.core.R.string.task_exam_drop_description3);
    }

    @Override
    protected void onDestroy() {
        stopCountDown();
        mHttpHelper.finishContext();
        super.onDestroy();
    }

    /**
     * Extra keys read in onCreate, with the modes stored in mType.
     */
    public interface ExamFilter {
        String FIRE_TASK = "fire_task";
        String SINGLE_TASK_ID = "single_task_id";

        String DATA_ID = "data_id";
        String RESULT = "result";
        String LEFT_SPENT_TIME = "left_spent_time";
        String LEFT_ABANDON_TIME = "left_abandon_time";
        String EXPIRED_DATE = "expired_date";
        String TYPE = "exam_filter_type";
        String IS_SHOW_ANSWER = "exam_filter_is_show_answer";

        interface Type {
            int EXAM = 0;
            int SURVEY = 1;
            int EXAM_CHECK_ANSWER = 2;
            int SURVEY_CHECK_ANSWER = 3;
        }

        interface QuestionType {
            int SINGLE_CHOICE = 5; // 单选
            int MULTIPLE_CHOICE = 6; // 多选
            int FILL = 7; // 填空
            int JUDGE = 8; // 判断
            int SORT = 9; // 排序
        }
    }

    @Override
    public void isLongClickRecord(boolean isClick) {
        mIsLongClickRecord = isClick;
    }
}
