/*
 * Shows the history of one mobile task: a header with title, start time, issuer and expiry, and
 * three swipeable SuperHistoryTabFragment pages tied to a SlidingTabStrip. onCreate reads the
 * detail id, status and mixed-list flag from the launching Intent, builds the views, then sends
 * one GET request for the detail. The response fills the header, and outside the mixed path it
 * also supplies the content JSON that the header's detail button forwards to
 * SuperActivityMobileTaskDetail. The status decides which of two middle tabs stays in the layout.
 * Tab labels start at zero and are rewritten through the count hooks overridden from
 * SuperHistoryBaseActivity.
 */
package com.ralrano.model.admin.history;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.model.mobiletask.SuperActivityMobileTaskDetail;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.AlertHelper;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;

import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.SlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * <b>功能描述：</b>移动作业详情历史页
 */
public class SuperRecordMobileTaskPager extends SuperHistoryBaseActivity implements View.OnClickListener {
    /**
     * Passed to AppConfig.getRequestHelper in initHttpRequestHelper, so the request helper is
     * obtained under this screen's name.
     */
    public static final String TAG = SuperRecordMobileTaskPager.class.getSimpleName();

    private ImageView mBackBtn;
    private TextView mExportBtn;
    private SuperHistoryHeadView mHeadView;
    private LinearLayout mTabContainer;
    /**
     * Four label views exist in the layout, but initViews removes either mTabUnFinish or
     * mTabExpired, so three labels remain to match the three pages.
     */
    private TextView mTabFinished;
    private TextView mTabUnFetch;
    private TextView mTabUnFinish;
    private TextView mTabExpired;
    private SlidingTabStrip mSlidingTabStrip;
    private ViewPager mViewPager;

    /**
     * Filled once in initViews; the adapter reads its size and items straight from this list, so
     * pages must not be added after the adapter is set.
     */
    private List<Fragment> mTabs = new ArrayList<>();
    private FragmentPagerAdapter mAdapter;

    private String mDetailId;
    /**
     * Read from the Intent with default -1; only the value 3 makes isExpired return true.
     */
    private int mDetailStatus;
    /**
     * Content object used by the detail button: taken from the mixed item's "content" in onCreate,
     * or from the response's "content" in handleNetworkResponse when not from a mixed list; stays
     * null if neither supplies it.
     */
    private JSONObject mDetailJson;
    /**
     * Decides both where the title and content come from and which query flags the request sends.
     */
    private boolean mIsFromMixed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_super_history_mobiletask_pager);

        // Must run before getNetworkDatas, which uses the mDialog and mRequestHelper created here.
        initHttpRequestHelper();

        mDetailId = getIntent().getStringExtra("detail_id");
        mDetailStatus = getIntent().getIntExtra("detail_status", -1);
        mIsFromMixed = getIntent().getBooleanExtra("from_mixed", false);

        // From a mixed list the content arrives with the Intent; JSON that fails to parse leaves
        // mDetailJson null instead of stopping onCreate.
        if (mIsFromMixed) {
            String mixedItemJson = getIntent().getStringExtra("mixed_item_json");
            if (!GeneralTools.isEmpty(mixedItemJson)) {
                try {
                    mDetailJson = new JSONObject(mixedItemJson).optJSONObject("content");
                } catch (Exception e) {
                    mDetailJson = null;
                }
            }
        }

        // The extras are read before this call because initViews calls isExpired, which depends on
        // mDetailStatus.
        initViews();
        getNetworkDatas(true);
    }

    /** 初始化视图 */
    protected void initViews() {
        mBackBtn = (ImageView) findViewById(R.id.history_back_btn);
        mExportBtn = (TextView) findViewById(R.id.history_export_report_btn);
        mBackBtn.setOnClickListener(this);
        mExportBtn.setOnClickListener(this);

        mHeadView = (SuperHistoryHeadView) findViewById(R.id.super_history_head_view);
        mHeadView.setOnCheckDetailDelegate(new SuperHistoryHeadView.OnCheckDetailDelegate() {
            @Override
            public void doCheckDetail() {
                Intent intent = new Intent(SuperRecordMobileTaskPager.this, SuperActivityMobileTaskDetail.class);
                // Each extra falls back to an empty string while mDetailJson is null, for example
                // before the response arrives outside the mixed path.
                intent.putExtra("coverUrlString", mDetailJson == null ? "" : mDetailJson.optString("big_cover"));
                intent.putExtra("contentString", mDetailJson == null ? "" : mDetailJson.optString("description"));
                intent.putExtra("res_url", mDetailJson == null ? "" : mDetailJson.optString("res_url"));
                startActivity(intent);
                overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            }
        });

        mTabContainer = (LinearLayout) findViewById(R.id.history_tabs_container);
        mTabFinished = (TextView) findViewById(R.id.history_tab_finish);
        mTabExpired = (TextView) findViewById(R.id.history_tab_expired);
        mTabUnFinish = (TextView) findViewById(R.id.history_tab_unfinish);
        mTabUnFetch = (TextView) findViewById(R.id.history_tab_unfetch);

        // Zero is shown until a count hook supplies the real number.
        mTabFinished.setText(getString(ralrano.core.R.string.super_history_tab_finish, 0));
        mTabUnFinish.setText(getString(ralrano.core.R.string.super_history_tab_unfinish, 0));
        mTabUnFetch.setText(getString(ralrano.core.R.string.super_history_tab_unfetch, 0));
        mTabExpired.setText(getString(ralrano.core.R.string.super_history_tab_expire, 0));

        mSlidingTabStrip = (SlidingTabStrip) findViewById(R.id.history_tab_slidingtab);
        mViewPager = (ViewPager) findViewById(R.id.history_tab_viewpager);

        // With a limit of 3 and only three pages, every page stays attached once it has been
        // created.
        mViewPager.setOffscreenPageLimit(3);
        mSlidingTabStrip.setSlidingBlockDrawable(getResources().getDrawable(R.drawable.v4_sliding_tab_cursor));
        mSlidingTabStrip.setViewPager(mViewPager);

        // Builds three pages, all with model 0; only the middle page varies. Example:
        // detail_status 3 removes the unfinished label and gives page 1 feature 1; any other
        // status, including the default -1, removes the expired label and gives feature 2. Pages 0
        // and 2 get features 0 and 3 in every case.
        for (int i = 0; i < 3; i++) {
            SuperHistoryTabFragment frg = new SuperHistoryTabFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("model", 0);

            if (i == 0) {
                bundle.putInt("feature", 0);
            } else if (i == 1) {
                if (isExpired()) {
                    mTabContainer.removeView(mTabUnFinish);
                    bundle.putInt("feature", 1);
                } else {
                    mTabContainer.removeView(mTabExpired);
                    bundle.putInt("feature", 2);
                }
            } else if (i == 2) {
                bundle.putInt("feature", 3);
            }

            frg.setArguments(bundle);
            mTabs.add(frg);
        }

        mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return mTabs.size();
            }

            @Override
            public Fragment getItem(int position) {
                return mTabs.get(position);
            }
        };

        mViewPager.setAdapter(mAdapter);
    }

    /**
     * 初始化数据
     *
     * @param showDialog 是否显示菊花
     */
    private void getNetworkDatas(final boolean showDialog) {
        // Closes any open wait dialog first so a retry starts fresh, then shows it again only when
        // showDialog is true.
        if (mDialog.isShowing()) mDialog.dismiss();
        if (showDialog) mDialog.show();

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                // A null body is treated the same as a failed request.
                if (response == null) {
                    showGetNetworkFailedAlert();
                } else {
                    handleNetworkResponse(response);
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                // Only a 401 or 403 that carries an HTTP response leads to the token-expired alert
                // and skips the retry prompt; every other failure, including errors without
                // networkResponse, falls through to the retry alert.
                if (error != null && error.networkResponse != null) {
                    int errCode = error.networkResponse.statusCode;
                    if (errCode == 401 || errCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(SuperRecordMobileTaskPager.this);
                        return;
                    }
                }

                showGetNetworkFailedAlert();
            }
        };

        // Both branches call the same endpoint and differ only in the query flags: multi=0 and
        // is_plan=1 for a plain task, multi=1 and is_plan=0 from a mixed list. The timeout
        // argument is 3 * 60 * 1000 = 180000.
        if (!mIsFromMixed) {
            mRequestHelper.getJSONObject4Get(AppConfig.getHostV3()
                    + "notification/task/new/" + mDetailId + "/?multi=0&is_plan=1", 3 * 60 * 1000, true, success, error);
        } else {
            mRequestHelper.getJSONObject4Get(AppConfig.getHostV3()
                    + "notification/task/new/" + mDetailId + "/?multi=1&is_plan=0", 3 * 60 * 1000, true, success, error);
        }
    }

    /**
     * 网络回调函数
     *
     * @param response 返回结果
     */
    private void handleNetworkResponse(JSONObject response) {
        try {
            String title;
            // From a mixed list the title comes from the Intent content, while the times and
            // issuer always come from the response; an exception thrown in this block is printed
            // and the header keeps its previous state.
            if (mIsFromMixed) {
                title = mDetailJson.optString("name");
            } else {
                title = response.optString("name");
            }
            String startTime = GKUtils.getFormatDate(this, response.optString("start_time"));
            String issuer = response.optString("creater");
            String endTime = GKUtils.getFormatDate(this, response.optString("expired_time"));
            mHeadView.setHeadViewConfig(SuperHistoryHeadView.TypeConfig.MOBILETASK, title, startTime, issuer, endTime);

            // Outside the mixed path this is the first point where mDetailJson gets a value, so
            // the detail button sends empty strings until then.
            if (!mIsFromMixed) {
                mDetailJson = response.optJSONObject("content");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 弹出请求详情失败弹框 */
    private void showGetNetworkFailedAlert() {
        String message = getString(ralrano.core.R.string.super_history_get_mobiletask_failed);

        // The positive button repeats the request with the wait dialog, so this alert can recur
        // until a request succeeds; the negative button closes the screen with the same animation
        // as the back button.
        AlertHelper.show2BAlert(this, message, new MPSAlertInterface.PositiveClickListener() {
                    @Override
                    public void onPositiveClick(Dialog dialog) {
                        dialog.dismiss();
                        getNetworkDatas(true);
                    }
                }, ralrano.core.R.string.act_notice_getcomment_again,
                new MPSAlertInterface.NegativeClickListener() {
                    @Override
                    public void onNegativeClick(Dialog dialog) {
                        dialog.dismiss();
                        SuperRecordMobileTaskPager.this.finish();
                        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
                    }
                }, ralrano.core.R.string.dialog_btn_cancel,
                ralrano.core.R.string.dialog_general_title);
    }

    @Override
    public void onClick(View view) {
        // Clicks that GKUtils.isFastDoubleClick flags are dropped, so a quick double tap cannot
        // finish or export twice.
        if (GKUtils.isFastDoubleClick()) return;

        if (view == mBackBtn) {
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        } else if (view == mExportBtn) {
            // exportReport is inherited and receives the detail id read from the Intent.
            exportReport(mDetailId);
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes directly without calling super, and plays the same closing animation as the
        // back button.
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    @Override
    public void initHttpRequestHelper() {
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Cancelling the wait dialog also cancels the pending request through mRequestHelper.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
    }

    @Override
    public String getDetailId() {
        return mDetailId;
    }

    @Override
    public boolean isExpired() {
        // Status 3 is the only expired value; a missing extra gives -1 and counts as not expired.
        return mDetailStatus == 3;
    }

    @Override
    public void finishCountCallback(int count) {
        // Count hooks from SuperHistoryBaseActivity; each formats its label with the given number
        // and replaces the zero set in initViews. The label removed in initViews can still be
        // updated, but it is no longer in the layout.
        mTabFinished.setText(getString(ralrano.core.R.string.super_history_tab_finish, count));
    }

    @Override
    public void unFinishCountCallback(int count) {
        mTabUnFinish.setText(getString(ralrano.core.R.string.super_history_tab_unfinish, count));
    }

    @Override
    public void unFetchCountCallback(int count) {
        mTabUnFetch.setText(getString(ralrano.core.R.string.super_history_tab_unfetch, count));
    }

    @Override
    public void expireCountCallback(int count) {
        mTabExpired.setText(getString(ralrano.core.R.string.super_history_tab_expire, count));
    }
}
