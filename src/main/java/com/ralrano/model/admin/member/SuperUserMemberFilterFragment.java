/*
 * Hosts two filter pages in one frame and switches between them, with mCurrentStepIndex tracking
 * the visible one. Both pages are created in onCreate, but only page 0 is added when the view
 * exists; page 1 is added on its first switch. A switch pauses the old page, adds or resumes the
 * new one, shows it and hides the rest, and animates by direction. resetOrgSelectPager replaces
 * the organization page with a fresh instance and clears the organization label on page 0.
 */
package com.ralrano.model.admin.member;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galnotec.phone.lenovo.los.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * @Description 超级后台——团队管理——人员筛选
 * Member filter page of SuperTabUserFragment and SuperCreateAddMemberPager. It holds two pages in
 * one frame: index 0 is the attribute filter (SuperUserMemerFilterFragment1) and index 1 is the
 * organization picker (SuperUserMemerFilterFragment2). The hosts pass their filter calls on to
 * this fragment.
 */
public class SuperUserMemberFilterFragment extends Fragment {

    public static final String TAG = SuperUserMemberFilterFragment.class.getSimpleName();

    /**
     * Order is fixed: index 0 is the attribute page and index 1 the organization page; every cast
     * below relies on it.
     */
    private List<Fragment> mFragments = new ArrayList<Fragment>();
    // 当前界面指针
    private int mCurrentStepIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both pages exist from here on, so the hosts can ask for the organization page or the
        // conditions before the picker has been opened.
        mFragments.add(new SuperUserMemerFilterFragment1());
        mFragments.add(new SuperUserMemerFilterFragment2());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the fragment machinery attaches it.
        return inflater.inflate(R.layout.v4_super_user_member_filter_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the attribute page is added here. The organization page is added on its first
        // goToOrgSelectPager.
        mCurrentStepIndex = 0;
        // Pages go into the activity's fragment manager, not a child manager, so they are added,
        // shown and removed there.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.add(R.id.super_user_member_filter_frame, mFragments.get(0));
        ft.commit();
    }

    /**
     * 获取部门选择的根Fragment，部门层级页面从这里读写选中状态
     */
    public SuperUserMemerFilterFragment2 getOrgParentFragment() {
        // After onCreate the list always holds two pages; the check covers calls that come
        // earlier.
        if (mFragments.size() > 1) {
            return (SuperUserMemerFilterFragment2) mFragments.get(1);
        }
        return null;
    }

    /**
     * 部门重置为初始状态，即显示最上层组织结构。
     * The old picker and its level pages are removed, and a new empty picker takes its place, so
     * the next goToOrgSelectPager loads the top level again.
     */
    public void resetOrgSelectPager() {
        SuperUserMemerFilterFragment2 oldFrg = getOrgParentFragment();
        if (oldFrg == null) {
            return;
        }
        if (oldFrg.isAdded()) {
            oldFrg.recycleAllFragments();
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.remove(oldFrg);
            ft.commit();
        }
        // Replaced even when the old picker was never added, so the next switch always adds a new
        // instance.
        mFragments.set(1, new SuperUserMemerFilterFragment2());

        SuperUserMemerFilterFragment1 filterFrg = (SuperUserMemerFilterFragment1) mFragments.get(0);
        if (filterFrg.isAdded()) {
            // null makes page 0 show the "all" label.
            filterFrg.changeOrgNameLabel(null);
        }
    }

    /**
     * 进入部门选择页面
     */
    public void goToOrgSelectPager() {
        if (mFragments.size() > 1) {
            switchToFragment(1);
        }
    }

    /**
     * 返回筛选页面，并把所选择的部门显示在组织条目上。null shows the "all" label.
     */
    public void backToFilterPager(String selectOrgs) {
        if (mFragments.isEmpty()) {
            return;
        }
        // The switch runs before the label update, and the label is set only if page 0 is
        // attached.
        switchToFragment(0);
        SuperUserMemerFilterFragment1 filterFrg = (SuperUserMemerFilterFragment1) mFragments.get(0);
        if (filterFrg.isAdded()) {
            filterFrg.changeOrgNameLabel(selectOrgs);
        }
    }

    /**
     * 获取当前属性筛选条件，null until the attribute page has been shown.
     */
    public JSONArray getFilterConditions() {
        if (mFragments.isEmpty()) {
            return null;
        }
        SuperUserMemerFilterFragment1 filterFrg = (SuperUserMemerFilterFragment1) mFragments.get(0);
        // Before the attribute page is attached, null is returned and the conditions are never
        // read.
        return filterFrg.isAdded() ? filterFrg.getFilterConditions() : null;
    }

    /**
     * 获取已选好的部门筛选条件，an empty array when nothing has been chosen.
     */
    public JSONArray getOrgFilterConditions() {
        SuperUserMemerFilterFragment2 orgFrg = getOrgParentFragment();
        return orgFrg != null ? orgFrg.getOrgFilterConditions() : null;
    }

    private void switchToFragment(int index) {
        Fragment fragment = mFragments.get(index);
        // Built before mCurrentStepIndex changes, so the animation compares against the old page.
        FragmentTransaction ft = getFragmentTransaction(index);
        // The outgoing page gets onPause called directly, and a page that is already added gets
        // onResume called directly; a new page is added through ft instead.
        mFragments.get(mCurrentStepIndex).onPause();
        if (fragment.isAdded()) {
            fragment.onResume();
        } else {
            ft.add(R.id.super_user_member_filter_frame, fragment);
        }
        // showFragment commits its own show and hide transactions before ft, which carries any
        // add, is committed.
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
        // Updated only after the loop, so every transaction in the loop animates against the old
        // index.
        mCurrentStepIndex = index;
    }

    private FragmentTransaction getFragmentTransaction(int index) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // The organization page slides in from the right and slides back out to the right.
        if (index > mCurrentStepIndex) {
            ft.setCustomAnimations(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_left_out_3s);
        } else {
            ft.setCustomAnimations(R.anim.v4_anim_left_in_3s, R.anim.v4_anim_right_out_3s);
        }
        return ft;
    }
}
