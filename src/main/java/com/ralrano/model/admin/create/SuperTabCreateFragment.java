/*
 * Shows the admin create tab and wires six entry buttons. The three static arrays are parallel. A
 * tap is matched by id against ENTRY_IDS, and the same index picks the Preferences flag to check
 * and the activity to start. Without the flag, a short toast is shown instead. The arrays must
 * keep the same length and order, or a tap would check the wrong flag or open the wrong creator.
 */
package com.ralrano.model.admin.create;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.Preferences;

/**
 * 管理端"创建"标签页：公告、移动任务、课程、考试、调查、轻应用的入口。MPSSuperPager shows its own
 * create overlay when this tab is checked; this page offers the same entries, each opening its
 * creator only when the admin holds the matching creat_*_permisson flag.
 */
public class SuperTabCreateFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = SuperTabCreateFragment.class.getSimpleName();

    /** Entry views, their permission flags and their creators, in the same order. */
    private static final int[] ENTRY_IDS = {
            R.id.super_create_notice_btn,
            R.id.super_create_plantask_btn,
            R.id.super_create_course_btn,
            R.id.super_create_exam_btn,
            R.id.super_create_survey_btn,
            R.id.super_create_lightapp_btn
    };
    private static final String[] ENTRY_PERMISSIONS = {
            "creat_notice_permisson",
            "creat_mobiletask_permisson",
            "creat_course_permisson",
            "creat_exam_permisson",
            "creat_survey_permisson",
            "creat_lightapp_permisson"
    };
    /**
     * Index 5, the light-app entry, opens SuperCreateHtmlPager.
     */
    private static final Class<?>[] ENTRY_PAGERS = {
            SuperCreateNoticePager.class,
            SuperCreateMobileTaskPager.class,
            SuperCreateCoursePager.class,
            SuperCreateExamPager.class,
            SuperCreateSurveyPager.class,
            SuperCreateHtmlPager.class
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout params on the root of the layout are not
        // applied against the container.
        return inflater.inflate(R.layout.v4_super_tab_create_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every entry id must exist in the layout, because each findViewById result is used
        // without a null check.
        for (int id : ENTRY_IDS) {
            view.findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Returns early when the fragment is detached, since both starting a creator and showing
        // the toast need the activity.
        if (GKUtils.isFastDoubleClick() || getActivity() == null) {
            return;
        }
        for (int i = 0; i < ENTRY_IDS.length; i++) {
            if (v.getId() == ENTRY_IDS[i]) {
                // A missing flag counts as no permission, as in the overlay.
                if (Preferences.getBoolean(ENTRY_PERMISSIONS[i], false)) {
                    startActivity(new Intent(getActivity(), ENTRY_PAGERS[i]));
                    getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
                } else {
                    Toast.makeText(getActivity(), ralrano.core.R.string.record_not_permisson, Toast.LENGTH_SHORT).show();
                }
                // Stops after the first matching id; only one entry matches a given view.
                break;
            }
        }
    }
}
