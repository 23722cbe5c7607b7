/*
 * Links the buttons in a RadioGroup to the fragments at the same index: the first fragment is
 * added at construction, and later checks swap the visible fragment. Each check is gated by
 * preference flags. A denied check puts the check back on the current tab and shows a toast, while
 * an allowed one adds or shows the fragment with a slide whose direction depends on index order.
 * Child 2 never swaps a fragment; it only notifies listeners. The buttons must be direct children
 * in the same order as the fragment list.
 */
package com.ralrano.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.ralrano.utils.Preferences;

import ralrano.core.R;

import java.util.List;

public class TabhostFragmentAdapter implements RadioGroup.OnCheckedChangeListener {

	private List<Fragment> mFragments;
	private RadioGroup mRadioGroup;
	private FragmentActivity mFragmentAct;
	/**
	 * Starts at 0, matching the fragment added in the constructor.
	 */
	private int mCurrentTabIndex; // 当前Fragment的index
	private int mFragmentContentId; // Fragment内容存放载体

	public interface OnTabCheckChangedListener {
		void onTabCheckChanged(RadioGroup radioGroup, int checkedId, int index);
	}

	public interface OnExtraTabCheckedListener {
		void onExtraTabChecked(RadioGroup radioGroup, int checkedId, int index);
	}

	private OnTabCheckChangedListener mTabCheckChangedListener;
	private OnExtraTabCheckedListener mExtraTabCheckedListener;

	public void setTabCheckChangedListener(
			OnTabCheckChangedListener tabCheckChangedListener) {
		mTabCheckChangedListener = tabCheckChangedListener;
	}

	public void setExtraTabCheckedListener(
			OnExtraTabCheckedListener extraTabCheckedListener) {
		mExtraTabCheckedListener = extraTabCheckedListener;
	}

	/**
	 * Button 0 is checked before this listener is registered, so that first check does not run
	 * onCheckedChanged.
	 */
	public TabhostFragmentAdapter(FragmentActivity activity,
			List<Fragment> fragments, int fragmentContentId,
			RadioGroup radioGroup) {
		mFragments = fragments;
		mRadioGroup = radioGroup;
		mFragmentAct = activity;
		mFragmentContentId = fragmentContentId;

		((RadioButton) mRadioGroup.getChildAt(0)).setChecked(true);
		FragmentTransaction ft = activity.getSupportFragmentManager()
				.beginTransaction();
		ft.add(fragmentContentId, fragments.get(0));
		ft.commit();

		mRadioGroup.setOnCheckedChangeListener(this);
	}

	/**
	 * 设置哪项tab被选中
	 * 
	 * @param fragmentIndex
	 */
	public void setSelectFragmentIndex(int fragmentIndex) {
		((RadioButton) mRadioGroup.getChildAt(fragmentIndex)).setChecked(true);
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

		// Every iteration tests child 2 first, so a check on child 2 is handled in the first pass;
		// other ids are matched to their index i.
		for (int i = 0; i < mRadioGroup.getChildCount(); i++) {

			if (mRadioGroup.getChildAt(2).getId() == checkedId) {
				// With this flag, both listeners get index 2; without it, the current tab is
				// checked again and a toast is shown.
				if (Preferences.getBoolean("creat_permisson", false)) {
					if (mTabCheckChangedListener != null) {
						mTabCheckChangedListener.onTabCheckChanged(radioGroup,
								checkedId, 2);
					}
					if (mExtraTabCheckedListener != null) {
						mExtraTabCheckedListener.onExtraTabChecked(
								radioGroup, checkedId, 2);
					}
				}

				else {

					RadioButton currentSelectRbt = (RadioButton) mRadioGroup
							.getChildAt(mCurrentTabIndex);
					currentSelectRbt.setChecked(true);

					Toast.makeText(mFragmentAct, R.string.record_not_permisson,
							Toast.LENGTH_SHORT).show();

				}
				break;
			} else if (mRadioGroup.getChildAt(i).getId() == checkedId) {
				if (i == 1) {

					// A denied tab is unchecked and the current one checked again; break skips the
					// fragment switch and the listener.
					if (!Preferences.getBoolean("check_repord_permisson", false)) {

						RadioButton rb = (RadioButton) mRadioGroup
								.getChildAt(i);

						rb.setChecked(false);

						RadioButton currentSelectRbt = (RadioButton) mRadioGroup
								.getChildAt(mCurrentTabIndex);
						currentSelectRbt.setChecked(true);

						Toast.makeText(mFragmentAct,
								R.string.record_not_permisson,
								Toast.LENGTH_SHORT).show();
						break;
					}

				}

				else if (i == 3) {

					// Tab 3 is allowed when either the member or the group flag is true.
					if (!Preferences.getBoolean("check_member_permisson", false)
							&& !Preferences
									.getBoolean(
											"check_group_permisson",
											false)) {

						RadioButton rb = (RadioButton) mRadioGroup
								.getChildAt(i);
						rb.setChecked(false);

						RadioButton currentSelectRbt = (RadioButton) mRadioGroup
								.getChildAt(mCurrentTabIndex);
						currentSelectRbt.setChecked(true);

						Toast.makeText(mFragmentAct,
								R.string.record_not_permisson,
								Toast.LENGTH_SHORT).show();
						break;
					}

				}

				else if (i == 4) {

					if (!Preferences.getBoolean("check_material_permisson", false)) {

						RadioButton rb = (RadioButton) mRadioGroup
								.getChildAt(i);
						rb.setChecked(false);

						RadioButton currentSelectRbt = (RadioButton) mRadioGroup
								.getChildAt(mCurrentTabIndex);
						currentSelectRbt.setChecked(true);

						Toast.makeText(mFragmentAct,
								R.string.record_not_permisson,
								Toast.LENGTH_SHORT).show();
						break;
					}
				}

				// The transaction and getCurrentFragment() must run before showTabFragment,
				// because both read the old mCurrentTabIndex. This gives the animation direction
				// and the fragment to pause.
				if (i != mCurrentTabIndex) {
					Fragment fragment = mFragments.get(i);
					FragmentTransaction ft = obtainFragmentTransaction(i);
					getCurrentFragment().onPause();
					// An already added fragment is resumed by a direct call; otherwise it is added
					// in this transaction.
					if (fragment.isAdded()) {
						fragment.onResume();
					} else {
						ft.add(mFragmentContentId, fragment);
					}
					showTabFragment(i);
					ft.commit();

				}

				// Runs once for the tab that was checked and allowed, with that tab's index.
				if (mTabCheckChangedListener != null) {
					mTabCheckChangedListener.onTabCheckChanged(radioGroup,
							checkedId, i);
				}

			}

		}
	}

	/**
	 * 切换tab
	 * 
	 * @param idx
	 */
	private void showTabFragment(int idx) {
		// Commits one transaction per fragment, each animated relative to the still-old index; the
		// index is updated only after the loop.
		for (int i = 0; i < mFragments.size(); i++) {
			Fragment fragment = mFragments.get(i);
			FragmentTransaction ft = obtainFragmentTransaction(idx);

			if (idx == i) {
				ft.show(fragment);
			} else {
				ft.hide(fragment);
			}
			ft.commit();
		}
		mCurrentTabIndex = idx;
	}

	/**
	 * 设置切换动画
	 * 
	 * @param index
	 * @return
	 */
	private FragmentTransaction obtainFragmentTransaction(int index) {
		FragmentTransaction ft = mFragmentAct.getSupportFragmentManager()
				.beginTransaction();
		// A higher index slides in from the right, e.g. going from 0 to 3; an equal or lower index
		// uses the left-in pair.
		if (index > mCurrentTabIndex) {
			ft.setCustomAnimations(com.galnotec.phone.lenovo.los.R.anim.v4_anim_right_in_3s,
					com.galnotec.phone.lenovo.los.R.anim.v4_anim_left_out_3s);
		} else {
			ft.setCustomAnimations(com.galnotec.phone.lenovo.los.R.anim.v4_anim_left_in_3s,
					com.galnotec.phone.lenovo.los.R.anim.v4_anim_right_out_3s);
		}
		return ft;
	}

	public int getCurrentTab() {
		return mCurrentTabIndex;
	}

	public Fragment getCurrentFragment() {
		return mFragments.get(mCurrentTabIndex);
	}

}
