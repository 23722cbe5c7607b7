/*
 * Adds nothing to PlanTaskManagerPagerAdapter; the constructor passes the manager and the list
 * straight to it.
 */
package com.ralrano.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

/**
 * Pages of the Q&A subject tabs, one fragment per tab in list order. The tab labels are separate
 * views of the screen, so no page titles are supplied.
 * The same adapter as PlanTaskManagerPagerAdapter.
 */
public class QATabFragmentAdapter extends PlanTaskManagerPagerAdapter {

	public QATabFragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm, fragments);
	}
}
