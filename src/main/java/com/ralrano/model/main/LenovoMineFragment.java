/*
 * Hosts the settings tab as a ViewFlipper with a main page and two subpages, more and about,
 * switched with slide animations. The root is inflated once in onCreate and reused across view
 * re-creations. The fragment registers itself on a static listener proxy so head-image changes
 * reach the main view, and it refreshes score info on each resume. goBack lets the host step back
 * from a subpage to the main page.
 */
package com.ralrano.model.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnHeadChangeListener;
import com.ralrano.model.settings.MPSUserSettingPager;
import com.ralrano.views.SettingAboutView;
import com.ralrano.views.SettingMainView;
import com.ralrano.views.SettingMoreView;

public class LenovoMineFragment extends Fragment implements OnHeadChangeListener {
	/**
	 * Shared static proxy; onCreate adds this fragment and onDestroy removes every listener, not
	 * only this one.
	 */
	public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnHeadChangeListener.class);

	public static final String TAG = LenovoMineFragment.class.getSimpleName();

	/**
	 * Child indexes in the flipper; index 1 is never selected here.
	 */
	private static final int PAGE_MAIN = 0;
	private static final int PAGE_MORE = 2;
	private static final int PAGE_ABOUT = 3;

	private RelativeLayout mRootLayout;
	private ViewFlipper mViewFlipper;
	private SettingMainView mMainView;
	private SettingMoreView mMoreView;
	private SettingAboutView mAboutView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listeners.addListener(this);

		mRootLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.mine_setting_pager, null);
		initViews();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Detaches the cached root from any earlier container before returning it.
		ViewGroup parent = (ViewGroup) mRootLayout.getParent();
		if (parent != null) {
			parent.removeView(mRootLayout);
		}
		return mRootLayout;
	}

	@Override
	public void onDestroy() {
		listeners.removeAllListeners();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads score info each time the tab becomes visible.
		mMainView.getUserScoreInfo();
	}

	/**
	 * Initial all view components' references.
	 */
	private void initViews() {
		mViewFlipper = (ViewFlipper) mRootLayout.findViewById(R.id.view_flipper);
		mMainView = (SettingMainView) mRootLayout.findViewById(R.id.main_root_layout);
		mMoreView = (SettingMoreView) mRootLayout.findViewById(R.id.more_root_layout);
		mAboutView = (SettingAboutView) mRootLayout.findViewById(R.id.about_root_layout);

		mMainView.setOnMainComponentClickListener(new SettingMainView.OnMainComponentClickListener() {

			@Override
			public void onOpenHead() {
				// The head tile opens a separate settings screen instead of a flipper page.
				Intent intent = new Intent(getActivity(), MPSUserSettingPager.class);
				getActivity().startActivity(intent);
			}

			@Override
			public void onOpenMore() {
				setForwardAnimation(PAGE_MORE);
			}

			@Override
			public void onOpenAboutUs() {
				setForwardAnimation(PAGE_ABOUT);
			}

			@Override
			public void onMenuClick() {
				
			}

			@Override
			public void onOpenTheme() {

			}
		});

		mMoreView.setOnMoreComponentClickListener(new SettingMoreView.OnMoreComponentClickListener() {

			@Override
			public void onBackClick() {
				setBackAnimation(PAGE_MAIN);
			}
		});

		mAboutView.setOnAboutComponentClickListener(new SettingAboutView.OnAboutComponentClickListener() {

			@Override
			public void onBackClick() {
				setBackAnimation(PAGE_MAIN);
			}
		});
	}

	/**
	 * Set forward animation for view flipper.
	 */
	private void setForwardAnimation(int childLevel) {
		// Forward steps use the left push pair and back steps the right pair, so the slide
		// direction stays consistent.
		mViewFlipper.setInAnimation(getActivity(), R.anim.push_left_in);
		mViewFlipper.setOutAnimation(getActivity(), R.anim.push_left_out);
		mViewFlipper.setDisplayedChild(childLevel);
	}

	/**
	 * Set backward animation for view flipper.
	 */
	private void setBackAnimation(int childLevel) {
		mViewFlipper.setInAnimation(getActivity(), R.anim.push_right_in);
		mViewFlipper.setOutAnimation(getActivity(), R.anim.push_right_out);
		mViewFlipper.setDisplayedChild(childLevel);
	}

	/**
	 * Returns from either subpage to the main page; on the main page it does nothing.
	 */
	public void goBack() {
		int childIndex = mViewFlipper.getDisplayedChild();
		if (childIndex == PAGE_MORE) {
			setBackAnimation(PAGE_MAIN);
		} else if (childIndex == PAGE_ABOUT) {
			setBackAnimation(PAGE_MAIN);
		}
	}

	@Override
	public void onHeadChanged(String headUrl) {
		// Called through the static proxy when the head image changes.
		mMainView.setUserHeader(headUrl);
	}
}
