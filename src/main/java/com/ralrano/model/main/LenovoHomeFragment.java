/*
 * Builds a home screen: a carousel of headline news fetched from the server, plus shortcut tiles
 * that each open another screen. The view tree is inflated once in onCreate and reused on every
 * onCreateView, so initDatas wires all views and listeners before anything is shown. Each onResume
 * requests the headlines again behind a wait dialog; on success mHeaderDatas is rebuilt, the
 * adapter notified and the title set, while an HTTP 401 or 403 error shows the token-expired
 * alert. The adapter, the page listener and the title logic all read that one shared list.
 */
package com.ralrano.model.main;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.model.admin.create.SuperCreateHtmlSeePager;
import com.ralrano.model.home.MPSHomeSearchPager;
import com.ralrano.model.lenovo.LenovoHistoryPager;
import com.ralrano.model.lenovo.LenovoRecommendPager;
import com.ralrano.model.lenovo.LenovoTroubleShootPager;
import com.ralrano.model.news.NewsHeaderAdapter;
import com.ralrano.model.zhiliao.MPSQAPager;
import com.ralrano.modules.NewsEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.viewpager.AutoScrollViewPager;
import ralrano.core.component.viewpager.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页
 * */
public class LenovoHomeFragment extends Fragment implements View.OnClickListener {
    /**
     * Also used as the tag passed to AppConfig.getRequestHelper in initDatas.
     */
    public static final String TAG = LenovoHomeFragment.class.getSimpleName();

    /**
     * Inflated once in onCreate and kept for the fragment's life; onCreateView detaches it from
     * any old parent and returns this same instance.
     */
    private LinearLayout mRootLayout;

    private TextView mHeaderTitle;
    private ImageView mMore;
    private LinearLayout mSearch;
    private LinearLayout mRecommend;
    private LinearLayout mHistory;
    private LinearLayout mTrouble;
    private LinearLayout mDiscovery;
    private LinearLayout mVisit;

    // 官网
    private TextView mVisitTv;
    private AutoScrollViewPager mAutoScrollPager;
    private CirclePageIndicator mPagerIndicator;
    /**
     * Cleared and refilled on each successful response, so the adapter must be notified after
     * every change to it.
     */
    private List<NewsEntity> mHeaderDatas = new ArrayList<NewsEntity>();
    private NewsHeaderAdapter mHeaderAdapter;

    private VolleyRequestHelper mRequestHelper;
    /**
     * Shown on each reload; cancelling it cancels the pending request through mRequestHelper.
     */
    private MPSWaitDialog mDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflating here rather than in onCreateView lets the views and their state outlive view
        // destruction; the null root means no container layout params are applied.
        mRootLayout = (LinearLayout) LayoutInflater.from(getActivity())
                .inflate(R.layout.v4_lenovo_home, null);
        initDatas();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // When the view is recreated, the cached layout may still belong to the old container; it
        // must be removed first, because a view with a parent cannot be added to another.
        ViewGroup parent = (ViewGroup) mRootLayout.getParent();
        if (parent != null) {
            parent.removeView(mRootLayout);
        }
        return mRootLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 重新加载数据
        getNewsHeaderDatas(true);
    }

    private void initDatas() {
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });

        // header栏
        mAutoScrollPager = (AutoScrollViewPager) mRootLayout
                .findViewById(R.id.header_view_pager);
        mAutoScrollPager.setSlideBorderMode(2);
        // Pages change every 3000 ms once scrolling runs; scrolling only starts after data arrives
        // in dealWithHeadResponse.
        mAutoScrollPager.setInterval(3000);
        mPagerIndicator = (CirclePageIndicator) mRootLayout
                .findViewById(R.id.pager_indicator);
        mHeaderAdapter = new NewsHeaderAdapter(getActivity(), mHeaderDatas,
                new NewsHeaderAdapter.OnHeadItemClickListener() {
                    @Override
                    public void onHeadItemClick(NewsEntity entity) {
                        // 点击轮播项目, 展开相应资讯详情.
                        if (!GKUtils.isFastDoubleClick()) {
                            // Taps that GKUtils.isFastDoubleClick reports as rapid repeats are
                            // ignored.
                            openNewsDetailPager(entity);
                        }

                    }
                });
        // 设置adapter
        mAutoScrollPager.setAdapter(mHeaderAdapter);
        // The indicator is bound starting at page 0; the page-change listener is then registered
        // on the indicator rather than on the pager.
        mPagerIndicator.setViewPager(mAutoScrollPager, 0);
        // 页面切换listener, 更新页面标题
        mPagerIndicator
                .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageSelected(int position) {
                        // The size check covers the empty list; position is used as a direct index
                        // into mHeaderDatas.
                        if (mHeaderDatas.size() > 0) {
                            mHeaderTitle.setText(mHeaderDatas.get(position)
                                    .getName());
                        }
                    }

                    @Override
                    public void onPageScrolled(int arg0, float arg1, int arg2) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int arg0) {
                    }
                });
        // Assigned after the page listener is registered; that listener only fires on page
        // changes, which come after initDatas returns.
        mHeaderTitle = (TextView) mRootLayout.findViewById(R.id.news_title);
        // 功能区域
        mVisitTv = (TextView) mRootLayout.findViewById(R.id.tv_lenovo_visit);
        // setFlags replaces the whole flag set, which is why anti-aliasing is switched back on in
        // the next step.
        mVisitTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
        mVisitTv.getPaint().setAntiAlias(true);// 抗锯齿
        mMore = (ImageView) mRootLayout.findViewById(R.id.news_more);

        mSearch = (LinearLayout) mRootLayout.findViewById(R.id.lenovo_search);
        mRecommend = (LinearLayout) mRootLayout
                .findViewById(R.id.lenovo_recommended);
        mHistory = (LinearLayout) mRootLayout.findViewById(R.id.lenovo_history);
        mTrouble = (LinearLayout) mRootLayout.findViewById(R.id.lenovo_trouble);
        mDiscovery = (LinearLayout) mRootLayout
                .findViewById(R.id.lenovo_discovery);
        mVisit = (LinearLayout) mRootLayout.findViewById(R.id.lenovo_visit);
        // 监听事件
        mMore.setOnClickListener(this);
        mSearch.setOnClickListener(this);
        mRecommend.setOnClickListener(this);
        mHistory.setOnClickListener(this);
        mTrouble.setOnClickListener(this);
        mDiscovery.setOnClickListener(this);
        mVisit.setOnClickListener(this);
    }

    /*
     * 展开资讯详情cover时点击轮播项目新闻详情
     */
    private void openNewsDetailPager(NewsEntity entity) {
        // 跳转到新页面
        Intent intent = new Intent(getActivity(), MPSNewsPager.class);
        // These extras tell MPSNewsPager which item to open in detail, with its id and comment
        // count.
        intent.putExtra("open_detail", true);
        // 传递页面标示
        intent.putExtra("open_news_id", entity.getId());
        intent.putExtra("open_news_comment_count", entity.getCommentCount());
        startActivityForResult(intent, 0);
    }

    /*
     * 获取轮播栏信息
     */
    private void getNewsHeaderDatas(boolean cach) {
        if (cach) {// 显示菊花
            if (null != mDialog) {
                // Both callbacks below also dismiss the dialog first, before any other check, so
                // it closes even when the fragment is no longer attached.
                mDialog.dismiss(); // 防止短时间重复显示
                mDialog.show();
            }
        }
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                // A response can arrive after the user has left; it is dropped when the fragment
                // is detached or its activity is finishing, so no views are touched then.
                if (getActivity() == null || getActivity().isFinishing()
                        || !isAdded()) {
                    return;
                }
                if (null != response) {
                    // Only a response with a "results" array is processed; a missing or non-array
                    // value leaves the old carousel items in place.
                    JSONArray jsonArr = response.optJSONArray("results");
                    if (jsonArr != null && jsonArr.length() >= 0) {
                        dealWithHeadResponse(response);
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                // Errors without a networkResponse are ignored silently; only an HTTP 401 or 403
                // shows the token-expired alert.
                if (null != error && null != error.networkResponse) {
                    int responseCode = error.networkResponse.statusCode;
                    if (responseCode == 401 || responseCode == 403) {// 认证过期
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }

        };

        // The query sends is_headliner=1 and count=5 to the news endpoint.
        String httpUrl = AppConfig.getHost()
                + "news/mobile/?is_headliner=1&count=5";
        // The duration 3 * 60 * 1000 works out to 180000 ms, three minutes.
        mRequestHelper.getJSONObject4Get(httpUrl, 3 * 60 * 1000, true,
                successListener, errorListener);
    }

    /**
     * 处理轮播栏的数据
     */
    private void dealWithHeadResponse(JSONObject response) {
        if (response != null) {
            try {
                // Cleared before parsing so old and new items never mix; an empty "results" array
                // leaves the list empty.
                mHeaderDatas.clear();
                JSONArray jsonArr = response.optJSONArray("results");
                buildNewsEntityDatas(jsonArr);
                // The adapter is notified after every rebuild, even when no item was parsed.
                mHeaderAdapter.notifyDataSetChanged();
                if (mHeaderDatas.size() > 0) {
                    // The current page may be past the end of a shorter new list; e.g. current
                    // item 4 with 3 new items gives min(4, 2) = 2, the last item.
                    int index = Math.min(mAutoScrollPager.getCurrentItem(),
                            mHeaderDatas.size() - 1);
                    mHeaderTitle.setText(mHeaderDatas.get(index).getName());
                    // Auto-scroll starts only when at least one item was parsed.
                    mAutoScrollPager.startAutoScroll();
                }
            } catch (Exception e) {
                // If parsing throws, the exception is printed; items added before it stay in the
                // list, but the adapter notify and title update that follow are skipped.
                e.printStackTrace();
            }
        }
    }

    /**
     * 通过数组构建NewsEntity的list
     */
    private void buildNewsEntityDatas(JSONArray jsonArr) {
        // A null or empty array adds nothing, so the list stays as cleared by the caller.
        if (jsonArr == null || jsonArr.length() == 0) {
            return;
        }
        JSONObject obj;
        for (int i = 0; i < jsonArr.length(); i++) {
            obj = jsonArr.optJSONObject(i);
            NewsEntity entity = new NewsEntity();
            // The opt getters return defaults for missing keys (0, false or an empty string)
            // instead of throwing.
            entity.setId(obj.optInt("id"));
            entity.setShareAble(obj.optBoolean("share_able"));
            entity.setCategory(obj.optInt("category"));
            entity.setCategoryName(obj.optString("category_name"));
            entity.setNewsAbstract(obj.optString("abstract"));
            entity.setName(obj.optString("name"));
            entity.setBigCover(obj.optString("big_cover"));
            entity.setCreateTime(obj.optString("create_time"));
            entity.setLastUpdateTime(obj.optString("last_update_time"));
            boolean isComment = obj.optBoolean("is_comment", false);
            entity.setComment(isComment);
            entity.setCommentCount(obj.optInt("comment_num", 0));
            entity.setBrowseCount(obj.optInt("click_times", 0));
            entity.setPraiseCount(obj.optInt("praise_num", 0));
            entity.setShareCount(obj.optInt("share_num", 0));
            // This integer check overrides the boolean set earlier, so only a numeric share_able
            // of 1 marks the item shareable.
            int shareAble = obj.optInt("share_able");
            // share_able为1时可分享
            if (shareAble == 1) {
                entity.setShareAble(true);
            } else {
                entity.setShareAble(false);
            }
            mHeaderDatas.add(entity);
        }
    }

    // ////////////////////////// click
    @Override
    public void onClick(View v) {
        // 资源库 search
        if (v == mSearch) {
            Intent intent = new Intent(getActivity(), MPSHomeSearchPager.class);
            startActivity(intent);
            // overridePendingTransition must follow startActivity to apply to that switch; it is
            // called on the host activity because a fragment has no such method.
            getActivity()
                    .overridePendingTransition(R.anim.v4_anim_right_in_3s,
                            R.anim.v4_anim_zoomout_95p_3s);
        }
        // 资源库 recommend 官方推荐
        else if (v == mRecommend) {
            Intent intent = new Intent(getActivity(), LenovoRecommendPager.class);
            startActivity(intent);
            getActivity()
                    .overridePendingTransition(R.anim.v4_anim_right_in_3s,
                            R.anim.v4_anim_zoomout_95p_3s);
        }
        // 查看历史
        else if (v == mHistory) {
            Intent intent = new Intent(getActivity(), LenovoHistoryPager.class);
            startActivity(intent);
            getActivity()
                    .overridePendingTransition(R.anim.v4_anim_right_in_3s,
                            R.anim.v4_anim_zoomout_95p_3s);
        }
        // 故障排除
        else if (v == mTrouble) {
            Intent intent = new Intent(getActivity(),
                    LenovoTroubleShootPager.class);
            startActivity(intent);
            getActivity()
                    .overridePendingTransition(R.anim.v4_anim_right_in_3s,
                            R.anim.v4_anim_zoomout_95p_3s);
            // 技术探索
        } else if (v == mDiscovery) {
            Intent intent = new Intent(getActivity(), MPSQAPager.class);
            startActivity(intent);
            getActivity()
                    .overridePendingTransition(R.anim.v4_anim_right_in_3s,
                            R.anim.v4_anim_zoomout_95p_3s);
        }
        // 访问官网
        else if (v == mVisit) {
            Intent webIntent = new Intent(getActivity(),
                    SuperCreateHtmlSeePager.class);
            webIntent.putExtra("html_title", "Home");
            webIntent.putExtra("html_url", "https://support.example/");
            webIntent.putExtra("html_shareable", false);
            // Started from the activity with no transition override, so this tile uses the default
            // animation, unlike the other tiles.
            getActivity().startActivity(webIntent);
        }
        // 更多资讯
        else if (v == mMore) {
            // Unlike openNewsDetailPager, no extras are passed and plain startActivity is used.
            Intent intent = new Intent(getActivity(), MPSNewsPager.class);
            startActivity(intent);
            getActivity()
                    .overridePendingTransition(R.anim.v4_anim_right_in_3s,
                            R.anim.v4_anim_zoomout_95p_3s);
        }
    }
}
