package com.ralrano.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of the Q&A subject tabs, one fragment per tab in list order. The tab labels are separate
 * views of the screen, so no page titles are supplied.
 */
public class QATabFragmentAdapter extends FragmentPagerAdapter {

	private List<Fragment> mFragments;

	public QATabFragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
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
