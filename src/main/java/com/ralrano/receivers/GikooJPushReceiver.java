/*
 * Handles push broadcasts, acting only when the user opens a push notification; all other actions
 * are ignored. It reads the payload JSON from the extras. For an "applycertificate" type it opens
 * the main pager directly. Otherwise it routes the payload by whether the app is in the
 * foreground: in the foreground GikooJPushAlert asks the user first, and in the background
 * LogicUtils.doJPushAlert runs at once. Both the foreground check and the top activity name come
 * from the top entry of the running task list.
 */
package com.ralrano.receivers;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GikooJPushReceiver extends BroadcastReceiver {

    /**
     * Set at the start of every onReceive; both helpers rely on it, so they may only be called
     * after that assignment.
     */
    private ActivityManager mActivityManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        Bundle bundle = intent.getExtras();
        // Without extras there is no payload to read, so the broadcast is dropped.
        if (bundle == null) {
            return ;
        }

        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            // 不处理

        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            // 不处理

        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            // 不处理

        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            String jpushInfo = null;
            // If the extra is absent, jpushInfo stays null and is passed on as null.
            for (String key : bundle.keySet()) {
                if (key.equals(JPushInterface.EXTRA_EXTRA)) {
                    jpushInfo = bundle.getString(key);
                }
            }

            GeneralTools.dazhi("jpush info ----" + jpushInfo);

            try {
                JSONObject jsonObject = new JSONObject(jpushInfo);
                String type = jsonObject.optString("type");
                // When the main pager is already the top activity, nothing is started; otherwise
                // it is launched with FLAG_ACTIVITY_NEW_TASK, which a start from a receiver
                // context requires.
                if ("applycertificate".equals(type)) {
                    String runningName = getMPSRunningActivityName();
                    Intent intent2 = new Intent(context, MPSMainPager.class);
                    if (runningName == null) {
                        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else if (MPSMainPager.class.getSimpleName().equals(runningName)) {
                        return ;
                    }
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent2);
                    return ;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (isMPSRunningInForeground()) {
                String runningName = getMPSRunningActivityName();
                // The alert activity re-parses and validates the payload itself, and closes if the
                // payload is unusable.
                Intent pendingIntent = new Intent(context, GikooJPushAlert.class);
                pendingIntent.putExtra("jpush_info", jpushInfo);
                pendingIntent.putExtra("running_name", runningName);
                pendingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(pendingIntent);

            } else {
                if (jpushInfo != null) {
                    JSONObject jsonObj = null;
                    try {
                        jsonObj = new JSONObject(jpushInfo.trim());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // With the app in the background there is no running activity name, so null is
                    // passed.
                    LogicUtils.getInstance().doJPushAlert(context, jsonObj, null);
                }
            }

        } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
            // 不处理

        }
    }

    private boolean isMPSRunningInForeground() {
        List<ActivityManager.RunningTaskInfo> taskInfo = mActivityManager.getRunningTasks(1);
        if (taskInfo != null && taskInfo.size() > 0) {
            ComponentName cn = taskInfo.get(0).topActivity;
            if (cn != null) {
                String currentPackage = cn.getPackageName();
                // Only the top activity of the first task is checked, so any screen from this
                // package on top counts as foreground.
                if (currentPackage.equals(AppConfig.getPackage())) {
                    return true;
                }
            }
        }

        return false;
    }

    private String getMPSRunningActivityName() {
        String runningName = null;

        List<ActivityManager.RunningTaskInfo> taskInfo = mActivityManager.getRunningTasks(1);
        if (taskInfo != null && taskInfo.size() > 0) {
            ComponentName cn = taskInfo.get(0).topActivity;
            if (cn != null) {
                String className = cn.getClassName();
                if (className != null) {
                    // Keeps the part after the last dot, e.g. a.b.MPSMainPager gives MPSMainPager;
                    // a name with no dot gives index 0 and is returned whole.
                    int index = className.lastIndexOf(".") + 1;
                    runningName = className.substring(index);
                }
            }
        }

        return runningName;
    }
}
