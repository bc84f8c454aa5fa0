/*
 * Lets the user replace their password right after login. It shows a warning chosen by the
 * approved status passed under CHANGE_TYPE, checks the three inputs, and posts the old and new
 * passwords, encrypted, to user/new-password/. A one-button alert reports the outcome. Only
 * confirming the success alert saves the new password and continues to MPSMainPager; any failure
 * leaves the user here to retry. Cancelling the shared wait dialog cancels the request.
 */
package com.ralrano.model.login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.EncryptUtil;
import ralrano.core.utils.Trace;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChangePasswordPager extends BaseActivity {
    private static final String TAG = "EditUserInfoActivity";

    /**
     * Intent extra key read in initUI. BaseLoginPager puts the approved status, 10 or 20, under
     * it.
     */
    public static final String CHANGE_TYPE = "change_type";

    private EditText mOldPwd;
    private EditText mNewPwd;
    private EditText mReNewPwd;
    private Button mSubmit;
    private TextView mWornText;
    private Context mContext;

    private MPSWaitDialog mDialog;
    private VolleyRequestHelper mRequestHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_pwd);

        mContext = this;
        initUI();
    }

    private void initUI() {
        // A missing extra defaults to 10, which selects the default-password warning; any other
        // value, such as 20, selects the current-password warning.
        int approvedStatus = getIntent().getIntExtra(CHANGE_TYPE, 10);

        mRequestHelper = AppConfig.getRequestHelper(TAG);

        // Cancelable wait dialog. Cancelling it calls cancelRequest on the helper and aborts the
        // password post.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });

        mWornText = (TextView) findViewById(R.id.worn_txt);
        if (10 == approvedStatus) {
            mWornText.setText(ralrano.core.R.string.change_default_pwd_worn);
        } else {
            mWornText.setText(ralrano.core.R.string.change_current_pwd_worn);
        }

        mOldPwd = (EditText) findViewById(R.id.old_pwd);
        mNewPwd = (EditText) findViewById(R.id.new_pwd);
        mReNewPwd = (EditText) findViewById(R.id.renew_pwd);
        mSubmit = (Button) findViewById(R.id.submit_new_pwd);
        SubmitClick();
    }

    private void SubmitClick() {
        mSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String oldPsdValue = mOldPwd.getText().toString().trim();
                String newPsdValue = mNewPwd.getText().toString().trim();
                String rePsdValue = mReNewPwd.getText().toString().trim();
                // The old password is only checked for being non-empty, so whether it is correct
                // is decided by the server's response. New and repeat are compared after trimming,
                // so "abc " and "abc" count as equal.
                if (GeneralTools.isAnyEmpty(oldPsdValue, newPsdValue, rePsdValue)) {
                    GeneralTools.showToast(mContext, ralrano.core.R.string.change_password_empty);
                } else if (!newPsdValue.equals(rePsdValue)) {
                    GeneralTools.showToast(mContext, ralrano.core.R.string.change_password_not_equal);
                } else {
                    changePassword(oldPsdValue, newPsdValue);
                }
            }

        });
    }

    private void changePassword(String oldPsd, String newPsd) {
        mDialog.show();

        // The key is the stored account_name preference plus a fixed suffix. Both the old and the
        // new password are encrypted with this same key.
        final String keyStr = Preferences.getString("account_name", "") + "ENCRYPT_KEY_PLACEHOLDER";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("old", EncryptUtil.buildECBString(keyStr, oldPsd));
        params.put("new", EncryptUtil.buildECBString(keyStr, newPsd));
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Trace.i("mzw", "change pwd respone == " + response);
                mDialog.dismiss();
                // A null response closes the dialog with no alert. A code of 0 counts as success,
                // and any other code as failure.
                if (response != null) {
                    int code = response.optInt("code");
                    if (0 == code) {
                        showAlertDialog(ralrano.core.R.string.change_password_success, true);
                    } else {
                        showAlertDialog(ralrano.core.R.string.change_password_failed, false);
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if (error != null && error.networkResponse != null) {
                    int respCode = error.networkResponse.statusCode;
                    // 401 and 403 open the token-expired alert instead of the failure alert. Every
                    // other error ends in change_password_failed.
                    if (401 == respCode || 403 == respCode) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(ChangePasswordPager.this);
                        return;
                    }
                }
                showAlertDialog(ralrano.core.R.string.change_password_failed, false);
            }

        };

        mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHost()
                + "user/new-password/", params, AppConfig.HTTP_TIMEOUT, true, listener, errorListener);

    }

    /**
     * ifSuccess decides whether confirming the alert continues to the main screen or only closes
     * it, leaving the form for another try.
     */
    private void showAlertDialog(int msgResId, final boolean ifSuccess) {
        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(this);
        builder.setTitle(ralrano.core.R.string.dialog_general_title);
        builder.setMessage(msgResId);
        builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
                new MPSAlertInterface.PositiveClickListener() {

            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
                if (ifSuccess) {
                    // Reads the new-password field again at confirm time and stores the trimmed
                    // text, not the encrypted value that was sent.
                    Preferences.putString("password", mNewPwd.getText().toString().trim());
                    Preferences.putBoolean("is_first_login", false);
                    startActivity(new Intent(mContext, MPSMainPager.class));
                    // Finishing means Back from the main screen does not return to this form.
                    finish();
                }
            }
        });
        builder.create().show();
    }
}
