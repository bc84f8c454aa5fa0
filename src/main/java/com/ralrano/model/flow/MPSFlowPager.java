/*
 * Chooses the first screen at launch and then closes itself. It first marks an upgrade when the
 * installed version code exceeds the stored one, then branches on FlowStrategyImpl.ifShowBootImage
 * and on whether a token is stored. With the splash shown and a token present, the token request's
 * callbacks write mJudgeTokenResponse or mShouldReEntry, and a CountDownTimer reads them after
 * SPLASH_TIME_OUT to pick the login or main page. Without the splash, routing happens at once and
 * the token check runs in the background.
 */
package com.ralrano.model.flow;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;

import cn.jpush.android.api.InstrumentedActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.model.login.BaseLoginPager;
import com.ralrano.model.login.LoginStrategyImpl;
import com.ralrano.model.login.MPSLoginPager_Custom;
import com.ralrano.model.login.MPSLoginPager_StarBucks;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LoginTools;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import org.json.JSONObject;

public class MPSFlowPager extends InstrumentedActivity {
	private static final String TAG = MPSFlowPager.class.getSimpleName();
	/**
	 * Milliseconds the splash is shown; used by both the Handler delay in the no-token path and
	 * the CountDownTimer in the token path.
	 */
	private int SPLASH_TIME_OUT = 3000;
	private VolleyRequestHelper mRequestHelper;
	/**
	 * Set by the token request callbacks and read only in the timer's onFinish; a reply that
	 * arrives after the timer fires no longer affects routing.
	 */
	private JSONObject mJudgeTokenResponse = null;
	private boolean mShouldReEntry = false;
	private String mUsername;
	private String mPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		Bundle myBundle = this.getIntent().getExtras();
		// Extras are read only for this package and only when the launching intent carries them;
		// otherwise both fields stay null and the forwarding checks below fail.
		if (AppConfig.getPackage().equals(AppConfig.VW_PACKAGE) && myBundle != null) {
			mUsername = myBundle.getString("username");
			mPassword = myBundle.getString("password");
		}
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			// The stored code defaults to 0, so on a first install any positive version code
			// counts as an upgrade; for example, installed 12 against stored 11 sets the flag and
			// stores 12, and the next launch sees no change.
			int versioncode = Preferences.getInt("app_version_code", 0);
			// 升级后用户体验引导页
			if (pi.versionCode > versioncode) {
				Preferences.putBoolean("is_first_login", true);
				Preferences.putInt("app_version_code", pi.versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		FlowStrategyImpl flowStrategy = FlowStrategyImpl.getInstance();
		boolean showBootImg = flowStrategy.ifShowBootImage();
		if (showBootImg) {
			// The activity sets no layout, so this window background is the splash image seen
			// during the delay.
			getWindow().setBackgroundDrawableResource(R.drawable.ic_v4_app_launch);
			if (!GeneralTools.isEmpty(Preferences.getString("token", null))) {
				LoginStrategyImpl loginStrategy = LoginStrategyImpl.getInstance();
				loginStrategy.doReportDeviceInfoRequest(this, mRequestHelper);
				// This activity stays open here; the delayed routing and finish happen inside the
				// timer started by doTokenValidJudgeRequest.
				doTokenValidJudgeRequest();
			} else {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// Login page order, repeated in every branch: the two package constants
						// first, then the custom-login flag, then the base page.
						if(AppConfig.getPackage().equals(AppConfig.PKG_STARBUCKS) || AppConfig.QHTF_PACKAGE.equals(AppConfig.getPackage())){
							startActivity(new Intent(MPSFlowPager.this, MPSLoginPager_StarBucks.class));
						}else if (AppConfig.isCustomLoginPage()) {
							Intent intent = new Intent(MPSFlowPager.this, MPSLoginPager_Custom.class);
							startActivity(intent);
						} else {
							startActivity(new Intent(MPSFlowPager.this, BaseLoginPager.class));
						}
						finish();
					}
				}, SPLASH_TIME_OUT);
			}
		} else {
			if (!GeneralTools.isEmpty(Preferences.getString("token", null))) {
				LoginStrategyImpl loginStrategy = LoginStrategyImpl.getInstance();
				loginStrategy.doReportDeviceInfoRequest(this, mRequestHelper);
				// A stored token plus forwarded credentials sends the user to the custom login
				// page instead of the main page, and no token check is sent.
				if (AppConfig.getPackage().equals(AppConfig.VW_PACKAGE) && !TextUtils.isEmpty(mUsername)
						&& !TextUtils.isEmpty(mPassword)) {
					Intent intent = new Intent(MPSFlowPager.this, MPSLoginPager_Custom.class);
					intent.putExtra("username", mUsername);
					intent.putExtra("password", mPassword);
					startActivity(intent);
				} else {
					FlowStrategyImpl fs = FlowStrategyImpl.getInstance();
					// The check is not awaited: the main page starts immediately, and the request
					// only refreshes stored login info if it succeeds.
					fs.doTokenValidJudgeRequest(mRequestHelper);
					startActivity(new Intent(this, MPSMainPager.class));
				}
			} else {
				if(AppConfig.getPackage().equals(AppConfig.PKG_STARBUCKS) || AppConfig.QHTF_PACKAGE.equals(AppConfig.getPackage())){
					startActivity(new Intent(this, MPSLoginPager_StarBucks.class));
				}else if (AppConfig.isCustomLoginPage()) {
					Intent intent = new Intent(MPSFlowPager.this, MPSLoginPager_Custom.class);
					if (AppConfig.getPackage().equals(AppConfig.VW_PACKAGE) && !TextUtils.isEmpty(mUsername)
							&& !TextUtils.isEmpty(mPassword)) {
						intent.putExtra("username", mUsername);
						intent.putExtra("password", mPassword);
					}
					startActivity(intent);
				} else {
					startActivity(new Intent(this, BaseLoginPager.class));
				}
			}
			// Closes this activity after every immediate route in the no-splash branch, so back
			// navigation does not return to it.
			finish();
		}
	}

	private void doTokenValidJudgeRequest() {
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mJudgeTokenResponse = response;
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					// Only 401 or 403 replies force a new login; timeouts, other status codes and
					// errors without a network response leave the flag false, which leads to the
					// main page.
					if (statusCode == 401 || statusCode == 403) {
						mShouldReEntry = true;
					}
				}
			}
		};

		String httpUrl = AppConfig.getHost() + "user/login/token/";
		mRequestHelper.getJSONObject4Get(httpUrl, AppConfig.HTTP_TIMEOUT, true, success, error);
		// After the splash delay, route according to the token check result
		new CountDownTimer(SPLASH_TIME_OUT, SPLASH_TIME_OUT) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				if (mShouldReEntry) {
				    if (AppConfig.getPackage().equals(AppConfig.PKG_STARBUCKS)|| AppConfig.QHTF_PACKAGE.equals(AppConfig.getPackage())) {
				    	startActivity(new Intent(MPSFlowPager.this, MPSLoginPager_StarBucks.class));
					} else if (AppConfig.isCustomLoginPage()) {
						startActivity(new Intent(MPSFlowPager.this, MPSLoginPager_Custom.class));
					} else {
						startActivity(new Intent(MPSFlowPager.this, BaseLoginPager.class));
					}
				} else {
				    // A missing, failed or non-zero-code response still opens the main page; only
				    // a code of 0, or no code key, also refreshes the stored user info first.
				    if (mJudgeTokenResponse != null && mJudgeTokenResponse.optInt("code") == 0) {
						JSONObject detailJson = mJudgeTokenResponse.optJSONObject("detail");
						String username = Preferences.getString("username", null);
						String password = Preferences.getString("password", null);
						String domain = Preferences.getString("domain", null);
					    LoginTools.saveUserInfoOnLoginSuccessed(detailJson, username, password, domain, true);
					    startActivity(new Intent(MPSFlowPager.this, MPSMainPager.class));
				    } else {
				    	startActivity(new Intent(MPSFlowPager.this, MPSMainPager.class));
				    }
				}
				finish();
			}
		}.start();
	}
}
