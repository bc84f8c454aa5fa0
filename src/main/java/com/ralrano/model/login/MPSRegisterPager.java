/*
 * Registration screen that collects a name, phone number and company, checks them locally and
 * posts a registration request. Typing in each field goes through an EditWatcher, which shows or
 * hides that field's reset icon and posts INIT_REGISET_BTN to the handler. The handler then
 * recolors the submit button from the three watchers' flags. Pressing submit checks the network,
 * reads and trims the fields and validates name and phone. doRegister then shows a wait dialog,
 * sends the JSON request through the VolleyRequestHelper and handles the reply in two listeners,
 * and cancelling the dialog cancels the pending request.
 */
package com.ralrano.model.login;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.controller.AppHttpUrls;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.appmsg.AppMsg;
import ralrano.core.appmsg.MsgHelper;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.Trace;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class MPSRegisterPager extends BaseActivity implements View.OnClickListener {

	/**
	 * Obtained under TAG in initViews; the wait dialog's cancel callback calls cancelRequest on
	 * this same helper.
	 */
	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mDialog;
	public static final String TAG = MPSRegisterPager.class.getSimpleName();
	private EditText mUserEt;
	private EditText mPhoneEt;
	private EditText mCompanyEt;
	private ImageView mUserReset;
	private ImageView mPhoneReset;
	private ImageView mCompanyReset;
	private EditWatcher mUserWatcher;
	private EditWatcher mPhoneWatcher;
	private EditWatcher mComanyWatcher;
	private ImageView mIconUser;
	private ImageView mIconPhone;
	private ImageView mIconBack;
	private Button mSubmitBtn;
	private RelativeLayout mBack;
	/**
	 * The only message code the handler acts on; each EditWatcher sends it after every edit of its
	 * field.
	 */
	public static final int INIT_REGISET_BTN = 0;
	private View mBackground;
	/**
	 * Trimmed values captured on submit; doRegister and its response listener read them, so the
	 * success and duplicate messages show the phone exactly as it was sent.
	 */
	private String mUsername;
	private String mCompany;
	private String mPhone;
	private View mTitleBar;
	
	/**
	 * Created as an activity field, so it is bound to the main looper and every button update runs
	 * on the UI thread.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case INIT_REGISET_BTN:
				// Enabled only when all three fields hold text; for example, with name and phone
				// filled but company empty the button keeps its dimmed color.
				if (mUserWatcher.EditIfNull() && mPhoneWatcher.EditIfNull() && mComanyWatcher.EditIfNull()) {
					mSubmitBtn.setBackgroundColor(Color.parseColor("#e70834"));
					mSubmitBtn.setClickable(true);
				} else {
					// In this branch only the color changes, and only while the button is
					// currently clickable.
					if (mSubmitBtn.isClickable()) {
						mSubmitBtn.setBackgroundColor(Color.parseColor("#b0e70834"));
					}
				}
				break;

			default:
				break;
			}

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so the inflated layout picks up its attributes.
		this.setTheme(AppConfig.getConfig().getLoginThemeResId());
		setContentView(R.layout.register_activity);
		initViews();
	}
	
	private void initViews() {
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});
		
		mBackground = findViewById(R.id.register_bg);
		mTitleBar = findViewById(R.id.title_bar);
		mUserEt = (EditText) findViewById(R.id.et_register_user);
		mPhoneEt = (EditText) findViewById(R.id.et_register_phone);
		mCompanyEt = (EditText) findViewById(R.id.et_register_company);
		mUserReset = (ImageView) findViewById(R.id.ic_register_reset);
		mPhoneReset = (ImageView) findViewById(R.id.ic_phone_reset);
		mCompanyReset = (ImageView) findViewById(R.id.ic_company_reset);
		mIconUser = (ImageView) findViewById(R.id.ic_register_user);
		mIconPhone = (ImageView) findViewById(R.id.ic_register_phone);
		mIconBack = (ImageView) findViewById(R.id.back_iv);
		mSubmitBtn = (Button) findViewById(R.id.register_submit);
		// Starts dimmed; the handler gives it the full color once every field has text.
		mSubmitBtn.setClickable(false);
		mSubmitBtn.setBackgroundColor(Color.parseColor("#b0e70834"));
		mBack = (RelativeLayout) findViewById(R.id.back_rl);
		mUserWatcher = new EditWatcher(mUserReset);
		mPhoneWatcher = new EditWatcher(mPhoneReset);
		mComanyWatcher = new EditWatcher(mCompanyReset);
		
		mUserReset.setOnClickListener(this);
		mPhoneReset.setOnClickListener(this);
		mCompanyReset.setOnClickListener(this);
		mSubmitBtn.setOnClickListener(this);
		mBack.setOnClickListener(this);
		
		// Runs last because it overrides the default colors and icons set above.
		configRegisterView();
	}
	
	private void configRegisterView() {
		String pkg = AppConfig.getPackage();
		// The two branded packages get their own background, button color and icons. Only the
		// default branch attaches the watchers, so under those packages typing neither toggles the
		// reset icons nor recolors the button.
		if (AppConfig.WIWJ_PACKAGE.equals(pkg)) {
			mTitleBar.setBackgroundColor(Color.parseColor("#00000000"));
			mBackground.setBackgroundResource(R.drawable.ic_v4_login_bg);
			mSubmitBtn.setBackgroundColor(Color.parseColor("#0265C0"));
		} else if (AppConfig.CKO_PACKAGE.equals(pkg)) {
			mTitleBar.setBackgroundColor(Color.parseColor("#00000000"));
			mBackground.setBackgroundResource(R.drawable.ic_v4_login_bg);
			mSubmitBtn.setText(ralrano.core.R.string.cko_register_submit_txt);
			mSubmitBtn.setBackgroundColor(Color.parseColor("#E12E0B"));
			mIconUser.setImageResource(R.drawable.ic_v4_cko_user_phone);
			mIconPhone.setImageResource(R.drawable.ic_v4_cko_register_phone);
			mIconBack.setImageResource(R.drawable.cko_register_back);
		} else {
			mUserEt.addTextChangedListener(mUserWatcher);
			mPhoneEt.addTextChangedListener(mPhoneWatcher);
			mCompanyEt.addTextChangedListener(mComanyWatcher);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mUserReset) {
			mUserEt.setText("");
		} else if (v == mPhoneReset) {
			mPhoneEt.setText("");
		} else if (v == mCompanyReset) {
			mCompanyEt.setText("");
		} else if (v == mSubmitBtn) {
			
			// The network is checked first, so with no connection nothing is validated or sent.
			if (!GeneralTools.isNetworkConnected()) {
				MsgHelper.createSimpleMsg(MPSRegisterPager.this,
						ralrano.core.R.string.common_network_disable, AppMsg.STYLE_ALERT).show();
				return;
			}
			
			mUsername = mUserEt.getText().toString().trim();
			mCompany = mCompanyEt.getText().toString().trim();
			mPhone = mPhoneEt.getText().toString().trim();
			// Checks run in order and stop at the first failure; the company value is read but
			// never required.
			if (TextUtils.isEmpty(mUsername)) {
				MsgHelper.createSimpleMsg(MPSRegisterPager.this,
						ralrano.core.R.string.register_name_cannt_null, AppMsg.STYLE_INFO).show();
			} else if (TextUtils.isEmpty(mPhone)) {
				MsgHelper.createSimpleMsg(MPSRegisterPager.this,
						ralrano.core.R.string.register_phone_cannt_null, AppMsg.STYLE_INFO).show();
			} else if (!isMobileNO(mPhone)) {
				MsgHelper.createSimpleMsg(MPSRegisterPager.this,
						ralrano.core.R.string.register_phone_wrong, AppMsg.STYLE_INFO).show();
			} else {
				doRegister();
			}
		} else if (v == mBack) {
			finish();
		}

	}
	
	/**
	 * The phone is sent as username and the name as FullName; attributes holds one object with a
	 * fixed id and the app name as its text.
	 */
	private void doRegister() {
		mDialog.show();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("platform", "mlp");
		params.put("domain", AppConfig.getDomain());
		params.put("FullName", mUsername);
		params.put("username", mPhone);
		JSONArray array = new JSONArray();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", 624);
			jsonObject.put("text", getString(com.zf.myzxing.R.string.app_name));
			array.put(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("attributes", array);
		Trace.i("mzw", "register params === " + params);
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				Trace.i("mzw", "register submit data === " + response);
				// A null response only dismisses the dialog, with no message shown.
				if (response != null) {
					int code = response.optInt("code");
					// Only code 0 closes the screen; a duplicate phone or any other code leaves
					// the form open so the user can edit and resubmit.
					if (code == 0) {
						GeneralTools.showToast(MPSRegisterPager.this, String
								.format(getResources().getString(ralrano.core.R.string.register_success), mPhone));
						finish();
					} else if (40206 == code) { // 手机号已注册
						Toast.makeText(MPSRegisterPager.this, String.format(getResources()
								.getString(ralrano.core.R.string.register_phone_has_exist), mPhone), Toast.LENGTH_SHORT)
								.show();
					} else { // 其他错误提示操作失败
						MsgHelper.createSimpleMsg(MPSRegisterPager.this,
								ralrano.core.R.string.register_failed, AppMsg.STYLE_INFO).show();
					}
				}

			}

		};
		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				// Only HTTP 401 or 403 leads to a visible reaction; timeouts and other failures
				// without a network response just close the dialog.
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) { // 401/403 时提示 token 过期
						LogicUtils.getInstance().showAlertAfterTokenExpired(MPSRegisterPager.this);
					}
				}

			}
		};
		// String.replace swaps every occurrence of "v1" in the URL for "custom", not just the
		// first one.
		String url = AppHttpUrls.URL_REGISTER_SUBMIT.replace("v1", "custom");
		mRequestHelper.getJSONObject4PostWithJsonParam(url, params,
				AppConfig.HTTP_TIMEOUT, true, success, error);

	}

	/**
	 * 验证手机格式
	 */
	private boolean isMobileNO(String mobiles) {
		// Accepts exactly 11 digits whose first two are 13, 14, 15, 17, 18 or 19. For example,
		// "13812345678" passes, while "16012345678" and the 10-digit "1381234567" fail.
		Pattern p = Pattern.compile("^((13[0-9])|(14[0-9])|(15[0-9])|(17[0-9])|(18[0-9])|(19[0-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		Trace.e("mzw", "phone if true -- " + m.matches());
		// matches() requires the whole string to fit the pattern, so any surrounding space would
		// fail; onClick trims the text before calling this.
		return m.matches();
	}

	/**
	 * One instance per field, and each keeps its own reset icon and flag; the handler reads the
	 * three flags together.
	 */
	class EditWatcher implements TextWatcher {

		/**
		 * True while the watched field holds at least one character.
		 */
		private boolean mEditIfNull = false;
		private ImageView mResetIcon;

		public EditWatcher(ImageView resetIcon) {
			mResetIcon = resetIcon;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Runs on every change, including clearing via a reset icon's setText(""), so the icon
			// hides and the button is rechecked.
			if (s != null) {
				if (s.length() > 0) {
					mEditIfNull = true;
					mResetIcon.setVisibility(View.VISIBLE);
				} else {
					mEditIfNull = false;
					mResetIcon.setVisibility(View.GONE);
				}
				// Posted rather than handled inline, so the button update runs after this callback
				// returns.
				handler.sendEmptyMessage(INIT_REGISET_BTN);
			}
		}

		public boolean EditIfNull() {
			return mEditIfNull;
		}
	}

}
