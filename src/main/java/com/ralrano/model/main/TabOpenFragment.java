/*
 * Hosts a two-page ViewPager and wires four header TextViews to it: two of them switch pages, and
 * two open other activities with a slide-in transition. Both pages are SBCourseFragment instances,
 * told apart only by the boolean "mIsNews" argument (true for page 0, false for page 1). Setup
 * runs in onActivityCreated rather than onCreateView because it looks views up through getView(),
 * which returns the view only after onCreateView has returned it. A page-change listener swaps the
 * underline image to follow the selected page. The fragment adds itself to a static listener proxy
 * during setup and clears that proxy in onDestroy.
 */
package com.ralrano.model.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.PlanTaskManagerPagerAdapter;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnCountChangeListener;
import com.ralrano.model.openclass.SBCollectionPager;
import com.ralrano.model.openclass.SBCourseFragment;
import com.ralrano.model.openclass.SBSearchMainPager;
import com.ralrano.oem.controller.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class TabOpenFragment extends Fragment implements View.OnClickListener{

	public static final String TAG = TabOpenFragment.class.getSimpleName();

	private ViewPager mViewPager;
	private TextView mTv_love,mTv_news,mTv_like,mTv_search,mTv_title;
	private ImageView mImag_line;

	/**
	 * Static, so one proxy is shared by every instance of this fragment and lives beyond any
	 * single one of them.
	 */
	public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnCountChangeListener.class);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so layout_* attributes on the layout's root are not
		// applied; the framework attaches the returned view to the container itself.
		return inflater.inflate(R.layout.v4_sb_fragment, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initComponents();
	}

	private void initComponents(){

		listeners.addListener(this);

		mViewPager = (ViewPager) getView().findViewById(R.id.vp_sb);
		mImag_line = (ImageView) getView().findViewById(R.id.img_line);
		mTv_search = (TextView) getView().findViewById(R.id.tv_search);
		mTv_love = (TextView) getView().findViewById(R.id.tv_love);
		mTv_news = (TextView) getView().findViewById(R.id.tv_new);
		mTv_like = (TextView) getView().findViewById(R.id.tv_like);
		mTv_title = (TextView) getView().findViewById(R.id.titlebar_right_btn);

		mTv_search.setOnClickListener(this);
		mTv_love.setOnClickListener(this);
		mTv_news.setOnClickListener(this);
		mTv_like.setOnClickListener(this);

		// Only these two package values change the title; for any other package the text set in
		// the layout stays.
		if (AppConfig.PORTQHD_PACKAGE.equals(AppConfig.getPackage())) {
			mTv_title.setText(R.string.tab_book);
		} else if (AppConfig.MANULA_PACKAGE.equals(AppConfig.getPackage())) {
			mTv_title.setText(R.string.tab_open_munula);
		}

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
                // Only positions 0 and 1 exist, matching the two fragments added below: 0 draws
                // the left underline and 1 the right.
                if (position == 0) {
                	mImag_line.setImageResource(R.drawable.v4_sb_line_left);
				} else if (position == 1) {
					mImag_line.setImageResource(R.drawable.v4_sb_line_right);
				}
			}
		});

		List<Fragment> views = new ArrayList<Fragment>();

		// The news page is added first, so it is page 0 and its "mIsNews" is true; the favourite
		// page is page 1 with false.
		SBCourseFragment zuijin = new SBCourseFragment();
		Bundle newsBundle = new Bundle();
		newsBundle.putBoolean("mIsNews", true);
		zuijin.setArguments(newsBundle);

		SBCourseFragment shoucang = new SBCourseFragment();
		Bundle favoriteBundle = new Bundle();
		favoriteBundle.putBoolean("mIsNews", false);
		shoucang.setArguments(favoriteBundle);

		views.add(zuijin);
		views.add(shoucang);

		// Uses the child fragment manager, so the page fragments are owned by this fragment.
		FragmentPagerAdapter adapter = new PlanTaskManagerPagerAdapter(getChildFragmentManager(),views);
		mViewPager.setAdapter(adapter);
		// The pager is already at 0, so no onPageSelected call follows and the underline keeps the
		// layout's initial image until the user changes page.
		mViewPager.setCurrentItem(0);
	}

	@Override
	public void onDestroy() {
		// Runs on the static proxy that initComponents registered this fragment with, before the
		// fragment itself is torn down.
		listeners.removeAllListeners();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Matched by identity against the header fields; a click from any other view does nothing.
		if (v == mTv_news) {
			mViewPager.setCurrentItem(0);
		}else if (v == mTv_like) {
			mViewPager.setCurrentItem(1);
		}else if (v == mTv_search) {
			Intent intent = new Intent(getActivity(), SBSearchMainPager.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
		}else if (v == mTv_love) {
			Intent intent = new Intent(getActivity(), SBCollectionPager.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
		}
	}

}
