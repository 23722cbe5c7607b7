/*
 * Keeps one list of picked library materials, mMatrials, which the four tab fragments and the
 * search page change through the OnSelectedMatrialListener callbacks. After every change, and
 * again on resume, the bottom bar's count and the confirm button's enabled state are recomputed
 * from that list. The tabs and the ViewPager stay in step: a tab click sets the page, and a page
 * change recolours the tabs. Every exit, whether back, the left button, confirm or a confirmed
 * search, goes through returnChapters, which converts the materials into chapters only when the
 * exit is a confirmation.
 */
package com.ralrano.model.admin.create;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.modules.SuperChapterEntity;
import com.ralrano.modules.SuperMatrialEntity;
import com.ralrano.utils.GKUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Picks course chapters from the material library. Four tabs list PDF, video, mobile-task and
 * HTML materials (SuperCreateMatrialFragment1-4), the title button opens
 * SuperCreateAddMatrialSearchPager, and all of them add into the one selection held here. Confirm
 * returns the selection as chapters in the result extra "selected_chapters".
 */
public class SuperCreateAddMatrialPager extends BaseActivity implements View.OnClickListener,
		SuperCreateMatrialFragment1.OnSelectedMatrialListener {

	public static final String TAG = SuperCreateAddMatrialPager.class.getSimpleName();

	/**
	 * Set in onCreate and cleared in onDestroy; the search page reaches the selection through it.
	 */
	public static Context mContext = null;

	private static final int REQUEST_SEARCH = 0;

	private TextView mTitleLeftBtn;
	private TextView mTitleRightBtn;
	private TextView[] mTabs;
	private ViewPager mViewPager;
	private TextView mMatrialCount;
	private Button mConfirmBtn;

	private List<Fragment> mFragments = new ArrayList<Fragment>();
	private List<SuperMatrialEntity> mMatrials = new ArrayList<SuperMatrialEntity>();

	/** Chapters the course already has; with the new picks they may not pass 8. */
	private int mCurrentChapterCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_super_create_add_matrial_pager);
		mContext = this;
		// The count defaults to 0 when the caller passes none, and it is handed out unchanged
		// through currentChapterCount.
		mCurrentChapterCount = getIntent().getIntExtra("current_chapter_count", 0);
		initViews();
	}

	private void initViews() {
		mTitleLeftBtn = (TextView) findViewById(R.id.titlebar_left_btn);
		mTitleRightBtn = (TextView) findViewById(R.id.titlebar_right_btn);
		mMatrialCount = (TextView) findViewById(R.id.matrial_count_text);
		mConfirmBtn = (Button) findViewById(R.id.add_matrial_confirm_btn);
		// The pager and the tab array are both indexed 0 to 3, so a tab's position in mTabs is
		// also its page number.
		mViewPager = (ViewPager) findViewById(R.id.matrial_view_pager);
		// The tab order is the page order: PDF, video, mobile task, HTML.
		mTabs = new TextView[] {
				(TextView) findViewById(R.id.matrial_tab_pdf),
				(TextView) findViewById(R.id.matrial_tab_video),
				(TextView) findViewById(R.id.matrial_tab_mobiletask),
				(TextView) findViewById(R.id.matrial_tab_html) };

		mTitleLeftBtn.setOnClickListener(this);
		mTitleRightBtn.setOnClickListener(this);
		mConfirmBtn.setOnClickListener(this);
		for (TextView tab : mTabs) {
			tab.setOnClickListener(this);
		}

		mFragments.add(new SuperCreateMatrialFragment1());
		mFragments.add(new SuperCreateMatrialFragment2());
		mFragments.add(new SuperCreateMatrialFragment3());
		mFragments.add(new SuperCreateMatrialFragment4());
		mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return mFragments.get(position);
			}

			@Override
			public int getCount() {
				return mFragments.size();
			}
		});
		// All four lists stay alive, so their checked rows survive switching tabs.
		mViewPager.setOffscreenPageLimit(mFragments.size() - 1);
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				changeTabStatus(position);
			}
		});
		// Page 0 is current when the screen opens, so tab 0 is highlighted and the bar shows a
		// count of 0.
		changeTabStatus(0);
		changeBottomBarStatus();
	}

	private void changeTabStatus(int index) {
		for (int i = 0; i < mTabs.length; i++) {
			// Only the tab at index gets the highlight colour and every other tab gets the plain
			// one, so an index outside 0 to 3 leaves every tab plain.
			mTabs[i].setTextColor(i == index ? Color.parseColor("#e70834") : Color.parseColor("#313131"));
		}
	}

	private void changeBottomBarStatus() {
		int count = hasSelectedCount();
		mMatrialCount.setText(String.format(
				getString(ralrano.core.R.string.super_material_selected_size), count));
		// Confirm is disabled while nothing is picked, so this button cannot produce a confirmed
		// empty result. The search page's confirm path does not check the count.
		mConfirmBtn.setEnabled(count > 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Picks made on the search page went straight into mMatrials.
		changeBottomBarStatus();
	}

	@Override
	protected void onDestroy() {
		mContext = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		returnChapters(false);
	}

	@Override
	public void onClick(View v) {
		// The click is dropped while GKUtils.isFastDoubleClick() returns true.
		if (GKUtils.isFastDoubleClick()) {
			return;
		}
		if (v == mTitleLeftBtn) {
			returnChapters(false);
		} else if (v == mTitleRightBtn) {
			Intent intent = new Intent(this, SuperCreateAddMatrialSearchPager.class);
			startActivityForResult(intent, REQUEST_SEARCH);
			overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
		} else if (v == mConfirmBtn) {
			returnChapters(true);
		} else {
			for (int i = 0; i < mTabs.length; i++) {
				if (v == mTabs[i]) {
					// setCurrentItem triggers onPageSelected, which recolours the tabs. Because of
					// that, the click handler does not call changeTabStatus itself.
					mViewPager.setCurrentItem(i);
					break;
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Confirm on the search page confirms here too; its picks are already in mMatrials.
		if (requestCode == REQUEST_SEARCH && resultCode == Activity.RESULT_OK) {
			returnChapters(true);
		}
	}

	/**
	 * Finishes with RESULT_OK either way, as the add-video and add-PDF pages do, so the course page
	 * always refreshes; leaving without confirming returns an empty list.
	 */
	private void returnChapters(boolean confirmed) {
		// The list starts empty and is always put into the result, so a cancelled exit still
		// carries a "selected_chapters" extra holding an empty list.
		ArrayList<SuperChapterEntity> chapters = new ArrayList<SuperChapterEntity>();
		if (confirmed) {
			for (SuperMatrialEntity matrial : mMatrials) {
				SuperChapterEntity chapter = buildChapter(matrial);
				// A material whose JSON fails to parse is skipped, so the returned list can be
				// shorter than mMatrials.
				if (chapter != null) {
					chapters.add(chapter);
				}
			}
		}
		Intent intent = new Intent();
		intent.putParcelableArrayListExtra("selected_chapters", chapters);
		setResult(Activity.RESULT_OK, intent);
		finish();
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
	}

	/**
	 * The material type is already the chapter type (0 video, 1 PDF, 2 mobile task, 3 HTML). A
	 * library material is in the library already, so the chapter is marked -1 (no upload).
	 */
	private SuperChapterEntity buildChapter(SuperMatrialEntity matrial) {
		try {
			// A JSON parse failure here is caught below and becomes a null return, not an
			// exception for the caller.
			JSONObject json = new JSONObject(matrial.getMatrialJson());
			SuperChapterEntity chapter = new SuperChapterEntity();
			chapter.setChapterType(matrial.getMatrialType());
			chapter.setMatrialId(matrial.getMatrialId());
			chapter.setChapterUrl(json.optString("url"));
			chapter.setChapterTitle(json.optString("title"));
			chapter.setShouldSubmit(-1);
			return chapter;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void addMatrial(SuperMatrialEntity entity) {
		// Duplicates are judged by type together with id, so the same id under another type counts
		// as a different material. A repeated add is ignored but still refreshes the bar.
		if (entity != null && indexOf(entity.getMatrialType(), entity.getMatrialId()) == -1) {
			mMatrials.add(entity);
		}
		changeBottomBarStatus();
	}

	@Override
	public void removeMatrial(int type, String id) {
		int index = indexOf(type, id);
		if (index != -1) {
			mMatrials.remove(index);
		}
		changeBottomBarStatus();
	}

	/**
	 * This is a linear search. A stored entity with a null id never matches, so a material with a
	 * null id is added again on every addMatrial call.
	 */
	private int indexOf(int type, String id) {
		for (int i = 0; i < mMatrials.size(); i++) {
			SuperMatrialEntity entity = mMatrials.get(i);
			if (entity.getMatrialType() == type && entity.getMatrialId() != null
					&& entity.getMatrialId().equals(id)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public List<SuperMatrialEntity> getMatrials() {
		// Returns the live list itself, so entries added or removed through it appear in this
		// page's selection without any copying.
		return mMatrials;
	}

	@Override
	public boolean canOnlySelectHtml() {
		// All four material types are selectable on this page.
		return false;
	}

	@Override
	public int hasSelectedCount() {
		return mMatrials.size();
	}

	@Override
	public int currentChapterCount() {
		return mCurrentChapterCount;
	}
}
