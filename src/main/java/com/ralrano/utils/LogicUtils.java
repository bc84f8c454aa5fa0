/*
 * Runs app-wide side tasks through one lazily created instance that shares a single request
 * helper. It posts a custom ratio record, replays a login with stored credentials, registers
 * device details, handles token expiry, and turns incoming push messages into screen navigation.
 * doRefreshUserInfoByLogin calls reportDeviceInfoAfterLogin from its success callback, after the
 * returned user info has been saved. Push handling uses doJPushAlert to pick the screen and
 * buildJPushAlertMessage to pick the text; a "mobiletaskwork" push first fetches task details over
 * the network, and the screen opens from the response callback. Which login screen opens depends
 * on the configured package.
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
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.app.AppManager;
import com.ralrano.listeners.OnSubmitCustomRatioCallback;
import com.ralrano.model.admin.history.SuperRecordMobileTaskDetailPager;
import com.ralrano.model.admin.main.MPSSuperPager;
import com.ralrano.model.livecourse.CoursVideoPager;
import com.ralrano.model.login.BaseLoginPager;
import com.ralrano.model.login.MPSLoginPager;
import com.ralrano.model.login.MPSLoginPager_Custom;
import com.ralrano.model.login.MPSLoginPager_StarBucks;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.model.mobiletask.MPSMobileTaskPreviewPager;
import com.ralrano.model.news.MPSNewsDetailPager;
import com.ralrano.model.zhiliao.MPSZhiLiaoDetailPager;
import com.ralrano.oem.controller.AppConfig;

import ralrano.core.R;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.utils.EncryptUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LogicUtils {
	
	private final static String TAG = LogicUtils.class.getSimpleName();
	
	/**
	 * Created on the first getInstance call and then reused, so every request from this class goes
	 * through the same helper.
	 */
	private static LogicUtils instance = null;
	
	private VolleyRequestHelper mRequestHelper = null;
	
	private LogicUtils() {
		// The helper is obtained under this class's simple name, so all requests made here share
		// that one tag.
		mRequestHelper = AppConfig.getRequestHelper(LogicUtils.TAG);
	}
	
	public static LogicUtils getInstance() {
		// The outer check skips locking once the instance exists. The inner check, under the lock,
		// stops two threads that both saw null from each building an instance.
		if (instance == null) {
			synchronized (LogicUtils.class) {
				if (instance == null) {
					instance = new LogicUtils();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Reports success only when the server's "code" is 0. Any other code, or a network error,
	 * reports failure. A null response body notifies neither method. The callback may be null.
	 */
	public void submitCustomRatio(Map<String, Object> params, final OnSubmitCustomRatioCallback callback) {
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (response != null) {
					// optInt yields 0 when "code" is absent, so a body without a code counts as
					// success.
					int code = response.optInt("code");
					if (code == 0) {
						if (callback != null)
							callback.onSubmitSuccess();
					} else {
						if (callback != null)
							callback.onSubmitFailed();
					}
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (callback != null)
					callback.onSubmitFailed();
			}
		};
		String url = AppConfig.getCustomHost() + "course/starbucks/class/record/";
		mRequestHelper.getJSONObject4PostWithJsonParam(url, params, AppConfig.HTTP_TIMEOUT, true, success, error);
	}
	
	/**
	 * Sends a login request built from the username and password held in Preferences. The error
	 * listener is empty, so a failed refresh leaves the saved state untouched and tells no one.
	 */
	public void doRefreshUserInfoByLogin(final Context context) {
		final String username = Preferences.getString("username", "");
		final String password = Preferences.getString("password", "");
		
		String domain = AppConfig.getDomain();
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", username);
		// Only the encrypted form of the password is sent. It is produced by
		// EncryptUtil.buildECBString, keyed on the username joined to a fixed suffix. The stored
		// plain value is what the success callback saves again.
		params.put("password", EncryptUtil.buildECBString(username + "gikoo@2013", password));
		params.put("domain", domain);
		params.put("auth", "token");
		params.put("platform", "mlp");
		
		params.put("client_version", GeneralTools.getVersion(context));
		params.put("device_name", android.os.Build.MODEL);
		params.put("os", "1");
		params.put("os_version", String.valueOf(android.os.Build.VERSION.SDK_INT));

		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (response != null) {
					// Any non-null body is treated as a successful login, because "code" is not
					// checked here. The device report is started only after the user info has been
					// saved.
					LoginTools.saveUserInfoOnLoginSuccessed(response, username, password, AppConfig.getDomain(), false);
					
					LogicUtils.this.reportDeviceInfoAfterLogin(context);
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		};
		mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHost() + "user/login/", params, AppConfig.HTTP_TIMEOUT, false, success, error);
	}
	
	/**
	 * Posts the device token, MAC address, model and version details. The server-assigned id is
	 * stored as "device_id" only when "code" is 0 and "detail" is present. Errors are ignored, and
	 * the previous id is kept.
	 */
	public void reportDeviceInfoAfterLogin(final Context context) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("notification_type", "2");
		params.put("device_token", Preferences.getString("token", ""));
		params.put("mac_addr", getMacAddress(context));
		params.put("device_name", android.os.Build.MODEL);
		params.put("client_version", GeneralTools.getVersion(context));
		params.put("os_version", String.valueOf(android.os.Build.VERSION.SDK_INT));
		params.put("os", "1");
		
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (response != null) {
					int code = response.optInt("code");
					if (code == 0) {
						JSONObject detail = response.optJSONObject("detail");
						if (detail != null) {
							// optString returns an empty string when "id" is missing, so a detail
							// without an id overwrites the stored device_id with "".
							String deviceId = detail.optString("id");
							Preferences.putString("device_id", deviceId);
						}
					}
				}
			}
		};
		final Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		};
		
		String url = AppConfig.getHost() + "notification/client/";
		mRequestHelper.getJSONObject4PostWithJsonParam(url, params, AppConfig.HTTP_TIMEOUT, true, success, error);
	}
	
	/**
	 * Returns the twelve-zero fallback in four cases: there is no wifi service, there is no
	 * connection info, the reported address is empty, or any exception is thrown.
	 */
	public static String getMacAddress(Context context) {
	    // wifi mac地址  
	    String mac = "000000000000";
	    try {
	    	WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	    	WifiInfo info = (wifi == null) ? null : wifi.getConnectionInfo();
	    	if (info != null && !TextUtils.isEmpty(info.getMacAddress())) {
	    		mac = info.getMacAddress();
	    	}
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }

	    return mac;
	}
	
	/**
	 * 当token过期后，提示登录
	 * */
	public void showAlertAfterTokenExpired(final Context context) {
		// A null context skips everything, including setting the expiry flag.
		if (context != null) {
			try {
				// The "do_token_expired" flag limits this to the first expiry. Once it is true,
				// later calls do nothing until something else resets it. doJPushAlert also sets
				// it.
				boolean hasDoExpired = Preferences.getBoolean("do_token_expired", false);
				if (!hasDoExpired) {
					Preferences.putBoolean("do_token_expired", true);
					
					// User info is cleared before the dialog appears, so pressing Cancel still
					// leaves the user logged out.
					LoginTools.clearUserInfoOnLogoutSuccessed();
					
					MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(context);
					builder.setTitle(R.string.dialog_general_title);
					builder.setMessage(R.string.token_invalid);
					builder.setOnPositiveClickListener(R.string.dialog_btn_re_entry, new MPSAlertInterface.PositiveClickListener() {
						@Override
						public void onPositiveClick(Dialog dialog) {
							dialog.dismiss();
							
							//结束掉其他打开的页面
							AppManager.getAppManager().finishAllActivity();
							
							Intent intent = null;
							// Login screen choice: the base package opens MPSLoginPager; the
							// starbucks or QHTF package opens MPSLoginPager_StarBucks; any other
							// package opens MPSLoginPager_Custom when isCustomLoginPage is true,
							// and BaseLoginPager otherwise. doJPushAlert repeats this chain.
							if (AppConfig.PKG_BASE.equals(AppConfig.getPackage())) {
								intent = new Intent(context, MPSLoginPager.class);
							} else {
								if (AppConfig.PKG_STARBUCKS.equals(AppConfig.getPackage()) 
										|| AppConfig.QHTF_PACKAGE.equals(AppConfig.getPackage())) {
									intent = new Intent(context, MPSLoginPager_StarBucks.class);
								} else {
									if (AppConfig.isCustomLoginPage()) {
										intent = new Intent(context, MPSLoginPager_Custom.class);
									} else {
										intent = new Intent(context, BaseLoginPager.class);
									}
								}
							}
							context.startActivity(intent);
						}
					});
					builder.setOnNegativeClickListener(R.string.dialog_btn_cancel, null);
					builder.create().show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * runningName is compared with activity simple names to tell which screen is showing. Null is
	 * treated as no screen showing, and each branch then adds FLAG_ACTIVITY_NEW_TASK before
	 * starting the activity. Most branches do nothing when their target screen is already the one
	 * running.
	 */
	public void doJPushAlert(Context context, JSONObject jpushInfo, String runningName) {
		if (jpushInfo != null) {
			try {
				String type = jpushInfo.optString("type");
				if ("user".equals(type)) { //用户被管理员踢出，用户密码被修改
					// A push of type "user" is ignored while any of the four login screens is
					// running, so a second login screen is not stacked on top.
					if (!BaseLoginPager.class.getSimpleName().equals(runningName) && 
							!MPSLoginPager_StarBucks.class.getSimpleName().equals(runningName) && 
							!MPSLoginPager_Custom.class.getSimpleName().equals(runningName) && 
							!MPSLoginPager.class.getSimpleName().equals(runningName)) {
						// Setting the flag here means a later showAlertAfterTokenExpired call
						// skips its dialog.
						Preferences.putBoolean("do_token_expired", true);
						
						LoginTools.clearUserInfoOnLogoutSuccessed();
						
						//结束掉其他打开的页面
						AppManager.getAppManager().finishAllActivity();
						
						Intent intent = null;
						if (AppConfig.PKG_BASE.equals(AppConfig.getPackage())) {
							intent = new Intent(context, MPSLoginPager.class);
						} else {
							if (AppConfig.PKG_STARBUCKS.equals(AppConfig.getPackage()) 
									|| AppConfig.QHTF_PACKAGE.equals(AppConfig.getPackage())) {
								intent = new Intent(context, MPSLoginPager_StarBucks.class);
							} else {
								if (AppConfig.isCustomLoginPage()) {
									intent = new Intent(context, MPSLoginPager_Custom.class);
								} else {
									intent = new Intent(context, BaseLoginPager.class);
								}
							}
						}
						// Every branch of the chain above assigns intent, so it is never null
						// here.
						if (runningName == null) {
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}
						context.startActivity(intent);
					}
				} else if ("news".equals(type)) { //新闻
					if (!MPSNewsDetailPager.class.getSimpleName().equals(runningName)) {
						int id = jpushInfo.optInt("id");
						Intent intent = new Intent(context, MPSNewsDetailPager.class);
						Bundle bundle = new Bundle();
						bundle.putInt("news_id", id);
						// "news_re_start" is true exactly when runningName is null.
						bundle.putBoolean("news_re_start", !(runningName != null));
						intent.putExtras(bundle);
						if (runningName == null) {
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}
						context.startActivity(intent);
					}
				} else if ("livecourse".equals(type)) { //直播课程
					if (!CoursVideoPager.class.getSimpleName().equals(runningName)) {
						String taskId = jpushInfo.optString("id");
						// If "content" is missing, optJSONObject returns null, and the optString
						// call throws. The outer catch then swallows it, and nothing opens.
						String liveCourseId = jpushInfo.optJSONObject("content").optString("id");
						Intent intent = new Intent(context, CoursVideoPager.class);
						Bundle bundle = new Bundle();
						bundle.putString("task_id", taskId);
						bundle.putString("live_course_id", liveCourseId);
						bundle.putBoolean("live_course_ratio_false", true);
						intent.putExtras(bundle);
						if (runningName == null) {
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}
						context.startActivity(intent);
					}
				} else if ("task".equals(type)) { //课程
					// The static flag tells MPSMainPager which section to open. When a screen is
					// running, FLAG_ACTIVITY_CLEAR_TOP brings an existing main screen forward and
					// finishes the screens above it.
					MPSMainPager.jpushOpenTask = true;
					Intent intent = new Intent(context, MPSMainPager.class);
					if (runningName == null) {
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					} else {
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					}
					context.startActivity(intent);
				} else if ("mobiletaskwork".equals(type)) { //任务分发
					// No screen opens here. Navigation happens later, in the request callbacks.
					checkMobileTaskDatas(jpushInfo, runningName, context);
				} else if ("mobiletaskworkreview".equals(type)) { //任务批注
					MPSMainPager.jpushOpenHistory = true;
					Intent intent = new Intent(context, MPSMainPager.class);
					if (runningName == null) {
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					} else {
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					}
					context.startActivity(intent);
				} else if ("planediscuss".equals(type)) { //计划讨论
					if (!MPSZhiLiaoDetailPager.class.getSimpleName().equals(runningName)) {
						Intent intent = new Intent(context, MPSZhiLiaoDetailPager.class);
						intent.putExtra("dataid", jpushInfo.optInt("id"));
						if (runningName == null) {
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}
						context.startActivity(intent);
					}
				} else if ("planesubject".equals(type)) { //副标题更新
					MPSMainPager.jpushOpenZhiliao = true;
					Intent intent = new Intent(context, MPSMainPager.class);
					if (runningName == null) {
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					} else {
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					}
					context.startActivity(intent);
				} else if ("material".equals(type)) { //资料
					// When MPSSuperPager is the running screen, the push switches its fragment to
					// index 4 in place, through the static mContext. Otherwise a new MPSSuperPager
					// is launched with "push_material" set.
					if (MPSSuperPager.class.getSimpleName().equals(runningName)) {
						((MPSSuperPager)MPSSuperPager.mContext).switchToFragmentIndex(4);
					} else {
						Intent intent = new Intent(context, MPSSuperPager.class);
						intent.putExtra("push_material", true);
						if (runningName == null) {
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}
						context.startActivity(intent);
					}
				} else if (!MPSMainPager.class.getSimpleName().equals(runningName)) {
					Intent intent = new Intent(context, MPSMainPager.class);
					if (runningName == null) {
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					context.startActivity(intent);
				}
			} catch (Exception e) {
				// Every exception from parsing or navigation is logged and swallowed, so a
				// malformed push never reaches the caller.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Fetches the task named by the push "id". When "task_status" is 3, it downloads the text at
	 * "conf_url" and opens a preview with it. Any other status opens the detail screen with the
	 * full response. Every failure path shows the same toast.
	 */
	private void checkMobileTaskDatas(JSONObject jpushInfo, final String runningName, final Context context) {
		String id = jpushInfo.optString("id");
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.v("tbp", "detail res:" + response);
				
				if (response != null) {
					int taskStatus = response.optInt("task_status");
					// optInt yields 0 when "task_status" is absent, so a body without a status
					// takes the detail-screen branch.
					if (taskStatus == 3) {
						String confUrl = null;
						if (response != null) {
							confUrl = response.optString("conf_url");
						}
						// The literal "null" is rejected too, because optString turns a JSON null
						// into the string "null".
						if (!GeneralTools.isEmpty(confUrl) && !"null".equals(confUrl)) {
							Response.Listener<String> success = new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
									if (response != null) {
										Intent intent = new Intent(context, MPSMobileTaskPreviewPager.class);
										intent.putExtra("title_res_id", R.string.plantask_see_title);
										intent.putExtra("net_conf", response);
										if (runningName == null) {
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										}
										context.startActivity(intent);
									} else {
										GeneralTools.showToast(
												context, R.string.plantask_comment_conf_invalid);
									}
								}
							};
							Response.ErrorListener error = new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									GeneralTools.showToast(
											context, R.string.plantask_comment_conf_invalid);
								}
							};
							// This second request fetches the configuration as a raw string. Its
							// body becomes the "net_conf" extra.
							mRequestHelper.getStringObject4Get(confUrl, AppConfig.HTTP_TIMEOUT, false, success, error);
						} else {
							GeneralTools.showToast(
									context, R.string.plantask_comment_conf_invalid);
						}
					} else {
						Intent intent = new Intent(context, SuperRecordMobileTaskDetailPager.class);
						// The whole task JSON is passed as a string, so the detail screen does not
						// need to fetch it again.
						intent.putExtra("mobiletask_detail", response.toString());
						intent.putExtra("isFromeJpush", true);
						if (runningName == null) {
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}
						context.startActivity(intent);
					}
				} else {
					GeneralTools.showToast(
							context, R.string.plantask_comment_conf_invalid);
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				GeneralTools.showToast(
						context, R.string.plantask_comment_conf_invalid);
			}
		};
		// A push without "id" gives an empty path segment, and the request then goes to
		// ".../mobiletaskwork//".
		String httpUrl = AppConfig.getHost() + "mobile/mobiletaskwork/" + id + "/";
		mRequestHelper.getJSONObject4Get(
				httpUrl, AppConfig.HTTP_TIMEOUT, true, success, error);
	}
	
	/**
	 * Maps each push type to its localized text, covering the same set of types that doJPushAlert
	 * handles. A null or unrecognized type falls back to jpush_type_else, and the equals calls on
	 * the literals cannot throw on null.
	 */
	public String buildJPushAlertMessage(Context context, String type) {
		/*type 的定义如下：
		“user” 用户被管理员踢出
		"news" 新闻
		“livecourse” 直播课程
		"task" 课程任务
		"material" 资料刷新
		"planediscuss" 计划讨论
		"planesubject" 计划课程推荐/副标题更新
		"mobiletaskwork" 新任务分发
		"mobiletaskworkreview" 已经做过的任务被批注*/
		if ("user".equals(type)) {
			return context.getString(R.string.jpush_type_user);
		} else if ("news".equals(type)) {
			return context.getString(R.string.jpush_type_news);
		} else if ("livecourse".equals(type)) {
			return context.getString(R.string.jpush_type_livecourse);
		} else if ("task".equals(type)) {
			return context.getString(R.string.jpush_type_task);
		} else if ("mobiletaskwork".equals(type)) {
			return context.getString(R.string.jpush_type_mobiletaskwork);
		} else if ("mobiletaskworkreview".equals(type)) {
			return context.getString(R.string.jpush_type_mobiletaskworkreview);
		} else if ("planediscuss".equals(type)) {
			return context.getString(R.string.jpush_type_planediscuss);
		} else if ("planesubject".equals(type)) {
			return context.getString(R.string.jpush_type_planesubject);
		} else if ("material".equals(type)) {
			return context.getString(R.string.jpush_type_material);
		} else {
			return context.getString(R.string.jpush_type_else);
		}
	}
}
