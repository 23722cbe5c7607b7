/*
 * Hosts the news list fragment in the tab content container. When launched with OPEN_DETAIL, it
 * also opens the news detail screen at once. Any fragments the support FragmentManager still holds
 * are removed in the same transaction that adds the new list. This leaves one list fragment even
 * when the activity is recreated. Back finishes with a custom exit transition.
 */
package com.ralrano.model.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.news.MPSNewsDetailPager;
import com.ralrano.model.news.MPSNewsFragment;

import java.util.List;

public class MPSNewsPager extends BaseActivity
{

    private MPSNewsFragment mNewsFragment = null;

    /**
     * Intent extra keys read in onCreate. The detail screen receives the values under different
     * keys: news_id and news_comment_count.
     */
    public final static String OPEN_DETAIL = "open_detail";
    public final static String OPEN_NEWS_ID = "open_news_id";
    public final static String OPEN_NEWS_COMMENT_COUNT = "open_news_comment_count";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_pager);
        mNewsFragment = (MPSNewsFragment) Fragment.instantiate(this, MPSNewsFragment.class.getCanonicalName());
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null && fragments.size() > 0)
        {
            for (Fragment fragment : fragments)
            {
                ft.remove(fragment);
            }
        }
        ft.add(R.id.tab_task_content_container, mNewsFragment);
        // commitAllowingStateLoss does not throw if state is already saved. The transaction can
        // then be lost on restore.
        ft.commitAllowingStateLoss();

        boolean shouldOpenDetail = getIntent().getBooleanExtra(OPEN_DETAIL, false);
        if (shouldOpenDetail)
        {
            // Missing extras default to 0 for both the id and the comment count.
            int newId = getIntent().getIntExtra(OPEN_NEWS_ID, 0);
            int newsCommentCount = getIntent().getIntExtra(OPEN_NEWS_COMMENT_COUNT, 0);
            Intent intent = new Intent(this, MPSNewsDetailPager.class);
            Bundle bundle = new Bundle();
            bundle.putInt("news_id", newId);
            bundle.putInt("news_comment_count", newsCommentCount);
            intent.putExtras(bundle);
            // The detail screen opens on top of this one, so leaving it returns to the news list.
            startActivity(intent);
        }
    }

    @Override
    public boolean isUseGestureView()
    {
        return false;
    }

    @Override
    public void onBackPressed()
    {
        finishActivity();
    }

    public void finishActivity()
    {
        finish();
        // Called right after finish() so the given exit and enter animations replace the default
        // transition.
        this.overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }
}
