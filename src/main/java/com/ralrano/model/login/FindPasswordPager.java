/*
 * Runs a two-step password reset screen. The user first requests a verification code, which posts
 * account and domain to the reset endpoint, then enters the code, which is posted alone to the
 * same endpoint. One wait dialog and one request helper serve both requests, and cancelling the
 * dialog cancels the pending request. A countdown service throttles code requests: this activity
 * observes it from onResume and from the step-one success handler, stops observing in onDestroy,
 * and redraws the request button from the values it pushes. The method and address fields come
 * from the launching intent, may be replaced by the step-one reply, and choose the label and
 * success-dialog wording.
 */
package com.ralrano.model.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.services.GetPasswdCountDownService;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.appmsg.AppMsg;
import ralrano.core.appmsg.MsgHelper;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSCustom1BDialog;
import ralrano.core.component.MPSWaitDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class FindPasswordPager extends BaseActivity implements View.OnClickListener,Observer{
	public static final String TAG = FindPasswordPager.class.getSimpleName();
	private ImageView backImv;
	private CountDownTimer mCountDownTimer;
	private EditText maskEdt;
	private TextView confirmBtnTv;
	private TextView receivedTitle;
	private TextView receivedLable;
	private Button getMaskBtn;
	private LinearLayout titleLay;
	/**
	 * Delivery channel code, defaulting to 1 when the intent has no extra. Value 1 picks the first
	 * label and 2 the second; any other value leaves the label unchanged. In the success dialog,
	 * every value except 1 gets the mail wording.
	 */
	private int method;
	/**
	 * Shown under the label and appended to the success-dialog text; step one can overwrite it
	 * with the server's address.
	 */
	private String address;
	private String account;
	private String domain;
	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set after super.onCreate but before setContentView, so the layout is inflated with the
		// login theme.
		setTheme(AppConfig.getConfig().getLoginThemeResId());
		setContentView(R.layout.v4_activity_get_passwd);
		// initViews must run before bindView, which uses the views. init must also precede
		// bindView, which reads method and address.
		initViews();
		init();
		bindView();
	}
	
	private void initViews() {
		backImv = (ImageView) findViewById(R.id.title_back);
		maskEdt = (EditText) findViewById(R.id.passwd_mask_code_edt);
		confirmBtnTv = (TextView) findViewById(R.id.passwd_confirm_btn);
		getMaskBtn = (Button) findViewById(R.id.get_mask_btn);
		receivedTitle = (TextView) findViewById(R.id.receive_tv);
		receivedLable = (TextView) findViewById(R.id.receive_lable);
		titleLay = (LinearLayout) findViewById(R.id.passwd_title_lay);
	}
	  
	private void init() {
		method = getIntent().getIntExtra("method", 1);
		address = getIntent().getStringExtra("address");
		account = getIntent().getStringExtra("account");
		domain = getIntent().getStringExtra("domain");
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// Cancelling this dialog cancels the pending request through mRequestHelper, so either
		// step can be aborted by the user.
		mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {

			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});
	}
	
	private void bindView() {
		if(method == 1) {
			receivedLable.setText(ralrano.core.R.string.passwd_input_mask_title1);
		} else if(method == 2) {
			receivedLable.setText(ralrano.core.R.string.passwd_input_mask_title);
		}
		receivedTitle.setText(address);
		getMaskBtn.setOnClickListener(this);
		confirmBtnTv.setOnClickListener(this);
		backImv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v == backImv) {
			finish();
			overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,R.anim.v4_anim_right_out_3s);
		}else if(v == confirmBtnTv) {
			if(checkInput()) {
				postGetPasswdStep2(this);
			}
		}else if(v == getMaskBtn && !GetPasswdCountDownService.isCountDowning) {
			Intent to = new Intent(this, GetPasswdCountDownService.class);
			to.setFlags(0x05);
			startService(to);
			postGetPasswdStep1(this);
		}
	}
	
	private void postGetPasswdStep1(final Context context) {
		if(GeneralTools.isNetworkConnected()){
			// A dialog already showing is dismissed and shown again, so the same instance tracks
			// the new request.
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			mDialog.show();
			final Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					Log.v("qtl", "get_passwd_setinfo:" + response);
					// A null reply only dismisses the wait dialog; the title row stays hidden and
					// no observer is added.
					if (response != null) {
						titleLay.setVisibility(View.VISIBLE);
						Intent to = new Intent(context, GetPasswdCountDownService.class);
						to.setFlags(0x05);
						startService(to);
						GetPasswdCountDownService.addObserver(FindPasswordPager.this);
						dealNetDataStep1(response);
					} 
					mDialog.dismiss();
				}
			};
			
			final Response.ErrorListener error = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					
					mDialog.dismiss();
					// 请求出错
					if(error != null && error.networkResponse != null) {
						int statusCode = error.networkResponse.statusCode;
						// token过期
						if(statusCode == 401 || statusCode == 403) {
							LogicUtils.getInstance().showAlertAfterTokenExpired(FindPasswordPager.this);
							return;
						}
					} 
					if(error != null && error.networkResponse != null && error.networkResponse.statusCode == 400) {
						Toast.makeText(context,  getString(ralrano.core.R.string.passwd_unset_info), Toast.LENGTH_SHORT).show();
					}else {
						Toast.makeText(context,  getString(ralrano.core.R.string.get_data_fail), Toast.LENGTH_SHORT).show();
					}
				}
			};
			final Map<String, Object> params = new HashMap<String, Object>();
			params.put("account", account);
			params.put("domain", domain);
			// Both steps post to this URL and are told apart only by their body: step one sends
			// account and domain, step two sends only code.
			mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHostV3() + "user/resetpasswd/", 
					params, AppConfig.HTTP_TIMEOUT, true, success, error);
		} else {
			MsgHelper.createSimpleMsg((Activity)context, ralrano.core.R.string.common_network_disable, AppMsg.STYLE_ALERT).show();
		}
		
	}
	
	protected void dealNetDataStep1(JSONObject response) {
		// optInt gives 0 when "code" is absent, so a reply without a code takes the success
		// branch. Codes other than 40203, 40307 and 0 are ignored.
		int code = response.optInt("code");
		if(code == 40203) {
			Toast.makeText(this, ralrano.core.R.string.account_error, Toast.LENGTH_SHORT).show();
		}else if(code == 40307) {
			MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
			builder.setTitle(ralrano.core.R.string.dialog_general_title);
			builder.setMessage(ralrano.core.R.string.passwd_call_admin);
			// Both buttons only close the dialog; the negative button has no listener of its own.
			builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_yes, new MPSAlertInterface.PositiveClickListener() {
				@Override
				public void onPositiveClick(Dialog dialog) {
					dialog.dismiss();
				}
			});
			builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_no, null);
			builder.create().show();
		}else if(code == 0){
			JSONObject detail = response.optJSONObject("detail");
			if(detail == null) {
				// A success reply without "detail" leaves the fields and labels as the intent set
				// them.
				return;
			}
			// A missing "method" becomes 0, which matches neither label branch. A missing
			// "address" becomes an empty string and blanks the title.
			this.method = detail.optInt("method");
			this.address = detail.optString("address");
			receivedTitle.setText(address);
			if(method == 1) {
				receivedLable.setText(ralrano.core.R.string.passwd_input_mask_title1);
			} else if(method == 2) {
				receivedLable.setText(ralrano.core.R.string.passwd_input_mask_title);
			}
		}
	}

	private boolean checkInput() {
		boolean result = false;
		// The text is trimmed before the check, the same way step two trims it before sending, so
		// the validated value is the sent value.
		String mask = maskEdt.getText().toString().trim();
		if(!GeneralTools.isEmpty(mask)) {
			result = true;
		}else {
			Toast.makeText(this, ralrano.core.R.string.quick_ex_input_mask, Toast.LENGTH_SHORT).show();
		}
		return result;
	}
	
	private void postGetPasswdStep2(final Context context) {
		if(GeneralTools.isNetworkConnected()){
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			mDialog.show();
			final Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					Log.v("qtl", "set_passwd_step2:" + response);
					if (response != null) {
						int code = response.optInt("code");
						// Code 0 opens the success dialog and 40308 reports an invalid code. Any
						// other code only dismisses the wait dialog, with no message.
						if(code == 0) {
							MPSCustom1BDialog.Builder mBuilder = new MPSCustom1BDialog.Builder(context);
							View dialogView = LayoutInflater.from(context).inflate(R.layout.v4_dialog_passwd_setok, null);
							final TextView lable2 = (TextView) dialogView.findViewById(R.id.passwd_lable2);
							// The wording follows the current method, so a method replaced in step
							// one changes this text.
							if(method == 1) {
								lable2.setText(getString(ralrano.core.R.string.passwd_to_phone)+address);
							}else {
								lable2.setText(getString(ralrano.core.R.string.passwd_to_mail)+address);
							}
							mBuilder.setCustomView(dialogView);
							String back = getString(ralrano.core.R.string.passwd_back);
							SpannableStringBuilder builder = new SpannableStringBuilder();
							builder.append(back);      
							builder.setSpan(new ForegroundColorSpan(Color.parseColor("#e70834")), 0, back.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
							mBuilder.setOnPositiveClickListener(builder.toString(), new MPSAlertInterface.PositiveClickListener() {
								@Override
								public void onPositiveClick(Dialog dialog) {
									// Leaves the screen with the same slide-out transition as the
									// back icon.
									finish();
									overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,R.anim.v4_anim_right_out_3s);
								}
							});
							Dialog dialog = mBuilder.create();
							dialog.show();
						}else if(code == 40308) {
							Toast.makeText(context, ralrano.core.R.string.passwd_mask_cod_invalid, Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(context,  getString(ralrano.core.R.string.get_data_fail), Toast.LENGTH_SHORT).show();
					}
					mDialog.dismiss();
				}
			};

			final Response.ErrorListener error = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					mDialog.dismiss();
					// 请求出错
					if(error != null && error.networkResponse != null) {
						int statusCode = error.networkResponse.statusCode;
						// token过期
						if(statusCode == 401 || statusCode == 403) {
							// Unlike step one, step two has no special case for 400; every
							// non-token error gets the generic toast.
							LogicUtils.getInstance().showAlertAfterTokenExpired(FindPasswordPager.this);
							return;
						}
					} 
					Toast.makeText(context,  getString(ralrano.core.R.string.get_data_fail), Toast.LENGTH_SHORT).show();
				}
			};
			final Map<String, Object> params = new HashMap<String, Object>();
			params.put("code", maskEdt.getText().toString().trim());
			mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHostV3() + "user/resetpasswd/", 
					params, AppConfig.HTTP_TIMEOUT, true, success, error);
		} else {
			MsgHelper.createSimpleMsg((Activity)context, ralrano.core.R.string.common_network_disable, AppMsg.STYLE_ALERT).show();
		}
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// Applies the same exit transition used by the back icon and the success dialog.
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,R.anim.v4_anim_right_out_3s);
	}
	
	/**
	 * Splits the remaining time into hours, minutes and seconds but shows only the seconds part.
	 * For 3,725,000 ms this gives 1 h, 2 min and 5 s, so the button reads "5S".
	 */
	class ObtainVerifyCodeTimer extends CountDownTimer {
		private long hours;
		private long minutes;
		private long seconds;
		public ObtainVerifyCodeTimer(long millisInFuture, long countDownInterval) { 
			super(millisInFuture, countDownInterval);
		}

		/**
		 * 秒倒计时 
		 */
		@Override
		public void onTick(long millisUntilFinished) {
			hours = millisUntilFinished / (60 * 60 * 1000);
			// Each part subtracts the larger units first. For 3,725,000 ms: (3,725,000 −
			// 3,600,000) / 60,000 = 2 minutes, then (125,000 − 120,000) / 1000 = 5 seconds.
			minutes = (millisUntilFinished - hours * 60 * 60 * 1000) / (60 * 1000);
			seconds = (millisUntilFinished - hours * 60 * 60 * 1000 - minutes * 60 * 1000) / 1000;
			getMaskBtn.setText(seconds + "S");
			getMaskBtn.setBackgroundColor(Color.parseColor("#9AB0BE")); 
			getMaskBtn.setTextColor(Color.parseColor("#E8E6E7")); 
		}

		@Override
		public void onFinish() {
			// Restores the request label with a white background and red text once the timer ends.
			getMaskBtn.setText(ralrano.core.R.string.quick_ex_get_mask); 
			getMaskBtn.setBackgroundColor(Color.WHITE); 
			getMaskBtn.setTextColor(Color.parseColor("#F42A43")); 
		}
	}

	@Override
	public void update(Observable observer, Object data) {
		// Ignores null payloads and notifications from any observable other than the service's
		// countdown observable.
		if(data == null || !(observer instanceof GetPasswdCountDownService.CountDownObservable)) {
			return;
		}
		if(data instanceof Integer) {
			Integer result = (Integer) data;
			switch (result) {
			// countdown finished
			case 4:
				// Restores the request label and red text; any Integer other than 4 is ignored.
				getMaskBtn.setText(ralrano.core.R.string.quick_ex_get_mask); 
				getMaskBtn.setBackgroundColor(Color.parseColor("#80ffffff")); 
				getMaskBtn.setTextColor(Color.parseColor("#F42A43")); 
				break;

			default:
				break;
			}
		}else if(data instanceof String) {
			String strCountdown = (String) data;
			// String payloads carry the remaining milliseconds, and Long.parseLong throws
			// NumberFormatException on non-numeric text. Integer division truncates, so "59400"
			// displays as "59S".
			long millisUntilFinished = Long.parseLong(strCountdown);
			long seconds = millisUntilFinished / 1000; 
			getMaskBtn.setText(seconds + "S");
			getMaskBtn.setBackgroundColor(Color.parseColor("#80ffffff")); 
			getMaskBtn.setTextColor(Color.parseColor("#808080")); 
		}
		
	}
	
	@Override
	protected void onResume() {
		// Registers on every resume but unregisters only in onDestroy, so countdown updates keep
		// arriving while the screen is paused.
		GetPasswdCountDownService.addObserver(this);
		super.onResume();
	}
	
	
	@Override
	protected void onDestroy() {
		// Removes this activity from the service's observers so a finished screen is no longer
		// notified.
		GetPasswdCountDownService.deleteObserver(this);
		super.onDestroy();
	}
}
