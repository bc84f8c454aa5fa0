/*
 * A two-step publish flow: the admin fills in the title, recipients, category, optional start time
 * and deadline, and confirm first posts the page to the material endpoint, then posts a
 * quick-publish notification task that carries the returned material id. In resend mode the
 * material step is skipped and the id from the arguments is used directly. The wait dialog opens
 * on confirm and is closed by whichever callback ends the chain, either a failure alert or the
 * publish response. The hosting activity must be a SuperCreateHtmlPager, and recipients and
 * category reach this fragment through setSendToMembers and setTypeValue.
 */
package com.ralrano.model.admin.create;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.model.admin.history.MPSSuperHistoryFragment;
import com.ralrano.modules.SuperMemberEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSCustom2BDialog;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.UISwitchButton;
import ralrano.core.component.datepicker.CalendarPickerView;
import ralrano.core.datetimepicker.SlideDateTimeListener;
import ralrano.core.datetimepicker.SlideDateTimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuperCreateHtmlFragment2 extends Fragment implements View.OnClickListener
{
	/**
	 * Used as the log tag and as the tag for the request helper, so onDestroy can cancel every
	 * request this fragment started.
	 */
	public static final String TAG = SuperCreateHtmlFragment2.class.getSimpleName();
	/**
	 * Limit in weighted units from calculateLength, so up to 64 ASCII characters or 32 other
	 * characters fit.
	 */
	private final int MAX_TITLE_COUNT = 32;
	private MPSCustom2BDialog mDatePickDialog;
	private CalendarPickerView mDatePickView;
	/**
	 * Never null; setSendToMembers clears and refills it in place, and it is passed as-is to the
	 * member picker as the current selection.
	 */
	private List<SuperMemberEntity> mMembers = new ArrayList<SuperMemberEntity>();
	private VolleyRequestHelper mRequestHelper;

	/**
	 * Zero means no start time was chosen; the deadline picker then accepts any future time, and
	 * the start picker opens at the current time.
	 */
	private long mStartTimeMillis;
	/**
	 * Set in initViews only for the MIDH packages; the calendar path for other packages updates
	 * only the deadline text, never this value.
	 */
	private long mDeadlineMillis;
	/**
	 * Mirrors the share switch and becomes share_able as 1 or 0 in the publish content.
	 */
	private boolean mShareEnable = false;
	private MPSWaitDialog mWaitDialog;

	private TextView mTitleLeftBtn; // Left Button
	private TextView mTitleCountTip; // Tip for title input string count
	private EditText mTitleEdit; // title text edit box
	private RelativeLayout mSendToBtn; // button for specify who can view the material
	private RelativeLayout mTypeBtn; // button for specify material type
	private RelativeLayout mDeadlineBtn; // button for set validdate deadline time 
	private TextView mSendToText;
	private TextView mTypeText;
	/**
	 * Last chosen category; its "id" preselects the type picker and goes out as category, and its
	 * "name" is shown.
	 */
	private JSONObject mTypeJsonObj;
	private TextView mDeadlineText;
	private Button mConfirmPushBtn; // Confirm Button
	private UISwitchButton mShareSwitchBtn; // Shareable Switch Button

	/**
	 * Starts as the all-members label and is overwritten with the counted summary whenever a
	 * filtered or custom selection is applied.
	 */
	private String mDefaultMemberTxt;
	private String mDefaultTypeTxt;
	private boolean mIsSelectAllMode; // flag indicate whether Admin select all members when chooseing recipients
	/**
	 * Filter JSON from the member picker; select-all counts as plain "all members" only while this
	 * is empty.
	 */
	private String mSelectAllFilterParams;

	private RelativeLayout mStartTimeBtn;
	private TextView mStartTimeText;

	private boolean mIsResend; // Flag indicate that if the mateiral of this creating process has inserted into matrial library
	private String mResendMaterial; // Material library id

	/**
	 * Reads the resend flag and material id before the view exists, so initViews can pick the left
	 * button label from them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		if (bundle != null) {
			mIsResend = bundle.getBoolean("html_resend", false);
			mResendMaterial= bundle.getString("html_material", null);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated with no parent, so the layout's root layout parameters are not applied.
		View view = inflater.inflate(R.layout.v4_super_create_html_frg2, null);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		initViews();
	}

	/**
	 * Binds widgets and sets defaults: start time shows the "立即" label, the deadline is seven days
	 * ahead, the category shows the default text, and the left button label depends on resend
	 * mode.
	 */
	private void initViews()
	{
		mDefaultMemberTxt = getString(ralrano.core.R.string.super_all_members);
		mDefaultTypeTxt = getString(ralrano.core.R.string.super_other);

		// Created once here and shared by the confirm click, the calendar task and every upload
		// and publish callback.
		mWaitDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, false, null);
		mRequestHelper = AppConfig.getRequestHelper(TAG);

		mTitleLeftBtn = (TextView) getView().findViewById(R.id.titlebar_left_btn);
		mTitleCountTip = (TextView) getView().findViewById(R.id.create_title_tip);
		mTitleEdit = (EditText) getView().findViewById(R.id.create_title_edit);
		mTitleEdit.setLongClickable(false);
		mSendToBtn = (RelativeLayout) getView().findViewById(R.id.create_sendto_btn);
		mTypeBtn = (RelativeLayout) getView().findViewById(R.id.create_type_btn);
		mDeadlineBtn = (RelativeLayout) getView().findViewById(R.id.create_deadline_btn);
		mSendToText = (TextView) getView().findViewById(R.id.create_sendto);
		mTypeText = (TextView) getView().findViewById(R.id.create_type);
		mDeadlineText = (TextView) getView().findViewById(R.id.create_deadline);
		mConfirmPushBtn = (Button) getView().findViewById(R.id.create_push_btn);
		mStartTimeBtn = (RelativeLayout) getView().findViewById(R.id.create_starttime_btn);
		mStartTimeText = (TextView) getView().findViewById(R.id.create_starttime);

		// Only the MIDH packages get a start time row and a date-plus-time deadline; other
		// packages use the date-only calendar.
		if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) ||
				AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
			mStartTimeBtn.setVisibility(View.VISIBLE);
		} else {
			mStartTimeBtn.setVisibility(View.GONE);
		}

		mShareSwitchBtn = (UISwitchButton) getView().findViewById(R.id.create_shareable_switch_btn);
		mShareSwitchBtn.setChecked(false);
		mShareSwitchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				mShareEnable = isChecked;
			}
		});

		mTitleLeftBtn.setOnClickListener(this);
		mSendToBtn.setOnClickListener(this);
		mTypeBtn.setOnClickListener(this);
		mStartTimeBtn.setOnClickListener(this);
		mDeadlineBtn.setOnClickListener(this);
		mConfirmPushBtn.setOnClickListener(this);
		mTitleEdit.addTextChangedListener(TitleTextWatcher);

		// Places the cursor at the end and shows the initial remaining count, 32 while the title
		// is empty.
		mTitleEdit.setSelection(mTitleEdit.length());
		calculateLeftCount();
		// This exact label is later treated by BuildLightAppParamsTask as "no start time", so
		// changing it here requires changing the check there.
		mStartTimeText.setText("立即");
		// Default deadline is one week away from now
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// 24*60*60*1000*7 = 604,800,000 ms, which is still below the int maximum, so the int
		// product does not overflow before it is added to the long time.
		String next7Day = format.format(System.currentTimeMillis() + 24 * 60 *60 * 1000 * 7);
		if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) ||
				AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
			mDeadlineText.setText(next7Day + " 23:59:00");
			try {
				SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// Parses the displayed string back so mDeadlineMillis matches the shown 23:59:00
				// in the device's default time zone; on a parse failure it stays 0.
				Date date1 = format1.parse(next7Day + " 23:59:00");
			    mDeadlineMillis = date1.getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else {
			mDeadlineText.setText(next7Day);
		}

		mTypeText.setText(mDefaultTypeTxt);

		// In resend mode the material already exists, so stepping back to the first page is
		// replaced by cancelling.
		if (mIsResend) {
			mTitleLeftBtn.setText(ralrano.core.R.string.dialog_btn_cancel);
		} else {
			mTitleLeftBtn.setText(ralrano.core.R.string.super_create_last);
		}
	}

	/**
	 * Trims the title to MAX_TITLE_COUNT after each edit and refreshes the counter and the confirm
	 * button state.
	 */
	private TextWatcher TitleTextWatcher = new TextWatcher() {
		private int editStart;
		private int editEnd;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			// The caret position marks where the newest input ends, so trimming removes characters
			// just before it.
			editStart = mTitleEdit.getSelectionStart();
			editEnd = mTitleEdit.getSelectionEnd();

			// Detached while trimming so the deletions do not call this watcher again, then
			// re-attached afterwards.
			mTitleEdit.removeTextChangedListener(TitleTextWatcher);
			// Removes one character before the caret per pass; pasting ten CJK characters when 28
			// units are used removes six, leaving 32.
			while (calculateLength(s.toString()) > MAX_TITLE_COUNT)
			{
				s.delete(editStart - 1, editEnd);
				editStart--;
				editEnd--;
			}

			// Restores the caret to where the trimmed insertion now ends.
			mTitleEdit.setSelection(editStart);
			mTitleEdit.addTextChangedListener(TitleTextWatcher);

			calculateLeftCount();
			mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
		}
	};

	/**
	 * Weighted length: code points 1 to 126 count 0.5 each and any other char counts 1, then the
	 * total is floored; "abc" is 1.5, giving 1, and "ab中" is 2.
	 */
	private long calculateLength(CharSequence c)
	{
		double len = 0;
		for (int i = 0; i < c.length(); i++)
		{
			int tmp = (int) c.charAt(i);
			if (tmp > 0 && tmp < 127)
			{
				len += 0.5;
			}
			else
			{
				len++;
			}
		}
		return (long) Math.floor(len);
	}

	/**
	 * Shows how many units are left, for example 32 - 5 = 27 after typing ten ASCII characters.
	 */
	private void calculateLeftCount()
	{
		mTitleCountTip.setText(String.valueOf(MAX_TITLE_COUNT - calculateInputCount()));
	}

	private long calculateInputCount()
	{
		return calculateLength(mTitleEdit.getText().toString());
	}

	/**
	 * Confirm needs a non-empty title plus either select-all mode or at least one chosen member;
	 * the category and times do not affect it.
	 */
	private boolean isSubmitButtonEnable()
	{
		return (mTitleEdit.length() != 0 &&
				(mIsSelectAllMode || (mMembers != null && mMembers.size() != 0)));
	}

	@Override
	public void onResume() {
		super.onResume();

		hideSoftInputBoarder();
	}

	/**
	 * Uses the title field's window token, so it needs the view to be attached.
	 */
	private void hideSoftInputBoarder()
	{
		InputMethodManager mInputManager = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		mInputManager.hideSoftInputFromWindow(mTitleEdit.getWindowToken(), 0);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Pending Volley requests tagged with this fragment are dropped when it is destroyed,
		// so their success and error callbacks do not run.
		if (mRequestHelper != null) {
			mRequestHelper.cancelRequest();
		}
	}

	/**
	 * Dispatches every registered button; each branch either opens a picker or starts the submit
	 * chain.
	 */
	@Override
	public void onClick(View v)
	{
		// Ignore the click if it is the quick click
		if (GKUtils.isFastDoubleClick()) {
			return;
		}

		// Back goes to pager page 0 in normal mode and asks to abandon in resend mode, hiding the
		// keyboard first in both cases.
		if (v == mTitleLeftBtn) {
			if (getActivity() != null) {
				hideSoftInputBoarder();
				if (mIsResend) {
					((SuperCreateHtmlPager) getActivity()).showGiveupCreateDialog();
				} else {
					((SuperCreateHtmlPager) getActivity()).switchToFragment(0);
				}
			}
		} else if (v == mSendToBtn) {
			// Step2: Specify the members(students or groups) who can access the material
			//        Admin can choose by Select All or customoize 
			Intent intent = new Intent(getActivity(), SuperCreateAddMemberPager.class);
			intent.putExtra("is_pushtask_feature", true);
			// The picker is told "select all" only for an unfiltered select-all; a filtered
			// select-all reopens as a custom selection.
			if (mIsSelectAllMode && GeneralTools.isEmpty(mSelectAllFilterParams)) {
				intent.putExtra("is_select_all_mode", true);
			} else {
				intent.putExtra("is_select_all_mode", false);
			}
			intent.putParcelableArrayListExtra("selected_members", (ArrayList<? extends Parcelable>) mMembers);
			// Request code 0 is for members and 1 is for the type; the activity starts them, so
			// its result handling receives them.
			getActivity().startActivityForResult(intent, 0);
			getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
		} else if (v == mTypeBtn) {
			// Step3 : Choose one category for the material
			Intent intent = new Intent(getActivity(), SuperCreateAddTypePager.class);
			// Passes the current category id so the picker can mark it; nothing is passed before
			// the first choice.
			if (mTypeJsonObj != null) {
				intent.putExtra("selected_id", mTypeJsonObj.optString("id"));
			}
			getActivity().startActivityForResult(intent, 1);
			getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
		} else if (v == mStartTimeBtn) {
			// Select start date&time 
            // Initialize
            SlideDateTimeListener listener = new SlideDateTimeListener() {
				@Override
				public void onDateTimeSet(Date date)
				{
					// The start time must be later than now and earlier than the deadline; on
					// rejection a toast is shown and the previous value is kept.
					if (date.getTime() <= System.currentTimeMillis()) {
						GeneralTools.showToast(getActivity(), "开始时间不能小于当前时间！");
					} else if (date.getTime() >= mDeadlineMillis) {
						GeneralTools.showToast(getActivity(), "开始时间不能大于过期时间！");
					} else {
						mStartTimeMillis = date.getTime();
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String dataStr = format.format(date);
						mStartTimeText.setText(dataStr);
						mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
					}
				}
            };

            // Build
            new SlideDateTimePicker.Builder(getActivity().getSupportFragmentManager())
                    .setListener(listener)
                    .setInitialDate(new Date(mStartTimeMillis == 0? System.currentTimeMillis():mStartTimeMillis))
                    .setIs24HourTime(true)
                    .build()
                    .show();
		} else if (v == mDeadlineBtn) {
			// MIDH packages pick a full date and time that must be later than now and later than
			// any chosen start time; other packages use the calendar task.
			if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) ||
					AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
				// Initialize
				SlideDateTimeListener listener = new SlideDateTimeListener() {
					@Override
					public void onDateTimeSet(Date date)
					{
						if (date.getTime() <= System.currentTimeMillis()) {
							GeneralTools.showToast(getActivity(), "过期时间不能小于当前时间！");
						} else if (date.getTime() <= mStartTimeMillis) {
							GeneralTools.showToast(getActivity(), "过期时间不能小于开始时间！");
						} else {
							mDeadlineMillis = date.getTime();
							SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							String dataStr = format.format(date);
							mDeadlineText.setText(dataStr);
							mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
						}
					}
				};

				// Build
				new SlideDateTimePicker.Builder(getActivity().getSupportFragmentManager())
				.setListener(listener)
				.setInitialDate(new Date(mDeadlineMillis))
				.setIs24HourTime(true)
				.build()
				.show();
			} else {
				// Step4 : user choose the deadline date for validation
				// Set the deadline of the plantask
				new ShowDatePickerDialogThread().execute();
			}
		} else if (v == mConfirmPushBtn) {
			// Step5: Click to finished this material creating
			if (GeneralTools.isEmpty(mTitleEdit.getText().toString().trim())) {
				// A title of only spaces passes the enable check but is rejected here, because the
				// comparison uses the trimmed text.
				GeneralTools.showToast(getActivity(), getString(ralrano.core.R.string.super_title_empty));
			} else {
				// Add material first, and then create a lightapp
				mWaitDialog.show();
				// Resend reuses the stored material id and goes straight to building the publish
				// parameters.
				if (mIsResend) {
					new BuildLightAppParamsTask(mResendMaterial).execute();
				} else {
					submitToMaterailLib();
				}
			}
		} 
	}

	/**
	 * Posts the page as a material with fixed type, product line, category and size, using the
	 * trimmed title as both title and description; a success with a usable url continues to
	 * BuildLightAppParamsTask.
	 */
	private void submitToMaterailLib()
	{
        // Build the material parameters
        Map<String, Object> params = new HashMap<String, Object>();
		params.put("type", 17);
		params.put("product_line", 0);
		params.put("category", 5);
        params.put("title", mTitleEdit.getText().toString().trim());
        params.put("description", mTitleEdit.getText().toString().trim());
		// The page url comes from the pager; under any other host activity the url key is left
		// out.
		if (getActivity() != null && getActivity() instanceof SuperCreateHtmlPager) {
			String url = ((SuperCreateHtmlPager) getActivity()).getHtmlAddress();
			params.put("url", url);
		}
        params.put("size", 1000);

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response)
            {
            	// A success only counts when the response carries a url that is non-empty and not
            	// the literal "null"; otherwise it is treated like a network error.
            	if (response != null) {
            		String matrialUrl = response.optString("url");
            		if (!GeneralTools.isEmpty(matrialUrl) && !"null".equals(matrialUrl)) {
                		String matrialId = response.optString("id");
    					new BuildLightAppParamsTask(matrialId).execute();
					} else {
	            		showMatrialUploadFailedAlert();
					}
             	} else {
            		showMatrialUploadFailedAlert();
				}
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
            	showMatrialUploadFailedAlert();
            }
        };

        // The material endpoint uses getHost, while publishing uses getHostV3.
        String requestUrl = AppConfig.getHost() + "material/";
        mRequestHelper.getJSONObject4PostWithJsonParam(requestUrl, params, 
				AppConfig.HTTP_TIMEOUT, true, success, error);
	}

	/**
	 * Ends the wait state and offers a retry that reopens the wait dialog and sends the whole
	 * material request again.
	 */
	private void showMatrialUploadFailedAlert()
	{
		mWaitDialog.dismiss();
		MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(getActivity());
		builder.setTitle(ralrano.core.R.string.dialog_general_title);
		builder.setMessage(ralrano.core.R.string.plantask_publish_failed);
		builder.setOnPositiveClickListener(ralrano.core.R.string.plantask_upload_again, new MPSAlertInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dialog)
			{
				dialog.dismiss();

				mWaitDialog.show();
				submitToMaterailLib();
			}
		});
		builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
		builder.create().show();
	}

	/**
	 * Replaces the recipient state and refreshes the label; with isAllSelect, allCount seeds the
	 * user total, so 50 plus two listed users and one group shows 52 members and 1 group.
	 */
	public void setSendToMembers(boolean isAllSelect, int allCount, String filterParams, List<SuperMemberEntity> members)
	{
		mIsSelectAllMode = isAllSelect;
		mSelectAllFilterParams = filterParams;
		mMembers.clear();
		if (members != null && members.size() > 0) {
			mMembers.addAll(members);
		}

		int userCount = 0;
		int groupCount = 0;
		// allCount is ignored unless select-all is on.
		if (isAllSelect) {
			userCount = allCount;
		}

		// Type 0 counts as a user and type 1 as a group; any other type is counted in neither.
		for (SuperMemberEntity member : mMembers) {
			if (member.getMemberType() == 0) {
				userCount++;
			}
			if (member.getMemberType() == 1) {
				groupCount++;
			}
		}

		// An unfiltered select-all shows the fixed all-members label; anything else shows counts,
		// or the send-to hint when both counts are zero.
		if (mIsSelectAllMode && GeneralTools.isEmpty(mSelectAllFilterParams)) {
			mSendToText.setTextColor(Color.parseColor("#313131"));
			mSendToText.setText(ralrano.core.R.string.super_all_members);
		} else {
			if (userCount != 0 && groupCount != 0) {
				mDefaultMemberTxt = userCount + getString(ralrano.core.R.string.super_course_one_member) +
						"," + groupCount + getString(ralrano.core.R.string.super_course_one_group);
			} else if (userCount != 0) {
				mDefaultMemberTxt = userCount + getString(ralrano.core.R.string.super_course_one_member);
			} else if (groupCount != 0) {
				mDefaultMemberTxt = groupCount + getString(ralrano.core.R.string.super_course_one_group);
			} else {
				mDefaultMemberTxt = getString(ralrano.core.R.string.survey_sendto_hint);
			}

			mSendToText.setTextColor(Color.parseColor("#313131"));
			mSendToText.setText(mDefaultMemberTxt);
		}

		mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
	}

	/**
	 * A null argument keeps the previous category and only refreshes the label and button.
	 */
	public void setTypeValue(JSONObject jsonObj)
	{
		if (jsonObj != null) {
			mTypeJsonObj = jsonObj;
		}
		if (mTypeJsonObj != null) {
			mTypeText.setText(mTypeJsonObj.optString("name"));
		}

		mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
	}

	/**
	 * Posts the quick-publish task; a code of 0 leads to the success dialog, and any other code
	 * leads to the retry dialog with the same map.
	 */
	private void publishLightApp(final Map<String, Object> params)
	{
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response)
            {
				// The wait dialog is closed before the body is checked; a null body closes it
				// without showing any dialog.
				mWaitDialog.dismiss();
            	if (response != null) {
					if (response.optInt("code") == 0) {
						showDialogWhenPublishSuccessed();
					} else {
						showDialogWhenPublishFailed(params);
					}
            	}
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
				mWaitDialog.dismiss();
    			// Only errors with an HTTP response are sorted by status; timeouts and connection
    			// failures fall through to the retry dialog.
    			if (error != null && error.networkResponse != null) {
    				int statusCode = error.networkResponse.statusCode;
    				// 401 and 403 go to the token-expired alert and offer no retry.
    				if (statusCode == 401 || statusCode == 403) {
    					LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
    					return;
    				}
    				// 400 shows a single-button failure notice with no retry, since the same
    				// parameters would be sent again.
    				if (error.networkResponse.statusCode == 400) {
    					MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(getActivity());
    					builder.setTitle(ralrano.core.R.string.dialog_general_title);
    					builder.setMessage(getString(ralrano.core.R.string.super_create_failed));
    					builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
    					builder.create().show();
    					return;
    				}
    			}
    			// Other failures offer to resend the identical params map.
    			showDialogWhenPublishFailed(params);
            }
        };

        Log.v("tbp", "lightapp params:" + new JSONObject(params));

        String url = AppConfig.getHostV3() + "notification/task/quick-publish/";
        mRequestHelper.getJSONObject4PostWithJsonParam(url, params, 
				AppConfig.HTTP_TIMEOUT, true, success, error);
	}

	private void showDialogWhenPublishFailed(final Map<String, Object> params)
	{
		MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(getActivity());
		builder.setTitle(ralrano.core.R.string.dialog_general_title);
		builder.setMessage(ralrano.core.R.string.plantask_publish_failed);
		// The retry reuses the params already built, so edits made after the first attempt are not
		// included.
		builder.setOnPositiveClickListener(ralrano.core.R.string.plantask_publish_again, new MPSAlertInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dialog)
			{
				dialog.dismiss();
				publishLightApp(params);
			}
		});
		builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
		builder.create().show();
	}

	/**
	 * On confirm, notifies the history list's registered listener, if there is one, so it reloads,
	 * then closes the creation activity.
	 */
	private void showDialogWhenPublishSuccessed()
	{
		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(getActivity());
		builder.setTitle(ralrano.core.R.string.dialog_general_title);
		builder.setMessage(ralrano.core.R.string.plantask_publish_success);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dlg)
			{
				dlg.dismiss();

				// The listener is read from the static registry on MPSSuperHistoryFragment and may
				// be absent.
				OnTaskRefreshListener listener = (OnTaskRefreshListener) MPSSuperHistoryFragment.listeners.getListener();
				if (listener != null) {
					listener.onTaskRefresh();
				}

				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
			}
		});
		builder.create().show();
	}

	/**
	 * Builds the date-only calendar, covering today to one year ahead with today selected, behind
	 * the wait dialog, then shows it in a two-button dialog.
	 */
	class ShowDatePickerDialogThread extends AsyncTask<Void, Boolean, Boolean>
	{
		@Override
		protected void onPreExecute()
        {
			mWaitDialog.show();
        }

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Choose deadline date of this material
			Calendar nextYear = Calendar.getInstance();
			// The selectable range ends exactly one year from now.
			nextYear.add(Calendar.YEAR, 1);

			mDatePickView = (CalendarPickerView) getActivity().getLayoutInflater().inflate(
					R.layout.calendar_picker_dialog, null, false);
			mDatePickView.init(new Date(), nextYear.getTime()).withSelectedDate(new Date());

			// Always true once init returns, because inflate either gives a view or throws.
			return (mDatePickView != null ? true : false);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			if (result) {
				MPSCustom2BDialog.Builder builder = new MPSCustom2BDialog.Builder(getActivity());
				builder.setTitle(ralrano.core.R.string.plantask_set_deadline);
				builder.setCustomView(mDatePickView);

				builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_finish, new MPSAlertInterface.PositiveClickListener() {
					@Override
					public void onPositiveClick(Dialog dialog)
					{
						dialog.dismiss();

						// Only the deadline text changes; BuildLightAppParamsTask later appends
						// 23:59:59 to this yyyy-MM-dd value.
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
						String format = dateFormat.format(mDatePickView.getSelectedDate().getTime());
						mDeadlineText.setText(format);
						mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
					}
				});
				builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
				// Kept in a field so the show listener and the height call work on the same
				// dialog.
				mDatePickDialog = builder.create();
				mDatePickDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface arg0)
					{
						mDatePickView.fixDialogDimens();
					}
				});
				mDatePickDialog.show();

				// Height is applied after show, following the dimension fix from the show
				// listener.
				int height = getResources().getDimensionPixelSize(ralrano.core.R.dimen.calendar_max_height);
				mDatePickDialog.setCustomViewHeight(height);
			}

			// Dismissed whether or not the calendar was shown.
			mWaitDialog.dismiss();
		}
	}

	/**
	 * Gathers the form state into the quick-publish body on a background thread, then hands it to
	 * publishLightApp on the UI thread.
	 */
	class BuildLightAppParamsTask extends AsyncTask<Void, Map<String, Object>, Map<String, Object>>
	{
		private String mMatrialId;
		public BuildLightAppParamsTask(String matrialId)
		{
			mMatrialId = matrialId;
		}

		/**
		 * Any exception, such as an invalid filter JSON, is caught and the map built up to that
		 * point is still returned and published.
		 */
		@Override
		protected Map<String, Object> doInBackground(Void... arg0)
		{
			Map<String, Object> params = new HashMap<String, Object>();

			try {
				// store the title into params.
				params.put("name", mTitleEdit.getText().toString().trim());
				
				// Select start date&time 
				if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) ||
						AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
					// start_time is sent only when a time was picked; the default "立即" label or an
					// empty text leaves the key out.
					String startTime = mStartTimeText.getText().toString().trim();
					if (!GeneralTools.isEmpty(startTime) && !("立即".equals(startTime))) {
						params.put("start_time", startTime);
					}
				}

				// store the deadline time into params.
				if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) ||
						AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
					// MIDH deadlines already hold a full date and time, while the calendar path
					// holds only a date and gets 23:59:59 appended.
					params.put("expired_time", mDeadlineText.getText().toString().trim());
				} else {
					params.put("expired_time", mDeadlineText.getText().toString().trim() + " 23:59:59");	
				}

				// store the material category id into params.
				if (mTypeJsonObj != null) {
					// With no category chosen the key is omitted, even though the label shows the
					// default text.
					params.put("category", mTypeJsonObj.optInt("id"));
				} 

				// store the recipients into params.
				if (mIsSelectAllMode && GeneralTools.isEmpty(mSelectAllFilterParams)) {
					// Select All
					params.put("send_to_all", true);
				} else {
					// Any non-select-all case sends user_search, as an empty object when there is
					// no filter, alongside the explicit lists.
					if (GeneralTools.isEmpty(mSelectAllFilterParams)) {
						params.put("user_search", new JSONObject());
					} else {
						// Filter members
						params.put("user_search", new JSONObject(mSelectAllFilterParams));
					}

					// Customize
					if (mMembers != null && mMembers.size() > 0) {
						// Groups send the member JSON's "id" and users send its "user" field; an
						// empty list is left out of the body.
						JSONArray groupArr = new JSONArray();
						JSONArray userArr = new JSONArray();

						// Load groups
						for (SuperMemberEntity entity : mMembers) {
							if (entity.getMemberType() == 1) {
								JSONObject jsonObj = new JSONObject(entity.getMemberJson());
								groupArr.put(jsonObj.optInt("id"));
							}
						}

						// Load users
						for (SuperMemberEntity entity : mMembers) {
							if (entity.getMemberType() == 0) {
								JSONObject jsonObj = new JSONObject(entity.getMemberJson());
								userArr.put(jsonObj.optInt("user"));
							}
						}

						if (groupArr.length() > 0) {
							params.put("groups", groupArr);
						}
						if (userArr.length() > 0) {
							params.put("users", userArr);
						}
					}
				}
				// The content block ties the task to the material id from the upload or the resend
				// argument.
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("type", "lightapp");
				jsonObj.put("material_id", mMatrialId);
				jsonObj.put("share_able", mShareEnable? 1 : 0);
				params.put("content", jsonObj);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return params;
		}

		@Override
		protected void onPostExecute(Map<String, Object> params)
		{
			super.onPostExecute(params);
			publishLightApp(params);
		}
	}
}
