/*
 * Runs a login screen that fills the username from saved preferences, shows a clear icon while a
 * field has text, and sends credentials when the login button is tapped. Before logging in, three
 * hidden password codes entered with an empty username rewrite or restore the configured API
 * hosts. A separate forgot-password path posts the account to a reset endpoint and, on success,
 * opens FindPasswordPager and starts GetPasswdCountDownService. The fields mUsername, method,
 * address, hasRequiredPasswd and isAccountChanged are shared by the login and reset paths, so a
 * later reset tap for the same account can skip the request. Every request goes through one
 * VolleyRequestHelper, and its pending request is cancelled when the wait dialog is cancelled or
 * the activity pauses.
 */
package com.ralrano.model.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.ralrano.services.GetPasswdCountDownService;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.LoginTools;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.appmsg.AppMsg;
import ralrano.core.appmsg.MsgHelper;
import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.EncryptUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One listener serves every clickable view, and onClick tells them apart by comparing object
 * identity.
 */
public class MPSLoginPager_StarBucks extends BaseActivity implements View.OnClickListener {
    public static final String TAG = MPSLoginPager_StarBucks.class.getSimpleName();

    private TextView mLoginBtn;
    private TextView mForgotPassword;

    private EditText mUsernameEditor;
    private EditText mPasswordEditor;
    private Button mRegisterBtn;

    /**
     * One wait dialog is shared by login and reset requests, and cancelling it cancels the
     * helper's pending request.
     */
    private MPSWaitDialog mDialog;
    /**
     * cancelRequest in onPause and in the dialog's cancel callback only reaches requests made
     * through this one instance.
     */
    private VolleyRequestHelper mRequestHelper;

    /**
     * Set from the editor on each login tap that has network, and again after a reset step
     * succeeds. The forgot-password path compares it with the current editor text to notice a
     * changed account.
     */
    private String mUsername;
    private String mPassword;

    private ImageView mPowerBy;
    private EditWatcher mUserWatcher;
    private EditWatcher mPsdWatcher;
    private ImageView mUsernameReset;
    private ImageView mPasswordReset;
    /**
     * Set when the account text differs from mUsername at forgot-password time, and cleared only
     * in dealNetDataStep1 when no countdown is running.
     */
    private boolean isAccountChanged = false;
    /**
     * Becomes true after a successful reset step and is never cleared here, so later taps for the
     * same account reuse method and address without a request.
     */
    private boolean hasRequiredPasswd = false;
    /**
     * method and address are copied from the reset reply's detail object and sent unchanged as
     * extras to FindPasswordPager.
     */
    private int method;
    private String address = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_starbucks_login_pager);
        // Resets the application-wide hasShowSuperGuide flag each time this screen is created.
        MPSApplication.hasShowSuperGuide = false;

        initViews();

        // The shortcut alert appears only once: the preference defaults to true and is written
        // false before the alert, so later launches skip it.
        boolean showShortcut = Preferences.getBoolean("show_shortcut_alert", true);
        if (showShortcut) {
            Preferences.putBoolean("show_shortcut_alert", false);
            LoginTools.doShortcutAlert(this);
        }
    }

    private void initViews() {
        // The helper must exist before the dialog is built, because the dialog's cancel callback
        // calls it.
        mRequestHelper = AppConfig.getRequestHelper(TAG);

        mDialog = new MPSWaitDialog(MPSLoginPager_StarBucks.this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
        mLoginBtn = (TextView) findViewById(R.id.login_btn);
        mForgotPassword = (TextView) findViewById(R.id.forgot_password_btn);
        mUsernameEditor = (EditText) findViewById(R.id.et_login_user);
        mPasswordEditor = (EditText) findViewById(R.id.et_login_psd);
        mPowerBy = (ImageView) findViewById(R.id.ic_powered_by);
        mUsernameReset = (ImageView) findViewById(R.id.ic_name_reset);
        mPasswordReset = (ImageView) findViewById(R.id.ic_psd_reset);
        // Each watcher controls the visibility of its own reset icon only.
        mUserWatcher = new EditWatcher(mUsernameReset);
        mPsdWatcher = new EditWatcher(mPasswordReset);
        mUsernameEditor.addTextChangedListener(mUserWatcher);
        mPasswordEditor.addTextChangedListener(mPsdWatcher);
        mUsernameReset.setOnClickListener(this);
        mPasswordReset.setOnClickListener(this);
        mRegisterBtn = (Button) findViewById(R.id.register_btn);
        mRegisterBtn.setOnClickListener(this);
        mPowerBy.setOnClickListener(this);
        // Restores the last saved username and moves the cursor after it. The selection call is
        // skipped when the name is empty.
        String usedName = Preferences.getString("username", "");
        mUsernameEditor.setText(usedName);
        if (!TextUtils.isEmpty(usedName)) {
            mUsernameEditor.setSelection(usedName.length());
        }
        mForgotPassword.setVisibility(View.VISIBLE);
        mLoginBtn.setOnClickListener(this);
        mForgotPassword.setOnClickListener(this);
        // AppBuilder decides how the powered-by image is set up.
        AppBuilder.configLoginPoweredBy(mPowerBy);
    }

    @Override
    public void onClick(View v) {
        if (v == mLoginBtn) {
            // Without network only an alert is shown, and neither field is read, so mUsername
            // keeps its earlier value.
            if (!GeneralTools.isNetworkConnected()) {
                MsgHelper.createSimpleMsg(MPSLoginPager_StarBucks.this,
                        ralrano.core.R.string.common_network_disable,
                        AppMsg.STYLE_ALERT).show();
            }
            else {
                // Both values are trimmed, so " alice " is sent as "alice" and a password of
                // spaces counts as empty.
                mUsername = mUsernameEditor.getText().toString().trim();
                mPassword = mPasswordEditor.getText().toString().trim();

                // The hidden codes are tested before the empty-field check. Each one needs the
                // username empty or the literal text null, so a real username never triggers them.
                // The first two save the current domain and host as JSON in the OEM info, then
                // overwrite the domain and all four host URLs.
                if ((TextUtils.isEmpty(mUsername) || "null".equals(mUsername)) && "*#*#2846#*#*".equals(mPassword)) {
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
                    AppConfig.getConfig().setAppDomain("baoming");
                    AppConfig.getConfig().setAppHostV2("http://baoming.learning-platform.example/api/v2/");
                    AppConfig.getConfig().setAppHostV3("http://baoming.learning-platform.example/api/v3/");
                    AppConfig.getConfig().setAppCustomHost("http://baoming.learning-platform.example/api/custom/");
                    AppConfig.getConfig().setAppHost("http://baoming.learning-platform.example/api/v1/");

                    Toast.makeText(this, "切换到baoming域名", Toast.LENGTH_SHORT).show();
                }
                else if ((TextUtils.isEmpty(mUsername) || "null".equals(mUsername)) && "*#*#2580#*#*".equals(mPassword)) {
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
                    AppConfig.getConfig().setAppHostV2("http://test.learning-platform.example/api/v2/");
                    AppConfig.getConfig().setAppHostV3("http://test.learning-platform.example/api/v3/");
                    AppConfig.getConfig().setAppCustomHost("http://test.learning-platform.example/api/custom/");
                    AppConfig.getConfig().setAppHost("http://test.learning-platform.example/api/v1/");

                    Toast.makeText(this, "切换到test域名", Toast.LENGTH_SHORT).show();
                }
                else if ((TextUtils.isEmpty(mUsername) || "null".equals(mUsername)) && "*#*#6482#*#*".equals(mPassword)) {
                    // Restores the hosts saved by the first two codes. The v2, v3 and custom hosts
                    // come from text replacement on the saved v1 host, so ".../api/v1/" becomes
                    // ".../api/v2/", ".../api/v3/" and ".../api/custom/". If no OEM info was
                    // saved, nothing changes and no toast appears.
                    try {
                        String oemString = AppConfig.getConfig().getOemInfo();
                        if (!TextUtils.isEmpty(oemString) && !"null".equals(oemString)) {
                            JSONObject jsonObject = new JSONObject(oemString);
                            if (jsonObject != null) {
                                String OEMDomain = jsonObject.optString("domain");
                                String OEMHost = jsonObject.optString("host");
                                AppConfig.getConfig().setAppDomain(OEMDomain);
                                AppConfig.getConfig().setAppHost(OEMHost);
                                AppConfig.getConfig().setAppHostV2(OEMHost.replace("v1", "v2"));
                                AppConfig.getConfig().setAppHostV3(OEMHost.replace("v1", "v3"));
                                AppConfig.getConfig().setAppCustomHost(OEMHost.replace("v1", "custom"));
                                Toast.makeText(this, "切换到原域名", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else if (GeneralTools.isAnyEmpty(mUsername, mPassword)) {
                    MsgHelper.createSimpleMsg(MPSLoginPager_StarBucks.this,
                            ralrano.core.R.string.login_editor_null,
                            AppMsg.STYLE_ALERT).show();
                }
                else{
                    doLogin();
                }
            }
        }
        else if (v == mForgotPassword) {
            if (checkGetPasswdInput()) {
                // mUsername is null until a login tap or a successful reset. Once it is set, any
                // difference from the trimmed editor text marks the account as changed.
                if (mUsername != null && AppConfig.getDomain() != null && !mUsername.equals(mUsernameEditor.getText().toString().trim())) {
                    isAccountChanged = true;
                }
                // The reuse path opens FindPasswordPager with the stored method and address. It
                // needs an earlier successful reply for the same account.
                if (hasRequiredPasswd && !isAccountChanged) {
                    Intent to = new Intent(MPSLoginPager_StarBucks.this, FindPasswordPager.class);
                    to.putExtra("method", method);
                    to.putExtra("address", address);
                    to.putExtra("account", mUsernameEditor.getText().toString().trim());
                    to.putExtra("domain", AppConfig.getDomain());
                    startActivity(to);
                    overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
                }
                else {
                    // 找回密码第一步
                    postGetPasswdStep1(MPSLoginPager_StarBucks.this);
                }
            }
        }
        else if (v == mRegisterBtn) {
            Intent intent = new Intent();
            intent.setClass(MPSLoginPager_StarBucks.this, MPSRegisterPager.class);
            startActivity(intent);
        }
        else if (v == mPowerBy) {
            // The powered-by image opens a fixed web address in whatever app handles ACTION_VIEW.
            Uri url = Uri.parse("http://www.vendor-site.example");
            Intent it = new Intent(android.content.Intent.ACTION_VIEW, url);
            startActivity(it);
        }
        else if (v == mUsernameReset) {
            // Clearing the text fires the watcher, which hides this reset icon again.
            mUsernameEditor.setText("");
        }
        else if (v == mPasswordReset) {
            mPasswordEditor.setText("");
        }

    }

    /**
     * Returns false and shows an alert when the trimmed account field is blank. Before that, for
     * the base package with a non-empty domain, it calls changeDomainAndHost with the current
     * domain.
     */
    private boolean checkGetPasswdInput() {

        // 包名BASE情况下，可以在输入页面切换自定义域名
        if (AppConfig.getPackage().equals(AppConfig.PKG_BASE) && !GeneralTools.isEmpty(AppConfig.getDomain())) {
            AppConfig.getConfig().changeDomainAndHost(AppConfig.getDomain());
        }

        boolean flag = true;
        if (GeneralTools.isEmpty(mUsernameEditor.getText().toString().trim())) {
            MsgHelper.createSimpleMsg(MPSLoginPager_StarBucks.this,
                    ralrano.core.R.string.login_editor_null4,
                    AppMsg.STYLE_ALERT).show();
            flag = false;
        }
        return flag;
    }

    /**
     * Builds the login body, shows the wait dialog and posts to the user/login/ path of the v1
     * host. The reply then decides which screen opens next.
     */
    private void doLogin() {

        // 添加postdata
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", mUsername);
        // The password is sent only as the result of EncryptUtil.buildECBString, whose first
        // argument joins the username with a fixed string.
        params.put("password", EncryptUtil.buildECBString(mUsername + "KEY_SALT_PLACEHOLDER", mPassword));

        params.put("domain", AppConfig.getDomain());
        params.put("auth", "token");

        params.put("platform", "mlp");

        params.put("client_version", AppConfig.getPackage());
        params.put("device_name", Build.MODEL);
        params.put("os", "1");
        // The SDK level is sent as a string, for example "30".
        params.put("os_version", "" + Build.VERSION.SDK_INT);

        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Both listeners dismiss the dialog first, so it closes on every outcome that
                // reaches them.
                mDialog.dismiss();
                // A null reply closes the dialog but leaves this screen open with no message.
                if (response != null) {
                    // User info is saved and the token-expired flag is cleared before any
                    // navigation, so the next screen can read them.
                    LoginTools.saveUserInfoOnLoginSuccessed(response, mUsername, mPassword, AppConfig.getDomain(), false);
                    Preferences.putBoolean("do_token_expired", false);
                    // optInt returns 0 when approved_status is missing, which leads to the
                    // main-screen branch.
                    int approvedStatus = response.optInt("approved_status");

                    // Status 10 and status 20 both open ChangePasswordPager and pass the status as
                    // change_type. Neither clears is_first_login.
                    if (10 == approvedStatus) {
                        Intent intent = new Intent();
                        intent.putExtra("change_type", approvedStatus);
                        intent.setClass(MPSLoginPager_StarBucks.this, ChangePasswordPager.class);
                        MPSLoginPager_StarBucks.this.startActivity(intent);
                    }
                    else if (20 == approvedStatus) {
                        Intent intent = new Intent();
                        intent.putExtra("change_type", approvedStatus);
                        intent.setClass(MPSLoginPager_StarBucks.this, ChangePasswordPager.class);
                        MPSLoginPager_StarBucks.this.startActivity(intent);
                    }
                    else {
                        Preferences.putBoolean("is_first_login", false);

                        Intent intent = new Intent(MPSLoginPager_StarBucks.this,
                                MPSMainPager.class);
                        intent.putExtra("report_device_info", true);
                        MPSLoginPager_StarBucks.this.startActivity(intent);
                    }
                    // The login screen finishes after any non-null reply, so Back does not return
                    // to it.
                    finish();
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                // 401 and 403 show the token-expired alert. Every other status, and errors with no
                // network response such as timeouts, show the generic login-failed message.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSLoginPager_StarBucks.this);
                    }
                    else {
                        MsgHelper.createSimpleMsg(MPSLoginPager_StarBucks.this,
                                ralrano.core.R.string.login_failed,
                                AppMsg.STYLE_INFO).show();
                    }
                }
                else {
                    MsgHelper.createSimpleMsg(MPSLoginPager_StarBucks.this,
                            ralrano.core.R.string.login_failed,
                            AppMsg.STYLE_INFO).show();
                }

            }
        };

        mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHost()
                + "user/login/", params, AppConfig.HTTP_TIMEOUT, false,
                success, error);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling on pause means Volley delivers no reply to listeners after the screen leaves
        // the foreground.
        mRequestHelper.cancelRequest();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The switch uses resultCode, not requestCode, so result 18 from any child closes this
        // screen.
        switch (resultCode) {
            case 18:
                finish();
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void postGetPasswdStep1(final Context context) {
        if (GeneralTools.isNetworkConnected()) {
            // Dismissing before showing restarts the dialog when an earlier request left it open.
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog.show();
            Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    Log.v("qtl", "get_passwd_setinfo:" + response);
                    if (null != response) {
                        // Only non-null replies are handled. The dialog is dismissed after
                        // handling, so it stays up while the next screen starts.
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

                        // Auth failures return early after the token-expired alert. Otherwise
                        // status 400 shows the unset-password toast, and any other error shows the
                        // generic data-failure toast.
                        if (statusCode == 401 || statusCode == 403) {
                            LogicUtils.getInstance().showAlertAfterTokenExpired(MPSLoginPager_StarBucks.this);
                            return;
                        }
                    }
                    if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 400) {
                        Toast.makeText(context, getString(ralrano.core.R.string.passwd_unset_info), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(context, getString(ralrano.core.R.string.get_data_fail), Toast.LENGTH_SHORT).show();
                    }

                }
            };

            // The body carries only the trimmed account and the current domain. It is posted to
            // the user/resetpasswd/ path of the v3 host.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("account", mUsernameEditor.getText().toString().trim());
            params.put("domain", AppConfig.getDomain());

            mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHostV3()
                    + "user/resetpasswd/", params, AppConfig.HTTP_TIMEOUT, true,
                    success, error);
        }
        else {
            // The cast holds because the only caller passes this activity.
            MsgHelper.createSimpleMsg((Activity) context, ralrano.core.R.string.common_network_disable, AppMsg.STYLE_ALERT).show();
        }
    }

    /**
     * Handles the reply of the first password recovery step.
     *
     * @param response
     */
    protected void dealNetDataStep1(JSONObject response) {
        // The reply code selects the branch: 40203 shows an account-error toast, 40307 shows an
        // alert telling the user to contact an administrator, 0 counts as success, and any other
        // code is ignored. A missing code reads as 0.
        int code = response.optInt("code");

        if (code == 40203) {
            Toast.makeText(this, ralrano.core.R.string.account_error, Toast.LENGTH_SHORT).show();
        }
        else if (code == 40307) {
            MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(MPSLoginPager_StarBucks.this);
            builder.setTitle(ralrano.core.R.string.dialog_general_title);
            builder.setMessage(ralrano.core.R.string.passwd_call_admin);
            builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {

                @Override
                public void onPositiveClick(Dialog dialog) {
                    dialog.dismiss();
                }
            });
            builder.create().show();

        }
        else if (code == 0) {

            // method and address are stored in fields so the reuse path in onClick can later send
            // the same extras.
            JSONObject detail = response.optJSONObject("detail");
            // 赋值给内容页面
            method = detail.optInt("method");
            address = detail.optString("address");
            Intent to = new Intent(MPSLoginPager_StarBucks.this, FindPasswordPager.class);
            to.putExtra("method", method);
            to.putExtra("address", address);
            to.putExtra("account", mUsernameEditor.getText().toString().trim());
            to.putExtra("domain", AppConfig.getDomain());
            startActivity(to);
            overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);

            // Records the account this reset ran for. onClick compares it with later input to set
            // isAccountChanged.
            mUsername = mUsernameEditor.getText().toString().trim();
            hasRequiredPasswd = true;
            // If the account changed while a countdown is running, the service is started with
            // flags 0 and the method returns, leaving isAccountChanged true. Otherwise the flag is
            // cleared and the service is started with flags 5.
            if (isAccountChanged) {
                if (GetPasswdCountDownService.isCountDowning) {
                    Intent startServer = new Intent(MPSLoginPager_StarBucks.this, GetPasswdCountDownService.class);
                    startServer.setFlags(0);
                    startService(startServer);
                    return;
                }
                else {
                    isAccountChanged = false;
                }
            }

            Intent startServer = new Intent(MPSLoginPager_StarBucks.this, GetPasswdCountDownService.class);
            startServer.setFlags(5);
            startService(startServer);
        }
    }

    /**
     * Ties one reset icon to one editor's text, showing it only while the text is non-empty.
     */
    class EditWatcher implements TextWatcher {
        private ImageView mResetIcon;
        private boolean mEditIfNull = false;

        public EditWatcher(ImageView resetIcon) {
            mResetIcon = resetIcon;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Only this callback acts. Non-empty text shows the icon and empty text removes it from
         * the layout with GONE.
         */
        @Override
        public void afterTextChanged(Editable s) {
            if (s != null) {
                if (s.length() > 0) {
                    mEditIfNull = true;
                    mResetIcon.setVisibility(View.VISIBLE);
                }
                else {
                    mEditIfNull = false;
                    mResetIcon.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Reports whether the last text seen was non-empty. It is false until the first change.
         */
        public boolean EditIfNull() {
            return mEditIfNull;
        }
    }

}
