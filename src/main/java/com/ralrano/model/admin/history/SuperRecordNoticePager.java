/*
 * Shows the history of one notice: a header with title, start time, issuer and expiry, and three
 * swipeable SuperHistoryTabFragment pages tied to a SlidingTabStrip. onCreate reads the detail id,
 * status and mixed-list flag from the launching Intent, builds the views, then sends one GET
 * request for the detail. The response fills the header, and outside the mixed path it also
 * supplies the content JSON whose "content_txt" the header's detail button forwards to
 * SuperActivityRecordNoticeDetail. The status decides whether the unread or the expired tab stays.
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
 * <b>功能描述：</b>公告详情历史页
 */
public class SuperRecordNoticePager extends SuperHistoryBaseActivity implements View.OnClickListener {
    /**
     * Passed to AppConfig.getRequestHelper in initHttpRequestHelper, so the request helper is
     * obtained under this screen's name.
     */
    public static final String TAG = SuperRecordNoticePager.class.getSimpleName();

    private ImageView mBackBtn;
    private TextView mExportBtn;
    private SuperHistoryHeadView mHeadView;
    private LinearLayout mTabContainer;
    /**
     * Four label views exist in the layout, but initViews removes either mTabUnRead or
     * mTabExpired, leaving three labels for the three pages.
     */
    private TextView mTabHasRead;
    private TextView mTabUnFetch;
    private TextView mTabUnRead;
    private TextView mTabExpired;
    private SlidingTabStrip mSlidingTabStrip;
    private ViewPager mViewPager;

    /**
     * Filled once in initViews; the anonymous adapter reads its size and items straight from this
     * list.
     */
    private List<Fragment> mTabs = new ArrayList<>();
    private FragmentPagerAdapter mAdapter;

    private String mDetailId;
    /**
     * Read from the Intent with default -1; only the value 3 makes isExpired return true.
     */
    private int mDetailStatus;
    /**
     * Notice content used by the detail button: taken from the mixed item's "content" in onCreate,
     * or from the response's "content" when not from a mixed list; stays null if neither supplies
     * it.
     */
    private JSONObject mDetailJson;
    /**
     * Decides where the title and content come from and which query flags the request sends.
     */
    private boolean mIsFromMixed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_super_history_notice_pager);

        // Must run before getNetworkDatas, which uses the mDialog and mRequestHelper created here.
        initHttpRequestHelper();

        mDetailId = getIntent().getStringExtra("detail_id");
        mDetailStatus = getIntent().getIntExtra("detail_status", -1);
        mIsFromMixed = getIntent().getBooleanExtra("from_mixed", false);

        // From a mixed list the content comes with the Intent; JSON that fails to parse leaves
        // mDetailJson null so the screen still opens.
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

        // The extras are read before this call because initViews calls isExpired, which reads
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
                Intent intent = new Intent(SuperRecordNoticePager.this, SuperActivityRecordNoticeDetail.class);
                // Only the "content_txt" string is sent, or an empty string while mDetailJson is
                // still null.
                intent.putExtra("notice_detail_json", mDetailJson == null ? "" : mDetailJson.optString("content_txt"));
                startActivity(intent);
                overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            }
        });

        mTabContainer = (LinearLayout) findViewById(R.id.history_tabs_container);
        mTabHasRead = (TextView) findViewById(R.id.history_tab_hasread);
        mTabUnRead = (TextView) findViewById(R.id.history_tab_unread);
        mTabExpired = (TextView) findViewById(R.id.history_tab_expire);
        mTabUnFetch = (TextView) findViewById(R.id.history_tab_unfetch);

        // Zero is a placeholder until a count hook supplies the real number.
        mTabHasRead.setText(getString(ralrano.core.R.string.super_history_tab_hasread, 0));
        mTabUnRead.setText(getString(ralrano.core.R.string.super_history_tab_unread, 0));
        mTabExpired.setText(getString(ralrano.core.R.string.super_history_tab_expire, 0));
        mTabUnFetch.setText(getString(ralrano.core.R.string.super_history_tab_unfetch, 0));

        mSlidingTabStrip = (SlidingTabStrip) findViewById(R.id.history_tab_slidingtab);
        mViewPager = (ViewPager) findViewById(R.id.history_tab_viewpager);

        // A limit of 3 with three pages keeps every page attached once it has been created.
        mViewPager.setOffscreenPageLimit(3);
        mSlidingTabStrip.setSlidingBlockDrawable(getResources().getDrawable(R.drawable.v4_sliding_tab_cursor));
        mSlidingTabStrip.setViewPager(mViewPager);

        // Builds three pages, all with model 2. Example: detail_status 3 removes the unread label
        // and gives page 1 feature 1; any other status removes the expired label and gives feature
        // 7. Page 0 gets feature 6 and page 2 feature 3 in every case.
        for (int i = 0; i < 3; i++) {
            SuperHistoryTabFragment frg = new SuperHistoryTabFragment();
            Bundle bundle = new Bundle();

            bundle.putInt("model", 2);

            if (i == 0) {
                bundle.putInt("feature", 6);
            } else if (i == 1) {
                if (isExpired()) {
                    mTabContainer.removeView(mTabUnRead);
                    bundle.putInt("feature", 1);
                } else {
                    mTabContainer.removeView(mTabExpired);
                    bundle.putInt("feature", 7);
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
        // Each dialog call is guarded by a null check; an open dialog is closed first so a retry
        // starts fresh, then shown again only when showDialog is true.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if (showDialog && mDialog != null) {
            mDialog.show();
        }

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (mDialog != null) mDialog.dismiss();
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
                if (mDialog != null) mDialog.dismiss();
                // Only a 401 or 403 that carries an HTTP response shows the token-expired alert
                // and returns without the retry prompt; all other failures, including errors
                // without networkResponse, reach the retry alert.
                if (error != null && error.networkResponse != null) {
                    int errCode = error.networkResponse.statusCode;
                    if (errCode == 401 || errCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(SuperRecordNoticePager.this);
                        return;
                    }
                }

                showGetNetworkFailedAlert();
            }
        };

        // Both branches call the same endpoint and differ only in the query flags: multi=0 and
        // is_plan=1 normally, multi=1 and is_plan=0 from a mixed list. The timeout argument is 3 *
        // 60 * 1000 = 180000.
        if (!mIsFromMixed) {
            mRequestHelper.getJSONObject4Get(AppConfig.getHostV3() + "notification/task/new/"
                            + mDetailId + "/?multi=0&is_plan=1", 3 * 60 * 1000,
                    true, success, error);
        } else {
            mRequestHelper.getJSONObject4Get(AppConfig.getHostV3() + "notification/task/new/"
                            + mDetailId + "/?multi=1&is_plan=0", 3 * 60 * 1000,
                    true, success, error);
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
            // issuer come from the response in both cases; an exception thrown in this block is
            // printed and the header keeps its previous state.
            if (mIsFromMixed) {
                title = mDetailJson.optString("name");
            } else {
                title = response.optString("name");
            }
            String startTime = GKUtils.getFormatDate(this, response.optString("start_time"));
            String issuer = response.optString("creater");
            String endTime = GKUtils.getFormatDate(this, response.optString("expired_time"));

            mHeadView.setHeadViewConfig(SuperHistoryHeadView.TypeConfig.NOTICE, title,
                    startTime, issuer, endTime);

            // Outside the mixed path this is the first point where mDetailJson gets a value, so
            // the detail button sends an empty string until then.
            if (!mIsFromMixed) {
                mDetailJson = response.optJSONObject("content");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a two-button alert after a failed request: retrying calls getNetworkDatas(true) again,
     * so the alert can recur until a request succeeds, and cancelling closes the screen with the
     * back-button animation.
     */
    private void showGetNetworkFailedAlert() {
        String message = getString(ralrano.core.R.string.super_history_get_notice_failed);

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
                        SuperRecordNoticePager.this.finish();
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
        // super.onBackPressed runs first, then finish is called and the same closing animation as
        // the back button is played.
        super.onBackPressed();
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
    public void hasReadCountCallback(int count) {
        // Count hooks from SuperHistoryBaseActivity; each formats its label with the given number,
        // replacing the zero set in initViews, even for the label that initViews removed from the
        // layout.
        mTabHasRead.setText(getString(ralrano.core.R.string.super_history_tab_hasread, count));
    }

    @Override
    public void unReadCountCallback(int count) {
        mTabUnRead.setText(getString(ralrano.core.R.string.super_history_tab_unread, count));
    }

    @Override
    public void expireCountCallback(int count) {
        mTabExpired.setText(getString(ralrano.core.R.string.super_history_tab_expire, count));
    }

    @Override
    public void unFetchCountCallback(int count) {
        mTabUnFetch.setText(getString(ralrano.core.R.string.super_history_tab_unfetch, count));
    }
}
