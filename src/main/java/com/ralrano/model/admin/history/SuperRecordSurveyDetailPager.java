/*
 * Shows one survey's history: a header built from the name, start time, creator and expiry passed
 * in the intent, and three swipeable tab pages. Each page is a SuperHistoryTabFragment given a
 * model and a feature number. The tab container starts with four labels, and one of the middle two
 * is removed depending on whether the record's status marks it expired, leaving three labels for
 * three pages. The count callbacks rewrite a tab label with a new number, and getDetailId and
 * isExpired expose the intent values.
 */
package com.ralrano.model.admin.history;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;

import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.SlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public class SuperRecordSurveyDetailPager extends SuperHistoryBaseActivity implements View.OnClickListener {
    public static final String TAG = SuperRecordSurveyDetailPager.class.getSimpleName();

    private ImageView mBackBtn;
    private SuperHistoryHeadView mHeadView;
    private String mSurveyName;
    private String mSurveyStartTime;
    private String mSurveyCreator;
    private String mSurveyExpireTime;

    private LinearLayout mTabContainer;
    private TextView mTabHasSubmit;
    private TextView mTabNotSubmit;
    private TextView mTabExpired;
    private TextView mTabUnFetch;
    private SlidingTabStrip mSlidingTabStrip;
    private ViewPager mViewPager;
    private FragmentPagerAdapter mAdapter;
    private List<Fragment> mTabs = new ArrayList<Fragment>();

    private String mDetailId;
    /**
     * Status from the intent, -1 when the extra is missing; only the value 3 counts as expired.
     */
    private int mDetailStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_super_history_survey_detail_pager);

        // Must run before onPause can fire, because onPause cancels through this helper.
        initHttpRequestHelper();

        Intent intent = getIntent();
        mSurveyName = intent.getStringExtra("survey_name");
        mSurveyStartTime = intent.getStringExtra("survey_starttime");
        mSurveyCreator = intent.getStringExtra("survey_creator");
        mSurveyExpireTime = intent.getStringExtra("survey_expiretime");
        mDetailId = intent.getStringExtra("detail_id");
        mDetailStatus = intent.getIntExtra("detail_status", -1);

        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels outstanding requests when the screen leaves the foreground.
        mRequestHelper.cancelRequest();
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    private void initViews() {
        mBackBtn = (ImageView) findViewById(R.id.history_back_btn);
        mBackBtn.setOnClickListener(this);

        mHeadView = (SuperHistoryHeadView) findViewById(R.id.super_history_head_view);
        mHeadView.setHeadViewConfig(SuperHistoryHeadView.TypeConfig.SURVEY, mSurveyName, mSurveyStartTime, mSurveyCreator, mSurveyExpireTime);
        mHeadView.setCheckBtnVisibility(View.GONE);

        mTabContainer = (LinearLayout) findViewById(R.id.history_tabs_container);
        mTabHasSubmit = (TextView) findViewById(R.id.history_tab_has_submit);
        mTabNotSubmit = (TextView) findViewById(R.id.history_tab_not_submit);
        mTabExpired = (TextView) findViewById(R.id.history_tab_expired);
        mTabUnFetch = (TextView) findViewById(R.id.history_tab_unfetch);

        // Every tab label starts with a count of 0 until the matching callback supplies a real
        // one.
        mTabHasSubmit.setText(getString(ralrano.core.R.string.super_history_tab_hassubmit, 0));
        mTabNotSubmit.setText(getString(ralrano.core.R.string.super_history_tab_notsubmit, 0));
        mTabExpired.setText(getString(ralrano.core.R.string.super_history_tab_expire, 0));
        mTabUnFetch.setText(getString(ralrano.core.R.string.super_history_tab_unfetch, 0));

        mSlidingTabStrip = (SlidingTabStrip) findViewById(R.id.history_tab_slidingtab);
        mViewPager = (ViewPager) findViewById(R.id.history_tab_viewpager);
        mViewPager.setOffscreenPageLimit(3);// 底部标签数量为3且均存在预加载

        mSlidingTabStrip.setSlidingBlockDrawable(getResources().getDrawable(R.drawable.v4_sliding_tab_cursor));
        mSlidingTabStrip.setViewPager(mViewPager);

        // Page 0 gets feature 8 and page 2 gets feature 3. Page 1 gets feature 1 when expired and
        // 9 otherwise. For status 3 the not-submitted label is removed and the expired label kept;
        // for any other status it is the reverse. Every page gets model 3.
        for (int i = 0; i < 3; i++) {
            SuperHistoryTabFragment frg = new SuperHistoryTabFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("model", 3);
            if (i == 0) {
                bundle.putInt("feature", 8);
            } else if (i == 1) {
                if (isExpired()) {
                    mTabContainer.removeView(mTabNotSubmit);
                    bundle.putInt("feature", 1);
                } else {
                    mTabContainer.removeView(mTabExpired);
                    bundle.putInt("feature", 9);
                }
            } else if (i == 2) {
                bundle.putInt("feature", 3);
            }
            frg.setArguments(bundle);
            // The order of mTabs is the page order the adapter returns by position.
            mTabs.add(frg);
        }

        // FragmentPagerAdapter keeps the fragments it has created in the fragment manager, so
        // getItem runs only the first time a page is needed. mTabs must keep its size and order
        // once the adapter is set.
        mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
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
    public void onClick(View v) {
        if (GKUtils.isFastDoubleClick()) {
            return;
        }

        if (v == mBackBtn) {
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        }
    }

    @Override
    public void initHttpRequestHelper() {
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
    }

    @Override
    public String getDetailId() {
        return mDetailId;
    }

    @Override
    public boolean isExpired() {
        return mDetailStatus == 3;
    }

    @Override
    public void submitCountCallback(int count) {
        // Rebuilds the whole label from the format string with the new count, so a count of 5
        // replaces the initial 0.
        mTabHasSubmit.setText(getString(ralrano.core.R.string.super_history_tab_hassubmit, count));
    }

    @Override
    public void unSubmitCountCallback(int count) {
        mTabNotSubmit.setText(getString(ralrano.core.R.string.super_history_tab_notsubmit, count));
    }

    @Override
    public void expireCountCallback(int count) {
        mTabExpired.setText(getString(ralrano.core.R.string.super_history_tab_expire, count));
    }

    @Override
    public void unFetchCountCallback(int count) {
        mTabUnFetch.setText(getString(ralrano.core.R.string.super_history_tab_unfetch, count));
    }
}
