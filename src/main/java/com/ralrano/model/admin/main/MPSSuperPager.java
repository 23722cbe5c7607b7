/*
 * Runs the admin main screen, which has three parts: a RadioGroup tab bar whose five fragments are
 * swapped by TabhostFragmentAdapter, a create overlay, and a guide overlay shown on first launch.
 * The adapter's extra-tab callback slides in the create overlay, and its six buttons open creation
 * activities, each gated by a stored permission flag. The guide is a state machine: mCurrentIndex
 * moves between -1 and the four *_ANIM_IDX steps as guide buttons are pressed. Each step calls
 * startGuideAnimator, which after 300 ms starts a GuideAnimThread that grows three line offsets on
 * SuperHomeGuideView and, unless mShouldDraw was cleared, posts the step to handler to swap the
 * status image. The back key closes the create overlay first and otherwise finishes only while
 * isBackKeyEnable is true.
 */
package com.ralrano.model.admin.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.TabhostFragmentAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.graph.SuperHomeGuideView;
import com.ralrano.model.admin.content.SuperTabContentFragment;
import com.ralrano.model.admin.create.SuperCreateCoursePager;
import com.ralrano.model.admin.create.SuperCreateExamPager;
import com.ralrano.model.admin.create.SuperCreateHtmlPager;
import com.ralrano.model.admin.create.SuperCreateMobileTaskPager;
import com.ralrano.model.admin.create.SuperCreateNoticePager;
import com.ralrano.model.admin.create.SuperCreateSurveyPager;
import com.ralrano.model.admin.create.SuperTabCreateFragment;
import com.ralrano.model.admin.history.SuperTabHistoryFragment;
import com.ralrano.model.admin.home.SuperTabHomeFragment;
import com.ralrano.model.admin.member.SuperTabUserFragment;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.Preferences;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * Suppresses the lint warning raised by the anonymous Handler subclass held in the handler field.
 */
@SuppressLint("HandlerLeak")
public class MPSSuperPager extends BaseActivity implements View.OnClickListener {
    public static final String TAG = MPSSuperPager.class.getSimpleName();

    /**
     * Each step constant equals the index passed to startGuideAnimator for that step, so it is
     * also the message code handler maps to an image, e.g. USER_ANIM_IDX 3 selects
     * ic_v4_super_guide_4. The right button visits the steps in the order CREATE, RECORD, HOME,
     * USER, not in numeric order.
     */
    private static final int HOME_ANIM_IDX        = 0;
    private static final int RECORD_ANIM_IDX      = 1;
    private static final int CREATE_ANIM_IDX      = 2;
    private static final int USER_ANIM_IDX        = 3;

    /**
     * Width of the screen in pixels. It sets both sides of the square guide views, the base of
     * every guide line length and the distance the create page slides in from.
     */
    private int mScreenWidth;

    /* toggle and layout */
    private RadioGroup mTabGroups;
    private RelativeLayout mCreateLayout;               // 创建页面
    private TextView mCreateTitle;
    private ImageView mCreateCloseBtn;                  // 关闭按钮
    private LinearLayout mCreatePagerLayout1;           // 页面一
    private LinearLayout mCreateNoticeBtn;              // 公告
    private LinearLayout mCreatePlantaskBtn;            // +计划
    private LinearLayout mCreateCourseBtn;              // 课程
    private LinearLayout mCreateExamBtn;                // 考试
    private LinearLayout mCreateSurveyBtn;              // 调查
    private LinearLayout mCreateLightAppBtn;            // 轻应用

    // guide
    private SuperHomeGuideView mGuideAnimView;
    private RelativeLayout mGuideRootView;
    private ImageView mGuideStatusImg;
    private TextView mGuideIgnoreBtn;
    private TextView mGuideDescription;
    private ImageView mGuideCenterCloud;
    private ImageView mGuideLeftCloud;
    private ImageView mGuideRightCloud;
    /**
     * The guide's back and forward buttons and the finish button; which of them are visible is set
     * per step in pressGuideLeftBtn and pressGuideRightBtn.
     */
    private ImageView mGuideLeftBtn;
    private ImageView mGuideRightBtn;
    private TextView mGuideRightFinishBtn;

    // fragment
    private SuperTabHomeFragment       mHomeFragment;
    private SuperTabHistoryFragment    mRecordFragment;
    private SuperTabCreateFragment     mCreateFragment;
    private SuperTabUserFragment       mUserFragment;
    private SuperTabContentFragment    mContentFragment;

    // adapter
    private TabhostFragmentAdapter mTabAdapter;

    /**
     * Static reference set in onCreate and cleared in onDestroy, so it is non-null only while an
     * instance is alive.
     */
    public static Context mContext = null;
    /**
     * The guide step, where -1 is the welcome step before any line animation. It is static but
     * reset to -1 in onCreate, so every new instance starts the guide at the welcome step.
     */
    private static int mCurrentIndex = -1; // 0: home, 1:record, 2:create, 3:user
    /**
     * Read only by onBackPressed; changed only through setBackKeyEnable.
     */
    private boolean isBackKeyEnable = true;
    /**
     * Selects which of the four cloud moves startCloudAnimator plays next, cycling 0, 1, 2, 3 and
     * back to 0. It is static and onCreate does not reset it, so its value carries over between
     * instances.
     */
    private static int mCloudAnimType = 0;
	// guide
    private boolean mShouldDraw;
    /**
     * Current lengths (offsets) and target lengths of the three guide lines. startGuideAnimator's
     * delayed runnable resets the offsets to 1 and sets the targets before starting the thread.
     */
    private int mTopLineOffset = 1;
    private int mCenterLineOffset = 1;
    private int mBottomLineOffset = 1;
    private int mTopLineLength = 0;
    private int mCenterLineLength = 0;
    private int mBottomLineLength = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_super_pager);
        mContext = this;
        mScreenWidth = GeneralTools.getScreenWidth(this);
        mTabGroups = (RadioGroup) findViewById(R.id.super_tabs);
        mCreateLayout = (RelativeLayout) findViewById(R.id.super_create_layout);
        mCreateTitle = (TextView) findViewById(R.id.super_create_top_title);
        mCreateCloseBtn = (ImageView) findViewById(R.id.super_create_close_btn);
        mCreatePagerLayout1 = (LinearLayout) findViewById(R.id.super_create_pager_0);
        mCreateNoticeBtn = (LinearLayout) findViewById(R.id.super_create_notice_btn);
        mCreatePlantaskBtn = (LinearLayout) findViewById(R.id.super_create_plantask_btn);
        mCreateCourseBtn = (LinearLayout) findViewById(R.id.super_create_course_btn);
        mCreateExamBtn = (LinearLayout) findViewById(R.id.super_create_exam_btn);
        mCreateSurveyBtn = (LinearLayout) findViewById(R.id.super_create_survey_btn);
        mCreateLightAppBtn = (LinearLayout) findViewById(R.id.super_create_lightapp_btn);
        mGuideRootView = (RelativeLayout) findViewById(R.id.super_guide_layout);
        mGuideAnimView = (SuperHomeGuideView) findViewById(R.id.guide_anim_view);
        mGuideStatusImg = (ImageView) findViewById(R.id.super_guide_status_img);
        mGuideIgnoreBtn = (TextView) findViewById(R.id.super_guide_ignore_btn);
        mGuideDescription = (TextView) findViewById(R.id.super_guide_description);
        mGuideCenterCloud = (ImageView) findViewById(R.id.super_guide_center_cloud);
        mGuideLeftCloud = (ImageView) findViewById(R.id.super_guide_left_cloud);
        mGuideRightCloud = (ImageView) findViewById(R.id.super_guide_right_cloud);
        mGuideLeftBtn = (ImageView) findViewById(R.id.super_guide_left_btn);
        mGuideRightBtn = (ImageView) findViewById(R.id.super_guide_right_btn);
        mGuideRightFinishBtn = (TextView) findViewById(R.id.super_guide_right_finish_btn);
        
        mShouldDraw = false;
        mCurrentIndex = -1;
        // The flag is written false as soon as it is read true, so the guide appears only on the
        // first start recorded in preferences.
        boolean isFirstStartSuper = Preferences.getBoolean("is_first_start_super", true);
        if (isFirstStartSuper) {
            mGuideRootView.setVisibility(View.VISIBLE);
            Preferences.putBoolean("is_first_start_super", false);
            // Eduqx builds replace the layout's welcome text; other builds keep the text from the
            // layout.
            if (AppConfig.getPackage().equals(AppConfig.EDUQX_PACKAGE)) {
                mGuideDescription.setText(ralrano.core.R.string.super_guide_welcome_eduqx);
            }
        } else {
            mGuideRootView.setVisibility(View.GONE);
        }
        mGuideRootView.setOnClickListener(this);
        mGuideCenterCloud.setOnClickListener(this);
        mGuideRightFinishBtn.setOnClickListener(this);
        // Builds a square of screen-width pixels on each side, pinned to the parent's bottom. The
        // status image and the animation view share this one params object, so they overlap
        // exactly.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mScreenWidth, mScreenWidth);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mGuideStatusImg.setLayoutParams(params);
        mGuideAnimView.setLayoutParams(params);

        mCreateLayout.setOnClickListener(this);
        mCreateCloseBtn.setOnClickListener(this);
        mCreateNoticeBtn.setOnClickListener(this);
        mCreatePlantaskBtn.setOnClickListener(this);
        mCreateCourseBtn.setOnClickListener(this);
        mCreateExamBtn.setOnClickListener(this);
        mCreateSurveyBtn.setOnClickListener(this);
        mCreateLightAppBtn.setOnClickListener(this);
        mGuideIgnoreBtn.setOnClickListener(this);
        mGuideLeftBtn.setOnClickListener(this);
        mGuideRightBtn.setOnClickListener(this);

        // The order of this list fixes the indices that switchToFragmentIndex and
        // setSelectFragmentIndex use: 0 home, 1 history, 2 create, 3 user, 4 content.
        mHomeFragment = new SuperTabHomeFragment();
        mRecordFragment = new SuperTabHistoryFragment();
        mCreateFragment = new SuperTabCreateFragment();
        mUserFragment = new SuperTabUserFragment();
        mContentFragment = new SuperTabContentFragment();
        List<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(mHomeFragment);
        fragments.add(mRecordFragment);
        fragments.add(mCreateFragment);
        fragments.add(mUserFragment);
        fragments.add(mContentFragment);
        mTabAdapter = new TabhostFragmentAdapter(this, fragments, R.id.super_content_frame, mTabGroups);
        // Called by the adapter when its extra tab is checked. It shows the create overlay and
        // slides the first page from the right edge to 0 over 500 ms; on a 1080 px screen
        // translationX runs from 1080 to 0.
        mTabAdapter.setExtraTabCheckedListener(new TabhostFragmentAdapter.OnExtraTabCheckedListener() {

            @Override
            public void onExtraTabChecked(RadioGroup radioGroup, int checkedId, int index) {
                mCreateLayout.setVisibility(View.VISIBLE);
                mCreatePagerLayout1.setVisibility(View.VISIBLE);
                mCreateTitle.setText(ralrano.core.R.string.super_push_want);
                ObjectAnimator.ofFloat(mCreatePagerLayout1, "translationX", mScreenWidth, 0.0f)
                        .setDuration(500).start();
            }
        });
        // A launch from a material push opens the content fragment at index 4.
        boolean fromMaterialPush = getIntent().getBooleanExtra("push_material", false); // 是否启自资料
        if (fromMaterialPush) {
            switchToFragmentIndex(4);
        }
        // A task push opens the history fragment at index 1. If both extras are true this call
        // runs last, so index 1 ends up selected.
        boolean fromMobiletaskPush = getIntent().getBooleanExtra("from_jpush_mobiletask", false); // 是否从任务推送启动
        if (fromMobiletaskPush) {
            switchToFragmentIndex(1);
        }
    }

    /**
     * Hides the guide first so that a jump from a push or from another class is not covered by the
     * guide overlay.
     */
    public void switchToFragmentIndex(int idx) {
        mGuideRootView.setVisibility(View.GONE);
        mTabAdapter.setSelectFragmentIndex(idx);
    }

    public SuperTabUserFragment getUserFragment() {
        return mUserFragment;
    }

    @Override
    public void onBackPressed() {
        // While the create overlay is open, back only closes it. It then re-checks the radio
        // button of the adapter's current tab so the highlight leaves the create tab; this relies
        // on the child at that index being a RadioButton.
        if (mCreateLayout.getVisibility() == View.VISIBLE) {
            mCreateLayout.setVisibility(View.GONE);
            int tabIdx = mTabAdapter.getCurrentTab();
            ((RadioButton) mTabGroups.getChildAt(tabIdx)).setChecked(true);
        } else if ( isBackKeyEnable) {
            // Finishes with a custom exit animation, but only when the overlay is hidden and back
            // is enabled; otherwise the press is ignored.
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        }
    }

    @Override
    protected void onDestroy() {
        mContext = null;
        super.onDestroy();
    }
    
    @Override
    public void onClick(View v) {
        // Drops the click when GKUtils.isFastDoubleClick() reports a rapid repeat, so a double tap
        // cannot open an activity twice or skip two guide steps.
        if (GKUtils.isFastDoubleClick())
            return;
        // Closing the create overlay restores the tab highlight the same way onBackPressed does.
        if (v == mCreateCloseBtn) {
            mCreateLayout.setVisibility(View.GONE);
            int tabIdx = mTabAdapter.getCurrentTab();
            ((RadioButton) mTabGroups.getChildAt(tabIdx)).setChecked(true);
        } else if (v == mCreateCourseBtn) {
            if (Preferences.getBoolean("creat_course_permisson", false)) {
                Intent intent = new Intent(this, SuperCreateCoursePager.class);
                startActivity(intent);
                overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            } else {
                Toast.makeText(this, ralrano.core.R.string.record_not_permisson, Toast.LENGTH_SHORT).show();
            }

        } else if (v == mCreatePlantaskBtn) {
            if (Preferences.getBoolean("creat_mobiletask_permisson", false)) {
                Intent intent = new Intent(this, SuperCreateMobileTaskPager.class);
                startActivity(intent);
                overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            } else {
                Toast.makeText(this, ralrano.core.R.string.record_not_permisson, Toast.LENGTH_SHORT).show();
            }

        } else if (v == mCreateNoticeBtn) {
            if (Preferences.getBoolean("creat_notice_permisson", false)) {
                Intent intent = new Intent(this, SuperCreateNoticePager.class);
                startActivity(intent);
                overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            } else {
                Toast.makeText(this, ralrano.core.R.string.record_not_permisson, Toast.LENGTH_SHORT).show();
            }

        } else if (v == mCreateExamBtn) {
            if (Preferences.getBoolean("creat_exam_permisson", false)) {
                Intent intent = new Intent(this, SuperCreateExamPager.class);
                startActivity(intent);
                overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            } else {
                Toast.makeText(this, ralrano.core.R.string.record_not_permisson, Toast.LENGTH_SHORT).show();
            }

        } else if (v == mCreateSurveyBtn) {
            if (Preferences.getBoolean("creat_survey_permisson", false)) {
                Intent intent = new Intent(this, SuperCreateSurveyPager.class);
                startActivity(intent);
                overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            } else {
                Toast.makeText(this, ralrano.core.R.string.record_not_permisson, Toast.LENGTH_SHORT).show();
            }

        } else if (v == mCreateLightAppBtn) {
            if (Preferences.getBoolean("creat_lightapp_permisson", false)) {
                Intent intent = new Intent(this, SuperCreateHtmlPager.class);
                startActivity(intent);
                overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            } else {
                Toast.makeText(this, ralrano.core.R.string.record_not_permisson, Toast.LENGTH_SHORT).show();
            }

        } else if (v == mGuideIgnoreBtn) {
            mShouldDraw = false;
            mGuideRootView.setVisibility(View.GONE);
        } else if (v == mGuideLeftBtn) {
            startCloudAnimator();
            pressGuideLeftBtn();
        } else if (v == mGuideRightBtn) {
            startCloudAnimator();
            pressGuideRightBtn();
        } else if (v == mGuideRootView || v == mGuideCenterCloud) {
            startCloudAnimator();
            pressGuideRightBtn();
        } else if (v == mGuideRightFinishBtn) {
            // Finishing stops the animation, hides the guide and selects tab 3, the user fragment.
            mShouldDraw = false;
            mGuideRootView.setVisibility(View.GONE);
            mTabAdapter.setSelectFragmentIndex(3);
        }
    }

    /**
     * Steps the guide backward: USER to HOME, HOME to RECORD, RECORD to CREATE, and CREATE to the
     * welcome step. At the welcome step (-1) nothing matches and the call does nothing.
     */
    private void pressGuideLeftBtn() {
        // Returning to welcome plays no line animation. It clears the flag, resets the view and
        // shows the first image, and hides the left button because there is no earlier step.
        if (mCurrentIndex == CREATE_ANIM_IDX) {
            mGuideLeftBtn.setVisibility(View.GONE);
            mGuideRightBtn.setVisibility(View.VISIBLE);
            mGuideIgnoreBtn.setVisibility(View.VISIBLE);
            mGuideRightFinishBtn.setVisibility(View.GONE);
            mCurrentIndex = -1;
            mShouldDraw = false;
            mGuideAnimView.reset();
            mGuideStatusImg.setImageResource(R.drawable.ic_v4_super_guide_0);
            if (AppConfig.getPackage().equals(AppConfig.EDUQX_PACKAGE)) {
                mGuideDescription.setText(ralrano.core.R.string.super_guide_welcome_eduqx);
            } else {
                mGuideDescription.setText(getString(ralrano.core.R.string.super_guide_welcome_des));
            }
        } else if (mCurrentIndex == RECORD_ANIM_IDX) {
            mGuideLeftBtn.setVisibility(View.VISIBLE);
            mGuideRightBtn.setVisibility(View.VISIBLE);
            mGuideIgnoreBtn.setVisibility(View.VISIBLE);
            mGuideRightFinishBtn.setVisibility(View.GONE);
            startGuideAnimator(2);
            mCurrentIndex = CREATE_ANIM_IDX;
            mGuideDescription.setText(getString(ralrano.core.R.string.super_guide_create_des));
        } else if (mCurrentIndex == HOME_ANIM_IDX) {
            mGuideLeftBtn.setVisibility(View.VISIBLE);
            mGuideRightBtn.setVisibility(View.VISIBLE);
            mGuideIgnoreBtn.setVisibility(View.VISIBLE);
            mGuideRightFinishBtn.setVisibility(View.GONE);
            startGuideAnimator(1);
            mCurrentIndex = RECORD_ANIM_IDX;
            mGuideDescription.setText(getString(ralrano.core.R.string.super_guide_record_des));
        } else if (mCurrentIndex == USER_ANIM_IDX) {
            mGuideLeftBtn.setVisibility(View.VISIBLE);
            mGuideRightBtn.setVisibility(View.VISIBLE);
            mGuideIgnoreBtn.setVisibility(View.VISIBLE);
            mGuideRightFinishBtn.setVisibility(View.GONE);
            startGuideAnimator(0);
            mCurrentIndex = HOME_ANIM_IDX;
            mGuideDescription.setText(getString(ralrano.core.R.string.super_guide_home_des));
        }
    }

    /**
     * Steps the guide forward: welcome to CREATE, CREATE to RECORD, RECORD to HOME, HOME to USER.
     * At USER nothing matches, so a further tap on the overlay only moves the clouds.
     */
    private void pressGuideRightBtn() {
        if (mCurrentIndex == -1) {
            mGuideLeftBtn.setVisibility(View.VISIBLE);
            mGuideRightBtn.setVisibility(View.VISIBLE);
            mGuideIgnoreBtn.setVisibility(View.VISIBLE);
            mGuideRightFinishBtn.setVisibility(View.GONE);
            startGuideAnimator(2);
            mCurrentIndex = CREATE_ANIM_IDX;
            mGuideDescription.setText(getString(ralrano.core.R.string.super_guide_create_des));
        } else if (mCurrentIndex == CREATE_ANIM_IDX) {
            mGuideLeftBtn.setVisibility(View.VISIBLE);
            mGuideRightBtn.setVisibility(View.VISIBLE);
            mGuideIgnoreBtn.setVisibility(View.VISIBLE);
            mGuideRightFinishBtn.setVisibility(View.GONE);
            startGuideAnimator(1);
            mCurrentIndex = RECORD_ANIM_IDX;
            mGuideDescription.setText(getString(ralrano.core.R.string.super_guide_record_des));
        } else if (mCurrentIndex == RECORD_ANIM_IDX) {
            mGuideLeftBtn.setVisibility(View.VISIBLE);
            mGuideRightBtn.setVisibility(View.VISIBLE);
            mGuideIgnoreBtn.setVisibility(View.VISIBLE);
            mGuideRightFinishBtn.setVisibility(View.GONE);
            startGuideAnimator(0);
            mCurrentIndex = HOME_ANIM_IDX;
            mGuideDescription.setText(getString(ralrano.core.R.string.super_guide_home_des));
        } else if (mCurrentIndex == HOME_ANIM_IDX) {
            // USER is the last step, so the right and ignore buttons give way to the finish
            // button, which is the only way forward from here.
            mGuideLeftBtn.setVisibility(View.VISIBLE);
            mGuideRightBtn.setVisibility(View.GONE);
            mGuideIgnoreBtn.setVisibility(View.GONE);
            mGuideRightFinishBtn.setVisibility(View.VISIBLE);
            startGuideAnimator(3);
            mCurrentIndex = USER_ANIM_IDX;
            mGuideDescription.setText(getString(ralrano.core.R.string.super_guide_user_des));
            // The user-step text depends on the build package, so eduqx builds get their own
            // wording.
            if (AppConfig.getPackage().equals(AppConfig.EDUQX_PACKAGE)) {
                mGuideDescription.setText(getString(ralrano.core.R.string.super_guide_user_des_eduqx));
            } else {
                mGuideDescription.setText(getString(ralrano.core.R.string.super_guide_user_des));
            }
        }
    }

    /**
     * Each call plays one 500 ms move starting from where the previous move ended. After four
     * calls both clouds are back at their origin; for example the left cloud's translationX goes
     * 0, -50, -10, -50, 0.
     */
    private void startCloudAnimator() {
        if (mCloudAnimType == 0) {
        	mCloudAnimType = 1;
			AnimatorSet set = new AnimatorSet();
			set.playTogether(
					ObjectAnimator.ofFloat(mGuideLeftCloud, "translationX", 0, -50),
					ObjectAnimator.ofFloat(mGuideLeftCloud, "translationY", 0, 20),
					ObjectAnimator.ofFloat(mGuideRightCloud, "translationX", 0, 50),
					ObjectAnimator.ofFloat(mGuideRightCloud, "translationY", 0, -50)
					);
			set.setDuration(500).start();
		} else if (mCloudAnimType == 1) {
        	// In this move the right cloud's translationX goes from 50 to 50, so only its vertical
        	// position changes.
        	mCloudAnimType = 2;
			AnimatorSet set = new AnimatorSet();
			set.playTogether(
					ObjectAnimator.ofFloat(mGuideLeftCloud, "translationX", -50, -10),
					ObjectAnimator.ofFloat(mGuideLeftCloud, "translationY", 20, -20),
					ObjectAnimator.ofFloat(mGuideRightCloud, "translationX", 50, 50),
					ObjectAnimator.ofFloat(mGuideRightCloud, "translationY", -50, 10)
					);
			set.setDuration(500).start();
		} else if (mCloudAnimType == 2) {
        	mCloudAnimType = 3;
			AnimatorSet set = new AnimatorSet();
			set.playTogether(
					ObjectAnimator.ofFloat(mGuideLeftCloud, "translationX", -10, -50),
					ObjectAnimator.ofFloat(mGuideLeftCloud, "translationY", -20, 20),
					ObjectAnimator.ofFloat(mGuideRightCloud, "translationX", 50, 50),
					ObjectAnimator.ofFloat(mGuideRightCloud, "translationY", 10, -50)
					);
			set.setDuration(500).start();
		} else if (mCloudAnimType == 3) {
        	mCloudAnimType = 0;
			AnimatorSet set = new AnimatorSet();
			set.playTogether(
					ObjectAnimator.ofFloat(mGuideLeftCloud, "translationX", -50, 0),
					ObjectAnimator.ofFloat(mGuideLeftCloud, "translationY", 20, 0),
					ObjectAnimator.ofFloat(mGuideRightCloud, "translationX", 50, 0),
					ObjectAnimator.ofFloat(mGuideRightCloud, "translationY", -50, 0)
					);
			set.setDuration(500).start();
		}
    }

    /**
     * Clears mShouldDraw first so that a thread from the previous step leaves its loops instead of
     * continuing on the new lengths. It then resets the drawing and shows the base status image
     * before scheduling the new animation.
     */
    private void startGuideAnimator(final int index) {
        mShouldDraw = false;
        mGuideAnimView.reset();
        mGuideStatusImg.setImageResource(R.drawable.ic_v4_super_guide_0);
        // This Handler is created on the calling thread, the UI thread when reached from onClick,
        // so the runnable runs there 300 ms later.
        new Handler().postDelayed(new Runnable() {
            
            @Override
            public void run() {
                mShouldDraw = true;
                mTopLineOffset = 1;
                mCenterLineOffset = 1;
                mBottomLineOffset = 1;
                mTopLineLength = (int) (mScreenWidth * 0.44f);
                mBottomLineLength = (int) (mScreenWidth * 0.34f);
                if (index == 0) {
                    // Steps 0 and 2 draw from x = 0.34 × width (367.2 on 1080 px); steps 1 and 3
                    // draw from the middle (540).
                    mGuideAnimView.setBaseXY(mScreenWidth * 0.34f, 0.0f);
                    mCenterLineLength = (int) (mScreenWidth * 0.22f);
                } else if (index == 1) {
                    mGuideAnimView.setBaseXY(mScreenWidth * 0.5f, 0.0f);
                    mCenterLineLength = (int) (mScreenWidth * 0.18f);
                } else if (index == 2) {
                    mGuideAnimView.setBaseXY(mScreenWidth * 0.34f, 0.0f);
                    mCenterLineLength = (int) (mScreenWidth * 0.14f);
                } else if (index == 3) {
                    mGuideAnimView.setBaseXY(mScreenWidth * 0.5f, 0.0f);
                    mCenterLineLength = (int) (mScreenWidth * 0.18f);
                }
                new GuideAnimThread(index).start();
            }
        }, 300);
    }

    /**
     * Draws one guide step off the UI thread. It grows the top line, starts the first arc, grows
     * the center line, starts the second arc and grows the bottom line, then reports the finished
     * step to handler.
     */
    class GuideAnimThread extends Thread {
        private int index;
        public GuideAnimThread(int idx) {
            index = idx;
        }
        public void run() {
            // Each loop adds one pixel per pass and sleeps 2 ms, so the top line alone takes at
            // least about 950 ms on a 1080 px screen. Every loop also stops as soon as mShouldDraw
            // is cleared.
            while (mTopLineOffset < mTopLineLength && mShouldDraw) {
                mTopLineOffset++;
                mGuideAnimView.setTopLineOffset(mTopLineOffset);
                SystemClock.sleep(2);
            }
            if (mShouldDraw) {
                // The first arc turns right for steps 0 and 1 and left for steps 2 and 3.
                if (index == 0 || index == 1) {
                    mGuideAnimView.beginDrawFirstArc(SuperHomeGuideView.Direct.Right);
                } else if (index == 2 || index == 3) {
                    mGuideAnimView.beginDrawFirstArc(SuperHomeGuideView.Direct.Left);
                }
            }
            while (mCenterLineOffset < mCenterLineLength && mShouldDraw) {
                mCenterLineOffset++;
                mGuideAnimView.setCenterLineOffset(mCenterLineOffset);
                SystemClock.sleep(2);
            }
            if (mShouldDraw) {
                mGuideAnimView.beginDrawSecondArc();
            }
            while (mBottomLineOffset < mBottomLineLength && mShouldDraw) {
                mBottomLineOffset++;
                mGuideAnimView.setBottomLineOffset(mBottomLineOffset);
                SystemClock.sleep(2);
            }
            // The image is swapped only if the animation ran to the end uncancelled, and the post
            // goes through handler because the view update must happen on the UI thread.
            if (mShouldDraw) {
                handler.sendEmptyMessage(index);
            }
        }
    }
    
    /**
     * Created when the activity is constructed on the main thread, so handleMessage runs there. It
     * maps the finished step 0–3 to status images 1–4, and any other code leaves the image
     * unchanged.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case 0:
                mGuideStatusImg.setImageResource(R.drawable.ic_v4_super_guide_1);
                break;
            case 1:
                mGuideStatusImg.setImageResource(R.drawable.ic_v4_super_guide_2);
                break;
            case 2:
                mGuideStatusImg.setImageResource(R.drawable.ic_v4_super_guide_3);
                break;
            case 3:
                mGuideStatusImg.setImageResource(R.drawable.ic_v4_super_guide_4);
                break;
            }
            super.handleMessage(msg);
        }
    };

	/**
	 * When this flag is false and the create overlay is hidden, onBackPressed ignores the back
	 * key.
	 */
	public boolean isBackKeyEnable() {
		return isBackKeyEnable;
	}

	public void setBackKeyEnable(boolean isBackKeyEnable) {
		this.isBackKeyEnable = isBackKeyEnable;
	}
}
