/*
 * Hosts four MPSQAItemFragment tabs in a ViewPager tied to a SlidingTabStrip. Every tab points at
 * the same relation endpoint with a different query string. Each time the fragment resumes it asks
 * the notice endpoint whether there is unseen news and shows or hides a dot to match. Tapping the
 * news row opens the new-message screen. As in the item fragment, the view tree is built once in
 * onCreate and reused by onCreateView.
 */
package com.ralrano.model.zhiliao;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.SlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 咨询我参与的Fragment
 */
public class MPSQAMineFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = MPSQAMineFragment.class.getSimpleName();

    private VolleyRequestHelper mRequestHelper;

    private LinearLayout mRootLayout;
    /* 分组Fragment*/
    private List<Fragment> mTabs = new ArrayList<Fragment>();

    private SlidingTabStrip mSlidingTabStrip;
    private ViewPager mViewPager;
    private FragmentPagerAdapter mAdapter;
    /* 是否有未查看的提醒 （新消息）*/
    private ImageView mHotPoint;
    /**
     * 新消息跳转布局
     */
    private RelativeLayout mNewsLayout;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated once with no parent; onCreateView detaches it from any earlier container before
        // returning it.
        mRootLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.qa_mine_fragment, null);
        initData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup parent = (ViewGroup) mRootLayout.getParent();
        if (parent != null) {
            parent.removeView(mRootLayout);
        }
        return mRootLayout;
    }

    /**
     * 初始化页面数据
     */
    protected void initData() {

        // The helper is created with TAG; only the notice request uses it.
        mRequestHelper = AppConfig.getRequestHelper(TAG);

        mHotPoint = (ImageView) mRootLayout.findViewById(R.id.qa_mine_dot);
        mNewsLayout = (RelativeLayout) mRootLayout.findViewById(R.id.qa_mine_new_rl);
        mNewsLayout.setOnClickListener(this);
        mSlidingTabStrip = (SlidingTabStrip) mRootLayout.findViewById(R.id.qa_mine_slidingtab);
        mViewPager = (ViewPager) mRootLayout.findViewById(R.id.qa_mine_viewpager);

        mSlidingTabStrip.setSlidingBlockDrawable(getActivity().getResources().getDrawable(R.drawable.v4_sliding_tab_cursor));
        mSlidingTabStrip.setViewPager(mViewPager);

        // 设置标签列表
        String qa_url;
        // Tab index picks the filter: 0 is type=1, 1 is answer=1, 2 is type=2 and 3 is type=3, all
        // sorted newest first by last_update_time. Each url already opens a query with '?', so the
        // item fragment appends its page size with '&'.
        for (int i = 0; i < 4; i++) {
            MPSQAItemFragment frg = new MPSQAItemFragment();
            Bundle bundle = new Bundle();
            // The base url is rebuilt on each pass so the queries never pile up.
            qa_url = AppConfig.getHostV2() + "social/plane/relation/";
            if (i == 0) {
                qa_url = qa_url + "?type=1&order=-last_update_time";
            } else if (i == 1) {
                qa_url = qa_url + "?answer=1&order=-last_update_time";
            } else if (i == 2) {
                qa_url = qa_url + "?type=2&order=-last_update_time";
            } else if (i == 3) {
                qa_url = qa_url + "?type=3&order=-last_update_time";
            }
            bundle.putString(MPSQAItemFragment.QA_URL_KEY, qa_url);
            // With false, tapping a row passes the entry's "plane" field and a returning row is
            // refetched from the relation detail endpoint.
            bundle.putBoolean(MPSQAItemFragment.QA_ISFIND_DATA, false);
            frg.setArguments(bundle);
            mTabs.add(frg);
        }

        // Uses this fragment's child fragment manager and holds the tab instances created above. getItem
        // returns those same objects rather than new ones.
        mAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {

            @Override
            public int getCount() {
                // Always 4, the number of tabs filled in above.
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
    public void onResume() {
        super.onResume();
        getIsNewMessage();
    }

    /**
     * 查看是否有新消息
     */
    private void getIsNewMessage() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    int news = response.optInt("news");

                    // Only a value of exactly 1 shows the dot; a missing "news" field reads as 0
                    // and hides it.
                    if (news == 1) {
                        mHotPoint.setVisibility(View.VISIBLE);
                    } else {
                        mHotPoint.setVisibility(View.GONE);
                    }
                } else {
                    mHotPoint.setVisibility(View.GONE);
                }
            }

        };

        Response.ErrorListener listener2 = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // A failed request leaves the dot as it was; only 401 or 403 leads to the
                // expired-token alert.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };


        String httpUrl = AppConfig.getHostV2() + "social/plane/news/notice";

        mRequestHelper.getJSONObject4Get(httpUrl, 180000, true, listener, listener2);

    }


    @Override
    public void onClick(View v) {
        // 新消息页跳转
        if (v == mNewsLayout) {
            Intent intent = new Intent(getActivity(), MPSQANewMessagePager.class);
            startActivity(intent);
            // Uses the same enter and exit animation pair as the item fragment's detail screen.
            getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
        }
    }


}
