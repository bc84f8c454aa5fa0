/*
 * Final step of a registration flow. It receives a VWRegisterEntity through the launching Intent,
 * fills in the market, organisation and position labels, and asks for a phone number or an email
 * depending on the market. onCreate must call initViews before dataInit, because dataInit reads
 * mRegisterEntity and the views that initViews binds. On submit, the input is validated, confirmed
 * in a two-button dialog and posted as JSON, with orgID, positionID and isChinese from dataInit
 * shaping both the checks and the body. Success or cancel closes this screen and the two earlier
 * ones through their static ths references.
 */
package com.ralrano.retain;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.controller.AppHttpUrls;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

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

public class MPSVWRegisterSubmitPager extends Activity implements View.OnClickListener {
    public static final String TAG = MPSVWRegisterSubmitPager.class.getSimpleName();
    private TextView mMarketName;
    private TextView mOrgName;
    private TextView mPositionName;
    private TextView mRegisterCacel;
    private TextView mRegisterSubmit;
    private MPSWaitDialog mDialog;
    private VWRegisterEntity mRegisterEntity;
    /**
     * Set only by dataInit; it picks phone over email for the hint, the keyboard, validation and
     * the duplicate-account message.
     */
    private boolean isChinese;
    private EditText mRegisterInfos;
    private VolleyRequestHelper mRequestHelper;
    /**
     * Id of the last organisation entry with a usable name, sent as org_id; it stays 0 if no entry
     * qualifies.
     */
    private int orgID;
    /**
     * Id of the last position entry with a non-empty name, sent as the single selected value; it
     * stays 0 if none qualifies.
     */
    private int positionID;
    private TextView mSubmitTip;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vw_register_submit);
        initViews();
        dataInit();
    }

    private void dataInit() {
        // Each market entry whose name is non-empty and not the literal "null" overwrites the
        // label and tip text, so the last such entry decides what is shown; isChinese is never
        // reset to false here.
        List<VWRegisterEntity.MarketInfo> marketInfos = mRegisterEntity.getMarketInfos();
        for(int i = 0;i< marketInfos.size();i++) {
            VWRegisterEntity.MarketInfo marketInfo = marketInfos.get(i);
            Trace.i("mzw", "the market name == " + marketInfo.getMarketName());
            if(!TextUtils.isEmpty(marketInfo.getMarketName()) && !"null".equals(marketInfo.getMarketName())) {
                mMarketName.setText(marketInfo.getMarketName());
                // The market counts as Chinese on an exact match with a fixed name or when the
                // name contains "China", so "Greater China" also qualifies.
                if("\u4e2d\u56fd\u5e02\u573a".equals(marketInfo.getMarketName()) || marketInfo.getMarketName().contains("China")) {
                    isChinese = true;
                    mSubmitTip.setText(ralrano.core.R.string.register_text4);
                }else {
                    mSubmitTip.setText(ralrano.core.R.string.register_text5);
                }
            }
        }
        
        // Same last-usable-entry-wins rule as the market loop, and the chosen entry's id becomes
        // orgID.
        List<VWRegisterEntity.OrgInfo> orgInfos = mRegisterEntity.getOrgInfos();
        for(int i = 0;i< orgInfos.size();i++) {
            VWRegisterEntity.OrgInfo orgInfo = orgInfos.get(i);
            String orgName = orgInfo.getOrgName();
            Trace.i("mzw", "the org name == " + orgName);
            if(!TextUtils.isEmpty(orgName) && !"null".equals(orgName)) {
                mOrgName.setText(orgName);
                orgID = orgInfo.getOrgId();
            }
        }
        
        // The position entry picked here supplies positionID, which RegisterSubmit places in the
        // attributes array.
        List<VWRegisterEntity.PositionInfo> positionInfos = mRegisterEntity.getPositionInfos();
        for(int i = 0;i< positionInfos.size();i++) {
            VWRegisterEntity.PositionInfo positionInfo = positionInfos.get(i);
            String positionName = positionInfo.getPositionName();
            Trace.i("mzw", "the position name == " + positionName);
            if(!TextUtils.isEmpty(positionName) && !"".equals(positionName)) {
                mPositionName.setText(positionName);
                positionID = positionInfo.getPositionId();
            }
        }
       // Chinese markets take a phone number, so the keyboard is limited to digits; other markets
       // keep the layout's input type for email.
       if(isChinese) {
            mRegisterInfos.setHint(ralrano.core.R.string.register_phone_worn);
            mRegisterInfos.setInputType(InputType.TYPE_CLASS_NUMBER);
        }else {
            mRegisterInfos.setHint(ralrano.core.R.string.register_email_worn);
        }
    }

    private void initViews() {
        Intent i = getIntent();
        Bundle bundle = i.getExtras();
        // The previous screen must put a VWRegisterEntity under register_string, since dataInit
        // reads it without any check.
        mRegisterEntity = (VWRegisterEntity) bundle.getSerializable("register_string");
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
        // Cancelling the wait dialog also calls cancelRequest on the helper that RegisterSubmit
        // uses for its post.
        mDialog = new MPSWaitDialog(MPSVWRegisterSubmitPager.this, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {

                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }

                });
    }

    @Override
    public void onClick(View v) {
        // Cancel ends the whole flow by finishing both earlier registration screens before this
        // one, so their static ths references must point at live activities.
        if(mRegisterCacel == v) {
            MPS_VWRegisterPager.ths.finish();
            MPS_VWRegisterPositionPager.ths.finish();
            finish();
        }else if(mRegisterSubmit == v) {
            // The trimmed input is validated, then reused unchanged as the username and in the
            // phone duplicate message.
            final String emailOrPhone = mRegisterInfos.getText().toString().trim();
            if(isChinese) {
                if(TextUtils.isEmpty(emailOrPhone)) {
                    MsgHelper.createSimpleMsg(MPSVWRegisterSubmitPager.this, ralrano.core.R.string.register_phone_cannt_null, AppMsg.STYLE_INFO).show();
                    return;
                }else if(!isMobileNO(emailOrPhone)) {
                    MsgHelper.createSimpleMsg(MPSVWRegisterSubmitPager.this, ralrano.core.R.string.register_phone_wrong, AppMsg.STYLE_INFO).show();
                    return;
                }
            }else {
                if(TextUtils.isEmpty(emailOrPhone)) {
                    MsgHelper.createSimpleMsg(MPSVWRegisterSubmitPager.this, ralrano.core.R.string.register_email_cannt_null, AppMsg.STYLE_INFO).show();
                    return;
                }else if(!isEmailFormat(emailOrPhone)) {
                    MsgHelper.createSimpleMsg(MPSVWRegisterSubmitPager.this, ralrano.core.R.string.edit_user_email_invalid, AppMsg.STYLE_INFO).show();
                    return;
                }
            }
            // Only input that passed validation reaches this confirmation, and the request is sent
            // only from the positive button.
            MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(MPSVWRegisterSubmitPager.this);
            builder.setTitle(ralrano.core.R.string.dialog_general_title);
            builder.setMessage(ralrano.core.R.string.register_submit_worn);
            builder.setOnPositiveClickListener(ralrano.core.R.string.register_submit_btn_txt,
                    new MPSAlertInterface.PositiveClickListener() {
                        @Override
                        public void onPositiveClick(Dialog dialog) {
                            dialog.dismiss();
                            RegisterSubmit(emailOrPhone);
                        }
                    });
            builder.setOnNegativeClickListener(ralrano.core.R.string.register_cancel_btn_txt,
                    new MPSAlertInterface.NegativeClickListener() {
                        @Override
                        public void onNegativeClick(Dialog dialog) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }
    }
    
    private boolean isMobileNO(String mobiles) {
        // Accepts exactly 11 digits: 1, then 3, 4, 5, 7, 8 or 9, then nine more. 13812345678 matches;
        // 16012345678 and the 10-digit 1381234567 do not.
        Pattern p = Pattern.compile("^((13[0-9])|(14[0-9])|(15[0-9])|(17[0-9])|(18[0-9])|(19[0-9]))\\d{8}$");
        Matcher m = p.matcher(mobiles);
        Trace.e("mzw", "phone if true -- " + m.matches());  
        return m.matches();
    }
    
    private boolean isEmailFormat(String email) {
        String regex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";  
        Pattern p = Pattern.compile(regex);  
        Matcher m = p.matcher(email);  
        Trace.e("mzw", "email if true -- " + m.matches());  
        return m.matches();  
    }
    
    private void RegisterSubmit(final String emailOrPhone) {
        mDialog.show();
        // Fixed platform and domain values go with the input as username and orgID as org_id.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("platform", "mlp");
        params.put("domain", "vw");
        params.put("username", emailOrPhone);
        params.put("org_id", orgID);
        JSONArray array = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        try {
            // attributes holds one object pairing the entity's position parent id with a
            // one-element selected array; with parent 5 and position 12 the body carries
            // [{"id":5,"selected":[12]}].
            jsonObject.put("id", mRegisterEntity.getPositionParentID());
            JSONArray selectArray = new JSONArray();
            selectArray.put(positionID);
            jsonObject.put("selected", selectArray);
            array.put(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("attributes", array);
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // The wait dialog shown at the start is dismissed first on both the success and
                // the error path.
                mDialog.dismiss();
                Trace.i("mzw", "register submit data === " + response);
                if(response != null) {
                   int code = response.optInt("code");
                    // Code 0 shows the success toast and closes all three registration screens;
                    // any other code leaves this screen open for another try.
                    if (code == 0) {
                        GeneralTools.showToast(MPSVWRegisterSubmitPager.this, ralrano.core.R.string.register_success);
                        MPS_VWRegisterPager.ths.finish();
                        MPS_VWRegisterPositionPager.ths.finish();
                        MPSVWRegisterSubmitPager.this.finish();
                    }else if(40206 == code) {
                        if(isChinese) {
                            MsgHelper.createSimpleMsg(MPSVWRegisterSubmitPager.this, MPSVWRegisterSubmitPager.this.getString(ralrano.core.R.string.register_phone_has_exist,emailOrPhone),
                                    AppMsg.STYLE_INFO).show();
                        }else {
                            MsgHelper.createSimpleMsg(MPSVWRegisterSubmitPager.this, ralrano.core.R.string.register_email_has_exist,
                                    AppMsg.STYLE_INFO).show();
                        }
                    }else {
                        MsgHelper.createSimpleMsg(MPSVWRegisterSubmitPager.this, ralrano.core.R.string.register_failed,
                                AppMsg.STYLE_INFO).show();
                    }
                }
                
            }
        };
        com.android.volley.Response.ErrorListener error = new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                Trace.i("mzw", "register submit data error info === " + error.getMessage());
                // Only HTTP 401 and 403 get handling beyond closing the dialog, namely the
                // token-expired alert; timeouts and errors without a network response show no
                // message.
                if (null != error && null != error.networkResponse) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSVWRegisterSubmitPager.this);
                    }
                }
            }
        };
        // String.replace swaps every "v1" in the shared submit URL, so a path like
        // /api/v1/register becomes /api/custom/register.
        String url = AppHttpUrls.URL_REGISTER_SUBMIT.replace("v1", "custom");
        mRequestHelper.getJSONObject4PostWithJsonParam(url, params, AppConfig.HTTP_TIMEOUT, true, success,
                error);
    }
}
