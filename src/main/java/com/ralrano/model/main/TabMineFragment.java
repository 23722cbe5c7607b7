/*
 * Runs the "mine" tab: a header with the user's avatar, name, point score and count, a point
 * ranking list, and entry points to settings, profile, admin or mobile-task pages, a rules dialog
 * and customer-service chat. The root view is inflated once in onCreate and handed back by every
 * onCreateView. Every onResume after the first calls getUserScoreInfo, whose success handler then
 * calls getGeiRankDatas. That handler refills mGeiRankList, the list the adapter wraps, with
 * either the nearby entries or the top entries, depending on mIsShowAll. The footer row switches
 * between those two views, and the static listeners proxy delivers avatar changes to
 * setUserHeader.
 */
package com.ralrano.model.main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnHeadChangeListener;
import com.ralrano.model.admin.main.MPSSuperPager;
import com.ralrano.model.mobiletask.MPSMobileTaskPager;
import com.ralrano.model.settings.MPSSettingPager;
import com.ralrano.model.settings.MPSUserSettingPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.meiqia.meiqiasdk.util.MQIntentBuilder;

import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSCustom1BDialog;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.RoundedImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabMineFragment extends Fragment implements View.OnClickListener, OnHeadChangeListener {

    public final static String TAG = TabMineFragment.class.getSimpleName();
    /**
     * Static, so one proxy is shared by every instance of this fragment. Each instance adds itself
     * in onCreate, and onDestroy clears the whole proxy, not just this instance.
     */
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnHeadChangeListener.class);
    private ImageView            mFootIcon;
    private TextView             mFootName;
    private TextView             mGEIScore;
    private TextView             mGeiConut;
    private TextView             mName;
    private ImageView            mSettingIcon;
    private LinearLayout         mLenovoEmailLayout;
    private LinearLayout         mCustomLayout;
    private LinearLayout         mFootClickLayout;
    private RoundedImageView     mHeadIcon;
    private RelativeLayout       mGoAdmin;
    private RelativeLayout       mUserLayout;
    private ListView             mRankList;
    private TextView             mIcon;
    private View                 mHeadView;
    private MPSWaitDialog        mDialog;
    private RelativeLayout       mRootLayout;
    private JSONArray            mRankArray;
    private JSONArray            mRank30;
    private ImageView            mScoreDetail;
    private VolleyRequestHelper  mRequestHelper;
    private MineGeiRankAdapter   mRankAdapter;
    /**
     * The same list object is wrapped by every adapter created here, so clearing and refilling it
     * and then notifying the adapter is enough to redraw the rows.
     */
    private List<JSONObject>     mGeiRankList = new ArrayList<JSONObject>();
    /**
     * Selects which ranking is shown: the top entries when true, the nearby entries when false.
     * The adapter also reads this flag to decide whether rank icons appear.
     */
    private boolean              mIsShowAll   = false;
    /**
     * False until the first onResume, which only sets it. From then on each resume reloads the
     * score and the ranking.
     */
    private boolean              mIsRefresh   = false;
    /**
     * Both flags come from Preferences in initData. Either one shows the admin entry, and mIsAdmin
     * is checked first when choosing which page to open.
     */
    boolean                      mIsAdmin;
    boolean                      mIsMobileTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listeners.addListener(this);
        // Inflated with no parent and only once per instance, so the views and their state survive
        // when the fragment's view is recreated.
        mRootLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.tab_mine_content_pager, null);
        initData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A View can have only one parent. When the cached root is still attached to the previous
        // container, it is detached first so the framework can add it again without an exception.
        ViewGroup p = (ViewGroup) mRootLayout.getParent();
        if (p != null)
            p.removeView(mRootLayout);
        return mRootLayout;
    }

    protected void initData() {
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // The wait dialog is cancelable, and cancelling it calls cancelRequest on the helper to
        // drop pending requests. Only getScoreRulesInfo shows this dialog.
        mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {

            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
        mRankList = (ListView) mRootLayout.findViewById(R.id.gei_lv);
        mHeadView = LayoutInflater.from(getActivity()).inflate(R.layout.tab_mine_content_head, null);
        mHeadIcon = (RoundedImageView) mHeadView.findViewById(R.id.tab_mine_icon_headIcon);
        mIcon = (TextView) mHeadView.findViewById(R.id.tab_mine_icon_tv);
        mName = (TextView) mHeadView.findViewById(R.id.tab_mine_username);
        mGEIScore = (TextView) mHeadView.findViewById(R.id.tab_mine_gei_score);
        mGeiConut = (TextView) mHeadView.findViewById(R.id.tab_mine_gei_conut);
        mUserLayout = (RelativeLayout) mHeadView.findViewById(R.id.tab_mine_user_layout);
        mFootClickLayout = (LinearLayout) mHeadView.findViewById(R.id.gei_rank_bottom_layout);
        mFootName = (TextView) mHeadView.findViewById(R.id.tv_bottom_name);
        mFootIcon = (ImageView) mHeadView.findViewById(R.id.type_bottom_icon);
        mScoreDetail = (ImageView) mHeadView.findViewById(R.id.score_detail_tv);
        mFootName.setText(R.string.gei_user_rank_show_30);
        mFootClickLayout.setOnClickListener(this);
        mUserLayout.setOnClickListener(this);
        mScoreDetail.setOnClickListener(this);
        // Older ListView versions require the header to be added before setAdapter, which happens
        // below. The header does not shift the adapter's own positions in getView.
        mRankList.addHeaderView(mHeadView);
        setUserHeader(Preferences.getString("icon", ""));
        mName.setText(AppConfig.getShowName());
        mSettingIcon = (ImageView) mRootLayout.findViewById(R.id.tab_mine_setting);
        mCustomLayout = (LinearLayout) mRootLayout.findViewById(R.id.go_to_customer);
        mSettingIcon.setOnClickListener(this);
        mCustomLayout.setOnClickListener(this);
        // The customer-service entry is visible unless the app package equals one of the eleven
        // listed package constants, in which case it is removed.
        if (!AppConfig.getPackage().equals(AppConfig.PORTQHD_PACKAGE) && !AppConfig.getPackage().equals(AppConfig.ITVALUE_PACKAGE)
                && !AppConfig.getPackage().equals(AppConfig.VW_PACKAGE) && !AppConfig.getPackage().equals(AppConfig.GJN_PACKAGE)
                && !AppConfig.getPackage().equals(AppConfig.XTE_PACKAGE) && !AppConfig.getPackage().equals(AppConfig.EDUQX_PACKAGE)
                && !AppConfig.getPackage().equals(AppConfig.YYZC_PACKAGE) && !AppConfig.getPackage().equals(AppConfig.SZDS_PACKAGE)
                && !AppConfig.getPackage().equals(AppConfig.LEVOKE_PACKAGE) && !AppConfig.getPackage().equals(AppConfig.ZJ_PACKAGE)
                && !AppConfig.getPackage().equals(AppConfig.RYBBABY_PACKAGE)) {
            mCustomLayout.setVisibility(View.VISIBLE);
        } else {
            mCustomLayout.setVisibility(View.GONE);
        }
        mLenovoEmailLayout = (LinearLayout) mRootLayout.findViewById(R.id.email_layout);
        // Only this package turns the email row on. For every other package it keeps whatever
        // visibility the layout gives it.
        if (AppConfig.getPackage().equals(AppConfig.LENOVO_LOS_PACKAGE)) {
            mLenovoEmailLayout.setVisibility(View.VISIBLE);
        }
        //初始状态不显示“显示30”
        mFootClickLayout.setVisibility(View.GONE);
        // Placeholder item: its user_name is empty, so the adapter draws the empty-state view
        // until ranking data arrives.
        mGeiRankList.add(new JSONObject());
        mRankAdapter = new MineGeiRankAdapter(getActivity(), mGeiRankList);
        mRankList.setAdapter(mRankAdapter);
        mGoAdmin = (RelativeLayout) mRootLayout.findViewById(R.id.tab_mine_toadmin);
        mIsAdmin = Preferences.getBoolean("admin_permisson", false);
        mIsMobileTask = Preferences.getBoolean("can_plan", false);
        // Hidden only when neither preference flag is set.
        if (mIsAdmin || mIsMobileTask) {
            mGoAdmin.setVisibility(View.VISIBLE);
        } else {
            mGoAdmin.setVisibility(View.GONE);
        }

        mGoAdmin.setOnClickListener(this);
    }

    /**
     * A non-empty URL shows the rounded image view and loads the remote picture, using the default
     * icon for the loading, empty and error cases. An empty URL switches to the text view, which
     * GeneralTools fills from the display name.
     */
    public void setUserHeader(String headUrl) {
        if (!GeneralTools.isEmpty(headUrl)) {
            mHeadIcon.setVisibility(View.VISIBLE);
            mIcon.setVisibility(View.GONE);
            MPSImageLoader.showHttpImage(headUrl, mHeadIcon, R.drawable.user_default_icon, R.drawable.user_default_icon, R.drawable.user_default_icon);
        } else {
            mHeadIcon.setVisibility(View.GONE);
            mIcon.setVisibility(View.VISIBLE);
            GeneralTools.showDefaultHeader(mIcon, AppConfig.getShowName(), true);
        }
    }

    /**
     * 获取用户的积分情况
     */
    public void getUserScoreInfo() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // A null response changes nothing. Any parse failure is only printed, and then the
                // ranking is not requested.
                if (response != null) {
                    try {
                        //展示总的积分数
                        double score = response.getDouble("score");
                        DecimalFormat df = new DecimalFormat("0.00");
                        mGEIScore.setText(getString(R.string.goldfish_mine_gei_score, df.format(score)));

                        //展示总数
                        mGeiConut.setText(getString(R.string.goldfish_mine_gei_count) + response.optInt("total_count"));

                        // Chained here, so the ranking reloads only after the score response has
                        // parsed.
                        getGeiRankDatas();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Only 401 and 403 responses show the token-expired alert. Other failures leave
                // the score text as it was.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }

            }
        };

        String url = AppConfig.getHost() + "statistic/points/";
        // 3 * 60 * 1000 evaluates to 180000 and is passed to the helper together with the true
        // flag.
        mRequestHelper.getJSONObject4Get(url, 3 * 60 * 1000, true, success, error);

    }

    /*
     * 获取积分排行榜
     */
    private void getGeiRankDatas() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    try {
                        // around_me feeds the collapsed view and rank_detail feeds the expanded
                        // one. Both are kept in fields so the footer can switch views without
                        // another request.
                        mRankArray = response.optJSONArray("around_me");
                        mRank30 = response.optJSONArray("rank_detail");
                        // When around_me is missing or empty, the current rows, adapter and footer
                        // visibility are left unchanged.
                        if (mRankArray != null && mRankArray.length() > 0) {
                            mGeiRankList.clear();
                            if (mIsShowAll) {
                                // The expanded view is capped at 30 rows. For example, 45 entries
                                // give 30 rows.
                                for (int i = 0; i < mRank30.length(); i++) {
                                    if (i < 30) {
                                        mGeiRankList.add(mRank30.getJSONObject(i));
                                    }
                                }
                            } else {
                                // The collapsed view is capped at 5 rows. For example, 8 nearby
                                // entries give the first 5.
                                for (int i = 0; i < mRankArray.length(); i++) {
                                    if (i < 5) {
                                        mGeiRankList.add(mRankArray.getJSONObject(i));
                                    }
                                }
                            }
                            // A fresh adapter is built over the same list, which also resets the
                            // ListView onto the new rows.
                            mRankAdapter = new MineGeiRankAdapter(getActivity(), mGeiRankList);
                            mRankList.setAdapter(mRankAdapter);
                            // The footer toggle appears only once a non-empty nearby list has
                            // loaded, so both switch methods can rely on the arrays being set.
                            mFootClickLayout.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {

                    }
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };
        String url = AppConfig.getHost() + "statistic/points/list/";
        mRequestHelper.getJSONObject4Get(url, 3 * 60 * 1000, true, success, error);
    }

    /*
     * 显示全部的积分前30名
     */
    private void showAllGeiRank() {
        // Any JSON exception while copying is swallowed, and the list may then be left partly
        // filled.
        try {
            // Before any ranking has loaded nothing happens, and mIsShowAll stays false.
            if (mRank30 != null) {
                mIsShowAll = true;
                mGeiRankList.clear();
                // Copies every rank_detail entry in order.
                for (int i = 0; i < mRank30.length(); i++) {
                    mGeiRankList.add(mRank30.getJSONObject(i));
                }
                // notifyDataSetChanged redraws the rows. Because mIsShowAll is now true, the rows
                // draw their rank icons, and the footer flips to its collapse arrow and label.
                mRankAdapter.notifyDataSetChanged();
                mFootIcon.setImageResource(R.drawable.ic_v4_arrow_up_white);
                mFootName.setText(ralrano.core.R.string.gei_user_rank_show_less);
            }
        } catch (Exception e) {

        }

    }

    /*
     * 只显示身边的人的积分
     */
    private void showLessGeiRank() {
        try {
            // mRankArray is read without a null check. This is reachable only through the footer,
            // which appears after getGeiRankDatas has stored a non-empty nearby array.
            mIsShowAll = false;
            mGeiRankList.clear();
            for (int i = 0; i < mRankArray.length(); i++) {
                if (i < 5) {
                    mGeiRankList.add(mRankArray.getJSONObject(i));
                }
            }
            mRankAdapter.notifyDataSetChanged();
            // Scrolls back to the top after the list shrinks to at most 5 rows.
            mRankList.setSelection(0);
            mFootIcon.setImageResource(R.drawable.ic_v4_arrow_down_white);
            mFootName.setText(R.string.gei_user_rank_show_30);
        } catch (Exception e) {

        }
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat taps are ignored, so a page cannot open twice.
        if (!GKUtils.isFastDoubleClick()) {
            if (v == mGoAdmin) {// 进入管理
                // When both flags are set the admin page wins, and the mobile-task page opens only
                // for users without admin permission.
                if (mIsAdmin) {
                    Intent intent = new Intent(getActivity(), MPSSuperPager.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);

                } else if (mIsMobileTask) {
                    Intent intent = new Intent(getActivity(), MPSMobileTaskPager.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
                }

            } else if (v == mFootClickLayout) {
                //点击展开渔币30名或者合并
                if (mIsShowAll) {
                    showLessGeiRank();
                } else {
                    showAllGeiRank();
                }

            } else if (v == mUserLayout) {
                //进入个人资料页面
                Intent intent = new Intent(getActivity(), MPSUserSettingPager.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            } else if (v == mSettingIcon) {
                Intent intent = new Intent(getActivity(), MPSSettingPager.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            } else if (v == mScoreDetail) {// 您的渔币

                getScoreRulesInfo();
            } else if (v == mCustomLayout) {//联系客服
                //去到"在线客服"页面
                HashMap<String, String> clientInfo = new HashMap<String, String>();
                // These entries are passed as client info to the chat screen built by
                // MQIntentBuilder. Missing preferences are sent as empty strings.
                clientInfo.put("name", AppConfig.getShowName());
                clientInfo.put("avatar", Preferences.getString("icon", ""));
                clientInfo.put("tel", Preferences.getString("phone", ""));
                clientInfo.put("账号", Preferences.getString("username", ""));
                PackageManager manager;
                PackageInfo info = null;
                // Adds the app name and version, for example "Name V2.1", under the "来自" key. If
                // the package lookup fails, that key is simply left out.
                try {
                    manager = getActivity().getPackageManager();
                    info = manager.getPackageInfo(getActivity().getPackageName(), 0);
                    String version = info.versionName;
                    clientInfo.put("来自", getString(R.string.app_name) + " V" + version);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // The chat session is keyed by the stored "u_id" preference.
                Intent intent = new MQIntentBuilder(getActivity()).setCustomizedId(Preferences.getString("u_id", "")).setClientInfo(clientInfo).build();
                startActivity(intent);
            }
        }
    }

    /*
     * 获取积分规则
     */
    public void getScoreRulesInfo() {
        // Dismissing before showing leaves a single visible wait dialog even when the rules are
        // requested again while it is still up.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog.show();
        }
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // The wait dialog is closed on the success path and on the error path alike.
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                try {
                    if (response != null) {
                        showWhatGei(response);
                    } else {
                        // A null body shows the generic failure toast instead of opening the
                        // dialog.
                        Toast.makeText(getActivity(), ralrano.core.R.string.common_get_data_failed, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                // Every error shows the failure toast. 401 and 403 additionally show the
                // token-expired alert.
                Toast.makeText(getActivity(), ralrano.core.R.string.common_get_data_failed, Toast.LENGTH_SHORT).show();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };
        String url = AppConfig.getHost() + "statistic/points/rules/";
        mRequestHelper.getJSONObject4Get(url, 3 * 60 * 1000, true, success, error);
    }

    protected void showWhatGei(JSONObject json) {
        // Fills four format strings from the rules JSON. Part 1 takes element 0 of eight
        // per-action arrays. Parts 2, 3 and 4 take elements 3, 2 and 1 of the same six per-module
        // arrays. An array shorter than the index used throws JSONException, which shows the error
        // toast instead of the dialog.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.what_tei_dialog, null);
        TextView content = (TextView) view.findViewById(R.id.content);
        SpannableStringBuilder style = new SpannableStringBuilder();
        try {
            String part1;
            String part2;
            String part3;
            String part4;

            part1 = getString(ralrano.core.R.string.score_detail_rules_1, json.optJSONArray("rewardpointsinitvalue").getString(0), json.optJSONArray("activityrecord").getString(0), json.optJSONArray("commenttonews").getString(0),
                    json.optJSONArray("praisetonews").getString(0), json.optJSONArray("usersharenews").getString(0), json.optJSONArray("plane").getString(0), json.optJSONArray("planediscuss").getString(0),
                    json.optJSONArray("praisetoplanediscussion").getString(0));

            part2 = getString(ralrano.core.R.string.score_detail_rules_2, json.optJSONArray("course").getString(3), json.optJSONArray("newexam").getString(3), json.optJSONArray("notice").getString(3),
                    json.optJSONArray("survey").getString(3), json.optJSONArray("mobiletask").getString(3), json.optJSONArray("lightapp").getString(3));
            part3 = getString(ralrano.core.R.string.score_detail_rules_3, json.optJSONArray("course").getString(2), json.optJSONArray("newexam").getString(2), json.optJSONArray("notice").getString(2),
                    json.optJSONArray("survey").getString(2), json.optJSONArray("mobiletask").getString(2), json.optJSONArray("lightapp").getString(2));
            part4 = getString(ralrano.core.R.string.score_detail_rules_4, json.optJSONArray("course").getString(1), json.optJSONArray("newexam").getString(1), json.optJSONArray("notice").getString(1),
                    json.optJSONArray("survey").getString(1), json.optJSONArray("mobiletask").getString(1), json.optJSONArray("lightapp").getString(1));
            style.append(part1).append(part2).append(part3).append(part4);
            // The first colon of part 1 ends the black span. For example, "Rules: ..." gives n =
            // 6, which covers "Rules:". With no colon, indexOf returns -1, so n is 0 and the span
            // is empty.
            int n = part1.indexOf(":") + 1;
            style.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")), 0, n, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            content.setText(style);

            // A one-button dialog wraps the inflated view, and its positive button simply
            // dismisses it.
            MPSCustom1BDialog.Builder builder = new MPSCustom1BDialog.Builder(getActivity());
            builder.setCustomView(view);
            builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_know, new MPSAlertInterface.PositiveClickListener() {

                @Override
                public void onPositiveClick(Dialog dialog) {
                    dialog.dismiss();
                }
            });
            builder.create().show();

        } catch (JSONException e) {
            Toast.makeText(getActivity(), "获取积分规则信息错误!", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

    }

    /**
     * Caches the child views of one rank row in the row's tag, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView     name;
        TextView     rankNum;
        TextView     score;
        ImageView    typeIcon;
        LinearLayout rankLayout;
    }

    /**
     * Passes 0 as the layout resource because getView inflates its own layouts.
     */
    public class MineGeiRankAdapter extends ArrayAdapter<JSONObject> {
        private Context mContext;

        public MineGeiRankAdapter(Context context, List<JSONObject> list) {
            super(context, 0, list);
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            JSONObject item = getItem(position);
            View view = null;
            // Rows without a user_name, such as the initial placeholder, get a newly inflated
            // empty-state view, and convertView is not used for them.
            if (TextUtils.isEmpty(item.optString("user_name"))) {
                view = LayoutInflater.from(mContext).inflate(R.layout.v4_gei_rank_empty_view, null);
            } else {
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.v4_gei_rank_item, null);
                    holder.name = (TextView) convertView.findViewById(R.id.tv_name);
                    holder.rankNum = (TextView) convertView.findViewById(R.id.tv_num);
                    holder.typeIcon = (ImageView) convertView.findViewById(R.id.type_icon);
                    holder.score = (TextView) convertView.findViewById(R.id.tv_score);
                    holder.rankLayout = (LinearLayout) convertView.findViewById(R.id.gei_rank_layout);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Rank icons appear only in the expanded view: three distinct icons for positions
                // 0, 1 and 2, and one shared icon for every later row.
                if (mIsShowAll) {
                    holder.typeIcon.setVisibility(View.VISIBLE);
                    if (position == 0) {
                        holder.typeIcon.setImageResource(R.drawable.ic_v4_gei_rank_1);
                    } else if (position == 1) {
                        holder.typeIcon.setImageResource(R.drawable.ic_v4_gei_rank_2);
                    } else if (position == 2) {
                        holder.typeIcon.setImageResource(R.drawable.ic_v4_gei_rank_3);
                    } else {
                        holder.typeIcon.setImageResource(R.drawable.ic_v4_gei_rank_4);
                    }
                } else {
                    holder.typeIcon.setVisibility(View.GONE);
                }

                holder.rankNum.setText(item.optString("rank"));
                String name = item.optString("user_name");
                //当前用户用红色突出显示
                if (AppConfig.getShowName().equals(name)) {
                    holder.name.setTextColor(Color.RED);
                    holder.rankNum.setTextColor(Color.RED);
                    holder.score.setTextColor(Color.RED);
                } else {
                    holder.name.setTextColor(Color.WHITE);
                    holder.rankNum.setTextColor(Color.WHITE);
                    holder.score.setTextColor(Color.WHITE);
                }
                holder.name.setText(name);
                try {
                    // Formats with two decimals plus the localized suffix, for example 7 shows as
                    // "7.00" followed by the suffix. A missing score is only printed, and the text
                    // view keeps its previous contents.
                    double score = item.getDouble("score");
                    DecimalFormat df = new DecimalFormat("0.00");
                    holder.score.setText(df.format(score) + getString(ralrano.core.R.string.gei_user_rank_score));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Even and odd positions alternate between two translucent gray backgrounds,
                // giving a striped list.
                if (position % 2 == 0) {
                    holder.rankLayout.setBackgroundColor(Color.parseColor("#4c595959"));
                } else {
                    holder.rankLayout.setBackgroundColor(Color.parseColor("#1a575757"));
                }

                view = convertView;
            }

            return view;
        }
    }

    @Override
    public void onResume() {
        // The first resume only arms the flag and sends no request. Each later resume reloads the
        // score, which then reloads the ranking.
        if (mIsRefresh) {
            getUserScoreInfo();
        } else {
            mIsRefresh = true;
        }
        super.onResume();

    }

    @Override
    public void onDestroy() {
        if (null != mDialog) {
            // Closes the wait dialog so it does not outlive the fragment.
            mDialog.dismiss();
        }
        // Removes every listener from the shared static proxy, not only this instance.
        listeners.removeAllListeners();
        super.onDestroy();
    }

    @Override
    public void onHeadChanged(String iconUrl) {
        // Called through the listeners proxy with the new avatar URL. An empty URL falls back to
        // the text avatar.
        setUserHeader(iconUrl);

    }

}
