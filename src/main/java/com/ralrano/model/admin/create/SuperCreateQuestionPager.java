/*
 * Keeps the question pages of an exam or survey editor and switches which one is visible;
 * subclasses supply new pages, question types and completeness checks. A subclass calls
 * initQuestionViews once its layout is set, then addNewQuestion to append and show a page.
 * addNextQuestion appends a page only when the current one is complete. syncFragments brings the
 * fragment manager back in line after mFragments has been edited elsewhere.
 * onNextAndPushButtonStatusChanged turns next, publish and the title's right button on or off
 * together, and a RESULT_OK from the page opened by startPushPager closes this editor.
 */
package com.ralrano.model.admin.create;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.OnCreateSurveyAndExamListener;

import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 创建考试/问卷的公共部分, shared by SuperCreateExamPager and SuperCreateSurveyPager: the questions
 * are written one at a time, each in its own edit fragment. The fragments stay added in
 * question_content_frame (only the current one is shown) in the order of mFragments. Publishing
 * hands the questions to the push page, which answers RESULT_OK once they are published.
 */
public abstract class SuperCreateQuestionPager extends BaseActivity implements View.OnClickListener,
        OnCreateSurveyAndExamListener {

    /**
     * Any other request a subclass starts must use a different code, or its RESULT_OK would close
     * the editor.
     */
    private static final int REQUEST_PUSH = 1;

    protected TextView mTitleLeftBtn;
    protected TextView mTitleRightBtn;
    protected LinearLayout mTypeLayout;
    protected Button mSingleBtn;
    protected Button mMultiBtn;
    protected Button mNextBtn;
    protected Button mPushBtn;

    /** 题目编辑页, in question order */
    protected List<Fragment> mFragments = new ArrayList<Fragment>();
    /**
     * The page on screen. It is null before the first addNewQuestion and while syncFragments
     * rebuilds an emptied list.
     */
    protected Fragment mCurrentFragment;

    /** A new, empty question page. */
    protected abstract Fragment newQuestionFragment();

    /** The question's type; 0 while it has not been chosen. */
    protected abstract int getQuestionType(Fragment fragment);

    /** Whether the question is complete, which next and publish wait for. */
    protected abstract boolean isQuestionComplete(Fragment fragment);

    /**
     * Finds the title bar, question type and bottom buttons, all handled in onClick.
     */
    protected void initQuestionViews() {
        // These ids must exist in the layout set before this call, or the casts and listener calls
        // fail.
        mTitleLeftBtn = (TextView) findViewById(R.id.titlebar_left_btn);
        mTitleRightBtn = (TextView) findViewById(R.id.titlebar_right_btn);
        mTypeLayout = (LinearLayout) findViewById(R.id.question_type_layout);
        mSingleBtn = (Button) findViewById(R.id.question_type_single_btn);
        mMultiBtn = (Button) findViewById(R.id.question_type_multi_btn);
        mNextBtn = (Button) findViewById(R.id.question_next_btn);
        mPushBtn = (Button) findViewById(R.id.question_push_btn);

        mTitleLeftBtn.setOnClickListener(this);
        mTitleRightBtn.setOnClickListener(this);
        mSingleBtn.setOnClickListener(this);
        mMultiBtn.setOnClickListener(this);
        mNextBtn.setOnClickListener(this);
        mPushBtn.setOnClickListener(this);
    }

    /**
     * Adds an empty question after the others and shows it with the type choice.
     */
    protected void addNewQuestion() {
        Fragment fragment = newQuestionFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Hiding keeps the old page, with its edits, inside the frame; only the new page becomes
        // visible.
        if (mCurrentFragment != null) {
            ft.hide(mCurrentFragment);
        }
        ft.add(R.id.question_content_frame, fragment);
        ft.commit();
        // The fragment's views must exist before setQuestionType can be called on it.
        getSupportFragmentManager().executePendingTransactions();
        // The list and mCurrentFragment are updated after the transaction has run, so they match
        // what the manager holds.
        mFragments.add(fragment);
        mCurrentFragment = fragment;
        // A new page has no type yet, so the type choice is shown.
        mTypeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 下一题: only once the question on screen is complete.
     */
    protected void addNextQuestion() {
        // Does nothing when there is no page yet or the current page is incomplete.
        if (mCurrentFragment != null && isQuestionComplete(mCurrentFragment)) {
            addNewQuestion();
        }
    }

    /**
     * After the preview: drops the deleted questions, and shows the current question, or the last
     * one if the current was deleted. An emptied list starts again with a new question.
     */
    protected void syncFragments() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        List<Fragment> added = fm.getFragments();
        for (Fragment fragment : added) {
            // The question pages are the fragments in question_content_frame.
            if (fragment.getId() == R.id.question_content_frame && !mFragments.contains(fragment)) {
                ft.remove(fragment);
            }
        }
        // For an emptied list, the removals are committed and run first, so the frame is empty.
        // mCurrentFragment is then cleared so that addNewQuestion does not try to hide a removed
        // page.
        if (mFragments.size() == 0) {
            ft.commit();
            fm.executePendingTransactions();
            mCurrentFragment = null;
            addNewQuestion();
            return;
        }
        if (!mFragments.contains(mCurrentFragment)) {
            // For example, with pages A, B and C and the current page B deleted, the list becomes
            // A, C and C becomes current.
            mCurrentFragment = mFragments.get(mFragments.size() - 1);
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
        // The type choice appears only while the current page's type is 0, and the buttons follow
        // that page's completeness.
        mTypeLayout.setVisibility(getQuestionType(mCurrentFragment) == 0 ? View.VISIBLE : View.GONE);
        onNextAndPushButtonStatusChanged(isQuestionComplete(mCurrentFragment));
    }

    @Override
    public void onNextAndPushButtonStatusChanged(boolean isEnalbe) {
        // Next, publish and preview all wait until the question on screen is complete, so every
        // question behind it is complete too.
        mNextBtn.setEnabled(isEnalbe);
        mPushBtn.setEnabled(isEnalbe);
        mTitleRightBtn.setEnabled(isEnalbe);
    }

    /**
     * 发布: opens the push page with the questions as "review_root_data".
     */
    protected void startPushPager(Class<?> pushPager, JSONObject rootData) {
        Intent intent = new Intent(this, pushPager);
        intent.putExtra("from_review_pager", false);
        // The questions travel as the JSON text of rootData.
        intent.putExtra("review_root_data", rootData.toString());
        startActivityForResult(intent, REQUEST_PUSH);
        overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as leaving the push page without publishing, keeps the editor
        // open.
        if (requestCode == REQUEST_PUSH && resultCode == Activity.RESULT_OK) {
            // Published: the exam or survey is done, so the editor closes as well.
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        }
    }

    @Override
    public void onBackPressed() {
        // Back never closes the editor directly; it asks first.
        showGiveupCreateDialog();
    }

    /**
     * 放弃创建
     */
    protected void showGiveupCreateDialog() {
        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
        builder.setTitle(ralrano.core.R.string.dialog_general_title2);
        builder.setMessage(ralrano.core.R.string.push_giveup_tip);
        builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
                finish();
                // Confirming closes with the same animation used after publishing.
                overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
            }
        });
        // Cancel has no listener of its own.
        builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
        builder.create().show();
    }
}
