/*
 * Drives a login screen whose layout, styling and available actions depend on the configured
 * package from AppConfig.getPackage(). onCreate loads the layout and calls initViews, which wires
 * the views and then applies per-package styling through oemConfigure; a VW_PACKAGE launch that
 * carries username and password extras logs in at once. A login tap trims the editors, handles
 * three fixed password codes that rewrite the configured domain and hosts, checks for empty input,
 * applies a typed domain, and then doLogin posts the credentials and routes by approved_status.
 * The forgot-password tap either shows a confirmation and calls FindPassWord, or asks the server
 * for reset info through postGetPasswdStep1 and dealNetDataStep1. The fields mUsername, mDomain,
 * hasRequiredPasswd, isAccountChanged, method and address carry state from one of these calls to
 * the next.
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
import com.ralrano.oem.controller.AppBuilder;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.controller.AppHttpUrls;
import com.ralrano.retain.MPS_VWRegisterPager;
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

/**
 * The HandlerLeak suppression covers the anonymous Handler field near the end of the class, which
 * recolours the login button.
 */
@SuppressLint({ "SetJavaScriptEnabled", "HandlerLeak" })
public class MPSLoginPager_Custom extends BaseActivity implements View.OnClickListener {
    public static final String TAG = MPSLoginPager_Custom.class.getSimpleName();
    // The message code that each EditWatcher posts to handler, for the GIKOO_SPACE package only,
    // so that the login button is restyled after any text change.
    public static final int INIT_REGISET_BTN = 0;

    private EditText mUsernameEditor, mPasswordEditor, mDomainEditor;// 账号输入框、密码框、域输入框
    private TextView mLoginBtn, mQuickExperience, mForgotPassword;// 登录按钮、快速体验、忘记密码

    private RelativeLayout mLoginUser;
    // Each watcher shows or hides the reset icon passed to it and records whether its field is
    // non-empty; handler reads the user and password watchers' state.
    private EditWatcher mUserWatcher, mPsdWatcher, mDomainWatcher;// 账号、密码、域输入框的监听
    private ImageView mLogoImage, mUsernameReset, mPasswordReset, mDomainReset;// mLogoImage：logo图片
    private ImageView mPowerBy;// 广告
    private Button mRegisterBtn;// 注册按钮
    private RelativeLayout mDomainRel;// 用户输入域名布局
    private View mUserLine, mPsdLine;// 分隔线
    private RelativeLayout mForgotPwdView; // 忘记密码?
    // Comes from AppConfig.getRequestHelper(TAG) in initViews; onPause and the wait dialog's
    // cancel listener both call cancelRequest on it.
    private VolleyRequestHelper mRequestHelper;

    // Shown around every network request in this class and dismissed in each success and error
    // callback; cancelling it also cancels the pending request.
    private MPSWaitDialog mDialog;
    // Set on a login tap, from the intent extras in the VW auto-login, and after a successful
    // reset-info request; the forgot-password tap compares it with the editor to detect a changed
    // account.
    private String mUsername;// 用户名
    private String mPassword;// 密码
    // Stays null until a login tap gets past the empty-input checks or a reset-info request
    // succeeds; while null, the account-change check in onClick is skipped.
    private String mDomain;// 域名
    // Becomes true when the editors no longer match mUsername and mDomain; dealNetDataStep1 reads
    // it to decide whether to stop or start the countdown service, and clears it only when no
    // countdown is running.
    private boolean isAccountChanged = false;
    // Set after a reset-info reply with code 0; while true and the account is unchanged, a
    // forgot-password tap opens FindPasswordPager straight away with the cached method and address
    // and sends no request.
    private boolean hasRequiredPasswd = false;
    // Cached from the detail object of the last successful reset-info reply and passed on to
    // FindPasswordPager.
    private int method;
    private String address = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme has to be set before setContentView so that the inflated layout picks it up.
        setTheme(AppConfig.getConfig().getLoginThemeResId());
        if (AppConfig.getPackage().equals(AppConfig.RYBBABY_PACKAGE)) {
            setContentView(R.layout.v4_login_pager_rybbaby);
        }else{
            setContentView(R.layout.v4_login_pager_custom);
        }
        MPSApplication.hasShowSuperGuide = false;
        // Must run after setContentView because it looks views up with findViewById; it also
        // refills the username from Preferences, which the VW branch below may overwrite.
        initViews();

        // 第一次登录，显示到主页的快捷方式弹窗
        boolean showShortcut = Preferences.getBoolean("show_shortcut_alert", true);

        // VW直接登录
        if (AppConfig.getPackage().equals(AppConfig.VW_PACKAGE)) {
            // Only the VW package reads credentials from the launching intent; with either extra
            // empty, the screen waits for manual input.
            mUsername = getIntent().getStringExtra("username");
            mPassword = getIntent().getStringExtra("password");
            GeneralTools.dazhi("MPSLoginPager_Custom收到的username--->" + mUsername);
            // 用户名和密码都不为空时自动登录
            if (!TextUtils.isEmpty(mUsername) && !TextUtils.isEmpty(mPassword)) {
                // setText fires the attached watchers, so the reset icons appear, and setSelection
                // puts the cursor after the last character.
                mUsernameEditor.setText(mUsername);
                mUsernameEditor.setSelection(mUsername.length());
                mPasswordEditor.setText(mPassword);
                // An auto-login skips the shortcut alert without writing the preference, so the
                // alert can still appear on a later manual launch.
                showShortcut = false;
                // Sends the intent values as they are: they are not trimmed as on a login tap, and
                // mDomain is still null when the reply is saved.
                doLogin();
            }
        }

        // 只在第一次登录时弹出窗口
        if (showShortcut) {
            // The preference is cleared before the alert is shown, so the alert appears at most
            // once for the stored preferences.
            Preferences.putBoolean("show_shortcut_alert", false);
            LoginTools.doShortcutAlert(this);
        }
    }

    private void initViews() {
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // The cancel listener cancels the request helper's pending request, so backing out of the
        // wait dialog stops the login or reset call.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {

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
        mLoginUser = (RelativeLayout) findViewById(R.id.login_user_layout);
        mForgotPwdView = (RelativeLayout) findViewById(R.id.forgot_pwd_view);
        mLogoImage = (ImageView) findViewById(R.id.login_logo_img);
        mUserLine = findViewById(R.id.user_line);
        mPsdLine = findViewById(R.id.psd_line);

        // Each watcher is bound to the reset icon of its own field; mUserWatcher and mPsdWatcher
        // are also read by handler.
        mUserWatcher = new EditWatcher(mUsernameReset);
        mPsdWatcher = new EditWatcher(mPasswordReset);
        mDomainWatcher = new EditWatcher(mDomainReset);

        // The listeners are attached before the stored username is set below, so a restored
        // username fires its watcher and shows its reset icon.
        mUsernameEditor.addTextChangedListener(mUserWatcher);
        mPasswordEditor.addTextChangedListener(mPsdWatcher);
        mDomainEditor.addTextChangedListener(mDomainWatcher);

        mUsernameReset.setOnClickListener(this);
        mPasswordReset.setOnClickListener(this);
        mDomainReset.setOnClickListener(this);
        mPowerBy.setOnClickListener(this);
        mRegisterBtn.setOnClickListener(this);

       // Refills the last saved username; with nothing stored, the field shows no text.
       mUsernameEditor.setText(Preferences.getString("username", null));

        // Made visible here, but findpwdConfiger may hide the whole forgot-password container for
        // listed packages.
        mForgotPassword.setVisibility(View.VISIBLE);

        mLoginBtn.setOnClickListener(this);
        mQuickExperience.setOnClickListener(this);
        mForgotPassword.setOnClickListener(this);
        // Runs last, so the per-package visibility, margins and colours override the layout
        // defaults and the settings made above.
        oemConfigure();

    }

    /**
     * DESC：Oem配置
     */
    private void oemConfigure() {
        // Calls the per-package configuration steps in turn; each one only looks at the current
        // package and touches separate views, except that loginBtConfigure and configLoginBtnTxt
        // both style the login button.
        headConfigure();
        inputConfigure();
        loginBtConfigure();
        AppBuilder.configLoginPoweredBy(mPowerBy);
        registerConfiger();
        logoPositionConfiger();
        findpwdConfiger();
        AppBuilder.configLoginBtnTxt(this, mLoginBtn);
        ConfigPoweredByPosition();
        lineConfigColor();
    }

    /**
     * DESC：每个产品PowerBy的位置配置
     */
    private void ConfigPoweredByPosition() {
        // For DFJQKIDS the powered-by image is centred horizontally with a 150 bottom margin;
        // unlike logoPositionConfiger, these margins are raw pixels, not converted from dp.
        if (AppConfig.DFJQKIDS_PACKAGE.equals(AppConfig.getPackage())) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPowerBy.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.setMargins(0, 0, 0, 150);
            mPowerBy.setLayoutParams(params);
        }

    }

    /**
     * DESC：每个产品输入框线的颜色配置
     */
    private void lineConfigColor() {
        // Only BCVC and DFJQKIDS recolour the two separator lines; other packages keep the
        // layout's colour.
        String packageName = AppConfig.getPackage();
        if (AppConfig.BCVC_PACKAGE.equals(packageName)) {
            mUserLine.setBackgroundColor(Color.rgb(61, 171, 255));
            mPsdLine.setBackgroundColor(Color.rgb(61, 171, 255));
        } else if (AppConfig.DFJQKIDS_PACKAGE.equals(packageName)) {
            mUserLine.setBackgroundColor(Color.parseColor("#f57b20"));
            mPsdLine.setBackgroundColor(Color.parseColor("#f57b20"));
        }

    }

    /**
     * DESC：注册按钮的配置
     */
    private void registerConfiger() {
        String packageName = AppConfig.getPackage();
        // The register button is shown only for WIWJ, VW and CKO and removed from the layout for
        // every other package.
        if (AppConfig.WIWJ_PACKAGE.equals(packageName) || AppConfig.VW_PACKAGE.equals(packageName) || AppConfig.CKO_PACKAGE.equals(packageName)) {
            mRegisterBtn.setVisibility(View.VISIBLE);
            if (AppConfig.VW_PACKAGE.endsWith(packageName)) {
                // VW gets its own button text; CKO keeps the default text but gets a selector
                // background and a red text colour.
                mRegisterBtn.setText(ralrano.core.R.string.vw_register_btn_txt);
            } else if (AppConfig.CKO_PACKAGE.equals(packageName)) {
                mRegisterBtn.setBackgroundResource(R.drawable.v4_cko_style_selector);
                mRegisterBtn.setTextColor(Color.parseColor("#E12E0B"));
            }
        } else {
            mRegisterBtn.setVisibility(View.GONE);
        }

    }

    /**
     * DESC：忘记密码按钮的配置
     */
    private void findpwdConfiger() {
        String packageName = AppConfig.getPackage();
        // Every listed package hides the forgot-password container; any package not listed keeps
        // it visible.
        if (AppConfig.GOOANN_PACKAGE.equals(packageName) || AppConfig.SHUNFENG_PACKAGE.equals(packageName)
                || AppConfig.FORNET_PACKAGE.equals(packageName) || AppConfig.NNST_PACKAGE.equals(packageName)
                || AppConfig.SC_PACKAGE.equals(packageName) || AppConfig.PEPPER_LUNCH_PACKAGE.equals(packageName)
                || AppConfig.AYSH_PACKAGE.equals(packageName) || AppConfig.NUCTECH_PACKAGE.equals(packageName)
                || AppConfig.WUYUTAI_PACKAGE.equals(packageName) || AppConfig.YIXIN_PACKAGE.equals(packageName)
                || AppConfig.XTE_PACKAGE.equals(packageName) || AppConfig.DAMUCHANG_PACKAGE.equals(packageName)
                || AppConfig.EAGLE_PACKAGE.equals(packageName) || AppConfig.XTE_PACKAGE.equals(packageName)
                || AppConfig.LGXZ_PACKAGE.equals(packageName) || AppConfig.SHYOUYOU_PACKAGE.equals(packageName) || AppConfig.WXY_PACKAGE.equals(packageName)
                || AppConfig.ZHIDING_PACKAGE.equals(packageName) || AppConfig.YOUYUE_PACKAGE.equals(packageName) || AppConfig.SFIT_PACKAGE.equals(packageName)
                || AppConfig.FS_PACKAGE.equals(packageName)|| AppConfig.CITIC_PACAKGE.equals(packageName) || AppConfig.XMZ_PACKAGE.equals(packageName)|| AppConfig.YYZC_PACKAGE.equals(packageName)
                || AppConfig.DFJQKIDS_PACKAGE.equals(packageName)|| AppConfig.RYBBABY_PACKAGE.equals(packageName) || AppConfig.NUSKIN_PACKAGE.equals(packageName)|| AppConfig.CFETC_PACKAGE.equals(packageName)
                || AppConfig.TALENT_PACKAGE.equals(packageName)|| AppConfig.RUNXIN_PACKAGE.equals(packageName)) {
            mForgotPwdView.setVisibility(View.GONE);
        }

    }

    /**
     * DESC：配置logo布局位置
     */
    private void logoPositionConfiger() {
        String packageName = AppConfig.getPackage();
        if (AppConfig.KASIKORN_PACKAGE.equals(packageName)) {
            // Despite the method name, it moves the username input block, not the logo: left and
            // right margins are always 20dp and only the top margin varies, for example -25dp for
            // KASIKORN pulls the block up, while the default is 30dp.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLoginUser.getLayoutParams();
            params.setMargins(GeneralTools.dip2px(this, 20), GeneralTools.dip2px(this, -25), GeneralTools.dip2px(this, 20), 0);
            mLoginUser.setLayoutParams(params);
        } else if (AppConfig.GOOANN_PACKAGE.equals(packageName)) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLoginUser.getLayoutParams();
            params.setMargins(GeneralTools.dip2px(this, 20), GeneralTools.dip2px(this, 40), GeneralTools.dip2px(this, 20), 0);
            mLoginUser.setLayoutParams(params);
        } else if (AppConfig.SC_PACKAGE.equals(packageName)) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLoginUser.getLayoutParams();
            params.setMargins(GeneralTools.dip2px(this, 20), GeneralTools.dip2px(this, 40), GeneralTools.dip2px(this, 20), 0);
            mLoginUser.setLayoutParams(params);
        } else if (AppConfig.WUYUTAI_PACKAGE.equals(packageName) || AppConfig.YIXIN_PACKAGE.equals(packageName)||AppConfig.XTE_PACKAGE.equals(packageName) || AppConfig.WXY_PACKAGE.equals(packageName)|| AppConfig.FS_PACKAGE.equals(packageName)) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLoginUser.getLayoutParams();
            params.setMargins(GeneralTools.dip2px(this, 20), GeneralTools.dip2px(this, 150), GeneralTools.dip2px(this, 20), 0);
            mLoginUser.setLayoutParams(params);
        } else if (AppConfig.YOUYUE_PACKAGE.equals(packageName) || AppConfig.ZHIDING_PACKAGE.equals(packageName)) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLoginUser.getLayoutParams();
            params.setMargins(GeneralTools.dip2px(this, 20), GeneralTools.dip2px(this, 155), GeneralTools.dip2px(this, 20), 0);
            mLoginUser.setLayoutParams(params);
        } else if (AppConfig.XMZ_PACKAGE.equals(packageName)) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLoginUser.getLayoutParams();
            params.setMargins(GeneralTools.dip2px(this, 20), GeneralTools.dip2px(this, 210), GeneralTools.dip2px(this, 20), 0);
            mLoginUser.setLayoutParams(params);
        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLoginUser.getLayoutParams();
            params.setMargins(GeneralTools.dip2px(this, 20), GeneralTools.dip2px(this, 30), GeneralTools.dip2px(this, 20), 0);
            mLoginUser.setLayoutParams(params);
        }

    }

    /**
     * DESC：配置登录按钮的背景
     */
    private void loginBtConfigure() {
        // The GIKOO_SPACE background is the same dimmed shade that handler restores, so the button
        // starts dim and turns solid once both fields have text.
        if (AppConfig.GIKOO_SPACE_PACKAGE.equals(AppConfig.getPackage())) {
            mLoginBtn.setBackgroundColor(Color.parseColor("#b0e70834"));
        } else if (AppConfig.JRJR_PACAKGE.equals(AppConfig.getPackage())) {
            mLoginBtn.setTextColor(Color.parseColor("#ffff0000"));
        } else if (AppConfig.FORNET_PACKAGE.equals(AppConfig.getPackage()) || AppConfig.WUYUTAI_PACKAGE.equals(AppConfig.getPackage())) {
            mLoginBtn.setBackgroundColor(Color.parseColor("#FF8A00"));
        } else if (AppConfig.WIWJ_PACKAGE.equals(AppConfig.getPackage())) {
            mLoginBtn.setBackgroundColor(Color.parseColor("#0265C0"));
        } else if (AppConfig.NUCTECH_PACKAGE.equals(AppConfig.getPackage())) {
            mLoginBtn.setBackgroundColor(Color.parseColor("#FFFFFF"));
            mLoginBtn.setTextColor(Color.parseColor("#000073"));
        } else if (AppConfig.VW_PACKAGE.equals(AppConfig.getPackage())) {
            mLoginBtn.setBackgroundColor(Color.parseColor("#a0ffffff"));
        } else if (AppConfig.YIXIN_PACKAGE.equals(AppConfig.getPackage())) {
            mLoginBtn.setBackgroundColor(Color.parseColor("#a0000000"));
        }else if (AppConfig.XTE_PACKAGE.equals(AppConfig.getPackage())) {
            mLoginBtn.setBackgroundColor(Color.parseColor("#ba004d"));
        }else if (AppConfig.YOUYUE_PACKAGE.equals(AppConfig.getPackage())||AppConfig.ZHIDING_PACKAGE.equals(AppConfig.getPackage())) {
            mLoginBtn.setBackgroundColor(Color.rgb(16, 119, 46));
        }else if (AppConfig.SFIT_PACKAGE.equals(AppConfig.getPackage())||AppConfig.XMZ_PACKAGE.equals(AppConfig.getPackage())) {
            mLoginBtn.setBackgroundColor(Color.parseColor("#80ffffff"));
        }else if (AppConfig.BCVC_PACKAGE.equals(AppConfig.getPackage())) {
            mLoginBtn.setBackgroundColor(Color.parseColor("#ffffff"));
        }else if (AppConfig.DFJQKIDS_PACKAGE.equals(AppConfig.getPackage())) {
            mLoginBtn.setBackgroundColor(Color.parseColor("#f57b20"));
        }else if (AppConfig.RYBBABY_PACKAGE.equals(AppConfig.getPackage())) {
            mLoginBtn.setBackgroundColor(Color.parseColor("#ffe600"));
        }else if (AppConfig.NUSKIN_PACKAGE.equals(AppConfig.getPackage())) {
            mLoginBtn.setBackgroundColor(Color.parseColor("#60ffffff"));
        }else if (AppConfig.CFETC_PACKAGE.equals(AppConfig.getPackage())) {
            mLoginBtn.setBackgroundColor(Color.parseColor("#80ffffff"));
        }else if (AppConfig.RUNXIN_PACKAGE.equals(AppConfig.getPackage())) {
            mLoginBtn.setBackgroundColor(Color.rgb(55, 55, 55));
        }
    }

    /**
     * DESC：配置用户输入域名的框显隐（1.测试包；2.智鼎项目）
     */
    private void inputConfigure() {
        // The domain input is shown only for PKG_BASE and ZHIDING, the same two packages whose
        // login tap also requires a domain.
        if (AppConfig.getPackage().equals(AppConfig.PKG_BASE) || AppConfig.getPackage().equals(AppConfig.ZHIDING_PACKAGE)) {
            mDomainRel.setVisibility(View.VISIBLE);
            if (AppConfig.getPackage().equals(AppConfig.ZHIDING_PACKAGE)) {
                // ZHIDING gets its own hint text; PKG_BASE keeps the layout's hint.
                mDomainEditor.setHint(ralrano.core.R.string.youyue_login_domain_hint);
            }
        } else {
            mDomainRel.setVisibility(View.GONE);
        }

    }

    /**
     * DESC：头部配置
     */
    private void headConfigure() {
        // FORNET keeps the logo's space (INVISIBLE), while the listed group removes it from the
        // layout (GONE) so the views below can move up.
        String package_name = AppConfig.getPackage();
        if (AppConfig.FORNET_PACKAGE.equals(package_name)) {
            mLogoImage.setVisibility(View.INVISIBLE);
        }else if(AppConfig.WUYUTAI_PACKAGE.equals(package_name)||AppConfig.YIXIN_PACKAGE.equals(package_name)||AppConfig.XTE_PACKAGE.equals(package_name)||AppConfig.WXY_PACKAGE.equals(package_name)||AppConfig.YOUYUE_PACKAGE.equals(package_name)||AppConfig.FS_PACKAGE.equals(package_name)||AppConfig.XMZ_PACKAGE.equals(package_name)||AppConfig.ZHIDING_PACKAGE.equals(package_name)){
            mLogoImage.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        // Clicks are routed by comparing the clicked view with the stored view fields, so every
        // view registered with this listener needs its own branch here.
        if (v == mLoginBtn) {
            // Without a network connection only a message is shown and the fields are not read.
            if (!GeneralTools.isNetworkConnected()) {
                MsgHelper.createSimpleMsg(this, ralrano.core.R.string.common_network_disable, AppMsg.STYLE_ALERT).show();
            } else {
                // 自制基础包域name为null和空值判断
                mUsername = mUsernameEditor.getText().toString().trim();
                // Both values are trimmed, so spaces at either end of a password are never sent.
                mPassword = mPasswordEditor.getText().toString().trim();

                // 切换到baoming域名
                if ((TextUtils.isEmpty(mUsername) || "null".equals(mUsername) )&&"*#*#2846#*#*".equals(mPassword) ) {
                    String domain = AppConfig.getDomain();
                    String host = AppConfig.getHost();
                    JSONObject json = new JSONObject();
                    try {
                        json.put("domain", domain);
                        json.put("host", host);

                        // 保存原域名和host
                        AppConfig.getConfig().setOemInfo(json.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // All four host variants are set together so that later requests for v1, v2,
                    // v3 and custom paths point to the same domain.
                    AppConfig.getConfig().setAppDomain("baoming");
                    AppConfig.getConfig().setAppHostV2("http://baoming.api-host.example/api/v2/");
                    AppConfig.getConfig().setAppHostV3("http://baoming.api-host.example/api/v3/");
                    AppConfig.getConfig().setAppCustomHost("http://baoming.api-host.example/api/custom/");
                    AppConfig.getConfig().setAppHost("http://baoming.api-host.example/api/v1/");

                    Toast.makeText(this,"切换到baoming域名",Toast.LENGTH_SHORT).show() ;


                    return;
                }

                //切换到test域名
                if ((TextUtils.isEmpty(mUsername) || "null".equals(mUsername) )&&"*#*#2580#*#*".equals(mPassword) ) {
                    String domain = AppConfig.getDomain();
                    String host = AppConfig.getHost();

                    JSONObject json = new JSONObject();
                    try {
                        json.put("domain", domain);
                        json.put("host", host);

                        // 保存原域名和host
                        AppConfig.getConfig().setOemInfo(json.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    AppConfig.getConfig().setAppDomain("test");
                    AppConfig.getConfig().setAppHostV2("http://test.api-host.example/api/v2/");
                    AppConfig.getConfig().setAppHostV3("http://test.api-host.example/api/v3/");
                    AppConfig.getConfig().setAppCustomHost("http://test.api-host.example/api/custom/");
                    AppConfig.getConfig().setAppHost("http://test.api-host.example/api/v1/");

                    Toast.makeText(this,"切换到test域名",Toast.LENGTH_SHORT).show() ;

                    return;
                }

                // 切换回原域名
                if ((TextUtils.isEmpty(mUsername) || "null".equals(mUsername) )&&"*#*#6482#*#*".equals(mPassword) ) {
                    try {
                        String  oemString = AppConfig.getConfig().getOemInfo();
                        if (!TextUtils.isEmpty(oemString) && !"null".equals(oemString)) {

                            JSONObject jsonObject = new JSONObject(oemString);
                            if (jsonObject != null) {
                                String OEMDomain = jsonObject.optString("domain");
                                String OEMHost = jsonObject.optString("host");

                                AppConfig.getConfig().setAppDomain(OEMDomain);
                                AppConfig.getConfig().setAppHost(OEMHost);
                                // The v2, v3 and custom hosts are derived from the saved v1 host
                                // by text replacement, so a host ending in api/v1/ becomes
                                // api/v2/; replace changes every "v1" in the string, not just the
                                // path segment.
                                AppConfig.getConfig().setAppHostV2(OEMHost.replace("v1","v2"));
                                AppConfig.getConfig().setAppHostV3(OEMHost.replace("v1","v3"));
                                AppConfig.getConfig().setAppCustomHost(OEMHost.replace("v1","custom"));
                                Toast.makeText(this,"切换到原域名",Toast.LENGTH_SHORT).show() ;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return;
                }


                // Packages that show a domain field require the domain as well; the others only
                // need a username and password.
                if (AppConfig.PKG_BASE.equals(AppConfig.getPackage()) || AppConfig.ZHIDING_PACKAGE.equals(AppConfig.getPackage())) { // 基础包，有域名edite
                    if (GeneralTools.isAnyEmpty(mUsername, mPassword, mDomainEditor.getText().toString().trim())) {
                        MsgHelper.createSimpleMsg(this, ralrano.core.R.string.login_editor_null2, AppMsg.STYLE_ALERT).show();
                        return;
                    }
                } else { // oem包，没有域名edite
                    if (GeneralTools.isAnyEmpty(mUsername, mPassword)) {
                        MsgHelper.createSimpleMsg(this, ralrano.core.R.string.login_editor_null, AppMsg.STYLE_ALERT).show();
                        return;
                    }
                }

                // A non-empty domain rewrites the configured domain and hosts before the request,
                // because doLogin reads AppConfig.getDomain and AppConfig.getHost when it builds
                // the request; an empty field keeps the current configuration.
                mDomain = mDomainEditor.getText().toString().trim();
                if (!GeneralTools.isEmpty(mDomain)) {
                    // 只修改域名
                    AppConfig.getConfig().changeDomainAndHost(mDomain);
                    String host = AppConfig.getHost();
                    String hostv2 = AppConfig.getHostV2();
                    Log.v("sample","host:"+ host);
                    Log.v("sample","hostv2:"+ hostv2);

                }
                doLogin();

            }
        } else if (v == mForgotPassword) {
            // The forgot-password tap has two paths: other packages use the reset-info flow, which
            // starts with checkGetPasswdInput, and GIKOO_SPACE uses a confirmation dialog below.
            if (!AppConfig.getPackage().equals(AppConfig.GIKOO_SPACE_PACKAGE) && checkGetPasswdInput()) {
                // Both saved values must be non-null, so before any login tap or successful
                // reset-info reply no change can be detected; once set, the flag stays true until
                // dealNetDataStep1 clears it.
                if (mUsername != null && mDomain != null && (!mUsername.equals(mUsernameEditor.getText().toString().trim()) || !mDomain.equals(mDomainEditor.getText().toString().trim()))) {
                    isAccountChanged = true;
                }

                // Reuses the method and address from the last reset-info reply; this path takes
                // the domain from the editor, whereas dealNetDataStep1 passes the configured
                // domain.
                if (hasRequiredPasswd && !isAccountChanged) {
                    Intent intent = new Intent(this, FindPasswordPager.class);
                    intent.putExtra("method", method);
                    intent.putExtra("address", address);
                    intent.putExtra("account", mUsernameEditor.getText().toString().trim());
                    intent.putExtra("domain", mDomainEditor.getText().toString().trim());
                    startActivity(intent);
                    overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
                } else {
                    // Otherwise a fresh reset-info request is made for the current account.
                    postGetPasswdStep1(this);
                }
            }
            if (AppConfig.getPackage().equals(AppConfig.GIKOO_SPACE_PACKAGE)) {
                    // An empty username only shows a hint; otherwise the user must confirm before
                    // FindPassWord sends the reset for that username.
                    if (TextUtils.isEmpty(mUsernameEditor.getText().toString().trim())) {
                        MsgHelper.createSimpleMsg(this, ralrano.core.R.string.login_username_null, AppMsg.STYLE_INFO).show();
                    } else {
                        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
                        builder.setTitle(ralrano.core.R.string.dialog_general_title);
                        // The message is formatted with the trimmed username so that the user can
                        // check the account before confirming.
                        String msg = String.format(getString(ralrano.core.R.string.find_psd_worn), mUsernameEditor.getText().toString().trim());
                        builder.setMessage(msg);
                        builder.setOnPositiveClickListener(ralrano.core.R.string.alert_yes2, new MPSAlertInterface.PositiveClickListener() {
                            @Override
                            public void onPositiveClick(Dialog dialog) {
                                dialog.dismiss();
                                // The username is read again when the user confirms, so the
                                // request uses whatever the field holds at that moment.
                                String user = mUsernameEditor.getText().toString().trim();
                                FindPassWord(user);
                            }
                        });
                        builder.setOnNegativeClickListener(ralrano.core.R.string.alert_no1, new MPSAlertInterface.NegativeClickListener() {
                            @Override
                            public void onNegativeClick(Dialog dialog) {
                                dialog.dismiss();
                            }
                        });
                        MPSAlert2BDialog dialog = builder.create();
                        dialog.show();
                    }
                }

        } else if (v == mRegisterBtn) {
            // VW opens its own register screen; every other package that shows the button opens
            // MPSRegisterPager.
            if (AppConfig.getPackage().equals(AppConfig.VW_PACKAGE)) {
            	Intent i = new Intent();
            	i.setClass(this, MPS_VWRegisterPager.class);
            	startActivity(i);
			} else {
				Intent intent = new Intent();
				intent.setClass(this, MPSRegisterPager.class);
				startActivity(intent);
			}
        } else if (v == mUsernameReset) {
            // Clearing a field fires its watcher, which hides the matching reset icon again.
            mUsernameEditor.setText("");
        } else if (v == mPasswordReset) {
            mPasswordEditor.setText("");
        } else if (v == mDomainReset) {
            mDomainEditor.setText("");
        } else if (v == mQuickExperience) {
            Intent intent = new Intent(this, ActivityQuickExperience.class);
            // Started for a result so that onActivityResult can close this screen when the
            // quick-experience screen returns result code 18.
            startActivityForResult(intent, 0);
            overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
        } else if (v == mPowerBy) {
            // Opens a fixed web address in whatever app handles ACTION_VIEW for it.
            Uri uri = Uri.parse("http://www.vendor.example");
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
        }
    }

    // Returns true only when the username field and the chosen domain are both non-empty, showing
    // a message for the first missing item; the domain is the configured one except for PKG_BASE,
    // which uses the editor.
    private boolean checkGetPasswdInput() {
        boolean flag = false;
        String domain = AppConfig.getDomain();
        if (AppConfig.getPackage().equals(AppConfig.PKG_BASE)) {
            domain = mDomainEditor.getText().toString().trim();
            if (!GeneralTools.isEmpty(domain)) {
                // This changes the configured domain and hosts at once, even if the username check
                // below then fails.
                AppConfig.getConfig().changeDomainAndHost(domain);
            }
        }

        if (GeneralTools.isEmpty(mUsernameEditor.getText().toString().trim())) {
            MsgHelper.createSimpleMsg(this, ralrano.core.R.string.login_editor_null4, AppMsg.STYLE_ALERT).show();
        } else if (GeneralTools.isEmpty(domain)) {
            MsgHelper.createSimpleMsg(this, ralrano.core.R.string.login_editor_null5, AppMsg.STYLE_ALERT).show();
        } else {
            flag = true;
        }
        return flag;
    }

    // Sends a password reset for the given username with the configured domain and platform "mlp",
    // then shows a dialog or message depending on the reply code.
    private void FindPassWord(final String userName) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The wait dialog is shown before the request, and both callbacks dismiss it.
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
                    int code = response.optInt("code");
                    String inputText = mUsernameEditor.getText().toString().trim();
                    // Code 0 means the reset went through; 4003 and 4004 share the wrong-username
                    // message, 4007 and 4008 have their own, and any other code shows nothing.
                    if (code == 0) {
                        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(MPSLoginPager_Custom.this);
                        builder.setTitle(ralrano.core.R.string.dialog_general_title);
                        builder.setMessage(String.format(getString(ralrano.core.R.string.send_psd_to_phone), inputText));
                        builder.setOnPositiveClickListener(ralrano.core.R.string.confirm_exitdialog, new MPSAlertInterface.PositiveClickListener() {
                            @Override
                            public void onPositiveClick(Dialog dialog) {
                                dialog.dismiss();
                            }
                        });
                        MPSAlert1BDialog dialog = builder.create();
                        dialog.show();
                    } else if (code == 4003 || code == 4004) {
                        MsgHelper.createSimpleMsg(MPSLoginPager_Custom.this, ralrano.core.R.string.login_username_input_error, AppMsg.STYLE_INFO).show();
                    } else if (code == 4007) {
                        MsgHelper.createSimpleMsg(MPSLoginPager_Custom.this, ralrano.core.R.string.login_sms_send_failed, AppMsg.STYLE_INFO).show();
                    } else if (code == 4008) {
                        MsgHelper.createSimpleMsg(MPSLoginPager_Custom.this, ralrano.core.R.string.login_change_password_failed, AppMsg.STYLE_INFO).show();
                    }
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                // Only 401 and 403 lead to the expired-token alert; other failures, including
                // those without a network response, are dismissed without a message.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSLoginPager_Custom.this);
                    }
                }
            }
        };

        // Moves the reset URL from the v1 path to the custom one by text replacement, so a path
        // containing api/v1/ becomes api/custom/; every "v1" in the URL is replaced.
        String url = AppHttpUrls.URL_FORGET_PASSWORD.replace("v1", "custom");
        mRequestHelper.getJSONObject4PostWithJsonParam(url, params, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    // Posts the credentials to the login endpoint of the current host and, on success, saves the
    // user info and leaves for the password-change or main page.
    private void doLogin() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", mUsername);
        // The password is not sent as typed: EncryptUtil.buildECBString takes the username with a
        // fixed suffix appended, together with the password, and its result is sent.
        params.put("password", EncryptUtil.buildECBString(mUsername + "YOUR_KEY_SALT", mPassword));
        params.put("domain", AppConfig.getDomain());
        params.put("auth", "token");
        params.put("platform", "mlp");
        // client_version carries the package name, not a version number; os is the fixed string
        // "1" and os_version is the SDK level as a string.
        params.put("client_version", AppConfig.getPackage());
        params.put("device_name", Build.MODEL);
        params.put("os", "1");
        params.put("os_version", Build.VERSION.SDK_INT + "");
        mDialog.show();

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                if (response != null) {
                    // The reply is saved together with the plain password and mDomain, which is
                    // still null for the VW auto-login.
                    LoginTools.saveUserInfoOnLoginSuccessed(response, mUsername, mPassword, mDomain, false);
                    // The expired-token flag is cleared after a successful login.
                    Preferences.putBoolean("do_token_expired", false);

                    int approvedStatus = response.optInt("approved_status");

                    // approved_status 10 or 20 opens ChangePasswordPager with that value as
                    // change_type; any other value, including 0 when the key is missing, marks the
                    // first login as done and opens the main page.
                    if (approvedStatus == 10) {
                        Intent i = new Intent();
                        i.putExtra("change_type", approvedStatus);
                        i.setClass(MPSLoginPager_Custom.this, ChangePasswordPager.class);
                        startActivity(i);

                    } else if (approvedStatus == 20) {
                        Intent i = new Intent();
                        i.putExtra("change_type", approvedStatus);
                        i.setClass(MPSLoginPager_Custom.this, ChangePasswordPager.class);
                        startActivity(i);

                    } else {
                        Preferences.putBoolean("is_first_login", false);

                        Intent intent = new Intent(MPSLoginPager_Custom.this, MPSMainPager.class);
                        intent.putExtra("report_device_info", true);
                        startActivity(intent);
                    }
                    // This screen is closed on every success with a non-null reply, whichever page
                    // follows, so back does not return to it.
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
                    // A 401 or 403 shows the expired-token alert instead of the generic failure
                    // message; every other error ends with the login-failed message.
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSLoginPager_Custom.this);
                        return;
                    }
                }
                MsgHelper.createSimpleMsg(MPSLoginPager_Custom.this, ralrano.core.R.string.login_failed, AppMsg.STYLE_INFO).show();
            }
        };

        // The login URL is built from AppConfig.getHost() at send time, so any domain switch made
        // earlier in onClick is already in effect.
        mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHost() + "user/login/", params, AppConfig.HTTP_TIMEOUT, false, success, error);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen cancels any pending login or reset request made through the shared
        // helper.
        mRequestHelper.cancelRequest();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Switches on resultCode, not requestCode, so a result code of 18 from any screen started
        // for a result closes this one.
        switch (resultCode) {
        case 18:
            finish();
            break;

        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Shows the reset icon while its field has text and hides it when the field is empty; for
    // GIKOO_SPACE it also asks handler to restyle the login button.
    class EditWatcher implements TextWatcher {

        private boolean mEditIfNull = false;
        private ImageView mResetIcon;

        public EditWatcher(ImageView resetIcon) {
            mResetIcon = resetIcon;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s != null) {
                if (s.length() > 0) {
                    // mEditIfNull is true when the field is non-empty, despite its name, and
                    // EditIfNull returns that value.
                    mEditIfNull = true;
                    mResetIcon.setVisibility(View.VISIBLE);
                } else {
                    mEditIfNull = false;
                    mResetIcon.setVisibility(View.GONE);
                }
                // Only GIKOO_SPACE posts the message, so the login button of other packages keeps
                // the style set by loginBtConfigure.
                if (AppConfig.getPackage().equals(AppConfig.GIKOO_SPACE_PACKAGE)) {
                    handler.sendEmptyMessage(INIT_REGISET_BTN);
                }
            }
        }

        public boolean EditIfNull() {
            return mEditIfNull;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

    }

    // Created on the main thread together with the activity, so messages from the watchers are
    // handled on the UI thread.
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case INIT_REGISET_BTN:
                // With text in both username and password, the button turns solid and clickable;
                // otherwise, if it is already clickable, it goes back to the dimmed shade but
                // stays clickable.
                if (mUserWatcher.EditIfNull() && mPsdWatcher.EditIfNull()) {
                    mLoginBtn.setBackgroundColor(Color.parseColor("#e70834"));
                    mLoginBtn.setClickable(true);
                } else if (mLoginBtn.isClickable()) {
                    mLoginBtn.setBackgroundColor(Color.parseColor("#b0e70834"));
                }
                break;
            }
        };
    };

    /**
     * DESC：获取密保步骤1的数据
     */
    private void postGetPasswdStep1(final Context context) {
        // Asks the server for the account's reset settings and passes a successful reply to
        // dealNetDataStep1; without a network connection only a message is shown.
        if (GeneralTools.isNetworkConnected()) {
            // An open wait dialog is dismissed before being shown again, so only one is on screen.
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog.show();
            Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.v("qtl", "get_passwd_setinfo:" + response + "");
                    if (response != null) {
                        // A null reply is skipped, but the wait dialog is still dismissed below.
                        dealNetDataStep1(response);
                    }
                    mDialog.dismiss();
                }
            };

            Response.ErrorListener error = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mDialog.dismiss();
                    if (error != null && error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        // 401 and 403 show the expired-token alert and stop; 400 shows the
                        // reset-settings-not-set message; any other failure shows a generic load
                        // failure.
                        if (statusCode == 401 || statusCode == 403) {
                            LogicUtils.getInstance().showAlertAfterTokenExpired(MPSLoginPager_Custom.this);
                            return;
                        }
                    }
                    if (null != error && null != error.networkResponse && error.networkResponse.statusCode == 400) {
                        Toast.makeText(context, getString(ralrano.core.R.string.passwd_unset_info), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, getString(ralrano.core.R.string.get_data_fail), Toast.LENGTH_SHORT).show();
                    }
                }
            };
            Map<String, Object> params = new HashMap<String, Object>();
            // Sends the trimmed username and the configured domain, which checkGetPasswdInput may
            // already have changed for PKG_BASE.
            params.put("account", mUsernameEditor.getText().toString().trim());
            params.put("domain", AppConfig.getDomain());
            mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHostV3() + "user/resetpasswd/", params, AppConfig.HTTP_TIMEOUT, true, success, error);
        } else {
            // The cast needs an Activity; every call in this class passes this.
            MsgHelper.createSimpleMsg((Activity) context, ralrano.core.R.string.common_network_disable, AppMsg.STYLE_ALERT).show();
        }
    }

    /**
     * DESC：解析密保步骤1返回的数据
     */
    protected void dealNetDataStep1(JSONObject response) {
        // Code 40203 shows a wrong-account message, 40307 a two-button dialog whose buttons only
        // close it, and 0 opens FindPasswordPager; any other code does nothing.
        int code = response.optInt("code");
        if (code == 40203) {
            Toast.makeText(this, ralrano.core.R.string.account_error, Toast.LENGTH_SHORT).show();
        } else if (code == 40307) {
            MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
            builder.setTitle(ralrano.core.R.string.dialog_general_title);
            builder.setMessage(ralrano.core.R.string.passwd_call_admin);
            builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_yes, new MPSAlertInterface.PositiveClickListener() {
                @Override
                public void onPositiveClick(Dialog dialog) {
                    dialog.dismiss();
                }
            });
            builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_no, null);
            MPSAlert2BDialog dialog = builder.create();
            dialog.show();
        } else if (code == 0) {
            JSONObject detail = response.optJSONObject("detail");
            // method and address are cached for the forgot-password shortcut in onClick; the reply
            // is expected to contain a detail object here.
            method = detail.optInt("method");
            address = detail.optString("address");
            Intent intent = new Intent(this, FindPasswordPager.class);
            intent.putExtra("method", method);
            intent.putExtra("address", address);
            intent.putExtra("account", mUsernameEditor.getText().toString().trim());
            intent.putExtra("domain", AppConfig.getDomain());
            startActivity(intent); // 跳转到找回密码
            overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            // The account shown in the editors is recorded so that a later forgot-password tap can
            // tell whether it has changed since this reply.
            mUsername = mUsernameEditor.getText().toString().trim();
            mDomain = mDomainEditor.getText().toString().trim();
            hasRequiredPasswd = true;

            // For a changed account with a countdown still running, the service gets an intent
            // with flags 0 and the method returns, so isAccountChanged stays true and the next tap
            // makes a new request; with no countdown running, the flag is cleared and a new
            // countdown starts below.
            if (isAccountChanged) {
                if (GetPasswdCountDownService.isCountDowning) {
                    Intent stopServer = new Intent(this, GetPasswdCountDownService.class);
                    stopServer.setFlags(0);
                    startService(stopServer);
                    return;
                } else {
                    isAccountChanged = false;
                }
            }

            // The first successful reply, or one for an unchanged account, starts the countdown
            // service with an intent whose flags are 5; flags are used here to pass a value to the
            // service.
            Intent startServer = new Intent(this, GetPasswdCountDownService.class);
            startServer.setFlags(5);
            startService(startServer);
        }
    }
}
