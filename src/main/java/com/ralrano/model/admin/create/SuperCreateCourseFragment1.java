/*
 * Manages the ordered chapter list while a course is being built, using a drag-sortable list, an
 * empty-state tip and a bottom bar whose four layouts are chosen by changeBottomBarLayout. Adding
 * a chapter runs as a chain of screens started with startActivityForResult on the hosting
 * activity, so their results arrive at the activity, not here. setTypeWindowIndex and
 * setFileWindowIndex open the next screen for the choice made, and setSelectedChapters appends the
 * chapters that come back. The title's right button is enabled only while hasEditCompleted holds,
 * and it moves the host to its second fragment; the left button asks the host to confirm giving
 * up. The host must be a SuperCreateCoursePager.
 */
package com.ralrano.model.admin.create;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.SuperCreateSortListAdapter;
import com.ralrano.model.mobiletask.MobileTaskEditPager;
import com.ralrano.modules.SuperChapterEntity;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;

import ralrano.core.component.dragsortlist.DragSortController;
import ralrano.core.component.dragsortlist.DragSortListView;

import java.util.ArrayList;
import java.util.List;

public class SuperCreateCourseFragment1 extends Fragment implements View.OnClickListener {
	public static final String TAG = SuperCreateCourseFragment1.class.getSimpleName();
	
	private TextView mEmptyTips;
	private TextView mTitleLeftBtn;
	private TextView mTitleRightBtn;
	
	private DragSortController mSortController;
	private DragSortListView mSortList;
	private LinearLayout mBottomBar;
	private LinearLayout mAddChapterBtn;
	private LinearLayout mEditFinishBtn;
	private LinearLayout mDoubleLayout;
	private LinearLayout mDoubleLayoutEditBtn;
	private LinearLayout mDoubleLayoutAddBtn;
	
	private SuperCreateSortListAdapter mSortAdapter;
	
	/**
	 * Backing data for mSortAdapter; getAllChapters hands out this same list.
	 */
	private List<SuperChapterEntity> mSortListData = new ArrayList<SuperChapterEntity>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v4_super_create_course_frg1, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews();
		// The bottom bar stays hidden while the type chooser opens right away for the first
		// chapter.
		changeBottomBarLayout(0);
		
		Intent intent = new Intent(getActivity(), SuperCreateSelectWindow1.class);
		getActivity().startActivityForResult(intent, 0);
	}
	
	protected void initViews() {
		mTitleLeftBtn = (TextView)getView().findViewById(R.id.titlebar_left_btn);
		mTitleRightBtn = (TextView)getView().findViewById(R.id.titlebar_right_btn);
		mEmptyTips = (TextView)getView().findViewById(R.id.chapter_empty_tip);
		mEmptyTips.setText(Html.fromHtml(getString(ralrano.core.R.string.super_create_course_empty)));
		mBottomBar = (LinearLayout)getView().findViewById(R.id.bottom_bar);
		mAddChapterBtn = (LinearLayout)getView().findViewById(R.id.add_chapter_btn);
		mEditFinishBtn = (LinearLayout)getView().findViewById(R.id.edit_finish_btn);
		mDoubleLayout = (LinearLayout)getView().findViewById(R.id.double_layout);
		mDoubleLayoutEditBtn = (LinearLayout)getView().findViewById(R.id.double_layout_edit_chapter_btn);
		mDoubleLayoutAddBtn = (LinearLayout)getView().findViewById(R.id.double_layout_add_chapter_btn);
		
		mTitleLeftBtn.setOnClickListener(this);
		mTitleRightBtn.setOnClickListener(this);
		mAddChapterBtn.setOnClickListener(this);
		mEditFinishBtn.setOnClickListener(this);
		mDoubleLayoutEditBtn.setOnClickListener(this);
		mDoubleLayoutAddBtn.setOnClickListener(this);
		
		// Dragging starts only from the item's sort icon; sorting is turned on and removal is
		// turned off.
		mSortList = (DragSortListView) getView().findViewById(R.id.create_sort_list_view);
		mSortController = new DragSortController(mSortList);
		mSortController.setDragHandleId(R.id.item_sort_icon);
		mSortController.setRemoveEnabled(false);
		mSortController.setSortEnabled(true);
		mSortController.setBackgroundColor(Color.TRANSPARENT);
		mSortController.setDragInitMode(1);
		mSortList.setFloatViewManager(mSortController);
		mSortList.setOnTouchListener(mSortController);
		mSortList.setDragEnabled(true);
		mSortList.setDropListener(onDrop);
		
		// The adapter reports when the list empties or fills. When it empties, the next button is
		// disabled and the empty tip is shown; when it fills, the code checks again that every
		// chapter has a title.
		mSortAdapter = new SuperCreateSortListAdapter(getActivity(), mSortListData, new SuperCreateSortListAdapter.OnListStatusCallback() {
			@Override
			public void onEmptyCallback() {
				mTitleRightBtn.setEnabled(false);
				changeBottomBarLayout(1);
			}
			@Override
			public void onFillCallback() {
				mTitleRightBtn.setEnabled(hasEditCompleted());	
			}
		});
		mSortList.setAdapter(mSortAdapter);
	}
	
	@Override
	public void onClick(View v) {
		// 防重复点击
		if (GKUtils.isFastDoubleClick()) {
			return;
		}
		if (v == mTitleLeftBtn) {
			if (getActivity() != null) {
				((SuperCreateCoursePager)getActivity()).showGiveupCreateDialog();
			}
		} else if (v == mTitleRightBtn) {
			if (getActivity() != null) {
				((SuperCreateCoursePager)getActivity()).switchToFragment(1);
				// Leaving for the next step also ends edit mode and shows the normal list bar.
				mSortAdapter.setEditable(false);
				changeBottomBarLayout(2);
			}
		} else if (v == mAddChapterBtn || v == mDoubleLayoutAddBtn) {
			// At most 8 chapters are allowed: with 7 chapters the chooser opens, and with 8 a
			// toast is shown instead.
			if (mSortListData == null || mSortListData.size() < 8) {
				mEmptyTips.setVisibility(View.GONE);
				//去选择类型
				Intent intent = new Intent(getActivity(), SuperCreateSelectWindow1.class);
				getActivity().startActivityForResult(intent, 0);
			} else {
				GeneralTools.showToast(getActivity(), getString(ralrano.core.R.string.super_course_chapters_max));
			}
		} else if (v == mEditFinishBtn) {
			mSortAdapter.setEditable(false);
			mTitleRightBtn.setEnabled(hasEditCompleted());
			changeBottomBarLayout(2);
		} else if (v == mDoubleLayoutEditBtn) {
			// Edit mode keeps the next button disabled until the finish button runs
			// hasEditCompleted again.
			mSortAdapter.setEditable(true);
			mTitleRightBtn.setEnabled(false);
			changeBottomBarLayout(3);
		}
	}
	
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// Moves an item by removing it and then inserting it. For example, from 0 to 2 on [A,
			// B, C] removes A, leaving [B, C], then inserts it at index 2, giving [B, C, A].
			if (from != to) {
				SuperChapterEntity item = mSortAdapter.getItem(from);
				mSortAdapter.remove(item);
				mSortAdapter.insert(item, to);
			}
		}
	};
	
	// 选择类型
	public void setTypeWindowIndex(int index) {
		// 本地文件（视频/PDF）
		if (index == 0) {
			Intent intent = new Intent(getActivity(), SuperCreateSelectWindow2.class);
			getActivity().startActivityForResult(intent, 1);
		}
		// 素材
		else if (index == 1) {
			Intent intent = new Intent(getActivity(), SuperCreateAddMatrialPager.class);
			intent.putExtra("current_chapter_count", mSortListData != null ? mSortListData.size() : 0);
			getActivity().startActivityForResult(intent, 2);
		}
		// 任务
		else if (index == 2) {
			Intent intent = new Intent(getActivity(), MobileTaskEditPager.class);
			intent.putExtra("super_create", true);
			getActivity().startActivityForResult(intent, 3);
		}
		// 页面
		else if (index == 3) {
			Intent intent = new Intent(getActivity(), SuperCreateAddHtmlPager.class);
			intent.putExtra("current_chapter_count", mSortListData != null ? mSortListData.size() : 0);
			getActivity().startActivityForResult(intent, 6);
		} 
		// 其他：仅刷新底部栏
		else if (index == 4) {
			if (mSortListData == null || mSortListData.size() == 0) {
				changeBottomBarLayout(1);
			} else {
				changeBottomBarLayout(2);
			}
		}
	}
	
	// 选择文件
	public void setFileWindowIndex(int index) {
		// Video uses request code 4 and PDF uses 5; index 2 opens nothing and only sets the bar by
		// whether the list is empty.
		if (index == 0) {
			Intent intent = new Intent(getActivity(), SuperCreateAddVideoPager.class);
			getActivity().startActivityForResult(intent, 4);
		} else if (index == 1) {
			Intent intent = new Intent(getActivity(), SuperCreateAddPDFPager.class);
			getActivity().startActivityForResult(intent, 5);
		} else if (index == 2) {
			if (mSortListData == null || mSortListData.size() == 0) {
				changeBottomBarLayout(1);
			} else {
				changeBottomBarLayout(2);
			}
		}
	}
	
	public void setSelectedChapters (List<SuperChapterEntity> list) {
		// Appends the returned chapters after the existing ones. A null or empty list adds
		// nothing, but the bar and the next button are still updated.
		if (list != null && list.size() > 0) {
			mSortListData.addAll(list);
			mSortAdapter.notifyDataSetChanged();
		}
		
		if (mSortListData == null || mSortListData.size() == 0) {
			changeBottomBarLayout(1);
		} else {
			changeBottomBarLayout(2);
		}
		
		if (hasEditCompleted()) {
			mTitleRightBtn.setEnabled(true);
		} else {
			mTitleRightBtn.setEnabled(false);
		}
	}
	
	/**
	 * True only for a non-empty list in which every entry is non-null and has a title that is not
	 * blank after trimming. For example, titles "Intro" and "  " give false, and an empty list
	 * gives false. If an exception is thrown, the method returns whatever value it had reached.
	 */
	private boolean hasEditCompleted() {
		boolean edit = true;
		try {
			if (mSortListData != null && mSortListData.size() > 0) {
				for (SuperChapterEntity entity : mSortListData) {
					if (entity != null && entity.getChapterTitle() != null && !GeneralTools.isEmpty(entity.getChapterTitle().trim())) {
						continue;
					} else {
						edit = false;
						break;
					}
				}
			} else {
				edit = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return edit;
	}
	
	/**
	 * Returns the list field itself, not a copy.
	 */
	public List<SuperChapterEntity> getAllChapters() {
		return mSortListData;
	}
	
	/**
	 * type 0 不显示
	 * 提示：类型为空：1
	 * 章节列表：2
	 * 章节编辑状态：3
	 * @param type
	 */
	public void changeBottomBarLayout(int type) {
		// Type 0 uses INVISIBLE so the bar keeps its space; a value outside 0 to 3 leaves every
		// view as it is.
		if (type == 0) {
			mEmptyTips.setVisibility(View.GONE);
			mSortList.setVisibility(View.VISIBLE);
			mBottomBar.setVisibility(View.INVISIBLE);
		} else if (type == 1) {
			mEmptyTips.setVisibility(View.VISIBLE);
			mSortList.setVisibility(View.GONE);
			mBottomBar.setVisibility(View.VISIBLE);
			mAddChapterBtn.setVisibility(View.VISIBLE);
			mEditFinishBtn.setVisibility(View.GONE);
			mDoubleLayout.setVisibility(View.GONE);
		} else if (type == 2) {
			mEmptyTips.setVisibility(View.GONE);
			mSortList.setVisibility(View.VISIBLE);
			mBottomBar.setVisibility(View.VISIBLE);
			mAddChapterBtn.setVisibility(View.GONE);
			mEditFinishBtn.setVisibility(View.GONE);
			mDoubleLayout.setVisibility(View.VISIBLE);
		} else if (type == 3) {
			mEmptyTips.setVisibility(View.GONE);
			mSortList.setVisibility(View.VISIBLE);
			mBottomBar.setVisibility(View.VISIBLE);
			mAddChapterBtn.setVisibility(View.GONE);
			mEditFinishBtn.setVisibility(View.VISIBLE);
			mDoubleLayout.setVisibility(View.GONE);
		}
	}
	
	

}
