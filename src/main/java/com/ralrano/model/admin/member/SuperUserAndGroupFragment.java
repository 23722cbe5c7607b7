/*
 * Tab screen that pairs a member page and a group page in a ViewPager, switched by two toggle
 * buttons that are kept so one stays checked. Arguments choose the mode: member-select shows a
 * back button, and group-edit shows only the member page under a title. Stored permission flags
 * decide which page opens first and whether switching is allowed; push-task mode skips those
 * checks. Switching pages hands each child the other child's selection count. Search and count
 * queries are forwarded to the child fragments.
 */
package com.ralrano.model.admin.member;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.ViewPageManagerAdapter;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.Preferences;

import java.util.ArrayList;
import java.util.List;

public class SuperUserAndGroupFragment extends Fragment{
	
	public static final String TAG = SuperUserAndGroupFragment.class.getSimpleName();
	private boolean mIsFromPushTask;
	private boolean mIsMemberSelect = false;
	private boolean mIsGroupEdit = false;
	private ImageView mBackBtn;
	private LinearLayout mSwitchLayout;
	private TextView mMemberSelectTitle;
	private ToggleButton mUserSwitchBtn, mGroupSwitchBtn;
	private ViewPager mViewPager;
	private SuperUserMemberFragment mMemberFrg;
	private SuperUserGroupFragment mGroupFrg;
	private boolean mIsSelectAllMode;
	// 本地过滤群组
	private int mFilterGroupId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle data = getArguments();
		if (data != null) {
			mIsMemberSelect = data.getBoolean("user_select_flag", false);
			mIsGroupEdit = data.getBoolean("edit_group_flag", false);
			mIsSelectAllMode = data.getBoolean("is_select_all_mode", false);
			// getInt gives 0 when the argument is absent.
			mFilterGroupId = data.getInt("filter_group_id");
			mIsFromPushTask = data.getBoolean("is_pushtask_feature", false);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v4_super_tab_user_fragment, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews();
	}
	
	private void initViews() {
		mBackBtn = (ImageView) getView().findViewById(R.id.super_user_back_btn);
		mSwitchLayout = (LinearLayout) getView().findViewById(R.id.super_user_switch_layout);
		mMemberSelectTitle = (TextView) getView().findViewById(R.id.super_user_select_title_tv);
		mUserSwitchBtn = (ToggleButton) getView().findViewById(R.id.super_user_switch_btn);
		mGroupSwitchBtn = (ToggleButton) getView().findViewById(R.id.super_group_switch_btn);
		mViewPager = (ViewPager) getView().findViewById(R.id.super_user_viewpager);
		
		if (mIsMemberSelect) {
			mBackBtn.setVisibility(View.VISIBLE);
		} else {
			mBackBtn.setVisibility(View.GONE);
		}
		
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (!GKUtils.isFastDoubleClick()) {
					getActivity().finish();
					getActivity().overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,
									R.anim.v4_anim_right_out_3s);
				}
			}
		});
		
		List<Fragment> views = new ArrayList<Fragment>();
		// The children are built only once, while the page list and adapter are rebuilt on every
		// call; both children share one Bundle.
		if (mMemberFrg == null) {
			mMemberFrg = new SuperUserMemberFragment();
			mGroupFrg = new SuperUserGroupFragment();
			Bundle data = new Bundle();
			data.putBoolean("user_select_flag", mIsMemberSelect);
			data.putBoolean("is_select_all_mode", mIsSelectAllMode);
			// The flag is inverted for the children: they receive true when this fragment is not
			// in group-edit mode.
			data.putBoolean("edit_group_flag", !mIsGroupEdit);
			data.putInt("filter_group_id", mFilterGroupId);
			mMemberFrg.setArguments(data);
			mGroupFrg.setArguments(data);
		}
		// In group-edit mode the pager holds only the member page, and the title replaces the
		// switch bar.
		if (mIsGroupEdit) {
			mSwitchLayout.setVisibility(View.GONE);
			mMemberSelectTitle.setVisibility(View.VISIBLE);
			views.add(mMemberFrg);
		} else {
			mSwitchLayout.setVisibility(View.VISIBLE);
			mMemberSelectTitle.setVisibility(View.GONE);
			views.add(mMemberFrg);
			views.add(mGroupFrg);
		}
		// 添加数据适配器
		FragmentPagerAdapter adapter = new ViewPageManagerAdapter(getChildFragmentManager(), views);
        mViewPager.setAdapter(adapter);
        
        // Opening page: push-task mode always shows members; otherwise member permission gives
        // page 0, group permission alone gives page 1 with the toggles matched, and with neither
        // the pager stays where it starts.
        if (mIsFromPushTask ) {
        	mViewPager.setCurrentItem(0);
		} else if (Preferences.getBoolean("check_member_permisson", false)) {
            mViewPager.setCurrentItem(0);
        } else if (Preferences.getBoolean("check_group_permisson", false)) {
        	mViewPager.setCurrentItem(1);
        	mGroupSwitchBtn.setChecked(true);
        	mUserSwitchBtn.setChecked(false);
        }
        
        // 用户切换开关监听
		mUserSwitchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking the user toggle needs push-task mode or member permission. Unchecking
				// the group toggle re-enters that toggle's listener with false, and it does
				// nothing because this toggle is already checked. Without permission the toggle is
				// set back and a toast explains why.
				if (isChecked){
					if (mIsFromPushTask) {
						mGroupSwitchBtn.setChecked(false);
						mUserSwitchBtn.setChecked(true);
						mViewPager.setCurrentItem(0);
						int groupCount = getSelectedGroupCount();
						mMemberFrg.setSelectGroupCount(groupCount);
					}else if (Preferences.getBoolean("check_member_permisson", false)) {
						mGroupSwitchBtn.setChecked(false);
						mUserSwitchBtn.setChecked(true);
						mViewPager.setCurrentItem(0);
						int groupCount = getSelectedGroupCount();
						mMemberFrg.setSelectGroupCount(groupCount);
					} else {
						mUserSwitchBtn.setChecked(false);
						Toast.makeText(getActivity(), ralrano.core.R.string.record_not_permisson, Toast.LENGTH_SHORT).show();
					}
				}else{
					// Unchecking the user toggle while the group toggle is also off checks it
					// again, so one page toggle stays on.
					if(!mGroupSwitchBtn.isChecked()){
						mUserSwitchBtn.setChecked(true);
					}
				}
			}
		});
		
		// 群组切换开关监听
		mGroupSwitchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					if (mIsFromPushTask) {
						
						mGroupSwitchBtn.setChecked(true);
						mUserSwitchBtn.setChecked(false);
						mViewPager.setCurrentItem(1);
						// The member fragment's selection count is handed to the group page when
						// switching to it.
						int memberCount = getSelectedMemberCount();
						mGroupFrg.setSelectMemberCount(memberCount);
					} else if (Preferences.getBoolean("check_group_permisson", false)) {
						mGroupSwitchBtn.setChecked(true);
						mUserSwitchBtn.setChecked(false);
						mViewPager.setCurrentItem(1);
						int memberCount = getSelectedMemberCount();
						mGroupFrg.setSelectMemberCount(memberCount);
					} else {
						mGroupSwitchBtn.setChecked(false);
						Toast.makeText(getActivity(), ralrano.core.R.string.record_not_permisson, Toast.LENGTH_SHORT).show();
					}
				} else {
					// Mirrors the user toggle: the group toggle cannot be turned off unless the
					// user toggle is on.
					if (!mUserSwitchBtn.isChecked()) {
						mGroupSwitchBtn.setChecked(true);
					}
				}
			}
		});
        
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        	
			@Override
			public void onPageSelected(int arg0) {
				// Swiping sets the toggles, and their listeners then run the same permission
				// checks and count hand-off as a tap.
				if (arg0 == 0) {
					mUserSwitchBtn.setChecked(true);
					mGroupSwitchBtn.setChecked(false);
				} else if (arg0 == 1) {
					mUserSwitchBtn.setChecked(false);
					mGroupSwitchBtn.setChecked(true);
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
	}
	
	/**
	 * Search is forwarded only to the member page.
	 */
	public void filterRefreshList(String searchKey) {
		if (mMemberFrg != null) {
			mMemberFrg.filterRefreshList(searchKey);
		}
		
	}
	
	/**
	 * Calls straight into the child fragment, which exists only once initViews has run.
	 */
	public int getSelectedMemberCount() {
		
		return mMemberFrg.getSelectedMemberCount();
	}
	
	public int getSelectedGroupCount() {
		return mGroupFrg.getSelectedGroupCount();
	}
	

}
