/*
 * Runs the login screen: it binds the views, applies package-specific look through AppBuilder, and
 * either checks the typed username and password and hands them to LoginTools.doLogin, or, for
 * HUA_WEI_PACKAGE, shows a web login page whose goToTask links supply the username. Results come
 * back through onLoginSuccess and onLoginError. Hidden password codes typed with an empty username
 * switch the API domain and host, first saving the current pair as JSON so a third code can
 * restore it. A forgot-password flow confirms with a dialog, then posts the username and maps the
 * response code to a message.
 */
package com.ralrano.oem.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrano.model.login.ChangePasswordPager;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LoginTools;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.listeners.OnLoginResponseListener;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.oem.controller.AppBuilder;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.controller.AppHttpUrls;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.retain.MPS_VWRegisterPager;

import ralrano.core.appmsg.AppMsg;
import ralrano.core.appmsg.MsgHelper;
import ralrano.core.component.BNJY_LoginItemEditor;
import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.Trace;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief 用户登入界面
 */
@SuppressLint("SetJavaScriptEnabled")
public class BNJY_MPSLoginPager extends Activity implements View.OnClickListener,
        OnLoginResponseListener {

    // to task skip head tag
    private static final String TO_TASK_HEAD = "protocol:huawei:goToTask:";

    public static final String TAG = BNJY_MPSLoginPager.class.getSimpleName();

    /**
     * Static, so one proxy is shared by every instance; onCreate adds this screen and onDestroy
     * clears every listener it holds, not only this one.
     */
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnLoginResponseListener.class);

    /**
     * The last submitted credentials; onLoginSuccess passes them, together with mDomain, to
     * saveUserInfoOnLoginSuccessed, so they must be set before doLogin is called.
     */
    private String mUsername;
    private String mPassword;
    private String mDomain;
    private VolleyRequestHelper mRequestHelper;
    // view
    private Button mLoginBtn;
    private Button mRegisterBtn;
    private View mForgetPsdView;
    private BNJY_LoginItemEditor mUsernameEditor;
    private ImageView mLogoImage;
    private BNJY_LoginItemEditor mPasswordEditor;
    private BNJY_LoginItemEditor mDomainEditor;
    private ImageView poweredBy;
    private TextView mCompanyUrl;
    private MPSWaitDialog mDialog;
    private ImageView mBottomLogoImage;
    private View loginBody;
    /**
     * web view declare
     */
    private WebView mLoginWebView;
    private View mLoginRl;

    // Lenovo login page support email
    private View mSurportView;
    private TextView mSurportEmail;

    /**
     * Serves the web login used for HUA_WEI_PACKAGE: a load error switches to a bundled error
     * page, and goToTask links start a native login instead of being loaded.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            // Replaces the failed page with a local asset page, so the WebView's default error
            // screen is not shown.
            mLoginWebView.loadUrl("file:///android_asset/errorPage.html");
        }

        /**
         * Returns true only for a page whose scheme is exactly https and whose host equals the
         * fixed login host; null, http or any other host gives false.
         */
        private boolean isTrustedLoginPage(String pageUrl) {
            if (pageUrl == null) {
                return false;
            }
            Uri uri = Uri.parse(pageUrl);
            return "https".equals(uri.getScheme())
                    && "elearning.partner.example".equals(uri.getHost());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean mark = false;
            try {
                // 检测是否是goToTask协议头
                if (TO_TASK_HEAD.equals(url.substring(0, TO_TASK_HEAD.length()))) {
                    // A goToTask link from any other page is swallowed: returning true stops the
                    // load and no login starts.
                    if (!isTrustedLoginPage(view.getUrl())) {
                        return true;
                    }
                    // 返回用户名字符串
                    mUsername = url
                            .substring(TO_TASK_HEAD.length(), url.length());
                    mPassword = "huawei_login";
                    mDomain = "huawei";
                    // 登陆
                    LoginTools.doLogin(BNJY_MPSLoginPager.this, mRequestHelper, mUsername, mPassword,
                            false);
                    mark = true;
                } else if ("file:///android_asset/undefined".equals(url)) {
                    // A link to this asset path is answered by loading the login page again
                    // instead.
                    mLoginWebView.loadUrl("https://elearning.partner.example/eclass/APPInterface/Login");
                    mark = true;
                } else {
                    // Any other URL is left to the WebView to load normally.
                    mark = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return mark;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adds this screen to the static proxy, where it stays until onDestroy.
        listeners.addListener(this);
        // The helper is created with TAG; onPause and the wait dialog's cancel both call
        // cancelRequest on it.
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        setContentView(R.layout.pager_login_bnjy);
        findViewByIds();
        initListeners();
        AppBuilder.configLoginBg(mLoginRl);
        // Hidden on every package, yet onClick still reads it, and PKG_BASE requires it to be
        // non-empty.
        mDomainEditor.setVisibility(View.GONE);
        mUsernameEditor.setIconVisibility(false);
        mPasswordEditor.setIconVisibility(false);

        AppBuilder.configLoginBtn(mLoginBtn);
        AppBuilder.configRegisterBtn(mRegisterBtn);
        AppBuilder.configLoginLogo(mLogoImage);
        AppBuilder.configForgetView(mForgetPsdView);
        AppBuilder.configLoginPoweredBy(poweredBy, mCompanyUrl, true);
        AppBuilder.cofigHuaweiLogin(mLoginWebView, loginBody);

        // Only HUA_WEI_PACKAGE gets the web login; inOrOut reads the launch extras to decide
        // whether the logout address is loaded first.
        if (AppConfig.getPackage().equals(AppConfig.HUA_WEI_PACKAGE)) {
            boolean ifLoginOut = AppBuilder.inOrOut(getIntent().getExtras());
            HuaWeiLogin(ifLoginOut);
        }

        AppBuilder.configLenovoSurportEmail(mSurportEmail, mSurportView);

        // 加载快捷键教程
        boolean showShortcut = Preferences.getBoolean("show_shortcut_alert", true);
        if (showShortcut) {
            Preferences.putBoolean("show_shortcut_alert", false);
            LoginTools.doShortcutAlert(this);
        }

    }

    private void HuaWeiLogin(boolean ifLoginOut) {
        mLoginWebView.setWebViewClient(new MyWebViewClient());
        WebSettings webSettings = mLoginWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // When ifLoginOut is true, the logout address is loaded with the login page as its
        // returnUrl, so the user ends on the login page either way.
        if (ifLoginOut) {
            mLoginWebView
                    .loadUrl("https://elearning.partner.example/eclass/base/logout?returnUrl=https://elearning.partner.example/eclass/APPInterface/Login");
        } else {
            mLoginWebView.loadUrl("https://elearning.partner.example/eclass/APPInterface/Login");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels pending requests made through the helper whenever the screen leaves the
        // foreground.
        mRequestHelper.cancelRequest();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        listeners.removeAllListeners();
    }

    private void findViewByIds() {
        mLoginRl = findViewById(R.id.login_rl);
        mLoginBtn = ((Button) findViewById(R.id.login_btn));
        mForgetPsdView = findViewById(R.id.forget_rl);
        mRegisterBtn = ((Button) findViewById(R.id.register_btn));
        mUsernameEditor = ((BNJY_LoginItemEditor) findViewById(R.id.bnjy_login_username_editor));
        mPasswordEditor = ((BNJY_LoginItemEditor) findViewById(R.id.bnjy_login_password_editor));
        mDomainEditor = ((BNJY_LoginItemEditor) findViewById(R.id.bnjy_login_domain_editor));
        mLogoImage = (ImageView) findViewById(R.id.login_logo);
        mBottomLogoImage = (ImageView) findViewById(R.id.bottom_logo);

        mLoginWebView = (WebView) findViewById(R.id.login_webView);
        loginBody = findViewById(R.id.login_body);
        // 联想的技术支持
        mSurportEmail= (TextView) findViewById(R.id.email);
        mSurportView= findViewById(R.id.surport_email);

        // Prefills the username stored under username; null is the default when nothing was saved.
        mUsernameEditor.setContent(Preferences.getString("username", null));

        poweredBy = (ImageView) findViewById(R.id.powered_by);
        poweredBy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Uri uri = Uri.parse("http://www.maker.example");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        });

        mCompanyUrl = (TextView) findViewById(R.id.company_url);
        mCompanyUrl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Uri uri = Uri.parse("http://www.company.example");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        });

        // Cancelable wait dialog shown by FindPassWord; cancelling it also cancels the request
        // through mRequestHelper.
        mDialog = new MPSWaitDialog(BNJY_MPSLoginPager.this, R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {

                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });
        // The bottom logo is shown only for HOMEINNS_PACKAGE.
        if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
            mBottomLogoImage.setVisibility(View.VISIBLE);
        } else {
            mBottomLogoImage.setVisibility(View.GONE);
        }

    }

    private void initListeners() {
        mLoginBtn.setOnClickListener(this);
        mRegisterBtn.setOnClickListener(this);
        mForgetPsdView.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        if (v == mLoginBtn) {
            // 判断是否网络连通
            if (!GeneralTools.isNetworkConnected()) {
                MsgHelper.createSimpleMsg(this, ralrano.core.R.string.common_network_disable, AppMsg.STYLE_ALERT)
                        .show();
                return;
            }

            mUsername = mUsernameEditor.getContent();
            mPassword = mPasswordEditor.getContent();

            // 用户名为空时，密码栏输入暗码切换服务器域名
            if (TextUtils.isEmpty(mUsername) || "null".equals(mUsername)) {
                if ("*#*#2846#*#*".equals(mPassword)) {
                    String OEMDomain = AppConfig.getDomain();
                    String OEMHost = AppConfig.getHost();

                    // Saves the current domain and host as JSON in the OEM info before switching,
                    // so the restore code can put them back; a JSON failure is only logged, and
                    // the switch still happens.
                    JSONObject object = new JSONObject();
                    try {
                        object.put("domain", OEMDomain);
                        object.put("host", OEMHost);
                        AppConfig.getConfig().setOemInfo(object.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    AppConfig.getConfig().setAppDomain("baoming");

                    AppConfig.getConfig().setAppHost("http://baoming.platform.example/api/v1/");
                    Toast.makeText(this, "切换到baoming域名", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Same save-then-switch steps as above, for the test pair; each switch overwrites
                // the saved pair, e.g. switching to baoming and then to test saves the baoming
                // pair, so restoring returns to baoming.
                if ("*#*#2580#*#*".equals(mPassword)) {
                    String OEMDomain = AppConfig.getDomain();
                    String OEMHost = AppConfig.getHost();

                    JSONObject object = new JSONObject();
                    try {
                        object.put("domain", OEMDomain);
                        object.put("host", OEMHost);
                        AppConfig.getConfig().setOemInfo(object.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    AppConfig.getConfig().setAppDomain("test");

                    AppConfig.getConfig().setAppHost("http://test.platform.example/api/v1/");
                    Toast.makeText(this, "切换到test域名", Toast.LENGTH_SHORT).show();
                    return;
                }

                if ("*#*#6482#*#*".equals(mPassword)) {
                    try {
                        // Reads back the pair saved by the switch codes; missing keys become empty
                        // strings through optString, and a parse failure is only logged, leaving
                        // domain and host unchanged.
                        JSONObject jsonObject = new JSONObject(AppConfig.getConfig().getOemInfo());
                        if (jsonObject != null) {
                            String OEMDomain = jsonObject.optString("domain");
                            String OEMHost = jsonObject.optString("host");

                            AppConfig.getConfig().setAppDomain(OEMDomain);
                            AppConfig.getConfig().setAppHost(OEMHost);
                            Toast.makeText(this, "切换到原域名", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                }


            }

            // PKG_BASE also requires the domain field; other packages check only username and
            // password.
            if (AppConfig.PKG_BASE.equals(AppConfig.getPackage())) {
                if (GeneralTools.isAnyEmpty(mUsername, mPassword, mDomainEditor.getContent())) {
                    MsgHelper.createSimpleMsg(this, ralrano.core.R.string.login_editor_null2,
                            AppMsg.STYLE_ALERT).show();
                    return;
                }
            } else {
                if (GeneralTools.isAnyEmpty(mUsername, mPassword)) {
                    MsgHelper.createSimpleMsg(this, ralrano.core.R.string.login_editor_null,
                            AppMsg.STYLE_ALERT).show();
                    return;
                }
            }
            // A non-empty domain is applied through changeDomainAndHost, which also resets the
            // host to its fixed address.
            mDomain = mDomainEditor.getContent();
            if (!GeneralTools.isEmpty(mDomain)) {
                AppConfig.getConfig().changeDomainAndHost(mDomain);
            }
            // The result arrives later in onLoginSuccess or onLoginError; the web login path calls
            // doLogin the same way.
            LoginTools.doLogin(this, mRequestHelper, mUsername, mPassword, false);
        } else if (v == mRegisterBtn) {
            Intent intent = new Intent();
            intent.setClass(this, MPS_VWRegisterPager.class);
            startActivity(intent);
        } else if (v == mForgetPsdView) {
            // The trimmed name is what FindPassWord sends, while the dialog text below shows the
            // untrimmed field; input made only of whitespace counts as empty.
            final String userName = mUsernameEditor.getContent().toString().trim();
            if (TextUtils.isEmpty(userName)) {
                MsgHelper.createSimpleMsg(BNJY_MPSLoginPager.this, ralrano.core.R.string.login_username_null,
                        AppMsg.STYLE_INFO).show();
                return;
            }
            MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
            builder.setTitle(ralrano.core.R.string.dialog_general_title);
            String msg = String.format(getString(ralrano.core.R.string.find_psd_worn), mUsernameEditor
                    .getContent().toString());
            builder.setMessage(msg);
            builder.setOnPositiveClickListener(ralrano.core.R.string.alert_yes1,
                    new MPSAlertInterface.PositiveClickListener() {

                        @Override
                        public void onPositiveClick(Dialog dialog) {
                            dialog.dismiss();
                            FindPassWord(userName);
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

    /**
     * Posts the username with the configured domain and shows a message chosen from the response
     * code; the wait dialog stays up until either callback dismisses it.
     */
    private void FindPassWord(String userName) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // send request
        mDialog.show();
        // VW_PACKAGE sends the name as username, other packages as login_name; domain and platform
        // are the same for both.
        if (AppConfig.VW_PACKAGE.equals(AppConfig.getPackage())) {
            params.put("username", userName);
            params.put("domain", AppConfig.getDomain());
            params.put("platform", "mlp");
        } else {
            params.put("login_name", userName);
            params.put("domain", AppConfig.getDomain());
            params.put("platform", "mlp");
        }

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                Trace.i("mzw", "forget psd url === " + response);
                if (response != null) {
                    int code = response.optInt("code");
                    String inputText = mUsernameEditor.getContent().toString();
                    if (code == 0) {
                        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(
                                BNJY_MPSLoginPager.this);
                        builder.setTitle(ralrano.core.R.string.dialog_general_title);
                        String pkg = AppConfig.getPackage();
                        // type defaults to 1, the email message; only VW_PACKAGE reads it from
                        // detail.type, where 0 selects the phone message built from the typed
                        // username, and any other value leaves the dialog without a message.
                        int type=1;
                        if (AppConfig.VW_PACKAGE.equals(pkg)) {
                            type = response.optJSONObject("detail").optInt("type");
                        }
                        if (type == 0) {
                            // phone
                            builder.setMessage(String.format(
                                    getString(ralrano.core.R.string.send_psd_to_phone), inputText));
                        } else if (1 == type) {
                            // email
                            builder.setMessage(String.format(
                                    getString(ralrano.core.R.string.send_psd_to_email), response
                                            .optJSONObject("detail")
                                            .optString("email")));
                        }
                        builder.setOnPositiveClickListener(ralrano.core.R.string.confirm_exitdialog,
                                new MPSAlertInterface.PositiveClickListener() {

                                    @Override
                                    public void onPositiveClick(Dialog dialog) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.create().show();
                    } else if (code == 40203) {
                        MsgHelper.createSimpleMsg(BNJY_MPSLoginPager.this,
                                ralrano.core.R.string.login_username_error, AppMsg.STYLE_INFO).show();
                    } else if (code == 40307) {
                        MsgHelper.createSimpleMsg(BNJY_MPSLoginPager.this,
                                ralrano.core.R.string.login_username_ecroll_error, AppMsg.STYLE_INFO).show();
                    } else if (code == 4003 || code == 4004) {
                        MsgHelper.createSimpleMsg(BNJY_MPSLoginPager.this,
                                ralrano.core.R.string.login_username_input_error, AppMsg.STYLE_INFO).show();
                    } else if (code == 4007) {
                        MsgHelper.createSimpleMsg(BNJY_MPSLoginPager.this,
                                ralrano.core.R.string.login_sms_send_failed, AppMsg.STYLE_INFO).show();
                    } else if (code == 4008) {
                        MsgHelper.createSimpleMsg(BNJY_MPSLoginPager.this,
                                ralrano.core.R.string.login_change_password_failed, AppMsg.STYLE_INFO).show();
                    }
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                mDialog.dismiss();
                Trace.i("mzw", "forget psd error info === " + error.getMessage());
                // Only an HTTP 401 leads to loginWhenTokenExpired; other errors just close the
                // dialog.
                if(error!=null && error.networkResponse != null && error.networkResponse.statusCode==HttpURLConnection.HTTP_UNAUTHORIZED){
                    GeneralTools.loginWhenTokenExpired(BNJY_MPSLoginPager.this);
                }
            }
        };
        String url;
        if (AppConfig.VW_PACKAGE.equals(AppConfig.getPackage())) {
            // replace swaps every v1 in the address, e.g. a host ending in api/v1/ gives
            // api/custom/user/forgetpassword/ on the other branch.
            url = AppHttpUrls.URL_FORGET_PASSWORD.replace("v1", "custom");
        } else {
            url = (AppConfig.getHost() + "user/forgetpassword/").replace("v1", "custom");
        }
        mRequestHelper.getJSONObject4PostWithJsonParam(url, params, 20000, true, success, error);
    }

    @Override
    public void onLoginSuccess(JSONObject response) {
        Log.v("sample", "login response:" + response);
        // 40305 and 40306 keep the user on this screen with a credential message; any other code,
        // including a missing one read as 0, is handled as success.
        int code = response.optInt("code");
        if (40305 == code) {
            MsgHelper.createSimpleMsg(BNJY_MPSLoginPager.this, ralrano.core.R.string.login_username_error,
                    AppMsg.STYLE_INFO).show();
        } else if (40306 == code) {
            MsgHelper.createSimpleMsg(BNJY_MPSLoginPager.this, ralrano.core.R.string.login_psd_error,
                    AppMsg.STYLE_INFO).show();
        } else {
            // Saves the credentials used for this attempt and clears do_token_expired before
            // leaving the screen.
            LoginTools.saveUserInfoOnLoginSuccessed(response, mUsername, mPassword, mDomain);
            Preferences.putBoolean("do_token_expired", false);
            int approvedStatus = response.optInt("approved_status");
            // approved_status 10 or 20 opens ChangePasswordPager, passing the status as
            // change_type, instead of the main screen, and is_first_login is left as it was.
            if (10 == approvedStatus) {
                Intent intent = new Intent();
                intent.putExtra("change_type", approvedStatus);
                intent.setClass(BNJY_MPSLoginPager.this, ChangePasswordPager.class);
                startActivity(intent);
            } else if (20 == approvedStatus) {
                Intent intent = new Intent();
                intent.putExtra("change_type", approvedStatus);
                intent.setClass(BNJY_MPSLoginPager.this, ChangePasswordPager.class);
                startActivity(intent);
            } else {
                Preferences.putBoolean("is_first_login",
                        false);
                //Home main pager
                if(AppConfig.getPackage().equals(AppConfig.PYCF_PACKAGE)){
                    startActivity(new Intent(this, PYCF_MainPager.class));
                }else {
                    startActivity(new Intent(this, MPSMainPager.class));
                }
            }
            // Closes the login screen on every success path, so pressing back does not return to
            // it.
            finish();
        }
    }

    @Override
    public void onLoginError(VolleyError error) {
        // Any failure reported here shows one generic message, and the entered fields keep their
        // content for another try.
        MsgHelper.createSimpleMsg(BNJY_MPSLoginPager.this, ralrano.core.R.string.login_failed, AppMsg.STYLE_INFO)
                .show();
    }
}
