/*
 * Builds an exam question by question on top of SuperCreateQuestionPager, whose mFragments,
 * mCurrentFragment, buttons, addNewQuestion, addNextQuestion and syncFragments this class uses.
 * This subclass supplies the exam edit fragment, reads each question's type and completeness, and
 * adds a drag-sort preview. The preview works on mPreviewDatas, a snapshot that pairs each
 * question's title with its fragment. Drops reorder that snapshot, and only the preview's back
 * button writes it back into mFragments. Publishing turns the finished questions into JSON and
 * passes it to SuperCreateExamPushPager.
 */
package com.ralrano.model.admin.create;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.SuperCreateExamSortListAdapter;
import com.ralrano.modules.SuperCreateEntity;
import com.ralrano.utils.GKUtils;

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
public class SuperCreateExamPager extends SuperCreateQuestionPager {

    public static final String TAG = SuperCreateExamPager.class.getSimpleName();

    /** 预览排序 */
    private View mPreviewLayout;
    private TextView mPreviewBackBtn;
    private TextView mPreviewEditBtn;
    private DragSortListView mSortList;
    private DragSortController mSortController;
    private SuperCreateExamSortListAdapter mSortAdapter;
    private List<SuperCreateEntity> mPreviewDatas = new ArrayList<SuperCreateEntity>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_super_create_exam_pager);
        // The first question is added only after initViews has found the shared question views.
        initViews();
        addNewQuestion();
    }

    private void initViews() {
        initQuestionViews();

        mPreviewLayout = findViewById(R.id.question_preview_layout);
        mPreviewBackBtn = (TextView) findViewById(R.id.preview_left_btn);
        mPreviewEditBtn = (TextView) findViewById(R.id.preview_right_btn);
        mPreviewBackBtn.setOnClickListener(this);
        mPreviewEditBtn.setOnClickListener(this);

        mSortList = (DragSortListView) findViewById(R.id.exam_sort_list);
        mSortController = new DragSortController(mSortList);
        mSortController.setDragHandleId(R.id.item_sort_icon);
        // Rows can be dragged to reorder, but removal by gesture is off.
        mSortController.setRemoveEnabled(false);
        mSortController.setSortEnabled(true);
        mSortController.setBackgroundColor(Color.TRANSPARENT);
        mSortController.setDragInitMode(1);
        mSortList.setFloatViewManager(mSortController);
        mSortList.setOnTouchListener(mSortController);
        mSortList.setDropListener(onDrop);
        // The adapter is given mPreviewDatas, the same list that showPreview fills and that the
        // back button reads.
        mSortAdapter = new SuperCreateExamSortListAdapter(this, mPreviewDatas);
        mSortList.setAdapter(mSortAdapter);
    }

    @Override
    protected Fragment newQuestionFragment() {
        return new SuperCreateExamEditFragment();
    }

    @Override
    protected int getQuestionType(Fragment fragment) {
        return ((SuperCreateExamEditFragment) fragment).getQuestionType();
    }

    @Override
    protected boolean isQuestionComplete(Fragment fragment) {
        // A question counts as complete when its edit fragment reports that its next and publish
        // buttons would be enabled.
        return ((SuperCreateExamEditFragment) fragment).isNextAndPushButtonEnable();
    }

    @Override
    public void onClick(View v) {
        // The click is ignored during a fast double click or while the activity is finishing.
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
            addNextQuestion();
        } else if (v == mPushBtn) {// 发布
            startPushPager(SuperCreateExamPushPager.class, buildExamData());
        } else if (v == mPreviewBackBtn) {
            // The new order (and any deletions) is applied only through this button.
            mFragments.clear();
            // mFragments is rebuilt entirely from the preview rows, so their order becomes the
            // question order and a fragment missing from the rows is dropped.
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
            ((SuperCreateExamEditFragment) mCurrentFragment).setQuestionType(type);
            // The type picker is hidden once a type is applied. When there is no current question,
            // the click does nothing.
            mTypeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Lists every question title in the current order, in browse mode.
     */
    private void showPreview() {
        // The snapshot is rebuilt from scratch on every opening, so titles edited since the last
        // preview show up and any earlier unapplied reordering is discarded.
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
            // Dropping a row onto its own place does nothing. Otherwise the row is removed and
            // then inserted at to. For example, moving row 0 to row 2 in [A, B, C] gives [B, C,
            // A].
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
                // Questions with type 0, and questions that are not complete, are skipped.
                // question_number therefore counts only the entries in questions, not the
                // fragments.
                if (editFragment.getQuestionType() == 0 || !editFragment.isNextAndPushButtonEnable()) {
                    continue;
                }
                JSONObject question = new JSONObject();
                question.put("type", editFragment.getQuestionType());
                question.put("title", editFragment.getQuestionContent());
                JSONArray candidates = new JSONArray();
                // All correct options are written first and all other options after them, so a
                // question's candidate order follows the two containers, not the order the options
                // were typed.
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
            // Every child of the container must hold an EditText with id option_edit. Its text is
            // trimmed before it is stored.
            EditText inputEt = (EditText) container.getChildAt(i).findViewById(R.id.option_edit);
            JSONObject candidate = new JSONObject();
            candidate.put("text", inputEt.getText().toString().trim());
            candidate.put("is_correct", isCorrect);
            candidates.put(candidate);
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
}
