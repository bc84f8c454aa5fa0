/*
 * Lets the user view and edit a delivery address. On open it fetches the saved record from the
 * host's trade/invoice/ endpoint and fills four EditTexts. On submit it checks them and posts the
 * same four fields back to that endpoint. initViews must run before initData, because it creates
 * mRequestHelper and the wait dialog that initData uses straight away. The GET result is stored in
 * mObject and copied into the fields when the handler receives DATA_INIT.
 */
package com.ralrano.oem.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.controller.AppHttpUrls;

import ralrano.core.appmsg.AppMsg;
import ralrano.core.appmsg.MsgHelper;
import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.Trace;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FORNET_ConsigneeAddressPager extends Activity {
	public static final String TAG = FORNET_ConsigneeAddressPager.class.getSimpleName();
	private ImageView mBack;
	private EditText mChangeReceiver, mChangePhone, mChangeAddress, mChangePostalcode;
	private Button mSubmitBtn;
	
	private JSONObject mObject;
	private VolleyRequestHelper mRequestHelper;
	private Context mContext;
	private MPSWaitDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fornet_consignee_address);

		// Must be set before initViews, which builds the wait dialog with this context.
		mContext = this;
		
		initViews();
		initData();
	}

	private void initData() {
		// Both callbacks dismiss the dialog, and cancelling the dialog cancels the pending
		// request.
		mDialog.show();
		
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            	mDialog.dismiss();
            	Trace.i("debug", "fornet consignee address get data == " + response);
            	
            	// Only the first element of results is used. A missing array sends no message, and
            	// an empty array leaves mObject null, so in both cases the fields stay empty.
            	JSONArray array = response.optJSONArray("results");
            	if(array != null){
            		mObject = array.optJSONObject(0);
            		handler.sendEmptyMessage(DATA_INIT);
            	}
            }

        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	mDialog.dismiss();
            	MsgHelper.createSimpleMsg(FORNET_ConsigneeAddressPager.this, ralrano.core.R.string.plantask_getdata_failed, AppMsg.STYLE_INFO).show();
            }
        };
        // The submit posts to this same URL; this read uses a 10000 ms timeout.
        mRequestHelper.getJSONObject4Get((AppConfig.getHost() + "trade/invoice/"), 
        		10000, true, success, error);
	}

	private void initViews() {
    	mRequestHelper = AppConfig.getRequestHelper(TAG);
        mDialog = new MPSWaitDialog(mContext, R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
        
		mBack = (ImageView) findViewById(R.id.back);
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		mChangeReceiver= (EditText) findViewById(R.id.change_fornet_receiver);
		mChangePhone= (EditText) findViewById(R.id.change_fornet_phone);
		mChangePostalcode= (EditText) findViewById(R.id.change_ornet_postalcode);
		mChangeAddress= (EditText) findViewById(R.id.change_fornet_address);
		
		mSubmitBtn = (Button) findViewById(R.id.submit_btn);
		mSubmitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Fields are trimmed and checked in screen order: receiver, phone, postal code,
                // address. Only the first empty one is reported. The format checks on phone and
                // postal code run only after all four fields are non-empty.
                if(TextUtils.isEmpty(mChangeReceiver.getText().toString().trim())){
                	MsgHelper.createSimpleMsg(FORNET_ConsigneeAddressPager.this, ralrano.core.R.string.mnl_receiver,AppMsg.STYLE_INFO).show();
                }else if(TextUtils.isEmpty(mChangePhone.getText().toString().trim())){
                	MsgHelper.createSimpleMsg(FORNET_ConsigneeAddressPager.this, ralrano.core.R.string.mnl_phone,AppMsg.STYLE_INFO).show();
                }else if(TextUtils.isEmpty(mChangePostalcode.getText().toString().trim())){
                	MsgHelper.createSimpleMsg(FORNET_ConsigneeAddressPager.this, ralrano.core.R.string.mnl_postalcode,AppMsg.STYLE_INFO).show();
                }else if(TextUtils.isEmpty(mChangeAddress.getText().toString().trim())){
                	MsgHelper.createSimpleMsg(FORNET_ConsigneeAddressPager.this, ralrano.core.R.string.mnl_address,AppMsg.STYLE_INFO).show();
                }else{
                	boolean mobileNO = isMobileNO(mChangePhone.getText().toString().trim());
            	    if(!mobileNO){
            		    MsgHelper.createSimpleMsg(FORNET_ConsigneeAddressPager.this, ralrano.core.R.string.register_phone_wrong, AppMsg.STYLE_INFO).show();
            	    }else{
            	    	boolean zipValid = isZipValid(mChangePostalcode.getText().toString().trim());
            	    	if(!zipValid){
                		    MsgHelper.createSimpleMsg(FORNET_ConsigneeAddressPager.this, ralrano.core.R.string.postalcode_wrong, AppMsg.STYLE_INFO).show();
            	    	}else{
            	    		// Reached only when all four fields are filled and both the phone and
            	    		// postal code patterns match.
            	    		SubmitLocation();
            	    	}
            	    }
                }
			}
		});
	}

	/**
	 * Posts the trimmed values as a JSON body to the same trade/invoice/ URL used for loading,
	 * with no wait dialog. On success it only shows a message, and the screen stays open with its
	 * fields as they were.
	 */
	protected void SubmitLocation() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
            	Trace.i("debug", "fornet submit loaction == " + response);
            	MsgHelper.createSimpleMsg(FORNET_ConsigneeAddressPager.this, ralrano.core.R.string.fronet_success, AppMsg.STYLE_INFO).show();
            }

        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	MsgHelper.createSimpleMsg(FORNET_ConsigneeAddressPager.this, ralrano.core.R.string.fornet_submit_error, AppMsg.STYLE_INFO).show();
            }
        };
        
        //发送数据
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("receiver", mChangeReceiver.getText().toString().trim());
        params.put("phone", mChangePhone.getText().toString().trim());
        params.put("postalcode", mChangePostalcode.getText().toString().trim());
        params.put("address", mChangeAddress.getText().toString().trim());
    
        mRequestHelper.getJSONObject4PostWithJsonParam((AppConfig.getHost() + "trade/invoice/"), 
        		params, 10000, true, success, error);
	}
	
	//判断字符串是否是手机号
	private boolean isMobileNO(String mobiles) {   
	  // Accepts exactly 11 digits: a prefix of 13, 14, 15, 17, 18 or 19, then eight more digits.
	  // Example: 13812345678 matches, while 16012345678 and the ten-digit 1381234567 do not.
	  Pattern p = Pattern.compile("^((13[0-9])|(14[0-9])|(15[0-9])|(17[0-9])|(18[0-9])|(19[0-9]))\\d{8}$");   
	  Matcher m = p.matcher(mobiles);   
	  Trace.e("debug", "phone if true -- " + m.matches());
	  return m.matches();   
	  }   
	//显示一个弹框
	private void showAlertDialog(int msgResId) {
		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(this);
		builder.setTitle(ralrano.core.R.string.dialog_general_title);
		builder.setMessage(msgResId);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {

			@Override
			public void onPositiveClick(Dialog dialog) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private boolean isZipValid(String zip) {
		// Accepts six digits whose first digit is not zero. Example: 100080 matches, while 012345
		// and 10008 do not.
		String zipCodePattern = "^[1-9]\\d{5}$";
		boolean retval = zip.matches(zipCodePattern);
		String msg = "NO MATCH: pattern:" + zip + "              regex: " + zipCodePattern;
		if(retval) {
			msg = "MATCH   : pattern:" + zip + "              regex: " + zipCodePattern;
		}
		System.out.println(msg + " ");
		return retval;
	}
	
    private static final int DATA_INIT = 0;
    
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DATA_INIT://填充收货信息
				if(mObject != null){
					try {
						// getString throws on a missing key, so fields are filled in order up to
						// the first missing one. Example: without phone, only the receiver is
						// filled, and phone, postal code and address keep their current text.
						mChangeReceiver.setText(mObject.getString("receiver"));
						mChangePhone.setText(mObject.getString("phone"));
						mChangePostalcode.setText(mObject.getString("postalcode"));
						mChangeAddress.setText(mObject.getString("address"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
    			break;
    		}
		}
	};
}
