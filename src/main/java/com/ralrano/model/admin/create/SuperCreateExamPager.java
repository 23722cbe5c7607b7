package com.ralrano.model.admin.create;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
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
import com.ralrano.adapters.SuperCreateExamSortListAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.OnCreateSurveyAndExamListener;
import com.ralrano.modules.SuperCreateEntity;
import com.ralrano.utils.GKUtils;

import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.dragsortlist.DragSortController;
import ralrano.core.component.dragsortlist.DragSortListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 创建考试: the exam is written one question at a time, each in its own
 * SuperCreateExamEditFragment. The fragments stay added (only the current one is shown) in the
 * order of mFragments. The preview layer lists the questions for reordering and deleting, and
 * publishing hands the questions to SuperCreateExamPushPager.
 */
public class SuperCreateExamPager extends BaseActivity implements View.OnClickListener,
        OnCreateSurveyAndExamListener {

    public static final String TAG = SuperCreateExamPager.class.getSimpleName();

    private static final int REQUEST_PUSH = 1;

    private TextView mTitleLeftBtn;
    private TextView mTitleRightBtn;
    private LinearLayout mTypeLayout;
    private Button mSingleBtn;
    private Button mMultiBtn;
    private Button mNextBtn;
    private Button mPushBtn;

    /** 预览排序 */
    private View mPreviewLayout;
    private TextView mPreviewBackBtn;
    private TextView mPreviewEditBtn;
    private DragSortListView mSortList;
    private DragSortController mSortController;
    private SuperCreateExamSortListAdapter mSortAdapter;
    private List<SuperCreateEntity> mPreviewDatas = new ArrayList<SuperCreateEntity>();

    /** 题目编辑页, in question order */
    private List<Fragment> mFragments = new ArrayList<Fragment>();
    private SuperCreateExamEditFragment mCurrentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_super_create_exam_pager);
        initViews();
        addNewQuestion();
    }

    private void initViews() {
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

        mPreviewLayout = findViewById(R.id.question_preview_layout);
        mPreviewBackBtn = (TextView) findViewById(R.id.preview_left_btn);
        mPreviewEditBtn = (TextView) findViewById(R.id.preview_right_btn);
        mPreviewBackBtn.setOnClickListener(this);
        mPreviewEditBtn.setOnClickListener(this);

        mSortList = (DragSortListView) findViewById(R.id.exam_sort_list);
        mSortController = new DragSortController(mSortList);
        mSortController.setDragHandleId(R.id.item_sort_icon);
        mSortController.setRemoveEnabled(false);
        mSortController.setSortEnabled(true);
        mSortController.setBackgroundColor(Color.TRANSPARENT);
        mSortController.setDragInitMode(1);
        mSortList.setFloatViewManager(mSortController);
        mSortList.setOnTouchListener(mSortController);
        mSortList.setDropListener(onDrop);
        mSortAdapter = new SuperCreateExamSortListAdapter(this, mPreviewDatas);
        mSortList.setAdapter(mSortAdapter);
    }

    /**
     * Adds an empty question after the others and shows it with the type choice.
     */
    private void addNewQuestion() {
        SuperCreateExamEditFragment fragment = new SuperCreateExamEditFragment();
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
     * After the preview: drops the deleted questions, and shows the current question, or the last
     * one if the current was deleted. An emptied list starts again with a new question.
     */
    private void syncFragments() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        List<Fragment> added = fm.getFragments();
        for (Fragment fragment : added) {
            if (fragment instanceof SuperCreateExamEditFragment && !mFragments.contains(fragment)) {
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
            mCurrentFragment = (SuperCreateExamEditFragment) mFragments.get(mFragments.size() - 1);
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
            showPreview();
        } else if (v == mSingleBtn) {
            setQuestionType(SuperCreateExamEditFragment.QuestionType.Single);
        } else if (v == mMultiBtn) {
            setQuestionType(SuperCreateExamEditFragment.QuestionType.Multi);
        } else if (v == mNextBtn) {// 下一题
            if (mCurrentFragment != null && mCurrentFragment.isNextAndPushButtonEnable()) {
                addNewQuestion();
            }
        } else if (v == mPushBtn) {// 发布
            Intent intent = new Intent(this, SuperCreateExamPushPager.class);
            intent.putExtra("from_review_pager", false);
            intent.putExtra("review_root_data", buildExamData().toString());
            startActivityForResult(intent, REQUEST_PUSH);
            overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
        } else if (v == mPreviewBackBtn) {
            // The new order (and any deletions) is applied only through this button.
            mFragments.clear();
            for (SuperCreateEntity item : mPreviewDatas) {
                mFragments.add(item.getFragment());
            }
            mPreviewLayout.setVisibility(View.GONE);
            syncFragments();
        } else if (v == mPreviewEditBtn) {
            // Toggles edit mode: drag handles and delete icons show only while editing, and the
            // back button waits until editing is finished.
            boolean editable = mSortAdapter.getEditable();
            mSortAdapter.setEditale(!editable);
            mPreviewEditBtn.setText(editable ? ralrano.core.R.string.survey_edit : ralrano.core.R.string.survey_complete);
            mSortList.setDragEnabled(!editable);
            mPreviewBackBtn.setEnabled(editable);
        }
    }

    private void setQuestionType(SuperCreateExamEditFragment.QuestionType type) {
        if (mCurrentFragment != null) {
            mCurrentFragment.setQuestionType(type);
            mTypeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Lists every question title in the current order, in browse mode.
     */
    private void showPreview() {
        mPreviewDatas.clear();
        for (Fragment fragment : mFragments) {
            String title = ((SuperCreateExamEditFragment) fragment).getQuestionContent();
            mPreviewDatas.add(new SuperCreateEntity(title, fragment));
        }
        mSortAdapter.setEditale(false);
        mSortList.setDragEnabled(false);
        mPreviewEditBtn.setText(ralrano.core.R.string.survey_edit);
        mPreviewBackBtn.setEnabled(true);
        mPreviewLayout.setVisibility(View.VISIBLE);
    }

    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            if (from != to) {
                SuperCreateEntity item = mSortAdapter.getItem(from);
                mSortAdapter.remove(item);
                mSortAdapter.insert(item, to);
            }
        }
    };

    /**
     * The questions in the shape of the exam paper review response, which the push page reads:
     * {"code": 0, "detail": {"name": "", "questions": [{"type", "title", "candidate": [{"text",
     * "is_correct"}]}]}}. Unfinished questions are left out.
     */
    private JSONObject buildExamData() {
        JSONObject root = new JSONObject();
        try {
            JSONArray questions = new JSONArray();
            for (Fragment fragment : mFragments) {
                SuperCreateExamEditFragment editFragment = (SuperCreateExamEditFragment) fragment;
                if (editFragment.getQuestionType() == 0 || !editFragment.isNextAndPushButtonEnable()) {
                    continue;
                }
                JSONObject question = new JSONObject();
                question.put("type", editFragment.getQuestionType());
                question.put("title", editFragment.getQuestionContent());
                JSONArray candidates = new JSONArray();
                putCandidates(candidates, editFragment.getCorrentOptionContainer(), true);
                putCandidates(candidates, editFragment.getOtherOptionContainer(), false);
                question.put("candidate", candidates);
                questions.put(question);
            }
            JSONObject detail = new JSONObject();
            detail.put("name", "");
            detail.put("question_number", questions.length());
            detail.put("questions", questions);
            root.put("code", 0);
            root.put("detail", detail);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return root;
    }

    private void putCandidates(JSONArray candidates, LinearLayout container, boolean isCorrect) throws Exception {
        for (int i = 0; i < container.getChildCount(); i++) {
            EditText inputEt = (EditText) container.getChildAt(i).findViewById(R.id.option_edit);
            JSONObject candidate = new JSONObject();
            candidate.put("text", inputEt.getText().toString().trim());
            candidate.put("is_correct", isCorrect);
            candidates.put(candidate);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PUSH && resultCode == Activity.RESULT_OK) {
            // Published: the exam is done, so the editor closes as well.
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        }
    }

    @Override
    public void onBackPressed() {
        if (mPreviewLayout.getVisibility() == View.VISIBLE) {
            // Back leaves the preview without applying its order, as the survey preview does.
            mPreviewLayout.setVisibility(View.GONE);
        } else {
            showGiveupCreateDialog();
        }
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
