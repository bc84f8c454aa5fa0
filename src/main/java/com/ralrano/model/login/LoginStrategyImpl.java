/*
 * Supplies per-package login behaviour: a layout id, a one-time device report, and visual changes
 * to a BaseLoginPager chosen by comparing AppConfig.getPackage() against a list of package
 * constants. A single eagerly built instance is reached through getInstance and holds no
 * per-screen state. Everything it changes lives either on the pager passed in or in Preferences.
 * doReportDeviceInfoRequest gathers device facts, posts them through VolleyRequestHelper, and on a
 * zero code stores the returned id under the preference key device_id. onUIChangeStrategy must run
 * after the pager's views exist, since it reads and mutates those fields directly.
 */
package com.ralrano.model.login;

import android.content.Context;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout.LayoutParams;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginStrategyImpl implements LoginStrategyIf<BaseLoginPager> {

    /**
     * Built when the class is loaded, so getInstance never returns null and needs no locking; the
     * private constructor below keeps this the only instance.
     */
    private static LoginStrategyImpl instance = new LoginStrategyImpl();

    private LoginStrategyImpl() {
    }

    public static LoginStrategyImpl getInstance() {
        return instance;
    }

    @Override
    public int getCustomLayout() {
        if (AppConfig.PKG_BASE.equals(AppConfig.getPackage())) {
        }
        // Whatever the package comparison above finds, the result is always 0.
        return 0;
    }

    /**
     * Sends one POST describing this device. The caller supplies the Context, used for the MAC
     * lookup and version, and the helper that carries the request. Nothing is returned, so the
     * outcome only shows as a changed device_id preference.
     */
    public void doReportDeviceInfoRequest(Context context, VolleyRequestHelper helper) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("notification_type", "2");
        // Uses the value saved under the key token, or an empty string if none has been stored, so
        // the report is still sent before any token exists.
        params.put("device_token", Preferences.getString("token", ""));
        params.put("mac_addr", getMacAddress(context));
        params.put("device_name", Build.MODEL);
        params.put("client_version", GeneralTools.getVersion(context));
        // Concatenating with an empty string sends the SDK level as text, e.g. 28 becomes "28".
        params.put("os_version", "" + Build.VERSION.SDK_INT);
        params.put("os", "1");

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // optInt yields 0 when code is absent or not numeric, so a body with no code field
                // is handled like success; a null response is ignored.
                if (response != null && response.optInt("code") == 0) {
                    JSONObject jsonObject = response.optJSONObject("detail");
                    if (jsonObject != null) {
                        // optString gives an empty string when id is missing, and that empty value
                        // would still overwrite any earlier device_id.
                        String device_id = jsonObject.optString("id");
                        Preferences.putString("device_id", device_id);
                    }
                }
            }
        };
        // Failures are dropped without retry or logging, which leaves any stored device_id
        // unchanged.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
        // No separator is added here, so the host value must supply any slash before the relative
        // path.
        String url = AppConfig.getHost() + "notification/client/";
        // Hands the request to the helper with the shared timeout; results come back only through
        // the two listeners above.
        helper.getJSONObject4PostWithJsonParam(url, params, AppConfig.HTTP_TIMEOUT, true, listener, errorListener);
    }

    /**
     * Reads the MAC address of the current Wi-Fi connection. The twelve-zero default is returned
     * when the Wi-Fi service or connection info is null, when the reported address is empty, or
     * when any exception is caught and printed.
     */
    private String getMacAddress(Context ctx) {
        String mac = "000000000000";
        try {
            WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            if (info == null || TextUtils.isEmpty(info.getMacAddress())) {

            } else {
                mac = info.getMacAddress();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mac;
    }

    /**
     * Restyles the login pager for the running package. The first matching branch wins, so at most
     * one runs, and a package matching none leaves the pager as inflated. Each branch only touches
     * the visibility, colours and top margins of views that already exist.
     */
    @Override
    public void onUIChangeStrategy(BaseLoginPager baseLoginPager) {

        // Only this branch makes the domain field visible; every other matched branch hides it.
        if (AppConfig.PKG_BASE.equals(AppConfig.getPackage())) {
            // 显示域名输入框
            baseLoginPager.mDomainInputLayout.setVisibility(View.VISIBLE);
            // The cast requires mLoginLogo and mUserNameInputLayout to sit in a LinearLayout, or
            // it throws ClassCastException. applyDimension turns dp into pixels using the screen
            // density, e.g. 20 dp at density 2.0 gives 40 px, and the int cast drops any fraction,
            // e.g. 30 dp at 1.33 gives 39.9, then 39.
            LayoutParams params1 = (LayoutParams) baseLoginPager.mLoginLogo.getLayoutParams();
            params1.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, baseLoginPager.getResources().getDisplayMetrics());
            LayoutParams params2 = (LayoutParams) baseLoginPager.mUserNameInputLayout.getLayoutParams();
            params2.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, baseLoginPager.getResources().getDisplayMetrics());
        } else if (AppConfig.DFJZT_PACKAGE.equals(AppConfig.getPackage())) {
            // 隐藏注册按钮
            baseLoginPager.mDomainInputLayout.setVisibility(View.GONE);
            // Besides the domain field, this branch hides the register, preview and find-password
            // buttons but keeps the inflated colours and margins.
            baseLoginPager.mRegisterBtn.setVisibility(View.GONE);
            baseLoginPager.mPreviewBtn.setVisibility(View.GONE);
            baseLoginPager.mFindPasswordBtn.setVisibility(View.GONE);
        } else if (AppConfig.SIMO_PACKAGE.equals(AppConfig.getPackage())) {
            // 隐藏注册按钮
            baseLoginPager.mDomainInputLayout.setVisibility(View.GONE);
            // Same hiding as the branch above, plus a fixed set of line and text colours, then a
            // 30 dp gap above the logo and 80 dp above the username block.
            baseLoginPager.mRegisterBtn.setVisibility(View.GONE);
            baseLoginPager.mPreviewBtn.setVisibility(View.GONE);
            baseLoginPager.mFindPasswordBtn.setVisibility(View.GONE);
            baseLoginPager.mUserNameLine.setBackgroundColor(Color.parseColor("#939596"));
            baseLoginPager.mPasswordLine.setBackgroundColor(Color.parseColor("#939596"));
            baseLoginPager.mUserNameEdit.setHintTextColor(Color.parseColor("#8e8e8e"));
            baseLoginPager.mUserNameEdit.setTextColor(Color.parseColor("#101010"));
            baseLoginPager.mPasswordEdit.setHintTextColor(Color.parseColor("#8e8e8e"));
            baseLoginPager.mPasswordEdit.setTextColor(Color.parseColor("#101010"));
            LayoutParams params1 = (LayoutParams) baseLoginPager.mLoginLogo.getLayoutParams();
            params1.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, baseLoginPager.getResources().getDisplayMetrics());
            LayoutParams params2 = (LayoutParams) baseLoginPager.mUserNameInputLayout.getLayoutParams();
            params2.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, baseLoginPager.getResources().getDisplayMetrics());
        } else if (AppConfig.HILLSTONE_PACKAGE.equals(AppConfig.getPackage())) {
            // 隐藏注册按钮
            baseLoginPager.mDomainInputLayout.setVisibility(View.GONE);
            // The logo and power-by button are removed with GONE, so the logo takes no space. The
            // 160 dp spacing is therefore set on the username block rather than on the logo.
            baseLoginPager.mRegisterBtn.setVisibility(View.GONE);
            baseLoginPager.mPreviewBtn.setVisibility(View.GONE);
            baseLoginPager.mFindPasswordBtn.setVisibility(View.GONE);
            baseLoginPager.mLoginLogo.setVisibility(View.GONE);
            baseLoginPager.mPowerByBtn.setVisibility(View.GONE);
            baseLoginPager.mUserNameLine.setBackgroundColor(Color.parseColor("#939596"));
            baseLoginPager.mPasswordLine.setBackgroundColor(Color.parseColor("#939596"));
            baseLoginPager.mUserNameEdit.setHintTextColor(Color.parseColor("#8e8e8e"));
            baseLoginPager.mUserNameEdit.setTextColor(Color.parseColor("#101010"));
            baseLoginPager.mPasswordEdit.setHintTextColor(Color.parseColor("#8e8e8e"));
            baseLoginPager.mPasswordEdit.setTextColor(Color.parseColor("#101010"));
            LayoutParams params = (LayoutParams) baseLoginPager.mUserNameInputLayout.getLayoutParams();
            params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, baseLoginPager.getResources().getDisplayMetrics());
        } else if (AppConfig.FUTURE_PACKAGE.equals(AppConfig.getPackage())) {
            // Hides the same four controls as several other branches and applies the shared colour
            // set. It only adjusts the logo margin, so the username block keeps its inflated
            // margin.
            baseLoginPager.mDomainInputLayout.setVisibility(View.GONE);
            baseLoginPager.mRegisterBtn.setVisibility(View.GONE);
            baseLoginPager.mPreviewBtn.setVisibility(View.GONE);
            baseLoginPager.mFindPasswordBtn.setVisibility(View.GONE);

            baseLoginPager.mUserNameLine.setBackgroundColor(Color.parseColor("#939596"));
            baseLoginPager.mPasswordLine.setBackgroundColor(Color.parseColor("#939596"));
            baseLoginPager.mUserNameEdit.setHintTextColor(Color.parseColor("#8e8e8e"));
            baseLoginPager.mUserNameEdit.setTextColor(Color.parseColor("#101010"));
            baseLoginPager.mPasswordEdit.setHintTextColor(Color.parseColor("#8e8e8e"));
            baseLoginPager.mPasswordEdit.setTextColor(Color.parseColor("#101010"));

            LayoutParams params = (LayoutParams) baseLoginPager.mLoginLogo.getLayoutParams();
            params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, baseLoginPager.getResources().getDisplayMetrics());


        } else if (AppConfig.CKO_PACKAGE.equals(AppConfig.getPackage())) {
            // Only the domain field changes here; buttons, colours and margins stay as inflated.
            baseLoginPager.mDomainInputLayout.setVisibility(View.GONE);

        } else if (AppConfig.AYSH_PACKAGE.equals(AppConfig.getPackage())) {
            // Same hiding and colours as the branch two above, with a 30 dp logo gap instead of 50
            // dp.
            baseLoginPager.mDomainInputLayout.setVisibility(View.GONE);
            baseLoginPager.mRegisterBtn.setVisibility(View.GONE);
            baseLoginPager.mPreviewBtn.setVisibility(View.GONE);
            baseLoginPager.mFindPasswordBtn.setVisibility(View.GONE);

            baseLoginPager.mUserNameLine.setBackgroundColor(Color.parseColor("#939596"));
            baseLoginPager.mPasswordLine.setBackgroundColor(Color.parseColor("#939596"));
            baseLoginPager.mUserNameEdit.setHintTextColor(Color.parseColor("#8e8e8e"));
            baseLoginPager.mUserNameEdit.setTextColor(Color.parseColor("#101010"));
            baseLoginPager.mPasswordEdit.setHintTextColor(Color.parseColor("#8e8e8e"));
            baseLoginPager.mPasswordEdit.setTextColor(Color.parseColor("#101010"));

            LayoutParams params = (LayoutParams) baseLoginPager.mLoginLogo.getLayoutParams();
            params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, baseLoginPager.getResources().getDisplayMetrics());
        } else if (AppConfig.CCFALM_PACKAGE.equals(AppConfig.getPackage())) {
            // The find-password button stays visible here. Lines, hints and typed text all use one
            // colour value, so hint text and entered text look alike.
            baseLoginPager.mDomainInputLayout.setVisibility(View.GONE);
            baseLoginPager.mRegisterBtn.setVisibility(View.GONE);
            baseLoginPager.mPreviewBtn.setVisibility(View.GONE);

            baseLoginPager.mUserNameLine.setBackgroundColor(Color.parseColor("#ffffff"));
            baseLoginPager.mPasswordLine.setBackgroundColor(Color.parseColor("#ffffff"));
            baseLoginPager.mUserNameEdit.setHintTextColor(Color.parseColor("#ffffff"));
            baseLoginPager.mUserNameEdit.setTextColor(Color.parseColor("#ffffff"));
            baseLoginPager.mPasswordEdit.setHintTextColor(Color.parseColor("#ffffff"));
            baseLoginPager.mPasswordEdit.setTextColor(Color.parseColor("#ffffff"));

            LayoutParams params = (LayoutParams) baseLoginPager.mLoginLogo.getLayoutParams();
            params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, baseLoginPager.getResources().getDisplayMetrics());

        } else if (AppConfig.LEVOKE_PACKAGE.equals(AppConfig.getPackage())) {
            // The logo is made INVISIBLE rather than GONE, so it still takes up its space. The 150
            // dp margin set on it below therefore still pushes the form down. All lines and text
            // use Color.GRAY.
            baseLoginPager.mDomainInputLayout.setVisibility(View.GONE);
            baseLoginPager.mRegisterBtn.setVisibility(View.GONE);
            baseLoginPager.mPreviewBtn.setVisibility(View.GONE);
            baseLoginPager.mLoginLogo.setVisibility(View.INVISIBLE);

            baseLoginPager.mUserNameLine.setBackgroundColor(Color.GRAY);
            baseLoginPager.mPasswordLine.setBackgroundColor(Color.GRAY);
            baseLoginPager.mUserNameEdit.setHintTextColor(Color.GRAY);
            baseLoginPager.mUserNameEdit.setTextColor(Color.GRAY);
            baseLoginPager.mPasswordEdit.setHintTextColor(Color.GRAY);
            baseLoginPager.mPasswordEdit.setTextColor(Color.GRAY);

            LayoutParams params = (LayoutParams) baseLoginPager.mLoginLogo.getLayoutParams();
            params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, baseLoginPager.getResources().getDisplayMetrics());

        } else if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
            // Two package constants share this branch. With the logo and power-by button GONE, the
            // 115 dp spacing goes on the username block instead of the logo.
            baseLoginPager.mDomainInputLayout.setVisibility(View.GONE);
            baseLoginPager.mRegisterBtn.setVisibility(View.GONE);
            baseLoginPager.mPreviewBtn.setVisibility(View.GONE);
            baseLoginPager.mLoginLogo.setVisibility(View.GONE);
            baseLoginPager.mPowerByBtn.setVisibility(View.GONE);

            baseLoginPager.mUserNameLine.setBackgroundColor(Color.GRAY);
            baseLoginPager.mPasswordLine.setBackgroundColor(Color.GRAY);
            baseLoginPager.mUserNameEdit.setHintTextColor(Color.parseColor("#8e8e8e"));
            baseLoginPager.mUserNameEdit.setTextColor(Color.parseColor("#101010"));
            baseLoginPager.mPasswordEdit.setHintTextColor(Color.parseColor("#8e8e8e"));
            baseLoginPager.mPasswordEdit.setTextColor(Color.parseColor("#101010"));
            LayoutParams params2 = (LayoutParams) baseLoginPager.mUserNameInputLayout.getLayoutParams();
            params2.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 115, baseLoginPager.getResources().getDisplayMetrics());

        } else if (AppConfig.SJTU_PACKAGE.equals(AppConfig.getPackage())) {
            // Gray lines, the shared hint and text colours, and 50 dp above both the logo and the
            // username block.
            baseLoginPager.mDomainInputLayout.setVisibility(View.GONE);
            baseLoginPager.mRegisterBtn.setVisibility(View.GONE);
            baseLoginPager.mPreviewBtn.setVisibility(View.GONE);
            baseLoginPager.mFindPasswordBtn.setVisibility(View.GONE);

            baseLoginPager.mUserNameLine.setBackgroundColor(Color.GRAY);
            baseLoginPager.mPasswordLine.setBackgroundColor(Color.GRAY);
            baseLoginPager.mUserNameEdit.setHintTextColor(Color.parseColor("#8e8e8e"));
            baseLoginPager.mUserNameEdit.setTextColor(Color.parseColor("#101010"));
            baseLoginPager.mPasswordEdit.setHintTextColor(Color.parseColor("#8e8e8e"));
            baseLoginPager.mPasswordEdit.setTextColor(Color.parseColor("#101010"));

            LayoutParams params1 = (LayoutParams) baseLoginPager.mLoginLogo.getLayoutParams();
            params1.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, baseLoginPager.getResources().getDisplayMetrics());
            LayoutParams params2 = (LayoutParams) baseLoginPager.mUserNameInputLayout.getLayoutParams();
            params2.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, baseLoginPager.getResources().getDisplayMetrics());

        } else if (AppConfig.LINKDO_PACKAGE.equals(AppConfig.getPackage())) {
            // Every call matches the branch above, so a change meant for both packages has to be
            // made in both places.
            baseLoginPager.mDomainInputLayout.setVisibility(View.GONE);
            baseLoginPager.mRegisterBtn.setVisibility(View.GONE);
            baseLoginPager.mPreviewBtn.setVisibility(View.GONE);
            baseLoginPager.mFindPasswordBtn.setVisibility(View.GONE);

            baseLoginPager.mUserNameLine.setBackgroundColor(Color.GRAY);
            baseLoginPager.mPasswordLine.setBackgroundColor(Color.GRAY);
            baseLoginPager.mUserNameEdit.setHintTextColor(Color.parseColor("#8e8e8e"));
            baseLoginPager.mUserNameEdit.setTextColor(Color.parseColor("#101010"));
            baseLoginPager.mPasswordEdit.setHintTextColor(Color.parseColor("#8e8e8e"));
            baseLoginPager.mPasswordEdit.setTextColor(Color.parseColor("#101010"));

            LayoutParams params1 = (LayoutParams) baseLoginPager.mLoginLogo.getLayoutParams();
            params1.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, baseLoginPager.getResources().getDisplayMetrics());
            LayoutParams params2 = (LayoutParams) baseLoginPager.mUserNameInputLayout.getLayoutParams();
            params2.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, baseLoginPager.getResources().getDisplayMetrics());
        }
    }
}
