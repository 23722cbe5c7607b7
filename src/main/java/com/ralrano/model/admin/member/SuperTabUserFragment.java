/*
 * Hosts two child fragments in one frame: a user and group list at index 0 with tag "frg0", and a
 * filter panel at index 1 with tag "frg1". Selection and edit flags from this fragment's arguments
 * are copied into the list fragment. At first only the list is added; switchToFragment adds the
 * filter panel when it is first needed and then shows one child and hides the other. The public
 * methods pass calls on to the matching child and must run after onViewCreated has filled
 * mFragments, because they index it directly.
 */
package com.ralrano.model.admin.member;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galnotec.phone.lenovo.los.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SuperTabUserFragment extends Fragment {

    /**
     * Index 0 is the list and index 1 is the filter; the index also forms the tag "frg" + index
     * used to find them again.
     */
    private List<Fragment> mFragments = new ArrayList<Fragment>();
    // 当前界面指针
    private int mCurrentStepIndex;
    //是否是选人界面
    private boolean mIsMemberSelect = false;
    //是否是编辑用户组界面
    private boolean mIsGroupEdit = false;
    //是否实现全选功能
    private boolean mIsSelectAllMode;
    //过滤用户组id
    private int mFilterGroupId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mIsMemberSelect = args.getBoolean("user_select_flag", false);
            mIsGroupEdit = args.getBoolean("edit_group_flag", false);
            mIsSelectAllMode = args.getBoolean("is_select_all_mode", false);
            // getInt gives 0 when "filter_group_id" is absent.
            mFilterGroupId = args.getInt("filter_group_id");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v4_super_user_and_group_pager, null);
        return view;
    }

    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Children are looked up by tag first so that fragments the manager restored after
        // recreation are reused instead of being added twice.
        FragmentManager fm = getChildFragmentManager();
        Fragment frg1 = fm.findFragmentByTag("frg0");
        Fragment frg2 = fm.findFragmentByTag("frg1");
        if (frg1 == null) {
            frg1 = new SuperUserAndGroupFragment();
            Bundle args = new Bundle();
            args.putBoolean("user_select_flag", mIsMemberSelect);
            args.putBoolean("edit_group_flag", mIsGroupEdit);
            args.putBoolean("is_select_all_mode", mIsSelectAllMode);
            args.putInt("filter_group_id", mFilterGroupId);
            frg1.setArguments(args);
        }
        if (frg2 == null) {
            frg2 = new SuperUserMemberFilterFragment();
        }

        mFragments.clear();
        mFragments.add(frg1);
        mFragments.add(frg2);

        // Only the list is added on first creation, and the current index starts at 0 to match it.
        if (!frg1.isAdded()) {
            mCurrentStepIndex = 0;
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.super_tab_user_frame, mFragments.get(0), "frg0");
            ft.commit();
        }
    }

    /**
     * 筛选刷新列表
     */
    public void filterRefreshList(String filterParams) {
        // The cast relies on index 0 always holding the list fragment.
        SuperUserAndGroupFragment frg = (SuperUserAndGroupFragment) mFragments.get(0);
        if (frg != null) {
            frg.filterRefreshList(filterParams);
        }
    }

    public SuperUserMemerFilterFragment2 getOrgParentFragment() {
        // The cast relies on index 1 always holding the filter fragment.
        SuperUserMemberFilterFragment frg = (SuperUserMemberFilterFragment) mFragments.get(1);
        if (frg != null) {
            return frg.getOrgParentFragment();
        }
        return null;
    }

    public void resetOrgSelectPager() {
        SuperUserMemberFilterFragment frg = (SuperUserMemberFilterFragment) mFragments.get(1);
        if (frg != null) {
            frg.resetOrgSelectPager();
        }
    }

    public void goToOrgSelectPager() {
        SuperUserMemberFilterFragment frg = (SuperUserMemberFilterFragment) mFragments.get(1);
        if (frg != null) {
            frg.goToOrgSelectPager();
        }
    }

    public void backToFilterPager(String selectOrgs) {
        SuperUserMemberFilterFragment frg = (SuperUserMemberFilterFragment) mFragments.get(1);
        if (frg != null) {
            frg.backToFilterPager(selectOrgs);
        }
    }

    public JSONArray getFilterConditions() {
        SuperUserMemberFilterFragment frg = (SuperUserMemberFilterFragment) mFragments.get(1);
        if (frg != null) {
            return frg.getFilterConditions();
        }
        return null;
    }

    public JSONArray getOrgFilterConditions() {
        SuperUserMemberFilterFragment frg = (SuperUserMemberFilterFragment) mFragments.get(1);
        if (frg != null) {
            return frg.getOrgFilterConditions();
        }
        return null;
    }

    /**
     * 展示相应的fragment
     */
    public void switchToFragment(int position) {
        // The current child gets onPause called and an already-added target gets onResume called
        // directly; a target not yet added is attached with tag "frg" + position, so the tag
        // lookup in onViewCreated can find it later.
        Fragment fragment = mFragments.get(position);
        FragmentTransaction ft = getFragmentTransaction(position);
        mFragments.get(mCurrentStepIndex).onPause();
        if (fragment.isAdded()) {
            fragment.onResume();
        } else {
            ft.add(R.id.super_tab_user_frame, fragment, "frg" + position);
        }
        showFragment(position);
        ft.commit();
    }

    private void showFragment(int position) {
        // Each child gets its own transaction, showing only the target and hiding the rest.
        // mCurrentStepIndex changes only after the loop, so every transaction uses the animation
        // direction based on the old index.
        for (int i = 0; i < mFragments.size(); i++) {
            Fragment fragment = mFragments.get(i);
            FragmentTransaction ft = getFragmentTransaction(position);
            if (position == i) {
                ft.show(fragment);
            } else {
                ft.hide(fragment);
            }
            ft.commit();
        }
        mCurrentStepIndex = position;
    }

    private FragmentTransaction getFragmentTransaction(int position) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // A move to a higher index, such as 0 to 1, slides the new child in from the bottom while
        // the old one zooms out; a move back uses the reverse pair.
        if (position > mCurrentStepIndex) {
            ft.setCustomAnimations(R.anim.v4_anim_bottom_in_3s, R.anim.v4_anim_zoomout_95p_3s);
        } else {
            ft.setCustomAnimations(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_bottom_out_3s);
        }
        return ft;
    }
}
