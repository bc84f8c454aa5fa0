/*
 * Lets a visitor request a code by phone number and then log in with the phone and that code. The
 * get-code button posts the phone to a trial registration endpoint. On code 0 it starts
 * QuickExperienceCountDownService, whose observable calls update so the button shows the remaining
 * seconds. The start button checks the input and calls doQuikExperienceLogin. The login callbacks
 * reach this activity through the static listeners proxy it joined in onCreate, and onLoginSuccess
 * saves the user and opens the main pager. onDestroy removes the observer and clears every login
 * listener.
 */
package com.ralrano.model.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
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
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnLoginResponseListener;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.services.GetPasswdCountDownService;
import com.ralrano.services.QuickExperienceCountDownService;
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
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class ActivityQuickExperience extends BaseActivity implements View.OnClickListener, Observer, OnLoginResponseListener {

    public static final  String              TAG       = ActivityQuickExperience.class.getSimpleName();
    /**
     * Static proxy shared by every instance. onCreate adds this activity, and the login callbacks
     * call whatever listener the proxy returns.
     */
    public static        MPSMonitorProxy     listeners = new MPSMonitorProxy(OnLoginResponseListener.class);
    private              VolleyRequestHelper mRequestHelper;

    private EditText phoneEdt;
    private EditText maskEdt;
    private TextView startBtnTv;
    private Button getMaskBtn;
    private MPSWaitDialog mDialog;
    private ImageView backImv;
    private String username;
    private String passwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_activity_quick_experience);

        listeners.addListener(this);

        // Views must be found before bindView runs, because bindView attaches listeners to them.
        initViews();
        init();
        bindView();
    }

    private void initViews() {
        backImv = (ImageView) findViewById(R.id.title_back);
        phoneEdt = (EditText) findViewById(R.id.phone_edt);
        maskEdt = (EditText) findViewById(R.id.mask_edt);
        startBtnTv = (TextView) findViewById(R.id.quick_ex_start_btn);
        getMaskBtn = (Button) findViewById(R.id.get_mask_btn);
    }

    private void init() {
        mRequestHelper = AppConfig.getRequestHelper(TAG);

        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });

    }

    private void bindView() {
        getMaskBtn.setOnClickListener(this);
        startBtnTv.setOnClickListener(this);
        backImv.setOnClickListener(this);

        phoneEdt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recolours the get-code button after every edit, depending on whether the phone
                // passes checkPhoneNumber. Both branches set the same label.
                String phone = s.toString();
                if (GeneralTools.checkPhoneNumber(phone)) {
                    getMaskBtn.setText(ralrano.core.R.string.quick_ex_get_mask);
                    getMaskBtn.setBackgroundColor(Color.WHITE);
                    getMaskBtn.setTextColor(Color.parseColor("#F42A43"));
                } else {
                    getMaskBtn.setText(ralrano.core.R.string.quick_ex_get_mask);
                    getMaskBtn.setBackgroundColor(Color.parseColor("#85A0B3"));
                    getMaskBtn.setTextColor(Color.parseColor("#E8E6E7"));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The clicked view is compared by identity with the fields set in initViews.
        if (v == backImv) {
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        } else if (v == startBtnTv) {
            if (checkInput()) {
                postStart(this);
            }
        } else if (v == getMaskBtn) {
            if (GeneralTools.checkPhoneNumber(phoneEdt.getText().toString().trim())) {
                // While the countdown service reports that it is counting, a second code request
                // is ignored with no message.
                if (!QuickExperienceCountDownService.isCountDowning) {
                    postGetMask(this);
                }
            } else {
                Toast.makeText(this, ralrano.core.R.string.quick_ex_input_phone, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Requests a code for the phone in phoneEdt. The wait dialog is shown first, and every
     * response or error path dismisses it.
     */
    private void postGetMask(final Context context) {

        if (GeneralTools.isNetworkConnected()) {

            // Dismissing before show resets any dialog left open by an earlier request.
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog.show();

            Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    Log.v("quick_ex", "quick_get mask:" + response);
                    if (response != null) {
                        // optInt returns 0 when the key is missing, so a response with no code
                        // field also counts as success and starts the countdown.
                        int code = response.optInt("code");
                        if (code == 0) {
                            Intent intent = new Intent(context, QuickExperienceCountDownService.class);
                            intent.setFlags(5);
                            // Starting the service begins the countdown whose ticks reach update
                            // as strings.
                            startService(intent);
                            GetPasswdCountDownService.addObserver(ActivityQuickExperience.this);
                            Toast.makeText(context, ralrano.core.R.string.quick_ex_get_mask_ok_phone, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, getString(ralrano.core.R.string.get_data_fail), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, getString(ralrano.core.R.string.get_data_fail), Toast.LENGTH_SHORT).show();
                    }
                    mDialog.dismiss();
                }
            };
            Response.ErrorListener error = new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    mDialog.dismiss();
                    // 401 and 403 show the token-expired alert and stop. 400 shows
                    // passwd_unset_info. Any other status, or an error with no network response,
                    // shows get_data_fail.
                    if (error != null && error.networkResponse != null) {
                        final int kCode = error.networkResponse.statusCode;
                        if (kCode == 401 || kCode == 403) {
                            LogicUtils.getInstance().showAlertAfterTokenExpired(context);
                            return;
                        }
                    }

                    if (error != null && error.networkResponse != null) {
                        if (error.networkResponse.statusCode == 400) {
                            Toast.makeText(context, getString(ralrano.core.R.string.passwd_unset_info), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, getString(ralrano.core.R.string.get_data_fail), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, getString(ralrano.core.R.string.get_data_fail), Toast.LENGTH_SHORT).show();
                    }
                }
            };

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("phone", phoneEdt.getText().toString().trim());
            params.put("domain", "demo");

            String url = "http://demo.examplecorp.example/api/v2/" + "user/register/trial/";
            mRequestHelper.getJSONObject4PostWithJsonParam(url, params,
                    AppConfig.HTTP_TIMEOUT, true, success, error);
        } else {
            GeneralTools.showToast(this, ralrano.core.R.string.common_network_disable);
        }
    }

    /**
     * Returns true only when both fields are non-empty and the phone passes checkPhoneNumber. A
     * filled-in but invalid phone returns false without a toast.
     */
    private boolean checkInput() {
        boolean result = false;
        String phone = phoneEdt.getText().toString().trim();
        String mask = maskEdt.getText().toString().trim();


        if (GeneralTools.isAnyEmpty(phone, mask)) {
            Toast.makeText(this, ralrano.core.R.string.quick_ex_input_phone_mask, Toast.LENGTH_SHORT).show();
        } else if (GeneralTools.checkPhoneNumber(phone)) {
            result = true;

        }
        return result;
    }

    private void postStart(final Context context) {

        if (GeneralTools.isNetworkConnected()) {

            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog.show();

            // Kept in fields so that onLoginSuccess saves the same username and code that were
            // sent.
            username = phoneEdt.getText().toString().trim();
            passwd = maskEdt.getText().toString().trim();

            // Passing the shared helper means that cancelling the wait dialog also cancels the
            // login request.
            doQuikExperienceLogin(context, mRequestHelper, username, passwd, true);
        } else {
            GeneralTools.showToast(this, ralrano.core.R.string.common_network_disable);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Uses the same exit animation as the title back button.
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    /**
     * Builds the login body and posts it. The password goes through EncryptUtil.buildECBString
     * together with the username plus a fixed suffix, and device and client fields are added. The
     * result goes through the static listeners proxy, not straight to this instance.
     */
    public void doQuikExperienceLogin(final Context context, final VolleyRequestHelper request, final String username, String password, boolean bgAction) {
        // authenticate
        String loginUrl = AppConfig.getHost() + "user" + "/login/";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", username);
        params.put("password", EncryptUtil.buildECBString(username + "<SALT_PLACEHOLDER>", password));
        params.put("domain", "demo");

        params.put("auth", "token");
        params.put("platform", "mlp");
        params.put("client_version", AppConfig.getPackage());

        params.put("device_name", Build.MODEL);
        params.put("os", "1");
        // The SDK level is joined to an empty string so that it is sent as text.
        params.put("os_version", Build.VERSION.SDK_INT + "");


        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // The dialog is closed before forwarding, so listeners run with it dismissed.
                mDialog.dismiss();
                OnLoginResponseListener itemListener = (OnLoginResponseListener) ActivityQuickExperience.listeners.getListener();

                if (itemListener != null) {
                    itemListener.onLoginSuccess(response);
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();

                // An error with no network response reaches no listener; only the dialog is
                // closed.
                if (error != null && error.networkResponse != null) {
                    final int kCode = error.networkResponse.statusCode;
                    if (kCode == 401 || kCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(ActivityQuickExperience.this);
                    } else {
                        OnLoginResponseListener itemListener = (OnLoginResponseListener) ActivityQuickExperience.listeners.getListener();
                        if (itemListener != null) {
                            itemListener.onLoginError(error);
                        }
                    }
                }
            }
        };

        request.getJSONObject4PostWithJsonParam(loginUrl, params, AppConfig.HTTP_TIMEOUT, false, success, error);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Handles only QuickExperienceCountDownService.CountDownObservable. An Integer 4 recolours
        // the button from the current phone, as the text watcher does. A String is read as
        // milliseconds and shown in whole seconds, so 59999 becomes 59S. A non-numeric string
        // would make Long.parseLong throw.
        if (data != null && observable instanceof QuickExperienceCountDownService.CountDownObservable) {
            if (data instanceof Integer) {
                int command = (Integer) data;
                switch (command) {
                    case 4:
                        if (GeneralTools.checkPhoneNumber(phoneEdt.getText().toString().trim())) {
                            getMaskBtn.setText(ralrano.core.R.string.quick_ex_get_mask);
                            getMaskBtn.setBackgroundColor(Color.WHITE);
                            getMaskBtn.setTextColor(Color.parseColor("#F42A43"));
                        } else {
                            getMaskBtn.setText(ralrano.core.R.string.quick_ex_get_mask);
                            getMaskBtn.setBackgroundColor(Color.parseColor("#85A0B3"));
                            getMaskBtn.setTextColor(Color.parseColor("#E8E6E7"));
                        }
                        break;
                }
            } else if (data instanceof String) {
                long curTimes = Long.parseLong((String) data);
                getMaskBtn.setText(curTimes / 1000 + "S");
                getMaskBtn.setBackgroundColor(Color.parseColor("#9AB0BE"));
                getMaskBtn.setTextColor(Color.parseColor("#E8E6E7"));
            }
        }
    }

    @Override
    protected void onResume() {
        // java.util.Observable ignores an observer that is already registered, so registering on
        // every resume does not duplicate updates.
        QuickExperienceCountDownService.addObserver(this);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Observers are removed only here, so a paused activity still receives update calls that
        // change its views.
        QuickExperienceCountDownService.deleteObserver(this);
        // The proxy is static, so this also drops listeners added by any other instance.
        listeners.removeAllListeners();
        super.onDestroy();
    }

    @Override
    public void onLoginSuccess(JSONObject response) {
        if (response != null) {
            // The saved password is the plain code typed into maskEdt, not the encrypted value
            // that was sent.
            LoginTools.saveUserInfoOnLoginSuccessed(response, username, passwd, "examplecorp", false);
            Preferences.putBoolean("do_token_expired", false);
            startActivity(new Intent(this, MPSMainPager.class));
        }
        // The result code and finish run even for a null response, in which case the main pager is
        // not opened.
        setResult(18);
        finish();
    }

    @Override
    public void onLoginError(VolleyError error) {
        // Every forwarded error shows the same input-error message, whatever its status code.
        MsgHelper.createSimpleMsg(this, ralrano.core.R.string.login_quick_input_error, AppMsg.STYLE_INFO).show();
    }

}
