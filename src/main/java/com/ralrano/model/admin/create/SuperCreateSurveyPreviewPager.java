/*
 * Lists the survey's question titles in a drag-sortable list so they can be reordered, then writes
 * the new order back into the creating page's fragment list. It reaches that page through the
 * static SuperCreateSurveyPager.mContext. Each SuperCreateSurveyEditFragment is copied, with its
 * title, into a SuperCreateEntity, and drops on the DragSortListView move those entries. Only the
 * left title button writes mListDatas back; the right button switches between an editing mode with
 * dragging and a done mode.
 */
package com.ralrano.model.admin.create;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.SuperCreateSurveySortListAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.modules.SuperCreateEntity;
import com.ralrano.utils.GKUtils;

import ralrano.core.component.dragsortlist.DragSortController;
import ralrano.core.component.dragsortlist.DragSortListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 问卷题目预览排序界面
 */
public class SuperCreateSurveyPreviewPager extends BaseActivity implements View.OnClickListener {
    public static final String TAG = SuperCreateSurveyPreviewPager.class.getSimpleName();

    private TextView mTitleLeftBtn;
    private TextView mTitleRightBtn;

    private SuperCreateSurveySortListAdapter mSortAdapter;
    private DragSortController mSortController;
    private DragSortListView mSortList;

    private List<SuperCreateEntity> mListDatas = new ArrayList<>(); //data
    /**
     * Null when SuperCreateSurveyPager.mContext was null during onCreate; no questions are listed
     * then.
     */
    private SuperCreateSurveyPager mRootPager = null;  // 上一级界面

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_super_create_survey_preview_pager);

        //获取根页面
        if (SuperCreateSurveyPager.mContext != null) {
            // Casts whatever mContext references to the creating page; any other object makes this
            // cast throw.
            mRootPager = (SuperCreateSurveyPager) SuperCreateSurveyPager.mContext;
        }

        //初始化origin views
        initViews();
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        mTitleLeftBtn = (TextView) findViewById(R.id.titlebar_left_btn);
        mTitleRightBtn = (TextView) findViewById(R.id.titlebar_right_btn);

        mSortList = (DragSortListView) findViewById(R.id.survey_sort_list);
        // Drags start from each row's item_sort_icon view. Removal is turned off, so rows can only
        // be reordered.
        mSortController = new DragSortController(mSortList);
        mSortController.setDragHandleId(R.id.item_sort_icon); //拖动库
        mSortController.setRemoveEnabled(false);
        mSortController.setSortEnabled(true);
        mSortController.setBackgroundColor(Color.TRANSPARENT);
        mSortController.setDragInitMode(1); //拖动时开始
        mSortList.setFloatViewManager(mSortController);
        mSortList.setOnTouchListener(mSortController);
        mSortList.setDragEnabled(true);
        mSortList.setDropListener(onDrop);

        //ADAPTER copy  数据
        try {
            if (mRootPager != null) {
                // Every fragment must be a SuperCreateSurveyEditFragment. Any other type throws in
                // the cast below; the exception is caught, and the entries added before it remain.
                List<Fragment> resetQuestionList = mRootPager.getFragments();
                if (resetQuestionList == null) return;

                if (mListDatas == null) {
                    mListDatas = new ArrayList<>();
                }
                mListDatas.clear();
                for (int i = 0; i < resetQuestionList.size(); i++) {
                    Fragment fragment = resetQuestionList.get(i);
                    String title = ((SuperCreateSurveyEditFragment) fragment).getQuestionContent();
                    // Keeps the fragment next to its title so the order can be written back later.
                    SuperCreateEntity item = new SuperCreateEntity(title, fragment);
                    mListDatas.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mSortAdapter = new SuperCreateSurveySortListAdapter(this, mListDatas);
        mSortList.setAdapter(mSortAdapter);
        mTitleLeftBtn.setOnClickListener(this);
        mTitleRightBtn.setOnClickListener(this);

    }

    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // Moves one entry by removing it at its old index and inserting it at the drop index;
            // a drop in place changes nothing.
            if (from != to) {
                SuperCreateEntity item = (SuperCreateEntity) mSortAdapter.getItem(from);
                mSortAdapter.remove(item);
                mSortAdapter.insert(item, to);
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Closes without writing mListDatas back, so a new order is kept only through the left
        // title button.
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    @Override
    public void onClick(View v) {
        if (GKUtils.isFastDoubleClick()) return;
        if (v == mTitleLeftBtn) { // 退出
            try {
                // Clears the list from getFragments and refills it in place, in mListDatas order,
                // rather than replacing it.
                List<Fragment> resetQuestionList = mRootPager.getFragments();
                resetQuestionList.clear();

                for (int i = 0; i < mListDatas.size(); i++) {
                    SuperCreateEntity item = mListDatas.get(i);
                    resetQuestionList.add(item.getFragment());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        } else if (v == mTitleRightBtn) {
            // Entering edit mode shows the complete label, enables dragging and disables the left
            // button, so the user must tap complete before leaving. Tapping again reverses all
            // three.
            boolean canEditabled = mSortAdapter.getEditable();

            //设置是否可编辑
            mSortAdapter.setEditale(!canEditabled);

            //编辑 / 完成
            mTitleRightBtn.setText(canEditabled ? ralrano.core.R.string.survey_edit : ralrano.core.R.string.survey_complete);

            //拖动权限
            mSortList.setDragEnabled(canEditabled ? false : true);

            //返回按钮状态
            mTitleLeftBtn.setEnabled(canEditabled);
        }
    }
}
