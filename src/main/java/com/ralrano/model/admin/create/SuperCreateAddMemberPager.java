/*
 * An Android screen that gathers members through two fragments and owns the chosen member list.
 * onCreate seeds mMembers from the intent and builds the fragments. It adds only the first
 * fragment, the user-and-group list, and passes it the intent flags. The second fragment, the
 * filter, is attached on the first switch to it. Public methods let the fragments edit mMembers
 * and reach each other by fixed positions in mFragments, 0 for the list and 1 for the filter.
 * Switching between the two runs several transactions, and the animation direction comes from
 * comparing the target index with mCurrentStepIndex.
 */
package com.ralrano.model.admin.create;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.admin.member.SuperUserAndGroupFragment;
import com.ralrano.model.admin.member.SuperUserMemberFilterFragment;
import com.ralrano.model.admin.member.SuperUserMemerFilterFragment2;
import com.ralrano.modules.SuperMemberEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SuperCreateAddMemberPager extends BaseActivity {
	
	public static final String FILTER_GROUP_ID = "filter_group_id";
	public static final String EDIT_GROUP_FLAG = "edit_group_flag";
	public static final String HAS_SELECT_MEMBERS = "selected_members";
	public static final String IS_SELECT_ALL_MODE = "is_select_all_mode";
	public static final String IS_PUSHTASK_FEATURE = "is_pushtask_feature";
	public static final String USER_SELECT_FLAG = "user_select_flag";
	
	/**
	 * Positions are hard-coded by the accessors below, so the add order in onCreate must not
	 * change.
	 */
	private List<Fragment> mFragments = new ArrayList<Fragment>();
	private int mCurrentStepIndex;
	
	/**
	 * The starting contents come from the HAS_SELECT_MEMBERS extra.
	 */
	private List<SuperMemberEntity> mMembers = new ArrayList<SuperMemberEntity>();
	
	private boolean mIsSelectAllMode;
	private boolean mIsFromPushTask;
	
	/**
	 * The back key is swallowed and does nothing on this screen.
	 */
	@Override
	public void onBackPressed() {
		return;
	}
	
	/**
	 * Members are kept unique by id and type, and null is ignored.
	 */
	public void addMember(SuperMemberEntity entity){
		if(entity != null && !isExisted(entity)){
			mMembers.add(entity);
		}
	}
	
	/**
	 * A member matches when both its id and its type are equal. If the loop throws, for example on
	 * a null id, the result stays false and the entity gets added.
	 */
	private boolean isExisted(SuperMemberEntity entity){
		boolean rslt = false;
		try{
			if(mMembers != null && mMembers.size() > 0){
				for(SuperMemberEntity member : mMembers){
					if(member.getMemberId().equals(entity.getMemberId()) && member.getMemberType() == entity.getMemberType()){
						rslt = true;
						break;
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return rslt;
	}
	
	private boolean mIsGroupEdit = false;
	
	/**
	 * Only the first entry matching both id and type is removed. An id that is not present changes
	 * nothing.
	 */
	public void removeMember(int type, String userId){
		int position = -1;
		for(int i = 0; i < mMembers.size(); i++){
			SuperMemberEntity entity = mMembers.get(i);
			String memberId = entity.getMemberId();
			if(memberId.equals(userId) && entity.getMemberType() == type){
				position = i;
				break;
			}
		}
		if(position != -1){
			mMembers.remove(position);
		}
	}
	
	public void removeAllMembers(int type){
		// Matches are collected first and removed afterwards, so the index loop does not skip
		// entries as the list shrinks.
		List<SuperMemberEntity> deleteEntities = new ArrayList<SuperMemberEntity>();
		for(int i = 0; i < mMembers.size(); i++){
			SuperMemberEntity entity = mMembers.get(i);
			int entityType = entity.getMemberType();
			if(entityType == type){
				deleteEntities.add(entity);
			}
		}
		for(SuperMemberEntity entity : deleteEntities){
			mMembers.remove(entity);
		}
	}
	
	/**
	 * Returns the live list itself, so callers who edit it change this screen's selection.
	 */
	public List<SuperMemberEntity> getMembers(){
		return mMembers;
	}
	
	/**
	 * This needs onCreate to have filled mFragments first. The count comes from the list fragment,
	 * not from mMembers.
	 */
	public int getSelectedMemberCount(){
		SuperUserAndGroupFragment frg = (SuperUserAndGroupFragment)mFragments.get(0);
		return frg != null ? frg.getSelectedMemberCount() : 0;
	}
	
	public int getSelectedGroupCount(){
		SuperUserAndGroupFragment frg = (SuperUserAndGroupFragment)mFragments.get(0);
		return frg != null ? frg.getSelectedGroupCount() : 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.v4_super_user_and_group_pager);
		
		mIsGroupEdit = getIntent().getBooleanExtra(EDIT_GROUP_FLAG, false);
		mIsSelectAllMode = getIntent().getBooleanExtra(IS_SELECT_ALL_MODE, false);
		mIsFromPushTask = getIntent().getBooleanExtra(IS_PUSHTASK_FEATURE, false);
		List<SuperMemberEntity> entities = getIntent().getParcelableArrayListExtra(HAS_SELECT_MEMBERS);
		
		if(entities != null && entities.size() > 0){
			mMembers.addAll(entities);
		}
		
		// When no group filter is passed, -1 is used.
		int mFilterGroupId = getIntent().getIntExtra(FILTER_GROUP_ID, -1);
		
		Fragment frg1 = new SuperUserAndGroupFragment();
		Fragment frg2 = new SuperUserMemberFilterFragment();
		
		// Only the list fragment gets these arguments. The filter fragment is created without any.
		Bundle args = new Bundle();
		args.putBoolean(USER_SELECT_FLAG, true);
		args.putBoolean(IS_SELECT_ALL_MODE, mIsSelectAllMode);
		args.putBoolean(EDIT_GROUP_FLAG, mIsGroupEdit);
		args.putBoolean(IS_PUSHTASK_FEATURE, mIsFromPushTask);
		args.putInt(FILTER_GROUP_ID, mFilterGroupId);
		frg1.setArguments(args);
		
		mFragments.add(frg1);
		mFragments.add(frg2);
		
		mCurrentStepIndex = 0;
		
		// Only the list fragment is attached here. The filter fragment is added the first time
		// switchToFragment shows it.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.super_tab_user_frame, mFragments.get(0));
		ft.commit();
	}
	
	/**
	 * 刷新人员和部门列表
	 * @param filterParams
	 */
	public void filterRefreshList(String filterParams){
		SuperUserAndGroupFragment frg = (SuperUserAndGroupFragment)mFragments.get(0);
		if(frg != null){
			frg.filterRefreshList(filterParams);
		}
	}
	//部门选择模块
	/**
	 * 获取当前选项页面头部的部门Fragment
	 * @return
	 */
	public SuperUserMemerFilterFragment2 getOrgParentFragment(){
		SuperUserMemberFilterFragment frg = (SuperUserMemberFilterFragment)mFragments.get(1);
		return (frg != null ? frg.getOrgParentFragment() : null);
	}
	//部门重置为初始状态，即显示最上层组织结构
	public void resetOrgSelectPager(){
		SuperUserMemberFilterFragment frg = (SuperUserMemberFilterFragment)mFragments.get(1);
		if(frg != null){
			frg.resetOrgSelectPager();
		}
	}
	//进入下一级部门页面
	public void goToOrgSelectPager(){
		SuperUserMemberFilterFragment frg = (SuperUserMemberFilterFragment)mFragments.get(1);
		if(frg != null){
			frg.goToOrgSelectPager();
		}
	}
	//使用已经选择好的筛选条件，返回筛选人员界面，刷新人员列表，并把所选择的部门表示出来
	public void backToFilterPager(String selectOrgs) {
		SuperUserMemberFilterFragment frg = (SuperUserMemberFilterFragment)mFragments.get(1);
		if(frg != null){
			frg.backToFilterPager(selectOrgs);
		}
	}
	//获取当前人员筛选条件
	public JSONArray getFilterConditions(){
		SuperUserMemberFilterFragment frg = (SuperUserMemberFilterFragment)mFragments.get(1);
		return (frg != null ? frg.getFilterConditions() : null);
	}
	//获取已选好的部门筛选条件
	public JSONArray getOrgFilterConditions(){
		SuperUserMemberFilterFragment frg = (SuperUserMemberFilterFragment)mFragments.get(1);
		return (frg != null ? frg.getOrgFilterConditions() : null);
	}
	/**
	 * 切换到某个标签条目
	 * @param index
	 */
	public void switchToFragment(int index) {
		Fragment fragment = mFragments.get(index);
		// The transaction is built before showFragment updates mCurrentStepIndex, so the animation
		// compares the target with the old index.
		FragmentTransaction ft = getFragmentTransaction(index);
		// The fragments' onPause and onResume are called directly on switch, besides any calls the
		// framework makes.
		mFragments.get(mCurrentStepIndex).onPause();
		if(fragment.isAdded()){
			fragment.onResume();
		}else{
			ft.add(R.id.super_tab_user_frame, fragment);
		}
		showFragment(index);
		ft.commit();
	}
	
	/**
	 * Each fragment gets its own transaction, and every one of them carries the animation chosen
	 * for the target index. The current index is recorded only after all of them commit.
	 */
	private void showFragment(int index) {
		for (int i = 0; i < mFragments.size(); i++) {
			Fragment fragment = mFragments.get(i);
			FragmentTransaction ft = getFragmentTransaction(index);
			if (index == i) {
				ft.show(fragment);
			} else {
				ft.hide(fragment);
			}
			ft.commit();
		}
		mCurrentStepIndex = index;
	}
	
	private FragmentTransaction getFragmentTransaction(int index) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Moving forward, for example from 0 to 1, uses bottom-in with zoom-out. Moving back, or
		// staying on the same index, uses zoom-in with bottom-out.
		if (index > mCurrentStepIndex) {
			ft.setCustomAnimations(R.anim.v4_anim_bottom_in_3s, R.anim.v4_anim_zoomout_95p_3s);
		} else {
			ft.setCustomAnimations(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_bottom_out_3s);
		}
		return ft;
	}
}
