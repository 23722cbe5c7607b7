/*
 * Shows a dimmed full-screen guide overlay that reveals labeled callouts one after another, then
 * closes on touch. Each callout runs three chained animations: its icon grows and fades in over
 * 1400 ms, then its text fades in over 800 ms, then its line fades in over 500 ms. Each completion
 * listener picks the next step by comparing the animated view with the fields. Page one opens with
 * either the dashboard or the gei callout, chosen by a stored preference, continues to search, and
 * sets mAnimPage1. A touch then hides page one and plays urgent and menu, which sets mAnimPage2. A
 * further touch finishes the activity.
 */
package com.ralrano.model.main;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.Preferences;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

public class MPSMainGuidePager extends Activity {

	private ImageView mGeiIcon;
	private ImageView mGeiLine;
	private ImageView mGeiText;
	private ImageView mDashIcon;
	private ImageView mDashLine;
	private ImageView mDashText;
	private ImageView mSearchIcon;
	private ImageView mSearchLine;
	private ImageView mSearchText;
	private ImageView mUrgentIcon;
	private ImageView mUrgentLine;
	private ImageView mUrgentText;
	private ImageView mMenuIcon;
	private ImageView mMenuLine;
	private ImageView mMenuText;

	/**
	 * Set only when the search line finishes fading in. Until then touches do nothing, so page one
	 * cannot be skipped halfway.
	 */
	private boolean mAnimPage1 = false;
	/**
	 * Set only when the menu line finishes. With mAnimPage1 also set, the next touch closes the
	 * guide.
	 */
	private boolean mAnimPage2 = false;
	
	/**
	 * Read once in onCreate. It picks the opening icon and the icon that onTouchEvent checks
	 * before switching pages.
	 */
	private boolean mIsDashBoard = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// #c0000000 is black with alpha 0xc0 (192 of 255, about 75% opaque), so the screen behind
		// the guide shows through dimmed.
		ColorDrawable cd = new ColorDrawable(Color.parseColor("#c0000000"));
		getWindow().setBackgroundDrawable(cd);
		setContentView(R.layout.mainpager_guide_content_frame);
		initViews();
		
		// Only the text images are localized: _cn drawables when GeneralTools.isZh returns true,
		// _en otherwise. Icons and lines come from the layout.
		if (GeneralTools.isZh(this)) {
			mMenuText.setImageResource(R.drawable.ic_v4_guide_menu_text_cn);
			mGeiText.setImageResource(R.drawable.ic_v4_guide_gei_text_cn);
			mDashText.setImageResource(R.drawable.ic_v4_guide_dashboard_text_cn);
			mSearchText.setImageResource(R.drawable.ic_v4_guide_search_text_cn);
			mUrgentText.setImageResource(R.drawable.ic_v4_guide_urgent_text_cn);			
		}else{
			mMenuText.setImageResource(R.drawable.ic_v4_guide_menu_text_en);
			mGeiText.setImageResource(R.drawable.ic_v4_guide_gei_text_en);
			mDashText.setImageResource(R.drawable.ic_v4_guide_dashboard_text_en);
			mSearchText.setImageResource(R.drawable.ic_v4_guide_search_text_en);
			mUrgentText.setImageResource(R.drawable.ic_v4_guide_urgent_text_en);
		}
		mIsDashBoard = Preferences.getBoolean("check_dashboard_permisson", false);
		
		// Starting the first icon starts the whole page-one chain, because every later step is
		// launched from a listener.
		if (mIsDashBoard) {
			startBeginAnimator(mDashIcon);
		}else{
			startBeginAnimator(mGeiIcon);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The event is always consumed. A touch while page one is still animating falls through
		// both branches and does nothing.
		if (mAnimPage1 && mAnimPage2) {
			finish();
		} else if (mAnimPage1) {
			// Both branches hide the same nine page-one views and start the urgent icon. They
			// differ only in which opening icon is checked. Once that icon is INVISIBLE, further
			// touches cannot restart the urgent chain.
			if (mIsDashBoard) {
				if (mDashIcon.getVisibility() != View.INVISIBLE) {
					mGeiIcon.setVisibility(View.INVISIBLE);
					mGeiText.setVisibility(View.INVISIBLE);
					mGeiLine.setVisibility(View.INVISIBLE);
					mDashIcon.setVisibility(View.INVISIBLE);
					mDashText.setVisibility(View.INVISIBLE);
					mDashLine.setVisibility(View.INVISIBLE);
					mSearchIcon.setVisibility(View.INVISIBLE);
					mSearchText.setVisibility(View.INVISIBLE);
					mSearchLine.setVisibility(View.INVISIBLE);
					startBeginAnimator(mUrgentIcon);
				}				
			}else {
				if (mGeiIcon.getVisibility() != View.INVISIBLE) {
					mGeiIcon.setVisibility(View.INVISIBLE);
					mGeiText.setVisibility(View.INVISIBLE);
					mGeiLine.setVisibility(View.INVISIBLE);
					mDashIcon.setVisibility(View.INVISIBLE);
					mDashText.setVisibility(View.INVISIBLE);
					mDashLine.setVisibility(View.INVISIBLE);
					mSearchIcon.setVisibility(View.INVISIBLE);
					mSearchText.setVisibility(View.INVISIBLE);
					mSearchLine.setVisibility(View.INVISIBLE);
					startBeginAnimator(mUrgentIcon);
				}				
			}

		}
		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	private void initViews() {
		mMenuIcon = (ImageView) findViewById(R.id.guide_menu_icon);
		mMenuLine = (ImageView) findViewById(R.id.guide_menu_line);
		mMenuText = (ImageView) findViewById(R.id.guide_menu_text);

		mGeiIcon = (ImageView) findViewById(R.id.guide_gei_icon);
		mGeiLine = (ImageView) findViewById(R.id.guide_gei_line);
		mGeiText = (ImageView) findViewById(R.id.guide_gei_text);

		mDashIcon = (ImageView) findViewById(R.id.guide_dashboard_icon);
		mDashLine = (ImageView) findViewById(R.id.guide_dashboard_line);
		mDashText = (ImageView) findViewById(R.id.guide_dashboard_text);

		mSearchIcon = (ImageView) findViewById(R.id.guide_search_icon);
		mSearchLine = (ImageView) findViewById(R.id.guide_search_line);
		mSearchText = (ImageView) findViewById(R.id.guide_search_text);

		mUrgentIcon = (ImageView) findViewById(R.id.guide_urgent_icon);
		mUrgentLine = (ImageView) findViewById(R.id.guide_urgent_line);
		mUrgentText = (ImageView) findViewById(R.id.guide_urgent_text);
	}

	/**
	 * Scales the view from 0 to 1 on both axes and fades it in, all together. When that ends, it
	 * starts the text fade for the matching icon. A view that is not one of the five icons ends
	 * the chain there.
	 */
	private void startBeginAnimator(final View animView) {
		AnimatorSet rightSet = new AnimatorSet();
		rightSet.playTogether(ObjectAnimator.ofFloat(animView, "scaleX", 0.0f,
				1.0f), ObjectAnimator.ofFloat(animView, "scaleY", 0.0f, 1.0f),
				ObjectAnimator.ofFloat(animView, "alpha", 0.0f, 1.0f));
		rightSet.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {
				// Made visible when the animation starts, so the view is drawn while it grows from
				// zero scale and zero alpha.
				animView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {

			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				if (animView == mGeiIcon) {
					startCenterAnimator(mGeiText);
				} else if (animView == mDashIcon) {
					startCenterAnimator(mDashText);
				} else if (animView == mSearchIcon) {
					startCenterAnimator(mSearchText);
				} else if (animView == mUrgentIcon) {
					startCenterAnimator(mUrgentText);
				} else if (animView == mMenuIcon) {
					startCenterAnimator(mMenuText);
				}
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});		

		// AnimatorSet.setDuration applies the 1400 ms to every child animator in the set.
		rightSet.setDuration(1400).start();
	}

	/**
	 * Fades a callout's text from alpha 0 to 1. When done, it starts the line fade for the same
	 * callout, matched by view identity.
	 */
	private void startCenterAnimator(final View animView) {
		AnimatorSet rightSet = new AnimatorSet();
		rightSet.playTogether(ObjectAnimator.ofFloat(animView, "alpha", 0.0f,1.0f));
		rightSet.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {
				animView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {

			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				if (animView == mGeiText) {
					startEndAnimator(mGeiLine);
				} else if (animView == mDashText) {
					startEndAnimator(mDashLine);
				} else if (animView == mSearchText) {
					startEndAnimator(mSearchLine);
				} else if (animView == mUrgentText) {
					startEndAnimator(mUrgentLine);
				} else if (animView == mMenuText) {
					startEndAnimator(mMenuLine);
				}
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});

		rightSet.setDuration(800).start();
	}

	/**
	 * Fades a callout's line in. Its end listener is where each page decides what comes next or
	 * records that it is complete.
	 */
	private void startEndAnimator(final View animView) {
		AnimatorSet rightSet = new AnimatorSet();
		rightSet.playTogether(ObjectAnimator.ofFloat(animView, "alpha", 0.0f,
				1.0f));
		rightSet.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {
				animView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {

			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				// Either opening line leads on to search, so both preference cases share the rest
				// of page one. The urgent line leads on to menu.
				if (animView == mGeiLine || animView == mDashLine) {
					startBeginAnimator(mSearchIcon);
				} else if (animView == mUrgentLine) {
					startBeginAnimator(mMenuIcon);
				}
				// A separate if, because the lines that set the page flags are the last step of
				// each page and start nothing further.
				if (animView == mSearchLine) {
					mAnimPage1 = true;
				} else if (animView == mMenuLine) {
					mAnimPage2 = true;
				}
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});
		rightSet.setDuration(500).start();
	}

}
