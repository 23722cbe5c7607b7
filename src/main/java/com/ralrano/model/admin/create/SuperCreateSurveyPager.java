package com.ralrano.model.admin.create;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.OnCreateSurveyAndExamListener;
import com.ralrano.utils.GKUtils;

import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 创建问卷: the survey is written one question at a time, each in its own
 * SuperCreateSurveyEditFragment. The fragments stay added (only the current one is shown), in the
 * order of getFragments(), which SuperCreateSurveyPreviewPager reorders and prunes. Publishing
 * hands the questions to SuperCreateSurveyPushPager.
 */
public class SuperCreateSurveyPager extends BaseActivity implements View.OnClickListener,
        OnCreateSurveyAndExamListener {

    public static final String TAG = SuperCreateSurveyPager.class.getSimpleName();

    /**
     * Set in onCreate and cleared in onDestroy; the preview page reaches the questions through it.
     */
    public static Context mContext = null;

    private static final int REQUEST_PREVIEW = 0;
    private static final int REQUEST_PUSH = 1;

    private TextView mTitleLeftBtn;
    private TextView mTitleRightBtn;
    private LinearLayout mTypeLayout;
    private Button mSingleBtn;
    private Button mMultiBtn;
    private Button mOpenBtn;
    private Button mNextBtn;
    private Button mPushBtn;

    /** 题目编辑页, in question order */
    private List<Fragment> mFragments = new ArrayList<Fragment>();
    private SuperCreateSurveyEditFragment mCurrentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_super_create_survey_pager);
        mContext = this;
        initViews();
        addNewQuestion();
    }

    private void initViews() {
        mTitleLeftBtn = (TextView) findViewById(R.id.titlebar_left_btn);
        mTitleRightBtn = (TextView) findViewById(R.id.titlebar_right_btn);
        mTypeLayout = (LinearLayout) findViewById(R.id.question_type_layout);
        mSingleBtn = (Button) findViewById(R.id.question_type_single_btn);
        mMultiBtn = (Button) findViewById(R.id.question_type_multi_btn);
        mOpenBtn = (Button) findViewById(R.id.question_type_open_btn);
        mNextBtn = (Button) findViewById(R.id.question_next_btn);
        mPushBtn = (Button) findViewById(R.id.question_push_btn);

        mTitleLeftBtn.setOnClickListener(this);
        mTitleRightBtn.setOnClickListener(this);
        mSingleBtn.setOnClickListener(this);
        mMultiBtn.setOnClickListener(this);
        mOpenBtn.setOnClickListener(this);
        mNextBtn.setOnClickListener(this);
        mPushBtn.setOnClickListener(this);
    }

    /**
     * The live list of question fragments; the preview page clears and refills it in its order.
     */
    public List<Fragment> getFragments() {
        return mFragments;
    }

    /**
     * Adds an empty question after the others and shows it with the type choice.
     */
    private void addNewQuestion() {
        SuperCreateSurveyEditFragment fragment = new SuperCreateSurveyEditFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (mCurrentFragment != null) {
            ft.hide(mCurrentFragment);
        }
        ft.add(R.id.question_content_frame, fragment);
        ft.commit();
        // The fragment's views must exist before setQuestionType can be called on it.
        getSupportFragmentManager().executePendingTransactions();
        mFragments.add(fragment);
        mCurrentFragment = fragment;
        mTypeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * After the preview page: drops the fragments it deleted, and shows the current question, or
     * the last one if the current was deleted. An emptied list starts again with a new question.
     */
    private void syncFragments() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        List<Fragment> added = fm.getFragments();
        for (Fragment fragment : added) {
            if (fragment instanceof SuperCreateSurveyEditFragment && !mFragments.contains(fragment)) {
                ft.remove(fragment);
            }
        }
        if (mFragments.size() == 0) {
            ft.commit();
            fm.executePendingTransactions();
            mCurrentFragment = null;
            addNewQuestion();
            return;
        }
        if (!mFragments.contains(mCurrentFragment)) {
            mCurrentFragment = (SuperCreateSurveyEditFragment) mFragments.get(mFragments.size() - 1);
        }
        for (Fragment fragment : mFragments) {
            if (fragment == mCurrentFragment) {
                ft.show(fragment);
            } else {
                ft.hide(fragment);
            }
        }
        ft.commit();
        fm.executePendingTransactions();
        mTypeLayout.setVisibility(mCurrentFragment.getQuestionType() == 0 ? View.VISIBLE : View.GONE);
        onNextAndPushButtonStatusChanged(mCurrentFragment.isNextAndPushButtonEnable());
    }

    @Override
    public void onNextAndPushButtonStatusChanged(boolean isEnalbe) {
        // Next, publish and preview all wait until the question on screen is complete, so every
        // question behind it is complete too.
        mNextBtn.setEnabled(isEnalbe);
        mPushBtn.setEnabled(isEnalbe);
        mTitleRightBtn.setEnabled(isEnalbe);
    }

    @Override
    public void onClick(View v) {
        if (GKUtils.isFastDoubleClick() || isFinishing()) {
            return;
        }
        if (v == mTitleLeftBtn) {
            showGiveupCreateDialog();
        } else if (v == mTitleRightBtn) {// 预览排序
            Intent intent = new Intent(this, SuperCreateSurveyPreviewPager.class);
            startActivityForResult(intent, REQUEST_PREVIEW);
            overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
        } else if (v == mSingleBtn) {
            setQuestionType(SuperCreateSurveyEditFragment.QuestionType.Single);
        } else if (v == mMultiBtn) {
            setQuestionType(SuperCreateSurveyEditFragment.QuestionType.Multi);
        } else if (v == mOpenBtn) {
            setQuestionType(SuperCreateSurveyEditFragment.QuestionType.Open);
        } else if (v == mNextBtn) {// 下一题
            if (mCurrentFragment != null && mCurrentFragment.isNextAndPushButtonEnable()) {
                addNewQuestion();
            }
        } else if (v == mPushBtn) {// 发布
            Intent intent = new Intent(this, SuperCreateSurveyPushPager.class);
            intent.putExtra("from_review_pager", false);
            intent.putExtra("review_root_data", buildSurveyData().toString());
            startActivityForResult(intent, REQUEST_PUSH);
            overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
        }
    }

    private void setQuestionType(SuperCreateSurveyEditFragment.QuestionType type) {
        if (mCurrentFragment != null) {
            mCurrentFragment.setQuestionType(type);
            mTypeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The questions in the shape of the survey review response, which the push page reads:
     * {"results": {"name": "", "questions": [{"question_type", "text", "candidates": [...]}]}}.
     * Unfinished questions are left out.
     */
    private JSONObject buildSurveyData() {
        JSONObject root = new JSONObject();
        try {
            JSONArray questions = new JSONArray();
            for (Fragment fragment : mFragments) {
                SuperCreateSurveyEditFragment editFragment = (SuperCreateSurveyEditFragment) fragment;
                if (editFragment.getQuestionType() == 0 || !editFragment.isNextAndPushButtonEnable()) {
                    continue;
                }
                JSONObject question = new JSONObject();
                question.put("question_type", editFragment.getQuestionType());
                question.put("text", editFragment.getQuestionContent());
                JSONArray candidates = new JSONArray();
                // Open questions (type 3) have no options.
                if (editFragment.getQuestionType() != 3) {
                    LinearLayout container = editFragment.getOptionContainer();
                    for (int i = 0; i < container.getChildCount(); i++) {
                        EditText inputEt = (EditText) container.getChildAt(i).findViewById(R.id.option_edit);
                        candidates.put(inputEt.getText().toString().trim());
                    }
                }
                question.put("candidates", candidates);
                questions.put(question);
            }
            JSONObject results = new JSONObject();
            results.put("name", "");
            results.put("questions", questions);
            root.put("count", questions.length());
            root.put("results", results);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return root;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PREVIEW) {
            syncFragments();
        } else if (requestCode == REQUEST_PUSH && resultCode == Activity.RESULT_OK) {
            // Published: the survey is done, so the editor closes as well.
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        }
    }

    @Override
    public void onBackPressed() {
        showGiveupCreateDialog();
    }

    @Override
    protected void onDestroy() {
        mContext = null;
        super.onDestroy();
    }

    /**
     * 放弃创建
     */
    private void showGiveupCreateDialog() {
        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
        builder.setTitle(ralrano.core.R.string.dialog_general_title2);
        builder.setMessage(ralrano.core.R.string.push_giveup_tip);
        builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
                finish();
                overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
            }
        });
        builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
        builder.create().show();
    }
}
