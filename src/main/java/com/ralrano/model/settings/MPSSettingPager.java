/*
 * Shows the settings pages (main, more, about) as one screen, held in a single ViewFlipper. The
 * main page's listener moves the flipper forward to a sub page, and each sub page's back button
 * moves it back to main. Every switch first sets the in and out animations for its direction. The
 * flipper's displayed child is the only record of which page is open, and the back key reads it.
 * Each resume reloads the avatar from preferences and asks the main view to refresh the score.
 */
package com.ralrano.model.settings;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ViewFlipper;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.utils.Preferences;
import com.ralrano.views.SettingAboutView;
import com.ralrano.views.SettingMainView;
import com.ralrano.views.SettingMoreView;

/**
 * 设置页: the settings flipper of the "mine" tab (main, more, about) as a screen of its own, for
 * the builds whose "mine" tab shows points instead of settings. The edit icon opens the profile
 * page.
 */
public class MPSSettingPager extends BaseActivity {
    public static final String TAG = MPSSettingPager.class.getSimpleName();

    // Child indexes in mine_setting_pager's flipper, as LenovoMineFragment uses them.
    private static final int PAGE_MAIN = 0;
    private static final int PAGE_MORE = 2;
    private static final int PAGE_ABOUT = 3;

    /**
     * Its displayed child is the only page state; onBackPressed and the sub page listeners all
     * read or change it.
     */
    private ViewFlipper mViewFlipper;
    private SettingMainView mMainView;
    private SettingMoreView mMoreView;
    private SettingAboutView mAboutView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine_setting_pager);
        initViews();
    }

    private void initViews() {
        mViewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
        // The casts need mine_setting_pager to hold these ids with these view types, or initViews
        // fails before any listener is set.
        mMainView = (SettingMainView) findViewById(R.id.main_root_layout);
        mMoreView = (SettingMoreView) findViewById(R.id.more_root_layout);
        mAboutView = (SettingAboutView) findViewById(R.id.about_root_layout);

        mMainView.setOnMainComponentClickListener(new SettingMainView.OnMainComponentClickListener() {

            @Override
            public void onOpenHead() {
                // This screen stays below the profile page, so onResume runs again on return and
                // picks up a changed avatar.
                Intent intent = new Intent(MPSSettingPager.this, MPSUserSettingPager.class);
                startActivity(intent);
                overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            }

            @Override
            public void onOpenTheme() {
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
                finishPager();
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

    @Override
    protected void onResume() {
        super.onResume();
        // The avatar may have changed on the profile page opened from here.
        mMainView.setUserHeader(Preferences.getString("icon", ""));
        // Runs on every resume, including the first one straight after onCreate.
        mMainView.getUserScoreInfo();
    }

    private void setForwardAnimation(int childLevel) {
        // The animations must be set before setDisplayedChild, because the flipper uses whatever
        // pair is set at the moment the child changes.
        mViewFlipper.setInAnimation(this, R.anim.push_left_in);
        mViewFlipper.setOutAnimation(this, R.anim.push_left_out);
        mViewFlipper.setDisplayedChild(childLevel);
    }

    private void setBackAnimation(int childLevel) {
        // Uses the opposite pair from the forward switch, so going back to main plays the reverse
        // of opening a sub page.
        mViewFlipper.setInAnimation(this, R.anim.push_right_in);
        mViewFlipper.setOutAnimation(this, R.anim.push_right_out);
        mViewFlipper.setDisplayedChild(childLevel);
    }

    private void finishPager() {
        finish();
        // Called right after finish so that this pair, not the default, animates the screen away.
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    /**
     * Back leaves a sub page for the main page first and closes the screen only from there.
     */
    @Override
    public void onBackPressed() {
        // For example, on the more page (child 2) back returns to child 0; pressed again on child
        // 0, it closes the screen.
        if (mViewFlipper.getDisplayedChild() != PAGE_MAIN) {
            setBackAnimation(PAGE_MAIN);
        } else {
            finishPager();
        }
    }
}
