/*
 * Runs the survey editor. Each question is a fragment made by newQuestionFragment; onCreate makes
 * the first one, and the next button calls addNextQuestion for more. Type buttons set the current
 * question's type. The title-right button opens the preview page, which reaches the fragment list
 * through the static mContext; on return, syncFragments drops the questions it deleted. Publishing
 * turns the finished questions into review-shaped JSON and passes it to the push page through
 * startPushPager.
 */
package com.ralrano.model.admin.create;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.utils.GKUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 创建问卷: the survey is written one question at a time, each in its own
 * SuperCreateSurveyEditFragment. The fragments stay added (only the current one is shown), in the
 * order of getFragments(), which SuperCreateSurveyPreviewPager reorders and prunes. Publishing
 * hands the questions to SuperCreateSurveyPushPager.
 */
public class SuperCreateSurveyPager extends SuperCreateQuestionPager {

    public static final String TAG = SuperCreateSurveyPager.class.getSimpleName();

    /**
     * Set in onCreate and cleared in onDestroy; the preview page reaches the questions through it.
     */
    public static Context mContext = null;

    /**
     * Request code of the preview page; onActivityResult matches it to run syncFragments.
     */
    private static final int REQUEST_PREVIEW = 0;

    private Button mOpenBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_super_create_survey_pager);
        // Set as soon as the activity exists, so the preview page, which starts later, can reach
        // getFragments through it.
        mContext = this;
        initViews();
        // The editor always opens with one blank question.
        addNewQuestion();
    }

    private void initViews() {
        initQuestionViews();
        mOpenBtn = (Button) findViewById(R.id.question_type_open_btn);
        mOpenBtn.setOnClickListener(this);
    }

    /**
     * The live list of question fragments; the preview page clears and refills it in its order.
     */
    public List<Fragment> getFragments() {
        return mFragments;
    }

    @Override
    protected Fragment newQuestionFragment() {
        return new SuperCreateSurveyEditFragment();
    }

    @Override
    protected int getQuestionType(Fragment fragment) {
        // Both hooks cast to SuperCreateSurveyEditFragment. The casts rely on every question
        // fragment coming from newQuestionFragment.
        return ((SuperCreateSurveyEditFragment) fragment).getQuestionType();
    }

    @Override
    protected boolean isQuestionComplete(Fragment fragment) {
        return ((SuperCreateSurveyEditFragment) fragment).isNextAndPushButtonEnable();
    }

    @Override
    public void onClick(View v) {
        // Fast repeat taps and taps while the activity is closing are dropped before any branch
        // runs.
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
            addNextQuestion();
        } else if (v == mPushBtn) {// 发布
            startPushPager(SuperCreateSurveyPushPager.class, buildSurveyData());
        }
    }

    private void setQuestionType(SuperCreateSurveyEditFragment.QuestionType type) {
        // With no current question, a type tap does nothing and the type picker stays visible.
        if (mCurrentFragment != null) {
            ((SuperCreateSurveyEditFragment) mCurrentFragment).setQuestionType(type);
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
            // Questions are written in list order, which is the order the preview page left them
            // in.
            for (Fragment fragment : mFragments) {
                SuperCreateSurveyEditFragment editFragment = (SuperCreateSurveyEditFragment) fragment;
                // Skips questions still of type 0 and those that fail the next/publish check, so
                // an unfinished last question never reaches the push page.
                if (editFragment.getQuestionType() == 0 || !editFragment.isNextAndPushButtonEnable()) {
                    continue;
                }
                JSONObject question = new JSONObject();
                question.put("question_type", editFragment.getQuestionType());
                question.put("text", editFragment.getQuestionContent());
                JSONArray candidates = new JSONArray();
                // Open questions (type 3) have no options.
                if (editFragment.getQuestionType() != 3) {
                    // Each child row of the option container holds an option_edit field. Its text
                    // is trimmed, so "  Yes " is sent as "Yes".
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
            // count is the number of questions kept after skipping; for example, 4 questions with
            // one unfinished give a count of 3.
            root.put("count", questions.length());
            root.put("results", results);
        } catch (Exception e) {
            // On a JSON error the partly filled root is still returned, possibly without "results"
            // or "count".
            e.printStackTrace();
        }
        return root;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Publishing is handled by the super call.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PREVIEW) {
            // After the preview page: drops the fragments it deleted.
            syncFragments();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the static reference so it does not outlive this activity.
        mContext = null;
        super.onDestroy();
    }
}
