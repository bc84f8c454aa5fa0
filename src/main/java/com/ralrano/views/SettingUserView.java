/*
 * A settings screen that inflates a user-profile layout, fills it from values saved in Preferences
 * and lets the user change the avatar, email, phone, password and, in one package, the real name.
 * Tapping a row opens a dialog that validates the input locally. Email and phone changes first run
 * a GET that checks whether the value is already used, and only then send a PUT. Password changes
 * are encrypted and POSTed. Every server reply updates both Preferences and the matching TextView.
 * All requests share one request helper and one cancellable wait dialog.
 */
package com.ralrano.views;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.AlertHelper;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.umeng.socialize.utils.Log;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSCustom1BDialog;
import ralrano.core.component.MPSCustom2BDialog;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.RoundedImageView;
import ralrano.core.utils.EncryptUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Compound view that acts as its own click listener, so onClick below tells the rows apart by
 * comparing the View it receives with the stored fields.
 */
public class SettingUserView extends RelativeLayout implements View.OnClickListener {

	/**
	 * Passed to AppConfig.getRequestHelper in initComponent to obtain the request helper that
	 * every request in this class uses.
	 */
	private static final String TAG = SettingMoreView.class.getSimpleName();
	
	private ImageView mTitleLeftBtn;
	private TextView mTitleCenterText;
	
	private RoundedImageView mHeadIcon;
	private TextView mHeadDefaultIcon;
	
	private RelativeLayout mHeadArea;
	private RelativeLayout mEmailArea;
	private RelativeLayout mPhoneArea;
	private RelativeLayout mNameArea;
	private RelativeLayout mPasswordArea;
	
	private TextView mEmailTv;
	private TextView mPhoneTv;
	private TextView mPasswordTv;
	private TextView mAccountTv;
	private TextView mUsernameTv;
	private TextView mCompanyTv;
	private ImageView mNameArrow;
	
	private LayoutInflater mInflater;
		
	/**
	 * Static, so it is shared across instances. The camera button sets it before launching the
	 * capture, and code outside this view reads it back through getPhotoUri.
	 */
	private static Uri mPhotoUri;

	/**
	 * Used as codes for the photo pickers: PHOTOHRAPH for the camera and PHOTOCROP for the
	 * gallery.
	 */
	public final static int PHOTOHRAPH = 0;
	public final static int PHOTOCROP = 1;
	public final static int PHOTORESULT = 2;
	
	private RelativeLayout mDepartmentLayout;
	private LinearLayout mAttrAppendLayout;
	
	public static Uri getPhotoUri()
	{
		return mPhotoUri;
	}
	/**
	 * Carries every GET, PUT and POST here. Its cancelRequest is wired to the wait dialog's
	 * cancel.
	 */
	private VolleyRequestHelper mRequestHelper;
	
	/**
	 * Optional. When it is null, the back button does nothing.
	 */
	private OnUserComponentClickListener mListener;
	private Context mContext;
	/**
	 * Shared wait dialog. Each request flow must dismiss it on every path that ends, both on
	 * success and on error.
	 */
	private MPSWaitDialog mDialog;
	/**
	 * Name read from AppConfig, used to draw the text avatar when no icon URL is saved.
	 */
	private String mShowName;
	
	public void setOnUserComponentClickListener(OnUserComponentClickListener listener)
	{
		mListener = listener;
	}
	
	/**
	 * Callback through which the host is told that the title back button was pressed.
	 */
	public interface OnUserComponentClickListener {
		public void onBackClick();
	}
	
	public SettingUserView(Context context) {
		this(context, null);
	}
	
	public SettingUserView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * The one- and two-argument constructors both chain to this one, so every way of creating the
	 * view ends in initComponent.
	 */
	public SettingUserView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initComponent(context);
	}

	/**
	 * Inflation must come first, because findViewById only finds the child views after the layout
	 * has been attached to this view.
	 */
	private void initComponent(Context context)
	{
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.v4_setting_user, this, true);
		mContext = context;
		mShowName = AppConfig.getShowName();
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// Cancelable wait dialog. When the user cancels it, the helper's cancelRequest is called,
		// so the matching success and error callbacks should not update the screen.
		mDialog = new MPSWaitDialog(mContext, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel()
			{
				mRequestHelper.cancelRequest();
			}
		});
		
		mTitleLeftBtn = (ImageView) findViewById(R.id.setting_user_title_leftbtn);
		mNameArrow=(ImageView)findViewById(R.id.setting_name_arrow);
		mTitleCenterText = (TextView) findViewById(R.id.setting_user_title_centertext);
		mHeadIcon = (RoundedImageView) findViewById(R.id.setting_head);
		mHeadDefaultIcon = (TextView) findViewById(R.id.setting_head_default);
		mHeadArea = (RelativeLayout) findViewById(R.id.setting_head_layout);
		mEmailArea = (RelativeLayout) findViewById(R.id.setting_email_layout);
		mPhoneArea = (RelativeLayout) findViewById(R.id.setting_mobile_layout);
		mNameArea=(RelativeLayout)findViewById(R.id.setting_realname_rl);
		mPasswordArea = (RelativeLayout) findViewById(R.id.setting_password_layout);
		
		mEmailTv = (TextView) findViewById(R.id.setting_email);
		mPhoneTv = (TextView) findViewById(R.id.setting_mobile);
		mPasswordTv = (TextView) findViewById(R.id.setting_password);
		mAccountTv = (TextView) findViewById(R.id.setting_account);
		mUsernameTv = (TextView) findViewById(R.id.setting_realname);
		mCompanyTv = (TextView) findViewById(R.id.setting_department);
		
		mDepartmentLayout = (RelativeLayout) findViewById(R.id.setting_department_layout);
		mAttrAppendLayout = (LinearLayout) findViewById(R.id.user_attr_append_layout);
		
		// The name row gets a listener only inside the package check below. In other packages,
		// tapping it never reaches onClick.
		mTitleLeftBtn.setOnClickListener(this);
		mHeadArea.setOnClickListener(this);
		mEmailArea.setOnClickListener(this);
		mPhoneArea.setOnClickListener(this);
		mPasswordArea.setOnClickListener(this);
		if(AppConfig.getPackage().equals(AppConfig.MIDH_PACKAGE)){//只有该包允许修改姓名
			mNameArrow.setVisibility(View.VISIBLE);
			mNameArea.setOnClickListener(this);//real_name修改监听
		}
		
		mTitleCenterText.setText(ralrano.core.R.string.setting_user_info);
		
		// Each saved value defaults to the empty string. On a fresh install the rows stay blank,
		// and the avatar falls back to the text header.
		String headUrl = Preferences.getString("icon","");
		setUserHeader(headUrl);
		
		String email = Preferences.getString("email","");
		mEmailTv.setText(email);
		
		String mobile = Preferences.getString("phone","");
		mPhoneTv.setText(mobile);
		
		// The password is shown as one asterisk per character, so "abc1" becomes "****" and an
		// empty password shows nothing.
		String password = Preferences.getString("password","");
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < password.length(); i++) {
			builder.append("*");
		}
		mPasswordTv.setText(builder.toString());
		
		String account = Preferences.getString("account_name","");
		Log.v("tbp","--------------account:"+account);
		
		mAccountTv.setText(account);
		
		String realName = Preferences.getString("real_name","");
		mUsernameTv.setText(realName);
		
		String companyName = Preferences.getString("company_name","");
		mCompanyTv.setText(companyName);
		
	}

	/**
	 * Shows the organisation name and saves it under "user_org_name". initComponent reads the
	 * separate key "company_name" instead, so this value is not what loads on the next start.
	 */
	public void setUserOrganization(String orgName)
	{
		mCompanyTv.setText(orgName);
		Preferences.putString("user_org_name",orgName);
	}
	
	/**
	 * Appends one row per attribute to mAttrAppendLayout. Existing rows are never removed, so
	 * calling this twice shows duplicates. Any exception is caught and printed, and rows not yet
	 * added are then skipped.
	 */
	public void setUserAppendAttributes(JSONArray jsonArr)
	{
		try {
			if(jsonArr != null && jsonArr.length() > 0)
			{
				// The fixed department row gets a divider only when at least one extra row follows
				// it.
				mDepartmentLayout.setBackgroundResource(R.drawable.ic_v4_setting_item_line);
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject jsonObj = jsonArr.optJSONObject(i);
					// Labels longer than 8 characters are cut. For example, "Department Name" (15
					// chars) becomes "Departme...".
					String attribute = jsonObj.optString("attribute");
					if(attribute.length() > 8)
					{
						attribute = attribute.substring(0, 8) + "...";
					}
					
					
					JSONArray contents = jsonObj.optJSONArray("content");
					// The gender attribute is skipped. The comparison uses the label after
					// truncation, so a gender string longer than 8 characters would no longer
					// match.
					String gender = mContext.getString(ralrano.core.R.string.setting_user_gender);
					if(!gender.equals(attribute))
					{
						View view = mInflater.inflate(R.layout.v4_setting_user_append_item, null);
						TextView nameTv = (TextView) view.findViewById(R.id.setting_append_name);
						TextView contentTv = (TextView) view.findViewById(R.id.setting_append_content);
						nameTv.setText(attribute);
						
						StringBuilder builder = new StringBuilder("");
						// An array content is joined with "+" and the trailing "+" is removed. For
						// example, ["A","B"] gives "A+", then "A+B". An empty array gives an empty
						// string. A non-string element fails the cast and ends the loop through
						// the catch below.
						if (contents != null){//custom attributes, it's has content json array
							for (int j = 0; j < contents.length(); j++) {
								String content = (String)contents.opt(j);
								builder.append(content + "+");
							}
							if(builder.length() > 0) {
								builder.deleteCharAt(builder.length() - 1);
							}
							contentTv.setText(builder.toString());
						}else{
							//supply default attributes
							nameTv.setText(attribute);//name tv
							//content tv
							if ((!TextUtils.isEmpty(jsonObj.optString("content"))&&(!jsonObj.optString("content").equals("null")))){
								contentTv.setText(jsonObj.optString("content"));
							}
						}
						
						
						// The divider decision uses the index in the full array. If the last entry
						// is the skipped gender one, the row before it still gets a divider.
						if(i != jsonArr.length() - 1)
						{
							view.setBackgroundResource(R.drawable.ic_v4_setting_item_line);
						}
						mAttrAppendLayout.addView(view);
					}
					
					
				}
			}
		} catch (Exception e) {
			// A failure here only prints the stack trace. Rows added before the failure stay on
			// screen.
			e.printStackTrace();
		}
	}
	
	/**
	 * Rows are told apart by reference. mNameArea matches only when the package check gave it this
	 * listener.
	 */
	@Override
	public void onClick(View v)
	{
		if(v == mTitleLeftBtn)
		{
			if(mListener != null)
			{
				mListener.onBackClick();
			}
		}else if(v == mHeadArea)
		{
			showChangeHeadDialog();
		}else if(v == mEmailArea)
		{
			showChangeEmailDialog();
		}else if(v == mPhoneArea)
		{
			showChangePhoneDialog();
		}else if(v == mPasswordArea)
		{
			showChangePasswordDialog();
		}else if(v==mNameArea){
			showChangeNameDialog();
			
		}
	}
	
	/**
	 * A non-empty URL shows the rounded image loaded over HTTP, using the default icon as
	 * placeholder and error image. An empty URL hides it and shows the text header built from
	 * mShowName.
	 */
	public void setUserHeader(String headUrl)
	{
		if(!GeneralTools.isEmpty(headUrl)) 
		{
			mHeadIcon.setVisibility(View.VISIBLE);
			mHeadDefaultIcon.setVisibility(View.GONE);
			MPSImageLoader.showHttpImage(headUrl, mHeadIcon, R.drawable.user_default_icon, R.drawable.user_default_icon, R.drawable.user_default_icon);
		}else
		{
			mHeadIcon.setVisibility(View.GONE);
			mHeadDefaultIcon.setVisibility(View.VISIBLE);
			GeneralTools.showDefaultHeader(mHeadDefaultIcon, mShowName, true);
		}
	}
	
	//显示修改头像的对话框
	private void showChangeHeadDialog()
	{
		// The picker dialog's only button closes it. The two buttons in the custom view dismiss
		// the dialog before handing off to GeneralTools.
		View headView = LayoutInflater.from(mContext).inflate(R.layout.v4_change_head_dialog, null);
		TextView galleryBtn = (TextView) headView.findViewById(R.id.from_gallery_btn);
		TextView cameraBtn = (TextView) headView.findViewById(R.id.from_camare_btn);
		
		MPSCustom1BDialog.Builder builder = new MPSCustom1BDialog.Builder(mContext);
		builder.setTitle(ralrano.core.R.string.setting_user_selecte_head_photo);
		builder.setCustomView(headView);
		builder.setOnPositiveClickListener(ralrano.core.R.string.alert_no1, null);
		final MPSCustom1BDialog dialog = builder.create();
		dialog.show();
		
		// Gallery picks are sent off with PHOTOCROP. No file URI is prepared for them.
		galleryBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				GeneralTools.getPicFromGallery(mContext, PHOTOCROP);
			}
		});
		
		cameraBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				// The file name is a 14-digit timestamp to the second, stored in the external
				// storage root. Two captures in the same second get the same name.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
				String photoName = "/" + dateFormat.format(System.currentTimeMillis()) + ".jpg";
				File file = new File(Environment.getExternalStorageDirectory(), photoName);
				// This must be set before the camera launches, because it is the only record of
				// where the image will be written.
				mPhotoUri = Uri.fromFile(file);
				GeneralTools.getPicFromCamera(mContext, mPhotoUri, PHOTOHRAPH);
			}
		});
	}
	
	//显示修改邮箱的对话框
	private void showChangeEmailDialog()
	{
		// The field starts with the saved email so the user can edit it. Input is trimmed before
		// it is validated.
		View emailView = LayoutInflater.from(mContext).inflate(R.layout.v4_change_email_dialog, null);
		final EditText emailEdit = (EditText) emailView.findViewById(R.id.change_user_name);
		
		String email = Preferences.getString("email", "");
		emailEdit.setText(email);
		
		MPSCustom2BDialog.Builder builder = new MPSCustom2BDialog.Builder(mContext);
		builder.setTitle(ralrano.core.R.string.edit_user_modify_email);
		builder.setCustomView(emailView);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dialog)
			{
				String emailValue = emailEdit.getText().toString().trim();
				// An empty or badly formatted email shows a toast and leaves the dialog open. Only
				// valid input closes the dialog and starts the check request.
				if(GeneralTools.isEmpty(emailValue))
				{
					GeneralTools.showToast(mContext, ralrano.core.R.string.change_email_empty);
				}else if(!GeneralTools.isEmailFormat(emailValue))
				{
					GeneralTools.showToast(mContext, ralrano.core.R.string.edit_user_email_invalid);
				}else
				{
					dialog.dismiss();
					checkEmailIsExisted(emailValue);
				}
			}
		});
		
		builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, new MPSAlertInterface.NegativeClickListener() {
			@Override
			public void onNegativeClick(Dialog dialog)
			{
				dialog.dismiss();
			}
		});
		
		builder.create().show();
	}
	
	/**
	 * Step one of the email change. The wait dialog stays up through both requests and is
	 * dismissed only when the chain ends.
	 */
	private void checkEmailIsExisted(final String newEmail)
	{
		mDialog.show();
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if(response != null)
				{
					// optInt returns 0 when "count" is missing, so a reply without it counts as
					// free and moves on to the PUT.
					int count = response.optInt("count");
					if(count == 0) {
						doChangeEmailRequest(newEmail);
					}else
					{
						mDialog.dismiss();
						showAlertDialog(mContext, ralrano.core.R.string.edit_user_email_exist);
					}
				}else {
					mDialog.dismiss();
					showAlertDialog(mContext, ralrano.core.R.string.change_email_failed);
				}
			}
		};
		
		// A 401 or 403 shows the token-expired alert in place of the generic failure. Errors with
		// no networkResponse, such as timeouts, fall through to the failure alert.
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if(error != null && error.networkResponse != null)
				{
					int statusCode = error.networkResponse.statusCode;
					if(statusCode == 401 || statusCode == 403)
					{
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
						return;
					}
				}
				showAlertDialog(mContext, ralrano.core.R.string.change_email_failed);
			}
		};
		
		// The email is URL-encoded before it is added to the query string.
		mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "user/userex/check/?email=" + Uri.encode(newEmail), 
				AppConfig.HTTP_TIMEOUT, true, success, error);
	}
	
	/**
	 * Step two. It does not show the wait dialog itself because checkEmailIsExisted left it
	 * showing.
	 */
	private void doChangeEmailRequest(String newEmail)
	{
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("email", newEmail);
		
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// A null response only closes the wait dialog, with no alert.
				mDialog.dismiss();
				if(response != null)	{
					// The server's echoed value is stored and shown, not the typed one. If "email"
					// is missing, optString yields "" and that empty string is saved.
					String email = response.optString("email");
					Preferences.putString("email", email);
					mEmailTv.setText(email);
					showAlertDialog(mContext, ralrano.core.R.string.change_email_success);
				}
			}
		};
		
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if(error != null && error.networkResponse != null)
				{
					int statusCode = error.networkResponse.statusCode;
					if(statusCode == 401 || statusCode == 403)
					{
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
						return;
					}
				}
				showAlertDialog(mContext, ralrano.core.R.string.change_email_failed);
			}
		};
		
		// The account is found by the saved "ue_id". When that is empty, the path ends in
		// "flat//".
		String changeEmailUrl = AppConfig.getHost() + "user/account/flat/" + Preferences.getString("ue_id", "") + "/";
		mRequestHelper.getJSONObject4Put(changeEmailUrl, params, 
				AppConfig.HTTP_TIMEOUT, true, success, error);
	}

	
	//显示修改手机的对话框
	private void showChangePhoneDialog()
	{
		// Mirrors the email dialog, but validation uses isMobileNO.
		View phoneView = LayoutInflater.from(mContext).inflate(R.layout.v4_change_phone_dialog, null);
		final EditText phoneEdit = (EditText) phoneView.findViewById(R.id.change_user_name);
		
		String phone = Preferences.getString("phone", "");
		phoneEdit.setText(phone);
		
		MPSCustom2BDialog.Builder builder = new MPSCustom2BDialog.Builder(mContext);
		builder.setTitle(ralrano.core.R.string.edit_user_modify_phone);
		builder.setCustomView(phoneView);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dialog)
			{
				// Empty or invalid numbers show a toast and keep the dialog open.
				String phoneValue = phoneEdit.getText().toString().trim();
				if(GeneralTools.isEmpty(phoneValue))
				{
					GeneralTools.showToast(mContext, ralrano.core.R.string.change_phone_empty);
				}else if(!isMobileNO(phoneValue))
				{
					GeneralTools.showToast(mContext, ralrano.core.R.string.setting_user_input_correct_phone);
				}else
				{
					dialog.dismiss();
					checkPhoneIsExisted(phoneValue);
				}
			}
		});
		
		builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, new MPSAlertInterface.NegativeClickListener() {
			@Override
			public void onNegativeClick(Dialog dialog)
			{
				dialog.dismiss();
			}
		});
		
		builder.create().show();
	}

	/*
	 *显示修改用户名对话框
	 */
	private void showChangeNameDialog() {
		// Only reachable when the package check in initComponent attached the name row listener.
		View nameView = LayoutInflater.from(mContext).inflate(R.layout.v4_change_name_dialog, null);
		final EditText nameEdit = (EditText) nameView.findViewById(R.id.change_user_name);
		
		String name = Preferences.getString("real_name", "");
		nameEdit.setText(name);
		
		MPSCustom2BDialog.Builder builder = new MPSCustom2BDialog.Builder(mContext);
		builder.setTitle(ralrano.core.R.string.edit_user_modify_username);
		builder.setCustomView(nameView);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dialog)
			{
				// Checks run in order: empty, then length over 10 as measured by
				// GKUtils.getStringLength, then emoji. The first failure shows its message and
				// keeps the dialog open.
				String nameValue = nameEdit.getText().toString().trim();
				if(GeneralTools.isEmpty(nameValue))
				{
					GeneralTools.showToast(mContext, ralrano.core.R.string.change_name_empty);
				} 
				/*姓名长度限定为10个字符*/
				else if (GKUtils.getStringLength(nameValue)>10 ){
					AlertHelper.show1BAlert(mContext, "您输入的字数已超过限制!\n请输入10个以内的字符\n(中文等于两个字符,英文等于一个字符)", null, Integer.valueOf(ralrano.core.R.string.dialog_btn_confirm),"");
				}
				else if(GKUtils.containsEmoji(nameValue))
				{
					AlertHelper.show1BAlert(mContext, "姓名含非法字符或表情(emoji)，请重新输入标准字符或表情", null, Integer.valueOf(ralrano.core.R.string.dialog_btn_confirm),"");
				}
				else
				{
					dialog.dismiss();
					doChangeRealName(nameValue);
				}
			}
		});
		
		builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, new MPSAlertInterface.NegativeClickListener() {
			@Override
			public void onNegativeClick(Dialog dialog)
			{
				dialog.dismiss();
			}
		});
		
		builder.create().show();
	}
	
	/**
	 * Judge is a valid phone number
	 * @param mobiles
	 * @return true if the number matches a mobile number pattern
	 */
	private boolean isMobileNO(String mobiles)
	{
		// Accepts exactly 11 digits: a prefix from 13x, 14x, 17x, 18x or 19x with any third digit,
		// or 15 followed by any digit except 4, then 8 more digits. For example, "13812345678"
		// matches and "15412345678" does not. The comma inside [^4,\D] only adds ',' to the
		// excluded set.
		Pattern p = Pattern.compile("^((13[0-9])|(14[0-9])|(15[^4,\\D])|(17[0-9])|(18[0-9])|(19[0-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}
	
	/**
	 * Same two-step flow as the email check, with the wait dialog left open when count is 0.
	 */
	private void checkPhoneIsExisted(final String newPhone)
	{
		mDialog.show();
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if(response != null)
				{
					int count = response.optInt("count");
					if(count == 0) {
						doChangePhoneRequest(newPhone);
					}else
					{
						mDialog.dismiss();
						showAlertDialog(mContext, ralrano.core.R.string.edit_user_phone_exist);
					}
				}else {
					mDialog.dismiss();
					showAlertDialog(mContext, ralrano.core.R.string.change_phone_failed);
				}
			}
		};
		
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if(error != null && error.networkResponse != null)
				{
					int statusCode = error.networkResponse.statusCode;
					if(statusCode == 401 || statusCode == 403)
					{
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
						return;
					}
				}
				showAlertDialog(mContext, ralrano.core.R.string.change_phone_failed);
			}
		};
		
		// The phone number goes into the query unencoded. isMobileNO has already limited it to
		// digits.
		mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "user/userex/check/?phone=" + newPhone, AppConfig.HTTP_TIMEOUT, true, success, error);
	}
	
	/**
	 * Step two of the phone change. It relies on the wait dialog that checkPhoneIsExisted is still
	 * showing.
	 */
	private void doChangePhoneRequest(String newPhone)
	{
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phone", newPhone);
		
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				if(response != null)	{
					// Stores and shows the phone number returned by the server. A missing field
					// yields "".
					String phone = response.optString("phone");
					Preferences.putString("phone", phone);
					mPhoneTv.setText(phone);
					showAlertDialog(mContext, ralrano.core.R.string.change_phone_success);
				}
			}
		};
		
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if(error != null && error.networkResponse != null)
				{
					int statusCode = error.networkResponse.statusCode;
					if(statusCode == 401 || statusCode == 403)
					{
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
						return;
					}
				}
				showAlertDialog(mContext, ralrano.core.R.string.change_phone_failed);
			}
		};
		
		String changePhoneUrl = AppConfig.getHost() + "user/account/flat/" + Preferences.getString("ue_id", "") + "/";
		mRequestHelper.getJSONObject4Put(changePhoneUrl, params, AppConfig.HTTP_TIMEOUT, true, success, error);
	}
	
	/*修改姓名*/
	
	private void doChangeRealName(String real_name)
	{
		// Sends one PUT with "real_name" to the same account URL used for email and phone. There
		// is no existence check first.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("real_name", real_name);
		
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// Unlike the email and phone success handlers, a null response here shows the
				// failure alert.
				mDialog.dismiss();
				if(response != null)	{
					
					GeneralTools.dazhi("修改姓名后的返回--->" + response.toString());
					String real_name = response.optString("real_name");
					Preferences.putString("real_name", real_name);
					mUsernameTv.setText(real_name);
					showAlertDialog(mContext, ralrano.core.R.string.change_name_success);
				}else{
					showAlertDialog(mContext, ralrano.core.R.string.change_name_failed);

				}
			}
		};
		
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if(error != null && error.networkResponse != null)
				{
					int statusCode = error.networkResponse.statusCode;
					if(statusCode == 401 || statusCode == 403)
					{
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
						return;
					}
				}
				showAlertDialog(mContext, ralrano.core.R.string.change_name_failed);
			}
		};
		
		String changeRealNameUrl = AppConfig.getHost() + "user/account/flat/" + Preferences.getString("ue_id", "") + "/";
		mRequestHelper.getJSONObject4Put(changeRealNameUrl, params, 
				AppConfig.HTTP_TIMEOUT, true, success, error);
		}
	//显示更改密码对话框
	private void showChangePasswordDialog()
	{
		// No current value is pre-filled. All three fields start empty.
		View changePasswordView = LayoutInflater.from(mContext).inflate(R.layout.v4_change_password_dialog, null);
		final EditText oldPsd = (EditText) changePasswordView.findViewById(R.id.old_pwd);
		final EditText newPsd = (EditText) changePasswordView.findViewById(R.id.new_pwd);
		final EditText rePsd = (EditText) changePasswordView.findViewById(R.id.re_pwd);
		
		MPSCustom2BDialog.Builder builder = new MPSCustom2BDialog.Builder(mContext);
		builder.setTitle(ralrano.core.R.string.edit_user_modify_password);
		builder.setCustomView(changePasswordView);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dialog)
			{
				// All three values are trimmed, so leading and trailing spaces never reach the
				// server or Preferences.
				String oldPsdValue = oldPsd.getText().toString().trim();
				String newPsdValue = newPsd.getText().toString().trim();
				String rePsdValue = rePsd.getText().toString().trim();
				// Empty fields are reported before a mismatch. The old password is not compared
				// with the saved one here, so the server decides whether it is correct.
				if(GeneralTools.isAnyEmpty(oldPsdValue, newPsdValue, rePsdValue))
				{
					GeneralTools.showToast(mContext, ralrano.core.R.string.change_password_empty);
				}else if(!newPsdValue.equals(rePsdValue))
				{
					GeneralTools.showToast(mContext, ralrano.core.R.string.change_password_not_equal);
				}else
				{
					dialog.dismiss();
					doChangePasswordRequest(oldPsdValue, newPsdValue);
				}
			}
		});
		
		builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, new MPSAlertInterface.NegativeClickListener() {
			@Override
			public void onNegativeClick(Dialog dialog)
			{
				dialog.dismiss();
			}
		});
		
		builder.create().show();
	}
	
	/**
	 * newPsd is final because the success callback saves it after the server confirms the change.
	 */
	private void doChangePasswordRequest(String oldPsd, final String newPsd)
	{
		// Shown here because, unlike email and phone, no check request runs first.
		mDialog.show();
		
		// The encryption key is the saved account name followed by a fixed suffix, so it depends
		// on "account_name" being present in Preferences.
		String keyStr = Preferences.getString("account_name","") + "KEY_SUFFIX_PLACEHOLDER";
		
		Map<String, Object> params = new HashMap<String, Object>();
		// Both the old and the new password are sent only as EncryptUtil.buildECBString output
		// under that key.
		params.put("old", EncryptUtil.buildECBString(keyStr, oldPsd));
		params.put("new", EncryptUtil.buildECBString(keyStr, newPsd));
		
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				if(response != null)	{
					String detail = response.optString("detail");
					// Only a "detail" that is exactly "Success" counts. Any other text, or a
					// missing field, shows the failure alert.
					if("Success".equals(detail))
					{
						// The saved password is updated only after success, then the mask is
						// rebuilt with one asterisk per character of the new value.
						Preferences.putString("password", newPsd);
						
						StringBuilder builder = new StringBuilder();
						for (int i = 0; i < newPsd.length(); i++) {
							builder.append("*");
						}
						mPasswordTv.setText(builder.toString());
						showAlertDialog(mContext, ralrano.core.R.string.change_password_success);
					}else
					{
						showAlertDialog(mContext, ralrano.core.R.string.change_password_failed);
					}
				}
			}
		};
		
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if(error != null && error.networkResponse != null)
				{
					int statusCode = error.networkResponse.statusCode;
					if(statusCode == 401 || statusCode == 403)
					{
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
						return;
					}
				}
				showAlertDialog(mContext, ralrano.core.R.string.change_password_failed);
			}
		};
				
		// Posted as a JSON body through the helper's JSON-parameter POST, unlike the form-style
		// PUT calls above.
		mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHost() + "user/new-password/", 
										params, AppConfig.HTTP_TIMEOUT, true, success, error);
	}
	
	/**
	 * 显示提示对话框
	 * @param mContext
	 * @param msgResId
	 */
	private void showAlertDialog(Context mContext, int msgResId)
	{
		// The parameter shadows the field of the same name. Every caller passes the field, so the
		// alert always uses the view's own context.
		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(mContext);
		builder.setTitle(ralrano.core.R.string.dialog_general_title);
		builder.setMessage(msgResId);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dialog)
			{
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
