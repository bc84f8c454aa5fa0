/*
 * Drives the login screen. It inflates a layout chosen by LoginStrategyImpl, binds the input
 * fields and buttons, and sends every tap through one onClick. A login tap checks the inputs and
 * may switch the server domain instead of logging in; otherwise doLogin posts the credentials and,
 * on success, opens ChangePasswordPager or MPSMainPager and finishes. A find-password tap either
 * reuses the result of an earlier doFindPasswordRequest for the same user and domain or fetches a
 * new one, then opens FindPasswordPager. Both requests share one VolleyRequestHelper and one
 * MPSWaitDialog, and cancelling the dialog cancels the running request.
 */
package com.ralrano.model.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.app.MPSApplication;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.AlertHelper;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.LoginTools;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.appmsg.AppMsg;
import ralrano.core.appmsg.MsgHelper;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.EncryptUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for all of its own buttons. Its view fields are protected, so
 * subclasses and code in the same package can reach them, including the LoginStrategyImpl that
 * receives this activity in onCreate.
 */
public class BaseLoginPager extends BaseActivity implements View.OnClickListener {
    public static final String TAG = BaseLoginPager.class.getSimpleName();

    /**
     * onClick null-checks mDomainInputLayout before use, so a layout may leave that container out.
     * Its visibility decides whether the domain field is required and where the domain value comes
     * from.
     */
    protected RelativeLayout mUserNameInputLayout, mPasswordInputLayout, mDomainInputLayout;

    protected ImageView mUserNameIcon, mPasswordIcon, mDomainIcon, mLoginLogo;
    protected ImageView mPowerByBtn;

    protected EditText mUserNameEdit, mPasswordEdit, mDomainEdit;

    protected View mUserNameLine, mPasswordLine, mDomainLine;

    protected Button mRegisterBtn, mPreviewBtn, mLoginBtn;
    protected LinearLayout mFindPasswordBtn;
    protected View mFindPasswordLine;
    protected TextView mFindPasswordText;

    /**
     * Clear buttons for the three fields. Each one is shown or hidden by its OnEditInputWatcher
     * and empties its field when tapped.
     */
    private ImageView mUserNameResetBtn, mPasswordResetBtn, mDomainResetBtn;


    private VolleyRequestHelper mRequestHelper;
    /**
     * Shared by login and find-password. It is shown before each request and dismissed first thing
     * in every response and error callback.
     */
    private MPSWaitDialog mDialog;
    /**
     * onClick parses this on every tap of the powered-by image. Because it is protected and not
     * final, a value assigned before a tap takes effect.
     */
    protected String mPowerByUri = "http://www.vendor.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int customViewIdFromClient = LoginStrategyImpl.getInstance().getCustomLayout();
        // A layout id of 0 means no custom layout, so the default base_login_pager is used. Any
        // custom layout must contain every view that initViews gives a listener or watcher;
        // otherwise those calls throw NullPointerException.
        if (customViewIdFromClient == 0) {
            setContentView(R.layout.base_login_pager);
        } else {
            setContentView(customViewIdFromClient);
        }

        MPSApplication.hasShowSuperGuide = false;
        initViews();
        // Runs after initViews so that the strategy receives an activity whose view fields are
        // already bound; before initViews they are all null.
        LoginStrategyImpl.getInstance().onUIChangeStrategy(this);
        // Prefills the name saved under the "username" preference. setText fires the watcher, so
        // the clear button matches whether a name was found.
        mUserNameEdit.setText(Preferences.getString("username", null));

        boolean shouldShowShortcutAlert = Preferences.getBoolean("show_shortcut_alert",
                true);
        if (shouldShowShortcutAlert) {
            // The flag is written false before the alert is shown. Because the default true
            // applies only while the key is unset, the shortcut alert appears once.
            Preferences.putBoolean("show_shortcut_alert", false);
            LoginTools.doShortcutAlert(this);
        }
    }

    private void initViews() {
        mRequestHelper = AppConfig.getRequestHelper(TAG);

        // Cancelable wait dialog. Cancelling it calls cancelRequest on the shared helper, which
        // aborts either the login or the find-password post.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });


        mPowerByBtn = (ImageView) findViewById(R.id.powered_by_btn);
        mLoginLogo = (ImageView) findViewById(R.id.login_logo);


        mLoginBtn = (Button) findViewById(R.id.login_btn);
        mRegisterBtn = (Button) findViewById(R.id.register_btn);
        mPreviewBtn = (Button) findViewById(R.id.preview_btn);

        mUserNameInputLayout = (RelativeLayout) findViewById(R.id.user_input_layout);
        mUserNameIcon = (ImageView) findViewById(R.id.login_user_icon);
        mUserNameEdit = (EditText) findViewById(R.id.login_user_input);
        mUserNameLine = findViewById(R.id.login_user_line);
        mUserNameResetBtn = (ImageView) findViewById(R.id.user_reset_btn);

        mPasswordInputLayout = (RelativeLayout) findViewById(R.id.psd_input_layout);
        mPasswordIcon = (ImageView) findViewById(R.id.login_psd_icon);
        mPasswordEdit = (EditText) findViewById(R.id.login_psd_input);
        mPasswordLine = findViewById(R.id.login_psd_line);
        mPasswordResetBtn = (ImageView) findViewById(R.id.psd_reset_btn);

        mDomainInputLayout = (RelativeLayout) findViewById(R.id.domain_input_layout);
        mDomainIcon = (ImageView) findViewById(R.id.login_domain_icon);
        mDomainEdit = (EditText) findViewById(R.id.login_domain_input);
        mDomainLine = findViewById(R.id.login_domain_line);
        mDomainResetBtn = (ImageView) findViewById(R.id.domain_reset_btn);

        mFindPasswordBtn = (LinearLayout) findViewById(R.id.find_psd_btn);
        mFindPasswordText = (TextView) findViewById(R.id.find_psd_text);
        mFindPasswordLine = findViewById(R.id.find_psd_line);

        mUserNameResetBtn.setOnClickListener(this);
        mPasswordResetBtn.setOnClickListener(this);
        mDomainResetBtn.setOnClickListener(this);
        mPowerByBtn.setOnClickListener(this);
        mLoginBtn.setOnClickListener(this);
        mRegisterBtn.setOnClickListener(this);
        mPreviewBtn.setOnClickListener(this);
        mFindPasswordBtn.setOnClickListener(this);


        // Each watcher is bound to one clear button and shows it only while its field holds text.
        mUserNameEdit.addTextChangedListener(new OnEditInputWatcher(mUserNameResetBtn));
        mPasswordEdit.addTextChangedListener(new OnEditInputWatcher(mPasswordResetBtn));
        mDomainEdit.addTextChangedListener(new OnEditInputWatcher(mDomainResetBtn));

    }

    @Override
    public void onClick(View v) {
        // Login path: network check, input check, the domain-switch shortcut, domain resolution,
        // then doLogin.
        if (v == mLoginBtn) {
            if (!GeneralTools.isNetworkConnected()) {
                GeneralTools.showToast(BaseLoginPager.this, ralrano.core.R.string.common_network_disable);
            } else {
                String username = mUserNameEdit.getText().toString().trim();
                String password = mPasswordEdit.getText().toString().trim();
                String domain = mDomainEdit.getText().toString().trim();

                // The domain is required only while its row is visible. When the row is hidden,
                // only username and password are checked, and the domain is resolved further down.
                if (mDomainInputLayout != null && mDomainInputLayout.getVisibility() == View.VISIBLE) {
                    if (GeneralTools.isAnyEmpty(username, password, domain)) {
                        GeneralTools.showToast(this, ralrano.core.R.string.login_all_input_empty);
                        return;
                    }
                } else {
                    if (GeneralTools.isAnyEmpty(username, password)) {
                        GeneralTools.showToast(this, ralrano.core.R.string.login_oem_input_empty);
                        return;
                    }
                }

                // 切换域名：密码以 "*#*#域名#*#*" 结尾时只切换域名，不登录
                String replacePassword = "#*#*";
                // Worked example: the password "abc*#*#demo#*#*" gives indexStart 3 and indexEnd
                // 11, so the new domain is substring(3 + 4, 11), which is "demo". The end marker's
                // length is used as the start marker's length because both are four characters.
                // The return after the toast means no login request is sent.
                try {
                    if (password.endsWith(replacePassword)) {
                        int indexStart = password.indexOf("*#*#");
                        int indexEnd = password.indexOf("#*#*");
                        String newDomain = password.substring(indexStart + replacePassword.length(),
                                indexEnd).trim();
                        AppConfig.getConfig().changeDomainAndHost(newDomain);

                        password = password.substring(0, indexStart).trim();
                        GeneralTools.showToast(this, "切换到域名" + newDomain);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    GeneralTools.showToast(this, "切换域名失败");
                }
                // A typed domain goes to changeDomainAndHost before doLogin builds its URL from
                // AppConfig.getHost(). An empty field falls back to the currently configured
                // domain, so doLogin always receives a domain.
                if (!GeneralTools.isEmpty(domain)) {
                    AppConfig.getConfig().changeDomainAndHost(domain);
                } else {
                    domain = AppConfig.getDomain();
                }

                doLogin(username, password, domain);

            }
        } else if (v == mFindPasswordBtn) {
            if (!GeneralTools.isNetworkConnected()) {
                GeneralTools.showToast(BaseLoginPager.this, ralrano.core.R.string.common_network_disable);
            } else {
                String domain;
                // Unlike the login path, the domain text is read only while its row is visible;
                // otherwise the configured domain is used.
                if (mDomainInputLayout != null && mDomainInputLayout.getVisibility() == View.VISIBLE) {
                    domain = mDomainEdit.getText().toString().trim();
                } else {
                    domain = AppConfig.getDomain();
                }

                String username = mUserNameEdit.getText().toString().trim();
                if (GeneralTools.isEmpty(username)) {
                    GeneralTools.showToast(this, ralrano.core.R.string.find_psd_username_empty);
                } else if (GeneralTools.isEmpty(domain)) {
                    GeneralTools.showToast(this, ralrano.core.R.string.find_psd_domain_empty);
                } else {
                    // Requests again when nothing is cached (method still -1 and no address) or
                    // when the username or domain differs from the last lookup. Otherwise the
                    // cached method and address are reused with no request. Example: after a
                    // lookup for user a on domain d, a tap for user b on d sends a new request.
                    if ((mFindPsdMethod == -1 && GeneralTools.isEmpty(mFindPsdAddress))
                            || !username.equals(mFindPsdAccount) || !domain.equals(mFindPsdDomain)) {
                        doFindPasswordRequest(username, domain);
                    } else {
                        Intent intent = new Intent(this, FindPasswordPager.class);
                        intent.putExtra("method", mFindPsdMethod);
                        intent.putExtra("address", mFindPsdAddress);
                        intent.putExtra("account", username);
                        intent.putExtra("domain", domain);
                        startActivity(intent);
                        overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
                    }
                }
            }
        } else if (v == mRegisterBtn) {
            Intent i = new Intent();
            i.setClass(this, MPSRegisterPager.class);
            startActivity(i);
        } else if (v == mUserNameResetBtn) {
            mUserNameEdit.setText(null);
        } else if (v == mPasswordResetBtn) {
            mPasswordEdit.setText(null);
        } else if (v == mDomainResetBtn) {
            mDomainEdit.setText(null);
        } else if (v == mPreviewBtn) {
            Intent intent = new Intent(this, ActivityQuickExperience.class);
            // Opens the quick-experience screen with request code 0 and the same slide-in
            // transition used for FindPasswordPager.
            startActivityForResult(intent, 0x00);
            overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
        } else if (v == mPowerByBtn) {
            // The URI is parsed at tap time and opened with ACTION_VIEW, so any app that handles
            // that URI can take it.
            Uri uri = Uri.parse(mPowerByUri);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    /**
     * Posts to user/login/ under AppConfig.getHost(). The password is sent through
     * EncryptUtil.buildECBString, keyed by the username with a fixed suffix, together with the
     * client version, device model and SDK level. The parameters are final because the callbacks
     * below capture them to save the session and choose the next screen.
     */
    private void doLogin(final String username, final String password, final String domain) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", username);
        // 密码加密
        params.put("password", EncryptUtil.buildECBString(username + "ENCRYPT_KEY_PLACEHOLDER",
                password));

        params.put("domain", domain);
        params.put("auth", "token");
        params.put("platform", "mlp");

        params.put("client_version", GeneralTools.getVersion(this));
        params.put("device_name", Build.MODEL);
        params.put("os", "1");
        params.put("os_version", "" + Build.VERSION.SDK_INT);
        // The dialog stays up until one of the two callbacks dismisses it, or until the user
        // cancels it, which cancels the request.
        mDialog.show();

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                Log.v("tbp", "login res received");
                // A null response only dismisses the dialog, and the user stays on the login form.
                if (response != null) {
                    // Receives the password as typed, not its encrypted form, together with the
                    // domain that was resolved in onClick.
                    LoginTools.saveUserInfoOnLoginSuccessed(response, username, password, domain, false);
                    Preferences.putBoolean("do_token_expired", false);
                    LoginStrategyImpl.getInstance().doReportDeviceInfoRequest(BaseLoginPager.this,
                            mRequestHelper);
                    // An approved_status of 10 or 20 goes to ChangePasswordPager, which reads it
                    // as CHANGE_TYPE to pick its warning (10 gives the default-password text,
                    // anything else the current-password text). A missing field reads as 0 and
                    // opens the main screen.
                    int approvedStatus = response.optInt("approved_status");
                    if (10 == approvedStatus || 20 == approvedStatus) {
                        Intent i = new Intent();
                        i.putExtra(ChangePasswordPager.CHANGE_TYPE, approvedStatus);
                        i.setClass(BaseLoginPager.this, ChangePasswordPager.class);
                        startActivity(i);
                    } else {
                        Preferences.putBoolean("is_first_login", false);
                        Intent i = new Intent(BaseLoginPager.this, MPSMainPager.class);
                        i.putExtra("report_login_count", false);
                        i.putExtra("report_device_info", true);
                        startActivity(i);
                    }

                    // Both branches finish this activity, so Back does not return to the login
                    // form.
                    finish();
                }
            }
        };

        Response.ErrorListener errorLis = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                // A 400 whose JSON body has code "40309" shows the server's detail text and stops.
                // A 400 with any other body, or with a body that does not parse, falls through to
                // the generic message. 401 and 403 open the token-expired alert. Everything else,
                // including errors without a networkResponse, shows login_failed.
                if (error != null && error.networkResponse != null) {
                    int respCode = error.networkResponse.statusCode;
                    if (400 == respCode) {
                        byte[] bt = error.networkResponse.data;

                        if (bt != null) {
                            try {
                                // The body bytes are decoded with the platform default charset.
                                JSONObject jsonObj = new JSONObject(new String(bt));
                                if (jsonObj != null) {
                                    if ("40309".equals(jsonObj.optString("code"))) {
                                        String errorMessage = jsonObj.optString("detail");
                                        MsgHelper.createSimpleMsg(BaseLoginPager.this, errorMessage
                                                , AppMsg.STYLE_ALERT).show();
                                        return;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (401 == respCode || 403 == respCode) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(BaseLoginPager.this);
                        return;
                    }
                }

                MsgHelper.createSimpleMsg(BaseLoginPager.this, ralrano.core.R.string.login_failed, AppMsg.STYLE_INFO)
                        .show();
            }
        };

        mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHost() + "user/login/",
                params, AppConfig.HTTP_TIMEOUT, false, listener, errorLis);


    }

    /**
     * Holds the result of the last successful find-password lookup for the life of this activity.
     * Method -1 with a null address means nothing is cached. onClick compares the account and
     * domain with these fields before reusing the method and address.
     */
    private int mFindPsdMethod = -1;
    private String mFindPsdAddress = null;
    private String mFindPsdAccount = null;
    private String mFindPsdDomain = null;

    private void doFindPasswordRequest(final String username, final String domain) {

        // Dismissing and then showing again restarts the dialog, even if an earlier request left
        // it up.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }

        mDialog.show();

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();

                // Only codes 40203, 40307 and 0 are handled. Any other code just closes the dialog
                // without a message.
                if (response == null) {
                    GeneralTools.showToast(BaseLoginPager.this, ralrano.core.R.string.find_psd_failed);
                } else {
                    int code = response.optInt("code");
                    if (code == 40203) {
                        GeneralTools.showToast(BaseLoginPager.this, ralrano.core.R.string.find_psd_account_not_exist);
                    } else if (code == 40307) {
                        AlertHelper.show1BAlert(BaseLoginPager.this, ralrano.core.R.string.find_psd_contract_admin_tips,
                                null, ralrano.core.R.string.dialog_btn_confirm, ralrano.core.R.string.dialog_general_title);
                    } else if (code == 0) {
                        JSONObject detailObj = response.optJSONObject("detail");
                        if (detailObj != null) {
                            // The result is cached before FindPasswordPager opens, so a repeat tap
                            // for the same user and domain skips the request.
                            mFindPsdMethod = detailObj.optInt("method");
                            mFindPsdAddress = detailObj.optString("address");
                            mFindPsdAccount = username;
                            mFindPsdDomain = domain;
                            Intent intent = new Intent(BaseLoginPager.this, FindPasswordPager.class);
                            intent.putExtra("method", mFindPsdMethod);
                            intent.putExtra("address", mFindPsdAddress);
                            intent.putExtra("account", username);
                            intent.putExtra("domain", domain);
                            startActivity(intent);
                            overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
                        } else {
                            GeneralTools.showToast(BaseLoginPager.this, ralrano.core.R.string.find_psd_failed);
                        }
                    }
                }
            }
        };

        Response.ErrorListener errorLis = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if (error != null && error.networkResponse != null) {
                    int respCode = error.networkResponse.statusCode;

                    // 401 and 403 open the token-expired alert and 400 shows the user-not-exist
                    // toast. Any other status, or an error without a networkResponse, shows
                    // find_psd_failed.
                    if (401 == respCode || 403 == respCode) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(BaseLoginPager.this);
                        return;
                    } else if (400 == respCode) {
                        GeneralTools.showToast(BaseLoginPager.this, ralrano.core.R.string.find_psd_user_not_exist);
                        return;
                    }
                }

                GeneralTools.showToast(BaseLoginPager.this, ralrano.core.R.string.find_psd_failed);
            }
        };

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("account", username);
        params.put("domain", domain);

        // Unlike login, this goes to AppConfig.getHostV3(), with the username sent as "account".
        mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHostV3() + "user/resetpasswd/", params
                , AppConfig.HTTP_TIMEOUT, true, listener, errorLis);

    }


    /**
     * Keeps one clear button in step with its field: visible while the field has text, gone when
     * it is empty. The clear buttons' setText(null) therefore also hides the button itself.
     */
    class OnEditInputWatcher implements TextWatcher {
        private ImageView resetBtn;

        public OnEditInputWatcher(ImageView iv) {
            resetBtn = iv;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // Guards against a null Editable before its length is read.
            if (s == null) {
                return;
            }
            if (s.length() > 0) {
                resetBtn.setVisibility(View.VISIBLE);
            } else {
                resetBtn.setVisibility(View.GONE);
            }

        }

    }
}
