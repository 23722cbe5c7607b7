/*
 * Builds the settings screen as a RelativeLayout that inflates its own layout, sends taps on its
 * clickable rows to a single onClick dispatcher, and reads stored preferences to set up the push
 * switch, the alarm switch, the version label and the user header. The head, theme, more and
 * about-us screens are opened through an OnMainComponentClickListener supplied by the host. Admin,
 * support chat, mail, alarm and logout are handled inside this view. The daily reminder time is
 * kept in preferences as minutes of the day and mirrored by two wheel pickers; confirming the
 * picker rewrites that value and re-arms a single RTC_WAKEUP broadcast alarm. Logout posts to the
 * server and then, on success or failure, clears user data and restarts at the login pager.
 */
package com.ralrano.views;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.AppManager;
import com.ralrano.model.admin.main.MPSSuperPager;
import com.ralrano.model.login.BaseLoginPager;
import com.ralrano.model.mobiletask.MPSMobileTaskPager;
import com.ralrano.receivers.AlarmsReceiver;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.LoginTools;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.wheelview.NumericWheelAdapter;
import com.ralrano.views.wheelview.WheelView;
import com.meiqia.meiqiasdk.util.MQIntentBuilder;

import ralrano.core.component.BadgeView;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.RoundedImageView;
import ralrano.core.component.UISwitchButton;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Must be created with an Activity context, because onClick casts mContext to Activity to apply
 * transition animations after starting the admin or mobile-task pager.
 */
public class SettingMainView extends RelativeLayout implements View.OnClickListener {

    private Context mContext;

    private final static String TAG = SettingMainView.class.getSimpleName();

    /**
     * Callbacks the host implements for the screens this view does not open itself; the support
     * chat, mail, alarm and logout entries are handled directly in onClick.
     */
    public interface OnMainComponentClickListener {
        public void onOpenHead();

        public void onOpenTheme();

        public void onOpenMore();

        public void onOpenAboutUs();

        public void onMenuClick();
    }

    /**
     * Null until setOnMainComponentClickListener is called; while it is null, onClick ignores
     * every tap, including the alarm picker and logout controls.
     */
    private OnMainComponentClickListener mListener;

    public void setOnMainComponentClickListener(OnMainComponentClickListener mListener) {
        this.mListener = mListener;
    }

    private ImageView mEditUser;

    private TextView mUsername;

    private RelativeLayout mThemeArea;

    private RelativeLayout mMoreArea;

    private RelativeLayout mAboutUsArea;

    private RelativeLayout mAlarmBtn;

    /**
     * Row with the id go_to_admin; tapping it opens the Meiqia customer-service chat, while the
     * admin and mobile-task pages are reached through mGoAdmin.
     */
    private RelativeLayout mCountom;

    /**
     * Panel holding the hour and minute wheels with their ok and cancel buttons; setAlarmLayout
     * toggles its visibility and mirrors the result in mIsAlarmShow.
     */
    private LinearLayout mAlarmLayout;

    private WheelView mWheelView_hour;

    private WheelView mWheelView_min;

    private RoundedImageView mHeadIcon;

    private TextView mHeadDefaultIcon;


    private BadgeView mBadgeView;

    private TextView mSetting_alarm_time;

    private TextView mLogoutBtn;

    private TextView mCount;

    private TextView mScore;

    private TextView mSetting_alarm_cancel;

    private TextView mSetting_alarm_ok;

    private TextView mVersionCode;

    private TextView mServiceHotline;

    private View mHotlineView;

    private UISwitchButton mAlarmSwitch;

    private UISwitchButton mPushSwitch;

    private RelativeLayout mVersonLayout;


    /** 是否显示闹钟设置窗口 **/
    private boolean mIsAlarmShow = false;

    /**
     * Display name cached in initViews before setUserHeader first runs, so the default avatar can
     * be drawn from it when no icon URL is stored.
     */
    private String mShowName;

    /**
     * Helper obtained with this class's TAG; both the score request and the logout post go through
     * it.
     */
    private VolleyRequestHelper mRequestHelper;

    /**
     * Cancelable wait dialog, shown only while the logout post is in flight.
     */
    private MPSWaitDialog mDialog;

    /**
     * Both flags are read once in initViews; they decide whether mGoAdmin is visible and, in
     * onClick, which pager it opens, with admin taking precedence when both are true.
     */
    boolean mIsAdmin;
    boolean mIsMobileTask;

    private ImageView mGoAdmin;

    public SettingMainView(Context context) {
        this(context, null);
    }


    public SettingMainView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other two constructors delegate here, so inflation and preference restore happen the
     * same way for instances created in code and from XML.
     */
    public SettingMainView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initViews(context);
    }


    /**
     * Runs once from the constructor. It inflates v4_setting_main with attachToRoot true, so the
     * returned view is this layout itself. It then looks up the children, applies package-specific
     * visibility, and restores switch and alarm state from preferences before installing the
     * switch listeners.
     */
    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.v4_setting_main, this, true);
        this.mContext = context;
        mBadgeView  = new BadgeView(context);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // When the user cancels the wait dialog, cancelRequest is called on the same helper that
        // sends the logout post.
        mDialog = new MPSWaitDialog(mContext, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });

        mAlarmLayout = (LinearLayout) view.findViewById(R.id.ll_alarmsetting_select_time);
        mWheelView_hour = (WheelView) view.findViewById(R.id.wv_alarmsetting_hour);
        mWheelView_min = (WheelView) view.findViewById(R.id.wv_alarmsetting_min);
        mSetting_alarm_cancel = (TextView) view.findViewById(R.id.setting_alarm_cancel);
        mSetting_alarm_ok = (TextView) view.findViewById(R.id.setting_alarm_ok);
        mSetting_alarm_time = (TextView) view.findViewById(R.id.setting_alarm_time);

        mVersonLayout = (RelativeLayout) view.findViewById(R.id.version_code_view);

        // 仅管理员或可做移动作业的用户显示入口
        mGoAdmin = (ImageView) view.findViewById(R.id.admin_switch);
        // Both keys default to false, so the entry stays hidden until a stored flag grants one of
        // the two roles.
        mIsAdmin = Preferences.getBoolean("admin_permisson",false);
        mIsMobileTask = Preferences.getBoolean("can_plan",false);
        if (mIsAdmin || mIsMobileTask) {
            mGoAdmin.setVisibility(VISIBLE);
        }else {
            mGoAdmin.setVisibility(GONE);
        }

        mEditUser = (ImageView) view.findViewById(R.id.user_edit);
        mHeadIcon = (RoundedImageView) view.findViewById(R.id.setting_usericon);
        mHeadDefaultIcon = (TextView) view.findViewById(R.id.setting_usericon_default);
        mUsername = (TextView) view.findViewById(R.id.setting_account);
        mCount = (TextView) view.findViewById(R.id.gei_count);
        mScore = (TextView) view.findViewById(R.id.tab_mine_gei_score);
        mVersionCode = (TextView) view.findViewById(R.id.version_code);
        mServiceHotline = (TextView) view.findViewById(R.id.service_hotline);
        // The underline makes the hotline text look like a link; the tap itself is handled in
        // onClick.
        mServiceHotline.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mServiceHotline.getPaint().setAntiAlias(true);//去除锯齿
        // Looked up on this view rather than on the inflated root, which is the same object here
        // because inflate attached the layout to this.
        mHotlineView = (View) findViewById(R.id.hotline_view);

        mThemeArea = (RelativeLayout) view.findViewById(R.id.setting_theme_layout);
        mMoreArea = (RelativeLayout) view.findViewById(R.id.setting_more_layout);
        mAboutUsArea = (RelativeLayout) view.findViewById(R.id.setting_aboutus_layout);
        mAlarmBtn = (RelativeLayout) view.findViewById(R.id.setting_alarm_btn);
        mCountom = (RelativeLayout) view.findViewById(R.id.go_to_admin);
        mLogoutBtn = (TextView) view.findViewById(R.id.setting_logout_btn);
        mPushSwitch = (UISwitchButton) view.findViewById(R.id.setting_push_switch);
        mAlarmSwitch = (UISwitchButton) view.findViewById(R.id.setting_alarm_switch);

        mAlarmBtn.setOnClickListener(this);
        mEditUser.setOnClickListener(this);
        mGoAdmin.setOnClickListener(this);
        mLogoutBtn.setOnClickListener(this);
        mThemeArea.setOnClickListener(this);
        mMoreArea.setOnClickListener(this);
        mAboutUsArea.setOnClickListener(this);
        mCountom.setOnClickListener(this);
        mSetting_alarm_ok.setOnClickListener(this);
        mSetting_alarm_cancel.setOnClickListener(this);
        mServiceHotline.setOnClickListener(this);

        // The about-us row is visible only for the two packages checked here; every other package
        // hides it.
        if (AppConfig.GIKOO_PACAKAGE.equals(AppConfig.getPackage()) || AppConfig.PKG_BASE.equals(AppConfig.getPackage())) {
            mAboutUsArea.setVisibility(View.VISIBLE);
        } else {
            mAboutUsArea.setVisibility(View.GONE);

        }

        // The base package also hides the whole version row, although the label text is still set
        // below.
        if (AppConfig.PKG_BASE.equals(AppConfig.getPackage())) {
            mVersonLayout.setVisibility(View.GONE);
        }

        PackageManager manager;
        PackageInfo info = null;
        // If the lookup of the app's own package fails, info stays null and the fixed fallback
        // string below is used as the version.
        try {
            manager = context.getPackageManager();
            info = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        String version = info == null ? "4.9.7" : info.versionName;

        // Two label formats: "V" plus the version name for the two packages above, otherwise the
        // version name followed by the fixed string in parentheses.
        if (AppConfig.GIKOO_PACAKAGE.equals(AppConfig.getPackage()) || AppConfig.PKG_BASE.equals(AppConfig.getPackage())) {
            mVersionCode.setText("V" + version);
        } else {
            mVersionCode.setText(version + "(4.9.7)");
        }



        // Only this package shows the hotline row and replaces its text.
        if (AppConfig.EDUQX_PACKAGE.equals(AppConfig.getPackage())) {
            mHotlineView.setVisibility(View.VISIBLE);
            mServiceHotline.setText("000-00000000");
        }

        mShowName = AppConfig.getShowName();
        mUsername.setText(mShowName);

        String headUrl = Preferences.getString("icon", "");

        // An empty stored icon URL makes setUserHeader show the default avatar instead of a loaded
        // image.
        setUserHeader(headUrl);

        // Push defaults to on when the key has never been written. setChecked runs before the
        // listener is attached, so restoring the state does not rewrite the preference or call
        // JPush.
        final boolean can_push = Preferences.getBoolean("can_push", true);
        mPushSwitch.setChecked(can_push);

        mPushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference is written before JPush is resumed or stopped, and JPush gets the
                // application context rather than this view's context.
                Preferences.putBoolean("can_push", isChecked);
                if (isChecked) {
                    JPushInterface.resumePush(mContext.getApplicationContext()); // 重新启动推送服务
                } else {
                    JPushInterface.stopPush(mContext.getApplicationContext()); // 停止接收通知
                }
            }
        });

        boolean can_alarm = true;

        if (!can_alarm) {
            // 关闭闹钟功能
            Preferences.putBoolean("can_alarm", false);

            mAlarmBtn.setVisibility(View.GONE);
        } else {
            mAlarmBtn.setVisibility(View.VISIBLE);
        }

        // Toggling this switch only writes can_alarm. No AlarmManager call is made here, so an
        // alarm that is already scheduled stays pending after the switch is turned off.
        final boolean isCan_alarm = Preferences.getBoolean("can_alarm", true);
        mAlarmSwitch.setChecked(isCan_alarm);

        mAlarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Preferences.putBoolean("can_alarm", isChecked);
            }
        });

        // The adapters start at 0, so each wheel index equals the value it shows (0–23 and 0–59,
        // printed with two digits). That is why setAlarmData uses getCurrentItem directly as the
        // hour and the minute.
        mWheelView_hour.setCyclic(true); // 可循环滚动
        mWheelView_hour.setVisibleItems(3);
        mWheelView_hour.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));

        mWheelView_min = (WheelView) findViewById(R.id.wv_alarmsetting_min);
        mWheelView_min.setCyclic(true); // 可循环滚动
        mWheelView_min.setVisibleItems(3);
        mWheelView_min.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));

        mWheelView_hour.setLabel(mContext.getString(ralrano.core.R.string.hour));
        mWheelView_min.setLabel(mContext.getString(ralrano.core.R.string.minute));

        // 闹钟时间以一天中的分钟数保存
        int alarmTime = Preferences.getInt("my_alarm_id", -1);
        // -1 means no time has been saved yet. Otherwise division and remainder split the stored
        // minutes: 1290 gives 1290 / 60 = 21 and 1290 % 60 = 30, shown as 21:30.
        if (alarmTime != -1) {
            mSetting_alarm_time.setText(GeneralTools.intTo2String(alarmTime / 60) + ":" + GeneralTools.intTo2String(alarmTime % 60));
            mWheelView_hour.setCurrentItem(alarmTime / 60);
            mWheelView_min.setCurrentItem(alarmTime % 60);
        } else {
            // First run: seed 21:00 (21 * 60 + 0 = 1260), set the wheels to it, and call
            // setAlarmData so the alarm is actually scheduled. Later launches take the branch
            // above, which only restores the display and does not re-arm.
            mSetting_alarm_time.setText("21:00");
            Preferences.putInt("my_alarm_id", 60 * 21 + 0);
            mWheelView_hour.setCurrentItem(21);
            mWheelView_min.setCurrentItem(0);
            setAlarmData();
        }
    }

    /**
     * Not called from initViews, so the host decides when to refresh. On success the score is
     * formatted to two decimals (12.5 becomes "12.50") into the localized label and cached as a
     * float under gei_score_count, and the rank is shown after "No.".
     */
    public void getUserScoreInfo() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    try {
                        // getDouble throws if score is missing or not numeric, which skips the
                        // cache write and the rank update below. optInt returns 0 when rank is
                        // absent, so "No.0" is shown.
                        double integral = response.getDouble("score");
                        DecimalFormat df = new DecimalFormat("0.00");
                        GeneralTools.dazhi("jifen----" + response.toString());
                        mScore.setText(mContext.getString(R.string.goldfish_mine_gei_score, df.format(integral)));
                        Preferences.putFloat("gei_score_count", (float) integral);
                        mCount.setText("No." + response.optInt("rank"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only 401 and 403 trigger the token-expired alert. Other statuses, and errors
                // that carry no network response such as timeouts, leave the previous labels
                // unchanged.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
                    }
                }
            }
        };

        mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "statistic/points/", 180000, true, listener, errorListener);
    }


    /**
     * Taps are matched by view identity. A fast second tap is dropped first, and nothing further
     * happens unless a host listener is set.
     */
    @Override
    public void onClick(View v) {
        if (GKUtils.isFastDoubleClick())
            return;
        if (mListener != null) {
            // Admin wins when both flags are true; each branch starts its pager and then applies a
            // slide-in and zoom-out transition on the activity.
            if (v == mGoAdmin) {
                if (mIsAdmin) {
                    Intent intent = new Intent(mContext, MPSSuperPager.class);
                    mContext.startActivity(intent);
                    ((Activity) mContext).overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
                }
                else if(mIsMobileTask) { // 移动作业任务
                    Intent intent = new Intent(mContext, MPSMobileTaskPager.class);
                    mContext.startActivity(intent);
                    ((Activity) mContext).overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
                }
                ((Activity) mContext).overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            } else if (v == mEditUser)
                mListener.onOpenHead();
            else if (v == mCountom) {
                // Builds the customer profile handed to the Meiqia chat. Each value falls back to
                // an empty string when its preference is missing, and the version entry is added
                // only if the package lookup succeeds.
                HashMap<String, String> clientInfo = new HashMap<>();
                clientInfo.put("name", AppConfig.getShowName());//（选填）顾客在美洽系统的名字
                clientInfo.put("avatar", Preferences.getString("icon", ""));//（选填）顾客在美洽系统的头像
                clientInfo.put("tel", Preferences.getString("phone", ""));//（选填）顾客的电话
                clientInfo.put("账号", Preferences.getString("username", ""));//（选填）以自定义字段的方式显示顾客系统信息数据
                try {
                    PackageManager manager = mContext.getPackageManager();
                    PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
                    String version = info.versionName;
                    clientInfo.put("来自", mContext.getString(R.string.app_name) + " V" + version);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                Intent intent = new MQIntentBuilder(mContext)
                        .setCustomizedId(Preferences.getString("u_id", ""))//（选填）给当前顾客设置唯一的id以便在顾客资料里面查看到该顾客（clientInfo里面的数据也将更新到该顾客资料）
                        .setClientInfo(clientInfo)//（选填）当前顾客信息
                        .build();
                mContext.startActivity(intent);
            } else if (v == mThemeArea)
                mListener.onOpenTheme();
            else if (v == mMoreArea)
                mListener.onOpenMore();
            else if (v == mAboutUsArea) {
                // About-us and logout are ignored while the alarm picker is open, so it must be
                // closed with ok or cancel first; the other rows stay active.
                if (!mIsAlarmShow) {
                    mListener.onOpenAboutUs();
                }
            } else if (v == mLogoutBtn) {
                if (!mIsAlarmShow) {
                    showLogoutDialog();
                }
            } else if (v == mAlarmBtn) {
                // The alarm row and cancel both only toggle the panel. Cancel saves nothing, but
                // the wheels keep the positions the user left them in, and the next ok will save
                // those positions.
                setAlarmLayout();
            } else if (v == mSetting_alarm_cancel) {
                setAlarmLayout();
            } else if (v == mSetting_alarm_ok) {
                // Ok hides the panel, then setAlarmData saves the wheels' current positions and
                // schedules the alarm from them.
                setAlarmLayout();
                setAlarmData();
            } else if (v == mServiceHotline) {
                // Although the view is named for the hotline, the tap opens an email chooser. The
                // message/rfc822 type targets mail apps, and the same address array fills both To
                // and CC.
                String[] email = {"service@support.example"}; // 需要注意，email必须以数组形式传入
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, email);
                intent.putExtra(Intent.EXTRA_CC, email); // 抄送人
                intent.putExtra(Intent.EXTRA_SUBJECT, " "); // 主题
                intent.putExtra(Intent.EXTRA_TEXT, " "); // 正文

                try {
                    // If no app can handle the chooser, the exception is printed and the tap has
                    // no visible effect.
                    mContext.startActivity(Intent.createChooser(intent, "Choose"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Places a direct ACTION_CALL to one of two numbers, chosen by package. ACTION_CALL needs the
     * CALL_PHONE permission; without it, startActivity throws a SecurityException.
     */
    private void callHotline() {
        if (AppConfig.EDUQX_PACKAGE.equals(AppConfig.getPackage())) {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel://000-00000000"));
            mContext.startActivity(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel://4000000000"));
            mContext.startActivity(intent);
        }
    }


    /**
     * Saves the wheel selection as minutes of the day and schedules its next occurrence. For
     * example, wheels at 7 and 30 store 7 * 60 + 30 = 450 and show "07:30".
     */
    private void setAlarmData() {
        int hour = mWheelView_hour.getCurrentItem();
        int min = mWheelView_min.getCurrentItem();
        mSetting_alarm_time.setText(GeneralTools.intTo2String(hour) + ":" + GeneralTools.intTo2String(min));
        Preferences.putInt("my_alarm_id", hour * 60 + min);

        // Starts from today at the chosen time with seconds and milliseconds zeroed. If that
        // instant has already passed, for example 21:00 while it is now 22:00, the date moves one
        // day ahead, because an alarm set in the past fires right away.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, min);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (c.getTimeInMillis() < System.currentTimeMillis())
            c.add(Calendar.DAY_OF_MONTH, 1); // 设置次日闹钟

        // Cancel first so that only one alarm is ever pending. The intent here has the same action,
        // receiver and request code as the one being replaced (also the one AlarmsReceiver re-arms),
        // so the PendingIntents match.
        removeAlarmManager(mContext);
        Intent intent = new Intent("com.galnotec.phone.lenovo.los.action.alarm.receiver").setClass(mContext, AlarmsReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Activity.ALARM_SERVICE);
        // set schedules a single one-shot alarm; nothing in this method repeats it daily.
        alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
    }

    /**
     * 取消闹钟
     */
    public void removeAlarmManager(Context ctx) {
        // Action and receiver must stay identical to setAlarmData's intent for the cancel to match.
        Intent intent = new Intent("com.galnotec.phone.lenovo.los.action.alarm.receiver").setClass(mContext, AlarmsReceiver.class);
        // Also called at the start of setAlarmData. When no matching alarm is scheduled, cancel
        // finds nothing to remove and has no effect.
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Activity.ALARM_SERVICE);
        alarmManager.cancel(pi);
    }


    /**
     * 设置闹钟选择布局的显示或隐藏
     */
    private void setAlarmLayout() {
        // The panel's own visibility decides the direction, so mIsAlarmShow stays correct only
        // while nothing else changes that visibility. setAnimation attaches the slide-in or
        // slide-out animation just before the visibility flips.
        if (mAlarmLayout.getVisibility() != View.VISIBLE) {
            Animation pushIn = AnimationUtils.loadAnimation(mContext, R.anim.v4_anim_bottom_in_3s);
            mAlarmLayout.setAnimation(pushIn);
            mAlarmLayout.setVisibility(View.VISIBLE);
            mIsAlarmShow = true;
        } else {
            Animation pushOut = AnimationUtils.loadAnimation(mContext, R.anim.v4_anim_bottom_out_3s);
            mAlarmLayout.setAnimation(pushOut);
            mAlarmLayout.setVisibility(View.GONE);
            mIsAlarmShow = false;
        }
    }

    /**
     * Two-button confirmation; only the confirm button leads to logout, and it dismisses the
     * dialog first.
     */
    private void showLogoutDialog() {
        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
        builder.setTitle(ralrano.core.R.string.login_out_title);
        builder.setMessage(ralrano.core.R.string.login_out_msg);
        builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
                logout();
            }
        });

        builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, new MPSAlertInterface.NegativeClickListener() {
            @Override
            public void onNegativeClick(Dialog dialog) {
                dialog.dismiss();
            }
        });

        MPSAlert2BDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 注销请求
     */
    protected void logout() {
        // When do_token_expired is set, the server call is skipped and local data is cleared at
        // once. Otherwise the wait dialog is shown, dismissed first if it is already up, and
        // user/logout/ is posted with the stored device id.
        boolean do_token_expired = Preferences.getBoolean("do_token_expired", false);
        if (do_token_expired) {
            skipToLoginPager();
        } else {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            if (mDialog != null) {
                mDialog.show();
            }


            Map<String, Object> paramsMap = new HashMap<String, Object>();
            paramsMap.put("device", Preferences.getString("device_id", ""));

            // Success and error end the same way, so the user is logged out locally even when the
            // server cannot be reached.
            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    skipToLoginPager();
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    skipToLoginPager();
                }

            };
            mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHost() + "user/logout/", paramsMap, 180000, true, listener, errorListener);
        }
    }

    /**
     * Order matters here: stored user info is cleared before the login pager starts, and the pager
     * is started before AppManager finishes the activities it tracks.
     */
    private void skipToLoginPager() {
        LoginTools.clearUserInfoOnLogoutSuccessed();
        Intent intent = new Intent(mContext, BaseLoginPager.class);
        mContext.startActivity(intent);
        AppManager.getAppManager().finishAllActivity();
    }

    /**
     * Public, so the host can refresh the avatar. A non-empty URL shows the rounded image loaded
     * over HTTP, with user_default_icon passed for all three fallback drawables. An empty URL
     * shows the default avatar built from mShowName instead. After each call exactly one of the
     * two views is visible.
     */
    public void setUserHeader(String headUrl) {
        if (!GeneralTools.isEmpty(headUrl)) {
            mHeadIcon.setVisibility(View.VISIBLE);
            mHeadDefaultIcon.setVisibility(View.GONE);
            MPSImageLoader.showHttpImage(headUrl, mHeadIcon, R.drawable.user_default_icon, R.drawable.user_default_icon, R.drawable.user_default_icon);
        } else {
            mHeadIcon.setVisibility(View.GONE);
            mHeadDefaultIcon.setVisibility(View.VISIBLE);
            GeneralTools.showDefaultHeader(mHeadDefaultIcon, mShowName, true);
        }
    }

    /**
     * A count of zero or less hides the badge and returns early. A positive count shows it with
     * red text on a white background, and the styling is applied again on every positive call.
     */
    public void setCountLabel(int totalCount) {
        if (totalCount <= 0) {
            mBadgeView.setVisibility(View.GONE);
            return;
        }
        mBadgeView.setVisibility(View.VISIBLE);
        mBadgeView.setBadgeCount(totalCount);
        mBadgeView.setTextColor(Color.parseColor("#ff0000"));
        mBadgeView.setBackground(9, Color.parseColor("#ffffff"));
    }
}
