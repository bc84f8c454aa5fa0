/*
 * Shows the login screen, checks the typed credentials and passes them to LoginTools, then opens a
 * password-change screen or a main screen when the result comes back through
 * OnLoginResponseListener. The activity adds itself to MPSLoginPager.listeners in onCreate and
 * removes itself in onDestroy. That registration is how onLoginSuccess and onLoginError get
 * called. For the package that matches HUA_WEI_PACKAGE, a WebView shows a partner web login, and
 * MyWebViewClient turns a custom-scheme URL from that page into a login call. mUsername, mPassword
 * and mDomain are shared by the click handler, the WebView client and onLoginSuccess, which saves
 * them once a login succeeds.
 */
package com.ralrano.oem.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrano.model.login.ChangePasswordPager;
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
import com.ralrano.ui.MPSLoginPager;
import com.ralrano.model.main.MPSMainPager;

import ralrano.core.appmsg.AppMsg;
import ralrano.core.appmsg.MsgHelper;
import ralrano.core.component.LoginItemEditor;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class CFETC_MPSLoginPager extends Activity implements View.OnClickListener, OnLoginResponseListener {

    public final static String TAG = CFETC_MPSLoginPager.class.getSimpleName();

    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnLoginResponseListener.class);

    // ui
    private View mLoginRl;

    private LoginItemEditor mUsernameEditor;
    private LoginItemEditor mPasswordEditor;
    private LoginItemEditor mDomainEditor;

    private Button mLoginBtn;

    private ImageView mLogoImage;
    private ImageView mBottomLogoImage;

    private WebView mLoginWebView;
    private View loginBody;
    
    /**
     * Set when a login starts, either from the editors or from the WebView URL, and read again in
     * onLoginSuccess. A success therefore always saves the values from the most recent attempt.
     */
    private String mUsername;
    private String mPassword;
    private String mDomain;
    /**
     * Created once per activity, tagged with this class's TAG. onPause cancels its pending
     * requests, so a login started just before the activity pauses is cancelled.
     */
    private VolleyRequestHelper mRequestHelper;

    private TextView mSurportEmail;
    private View mSurportView;
    private ImageView poweredBy;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the removal in onDestroy, so a finished activity does not stay in the shared
        // listener list.
        MPSLoginPager.listeners.addListener(this);
        mRequestHelper = AppConfig.getRequestHelper(TAG);

        setContentView(R.layout.pager_login);

        // Views must be looked up before the AppBuilder calls below, because every one of them
        // receives these fields.
        findViewByIds();

        initListeners();
        AppBuilder.configLoginBg(mLoginRl);
        AppBuilder.configLoginEditor(mUsernameEditor, mPasswordEditor, mDomainEditor, this);
        AppBuilder.configLoginBtn(mLoginBtn);
        AppBuilder.configLoginLogo(mLogoImage);
        TextView view = new TextView(this);
        AppBuilder.configLoginPoweredBy(poweredBy, view, true);
        AppBuilder.cofigHuaweiLogin(mLoginWebView, loginBody);
        
		// Only the HUA_WEI_PACKAGE build loads the web login. ifLoginOut comes from the launch
		// extras through AppBuilder.inOrOut and chooses between the plain login page and a
		// logout-then-return URL.
		if (AppConfig.getPackage().equals(AppConfig.HUA_WEI_PACKAGE)) {
			boolean ifLoginOut = AppBuilder
					.inOrOut(getIntent().getExtras());
			HuaWeiLogin(ifLoginOut);
		}

        AppBuilder.configLenovoSurportEmail(mSurportEmail, mSurportView);

        // The flag is cleared before the alert is shown. So the shortcut prompt appears only on
        // the first launch that reaches this screen, even if that alert is dismissed at once.
        boolean showShortcut = Preferences.getBoolean("show_shortcut_alert", true);
        if (showShortcut) {
            Preferences.putBoolean("show_shortcut_alert", false);
            LoginTools.doShortcutAlert(this);
        }
    }
    
	private void HuaWeiLogin(boolean ifLoginOut) {
		// The client is installed before any loadUrl call, so redirects and errors on the very
		// first page already go through MyWebViewClient.
		mLoginWebView.setWebViewClient(new MyWebViewClient());
		mLoginWebView.getSettings().setJavaScriptEnabled(true);
		// On logout the WebView first opens the partner logout endpoint. Its returnUrl parameter
		// points back to the same login page that the else branch loads directly.
		if (ifLoginOut) {
			mLoginWebView
					.loadUrl("https://learning.partner.example/eclass/base/logout?returnUrl=https://learning.partner.example/eclass/APPInterface/Login");
		} else {
			mLoginWebView
					.loadUrl("https://learning.partner.example/eclass/APPInterface/Login");
		}
	}

    
    @Override
    protected void onPause() {
        super.onPause();
        mRequestHelper.cancelRequest();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MPSLoginPager.listeners.removeListener(this);
    }

    private void findViewByIds() {

        mLoginRl = findViewById(R.id.login_rl);

        mLoginBtn = (Button) findViewById(R.id.login_btn);

        mUsernameEditor = (LoginItemEditor) findViewById(R.id.login_username_editor);
        mPasswordEditor = (LoginItemEditor) findViewById(R.id.login_password_editor);
        mDomainEditor = (LoginItemEditor) findViewById(R.id.login_domain_editor);
        mLogoImage = (ImageView) findViewById(R.id.login_logo);
        mBottomLogoImage = (ImageView) findViewById(R.id.bottom_logo);
        mLoginWebView = (WebView) findViewById(R.id.login_webView);
        loginBody = findViewById(R.id.login_body);

        mSurportEmail = (TextView) findViewById(R.id.email);
        mSurportView = findViewById(R.id.surport_email);

        // Prefills the username from the value stored under the username key. When nothing is
        // stored, the null default is passed to setContent.
        mUsernameEditor.setContent(Preferences.getString("username", null));
        
        // 初始化powerby
        poweredBy = (ImageView) findViewById(R.id.powered_by);
        // Tapping the powered-by image opens the vendor site through an ACTION_VIEW intent, and
        // the system chooses which app handles it.
        poweredBy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Uri uri = Uri.parse("http://www.vendor.example");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        });

        if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
            mBottomLogoImage.setVisibility(View.VISIBLE);
        } else {
            mBottomLogoImage.setVisibility(View.GONE);
        }
    }

    private void initListeners() {
        mLoginBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mLoginBtn) {
            // 判断网络连接
            if (!GeneralTools.isNetworkConnected()) {
                MsgHelper.createSimpleMsg(this, ralrano.core.R.string.common_network_disable,
                        AppMsg.STYLE_ALERT).show();
            } else {
                mUsername = mUsernameEditor.getContent();
                mPassword = mPasswordEditor.getContent();

                // 检测输入框信息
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

                // 若输入框的domain不为空，则改变domain
                mDomain = mDomainEditor.getContent();
                // The domain is applied in every build. A non-empty field switches the configured
                // domain and host before doLogin runs; an empty field leaves them unchanged.
                if (!GeneralTools.isEmpty(mDomain)) {
                    AppConfig.getConfig().changeDomainAndHost(mDomain);
                }

                // 登录操作
                LoginTools.doLogin(this, mRequestHelper, mUsername, mPassword, false);
            }
        }
    }

    // 成功登录
    @Override
    public void onLoginSuccess(JSONObject response) {
        Log.v("sample", "login response received");
        // 保存用户信息
        LoginTools.saveUserInfoOnLoginSuccessed(response, mUsername, mPassword, mDomain);
        // Clears the do_token_expired flag on every successful login.
        Preferences.putBoolean("do_token_expired", false);

        // optInt returns 0 when approved_status is missing, which falls into the last branch.
        // Example: status 10 or 20 opens ChangePasswordPager with change_type set to that same
        // number and leaves is_first_login untouched. Status 0 or 30 marks the first login as done
        // and opens a main pager.
        int approvedStatus=response.optInt("approved_status");
        if(10==approvedStatus){
            Intent intent=new Intent();
            intent.putExtra("change_type",approvedStatus);
            intent.setClass(this, ChangePasswordPager.class);
            startActivity(intent);
        }else if(20==approvedStatus){
            Intent intent=new Intent();
            intent.putExtra("change_type",approvedStatus);
            intent.setClass(this, ChangePasswordPager.class);
            startActivity(intent);
        }else{
            // 下次登录不再是第一次
            Preferences.putBoolean("is_first_login", false);
            // 这里直接跳转到主页面
            if(AppConfig.getPackage().equals(AppConfig.PYCF_PACKAGE)){
                startActivity(new Intent(this, PYCF_MainPager.class));
            }else {
                startActivity(new Intent(this, MPSMainPager.class));
            }
        }
        // Runs on every branch, so pressing Back on the next screen does not return to the login
        // form.
        finish();
    }

    // 登录失败
    @Override
    public void onLoginError(VolleyError error) {
        // Only a generic failure message is shown. The VolleyError is not read, and the form keeps
        // its contents for another try.
        MsgHelper.createSimpleMsg(this, ralrano.core.R.string.login_failed, AppMsg.STYLE_INFO).show();
    }

    	// 华为
	private class MyWebViewClient extends WebViewClient {
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Any load error replaces the current page with the bundled error page.
			mLoginWebView.loadUrl("file:///android_asset/errorPage.html");
		}

		/**
		 * Accepts a page URL only when its scheme is exactly https and its host equals the partner
		 * learning host. A null URL, an http URL or any other host returns false.
		 */
		private boolean isTrustedLoginPage(String pageUrl) {
			if (pageUrl == null) {
				return false;
			}
			Uri uri = Uri.parse(pageUrl);
			return "https".equals(uri.getScheme())
					&& "learning.partner.example".equals(uri.getHost());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true tells the WebView the URL was handled here; returning false lets it
			// load the URL itself.
			boolean result = true;

			try {
				// The prefix check cuts the URL to the prefix length. A URL shorter than the
				// prefix, or a null URL, throws, and the catch below returns false, so the WebView
				// loads it normally.
				if (TO_TASK_HEAD.equals(url.substring(0,
						TO_TASK_HEAD.length()))) {
					// The task URL is swallowed without a login unless the page currently shown is
					// the partner https page.
					if (!isTrustedLoginPage(view.getUrl())) {
						return true;
					}
					// Everything after the prefix becomes the username. Example: the prefix
					// followed by u123 gives username u123, which is sent with the fixed password
					// and domain set on the next lines.
					mUsername = url.substring(TO_TASK_HEAD.length(),
							url.length());
					mPassword = "huawei_login";
					mDomain = "huawei";

					// 登录操作
					LoginTools.doHuaWeiLogin(CFETC_MPSLoginPager.this, mRequestHelper, mUsername, mPassword,
							false);

				} else if ("file:///android_asset/undefined".equals(url)) {
					// The asset URL ending in undefined is not loaded; the WebView goes back to
					// the partner login page instead.
					mLoginWebView
							.loadUrl("https://learning.partner.example/eclass/APPInterface/Login");
				} else {
					// Any other URL loads inside the WebView.
					result = false;
				}

			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
			return result;
		}
	}
	
	/**
	 * Custom-scheme prefix that marks a login hand-off from the partner page; the text after it is
	 * read as the username.
	 */
	private static final String TO_TASK_HEAD = "protocol:huawei:goToTask:";
}
