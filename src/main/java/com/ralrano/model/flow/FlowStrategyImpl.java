/*
 * Decides two parts of the launch flow for the package the app is built as, through one shared
 * instance. ifShowBootImage compares AppConfig.getPackage() against a fixed set of package
 * constants. doTokenValidJudgeRequest sends a GET to the token endpoint, and its success callback
 * re-saves the stored login from preferences together with the response's detail object. Neither
 * method returns the network result, so the only lasting effect is on what Preferences and
 * LoginTools hold afterwards.
 */
package com.ralrano.model.flow;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.LoginTools;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import org.json.JSONObject;

public class FlowStrategyImpl implements FlowStrategyIf {

	/**
	 * Created eagerly when the class loads, and the constructor is private, so getInstance always
	 * hands back this same object.
	 */
	private static FlowStrategyImpl instance = new FlowStrategyImpl();

	private FlowStrategyImpl() {
	};

	public static FlowStrategyImpl getInstance() {
		return instance;
	}

	@Override
	public boolean ifShowBootImage() {
		// True only when the package matches none of the constants in the chain. A single match,
		// such as a package equal to LINKDO_PACKAGE, makes that term false and so the whole
		// expression false, and the caller then skips the splash background and delay.
		return !(AppConfig.JRJR_PACAKGE.equals(AppConfig.getPackage()))
				&& !(AppConfig.getPackage().equals(AppConfig.HOMEYOGA_PACAKAGE))
				&& !(AppConfig.getPackage().equals(AppConfig.JRJR_PACAKGE))
				&& !(AppConfig.getPackage().equals(AppConfig.HOMEYOGA_PACAKAGE))
				&& !(AppConfig.getPackage().equals(AppConfig.CCFALM_PACKAGE))
				&& !(AppConfig.getPackage().equals(AppConfig.SHUNFENG_PACKAGE))
				&& !(AppConfig.getPackage().equals(AppConfig.GOOANN_PACKAGE))
				&& !(AppConfig.getPackage().equals(AppConfig.FORNET_PACKAGE))
				&& !(AppConfig.getPackage().equals(AppConfig.NNST_PACKAGE))
				&& !(AppConfig.getPackage().equals(AppConfig.WIWJ_PACKAGE))
				&& !(AppConfig.getPackage().equals(AppConfig.PEPPER_LUNCH_PACKAGE))
				&& !(AppConfig.getPackage().equals(AppConfig.SC_PACKAGE))
				&& !(AppConfig.getPackage().equals(AppConfig.NUCTECH_PACKAGE))
				&& !(AppConfig.getPackage().equals(AppConfig.WUYUTAI_PACKAGE))
				&& !(AppConfig.getPackage().equals(AppConfig.VW_PACKAGE))
				&& !(AppConfig.getPackage().equals(AppConfig.DAMUCHANG_PACKAGE))
				&& !(AppConfig.getPackage().equals(AppConfig.XTE_PACKAGE))
				&& !(AppConfig.getPackage().equals(AppConfig.EAGLE_PACKAGE)) 
				&& !(AppConfig.getPackage().equals(AppConfig.LGXZ_PACKAGE))
				&& !(AppConfig.getPackage().equals(AppConfig.PKG_STARBUCKS))
				&& !(AppConfig.getPackage().equals(AppConfig.SHYOUYOU_PACKAGE))
				&& !(AppConfig.getPackage().equals(AppConfig.WXY_PACKAGE)) 
				&& !(AppConfig.getPackage().equals(AppConfig.CKO_PACKAGE))
				&& !(AppConfig.getPackage().equals(AppConfig.YOUYUE_PACKAGE))
				&& !(AppConfig.getPackage().equals(AppConfig.FS_PACKAGE))
				&& !(AppConfig.getPackage().equals(AppConfig.CITIC_PACAKGE))
				&& !(AppConfig.getPackage().equals(AppConfig.BCVC_PACKAGE))
				&& !(AppConfig.getPackage().equals(AppConfig.DFJQKIDS_PACKAGE))
				&& !(AppConfig.getPackage().equals(AppConfig.RYBBABY_PACKAGE))
				&& !(AppConfig.getPackage().equals(AppConfig.CFETC_PACKAGE))
				&& !(AppConfig.getPackage().equals(AppConfig.ZHIDING_PACKAGE))
				&& !(AppConfig.getPackage().equals(AppConfig.RUNXIN_PACKAGE))
				&& !(AppConfig.getPackage().equals(AppConfig.DFJZT_PACKAGE))
				&& !(AppConfig.getPackage().equals(AppConfig.LEVOKE_PACKAGE))
				&& !(AppConfig.getPackage().equals(AppConfig.KASIKORN_PACKAGE))
				&& !(AppConfig.getPackage().equals(AppConfig.MIDH_PACKAGE))
				&& !(AppConfig.getPackage().equals(AppConfig.MIDH_TEST_PACKAGE))
				&& !(AppConfig.getPackage().equals(AppConfig.SJTU_PACKAGE))
				&& !(AppConfig.getPackage().equals(AppConfig.LINKDO_PACKAGE));
	}

	/**
	 * Returns before the request completes and does nothing when requestHelper is null, so callers
	 * cannot tell whether the token was accepted; on success the stored user info is refreshed
	 * later, in the callback.
	 */
	public void doTokenValidJudgeRequest(VolleyRequestHelper requestHelper) {
		if (requestHelper != null) {
			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					// optInt yields 0 when "code" is absent, so a response without that key also
					// takes this branch, and optJSONObject passes on a null detail when "detail"
					// is missing.
					if (response != null && response.optInt("code") == 0) {
						JSONObject detailJson = response.optJSONObject("detail");
						// Credentials come from preferences, not the response, so a successful
						// check (code 0) re-saves the stored login together with the fresh details.
						String username = Preferences.getString("username", null);
						String password = Preferences.getString("password", null);
						String domain = Preferences.getString("domain", null);
						LoginTools.saveUserInfoOnLoginSuccessed(detailJson, username, password, domain, true);
					}
				}
			};

			Response.ErrorListener error = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {

				}
			};

			// The endpoint path is appended directly to the host string, and the request uses the
			// shared AppConfig timeout.
			String httpUrl = AppConfig.getHost() + "user/login/token/";
			requestHelper.getJSONObject4Get(httpUrl, AppConfig.HTTP_TIMEOUT, true, success, error);
		}
	}
}
