/*
 * Only a constructor that hands the fragment manager and list to PlanTaskManagerPagerAdapter, so
 * paging and counting follow that class.
 */
package com.ralrano.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

/**
 * Pages of the admin screens' ViewPager, one per fragment in list order. The fragments stay in
 * the fragment manager once added.
 * The same adapter as PlanTaskManagerPagerAdapter.
 */
public class ViewPageManagerAdapter extends PlanTaskManagerPagerAdapter {

	public ViewPageManagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm, fragments);
	}
}
