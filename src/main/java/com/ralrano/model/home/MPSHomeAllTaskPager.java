/*
 * Hosts MPSTaskFragment in urgent_content_frame. It reuses the instance the fragment manager
 * already holds in that container, or else creates one with "from_home_all" set true. Back press
 * finishes with a custom exit animation.
 */
package com.ralrano.model.home;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.task.MPSTaskFragment;

/**
 *  我的学习，全部，查看全部，
 */
public class MPSHomeAllTaskPager extends BaseActivity {
    private MPSTaskFragment mTaskFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainpager_home_all_frame);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Lookup by container id finds a fragment restored after recreation; the cast expects only
        // an MPSTaskFragment there.
        mTaskFragment = (MPSTaskFragment) getSupportFragmentManager().findFragmentById(R.id.urgent_content_frame);
        if (mTaskFragment == null) {
            mTaskFragment=new MPSTaskFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("from_home_all", true);
            // Only a new instance gets arguments; a restored fragment keeps the ones it was saved
            // with.
            mTaskFragment.setArguments(bundle);
        }
        // mTaskFragment is null here on a fresh activity, so the fragment is added;
        // a fragment restored by the fragment manager is shown instead.
        if (mTaskFragment.isAdded()) {
            transaction.show(mTaskFragment);
        } else {
            transaction.add(R.id.urgent_content_frame, mTaskFragment);
        }
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        this.finish();
        // Called after finish so the zoom-in and right-out animations apply to this close.
        this.overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,R.anim.v4_anim_right_out_3s);
    }
}
