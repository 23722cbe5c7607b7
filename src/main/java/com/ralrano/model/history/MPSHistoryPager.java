/*
 * Shows the history screen by hiding every fragment the support fragment manager already holds,
 * then adding a new MPSHistoryFragment with "switch_from_task" set true to mps_history_content in
 * the same transaction. Back press just finishes the activity.
 */
package com.ralrano.model.history;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;

import java.util.List;

/**
 *  主界面--个人中心-- 历史
 */
public class MPSHistoryPager extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        window.setBackgroundDrawableResource(R.drawable.ic_v4_theme_default_main_bg);

        setContentView(R.layout.v4_history_pager);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();

        // The loop runs only when the manager returns a list, so nothing is hidden on a fresh
        // start.
        if (null != fragmentList) {
            for (int i = 0; i < fragmentList.size(); i++) {
                Fragment fragment = fragmentList.get(i);
                // After recreation, restored fragments are hidden so only the newly added one is
                // visible.
                fragmentTransaction.hide(fragment);
            }
        }

        MPSHistoryFragment historyFragment = new MPSHistoryFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("switch_from_task", true);
        historyFragment.setArguments(bundle);
        fragmentTransaction.add(R.id.mps_history_content, historyFragment);
        // Commits even if state was already saved, at the risk of losing this transaction on
        // restore.
        fragmentTransaction.commitAllowingStateLoss();
    }
    @Override
    public void onBackPressed() {
        this.finish();
    }
}
