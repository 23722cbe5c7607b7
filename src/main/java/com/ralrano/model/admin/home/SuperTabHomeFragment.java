/*
 * Shows live platform statistics on two swipeable chart pages: task progress as a donut and member
 * engagement as a liveness chart. onActivityCreated runs initViews, initShare and getChartDatas in
 * that order, because initViews creates the request helper and wait dialog that both requests use.
 * Each dashboard response is turned into one-decimal percentages and written into the two page
 * views, which were inflated once and handed to the pager adapter. The share button sends a second
 * dashboard request with a share flag, and the returned key completes the link on mModel before a
 * share dialog is shown.
 */
package com.ralrano.model.admin.home;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.graph.GraphDountChart;
import com.ralrano.graph.GraphLivenessChart;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.SharedDialog;
import com.nineoldandroids.animation.ObjectAnimator;

import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.viewpager.CirclePageIndicator;
import ralrano.core.share.ReportParams;
import ralrano.core.share.ShareModel;

import java.math.BigDecimal;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * 用于显示平台实时数据
 *
 */

public class SuperTabHomeFragment extends Fragment implements View.OnClickListener {

    /**
     * Also passed to AppConfig.getRequestHelper, so requests from this screen go through a helper
     * obtained with this name.
     */
    public static final String TAG = SuperTabHomeFragment.class.getSimpleName();
    private ImageView mBack;
    private ImageButton mShareIbt;
    private TextView mGraphName;
    private ViewPager mViewPager;
    private CirclePageIndicator mIndicator;
    private View mDountView;
    private View mLivenessView;
    private GraphPagerAdapter mGraphAdapter;

    /**
     * Shared by the chart request and the share request, and cancelled from the wait dialog.
     */
    private VolleyRequestHelper mRequestHelper;
    /**
     * Shown only around the share request, and dismissed by both of its listeners before anything
     * else runs.
     */
    private MPSWaitDialog mDialog;

    private SharedDialog shareDialog;
    /**
     * Created once with a fixed title and description; the link and app id are filled in on each
     * successful share response.
     */
    private ShareModel mModel;

    //全局变量
    private ReportParams reportParams;    //举报

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent the inflated layout root is returned unattached, and the fragment
        // framework adds it to its container.
        return inflater.inflate(R.layout.v4_super_tab_home_frame, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run first: getChartDatas and doChartShare rely on mRequestHelper, and the response
        // handlers rely on the page views it inflates.
        initViews();
        initShare();
        getChartDatas();
    }

    /**
     * 初始化分享模块
     */
    private void initShare() {
        mModel = new ShareModel();
        mModel.setTitle(getString(ralrano.core.R.string.share_platform_running));
        mModel.setDescription(getString(ralrano.core.R.string.share_platform_running_des));
    }

    protected void initViews() {
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Cancelling the wait dialog asks the helper to cancel its request, so the user can back
        // out of a slow share call.
        mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });
        mBack = (ImageView) getView().findViewById(R.id.title_back);
        mShareIbt = (ImageButton) getView().findViewById(R.id.share_ibt);
        /* 1.5秒之后分享按钮抖动起来 */
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                ObjectAnimator animator = GKUtils.tada(mShareIbt, 2F);
                animator.setRepeatCount(10);
                animator.start();
            }
        }, 1500);
        mGraphName = (TextView) getView().findViewById(R.id.graph_name);
        mBack.setOnClickListener(this);
        mShareIbt.setOnClickListener(this);

        mViewPager = (ViewPager) getView().findViewById(ralrano.core.R.id.view_pager);
        // A limit of 3 is more than the two pages, so both pages stay attached and the values
        // written into them are not lost while swiping.
        mViewPager.setOffscreenPageLimit(3);
        mDountView = getActivity().getLayoutInflater().inflate(R.layout.v4_graph_chart_dount, null);
        mLivenessView = getActivity().getLayoutInflater().inflate(R.layout.v4_graph_chart_liveness, null);
        // The array order fixes the page positions: 0 is the donut and 1 is the liveness chart,
        // which the titles in onPageSelected rely on.
        View[] views = new View[]{mDountView, mLivenessView};
        mGraphAdapter = new GraphPagerAdapter(views);
        mViewPager.setAdapter(mGraphAdapter);
        mIndicator = (CirclePageIndicator) getView().findViewById(R.id.pager_indicator);
        mIndicator.setViewPager(mViewPager, 0);

        // Sets the title for page 0 directly, because onPageSelected does not fire for the
        // starting page.
        mGraphName.setText(ralrano.core.R.string.home_task_completed_rate);
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int position) {
                // Positions other than 0 and 1 leave the title unchanged; the adapter only ever
                // exposes those two.
                if (position == 0) {
                    mGraphName.setText(ralrano.core.R.string.home_task_completed_rate);
                } else if (position == 1) {
                    mGraphName.setText(ralrano.core.R.string.home_member_active_rate);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Taps that come too soon after the last one are dropped, so the share request is not sent
        // twice.
        if (!GKUtils.isFastDoubleClick()) {
            if (v == mBack) {
                getActivity().finish();
                // The custom exit animation is applied right after finish so it replaces the
                // default close transition.
                getActivity().overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,
                        R.anim.v4_anim_right_out_3s);
            } else if (v == mShareIbt) {
                doChartShare();
            }
        }
    }

    private void doChartShare() {
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                // The dialog is dismissed first so it never outlives the screen; the guard then
                // stops toasts and dialogs once the fragment has lost its activity.
                if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                    return;
                }
                if (response == null) {
                    GeneralTools.showToast(getActivity(), ralrano.core.R.string.get_data_fail);
                    return;
                }

                // A response without "detail" makes optJSONObject return null, so the key is then
                // left empty and no share dialog is shown.
                JSONObject detail = response.optJSONObject("detail");
                String key = detail == null ? "" : detail.optString("key");

                // Only a non-empty key produces a link; otherwise the user gets no dialog and no
                // toast.
                if (!GeneralTools.isEmpty(key)) {
                    String name = Preferences.getString("company_name", "");
                    String url = AppConfig.getHost();
                    // The host is cut just before api/v1, so a host ending in api/v1/ keeps only
                    // its scheme and domain part, and the share page path plus name and key are
                    // appended to that.
                    String shareUrl = url.substring(0, url.indexOf("api/v1")) + "wechat/share/user-share.html?name="
                            + name + "&key=" + key;
                    mModel.setShareLink(shareUrl);
                    mModel.setAppId(AppConfig.getWXShareAppID(AppConfig.getPackage()));

                    shareDialog = new SharedDialog(getActivity(), mModel, reportParams, "platform_running",
                            null, null);
                    // Set after construction and before show, so the dialog opens without its
                    // report option.
                    shareDialog.SHARE_REPORT_ENABLE = false;
                    shareDialog.show();

                }

            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                // A 401 or 403 is treated as an expired token and shows the alert instead of the
                // toast; any other failure, or one without a network response, shows the generic
                // failure toast.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED
                            || statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                        return;
                    }
                }
                GeneralTools.showToast(getActivity(), ralrano.core.R.string.get_data_fail);
            }
        };
        // Same dashboard endpoint as the charts plus share=1; the second argument is 180000 ms,
        // three minutes.
        mRequestHelper.getJSONObject4Get(AppConfig.getHostV3() + "statistic/dashboard/?share=1"
                , 3 * 60 * 1000, true, success, error);
    }

    /**
     * 获取图表数据
     */
    private void getChartDatas() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Skips the view updates when the response arrives after the fragment has left its
                // activity, since getString and the views need a live fragment.
                if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                    return;
                }
                // A null response leaves both charts as inflated, with no message to the user.
                if (response != null) {
                    showDountChart(response);
                    showLivenessChart(response);
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only 401 and 403 produce feedback here; other chart failures are silent, unlike
                // the share request.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                        return;
                    }
                }
            }
        };

        String url = AppConfig.getHostV3() + "statistic/dashboard/";

        mRequestHelper.getJSONObject4Get(url, 3 * 60 * 1000, true, success, error);
    }

    /**
     * 任务完成率图表
     */
    @SuppressLint("WrongViewCast")
    private void showDountChart(JSONObject response) {
        try {
            // If "detail" is missing the chained call throws a NullPointerException, which the
            // catch below prints, leaving the page untouched.
            JSONObject jsonObj = response.optJSONObject("detail").optJSONObject("progress");
            if (jsonObj != null) {
                // An absent key counts as 0, and a zero total gives every share 0.
                double finished = jsonObj.optDouble("finished", 0);
                double underway = jsonObj.optDouble("underway", 0);
                double initial = jsonObj.optDouble("initial", 0);
                double expired = jsonObj.optDouble("expired", 0);
                double total = finished + underway + initial + expired;
                // Example: finished 3, underway 1, initial 1, expired 1 give a total of 6, so
                // finished is 50.0 and underway and initial each round half-up from 16.666… to
                // 16.7.
                float finishedValue = total == 0 ? 0f : new BigDecimal(finished / total * 100).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                float underwayValue = total == 0 ? 0f : new BigDecimal(underway / total * 100).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                float initialValue = total == 0 ? 0f : new BigDecimal(initial / total * 100).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                // Expired is taken as the remainder, 100 − 83.4 = 16.6 in the example, so the four
                // shares always add up to 100 and never 100.1.
                float expiredValue = total == 0 ? 0f : new BigDecimal(100 - (finishedValue + underwayValue + initialValue)).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();

                GraphDountChart chart = (GraphDountChart) mDountView.findViewById(R.id.dount_chart_view);
                chart.setScales(finishedValue, underwayValue, initialValue, expiredValue);

                // 设置完成率大数值
                TextView chartValue = (TextView) mDountView.findViewById(R.id.dount_chart_value);
                // The large centre value is the finished share alone, shown without a percent
                // sign.
                chartValue.setText(finishedValue + "");

                // 设置图表轴的描述文字
                TextView finishedText = (TextView) mDountView.findViewById(R.id.dount_completed_text);
                finishedText.setText(getString(ralrano.core.R.string.home_task_completed) + ":  " + finishedValue + "%");
                TextView underwayText = (TextView) mDountView.findViewById(R.id.dount_inprogress_text);
                underwayText.setText(getString(ralrano.core.R.string.home_task_doing) + ":  " + underwayValue + "%");
                TextView initialText = (TextView) mDountView.findViewById(R.id.dount_notstart_text);
                initialText.setText(getString(ralrano.core.R.string.home_task_unstart) + ":  " + initialValue + "%");
                TextView expiredText = (TextView) mDountView.findViewById(R.id.dount_expired_text);
                expiredText.setText(getString(ralrano.core.R.string.home_task_expried) + ":  " + expiredValue + "%");
                TextView tips = (TextView) mDountView.findViewById(R.id.dount_chart_empty_tips);
                RelativeLayout desLayout = (RelativeLayout) mDountView.findViewById(R.id.dount_chart_des_layout);
                // A zero total shows the empty tip in place of the legend, since every share is
                // then 0.
                if (total == 0) {
                    tips.setVisibility(View.VISIBLE);
                    desLayout.setVisibility(View.GONE);
                } else {
                    tips.setVisibility(View.GONE);
                    desLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 活跃度&参与度图表
     */
    private void showLivenessChart(JSONObject response) {
        try {
            // Same pattern as the donut: a missing "detail" throws into the catch, and a missing
            // "engagement" leaves the page as it is.
            JSONObject jsonObj = response.optJSONObject("detail").optJSONObject("engagement");
            if (jsonObj != null) {
                double inactive = jsonObj.optDouble("inactive", 0);
                double active = jsonObj.optDouble("active", 0);
                double engaged = jsonObj.optDouble("engaged", 0);
                double total = inactive + active + engaged;
                float inactiveValue = total == 0 ? 0f : new BigDecimal(inactive / total * 100).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                float activeValue = total == 0 ? 0f : new BigDecimal(active / total * 100).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                // Engaged is the remainder so the three shares sum to 100; for 1, 1, 1 that gives
                // 33.3, 33.3 and 33.4.
                float engagedValue = total == 0 ? 0f : new BigDecimal(100 - (inactiveValue + activeValue)).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                GraphLivenessChart chart = (GraphLivenessChart) mLivenessView.findViewById(R.id.liveness_chart_view);
                // The chart takes whole numbers, and the int cast truncates, so 33.4 is drawn as
                // 33 while the legend text keeps the one-decimal value.
                chart.setUserLivenessValue((int) engagedValue, (int) activeValue, (int) inactiveValue);

                // 设置图表轴的描述文字
                TextView finishedText = (TextView) mLivenessView.findViewById(R.id.high_liveness_text);
                finishedText.setText(getString(ralrano.core.R.string.home_active) + ": " + engagedValue + "%");
                TextView underwayText = (TextView) mLivenessView.findViewById(R.id.middle_liveness_text);
                underwayText.setText(getString(ralrano.core.R.string.home_general) + ": " + activeValue + "%");
                TextView initialText = (TextView) mLivenessView.findViewById(R.id.low_liveness_text);
                initialText.setText(getString(ralrano.core.R.string.home_unactive) + ": " + inactiveValue + "%");

                RelativeLayout middleLayout = (RelativeLayout) mLivenessView.findViewById(R.id.des_middle_liveness);
                RelativeLayout lowLayout = (RelativeLayout) mLivenessView.findViewById(R.id.des_low_liveness);
                TextView emptyTips = (TextView) mLivenessView.findViewById(R.id.liveness_empty_tips);
                // Only the middle and low legend rows are hidden on an empty total; the high row
                // stays visible and shows 0.0%.
                if (total == 0) {
                    emptyTips.setVisibility(View.VISIBLE);
                    middleLayout.setVisibility(View.GONE);
                    lowLayout.setVisibility(View.GONE);
                } else {
                    emptyTips.setVisibility(View.GONE);
                    middleLayout.setVisibility(View.VISIBLE);
                    lowLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serves pre-inflated views instead of creating pages, so each page object is the view itself.
     */
    class GraphPagerAdapter extends PagerAdapter {
        private View[] views = null;

        public GraphPagerAdapter(View[] views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            // Fixed at 2, which matches the two views passed in; a larger array would not show its
            // extra entries.
            return 2;

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity check works because instantiateItem returns the view it added as the page
            // key.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View vi = views[position];
            // Adds the stored view to the pager, filling it; views are reused, never re-inflated,
            // so earlier chart data stays on them.
            container.addView(vi, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return vi;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // Detaches the view but keeps it in the array, so a later instantiateItem adds the
            // same view back with its data.
            container.removeView((View) object);
        }
    }

}
