/*
 * Activity that switches one frame between a condition page and an organization picker, with
 * mCurrentStepIndex tracking the visible one. Both pages are created in onCreate, and only the
 * condition page is added then. Switching pauses the old page, adds or resumes the new one, hides
 * the rest and animates by direction. The child pages call back into the public methods to enter
 * the picker, return with the chosen names, reset it, or read its conditions and names.
 */
package com.ralrano.model.autotask;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.admin.member.SuperUserMemerFilterFragment2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Condition picker for auto-sent tasks. Index 0 is the condition list
 * (SuperUserConditionsFilterFragment1), index 1 is the organization picker
 * (SuperUserMemerFilterFragment2). The condition page returns "auto_task" and "description" to
 * the create screen that started this one.
 */
public class SuperUserConditionsFilterPager extends BaseActivity {

	/**
	 * Index 0 is the condition page and index 1 the picker; the casts below depend on this order.
	 */
	private List<Fragment> mFragments = new ArrayList<Fragment>();
	private int mCurrentStepIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_super_user_and_group_pager);

		mFragments.add(new SuperUserConditionsFilterFragment1());
		mFragments.add(new SuperUserMemerFilterFragment2());
		mCurrentStepIndex = 0;

		// Only the condition page is added at start. The organization page is added on its first
		// switch.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.super_tab_user_frame, mFragments.get(0));
		ft.commit();
	}

	//部门选择模块
	/**
	 * 获取部门选择的根Fragment
	 */
	public SuperUserMemerFilterFragment2 getOrgParentFragment() {
		// Casts without a check because onCreate always fills both slots before any page can call
		// in.
		return (SuperUserMemerFilterFragment2) mFragments.get(1);
	}

	/**
	 * 部门重置为初始状态，即显示最上层组织结构。The old picker and its level pages are removed and a
	 * new empty picker takes its place.
	 */
	public void resetOrgSelectPager() {
		SuperUserMemerFilterFragment2 oldFrg = getOrgParentFragment();
		// The old picker is removed only if it was attached; it is replaced either way.
		if (oldFrg.isAdded()) {
			oldFrg.recycleAllFragments();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.remove(oldFrg);
			ft.commit();
		}
		mFragments.set(1, new SuperUserMemerFilterFragment2());

		SuperUserConditionsFilterFragment1 filterFrg = (SuperUserConditionsFilterFragment1) mFragments.get(0);
		if (filterFrg.isAdded()) {
			// Only an attached condition page has its label reset to the "all" text.
			filterFrg.changeOrgNameLabel(null);
		}
	}

	//进入下一级部门页面
	public void goToOrgSelectPager() {
		// The first call adds the picker to the frame; later calls show it again.
		switchToFragment(1);
	}

	//返回条件页面，并把所选择的部门显示在组织条目上，null shows the "all" label
	public void backToFilterPager(String selectOrgs) {
		switchToFragment(0);
		SuperUserConditionsFilterFragment1 filterFrg = (SuperUserConditionsFilterFragment1) mFragments.get(0);
		if (filterFrg.isAdded()) {
			filterFrg.changeOrgNameLabel(selectOrgs);
		}
	}

	//获取已选好的部门筛选条件
	public JSONArray getOrgFilterConditions() {
		// Reads whatever picker is currently in slot 1, so after a reset this is the new, empty
		// one.
		return getOrgParentFragment().getOrgFilterConditions();
	}

	/**
	 * 已选部门的名称，joined with " or "; empty when none is chosen.
	 */
	public String getOrgNames() {
		return getOrgParentFragment().getChoseOrgNames();
	}

	private void switchToFragment(int index) {
		Fragment fragment = mFragments.get(index);
		// Built before mCurrentStepIndex changes, so the animation compares against the old page.
		FragmentTransaction ft = getFragmentTransaction(index);
		// The outgoing page gets onPause called directly, and an already added page gets onResume
		// called directly.
		mFragments.get(mCurrentStepIndex).onPause();
		if (fragment.isAdded()) {
			fragment.onResume();
		} else {
			ft.add(R.id.super_tab_user_frame, fragment);
		}
		// showFragment commits its own show and hide transactions before ft is committed.
		showFragment(index);
		ft.commit();
	}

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
		// Updated after the loop, so the loop's transactions animate against the previous index.
		mCurrentStepIndex = index;
	}

	private FragmentTransaction getFragmentTransaction(int index) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Moving forward slides the new page in from the bottom. Moving back slides it out to the
		// bottom.
		if (index > mCurrentStepIndex) {
			// Going from 0 to 1 slides in from the bottom and scales the old page out; going from
			// 1 to 0 uses the reverse pair.
			ft.setCustomAnimations(R.anim.v4_anim_bottom_in_3s, R.anim.v4_anim_zoomout_95p_3s);
		} else {
			ft.setCustomAnimations(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_bottom_out_3s);
		}
		return ft;
	}
}
