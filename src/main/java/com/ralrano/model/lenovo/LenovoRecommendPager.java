/*
 * Presents two course lists in a two-tab pager, with extra shortcuts that open a search screen and
 * a collection screen. Both pages are SBCourseFragment instances. They differ only in the boolean
 * put under "mIsNews" in their arguments: true for page 0 and false for page 1. Tab taps call
 * setCurrentItem, and onPageSelected restyles the tabs so the highlight tracks swipes too. Back
 * and the close button both leave through goBack, which finishes the activity and sets its exit
 * transition.
 */
package com.ralrano.model.lenovo;

import android.content.Intent;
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
import com.ralrano.model.openclass.SBCollectionPager;
import com.ralrano.model.openclass.SBCourseFragment;
import com.ralrano.model.openclass.SBSearchMainPager;

import java.util.ArrayList;
import java.util.List;

/**
 * 推荐
 */

public class LenovoRecommendPager extends BaseActivity implements View.OnClickListener {
    private List<Fragment> mTabs = new ArrayList<>();
    private RelativeLayout mClose_rl;
    private TextView mTakTv, mRecommendTv;
    private ViewPager mViewPager;
    /**
     * Shortcuts to other activities; they are not pager tabs and do not change the page.
     */
    private TextView mTv_search, mTv_love;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lenovo_recommend_pager);
        mClose_rl = (RelativeLayout) findViewById(R.id.trouble_close);
        mTakTv = (TextView) findViewById(R.id.tv_task);
        mRecommendTv = (TextView) findViewById(R.id.tv_recommend);
        mTv_search = (TextView) findViewById(R.id.tv_search);
        mTv_love = (TextView) findViewById(R.id.tv_love);
        mTv_search.setOnClickListener(this);
        mTv_love.setOnClickListener(this);


        mViewPager = (ViewPager) findViewById(R.id.vp_history);

        // Uses the same page-to-tab mapping as the history screen. Page 0 highlights mTakTv and
        // page 1 highlights mRecommendTv; any other index changes nothing.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int arg0) {
                // Selected tab gets the cursor drawable and opaque white text. The other tab is
                // cleared and set to white at alpha 0x40, about 25% opacity. Initial styling comes
                // from the layout.
                if (arg0 == 0) {
                    mTakTv.setBackgroundResource(R.drawable.v4_lenovo_cursor);
                    mTakTv.setTextColor(Color.parseColor("#ffffff"));
                    mRecommendTv.setBackgroundColor(0);
                    mRecommendTv.setTextColor(Color.parseColor("#40ffffff"));
                } else if (arg0 == 1) {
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
        // Each fragment gets its arguments before it is handed to the adapter. The support library
        // only accepts setArguments before a fragment is added, so this order matters. Page 0
        // carries mIsNews = true and page 1 carries false.
        SBCourseFragment mZuijin = new SBCourseFragment();
        Bundle zuijin = new Bundle();
        zuijin.putBoolean("mIsNews", true);
        mZuijin.setArguments(zuijin);
        SBCourseFragment mShoucang = new SBCourseFragment();
        Bundle shoucang = new Bundle();
        shoucang.putBoolean("mIsNews", false);
        mShoucang.setArguments(shoucang);
        mTabs.add(mZuijin);
        mTabs.add(mShoucang);
        // Returns the prebuilt fragments by position. getCount follows mTabs, so the pager shows
        // exactly the two entries added above.
        FragmentPagerAdapter mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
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
        // Skips super.onBackPressed(); goBack's finish() is what closes the screen.
        this.goBack();
    }

    /**
     * Shared exit path for back and the close button. overridePendingTransition is called right
     * after finish() so the given animations apply to this exit.
     */
    public void goBack() {
        finish();
        this.overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    @Override
    public void onClick(View view) {
        if (view == mClose_rl) {
            goBack();
        } else if (view == mTakTv) {
            mViewPager.setCurrentItem(0);
        } else if (view == mRecommendTv) {
            mViewPager.setCurrentItem(1);
        } else if (view == mTv_search) {
            // The transition override must follow startActivity at once to apply to this switch.
            // The same pattern is repeated for the collection shortcut below.
            Intent intent = new Intent(this, SBSearchMainPager.class);
            startActivity(intent);
            this.overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
        } else if (view == mTv_love) {
            Intent intent = new Intent(this, SBCollectionPager.class);
            startActivity(intent);
            this.overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
        }
    }
}
