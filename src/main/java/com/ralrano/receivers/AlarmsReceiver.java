/*
 * Schedules a daily one-shot alarm from a stored minute-of-day. When it fires, it asks the server
 * for ongoing tasks and posts a reminder notification if any exist. onReceive drives everything:
 * the alarm broadcast fetches tasks and then re-arms the alarm, while a boot broadcast only
 * re-arms it, since AlarmManager alarms do not survive a reboot. The "can_alarm" preference, which
 * defaults to enabled, further gates the notification.
 */
package com.ralrano.receivers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.JSONDataConverter;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import io.vov.vitamio.R;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmsReceiver extends BroadcastReceiver {

	public static final String TAG = AlarmsReceiver.class.getSimpleName();
	/**
	 * onReceive matches this action string, and the alarm intent carries it, so the fired alarm is
	 * told apart from the boot broadcast.
	 */
	public static final String ACTION_ALARM_RECEIVER = "com.galnotec.phone.lenovo.los.action.alarm.receiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(ACTION_ALARM_RECEIVER.equals(action)){// 闹钟时间到了
			getTaskDatas(context);
			// Re-arming is needed on every firing because setRingTime registers a single
			// non-repeating alarm.
			setRingTime(context);
		}else if(Intent.ACTION_BOOT_COMPLETED.equals(action)){ // 重启手机成功广播
			setRingTime(context);
		}
	}

	private void setRingTime(Context context){
		// The stored value is minutes since midnight; -1 means no alarm is set, and nothing is
		// scheduled.
		int seconds = Preferences.getInt("my_alarm_id", -1);
		if(seconds != -1){
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, seconds / 60);
			c.set(Calendar.MINUTE, seconds % 60);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			// Example: a stored 510 gives 08:30; if it is now 09:00, today's 08:30 has passed, so
			// the alarm moves to 08:30 tomorrow.
			if(c.getTimeInMillis() < System.currentTimeMillis()){ // 如果当前时间已超出设置的时间，则闹钟定在第二天此时
				c.add(Calendar.DAY_OF_MONTH, 1);
			}
	       Intent ringIntent = new Intent(context, AlarmsReceiver.class);
	       ringIntent.setAction(ACTION_ALARM_RECEIVER);
	       // The same request code and intent each time yield the same PendingIntent, so a new set
	       // replaces any alarm already pending instead of adding a second one.
	       PendingIntent pi = PendingIntent.getBroadcast(context, 0, ringIntent, 0);
	       AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	       alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
		}
	}

	private void showNotification(Context context, String text) {
		NotificationManager mNotifMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		boolean isChecked = Preferences.getBoolean("can_alarm", true);
		if(isChecked){
			Intent intent = new Intent(context, MPSMainPager.class);
			PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
			Notification.Builder builder = new Notification.Builder(context)  
					.setAutoCancel(true)
					.setContentTitle(context.getString(com.galnotec.phone.lenovo.los.R.string.app_name))
					.setContentText(text)
					.setContentIntent(pi)
					.setSmallIcon(io.vov.vitamio.R.drawable.ic_launcher)  
					.setWhen(System.currentTimeMillis())
					.setOngoing(true);  
			Notification n = builder.build();  

			// The icon field is used as the notification id, so a newer reminder replaces one
			// still showing rather than stacking.
			mNotifMan.notify(n.icon, n);  
		}
	}


	/**
	 *  获取进行中的任务，有任务时弹出提醒通知
	 *
	 * @param context Context
	 */
	private void getTaskDatas(final Context context){
		if(GeneralTools.isNetworkConnected()){
			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					// Only a positive count triggers a notification: it shows the title of the
					// first result together with the count, or a generic text when no title is
					// found.
					JSONObject jsonObj = JSONDataConverter.convertTaskAndHistoryJson(response);
					if(jsonObj != null){
						int count = jsonObj.optInt("count");
						if(count > 0){
							JSONArray jsonArr = jsonObj.optJSONArray("results");
							String title = "";

							if(jsonArr!=null){
								title = jsonArr
										.optJSONObject(0)
										.optString("title");
							}

							if(TextUtils.isEmpty(title)){
								showNotification(context, context.getString(ralrano.core.R.string.alarm_clock_worn1));
							}else{
								String sInfoFormat = context.getString(ralrano.core.R.string.alarm_clock_worn);
								String sFinalInfo = String.format(sInfoFormat, title, count);
								showNotification(context, sFinalInfo);
							}
						}
					}
				}
			};
			// Request failures are ignored, so no reminder appears when the fetch fails.
			Response.ErrorListener error = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
				}
			};

			VolleyRequestHelper mRequestHelper = AppConfig.getRequestHelper(TAG);
			mRequestHelper.getJSONObject4Get(AppConfig.getHostV2() + "notification/learner/usertask/ongoing-plan/?count=6&cat_id=", 180000, true, success, error);
		}
	}


}
