/*
 * Loads one light-app task record from the server and fills a head view and three learner tabs.
 * onCreate reads the intent extras, builds the views and tabs, then requests the task. The reply
 * sets the head text and, unless the page was opened from a mixed task, keeps the content object
 * used by the head view's detail button. Each tab is a SuperHistoryTabFragment with the LIGHTAPP
 * model and one feature, and the count callbacks rewrite the tab labels. Failed requests show a
 * retry dialog, except 401 and 403, which go to the token-expired flow.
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
import com.ralrano.utils.LogicUtils;

import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.SlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * <b>功能描述：</b>轻应用详情历史页
 * <p>
 * Record page of one published light app: a head view with name, start, creator and expiry, and
 * the learner-state tabs has-read, unread (or expired once the task has ended) and unfetched.
 * The light-app tabs use the same states as the notice tabs, so the notice page layout is reused.
 */
public class SuperRecordHtmlPager extends SuperHistoryBaseActivity implements View.OnClickListener {
    /**
     * Used as the request tag, so cancelRequest on dialog cancel only affects this screen's
     * requests.
     */
    public static final String TAG = SuperRecordHtmlPager.class.getSimpleName();

    private ImageView mBackBtn;
    private TextView mExportBtn;
    private SuperHistoryHeadView mHeadView;
    private LinearLayout mTabContainer;
    private TextView mTabHasRead;
    private TextView mTabUnFetch;
    private TextView mTabUnRead;
    private TextView mTabExpired;
    private SlidingTabStrip mSlidingTabStrip;
    private ViewPager mViewPager;

    /**
     * Pages in order: has-read, then unread or expired, then unfetched. The list is built once in
     * initViews.
     */
    private List<Fragment> mTabs = new ArrayList<>();
    private FragmentPagerAdapter mAdapter;

    /**
     * Task id used in the request URL, returned by getDetailId and passed to exportReport.
     */
    private String mDetailId;
    /**
     * Raw status from the intent; isExpired checks it only for the value 3.
     */
    private int mDetailStatus;
    /**
     * True when the page shows a child of a mixed task. It switches the request flags, the title
     * source and the detail button.
     */
    private boolean mIsFromMixed;
    private String mMixedTitle;
    /** The light app's "content" object (name, url, material_id, share_able, id). */
    private JSONObject mDetailJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_super_history_notice_pager);

        // Creates mRequestHelper and mDialog, which getNetworkDatas uses, so it must run before
        // the request.
        initHttpRequestHelper();

        mDetailId = getIntent().getStringExtra("detail_id");
        // A missing extra gives -1, which counts as not expired.
        mDetailStatus = getIntent().getIntExtra("detail_status", -1);
        mIsFromMixed = getIntent().getBooleanExtra("from_mixed", false);
        // From a mixed task only the child's title is passed; the detail id is the parent's.
        if (mIsFromMixed) {
            mMixedTitle = getIntent().getStringExtra("mixed_item_title");
        }

        // Must follow the extras, because building the tabs reads mDetailStatus through isExpired.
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
                // Nothing to show until the reply has brought the light app's content.
                if (mDetailJson == null) {
                    return;
                }
                Intent intent = new Intent(SuperRecordHtmlPager.this, SuperRecordHtmlDetailPager.class);
                intent.putExtra("html_address", mDetailJson.optString("url"));
                intent.putExtra("html_title", mDetailJson.optString("name"));
                intent.putExtra("html_material", mDetailJson.optString("material_id"));
                intent.putExtra("html_shareable", isShareable(mDetailJson));
                intent.putExtra("html_share_report_id", mDetailJson.optString("id"));
                startActivity(intent);
                overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            }
        });
        // A mixed child brings no content of its own, so there is no detail to open.
        if (mIsFromMixed) {
            mHeadView.setCheckBtnVisibility(View.GONE);
        }

        mTabContainer = (LinearLayout) findViewById(R.id.history_tabs_container);
        mTabHasRead = (TextView) findViewById(R.id.history_tab_hasread);
        mTabUnRead = (TextView) findViewById(R.id.history_tab_unread);
        mTabExpired = (TextView) findViewById(R.id.history_tab_expire);
        // All four labels are looked up here; one of unread and expired is removed below, once
        // isExpired is known.
        mTabUnFetch = (TextView) findViewById(R.id.history_tab_unfetch);

        // Labels start at zero and change only when a count callback arrives.
        mTabHasRead.setText(getString(ralrano.core.R.string.super_history_tab_hasread, 0));
        mTabUnRead.setText(getString(ralrano.core.R.string.super_history_tab_unread, 0));
        mTabExpired.setText(getString(ralrano.core.R.string.super_history_tab_expire, 0));
        mTabUnFetch.setText(getString(ralrano.core.R.string.super_history_tab_unfetch, 0));

        mSlidingTabStrip = (SlidingTabStrip) findViewById(R.id.history_tab_slidingtab);
        mViewPager = (ViewPager) findViewById(R.id.history_tab_viewpager);

        // All three pages stay alive so each fragment can report its count.
        mViewPager.setOffscreenPageLimit(3);
        mSlidingTabStrip.setSlidingBlockDrawable(getResources().getDrawable(R.drawable.v4_sliding_tab_cursor));
        mSlidingTabStrip.setViewPager(mViewPager);

        // Three pages against four labels; the second page is either expired or unread, and the
        // label that is not used is removed.
        for (int i = 0; i < 3; i++) {
            SuperHistoryTabFragment frg = new SuperHistoryTabFragment();
            Bundle bundle = new Bundle();
            // Every tab gets the LIGHTAPP model; only the feature differs by position.
            bundle.putInt(HistoryUtils.MODEL, HistoryUtils.Model.LIGHTAPP);

            if (i == 0) {
                bundle.putInt(HistoryUtils.FEATURE, HistoryUtils.Feature.HASREAD);
            } else if (i == 1) {
                // For example, with detail_status 3 the unread label is removed and the middle
                // page lists expired learners; any other status keeps the unread tab.
                if (isExpired()) {
                    mTabContainer.removeView(mTabUnRead);
                    bundle.putInt(HistoryUtils.FEATURE, HistoryUtils.Feature.EXPIRE);
                } else {
                    mTabContainer.removeView(mTabExpired);
                    bundle.putInt(HistoryUtils.FEATURE, HistoryUtils.Feature.UNREAD);
                }
            } else if (i == 2) {
                bundle.putInt(HistoryUtils.FEATURE, HistoryUtils.Feature.UNFETCH);
            }

            frg.setArguments(bundle);
            mTabs.add(frg);
        }

        // Serves the prebuilt fragments from mTabs by position, so the page count is always 3.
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
     * share_able is published as 1/0 but may come back as a boolean, so both forms are accepted.
     */
    private boolean isShareable(JSONObject content) {
        // For example, {"share_able": 1} and {"share_able": true} both give true, while a missing
        // key or 0 gives false.
        return content.optBoolean("share_able", false) || content.optInt("share_able", 0) == 1;
    }

    /**
     * 初始化数据
     *
     * @param showDialog 是否显示菊花
     */
    private void getNetworkDatas(final boolean showDialog) {
        // A dialog still open from an earlier call is closed first, so at most one wait dialog is
        // up.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if (showDialog) {
            mDialog.show();
        }

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The dialog closes before the reply is handled, whatever the outcome.
                mDialog.dismiss();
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
                // An error with no HTTP response, such as a timeout, gets the retry alert.
                if (error != null && error.networkResponse != null) {
                    int errCode = error.networkResponse.statusCode;
                    // Authorization failures go to the token-expired flow only.
                    if (errCode == 401 || errCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(SuperRecordHtmlPager.this);
                        return;
                    }
                }
                showGetNetworkFailedAlert();
            }
        };

        // Same endpoint as the other record pages; the multi and is_plan flags switch between the
        // plain and the mixed source. The timeout is 180000 ms.
        if (!mIsFromMixed) {
            // Plain task: for id 42 the URL ends in "notification/task/new/42/?multi=0&is_plan=1".
            mRequestHelper.getJSONObject4Get(AppConfig.getHostV3() + "notification/task/new/"
                    + mDetailId + "/?multi=0&is_plan=1", 3 * 60 * 1000, true, success, error);
        } else {
            // Mixed child: the same id with multi=1&is_plan=0.
            mRequestHelper.getJSONObject4Get(AppConfig.getHostV3() + "notification/task/new/"
                    + mDetailId + "/?multi=1&is_plan=0", 3 * 60 * 1000, true, success, error);
        }
    }

    /**
     * 网络回调函数
     *
     * @param response 返回结果
     */
    private void handleNetworkResponse(JSONObject response) {
        try {
            // From a mixed task the passed child title is shown, not the parent's name.
            String title = mIsFromMixed ? mMixedTitle : response.optString("name");
            // Missing times reach getFormatDate as empty strings, since optString returns "" for
            // an absent key.
            String startTime = GKUtils.getFormatDate(this, response.optString("start_time"));
            String issuer = response.optString("creater");
            String endTime = GKUtils.getFormatDate(this, response.optString("expired_time"));

            mHeadView.setHeadViewConfig(SuperHistoryHeadView.TypeConfig.LIGHTAPP, title,
                    startTime, issuer, endTime);

            if (!mIsFromMixed) {
                // Stays null for a mixed child, which is why the detail button is hidden then and
                // doCheckDetail returns early.
                mDetailJson = response.optJSONObject("content");
            }
        } catch (Exception e) {
            // A failure while filling the head is only logged; the page keeps whatever was already
            // set.
            e.printStackTrace();
        }
    }

    private void showGetNetworkFailedAlert() {
        String message = getString(ralrano.core.R.string.super_history_get_html_failed);

        // Retry re-requests with the dialog shown; cancel leaves the page with the back animation.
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
                        SuperRecordHtmlPager.this.finish();
                        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
                    }
                }, ralrano.core.R.string.dialog_btn_cancel,
                ralrano.core.R.string.dialog_general_title);
    }

    @Override
    public void onClick(View view) {
        if (GKUtils.isFastDoubleClick()) return;

        if (view == mBackBtn) {
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        } else if (view == mExportBtn) {
            // Exports the record for the same task id the page was opened with.
            exportReport(mDetailId);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    @Override
    public void initHttpRequestHelper() {
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Cancelling the wait dialog aborts the in-flight request.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
    }

    @Override
    public String getDetailId() {
        // Returns the id taken from the intent, or null when the extra was absent.
        return mDetailId;
    }

    @Override
    public boolean isExpired() {
        // Status 3 means expired and decides whether the unread or the expired tab is shown.
        return mDetailStatus == 3;
    }

    @Override
    public void hasReadCountCallback(int count) {
        // Each callback only rewrites its own label. A callback for the removed label (unread or
        // expired) still sets text on a view that is no longer in the container.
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
