/*
 * Shows a confirm/cancel dialog for a push notification that was opened while the app was in the
 * foreground. The push data comes in as a JSON string extra, together with the name of the
 * activity that was running. If the string is missing, cannot be parsed or has no "type", the
 * activity finishes without showing anything. Confirm hands the JSON and the running name to
 * LogicUtils.doJPushAlert. Cancel clears the login state for "user" pushes. Both buttons close the
 * dialog and finish the activity.
 */
package com.ralrano.receivers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.LoginTools;
import com.ralrano.utils.Preferences;

import ralrano.core.R;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用在前台时点开JPush通知后弹出的确认对话框
 */
public class GikooJPushAlert extends Activity {

	/**
	 * The dialog on screen. It is kept so that a newer push can dismiss it before showing its own.
	 */
	private MPSAlert2BDialog mJPushAlertWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// -1 is MATCH_PARENT for both width and height, so the window fills the screen.
		getWindow().setLayout(-1,-1);
		String runningName = getIntent().getStringExtra("running_name");
		String jpushInfo = getIntent().getStringExtra("jpush_info");

		if (GeneralTools.isEmpty(jpushInfo)) {
			finish();
			return;
		}

		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(jpushInfo.trim());
		} catch (JSONException e) {
			finish();
			return;
		}

		String type = jsonObj.optString("type");

		if (GeneralTools.isEmpty(type)) {
			finish();
			return;
		}

		mJPushAlertWindow = buildJPushAlertWindow(jsonObj, runningName);
		mJPushAlertWindow.show();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent is stored so that getIntent() below reads the newest push instead of the
		// one that first created the activity.
		setIntent(intent);

		String runningName = getIntent().getStringExtra("running_name");
		String jpushInfo = getIntent().getStringExtra("jpush_info");

		// Unlike onCreate, bad input here just returns, leaving any current dialog and the
		// activity in place.
		if (GeneralTools.isEmpty(jpushInfo)) {
			return;
		}

		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(jpushInfo.trim());
		} catch (JSONException e) {
			return;
		}

		String type = jsonObj.optString("type");

		if (GeneralTools.isEmpty(type)) {
			return;
		}

		// The old dialog is dismissed before its reference is overwritten, so it does not stay on
		// screen with nothing left to close it.
		if (mJPushAlertWindow != null) {
			mJPushAlertWindow.dismiss();
		}

		mJPushAlertWindow = buildJPushAlertWindow(jsonObj, runningName);
		// If showing the dialog fails here, the exception is printed instead of ending the
		// activity.
		try {
			mJPushAlertWindow.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 构建一个AlertDialog显示
	 * 
	 * @param runningName
	 *            当前运行的Activity名字，为了在接口里作回调
	 * @return
	 */
	private MPSAlert2BDialog buildJPushAlertWindow(final JSONObject jpushInfo,
			final String runningName) {
		// The type is captured as final so that the cancel listener can check it later.
		final String type = jpushInfo.optString("type");
		String message = LogicUtils.getInstance().buildJPushAlertMessage(
				GikooJPushAlert.this, type);
		MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
		builder.setTitle(R.string.dialog_general_title);
		builder.setMessage(message);
		builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {

					@Override
					public void onPositiveClick(Dialog dialog) {
						dialog.dismiss();
						// The running activity name is passed through so that doJPushAlert can
						// tell which screen was in front.
						LogicUtils.getInstance().doJPushAlert(
								GikooJPushAlert.this, jpushInfo,
								runningName);
						finish();

					}
				});
		builder.setOnNegativeClickListener(R.string.dialog_btn_cancel, new MPSAlertInterface.NegativeClickListener() {

					@Override
					public void onNegativeClick(Dialog dialog) {
						dialog.dismiss();
						// 当用户选择取消或不登录且推送信息为用户退出登录时重置为以游客身份使用
						if ("user".equals(type)) {
							// The expired-token flag is set before the user data is cleared.
							Preferences.putBoolean("do_token_expired", true);
							LoginTools.clearUserInfoOnLogoutSuccessed();
						}
						finish();
					}
				});
		return builder.create();
	}

}
