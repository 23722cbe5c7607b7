/*
 * Hosts the task history and tool history fragments in a two-page ViewPager, with two toggle
 * buttons acting as a segmented switch. The toggle listeners and the page-change listener keep the
 * checked toggle and the current page in step. The start page depends on the stored permission
 * flags. For some app packages the toggles are hidden and a single task button is shown instead.
 */
package com.ralrano.model.admin.history;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.ViewPageManagerAdapter;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.Preferences;

import java.util.ArrayList;
import java.util.List;

public class SuperTabHistoryFragment extends Fragment {
	public static final String TAG = SuperTabHistoryFragment.class.getSimpleName();
	private ToggleButton mTaskSwitchBtn;
	private ToggleButton mToolSwitchBtn;
	private ViewPager mViewPager;
	private Button mTaskBtn;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The layout is inflated without a parent; initViews then looks up its children through
		// getView().
		return inflater.inflate(R.layout.v4_super_tab_history_fragment, null);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs here because getView() is set only once onCreateView has returned.
		initViews();
	}

	private void initViews() {
		mTaskSwitchBtn = (ToggleButton) getView().findViewById(R.id.super_record_task_switch_btn);
		mToolSwitchBtn = (ToggleButton) getView().findViewById(R.id.super_record_tool_switch_btn);
		mViewPager = (ViewPager) getView().findViewById(R.id.super_record_viewpager);
		mTaskBtn = (Button) getView().findViewById(R.id.super_record_task_btn);
		// For these packages the toggle switch is replaced by a plain task button; the pager is
		// still built below.
		if (AppConfig.getPackage().equals(AppConfig.LENOVO_LOS_PACKAGE) || AppConfig
				.getPackage().endsWith(AppConfig.LZ_PACKAGE) || AppConfig.getPackage()
				.endsWith(AppConfig.ZJ_PACKAGE)) {
			mTaskSwitchBtn.setVisibility(View.GONE);
			mToolSwitchBtn.setVisibility(View.GONE);
			mTaskBtn.setVisibility(View.VISIBLE);
		}
		List<Fragment> views = new ArrayList<Fragment>();

		Fragment taskFragment=Fragment.instantiate(getActivity(), SuperHistoryTaskFragment.class.getCanonicalName());
		Fragment toolFragment=Fragment.instantiate(getActivity(), SuperHistoryToolFragment.class.getCanonicalName());
		views.add(taskFragment);
		views.add(toolFragment);
		// Child fragment manager, so the two pages belong to this fragment; page 0 is tasks and
		// page 1 is tools.
		FragmentPagerAdapter adapter = new ViewPageManagerAdapter(getChildFragmentManager(), views);

		mViewPager.setAdapter(adapter);

		// 根据权限选择默认显示的页面
		if (Preferences.getBoolean("check_member_permisson", false)) {
			mViewPager.setCurrentItem(0);
		} else if (Preferences.getBoolean("check_group_permisson", false)) {
			mViewPager.setCurrentItem(1);
			mToolSwitchBtn.setChecked(true);
			mTaskSwitchBtn.setChecked(false);
		}
		// Checking one toggle unchecks the other and moves the pager. Unchecking the only checked
		// toggle re-checks it, so one toggle stays checked. setChecked with an unchanged state
		// does not call the listener again.
		mTaskSwitchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				if (isChecked) {
					mToolSwitchBtn.setChecked(false);
					mTaskSwitchBtn.setChecked(true);
					mViewPager.setCurrentItem(0);
				} else if (!mToolSwitchBtn.isChecked()) {
					mTaskSwitchBtn.setChecked(true);
				}
			}
		});
		mToolSwitchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				if (isChecked) {
					mToolSwitchBtn.setChecked(true);
					mTaskSwitchBtn.setChecked(false);
					mViewPager.setCurrentItem(1);
				} else if (!mTaskSwitchBtn.isChecked()) {
					mToolSwitchBtn.setChecked(true);
				}
			}
		});
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(final int state) {

			}

			@Override
			public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(final int position) {
				// Swiping between pages updates the toggles; those setChecked calls go through the
				// toggle listeners, which then set the same page.
				if (position == 0) {
					mTaskSwitchBtn.setChecked(true);
					mToolSwitchBtn.setChecked(false);
				} else if (position == 1) {
					mTaskSwitchBtn.setChecked(false);
					mToolSwitchBtn.setChecked(true);
				}
			}
		});
	}
}
