/*
 * Schedules a once-a-day reminder alarm and, when it fires, fetches ongoing tasks from the server
 * and posts a status-bar notification about them. The custom alarm action does two things: it
 * starts the asynchronous task fetch, then re-arms the alarm for the next day. A boot-completed
 * broadcast only re-arms, because alarms do not survive a reboot. Every step reads its settings
 * from Preferences: the stored time of day and a switch that allows notifications.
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

	public static final String ACTION_ALARM_RECEIVER = "com.gikoomlp.phone.midh.action.alarm.receiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		GeneralTools.dazhi("闹钟接收的action---->"+action);
		// The alarm broadcast is built with this same action, so only alarms this class set take
		// this branch.
		if(ACTION_ALARM_RECEIVER.equals(action)){
			getTaskDatas(context);	//弹出提示消息
			// AlarmManager.set is one-shot, so the alarm must be re-armed after every fire. This
			// runs without waiting for the network request started above.
			setRingTime(context);
		}else if(Intent.ACTION_BOOT_COMPLETED.equals(action)){	//开机启动
			setRingTime(context);
		}
	}

	/**
	 * 设置闹铃的时间
	 * @param context
	 */
	private void setRingTime(Context context) {
		// The stored value is split as minutes of the day, despite the variable's name. For
		// example, 510 gives 510/60 = 8 hours and 510%60 = 30 minutes, so 08:30. A value of -1
		// means no reminder time is stored, and nothing is scheduled.
		int seconds = Preferences.getInt("my_alarm_id", -1);
		if(seconds != -1){
			 Calendar c = Calendar.getInstance();
             c.set(Calendar.HOUR_OF_DAY, seconds/60);
             c.set(Calendar.MINUTE, seconds%60);
             c.set(Calendar.SECOND, 0);
             c.set(Calendar.MILLISECOND, 0);
             // If today's target time has already passed, the alarm moves to tomorrow. At 09:00
             // with 08:30 stored, it is set for 08:30 the next day.
             if (c.getTimeInMillis() < System.currentTimeMillis()) {
             	c.add(Calendar.DATE, 1);
             }
             Intent ringIntent = new Intent(context,AlarmsReceiver.class);
             ringIntent.setAction(AlarmsReceiver.ACTION_ALARM_RECEIVER);
             // Each call uses the same request code, component and action, so the same
             // PendingIntent is produced and set() replaces any earlier alarm instead of adding a
             // second one.
             PendingIntent pi = PendingIntent.getBroadcast(context, 0, ringIntent, 0);
             AlarmManager alarmManager =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
             alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
		}
	}

	/**
	 * 状态栏弹出提示
	 * @param context
	 * @param text
	 */
	private void showNotification(Context context,String text){
		NotificationManager mNotifMan = (NotificationManager) context.
				getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications are shown unless the "can_alarm" preference has been set to false.
		boolean alarmable = Preferences.getBoolean("can_alarm", true);
		if (alarmable) {
			Notification n = new Notification();
			// Show the LED.
			n.flags |= Notification.FLAG_SHOW_LIGHTS;
			// Set the notification to auto-cancel. This means that the notification
			// is automatically canceled by the system when the user clicks it in
			// the panel.
			n.flags |= Notification.FLAG_AUTO_CANCEL;

			// DEFAULT_ALL turns on the default sound, vibration and lights.
			n.defaults = Notification.DEFAULT_ALL;

			n.when = System.currentTimeMillis();

			// Set the icon.
			n.icon = R.drawable.ic_launcher;

			// Set the text.
			n.tickerText = text;

			// The PendingIntent to launch our activity if the user selects
			// this notification.
			Intent intent = new Intent(context, MPSMainPager.class);
			// Tapping the notification opens the main pager screen.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					intent, 0);
			n.setLatestEventInfo(context,
					context.getString(com.zf.myzxing.R.string.app_name), text, contentIntent);

			// Send the notification, using the icon id as the notification id.
			mNotifMan.notify(n.icon, n);
		}
	}
	
	   /**
     * 从网络中获取进行中的任务并弹出提醒
     */
    private void getTaskDatas(final Context context) {

        // Without a network connection this cycle shows no reminder. The next alarm is still set
        // by the caller.
        boolean hasNetwork = GeneralTools.isNetworkConnected();
        if (hasNetwork) {
            // 请求数据
            Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // A notification appears only if the converted response is non-null and its
                    // count is positive.
                    JSONObject jsonObj = JSONDataConverter.convertTaskAndHistoryJson(response);
                    if (jsonObj != null) {
                        int count = jsonObj.optInt("count");
                        if (count > 0) {
                            JSONArray jsonArr = jsonObj.optJSONArray("results");
                            String title = "";
                            if (jsonArr != null) {
                                title = jsonArr.optJSONObject(0).optString("title"); // 第一个任务的标题
                            }

                            // With no usable title, a fixed message is shown. Otherwise the format
                            // string receives the first task's title and then the total count as
                            // arguments.
                            if (TextUtils.isEmpty(title)) {
                            	showNotification(context, context.getString(ralrano.core.R.string.alarm_clock_worn1));
                            } else { // 存在标题
                                String sInfoFormat = context.getString(ralrano.core.R.string.alarm_clock_worn);
                                String sFinalInfo = String.format(sInfoFormat, title, count);
                                // 通知栏上显示消息
                                showNotification(context, sFinalInfo);
                            }
                        }
                    }

                }
            };

            // Request failures are ignored, so no notification is shown for that day.
            Response.ErrorListener error = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            };

            VolleyRequestHelper mRequestHelper = AppConfig.getRequestHelper(TAG);
            // The query sends count=6 and an empty cat_id to the ongoing-plan endpoint.
            String httpUrl = AppConfig.getHostV2() + "notification/learner/usertask/ongoing-plan/?count=6&cat_id=";
            mRequestHelper.getJSONObject4Get(httpUrl, AppConfig.HTTP_TIMEOUT, true,
            				success, error);
        }
    }
}
