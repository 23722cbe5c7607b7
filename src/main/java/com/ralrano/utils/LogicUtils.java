/*
 * Holds app-wide network and navigation helpers behind one lazily created instance that shares a
 * single request helper. Network methods build a parameter map, send it through that helper and
 * react in anonymous Volley listeners: a successful silent re-login saves the user data and then
 * reports the device, and that report stores the returned device id. The token-expiry alert and
 * the push handler both clear local login data and route the user to pages. The push handler picks
 * a page from the payload's "type", and for one type it fetches details first. It uses runningName
 * to skip reopening the running page and to add a new-task flag when no page is running.
 */
package com.ralrano.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.app.AppManager;
import com.ralrano.listeners.OnSubmitCustomRatioCallback;
import com.ralrano.model.admin.history.SuperRecordMobileTaskDetailPager;
import com.ralrano.model.admin.main.MPSSuperPager;
import com.ralrano.model.livecourse.CoursVideoPager;
import com.ralrano.model.login.BaseLoginPager;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.model.mobiletask.MPSMobileTaskPreviewPager;
import com.ralrano.model.news.MPSNewsDetailPager;
import com.ralrano.model.zhiliao.MPSZhiLiaoDetailPager;
import com.ralrano.oem.controller.AppConfig;

import ralrano.core.R;
import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.utils.EncryptUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 业务逻辑工具类
 */
public class LogicUtils {

    private static final String TAG = LogicUtils.class.getSimpleName();

    /**
     * Created on the first getInstance call and reused afterwards; all the instance methods below
     * run on this one object.
     */
    private static LogicUtils instance = null;

    /**
     * Fetched once in the constructor and tagged with the class's simple name. Every request this
     * class sends goes through it, including the nested config request in checkMobileTaskDatas.
     */
    private VolleyRequestHelper mRequestHelper;

    private LogicUtils() {
        mRequestHelper = AppConfig.getRequestHelper(TAG);
    }

    /**
     * Checks for null both before and inside the class lock, so two threads making the first call
     * at the same time do not each build their own instance and request helper.
     */
    public static LogicUtils getInstance() {
        if(instance == null) {
            synchronized (LogicUtils.class) {
                if(instance == null) {
                    instance = new LogicUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Posts params as JSON to the class-record path on the custom host and reports the outcome to
     * callback, which may be null. A response with code 0 means success. Any other code, or a
     * network error, means failure. A null response body calls neither callback method.
     */
    public void submitCustomRatio(Map<String, Object> params, final OnSubmitCustomRatioCallback callback) {

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if(response != null) {
                    // optInt returns 0 when "code" is missing or not numeric, so a reply with no
                    // code field is also treated as success.
                    if(response.optInt("code") == 0) {
                        if(callback != null) {
                            callback.onSubmitSuccess();
                        }
                    } else {
                        if(callback != null) {
                            callback.onSubmitFailed();
                        }
                    }
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(callback != null) {
                    callback.onSubmitFailed();
                }
            }
        };

        // This request uses getCustomHost, unlike the login, device report and push detail
        // requests in this class, which all use getHost.
        String url = AppConfig.getCustomHost() + "course/examplebrand/class/record/";
        mRequestHelper.getJSONObject4PostWithJsonParam(url, params, 180000, true, success, error);
    }

    /**
     * Logs in again without user input, using the username and password kept in Preferences. On a
     * non-null reply it saves the user data and then re-reports the device. Errors are ignored, so
     * the caller gets no signal either way.
     */
    public void doRefreshUserInfoByLogin(final Context context) {
        // Both credentials default to empty strings, so the request is still sent when nothing has
        // been stored.
        final String username = Preferences.getString("username", "");
        final String password = Preferences.getString("password", "");

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username",username);
        // 密码用 用户名+后缀 作为密钥加密
        params.put("password", EncryptUtil.buildECBString(username + "<ENCRYPT_SUFFIX>", password));
        // Domain, auth mode, platform and os are fixed for every re-login; os "1" matches what
        // reportDeviceInfoAfterLogin sends.
        params.put("domain", AppConfig.getDomain());
        params.put("auth", "token");
        params.put("platform", "mlp");
        params.put("client_version", GeneralTools.getVersion(context));
        params.put("device_name", Build.MODEL);
        params.put("os", "1");
        params.put("os_version", Build.VERSION.SDK_INT + "");

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The password read from Preferences is passed along with the reply, not its
                // encrypted form. The device report runs only after the user data has been saved.
                if(response != null) {
                    LoginTools.saveUserInfoOnLoginSuccessed(response, username, password,
                            AppConfig.getDomain(),false);

                    // 重新登陆成功，重新上报设备
                    reportDeviceInfoAfterLogin(context);
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
        // The login path is appended to getHost, the same base the device report and the push
        // detail lookup use.
        String url = AppConfig.getHost() + "user/login/";//登陆的URL

        mRequestHelper.getJSONObject4PostWithJsonParam(url, params, 180000,false,success, error);
    }

    /**
     * Registers this device for notifications by sending the stored push token, the Wi-Fi MAC
     * address and build details. On code 0 it saves the id from the reply's detail object under
     * "device_id". Failures are ignored and leave any earlier device_id in place.
     */
    public void reportDeviceInfoAfterLogin(final Context context) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("notification_type", "2");
        // An empty string is sent when no token has been stored.
        params.put("device_token", Preferences.getString("token", ""));
        params.put("mac_addr", getMacAddress(context));
        params.put("device_name", Build.MODEL);
        params.put("client_version", GeneralTools.getVersion(context));
        params.put("os_version", Build.VERSION.SDK_INT + "");
        params.put("os", "1");
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if(response != null) {
                    // As in submitCustomRatio, a reply without a code field reads as 0 and reaches
                    // this branch.
                    if(response.optInt("code") == 0) {
                        String deviceId = response.optJSONObject("detail").optString("id");
                        Preferences.putString("device_id", deviceId);
                    }
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
        String url = AppConfig.getHost() + "notification/client/";
        mRequestHelper.getJSONObject4PostWithJsonParam(url, params, 180000, true,success, error);
    }

    /**
     * Returns the Wi-Fi MAC address as WifiManager reports it. It falls back to the twelve-zero
     * string when the service, the connection info or the address is missing, or when any step
     * throws.
     */
    public static String getMacAddress(Context context) {
        String mac = "000000000000";

        try {
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Either the manager or its connection info can be null, and both are checked before
            // the address is read.
            WifiInfo info = (null == wifiMgr ? null : wifiMgr.getConnectionInfo());
            if (null != info && !TextUtils.isEmpty(info.getMacAddress())) {
                mac = info.getMacAddress();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mac;
    }

    /**
     * 在已登录的情况下，token失效，弹出重新登录
     */
    public void showAlertAfterTokenExpired(final Context context) {
        // With no context, nothing is cleared or flagged, so a later call that has a context can
        // still show the prompt.
        if(context == null) {
            return;
        }

        // The flag is set before the dialog is built. Any call made while do_token_expired is
        // already true therefore does nothing, so a run of expired-token replies produces one
        // dialog.
        boolean hasDoExpired = Preferences.getBoolean("do_token_expired", false);
        if( !hasDoExpired ) {
            Preferences.putBoolean("do_token_expired",true); // 标示已经处理了失效

            // Local login data is cleared right away, not when the button is tapped. Dismissing or
            // cancelling the dialog still leaves the user logged out.
            LoginTools.clearUserInfoOnLogoutSuccessed();

            // When AppConfig.getPackage() equals this one package constant, the dialog has a
            // single button that can only lead to login. Every other package also gets a cancel
            // button with no listener.
            if(AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage())) {

                MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(context);
                builder.setTitle(R.string.dialog_general_title);
                builder.setMessage(R.string.token_invalid);// content
                builder.setOnPositiveClickListener(R.string.dialog_btn_re_entry, new MPSAlertInterface.PositiveClickListener() {
                    @Override
                    public void onPositiveClick(Dialog dialog) {
                        dialog.dismiss();

                        // All open activities are finished before the login page starts, so back
                        // navigation cannot return to pages opened under the expired session.
                        AppManager.getAppManager().finishAllActivity();
                        Intent intent = new Intent(context, BaseLoginPager.class);
                        context.startActivity(intent);
                    }
                });
                builder.create().show();
            } else {
                MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(context);
                builder.setTitle(R.string.dialog_general_title);
                builder.setMessage(R.string.token_invalid);// content
                builder.setOnPositiveClickListener(R.string.dialog_btn_re_entry, new MPSAlertInterface.PositiveClickListener() {
                    @Override
                    public void onPositiveClick(Dialog dialog) {
                        dialog.dismiss();

                        AppManager.getAppManager().finishAllActivity();
                        Intent intent = new Intent(context, BaseLoginPager.class);
                        context.startActivity(intent);
                    }
                });
                // 取消按钮
                builder.setOnNegativeClickListener(R.string.dialog_btn_cancel, null);

                builder.create().show();
            }
        }
    }

    /**
     * 极光推送跳转处理
     */
    public void doJPushAlert(Context context, JSONObject jpushInfo, String runningName) {
		/*
		 * MPS: 系统消息；
		 * 根据消息类型，点击通知栏后进入对应的model
		 */
        boolean isRestarActivity = false;
        // A null runningName is treated as no page running. In that case this flag becomes true
        // and is passed to the news page. The same null check also adds FLAG_ACTIVITY_NEW_TASK
        // before each start, which Android requires when starting an activity from a non-activity
        // context.
        if(runningName != null){
            isRestarActivity = false;
        }else{
            isRestarActivity = true;
        }
        // Any exception thrown while reading the payload or starting a page is printed and
        // swallowed, leaving the user where they were.
        try{
            if(jpushInfo != null) {
                // optString gives an empty string when "type" is missing. That matches none of the
                // named types, so the final branch opens the main page.
                String type = jpushInfo.optString("type");
                // The user, news, livecourse, planediscuss and fallback branches first compare
                // runningName with the target page's simple name, so a push never opens a second
                // copy of the page that is already running.
                if("user".equals(type)) {
                    // if running not is login ,then jump login and clear token
                    if( !BaseLoginPager.class.getSimpleName().equals(runningName) ) {
                        // 清除本地用户数据
                        Preferences.putBoolean("do_token_expired",true);
                        // Setting do_token_expired here keeps showAlertAfterTokenExpired from
                        // later showing its re-login dialog on top of this login page.
                        LoginTools.clearUserInfoOnLogoutSuccessed();

                        AppManager.getAppManager().finishAllActivity();
                        //关闭所有Activity，然后只启动本页
                        Intent intent = new Intent(context, BaseLoginPager.class);
                        if(runningName==null){
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        context.startActivity(intent);
                    }
                } else if("news".equals(type)) {
                    // if runing not is news ,then jump to news
                    if( !MPSNewsDetailPager.class.getSimpleName().equals(runningName) ) {
                        // The id is read as an int, so a missing or non-numeric id becomes 0 and
                        // is still passed to the news page.
                        int id = jpushInfo.optInt("id");
                        Intent intent = new Intent(context, MPSNewsDetailPager.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("news_id", id);
                        // True only when runningName was null, as set at the top of the method.
                        bundle.putBoolean("news_re_start", isRestarActivity);
                        intent.putExtras(bundle);
                        if(runningName==null){
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        context.startActivity(intent);
                    }
                } else if("livecourse".equals(type)) {
                    if( !CoursVideoPager.class.getSimpleName().equals(runningName) ) {
                        String taskId = jpushInfo.optString("id");
                        // The push's own id is passed as task_id, while the live course id comes
                        // from the nested content object.
                        String liveCourseId = jpushInfo.optJSONObject("content").optString("id");
                        Intent intent = new Intent(context, CoursVideoPager.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("task_id", taskId);
                        bundle.putString("live_course_id", liveCourseId);
                        bundle.putBoolean("live_course_ratio_false", true);//从push进入
                        intent.putExtras(bundle);
                        if(runningName==null){
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        context.startActivity(intent);
                    }
                } else if("task".equals(type)) {
					/*
					 * 点击后启动认证任务界面
					 */
                    AppManager.getAppManager().finishAllActivity();
                    // Task, review-history and topic pushes always finish every activity and
                    // restart the main page, even when it is already showing. Each sets one
                    // boolean extra naming the section to open.
                    Intent intent = new Intent(context, MPSMainPager.class);
                    if(runningName==null){
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    intent.putExtra("open_task_flag", true);
                    context.startActivity(intent);
                } else if("mobiletaskwork".equals(type)) {
					/*
					 * 点击后启动行动计划界面
					 */
                    checkMobileTaskDatas(jpushInfo,runningName,context);
                } else if("mobiletaskworkreview".equals(type)) {
					/*
					 * 点击后启动行动计划界面,进入历史记录中
					 */
                    AppManager.getAppManager().finishAllActivity();
                    // Same restart as the task branch; only the extra differs, open_history_flag
                    // instead of open_task_flag.
                    Intent intent = new Intent(context, MPSMainPager.class);
                    if(runningName==null){
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    intent.putExtra("open_history_flag", true);
                    context.startActivity(intent);
                } else if("planediscuss".equals(type)) {
					/*
					 * 点击后启动直聊界面,进入当前主题的聊天界面中
					 */
                    if( !MPSZhiLiaoDetailPager.class.getSimpleName().equals(runningName) ) {
                        Intent intent = new Intent(context, MPSZhiLiaoDetailPager.class);
                        intent.putExtra("dataid", jpushInfo.optInt("id"));
                        if(runningName==null){
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        context.startActivity(intent);
                    }
                } else if("planesubject".equals(type)) {
					/*
					 * 话题
					 */
                    AppManager.getAppManager().finishAllActivity();
                    Intent intent = new Intent(context, MPSMainPager.class);
                    if(runningName==null){
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    intent.putExtra("open_zhiliao_flag", true);
                    context.startActivity(intent);
                } else if("material".equals(type)) {
					/*
					 * 资料中心，如果资料中心在底层，点击进入资料中心，否则启动进入资料中心
					 */
                    if (MPSSuperPager.class.getSimpleName().equals(runningName)) {
                        // When the running page is this one, the existing instance reached through
                        // its static mContext switches to fragment index 4 instead of starting a
                        // new activity.
                        MPSSuperPager act = (MPSSuperPager) MPSSuperPager.mContext;
                        act.switchToFragmentIndex(4);
                    } else {
                        // Otherwise a new instance is started with push_material set so it can
                        // react to the push.
                        Intent intent = new Intent(context, MPSSuperPager.class);
                        intent.putExtra("push_material", true);
                        if(runningName==null){
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        context.startActivity(intent);
                    }
                } else {
                    // 根据系统通知，type类型，这里跳转页面
                    if( !MPSMainPager.class.getSimpleName().equals(runningName) ) {
                        // Unknown or missing types open the main page unless it is the running
                        // page.
                        Intent intent = new Intent(context, MPSMainPager.class);
                        if(runningName==null){
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        context.startActivity(intent);
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 检验点评详情
     * @param jpushInfo
     * @param runningName
     * @param context
     */
    private void checkMobileTaskDatas(JSONObject jpushInfo,final String runningName, final Context context) {
        // Fetches the work item named by the push id, then picks a page from its task_status.
        // Status 3 loads a config from conf_url and opens the preview page with it. Any other
        // status opens the detail page with the whole reply as a string. A null reply, a missing
        // or "null" conf_url, or any failed request shows the same invalid-config toast.
        final String detailId = jpushInfo.optString("id");

        Response.Listener<JSONObject> success= new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if(response != null) {
                    // A missing task_status reads as 0 and goes to the detail page in the else
                    // branch.
                    if(response.optInt("task_status")==3) {//点评任务

                        String confUrl = null;
                        if(response != null) {
                            // 会有null的情况，就按无效处理
                            confUrl = response.optString("conf_url");
                        }

                        // The literal "null" is rejected too, because org.json's optString returns
                        // that text when the key holds JSON null.
                        if(!GeneralTools.isEmpty(confUrl) && !"null".equals(confUrl)) {
                            Response.Listener<String> success = new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // The config body is passed on unparsed as net_conf, and the
                                    // title comes from a fixed string resource.
                                    if(response != null) {
                                        Intent intent = new Intent(context, MPSMobileTaskPreviewPager.class);
                                        intent.putExtra("title_res_id", R.string.plantask_see_title);
                                        intent.putExtra("net_conf", response);
                                        if(runningName==null){
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        }
                                        context.startActivity(intent);
                                    } else {
                                        GeneralTools.showToast(context, R.string.plantask_comment_conf_invalid);
                                    }
                                }
                            };
                            Response.ErrorListener error = new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    GeneralTools.showToast(context, R.string.plantask_comment_conf_invalid);
                                }
                            };
                            // The nested GET reuses the shared helper and the captured
                            // runningName, so the new-task rule also applies to the page opened
                            // after this second reply.
                            mRequestHelper.getStringObject4Get(confUrl, 180000, false, success, error);
                        } else {
                            GeneralTools.showToast(context, R.string.plantask_comment_conf_invalid);
                        }
                    }else{
                        // Passes the full reply as a JSON string and sets isFromeJpush so the
                        // detail page can tell it was opened from a push.
                        Intent intent = new Intent(context, SuperRecordMobileTaskDetailPager.class);
                        intent.putExtra("mobiletask_detail", response.toString());
                        intent.putExtra("isFromeJpush", true);
                        if(runningName==null){
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        context.startActivity(intent);
                    }
                } else {
                    GeneralTools.showToast(context, R.string.plantask_comment_conf_invalid);
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                GeneralTools.showToast(context, R.string.plantask_comment_conf_invalid);
            }
        };

        // detailId goes into the path as given, so a push without an id produces an empty path
        // segment.
        String httpUrl = AppConfig.getHost() + "mobile/mobiletaskwork/" + detailId + "/";
        mRequestHelper.getJSONObject4Get(httpUrl, 180000, true,success, error);
    }

    public String buildJPushAlertMessage(Context context, String type) {
        // Maps a push type to its display text, using the same type names doJPushAlert routes on.
        // The literal-first equals calls never throw, so a null or unknown type gets the generic
        // text.
        String message = "user".equals(type) ? context.getString(R.string.jpush_type_user)
                : "news".equals(type) ? context.getString(R.string.jpush_type_news)
                : "livecourse".equals(type) ? context.getString(R.string.jpush_type_livecourse)
                : "task".equals(type) ? context.getString(R.string.jpush_type_task)
                : "mobiletaskwork".equals(type) ? context.getString(R.string.jpush_type_mobiletaskwork)
                : "mobiletaskworkreview".equals(type) ? context.getString(R.string.jpush_type_mobiletaskworkreview)
                : "planediscuss".equals(type) ? context.getString(R.string.jpush_type_planediscuss)
                : "planesubject".equals(type) ? context.getString(R.string.jpush_type_planesubject)
                : "material".equals(type) ? context.getString(R.string.jpush_type_material)
                : context.getString(R.string.jpush_type_else);
        return message;
    }
}
