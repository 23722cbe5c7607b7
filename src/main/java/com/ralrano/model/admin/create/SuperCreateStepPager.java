/*
 * Hosts a two-step create flow in one activity. A subclass hands its content and settings
 * fragments to initSteps. From then on, switchToFragment moves between the two steps with a slide
 * animation and keeps both alive. Moving to the settings step first calls the onOpenSettingStep
 * hook, so the subclass can carry data across. Back moves one step toward the start step; from the
 * start step it asks whether to give up. initSteps must run before any switch, because the
 * fragment list starts empty.
 */
package com.ralrano.model.admin.create;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.utils.GeneralTools;

import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 分步创建页的公共部分, shared by SuperCreateCoursePager, SuperCreateHtmlPager,
 * SuperCreateMobileTaskPager and SuperCreateNoticePager: in v4_super_create_step_pager, step 0
 * edits the content and step 1 sets the recipients and publishes. The steps call
 * switchToFragment and showGiveupCreateDialog on their activity.
 */
public abstract class SuperCreateStepPager extends BaseActivity {

    /**
     * Holds the content step at index 0 and the settings step at index 1, in the order initSteps
     * adds them.
     */
    private List<Fragment> mFragments = new ArrayList<Fragment>();
    /** The step shown first: 0 normally, 1 on a resend. */
    private int mStartStepIndex = 0;
    /**
     * Index of the step now shown. It changes only in switchToFragment, after the transaction is
     * committed.
     */
    private int mCurrentStepIndex = 0;

    /**
     * Sets the two steps and attaches only the one shown first; the other is attached when it is
     * opened.
     */
    protected void initSteps(Fragment contentStep, Fragment settingStep, int startStepIndex) {
        mFragments.add(contentStep);
        mFragments.add(settingStep);
        mStartStepIndex = startStepIndex;
        mCurrentStepIndex = startStepIndex;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.super_create_content_frame, mFragments.get(startStepIndex));
        ft.commit();
    }

    /**
     * Called just before the settings step (1) is opened, to take what the content step holds.
     */
    protected void onOpenSettingStep() {
    }

    /**
     * 切换步骤：0 内容，1 设置。The step left is hidden, not removed, so what was entered in it is
     * kept when coming back.
     */
    public void switchToFragment(int index) {
        // Ignores indexes outside the list, which covers every index before initSteps runs, and a
        // switch to the step already shown.
        if (index < 0 || index >= mFragments.size() || index == mCurrentStepIndex) {
            return;
        }
        // Runs before either fragment is hidden or shown, so the settings step already has the
        // copied data when it appears.
        if (index == 1) {
            onOpenSettingStep();
        }
        Fragment current = mFragments.get(mCurrentStepIndex);
        Fragment fragment = mFragments.get(index);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Going forward (0 to 1) slides the new step in from the right; going back slides it in
        // from the left.
        if (index > mCurrentStepIndex) {
            ft.setCustomAnimations(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_left_out_3s);
        } else {
            ft.setCustomAnimations(R.anim.v4_anim_left_in_3s, R.anim.v4_anim_right_out_3s);
        }
        // Hiding or showing does not pause or resume a fragment. onPause and onResume are
        // therefore called by hand, so each step can react to being left or shown again.
        if (current.isAdded()) {
            current.onPause();
            ft.hide(current);
        }
        if (fragment.isAdded()) {
            fragment.onResume();
            ft.show(fragment);
        } else {
            ft.add(R.id.super_create_content_frame, fragment);
        }
        ft.commit();
        mCurrentStepIndex = index;
    }

    /**
     * 放弃创建：确认后关闭页面。
     */
    public void showGiveupCreateDialog() {
        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
        builder.setTitle(ralrano.core.R.string.dialog_general_title2);
        builder.setMessage(ralrano.core.R.string.super_create_cancel_alert_context);
        builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
                hideSoftInput();
                finish();
                overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
            }
        });
        builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
        builder.create().show();
    }

    /**
     * Back does what the title bar's left button of the shown step does: the settings step goes
     * back to the content, the first step (or a resend) asks to give up.
     */
    @Override
    public void onBackPressed() {
        // On a resend the start step is 1, so at step 1 the index is not above the start. Back
        // then asks to give up instead of opening the content step.
        if (mCurrentStepIndex > mStartStepIndex) {
            hideSoftInput();
            switchToFragment(mCurrentStepIndex - 1);
        } else {
            showGiveupCreateDialog();
        }
    }

    /**
     * The keyboard is closed only when a view has focus, since the window token comes from that
     * view.
     */
    private void hideSoftInput() {
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * A JSON object from a result extra, or null when it is empty or not JSON.
     */
    protected JSONObject parseJson(String json) {
        // Empty input returns null without parsing. A parse failure is logged and also returns
        // null, so callers need only one null check.
        if (GeneralTools.isEmpty(json)) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
