package com.ralrano.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of the admin screens' ViewPager, one per fragment in list order. The fragments stay in
 * the fragment manager once added.
 */
public class ViewPageManagerAdapter extends FragmentPagerAdapter {

	private List<Fragment> mFragments;

	public ViewPageManagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		mFragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments == null ? 0 : mFragments.size();
	}
}
