/*
 * Hosts two Q&A tabs in a ViewPager: page 0 is the mine fragment and page 1 is the find fragment.
 * Tapping a tab label switches the page, and the page-change listener restyles both labels to
 * match the selected page. The right title button opens the question composer. When the launching
 * intent sets OPEN_DETAIL, the detail pager is started on top at once with the id from
 * OPEN_DETAIL_ID.
 */
package com.ralrano.model.zhiliao;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class MPSQAPager extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra keys read in onCreate: OPEN_DETAIL and the two tab flags are booleans, and
     * OPEN_DETAIL_ID is an int.
     */
    public static final String OPEN_DETAIL = "open_detail";
    public static final String OPEN_DETAIL_ID = "open_detail_id";
    public static final String OPEN_FIND_TAB = "open_find_tab";
    public static final String OPEN_MINE_TAB = "open_mine_tab"; 
    
    private ViewPager mViewPager;
    private TextView mTakTv;
    private TextView mRecommendTv;

    private RelativeLayout mTitleBackBtn;
    private ImageView mTitleRightBtn;

    private MPSQAMineFragment mMineFragment;
    private MPSQAFindFragment mFindFragment;
    
    /**
     * The list order is the page index: 0 is mine and 1 is find. The tab-label indices in
     * onPageSelected and onClick depend on this order.
     */
    private List<Fragment> mFragments;
    private int mCurrentStepIndex;
    private boolean mDisplayFindTab;
    private boolean mDisplayMineTab;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.qa_pager);
        mMineFragment = null;
        mFindFragment = null;
        mFragments = new ArrayList<Fragment>();
        mCurrentStepIndex = 0;
        // Both flags default to false when the launching intent lacks the extra.
        mDisplayFindTab = getIntent().getBooleanExtra(OPEN_FIND_TAB, false);
        mDisplayMineTab = getIntent().getBooleanExtra(OPEN_MINE_TAB, false);
        mTitleBackBtn = (RelativeLayout) findViewById(R.id.trouble_close);
        mTitleRightBtn = (ImageView) findViewById(R.id.titlebar_right_btn);
        mTitleBackBtn.setOnClickListener(this);
        mTitleRightBtn.setOnClickListener(this);
        mMineFragment = new MPSQAMineFragment();
        mFindFragment = new MPSQAFindFragment();
        mFragments.add(mMineFragment);
        mFragments.add(mFindFragment);
        mTakTv = (TextView) findViewById(R.id.tv_task);
        mRecommendTv = (TextView) findViewById(R.id.tv_recommend);
        mViewPager = (ViewPager) findViewById(R.id.vp_history);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// The selected label gets the cursor drawable and opaque white text, and the other
				// gets a transparent background and #40ffffff, which is white at alpha 0x40 (64 of
				// 255).
				if(position == 0) {
					mTakTv.setBackgroundResource(R.drawable.v4_lenovo_cursor);
					mTakTv.setTextColor(Color.parseColor("#ffffff"));
					mRecommendTv.setBackgroundColor(Color.TRANSPARENT);
					mRecommendTv.setTextColor(Color.parseColor("#40ffffff"));
				} else if(position == 1) {
					mRecommendTv.setBackgroundResource(R.drawable.v4_lenovo_cursor);
					mRecommendTv.setTextColor(Color.parseColor("#ffffff"));
					mTakTv.setBackgroundColor(Color.TRANSPARENT);
					mTakTv.setTextColor(Color.parseColor("#40ffffff"));
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
        mTakTv.setOnClickListener(this);
        mRecommendTv.setOnClickListener(this);
        // The adapter returns the instances built above, so the pager shows exactly these two
        // fragments in list order.
        FragmentPagerAdapter mAdapter = new FragmentPagerAdapter(
                getSupportFragmentManager()) {

            @Override
            public int getCount() {
                return mFragments.size();
            }

            @Override
            public Fragment getItem(int i) {
                return mFragments.get(i);
            }
        };
        mViewPager.setAdapter(mAdapter);
        
        boolean shouldOpenDetail = getIntent().getBooleanExtra(OPEN_DETAIL, false);
        // The detail activity starts right after this one is set up, so closing it returns to the
        // tabs. A missing id falls back to 0.
        if(shouldOpenDetail) {
        	int detailId = getIntent().getIntExtra(OPEN_DETAIL_ID, 0);
        	Intent intent = new Intent(this, MPSZhiLiaoDetailPager.class);
        	intent.putExtra("dataid", detailId);
        	startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }
    
    public void finishActivity() {
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,R.anim.v4_anim_right_out_3s);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the fields set in onCreate.
        if (v == mTitleBackBtn) {
            finishActivity();
        } else if (v == mTitleRightBtn) {
            Intent intent = new Intent(this, MPSSendQuestionPager.class);
            startActivity(intent);
            overridePendingTransition(R.anim.v4_anim_bottom_in_3s,
                    R.anim.v4_anim_zoomout_95p_3s);
        } else if (v == mTakTv) {
           // setCurrentItem fires onPageSelected, which updates the label styles, so clicks and
           // swipes restyle the labels the same way.
           mViewPager.setCurrentItem(0);
        } else if (v == mRecommendTv) {
           mViewPager.setCurrentItem(1);
        }
    }
}
