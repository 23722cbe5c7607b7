/*
 * Shows a fixed list of fragments as ViewPager pages by placing each fragment's root view straight
 * into the pager's container. The constructor makes this object both the pager's adapter and its
 * page-change listener. instantiateItem adds a fragment to the FragmentManager when needed, then
 * attaches its view and returns that view as the page key. changePageFragment swaps the fragment
 * at one index and calls notifyDataSetChanged, which makes the pager rebuild its pages. Page
 * selection calls onPause and onResume by hand and passes every pager event on to an optional
 * listener.
 */
package com.ralrano.adapters.helper;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * PagerAdapter for ViewPager that stores and manages The Fragments of the pages.
 *
 */
public class FragmentViewPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

    /**
     * Holds the caller's list object itself, which changePageFragment edits in place, so the
     * caller sees each swap.
     */
    private List<Fragment> mFragments;
    private FragmentManager mFragmentManager;
    /**
     * Number of upcoming getItemPosition calls that must answer POSITION_NONE;
     * notifyDataSetChanged sets it.
     */
    private int mPageCount = 0;
    /**
     * Index of the page selected last, starting at 0; onPageSelected pauses this page before it
     * moves on.
     */
    private int mCurrentPageIndex = 0;
    private ViewPager mViewPager;
    /**
     * Last fragment given to changePageFragment; instantiateItem shows and resumes it when it is
     * already added.
     */
    private Fragment mChangedFragment;
    private OnExtraPageChangeListener onExtraPageChangeListener;

    public FragmentViewPagerAdapter(FragmentManager fm, ViewPager viewpager, List<Fragment> fragments) {
        mFragments = fragments;
        mFragmentManager = fm;
        mViewPager = viewpager;
        // The fields are set first because the pager calls back into this adapter, and those
        // callbacks read them.
        mViewPager.setAdapter(this);
        mViewPager.setOnPageChangeListener(this);
    }

    @Override
    public int getCount() {
        // A null list gives zero pages.
        return (mFragments == null ? 0 : mFragments.size());
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // instantiateItem returns the fragment's view as the page object, so an identity check
        // pairs a page with its view.
        return arg0 == arg1;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only removes the view from the container and leaves the fragment added, so the next
        // instantiateItem reuses it. A position past the list end is skipped, and any exception is
        // printed and swallowed.
        try {
            if (mFragments != null && mFragments.size() > position) {
                Fragment f = mFragments.get(position);
                container.removeView(f.getView());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemPosition(Object object) {
        int itemPosition;
        // With 3 fragments, the first 3 calls after notifyDataSetChanged each report
        // POSITION_NONE, so the pager destroys and rebuilds every page. Later calls defer to
        // super.
        if (mPageCount > 0) {
            mPageCount--;
            itemPosition = POSITION_NONE;
        } else {
            itemPosition = super.getItemPosition(object);
        }
        return itemPosition;
    }

    @Override
    public void notifyDataSetChanged() {
        // The count is stored before super runs, because super starts the pass that calls
        // getItemPosition once per page.
        mPageCount = getCount();
        super.notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mFragments == null) {
            return null;
        }
        Fragment fragment = mFragments.get(position);
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        // executePendingTransactions runs the add at once, so getView below can return the
        // fragment's view. The tag is the simple class name, so two fragments of one class share a
        // tag.
        if (!fragment.isAdded()) {
            ft.add(fragment, fragment.getClass().getSimpleName());
            ft.commitAllowingStateLoss();
            mFragmentManager.executePendingTransactions();
        } else if (fragment == mChangedFragment) {
            ft.show(fragment);
            fragment.onResume();
            ft.commitAllowingStateLoss();
        }
        // The view is attached only when it has no parent, because addView rejects a child that
        // already has one.
        if (fragment.getView().getParent() == null) {
            container.addView(fragment.getView());
        }
        return fragment.getView();
    }

    public int getCurrentPageIndex() {
        return mCurrentPageIndex;
    }

    public void setOnExtraPageChangeListener(OnExtraPageChangeListener onExtraPageChangeListener) {
        this.onExtraPageChangeListener = onExtraPageChangeListener;
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
        if (onExtraPageChangeListener != null) {
            onExtraPageChangeListener.onExtraPageScrolled(i, v, i1);
        }
    }

    @Override
    public void onPageSelected(int idx) {
        // The fragment at the old index is paused first, even when that index was just swapped by
        // changePageFragment. The new fragment is resumed only if it is added.
        mFragments.get(mCurrentPageIndex).onPause();
        if (mFragments.get(idx).isAdded()) {
            mFragments.get(idx).onResume();
        }
        mCurrentPageIndex = idx;
        if (onExtraPageChangeListener != null) {
            onExtraPageChangeListener.onExtraPageSelected(idx);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {
        if (onExtraPageChangeListener != null) {
            onExtraPageChangeListener.onExtraPageScrollStateChanged(i);
        }
    }

    /**
     * The index must be in range, or List.get throws. The old fragment is paused and hidden but
     * stays added. The new fragment then appears through the POSITION_NONE rebuild in
     * instantiateItem.
     */
    public void changePageFragment(int index, Fragment changedFragment) {
        mChangedFragment = changedFragment;
        mFragments.get(index).onPause();
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        ft.hide(mFragments.get(index));
        ft.commitAllowingStateLoss();
        mFragments.remove(index);
        mFragments.add(index, changedFragment);
        notifyDataSetChanged();
    }

    /**
     * All methods are empty, so callers override only the ones they need. onExtraPageSelected runs
     * after pause, resume and the index update.
     */
    public static class OnExtraPageChangeListener {

        public void onExtraPageScrolled(int i, float v, int i1) {
        }

        public void onExtraPageSelected(int idx) {
        }

        public void onExtraPageScrollStateChanged(int i) {
        }
    }
}
