/*
 * Handles JPush broadcasts, but acts only when the user opens a notification; every other action
 * is ignored. It reads the push's JSON extra, then checks whether this app's package owns the top
 * task. If it does, a confirmation activity is started. If not, the JSON is parsed and passed
 * straight to LogicUtils.doJPushAlert. mActivityManager is assigned at the start of each
 * onReceive, and both task-lookup helpers depend on that having happened first.
 */
package com.ralrano.receivers;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GikooJPushReceiver extends BroadcastReceiver {
    public static final String TAG = GikooJPushReceiver.class.getSimpleName();
	private ActivityManager mActivityManager;

	/**
	 * 统一的接口请求
	 */
	private VolleyRequestHelper mRequestHelper;
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		mActivityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		Bundle bundle = intent.getExtras();
		// A broadcast without extras is dropped whatever its action.
		if (bundle == null) {
			return;
		}
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {

		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent
				.getAction())) {

		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent
				.getAction())) {

		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			String jpushInfo = null;
			// Only the EXTRA_EXTRA value is kept. If that key is absent, jpushInfo stays null, and
			// the alert activity then finishes without showing a dialog.
			for (String key : bundle.keySet()) {
				if(key.equals(JPushInterface.EXTRA_EXTRA))
					jpushInfo = bundle.getString(key);
			}

			// 当前应用程序在前台运行
			if (isMPSRunningInForeground()) {
				// The top activity's simple name is forwarded so the alert activity can pass it on
				// to doJPushAlert.
				String runningName = getMPSRunningActivityName();
				Intent pendingIntent = new Intent(context, GikooJPushAlert.class);
				pendingIntent.putExtra("jpush_info", jpushInfo);
				pendingIntent.putExtra("running_name", runningName);
				// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
				// receiver's context, not from an activity.
				pendingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				context.startActivity(pendingIntent);
			} else {
				// 判断jpushInfo是否有数据
				if (jpushInfo != null) {
					JSONObject jsonObj = null;
					try {
						jsonObj = new JSONObject(jpushInfo.trim());
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}

					// The login record is reported only when the running package is MIDH_PACKAGE,
					// and never for "user" pushes.
					if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage())) {
						String type = jsonObj.optString("type");
						if (!"user".equals(type)) {
							loginCountReport();
						}
					}
					// A null running name tells doJPushAlert that no app screen was in front.
					LogicUtils.getInstance().doJPushAlert(context, jsonObj, null);
				}
			}
		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
			// do nothing
		}
	}

	/**
	 * 当前应用是否在前台
	 * 
	 * @return
	 */
	private boolean isMPSRunningInForeground() {
		boolean isForeground = false;
		// Only the single most recent task is asked for. The app counts as foreground only if that
		// task's top activity belongs to this package.
		List<ActivityManager.RunningTaskInfo> taskInfo = mActivityManager.getRunningTasks(1);
		if (taskInfo != null && taskInfo.size() > 0) {
			ComponentName cn = taskInfo.get(0).topActivity;
			if (cn != null) {
				String currentPackage = cn.getPackageName();
				if (currentPackage.equals(AppConfig.getPackage())) {
					isForeground = true;
				}
			}
		}
		return isForeground;
	}

	/**
	 * 取到当前运行的Activity名字（不含包名）
	 * 
	 * @return
	 */
	private String getMPSRunningActivityName() {
		String runningName = null;
		List<ActivityManager.RunningTaskInfo> taskInfo = mActivityManager.getRunningTasks(1);
		if (taskInfo != null && taskInfo.size() > 0) {
			ComponentName cn = taskInfo.get(0).topActivity;
			if (cn != null) {
				String className = cn.getClassName();
				if (className != null) {
					// This cuts the name after the last dot: "com.ralrano.model.main.MPSMainPager"
					// becomes "MPSMainPager". A name with no dot gives -1 + 1 = 0, so the whole
					// name is kept.
					int index = className.lastIndexOf(".") + 1;
					runningName = className.substring(index);
				}
			}
		}
		return runningName;
	}

	/**
	 * 上报一次登录记录
	 */
	private void loginCountReport() {
		// The helper is fetched again on each report and stored in the field. The server's
		// response and any error are ignored.
		mRequestHelper = AppConfig.getRequestHelper(TAG);

		// 请求成功回调
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

			}
		};

		// 请求错误回调
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

			}
		};

		String httpUrl = AppConfig.getHost() + "active-users/login_record/";
		mRequestHelper.getJSONObject4Get(httpUrl, AppConfig.HTTP_TIMEOUT, true,
				success, error);
	}
}
