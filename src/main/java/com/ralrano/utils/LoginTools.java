/*
 * Logs a user in against the app's own server or a fixed partner endpoint, saves the reply's
 * profile into Preferences, then registers the device. Each login method posts a parameter map
 * carrying an encrypted secret from buildECBPassword through the given VolleyRequestHelper and
 * returns at once; results arrive later in Volley listeners. Foreground logins hand the reply to
 * the listener a login pager has registered, or drop it if none is registered; background logins
 * save it here. Preferences is the shared state: the token written by the save is what
 * reportDeviceInfoAfterLogin sends and what logout removes.
 */
package com.ralrano.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.persistence.Constants;
import com.ralrano.persistence.Constants.UserInfo;
import com.ralrano.listeners.OnLoginResponseListener;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.ui.BNJY_MPSLoginPager;
import com.ralrano.ui.MPSLoginPager;

import ralrano.core.R;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.EncryptUtil;
import ralrano.core.utils.Trace;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Login class
 * 
 */
public class LoginTools {

    // The BNJY build's package; the current AppConfig has no constant for it.
    private static final String BNJY_PACKAGE = "com.gikoomlp.phone.bnjy";

    // 创建快捷方式的Intent
    private static final String CREATE_SHORTCUT_ACTION = "com.android.launcher.action.INSTALL_SHORTCUT";

    /**
     * 登入成功后弹出框，询问用户是否要创建桌面快捷方式
     */
    public static void doShortcutAlert(final Context context) {
        // 先询问用户是否要创建桌面快捷方式，如果确定，则创建，否则不创建
        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(context);
        // Only the positive button leads to doShortcut, after the dialog is dismissed. The
        // negative button is given no listener, so declining creates nothing, and the question can
        // be asked again on a later call.
        builder.setTitle(R.string.alert_title);
        builder.setMessage(R.string.shortcut);
        builder.setOnPositiveClickListener(R.string.confirm_exitdialog,
                new MPSAlertInterface.PositiveClickListener() {
                    @Override
                    public void onPositiveClick(Dialog dialog) {
                        dialog.dismiss();
                        // 创建快捷方式
                        doShortcut(context);
                    }
                });
        builder.setOnNegativeClickListener(R.string.cancle_exitdialog, null);
        builder.create().show();
    }

    /**
     * 创建桌面快捷方式
     */
    private static void doShortcut(Context context) {
        // Intent用来启动Activity
        Intent shortcut = new Intent(CREATE_SHORTCUT_ACTION);
        // 快捷方式的图片
        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(
                context, io.vov.vitamio.R.drawable.ic_launcher);
        // 给Intent添加参数
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
        // The label comes from the midh app_name string and the icon from the vitamio library's R,
        // both resolved through this context. The tap target is this package's own launch intent
        // from PackageManager, which is null if the package has no launcher activity. The extras
        // are sent as an ordinary broadcast, and the launcher decides whether to act on it.
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                context.getString(com.gikoomlp.phone.midh.R.string.app_name));
        shortcut.putExtra("duplicate", false); // 不允许重复创建
        // 要启动的应用
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(
                context.getPackageName());
        // 快捷方式点击后，启动应用
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        // 发送添加快捷方式的广播
        context.sendBroadcast(shortcut);
    }

    /**
     * 登陆
     * 
     * @param request
     * @param username
     *            用户名
     * @param password
     *            密码
     */

    public static void doLogin(final Context context,
            final VolleyRequestHelper request, final String username,
            final String password, final boolean bgAction) {
        
        String loginUrl;
        if(AppConfig.VW_PACKAGE.equals(AppConfig.getPackage())){
            loginUrl = AppConfig.getHost().replace("v1", "custom")+ "user/login/";
        }else{
            loginUrl = AppConfig.getHost()+ "user/login/";
        }
        Trace.i("LoginTools", "the login url = "+loginUrl);
        // Sent as the JSON body. The password goes out only as buildECBPassword(username,
        // password), whose key includes the username, so the same password encrypts differently
        // for different users; if encryption throws, the "password" entry is null. os is always
        // "1", and os_version is the SDK level as text, for example "23".
        Map<String, Object> params = new HashMap<String, Object>();
        // 用户填写的username
        params.put("username", username);
        // 混淆算法+ecb加密
        params.put("password", buildECBPassword(username, password));
        // 用户账号的域
        params.put("domain", AppConfig.getDomain());
        // 验证类型
        params.put("auth", "token");
        // 平台
        params.put("platform", "mlp");
        // 版本号
        params.put("client_version", GeneralTools.getVersion(context));
        // 设备版本型号
        params.put("device_name", android.os.Build.MODEL);
        // 操作系统类型
        params.put("os", "1");
        // 操作系统版本号
        params.put("os_version", android.os.Build.VERSION.SDK_INT + "");

        // The wait dialog is created on every call but shown only for foreground logins, and both
        // listeners dismiss it either way. Cancelling it while it is visible cancels the request
        // through the same helper.
        final MPSWaitDialog dialog = new MPSWaitDialog(context,
                com.gikoomlp.phone.midh.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        request.cancelRequest();
                    }
                });
        if(!bgAction){
            dialog.show();
        }

        // On success the whole reply is used, not its detail object. Foreground logins save
        // nothing here and rely on the pager's registered listener, while background logins write
        // the profile straight to Preferences. reportDeviceInfoAfterLogin runs after either
        // branch, so on the background path the new token is already stored when it reads TOKEN.
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dialog.dismiss();

                Trace.i("LoginTools", "the login return data received");

                if (!bgAction) {

                    // The BNJY build is recognised by comparing getPackage() with BNJY_PACKAGE,
                    // and its callbacks go to BNJY_MPSLoginPager instead of MPSLoginPager. equals
                    // is called on getPackage()'s result, so that result must not be null here.
                    if(AppConfig.getPackage().equals(BNJY_PACKAGE)){
                        OnLoginResponseListener listener = (OnLoginResponseListener)
                                BNJY_MPSLoginPager.listeners.getListener();
                        // With no registered listener the reply is discarded: nothing is saved on
                        // this path, yet the device report below still runs with whatever token
                        // was stored before.
                        if (listener != null) {
                            listener.onLoginSuccess(response);
                        }
                    } else {
                        OnLoginResponseListener listener = (OnLoginResponseListener)
                                MPSLoginPager.listeners.getListener();
                        if (listener != null) {
                            listener.onLoginSuccess(response);
                        }
                    }

                } else {
                    // 登录成功后，保存账号数据到本地
                    saveUserInfoOnLoginSuccessed(response, username, password,
                            AppConfig.getDomain());
                }
                // 把用户的设备信息发送后台
                reportDeviceInfoAfterLogin(context, request);

            }
        };
        // Background failures only dismiss the dialog and tell no one. For foreground ones, an
        // HTTP 401 goes to GeneralTools.loginWhenTokenExpired instead of the pager. Every other
        // failure, including one with no networkResponse such as a timeout, reaches the registered
        // listener, chosen per package as on success.
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();

                if (!bgAction) {
                    if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 401) {
                        GeneralTools.loginWhenTokenExpired(context);
                    } else {
                        if(AppConfig.getPackage().equals(BNJY_PACKAGE)){
                            OnLoginResponseListener listener = (OnLoginResponseListener)
                                    BNJY_MPSLoginPager.listeners.getListener();
                            if (listener != null) {
                                listener.onLoginError(error);
                            }
                        } else {
                            OnLoginResponseListener listener = (OnLoginResponseListener)
                                    MPSLoginPager.listeners.getListener();
                            if (listener != null) {
                                listener.onLoginError(error);
                            }
                        }
                    }
                }
            }
        };

        Log.v("sample", "login url:"+loginUrl);
        // Only queues the request: doLogin returns before either listener runs, so callers learn
        // the result solely through the pager listener or the saved preferences.
        request.getJSONObject4PostWithJsonParam(loginUrl, params, 5000, false, success, error);
    }

    /**
     * 把用户的设备信息上传到后台
     * @param context
     * @param request
     */
    public static void reportDeviceInfoAfterLogin(final Context context,
                                                  final VolleyRequestHelper request) {
        // Registers the device after login and ignores failures. TOKEN is read from Preferences at
        // the moment of the call and sent as device_token, as an empty string if none is stored
        // yet. The only lasting effect is the DEVICE_ID saved from a successful reply.
        Map<String, Object> params = new HashMap<String, Object>();
        // 通知类型
        params.put("notification_type", "2");
        // 设备的token
        params.put("device_token", Preferences.getString(Constants.UserInfo.TOKEN, ""));
        // Mac地址
        params.put("mac_addr", getMacAddress(context));
        // 版本型号
        params.put("device_name", android.os.Build.MODEL);
        // 版本号
        params.put("client_version", GeneralTools.getVersion(context));
        // 版本
        params.put("os_version", android.os.Build.VERSION.SDK_INT + "");
        // 操作系统
        params.put("os", "1");

        final Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject detailObject;
                // A reply counts as success only when its code is 0. optInt also returns 0 when
                // code is missing, so a reply without code still goes on to look for detail.
                if (response != null && response.optInt("code") == 0) {
                    detailObject = response.optJSONObject("detail");
                    if (detailObject != null) {
                        // optString returns "" when id is absent, so a detail object without id
                        // overwrites DEVICE_ID with an empty string.
                        String device_id = detailObject.optString("id");
                        // 唯一标识
                        Preferences.putString(UserInfo.DEVICE_ID, device_id);
                    }
                }
            }
        };

        // Failures leave the stored DEVICE_ID as it was and are not reported anywhere.
        final Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };

        // Built from the host without the VW_PACKAGE rewrite that the login URL gets.
        String saveDeviceInfoUrl = AppConfig.getHost() + "notification/client/";
        request.getJSONObject4PostWithJsonParam(saveDeviceInfoUrl, params, 20000, true, success,
                error);
    }

    /**
     * 获取本地网卡地址的方式
     * @param context
     * @return
     */
    public static String getMacAddress(Context context) {
        // Returns twelve zeros without separators when the Wi-Fi service or connection info is
        // missing, the reported address is empty, or any call throws. Otherwise it returns what
        // WifiInfo reports, which is colon-separated, so callers can see either format.
        String macAddress = "000000000000";
        try {
            WifiManager wifiMgr = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = (null == wifiMgr ? null : wifiMgr
                    .getConnectionInfo());
            if (null != wifiInfo
                    && !TextUtils.isEmpty(wifiInfo.getMacAddress())) {
                macAddress = wifiInfo.getMacAddress();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return macAddress;
    }

    /**
     * 合作方登陆
     * 
     * @param request
     * @param username
     *            用户名
     * @param password
     *            密码
     */
    public static void doHuaWeiLogin(final Context context,
            final VolleyRequestHelper request, final String username,
            final String password, final boolean bgAction) {

        // Partner login, using a fixed endpoint that ignores AppConfig.getHost(). The username is
        // sent both plainly and as RegInfo from the one-argument buildECBPassword, and no password
        // is sent; the password argument is only stored locally on the background path.
        String loginUrl = "http://partner-login.example/api/v1/user/partner/login/";
        Map<String, Object> params = new HashMap<String, Object>();
        // 加密后的用户名
        params.put("RegInfo", buildECBPassword(username));
        // 用户账号
        params.put("UserName", username);
        // 验证类型
        params.put("auth", "token");
        // Same wait-dialog rules as doLogin: always created, shown only in the foreground, and
        // dismissed by both listeners.
        final MPSWaitDialog dialog = new MPSWaitDialog(context,
                com.gikoomlp.phone.midh.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        request.cancelRequest();
                    }
                });
        if(!bgAction){
            dialog.show();
        }
        // Unlike doLogin, both paths use the reply's detail object, the listener is always
        // MPSLoginPager's whatever the package, and no device report follows. A reply without
        // detail gives the listener null and makes the background save return without writing
        // anything.
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dialog.dismiss();

                if (!bgAction) {
                    OnLoginResponseListener listener = (OnLoginResponseListener) MPSLoginPager.listeners.getListener();
                    if (listener != null) {
                        JSONObject jsonObject = response.optJSONObject("detail");
                        listener.onLoginSuccess(jsonObject);
                    }
                } else {
                    JSONObject jsonObject = response.optJSONObject("detail");
                    // 登录成功后，保存账号数据到本地
                    saveUserInfoOnLoginSuccessed(jsonObject, username, password, AppConfig.getDomain());
                }
            }
        };

        // Same rules as doLogin's error listener: silence in the background, a 401 to
        // loginWhenTokenExpired, and anything else to MPSLoginPager's listener.
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                if (!bgAction) {
                    if (error != null && error.networkResponse != null
                            && error.networkResponse.statusCode == 401) {
                        GeneralTools.loginWhenTokenExpired(context);
                    } else {
                        OnLoginResponseListener listener = (OnLoginResponseListener) MPSLoginPager.listeners
                                .getListener();
                        if (listener != null) {
                            listener.onLoginError(error);
                        }
                    }
                }
            }
        };
        Trace.e("LoginTools", "login url ---- "+loginUrl);
        request.getJSONObject4PostWithJsonParam(loginUrl, params, 5000, false, success, error);
    }

    // ECB加密模式
    private static String buildECBPassword(String username, String password) {
        // The key is the username followed by Constants.KEY_TRIM, the plaintext is the password,
        // and EncryptUtil.buildECBString does the cipher. Any exception is swallowed and null is
        // returned, which doLogin then posts as the password value.
        String psdECB = null;
        try {
            // 以用户名加固定后缀作为密钥
            String keyString = username + Constants.KEY_TRIM;
            // 加密
            psdECB = EncryptUtil.buildECBString(keyString, password);
        } catch (Exception e) {

        }
        return psdECB;
    }

    /**
     * 登录成功后, 保存用户数据
     * 
     * @param json
     *            返回数据，json
     * @param username
     *            用户名
     * @param password
     *            密码
     * @param domain
     *            域
     */
    public static void saveUserInfoOnLoginSuccessed(JSONObject json, String username, String password, String domain) {
        // Does nothing for a null reply. The login arguments are stored first, then each profile
        // field is read from the reply under the same UserInfo name it is stored under. One try
        // covers every write, so an exception stops at that point: earlier keys are already
        // updated, later ones keep their old values, and the caller hears nothing.
        if (json != null) {
            try {
                Preferences.putString(UserInfo.USERNAME, username);
                Preferences.putString(UserInfo.PASSWORD, password);
                Preferences.putString(UserInfo.DOMAIN, domain);
                // 公司id
                Preferences.putString(UserInfo.COMPANY_ID, json.optString(UserInfo.COMPANY_ID));
                // 公司 name
                String company_name = json.optString(UserInfo.COMPANY_NAME);
                // From here on, each string field is cleaned the same way, unlike COMPANY_ID
                // above, which is stored as optString returns it. optString gives "" for a missing
                // key and the text "null" for a JSON null, and both become "". For example,
                // {"company_name": null} is stored as "".
                if (GeneralTools.isEmpty(company_name) || "null".equals(company_name)) {
                    company_name = "";
                }
                Preferences.putString(UserInfo.COMPANY_NAME, company_name);

                String token = json.optString(UserInfo.TOKEN);
                if (GeneralTools.isEmpty(token) || "null".equals(token)) {
                    token = "";
                }
                Preferences.putString(UserInfo.TOKEN, token);

                String u_id = json.optString(UserInfo.U_ID);
                if (GeneralTools.isEmpty(u_id) || "null".equals(u_id)) {
                    u_id = "";
                }
                Preferences.putString(UserInfo.U_ID, u_id);

                String ue_id = json.optString(UserInfo.UE_ID);
                if (GeneralTools.isEmpty(ue_id) || "null".equals(ue_id)) {
                    ue_id = "";
                }
                Preferences.putString(UserInfo.UE_ID, ue_id);

                String account_name = json.optString(UserInfo.ACCOUNT_NAME);
                if (GeneralTools.isEmpty(account_name) || "null".equals(account_name)) {
                    account_name = "";
                }
                Preferences.putString(UserInfo.ACCOUNT_NAME, account_name);

                String nick_name = json.optString(UserInfo.NICK_NAME);
                if (GeneralTools.isEmpty(nick_name) || "null".equals(nick_name)) {
                    nick_name = "";
                }
                Preferences.putString(UserInfo.NICK_NAME, nick_name);

                String real_name = json.optString(UserInfo.REAL_NAME);
                if (GeneralTools.isEmpty(real_name) || "null".equals(real_name)) {
                    real_name = "";
                }
                Preferences.putString(UserInfo.REAL_NAME, real_name);

                String icon = json.optString(UserInfo.ICON);
                if (GeneralTools.isEmpty(icon) || "null".equals(icon)) {
                    icon = "";
                }
                Preferences.putString(UserInfo.ICON, icon);

                String phone = json.optString(UserInfo.PHONE);
                if (GeneralTools.isEmpty(phone) || "null".equals(phone)) {
                    phone = "";
                }
                Preferences.putString(UserInfo.PHONE, phone);

                String email = json.optString(UserInfo.EMAIL);
                if (GeneralTools.isEmpty(email) || "null".equals(email)) {
                    email = "";
                }
                Preferences.putString(UserInfo.EMAIL, email);

                String province = json.optString(UserInfo.PROVINCE);
                if (GeneralTools.isEmpty(province) || "null".equals(province)) {
                    province = "";
                }
                Preferences.putString(UserInfo.PROVINCE, province);

                // A missing learner_permissions field, or one that is not an array, sets CAN_PLAN
                // to false.
                JSONArray learnerPermissions = json.optJSONArray("learner_permissions");
                // 是否可以计划任务
                if(learnerPermissions != null) {
                    // CAN_PLAN ends true only if some element is exactly "mobiletask". Each
                    // earlier element writes false, and the first match writes true and stops, so
                    // ["report", "mobiletask"] writes false, then true. An empty array runs no
                    // iteration and leaves the previously stored CAN_PLAN as it was.
                    for (int i = 0; i < learnerPermissions.length(); i++) {
                        String learnerPermission = learnerPermissions.optString(i);
                        if ("mobiletask".equals(learnerPermission)) {
                            Preferences.putBoolean(UserInfo.CAN_PLAN, true);
                            break;
                        } else {
                            Preferences.putBoolean(UserInfo.CAN_PLAN, false);
                        }
                    }
                }
                else {
                    Preferences.putBoolean(UserInfo.CAN_PLAN, false);
                }
                String city = json.optString(UserInfo.CITY);
                if (GeneralTools.isEmpty(city) || "null".equals(city)) {
                    city = "";
                }
                Preferences.putString(UserInfo.CITY, city);

                String gender = json.optString(UserInfo.GENDER);
                if (GeneralTools.isEmpty(gender) || "null".equals(gender)) {
                    gender = "";
                }
                Preferences.putString(UserInfo.GENDER, gender);

                String role = json.optString(UserInfo.ROLE);
                if (GeneralTools.isEmpty(role) || "null".equals(role)) {
                    role = "";
                }
                Preferences.putString(UserInfo.ROLE, role);
                // 超管权限: the flag the home, setting and admin screens read, under the reply's name
                Preferences.putBoolean("admin_permisson", json.optBoolean("admin_permisson"));
                // optBoolean and optInt default to false and 0, so a reply lacking these fields
                // resets the stored flags and position instead of keeping the old values.
                Preferences.putBoolean("check_dashboard_permisson", json.optBoolean("check_dashboard_permisson"));
                // MIDH: 1 marks a repair engineer, whose home and achievements differ
                Preferences.putInt("midh_position", json.optInt("midh_position"));

            } catch (Exception e) {
            }
        }
    }

    /**
     * 保存用户数据. With {@code refresh} false this is a fresh login and everything is saved as
     * above. With {@code refresh} true the reply refreshes a session that is already logged in
     * (the start-up token check): credentials passed as null keep the stored ones, and a reply
     * that carries no token keeps the stored token.
     */
    public static void saveUserInfoOnLoginSuccessed(JSONObject json, String username,
            String password, String domain, boolean refresh) {
        if (!refresh) {
            saveUserInfoOnLoginSuccessed(json, username, password, domain);
            return;
        }
        if (json == null) {
            return;
        }
        // The token is captured before the full save because that save writes "" to TOKEN when the
        // reply has none. For example, with "abc" stored and a reply without a token, the save
        // writes "", the check below finds it empty, and "abc" is written back. A reply that
        // carries a token keeps the new one.
        String storedToken = Preferences.getString(UserInfo.TOKEN, "");
        // A credential that was never stored comes back from Preferences as null and is passed on
        // to putString unchanged.
        saveUserInfoOnLoginSuccessed(json,
                username != null ? username : Preferences.getString(UserInfo.USERNAME, null),
                password != null ? password : Preferences.getString(UserInfo.PASSWORD, null),
                domain != null ? domain : Preferences.getString(UserInfo.DOMAIN, null));
        if (GeneralTools.isEmpty(Preferences.getString(UserInfo.TOKEN, ""))) {
            Preferences.putString(UserInfo.TOKEN, storedToken);
        }
    }

    /**
     * 退出成功后, 清除用户数据
     */
    public static void clearUserInfoOnLogoutSuccessed() {
        // All removals go through one editor and one commit. USERNAME, DEVICE_ID, CAN_PLAN and the
        // permission and position flags are not removed, so they survive logout. IS_FIRST_LOGIN is
        // set true only after the commit, and any exception skips it silently.
        try {
            Preferences.getEditor().remove(UserInfo.PASSWORD).remove(UserInfo.DOMAIN)
                    .remove(UserInfo.COMPANY_ID).remove(UserInfo.COMPANY_NAME)
                    .remove(UserInfo.TOKEN).remove(UserInfo.U_ID)
                    .remove(UserInfo.UE_ID).remove(UserInfo.ACCOUNT_NAME)
                    .remove(UserInfo.NICK_NAME).remove(UserInfo.REAL_NAME)
                    .remove(UserInfo.ICON).remove(UserInfo.PHONE)
                    .remove(UserInfo.EMAIL).remove(UserInfo.PROVINCE).remove(UserInfo.CITY)
                    .remove(UserInfo.GENDER).remove(UserInfo.ROLE).commit();
            Preferences.putBoolean(Constants.IS_FIRST_LOGIN, true);
        } catch (Exception e) {

        }
    }

    /**
     * 合作方登陆的混淆算法
     * @param name
     * @return
     */
    public static String buildECBPassword(String name) {
        // 得到base64 编码
        String base64String = Base64.encodeToString(name.getBytes(), Base64.DEFAULT);
        // Base64.DEFAULT ends the text with a line break and wraps long output every 76
        // characters, and trim() removes only the outer whitespace. For the name "ab", "YWI=" plus
        // a newline becomes "YWI=", which is used as the plaintext and, with KEY_TRIM appended, as
        // the key. A name long enough to wrap keeps its inner line breaks in both. getBytes() uses
        // the platform default charset, and unlike the two-argument version, exceptions are not
        // caught here.
        String keyString = base64String.trim() + Constants.KEY_TRIM;
        String userPassword = base64String.trim();
        String passwordStr = EncryptUtil.buildECBString(keyString.trim(), userPassword);
        Trace.e("LoginTools", "the last psdecb generated");
        return passwordStr;
    }

}
