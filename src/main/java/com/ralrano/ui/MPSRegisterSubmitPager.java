/*
 * Shows the market, organization and position picked on the earlier registration screens, asks for
 * a phone number or an email, and posts the registration after the user confirms. onCreate calls
 * initViews and then dataInit. initViews reads the RegisterEntity from the intent and binds the
 * views. dataInit fills the labels, keeps orgID and positionID, and uses the market name to set
 * isChinese. onClick checks the input according to that flag and opens a confirm dialog that calls
 * RegisterSubmit. On success, the response handler closes this page and the two earlier
 * registration pages.
 */
package com.ralrano.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.gikoomlp.phone.entity.RegisterEntity;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.controller.AppHttpUrls;

import ralrano.core.appmsg.AppMsg;
import ralrano.core.appmsg.MsgHelper;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.Trace;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册到提交页面
 */
public class MPSRegisterSubmitPager extends Activity implements View.OnClickListener {

    public static final String TAG = MPSRegisterSubmitPager.class.getSimpleName();

    private TextView mMarketName;
    private TextView mOrgName;
    private TextView mPositionName;

    private TextView mRegisterCacel;
    private TextView mRegisterSubmit;
    private EditText mRegisterInfos;
    private TextView mSubmitTip;

    /**
     * Set only in dataInit and never cleared. It picks the hint, the keyboard type, the phone or
     * email check in onClick and the duplicate-account message.
     */
    private boolean isChinese;

    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;

    /**
     * Filled in initViews from the extra stored under "register_string". dataInit reads it
     * straight away, which is why onCreate calls initViews first.
     */
    private RegisterEntity mRegisterEntity;

    /**
     * Both stay 0 when no entry with a usable name is found. They are sent as org_id and as the
     * only value in the "selected" array.
     */
    private int orgID;
    private int positionID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_submit);
        // The order matters: dataInit uses the entity and views that initViews sets up.
        initViews();
        dataInit();
    }

    private void dataInit() {
        // Each usable market name overwrites the label, so the last one stays on screen. Once
        // isChinese is true a later market does not reset it, although the tip text follows the
        // last market.
        List<RegisterEntity.MarketInfo> marketInfos = mRegisterEntity.getMarketInfos();
        for (int i = 0; i < marketInfos.size(); i++) {
            RegisterEntity.MarketInfo marketInfo = marketInfos.get(i);
            Trace.i("reg", "the market name == " + marketInfo.getMarketName());
            // Empty names and the literal text "null" are skipped, so those entries change
            // nothing.
            if (TextUtils.isEmpty(marketInfo.getMarketName()) || "null".equals(marketInfo.getMarketName())) {

            } else {
                mMarketName.setText(marketInfo.getMarketName());
                // The market counts as Chinese when its name equals "中国市场" or contains "China".
                // Such a market gets tip register_text4 and any other gets register_text5.
                if ("中国市场".equals(marketInfo.getMarketName()) || marketInfo.getMarketName().contains("China")) {
                    isChinese = true;
                    mSubmitTip.setText(ralrano.core.R.string.register_text4);
                }else{
                    mSubmitTip.setText(ralrano.core.R.string.register_text5);
                }
            }
        }

        // As with markets, the last organization with a usable name wins. Its orgID comes from the
        // same entry as the label shown.
        List<RegisterEntity.OrgInfo> orgInfos = mRegisterEntity.getOrgInfos();
        for (int i = 0; i < orgInfos.size(); i++) {
            RegisterEntity.OrgInfo orgInfo = orgInfos.get(i);
            String orgName = orgInfo.getOrgName();
            Trace.i("reg", "the org name == " + orgName);
            if (TextUtils.isEmpty(orgName) || "null".equals(orgName)) {

            } else {
                mOrgName.setText(orgName);
                orgID = orgInfo.getOrgId();
            }
        }

        // The last position with a non-empty name sets both the label and positionID.
        List<RegisterEntity.PositionInfo> positionInfos = mRegisterEntity.getPositionInfos();
        for (int i = 0; i < positionInfos.size(); i++) {
            RegisterEntity.PositionInfo positionInfo = positionInfos.get(i);
            String positionName = positionInfo.getPositionName();
            Trace.i("reg", "the position name == " + positionName);
            if (TextUtils.isEmpty(positionName) || "".equals(positionName)) {

            } else {
                mPositionName.setText(positionName);
                positionID = positionInfo.getPositionId();
            }
        }

        // Phone entry gets a numeric keypad. Email entry keeps the layout's own input type and
        // only changes the hint.
        if (isChinese)
        {
            mRegisterInfos.setHint(ralrano.core.R.string.register_phone_worn);
            mRegisterInfos.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            mRegisterInfos.setHint(ralrano.core.R.string.register_email_worn);
        }
    }

    private void initViews() {
        mRegisterEntity = (RegisterEntity) getIntent().getExtras().getSerializable("register_string");

        mSubmitTip = (TextView) findViewById(R.id.submit_tip);
        mMarketName = (TextView) findViewById(R.id.market_name);
        mOrgName = (TextView) findViewById(R.id.org_name);
        mPositionName = (TextView) findViewById(R.id.position_name);

        
        mRegisterCacel = (TextView) findViewById(R.id.register_cancel);
        mRegisterCacel.setOnClickListener(this);
        mRegisterSubmit = (TextView) findViewById(R.id.register_submit);
        mRegisterSubmit.setOnClickListener(this);
        mRegisterInfos = (EditText) findViewById(R.id.register_detail);

        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Cancelling the wait dialog cancels the pending request through the shared helper, so
        // neither response listener's work is expected afterwards.
        mDialog = new MPSWaitDialog(this, R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (mRegisterCacel == v) {
            // Cancel ends the whole registration flow. It uses the static ths fields of the two
            // earlier pages to close them together with this one.
            MPSRegisterPager.ths.finish();
            MPSRegisterPositionPager.ths.finish();
            finish();
        } else if (mRegisterSubmit == v) {
            // The text is trimmed before checking. An empty value is rejected before the format
            // check, and each failure shows a message and returns without opening the dialog.
            final String emailOrPhone = mRegisterInfos.getText().toString().trim();
            if (isChinese)
            {
                if (TextUtils.isEmpty(emailOrPhone)) {
                    MsgHelper.createSimpleMsg(this, ralrano.core.R.string.register_phone_cannt_null, AppMsg.STYLE_INFO).show();
                    return;
                }
                if (!isMobileNO(emailOrPhone)) {
                    MsgHelper.createSimpleMsg(this, ralrano.core.R.string.register_phone_wrong, AppMsg.STYLE_INFO).show();
                    return;
                }
            } else {
                if (TextUtils.isEmpty(emailOrPhone)) {
                    MsgHelper.createSimpleMsg(this, ralrano.core.R.string.register_email_cannt_null, AppMsg.STYLE_INFO).show();
                    return;
                }
                if (!isEmailFormat(emailOrPhone))
                {
                    MsgHelper.createSimpleMsg(this, ralrano.core.R.string.edit_user_email_invalid, AppMsg.STYLE_INFO).show();
                    return;
                }
            }

            // Nothing is sent until the user confirms. The positive button dismisses the dialog
            // and passes the captured emailOrPhone to RegisterSubmit, and the negative button only
            // dismisses it.
            MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
            builder.setTitle(ralrano.core.R.string.dialog_general_title);
            builder.setMessage(ralrano.core.R.string.register_submit_worn);
            builder.setOnPositiveClickListener(ralrano.core.R.string.register_submit_btn_txt, new MPSAlertInterface.PositiveClickListener() {
                @Override
                public void onPositiveClick(Dialog dialog) {
                    dialog.dismiss();
                    RegisterSubmit(emailOrPhone);
                }
            });
            builder.setOnNegativeClickListener(ralrano.core.R.string.register_cancel_btn_txt, new MPSAlertInterface.NegativeClickListener() {
                @Override
                public void onNegativeClick(Dialog dialog) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Accepts eleven digits starting with 13, 14, 15, 17, 18 or 19. "13812345678" matches, but
     * "16812345678" and "1381234567" do not.
     */
    private boolean isMobileNO(String mobiles) {
        // The pattern is compiled again on every call. The three-character prefix plus \d{8} makes
        // the total exactly eleven digits.
        Pattern p = Pattern.compile("^((13[0-9])|(14[0-9])|(15[0-9])|(17[0-9])|(18[0-9])|(19[0-9]))\\d{8}$");
        Matcher m = p.matcher(mobiles);
        Trace.e("reg", "phone if true -- "+ m.matches());

        return m.matches();
    }

    /**
     * Accepts a local part made of letters, digits, underscore, hyphen or dot, then "@". After
     * that comes either a bracketed numeric form or one or more labels that each end in a dot, and
     * finally a 2–4 letter or 1–3 digit suffix. Text with no dot after "@" fails.
     */
    private boolean isEmailFormat(String email){
        String emailRegex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
        Pattern p = Pattern.compile(emailRegex);
        Matcher m = p.matcher(email);
        Trace.e("reg", "email if true -- "+ m.matches());

        return m.matches();
    }

    private void RegisterSubmit(String emailOrPhone) {
        // The wait dialog opens before the request is built, and both listeners dismiss it first
        // thing.
        mDialog.show();

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("platform", "mlp");
        params.put("domain", "vw");
        params.put("username", emailOrPhone);
        params.put("org_id", orgID);

        // With a position parent id of 3 and positionID 7, attributes becomes
        // [{"id":3,"selected":[7]}].
        JSONArray array = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", mRegisterEntity.getPositionParentID());

            JSONArray selectArray = new JSONArray();
            selectArray.put(positionID);
            jsonObject.put("selected", selectArray);

            array.put(jsonObject);
        } catch (JSONException e) {
            // A JSONException is only printed, and the request is still sent with whatever the
            // array holds.
            e.printStackTrace();
        }
        params.put("attributes", array);

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                Trace.i("reg", "register submit data === "+ response);

                // A null response only closes the wait dialog and shows no message.
                if (response != null) {
                    // optInt returns 0 when "code" is missing, so such a response takes the
                    // success branch.
                    final int code = response.optInt("code");
                    // Code 0 shows a success toast and closes the same three pages that Cancel
                    // closes.
                    if (code == 0) {
                        GeneralTools.showToast(MPSRegisterSubmitPager.this, ralrano.core.R.string.register_success);
                        MPSRegisterPager.ths.finish();
                        MPSRegisterPositionPager.ths.finish();
                        MPSRegisterSubmitPager.this.finish();
                    } else if (40206 == code){
                        if (isChinese) {
                            MsgHelper.createSimpleMsg(MPSRegisterSubmitPager.this, ralrano.core.R.string.register_phone_has_exist, AppMsg.STYLE_INFO).show();
                        } else {
                            MsgHelper.createSimpleMsg(MPSRegisterSubmitPager.this, ralrano.core.R.string.register_email_has_exist, AppMsg.STYLE_INFO).show();
                        }
                    } else {
                        MsgHelper.createSimpleMsg(MPSRegisterSubmitPager.this, ralrano.core.R.string.register_failed, AppMsg.STYLE_INFO).show();
                    }
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                Trace.i("reg", "register submit data error info === "+ error.getMessage());

                //如果在请求的时候出现了401，则表示用户已经过期了~，此时需要重新登录
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    GeneralTools.loginWhenTokenExpired(MPSRegisterSubmitPager.this);
                } else {
                    MsgHelper.createSimpleMsg(MPSRegisterSubmitPager.this, ralrano.core.R.string.register_failed, AppMsg.STYLE_INFO).show();
                }
            }
        };

        // Every occurrence of "v1" in the configured register URL is replaced with "custom".
        String url = AppHttpUrls.URL_REGISTER_SUBMIT.replace("v1","custom");
        // Posts params as a JSON body through the shared helper. The reply reaches either the
        // success listener or the error listener defined above.
        mRequestHelper.getJSONObject4PostWithJsonParam(url, params, 20000, true, success, error);
    }

}
