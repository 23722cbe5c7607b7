/*
 * Base activity that hides the title bar and records each activity in AppManager on create, then
 * removes it on destroy. It can wrap the content in a GestureCloseView, whose close callback runs
 * prepareDestroy and then finish. It reports resume and pause to Umeng analytics. For the package
 * equal to AppConfig.KOOKO_PACKAGE, when a non-empty "token" preference exists, onStop stores in
 * the static MPSApplication.mAppIsBackgroud whether the app has left the foreground. The next
 * onResume clears that flag and sends a login-record request.
 */
package com.ralrano.app;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONObject;

public abstract class BaseActivity extends FragmentActivity {

    private GestureCloseView myGestureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This has to run before any content is set; subclasses that call setContentView after
        // super.onCreate keep that order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        AppManager.getAppManager().pushActivity(this);
    }

    /** 设置Content View */
    @Override
    public void setContentView(int layoutResID) {
        // Subclasses turn the gesture wrapper on by overriding isUseGestureView, which returns
        // false here.
        if (isUseGestureView()) {
            myGestureView = new GestureCloseView(this);
            myGestureView
                    .setMyGestureViewChanged(new GestureCloseView.MyGestureViewChanged() {
                        @Override
                        public void onClosed() {
                            close();
                        }
                    });

            // Inflated with a null parent, because the view is handed to the gesture view instead
            // of a container.
            View childCHView = LayoutInflater.from(this).inflate(layoutResID,
                    null);
            myGestureView.addOneView(childCHView);
            myGestureView.setAsGestureViewScale(getAsGestureViewScale());
            // This resolves to the View overload of setContentView, not this int overload, so it
            // does not recurse.
            setContentView(myGestureView);
        } else {
            super.setContentView(layoutResID);
        }

    }

    /**
     * Does nothing unless setContentView has built the gesture view.
     */
    public void setIsGestureViewEnable(boolean isEnable) {
        if (myGestureView != null) {
            myGestureView.setGestureViewEnable(isEnable);
        }
    }

    /**
     * 是否使用手指滑动退出Activity
     */
    public boolean isUseGestureView() {
        return false;
    }

    /**
     * 是否进入SlideGuide
     */
    public boolean isGotoSlideGuide() {
        return true;
    }

    /**
     * 设置父布局缩放比例，0 至 1
     */
    public int getAsGestureViewScale() {
        return 1;
    }

    /**
     * 点亮屏幕时显示当前Activity
     */
    public void setWindowShowWhenLocked() {
        Window win = getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
    }

    /**
     * Hook that close() runs before finish, for subclasses to release things.
     */
    protected void prepareDestroy() {

    }

    protected void close() {
        prepareDestroy();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Remove Last Acitivty
        AppManager.getAppManager().finishActivity(this);
    }

    @Override
    protected void onStop() {
        // Pressing Home, for example, leaves no process of this package at IMPORTANCE_FOREGROUND,
        // so the flag becomes true. Moving between this app's own activities keeps it false.
        if (AppConfig.getPackage().equals(AppConfig.KOOKO_PACKAGE)
                && !TextUtils.isEmpty(Preferences.getString("token", ""))) {
            MPSApplication.mAppIsBackgroud = !isAppOnForeground();
            GeneralTools.dazhi("mAppIsBackgroud--->"+MPSApplication.mAppIsBackgroud);
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        if (AppConfig.getPackage().equals(AppConfig.KOOKO_PACKAGE)
                && !TextUtils.isEmpty(Preferences.getString("token", ""))) {
            // The flag is static and shared, so only the first activity to resume after a return
            // from background clears it and sends the request once.
            if(MPSApplication.mAppIsBackgroud){
                MPSApplication.mAppIsBackgroud = false;
                doKookoLoginNum();
            }
        }
        super.onResume();
       // Paired with MobclickAgent.onPause in onPause, for each activity.
       MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * 用于判断当前app是否在前台运行
     */
    public boolean isAppOnForeground() {

        // Only a process whose name equals the package name exactly and whose importance is
        // IMPORTANCE_FOREGROUND counts. A null process list is treated as background.
        boolean isForeground = false;
        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                isForeground = true;
                break;
            }
        }
        return isForeground;
    }

    /**
     * Sends a GET to AppConfig.getHost() plus "active-users/detail_login_record/" through the
     * helper tagged "kooko_login". The success response is only logged. The number passed is
     * 3*60*1000 = 180000, the same figure addToRequestQueue uses as its default timeout in
     * milliseconds.
     */
    private void doKookoLoginNum(){
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                GeneralTools.dazhi("库克部落统计--->"+jsonObject.toString());
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // token 失效 重新登录
                if (volleyError != null && volleyError.networkResponse != null) {
                    int code = volleyError.networkResponse.statusCode;
                    // Only HTTP 401 or 403 counts as an expired token and shows the alert on this
                    // activity. Other codes, and errors with no network response, are ignored.
                    if (code == 401 || code == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(BaseActivity.this);
                    }
                }
            }
        };
        AppConfig.getRequestHelper("kooko_login").getJSONObject4Get(
                AppConfig.getHost() + "active-users/detail_login_record/", 3*60*1000, true, successListener, errorListener);

    }

}
