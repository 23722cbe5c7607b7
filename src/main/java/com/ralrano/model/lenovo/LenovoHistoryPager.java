/*
 * Shows two history lists in a swipeable pager, with two text tabs above it that act as page
 * switchers. A tab tap moves the pager through onClick. Every page change then reaches
 * onPageSelected, which restyles both tabs, so the highlight follows both taps and swipes. mTabs
 * is filled once in onCreate and read by the adapter, so its order fixes page 0 and page 1. Those
 * same indices are hard-coded in onClick and onPageSelected.
 */
package com.ralrano.model.lenovo;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.history.MPSHistoryFragment;
import com.ralrano.model.main.RecommendHistoryFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的任务和推荐的历史记录
 */

public class LenovoHistoryPager extends BaseActivity implements View.OnClickListener {
    /**
     * Pages in pager order: index 0 is the task history and index 1 is the recommendation history,
     * the same numbers the tab handlers use.
     */
    private List<Fragment> mTabs = new ArrayList<>();
    private RelativeLayout mClose_rl;
    private TextView mTakTv, mRecommendTv;
    private ViewPager mViewPager;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lenovo_history_pager);
        mClose_rl = (RelativeLayout) findViewById(R.id.trouble_close);
        mTakTv = (TextView) findViewById(R.id.tv_task);
        mRecommendTv = (TextView) findViewById(R.id.tv_recommend);
        mViewPager= (ViewPager)findViewById(R.id.vp_history);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int arg0) {
                // The selected tab gets the cursor drawable and opaque white text. The other tab
                // loses its background and gets white text at alpha 0x40, which is 64 of 255, or
                // about 25% opacity. No tab styling is set in onCreate, so the look before the
                // first page change comes from the layout.
                if (arg0==0){
                    mTakTv.setBackgroundResource(R.drawable.v4_lenovo_cursor);
                    mTakTv.setTextColor(Color.parseColor("#ffffff"));
                    mRecommendTv.setBackgroundColor(0);
                    mRecommendTv.setTextColor(Color.parseColor("#40ffffff"));
                }else if(arg0==1){
                    mRecommendTv.setBackgroundResource(R.drawable.v4_lenovo_cursor);
                    mRecommendTv.setTextColor(Color.parseColor("#ffffff"));
                    mTakTv.setBackgroundColor(0);
                    mTakTv.setTextColor(Color.parseColor("#40ffffff"));
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
        mClose_rl.setOnClickListener(this);
        mTakTv.setOnClickListener(this);
        mRecommendTv.setOnClickListener(this);
        MPSHistoryFragment mpsHistoryFragment= new MPSHistoryFragment();
        RecommendHistoryFragment openFragment= new RecommendHistoryFragment();
        mTabs.add(mpsHistoryFragment);
        mTabs.add(openFragment);
        // getItem hands back the prebuilt instances by position, so mTabs must already hold both
        // fragments when the adapter is set.
        FragmentPagerAdapter mAdapter= new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return mTabs.size();
            }
            @Override
            public Fragment getItem(int position) {
                return mTabs.get(position);
            }
        };
        mViewPager.setAdapter(mAdapter);
    }
    @Override
    public void onBackPressed() {
        // super.onBackPressed() is not called, so the activity closes only through the finish()
        // inside goBack.
        this.goBack();
        this.overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,R.anim.v4_anim_right_out_3s);
    }
    public void goBack(){
        finish();
        this.overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,R.anim.v4_anim_right_out_3s);
    }
    @Override
    public void onClick(View view) {
        if (view==mClose_rl){
            // The close button calls finish() directly, with no overridePendingTransition, so it
            // uses the default exit transition rather than the one used by back.
            finish();
        }else if (view==mTakTv){
            // setCurrentItem fires onPageSelected when the page actually changes, and that is
            // where the tabs are restyled.
            mViewPager.setCurrentItem(0);
        }else if (view==mRecommendTv){
            mViewPager.setCurrentItem(1);
        }

    }
}
