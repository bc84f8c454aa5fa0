/*
 * Shows a reduced login screen that reads only username and password, prefills the saved username
 * and passes the credentials to LoginTools.doLogin. The result comes back asynchronously through
 * the OnLoginResponseListener callbacks. That works because onCreate registers this activity with
 * MPSLoginPager's shared listener proxy and onDestroy removes it. On success the user info is
 * stored and the main pager replaces this screen. On failure a message is shown and the user stays
 * here.
 */
package com.ralrano.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LoginTools;
import com.ralrano.utils.Preferences;
import com.ralrano.listeners.OnLoginResponseListener;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.oem.controller.AppBuilder;
import com.ralrano.oem.controller.AppConfig;

import ralrano.core.appmsg.AppMsg;
import ralrano.core.appmsg.MsgHelper;
import ralrano.core.component.LoginItemEditor;

import org.json.JSONObject;

public class MPSHuaWeiLoginPager extends Activity implements View.OnClickListener, OnLoginResponseListener {
    public static final String TAG = MPSHuaWeiLoginPager.class.getSimpleName();

    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnLoginResponseListener.class);

    private Button mLoginBtn;


    private LoginItemEditor mUsernameEditor;
    private LoginItemEditor mPasswordEditor;
    private LoginItemEditor mDomainEditor;

    private String mUsername;
    private String mPassword;
    private String mDomain;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration comes before any login can start, so the callbacks below are reached. It
        // goes on MPSLoginPager's proxy, not on this class's own listeners field.
        MPSLoginPager.listeners.addListener(this);

        setContentView(R.layout.pager_login);

        findViewByIds();

        initListeners();


        AppBuilder.configLoginEditor(mUsernameEditor, mPasswordEditor, mDomainEditor, this);
        AppBuilder.configLoginBtn(mLoginBtn);



        // The preference defaults to true, so the shortcut alert runs on first launch only. The
        // flag is cleared before the alert is shown, so a recreated activity does not show it
        // again.
        boolean isShortCut = Preferences.getBoolean("show_shortcut_alert", true);
        if (isShortCut) {
            Preferences.putBoolean("show_shortcut_alert", false);
            LoginTools.doShortcutAlert(this);
        }
    }

    private void findViewByIds() {
        mLoginBtn = (Button) findViewById(R.id.login_btn);

        mUsernameEditor = (LoginItemEditor) findViewById(R.id.login_username_editor);
        mPasswordEditor = (LoginItemEditor) findViewById(R.id.login_password_editor);
        mDomainEditor = (LoginItemEditor) findViewById(R.id.login_domain_editor);



        // Prefills the value stored under the "username" key, so a returning user usually only
        // types the password.
        mUsernameEditor.setContent(Preferences.getString("username", null));

    }


    private void initListeners() {
        mLoginBtn.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        if (v == mLoginBtn) {
            // The network check runs before the fields are read, so nothing is validated or sent
            // while offline.
            if (!GeneralTools.isNetworkConnected()) {
                MsgHelper.createSimpleMsg(this, ralrano.core.R.string.common_network_disable, AppMsg.STYLE_ALERT).show();
                return;
            }

            mUsername = mUsernameEditor.getContent();
            mPassword = mPasswordEditor.getContent();

            // Both fields must be non-empty. The domain editor is configured in onCreate but is
            // not read on this screen.
            if (GeneralTools.isAnyEmpty(mUsername, mPassword)) {
                MsgHelper.createSimpleMsg(this, ralrano.core.R.string.login_editor_null, AppMsg.STYLE_ALERT).show();
                return;
            }
            // The outcome arrives later through onLoginSuccess or onLoginError. The typed values
            // are kept in fields so the success callback can store them.
            LoginTools.doLogin(this, AppConfig.getRequestHelper(TAG), mUsername, mPassword, false);
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        MPSLoginPager.listeners.removeListener(this);
    }

    @Override
    public void onLoginSuccess(JSONObject response) {

        // Marks that a login has completed, then stores the user info. finish() removes this
        // screen from the back stack, so Back from the main pager does not return here.
        Preferences.putBoolean("is_first_login", false);
        LoginTools.saveUserInfoOnLoginSuccessed(response, mUsername, mPassword, mDomain);
        Intent intent = new Intent(this, MPSMainPager.class);
        startActivity(intent);
        finish();

    }


    @Override
    public void onLoginError(VolleyError error) {
        MsgHelper.createSimpleMsg(this, ralrano.core.R.string.login_failed, AppMsg.STYLE_INFO).show();
    }


}
