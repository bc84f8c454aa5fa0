/*
 * Runs the login screen. It collects a username, a password and, for AppConfig.PKG_BASE builds, a
 * domain, then posts them to the host's user/login/ endpoint and opens either the password-change
 * screen or the main screen, depending on the response. The forgot-password button has two paths.
 * For GIKOO_SPACE_PACKAGE it confirms and posts to the forget-password URL. Otherwise it asks the
 * v3 user/resetpasswd/ endpoint how the account resets and opens FindPasswordPager. The fields
 * mUsername, mDomain, method, address, hasRequiredPasswd and isAccountChanged carry state from one
 * click or response to the next. Every request goes through one VolleyRequestHelper, whose
 * cancelRequest runs on pause and when the wait dialog is cancelled.
 */
package com.ralrano.model.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.app.MPSApplication;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.controller.AppHttpUrls;
import com.ralrano.services.GetPasswdCountDownService;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.LoginTools;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.appmsg.AppMsg;
import ralrano.core.appmsg.MsgHelper;
import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.EncryptUtil;
import ralrano.core.utils.Trace;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "SetJavaScriptEnabled", "HandlerLeak" })
public class MPSLoginPager extends BaseActivity implements View.OnClickListener {
	public static final String TAG             = MPSLoginPager.class.getSimpleName();
	// Message code for the handler that restyles the login button; EditWatcher sends it only in
	// GIKOO_SPACE_PACKAGE builds.
	public static final int    INIT_REGISET_BTN = 0x00;
	protected MPSWaitDialog mDialog;

	private EditText mUsernameEditor, mPasswordEditor, mDomainEditor;
	private ImageView mUsernameReset, mPasswordReset, mDomainReset, mPowerBy;
	private TextView mLoginBtn, mQuickExperience, mForgotPassword;
	private Button mRegisterBtn;

	private RelativeLayout mDomainRel;

	private EditWatcher mUserWatcher, mPsdWatcher, mDomainWatcher;
	// Set from the editors on each login click; mUsername and mDomain are overwritten again after
	// a successful reset lookup, so a later forgot-password click can tell whether the account or
	// domain was edited since.
	private String mUsername, mPassword, mDomain;
	private VolleyRequestHelper mRequestHelper;
	// Becomes true when the account or domain differs from the last lookup, and stays true until
	// dealNetDataStep1 clears it.
	private boolean isAccountChanged = false;
	// True after a successful reset lookup; with isAccountChanged false it lets forgot-password
	// reuse method and address without a new request.
	private boolean hasRequiredPasswd = false;
	private int method;
	private String address = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_login_pager);
		GeneralTools.dazhi("LoginPager   onCreate");
		MPSApplication.hasShowSuperGuide = false;

		initViews();

		// The flag defaults to true and is cleared before the alert is shown, so the shortcut
		// alert appears only on the first launch that reaches here.
		boolean isShow = Preferences
				.getBoolean("show_shortcut_alert", true);
		if (isShow) {
			Preferences.putBoolean("show_shortcut_alert", false);
			LoginTools.doShortcutAlert(this);
		}
	}

	private void initViews() {
		// All three requests on this screen use this one helper, so the dialog's cancel callback
		// and onPause reach whichever request is in flight.
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
				new MPSWaitDialog.OnDialogCancelListener() {

					@Override
					public void onCancel() {
						mRequestHelper.cancelRequest();
					}
				});

		mLoginBtn = (TextView) findViewById(R.id.login_btn);
		mQuickExperience = (TextView) findViewById(R.id.quick_experience_btn);
		mForgotPassword = (TextView) findViewById(R.id.forgot_password_btn);

		mUsernameEditor = (EditText) findViewById(R.id.et_login_user);
		mPasswordEditor = (EditText) findViewById(R.id.et_login_psd);
		mDomainEditor = (EditText) findViewById(R.id.et_login_domain);

		mUsernameReset = (ImageView) findViewById(R.id.ic_user_reset);
		mPasswordReset = (ImageView) findViewById(R.id.ic_psd_reset);
		mDomainReset = (ImageView) findViewById(R.id.ic_domain_reset);
		mPowerBy = (ImageView) findViewById(R.id.ic_powered_by);
		mRegisterBtn = (Button) findViewById(R.id.register_btn);

		mDomainRel = (RelativeLayout) findViewById(R.id.login_domain_layout);

		mUserWatcher = new EditWatcher(mUsernameReset);
		mPsdWatcher = new EditWatcher(mPasswordReset);
		mDomainWatcher = new EditWatcher(mDomainReset);

		mUsernameEditor.addTextChangedListener(mUserWatcher);
		mPasswordEditor.addTextChangedListener(mPsdWatcher);
		mDomainEditor.addTextChangedListener(mDomainWatcher);

		mUsernameReset.setOnClickListener(this);
		mPasswordReset.setOnClickListener(this);
		mDomainReset.setOnClickListener(this);
		mPowerBy.setOnClickListener(this);
		// Pre-fills the username saved under "username"; the default is null.
		mUsernameEditor.setText(Preferences.getString(
				"username", null));
		mForgotPassword.setVisibility(View.VISIBLE);
		mLoginBtn.setOnClickListener(this);
		mQuickExperience.setOnClickListener(this);
		mForgotPassword.setOnClickListener(this);

		// 个性化配置
		oemConfigure();
	}

	private void oemConfigure() {
		mQuickExperience.setVisibility(View.GONE);
		inputConfigure();
		loginBtConfigure();
	}

	private void loginBtConfigure() {
		// Starts the button in the faded translucent colour; the handler switches it to the solid
		// colour once both username and password hold text.
		if (AppConfig.GIKOO_SPACE_PACKAGE.equals(AppConfig.getPackage())) {
			// 登录按钮渐变(淡淡的)
			mLoginBtn.setBackgroundColor(Color.parseColor("#b0e70834"));
		}
	}

	private void inputConfigure() {
		// Only PKG_BASE builds show the domain field; other builds rely on AppConfig.getDomain()
		// in every request.
		if (AppConfig.getPackage().equals(AppConfig.PKG_BASE)) {
			mDomainRel.setVisibility(View.VISIBLE);
		} else {
			mDomainRel.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// The login path checks in order: network, then the special password strings, then
		// required fields, then an optional domain switch, and only then doLogin.
		if (v == mLoginBtn) {
			if (!GeneralTools.isNetworkConnected()) {
				MsgHelper.createSimpleMsg(this,
						ralrano.core.R.string.common_network_disable, AppMsg.STYLE_ALERT)
						.show();
				return;
			}
			mUsername = mUsernameEditor.getText().toString().trim();
			mPassword = mPasswordEditor.getText().toString().trim();
			//切换到baoming域名和api
			if ((TextUtils.isEmpty(mUsername) || "null".equals(mUsername)) && "*#*#2846#*#*".equals(mPassword)) {
				String OEMDomain = AppConfig.getDomain();
				String OEMHost = AppConfig.getHost();
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("domain", OEMDomain);
					jsonObject.put("host", OEMHost);
					AppConfig.getConfig().setOemInfo(jsonObject.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				AppConfig.getConfig().setAppDomain("baoming");
				AppConfig.getConfig().setAppHostV2("http://baoming.server.example/api/v2/");
				AppConfig.getConfig().setAppHostV3("http://baoming.server.example/api/v3/");
				AppConfig.getConfig().setAppCustomHost("http://baoming.server.example/api/custom/");
				AppConfig.getConfig().setAppHost("http://baoming.server.example/api/v1/");
				Toast.makeText(this, "切换到baoming域名", Toast.LENGTH_SHORT).show();
				return;
			} else if ((TextUtils.isEmpty(mUsername) || "null".equals(mUsername)) && "*#*#2580#*#*".equals(mPassword)) {
				String OEMDomain = AppConfig.getDomain();
				String OEMHost = AppConfig.getHost();
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("domain", OEMDomain);
					jsonObject.put("host", OEMHost);
					AppConfig.getConfig().setOemInfo(jsonObject.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				AppConfig.getConfig().setAppDomain("test");
				AppConfig.getConfig().setAppHostV2("http://test.server.example/api/v2/");
				AppConfig.getConfig().setAppHostV3("http://test.server.example/api/v3/");
				AppConfig.getConfig().setAppCustomHost("http://test.server.example/api/custom/");
				AppConfig.getConfig().setAppHost("http://test.server.example/api/v1/");
				Toast.makeText(this, "切换到test域名", Toast.LENGTH_SHORT).show();
				return;
			} else if ((TextUtils.isEmpty(mUsername) || "null".equals(mUsername)) && "*#*#6482#*#*".equals(mPassword)) {
				try {
					String oemString = AppConfig.getConfig().getOemInfo();
					// With nothing saved there is nothing to restore, so the click does nothing.
					if (TextUtils.isEmpty(oemString) || "null".equals(oemString)) {
						return;
					}
					JSONObject jsonObject = new JSONObject(oemString);
					if (jsonObject != null) {
						String OEMDomain = jsonObject.optString("domain");
						String OEMHost = jsonObject.optString("host");
						AppConfig.getConfig().setAppDomain(OEMDomain);
						AppConfig.getConfig().setAppHost(OEMHost);
						// The v2, v3 and custom hosts are derived by replacing every "v1" in the
						// saved host; for example ".../api/v1/" becomes ".../api/v2/",
						// ".../api/v3/" and ".../api/custom/".
						AppConfig.getConfig().setAppHostV2(OEMHost.replace("v1", "v2"));
						AppConfig.getConfig().setAppHostV3(OEMHost.replace("v1", "v3"));
						AppConfig.getConfig().setAppCustomHost(OEMHost.replace("v1", "custom"));
						Toast.makeText(this, "切换到原域名", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return;
			}
			// PKG_BASE builds also require the domain text; other builds require only username and
			// password.
			if (AppConfig.PKG_BASE.equals(AppConfig.getPackage())) {
				if (GeneralTools.isAnyEmpty(mUsername, mPassword,
						mDomainEditor.getText().toString().trim())) {
					MsgHelper.createSimpleMsg(this,
							ralrano.core.R.string.login_editor_null2, AppMsg.STYLE_ALERT)
							.show();
					return;
				}
			} else {
				if (GeneralTools.isAnyEmpty(mUsername, mPassword)) {
					MsgHelper.createSimpleMsg(this, ralrano.core.R.string.login_editor_null,
							AppMsg.STYLE_ALERT).show();
					return;
				}
			}
			// A non-empty domain is applied to the global config before doLogin reads
			// AppConfig.getDomain() and getHost().
			mDomain = mDomainEditor.getText().toString().trim();
			if (!GeneralTools.isEmpty(mDomain)) {
				AppConfig.getConfig().changeDomainAndHost(mDomain);
			}
			doLogin();
		} else if (v == mForgotPassword) {
			// 忘记密码逻辑处理
			if(!AppConfig.getPackage().equals(AppConfig.GIKOO_SPACE_PACKAGE) && checkGetPasswdInput()){
				// 帐号或domain改变后需要重新请求
				if(mUsername != null && mDomain != null){
					// This compares the editors with the values recorded by the last login click
					// or successful lookup; any difference forces a new lookup.
					if(!mUsername.equals(mUsernameEditor.getText().toString().trim()) ||
							!mDomain.equals(mDomainEditor.getText().toString().trim())){
						isAccountChanged = true;
					}
				}
				// The cached method and address are reused only when a lookup succeeded before and
				// neither account nor domain changed; otherwise a new resetpasswd request is sent.
				if(hasRequiredPasswd && !isAccountChanged){
					Intent to = new Intent(MPSLoginPager.this,FindPasswordPager.class);
					to.putExtra("method", method);
					to.putExtra("address",address);
					to.putExtra("account", mUsernameEditor.getText().toString().trim());
					to.putExtra("domain", mDomainEditor.getText().toString().trim());
					startActivity(to);
					overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
				}else{
					postGetPasswdStep1(MPSLoginPager.this);
				}
			}
			// This is a separate if, not an else, but its condition never holds when the branch
			// above ran.
			if (AppConfig.getPackage().equals(AppConfig.GIKOO_SPACE_PACKAGE)) {
				String userName = mUsernameEditor.getText().toString().trim();
				if (TextUtils.isEmpty(userName)) {
					MsgHelper.createSimpleMsg(this,
							ralrano.core.R.string.login_username_null, AppMsg.STYLE_INFO)
							.show();
				} else {
					MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(
							this);
					builder.setTitle(ralrano.core.R.string.dialog_general_title);
					String msg = String.format(
							getString(ralrano.core.R.string.find_psd_worn), mUsernameEditor
									.getText().toString().trim());
					builder.setMessage(msg);

					builder.setOnPositiveClickListener(ralrano.core.R.string.alert_yes2,
							new MPSAlertInterface.PositiveClickListener() {

								@Override
								public void onPositiveClick(Dialog dialog) {
									dialog.dismiss();
									String user = mUsernameEditor.getText()
											.toString().trim();
									// The username is read again at confirm time, so edits made
									// while the dialog is open are used.
									FindPassWord(user);

								}
							});
					builder.setOnNegativeClickListener(ralrano.core.R.string.alert_no1,
							new MPSAlertInterface.NegativeClickListener() {

								@Override
								public void onNegativeClick(Dialog dialog) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				}
			}
		} else if (v == mRegisterBtn) {
			Intent intent = new Intent();
			intent.setClass(this, MPSRegisterPager.class);
			startActivity(intent);
		} else if(v == mUsernameReset) {
			mUsernameEditor.setText("");
		} else if(v == mPasswordReset) {
			mPasswordEditor.setText("");
		} else if(v == mDomainReset) {
			mDomainEditor.setText("");
		} else if (v == mQuickExperience) {
			Intent to = new Intent(MPSLoginPager.this,
					ActivityQuickExperience.class);
			startActivityForResult(to, 0);
			overridePendingTransition(R.anim.v4_anim_right_in_3s,
					R.anim.v4_anim_zoomout_95p_3s);
		} else if (v == mPowerBy) {
			Uri uri = Uri.parse("http://www.vendor.example");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		}

	}

	// Returns true only when both username and domain are non-empty, and shows an alert for the
	// first missing one. In PKG_BASE builds the typed domain is checked and, if non-empty, applied
	// to the config even when the username turns out empty. Other builds check the configured
	// domain.
	private boolean checkGetPasswdInput() {
		boolean ret = false;
		String domain = AppConfig.getDomain();
		if (AppConfig.getPackage().equals(AppConfig.PKG_BASE)) {
			domain = mDomainEditor.getText().toString().trim();
			if (!GeneralTools.isEmpty(domain)) {
				AppConfig.getConfig().changeDomainAndHost(domain);
			}
		}
		if (GeneralTools.isEmpty(mUsernameEditor.getText().toString().trim())) {
			MsgHelper.createSimpleMsg(this, ralrano.core.R.string.login_editor_null4,
					AppMsg.STYLE_ALERT).show();
		} else if (GeneralTools.isEmpty(domain)) {
			MsgHelper.createSimpleMsg(this, ralrano.core.R.string.login_editor_null5,
					AppMsg.STYLE_ALERT).show();
		} else {
			ret = true;
		}
		return ret;
	}

	// Posts username, the configured domain and platform "mlp" to the forget-password URL, and
	// reports the outcome in a dialog or a message.
	private void FindPassWord(String userName) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		mDialog.show();
		params.put("username", userName);
		params.put("domain", AppConfig.getDomain());
		params.put("platform", "mlp");
		Trace.i("mzw", "find password params == " + params);
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				Trace.i("mzw", "forget psd url === " + response);
				if (response != null) {
					// Code 0 shows the sent-to-phone dialog; 4003 or 4004 means a bad username;
					// 4007 a failed SMS; 4008 a failed password change. Any other code shows
					// nothing.
					int code = response.optInt("code");
					String inputText = mUsernameEditor.getText()
							.toString().trim();
					if (code == 0) {
						MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(
								MPSLoginPager.this);
						builder.setTitle(ralrano.core.R.string.dialog_general_title);
						builder.setMessage(String.format(
								getString(ralrano.core.R.string.send_psd_to_phone),
								inputText));
						builder.setOnPositiveClickListener(
								ralrano.core.R.string.confirm_exitdialog, null);
						builder.create().show();
					} else if (code == 4003 || code == 4004) {
						MsgHelper.createSimpleMsg(MPSLoginPager.this,
								ralrano.core.R.string.login_username_input_error,
								AppMsg.STYLE_INFO).show();
					} else if (code == 4007) {
						MsgHelper.createSimpleMsg(MPSLoginPager.this,
								ralrano.core.R.string.login_sms_send_failed,
								AppMsg.STYLE_INFO).show();
					} else if (code == 4008) {
						MsgHelper.createSimpleMsg(MPSLoginPager.this,
								ralrano.core.R.string.login_change_password_failed,
								AppMsg.STYLE_INFO).show();
					}

				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				// Only 401 or 403 triggers the token-expired alert; other failures just close the
				// wait dialog.
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(
								MPSLoginPager.this);
					}
				}
			}
		};
		String url = AppHttpUrls.URL_FORGET_PASSWORD;
		// 替换接口版本v1为custom
		url = url.replace("v1", "custom");
		mRequestHelper.getJSONObject4PostWithJsonParam(url, params,
				AppConfig.HTTP_TIMEOUT, true, success, error);
	}

	private void doLogin() {

		// Login parameters: the username and domain in plain form, the encrypted password, and
		// device details for the server.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", mUsername);
		// The password is not sent as typed: EncryptUtil.buildECBString is keyed with the username
		// followed by a fixed suffix.
		params.put("password", EncryptUtil.buildECBString(
				mUsername + "gikoo@2013", mPassword));// 密码需要使用用户名做为key加密
		params.put("domain", AppConfig.getDomain());
		params.put("auth", "token");
		params.put("platform", "mlp");
		params.put("client_version", GeneralTools.getVersion(this));
		params.put("device_name", android.os.Build.MODEL);
		params.put("os", "1");
		// The SDK level is sent as a string, for example "30".
		params.put("os_version", Build.VERSION.SDK_INT + "");

		mDialog.show();

		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				Log.v("tbp", "login response received");
				if (response != null) {
					// User info is saved before any screen change; mDomain can be empty in builds
					// without the domain field.
					LoginTools.saveUserInfoOnLoginSuccessed(response,
							mUsername, mPassword, mDomain, false);
					AppConfig.saveMyEncampment(response.optString("org_id"), "");
					Preferences.putBoolean("do_token_expired", false);
					// approved_status 10 or 20 opens ChangePasswordPager with change_type set to
					// that status. Any other value opens the main screen; a missing key reads as
					// 0. finish() runs in every case.
					int approved_status = response.optInt("approved_status");
					if (10 == approved_status) {
						// 改密码界面 change_type = 10
						Intent intent = new Intent();
						intent.putExtra("change_type", approved_status);
						intent.setClass(MPSLoginPager.this,
								ChangePasswordPager.class);
						startActivity(intent);
					} else if (20 == approved_status) {
						// 改密码界面 change_type = 20
						Intent intent = new Intent();
						intent.putExtra("change_type", approved_status);
						intent.setClass(MPSLoginPager.this,
								ChangePasswordPager.class);
						startActivity(intent);
					}else {
						// 跳转到首页
						Preferences.putBoolean("is_first_login", false);
						Intent intent = new Intent(MPSLoginPager.this,
								MPSMainPager.class);
						intent.putExtra("report_device_info", true);
						MPSLoginPager.this.startActivity(intent);
					}
					finish();

				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					// 401 or 403 shows the token-expired alert and skips the generic login-failed
					// message shown for every other error.
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(
								MPSLoginPager.this);
						return;
					}
				}

				MsgHelper.createSimpleMsg(MPSLoginPager.this,
						ralrano.core.R.string.login_failed, AppMsg.STYLE_INFO).show();
			}
		};
		
		Log.v("tbp", "login url:"+AppConfig.getHost()+"user/login/");
		mRequestHelper
				.getJSONObject4PostWithJsonParam(AppConfig.getHost()
						+ "user/login/", params,
						AppConfig.HTTP_TIMEOUT, false, success, error);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen cancels outstanding requests on the shared helper.
		mRequestHelper.cancelRequest();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 18 from a started activity closes this screen too; other codes are ignored.
		switch (resultCode) {
		case 18:
			finish();
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Watches one editor: it shows the reset icon while the text is non-empty and records that
	// state for the handler's button check.
	class EditWatcher implements TextWatcher {
		private ImageView mResetIcon;
		private boolean mEditIfNull = false;

		public EditWatcher(ImageView resetIcon) {
			mResetIcon = resetIcon;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s != null) {
				if (s.length() > 0) {
					mEditIfNull = true;
					mResetIcon.setVisibility(View.VISIBLE);
				} else {
					mEditIfNull = false;
					mResetIcon.setVisibility(View.GONE);
				}
				if (AppConfig.getPackage().equals(AppConfig.GIKOO_SPACE_PACKAGE)) {
					// Asks the handler to recompute the login button state after every edit in
					// this build.
					handler.sendEmptyMessage(INIT_REGISET_BTN);
				}
			}
		}

		public boolean EditIfNull() {
			return mEditIfNull;
		}
	}

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case INIT_REGISET_BTN:
				// The button turns solid and clickable only when both username and password are
				// non-empty. Otherwise it is faded, but only while still clickable. Nothing here
				// sets it back to unclickable.
				if (mUserWatcher.EditIfNull() && mPsdWatcher.EditIfNull()) {
					// 登录按钮渐变(浓烈的)
					mLoginBtn.setBackgroundColor(Color.parseColor("#e70834"));
					mLoginBtn.setClickable(true);
				} else {
					// 登录按钮渐变(淡淡的)
					if(mLoginBtn.isClickable())
						mLoginBtn.setBackgroundColor(Color.parseColor("#b0e70834"));
				}
				break;
			}
		}

	};

	/**
	 * 发送请求,向服务器询求密码的 修改方式
	 * 
	 * @param context
	 */
	private void postGetPasswdStep1(final Context context) {
		if (!GeneralTools.isNetworkConnected()) {
			MsgHelper.createSimpleMsg((Activity) context,
					ralrano.core.R.string.common_network_disable, AppMsg.STYLE_ALERT).show();
		} else {
			// 请求数据
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			mDialog.show();
			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					Log.v("qtl", "get_passwd_setinfo:" + response);
					if (response != null)
						dealNetDataStep1(response);
					mDialog.dismiss();
				}
			};
			Response.ErrorListener error = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					mDialog.dismiss();
					if (error != null && error.networkResponse != null) {
						int statusCode = error.networkResponse.statusCode;
						if (statusCode == 401 || statusCode == 403) {
							LogicUtils.getInstance()
									.showAlertAfterTokenExpired(
											MPSLoginPager.this);
							return;
						}
					}

					// 400无密码
					if (error != null && error.networkResponse != null
							&& error.networkResponse.statusCode == 400) {
						Toast.makeText(context,
								getString(ralrano.core.R.string.passwd_unset_info),
								Toast.LENGTH_SHORT).show();
					} else
						Toast.makeText(context,
								getString(ralrano.core.R.string.get_data_fail),
								Toast.LENGTH_SHORT).show();
				}
			};
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("account", mUsernameEditor.getText().toString().trim());
			// The domain comes from the config, which checkGetPasswdInput may just have switched
			// to the typed domain.
			params.put("domain", AppConfig.getDomain());
			mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHostV3()
					+ "user/resetpasswd/", params,
					AppConfig.HTTP_TIMEOUT, true, success, error);
		}
	}

	/**
	 * 返回结果处理
	 * 
	 * @param response
	 */
	protected void dealNetDataStep1(JSONObject response) {

		// Code 0 reads method and address from "detail", opens FindPasswordPager, records the
		// current account and domain for later comparison, and starts the countdown service. 40203
		// shows an account error. 40307 shows a contact-admin dialog. Other codes do nothing.
		int code = response.optInt("code");
		if (code == 0) {
			// 有设置
			JSONObject obj = response.optJSONObject("detail");
			method = obj.optInt("method");
			address = obj.optString("address");
			Intent to = new Intent(MPSLoginPager.this,FindPasswordPager.class);
			to.putExtra("method", method);
			to.putExtra("address",address);
			to.putExtra("account", mUsernameEditor.getText().toString().trim());
			// This path sends the configured domain, while the cached path in onClick sends the
			// editor's domain text.
			to.putExtra("domain", AppConfig.getDomain());
			startActivity(to);
			overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
			mUsername = mUsernameEditor.getText().toString().trim();
			mDomain = mDomainEditor.getText().toString().trim();
			hasRequiredPasswd = true;
			// If the account changed while the countdown is still running, the service is started
			// with flags 0 and the method returns, leaving isAccountChanged true. Otherwise the
			// flag is cleared and the service is started with flags 5.
			if(isAccountChanged){
				// 如果倒计时还未完成
				if (GetPasswdCountDownService.isCountDowning) {
					Intent intent = new Intent(MPSLoginPager.this,
							GetPasswdCountDownService.class);
					intent.setFlags(0);
					startService(intent);
					return ;
				}else{
					isAccountChanged = false;
					//说明上一次已结束倒计时
					
				}
			}
			Intent intent = new Intent(MPSLoginPager.this,
					GetPasswdCountDownService.class);
			intent.setFlags(5);
			startService(intent);

		} else if (code == 40203) {
			// 帐号错误
			Toast.makeText(MPSLoginPager.this, ralrano.core.R.string.account_error,
					Toast.LENGTH_SHORT).show();
		} else if (code == 40307) {
			// 提示联系管理员
			MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(
					this);
			builder.setTitle(ralrano.core.R.string.dialog_general_title);
			builder.setMessage(ralrano.core.R.string.passwd_call_admin);
			builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
					new MPSAlertInterface.PositiveClickListener() {

						@Override
						public void onPositiveClick(Dialog dialog) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		}
	}
}
