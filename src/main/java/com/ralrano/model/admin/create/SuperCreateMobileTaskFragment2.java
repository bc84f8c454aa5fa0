/*
 * Second step of creating a mobile task: the user sets a title, recipients, a category, an
 * optional start time and a deadline, then publishes. The hosting SuperCreateMobileTaskPager
 * supplies the content and attachment from an earlier step and receives picker results, which it
 * passes back through setSendToMembers and setTypeValue. Each of those setters and each time
 * picker re-evaluates whether the push button may be enabled. Publishing runs
 * BuildMobileTaskParamsTask to turn the fields into a request map, then publishMobileTask posts it
 * and shows a success dialog or a failure dialog that offers to retry.
 */
package com.ralrano.model.admin.create;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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
import com.ralrano.utils.ThumbnailTools;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSCustom2BDialog;
import ralrano.core.component.MPSWaitDialog;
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

/**
 * Holds the form state for the task being created and talks to its hosting pager activity through
 * casts, so it only works inside SuperCreateMobileTaskPager.
 */
@SuppressLint("ValidFragment")
public class SuperCreateMobileTaskFragment2 extends Fragment implements
		View.OnClickListener {
	
	public static final String TAG = SuperCreateMobileTaskFragment2.class.getSimpleName();
	
	private TextView mTitleLeftBtn;
	private TextView mTitleRightBtn;
	
	/**
	 * Limit in weighted units from calculateLength, so 32 non-ASCII characters or 64 ASCII
	 * characters fit.
	 */
	private final int MAX_TITLE_COUNT = 32;
	private TextView mTitleCountTip;
	private EditText mTitleEdit;

	private RelativeLayout mSendToBtn;
	private RelativeLayout mTypeBtn;
	private RelativeLayout mStartTimeBtn;
	private RelativeLayout mDeadlineBtn;
	private TextView mSendToText;
	private TextView mTypeText;
	private TextView mStartTimeText;
	private TextView mDeadlineText;
	/**
	 * Zero means no start time was picked and the task starts immediately; the start and deadline
	 * pickers both rely on this.
	 */
	private long mStartTimeMillis;
	/**
	 * Set in initViews or by the deadline picker only under the two package constants; it stays
	 * zero under the plain date dialog path.
	 */
	private long mDeadlineMillis;
	private String mDefaultMemberTxt;
	private String mDefaultTypeTxt;
	private Button mConfirmPushBtn;

	/**
	 * JSON text of the member filter from the picker; select-all with an empty filter means every
	 * member, while select-all with a filter means only matching ones.
	 */
	private String mSelectAllFilterParams;
	private boolean mIsSelectAllMode;
	private List<SuperMemberEntity> mMembers = new ArrayList<SuperMemberEntity>();
	private JSONObject mTypeJsonObj;
	
	private MPSWaitDialog mWaitDialog;
	
	private VolleyRequestHelper mRequestHelper;
	
	private CalendarPickerView mDatePickView;
	private MPSCustom2BDialog mDatePickDialog;
	
	/**
	 * These three values are filled from the arguments and used as the task content only when
	 * mIsReSend is true.
	 */
	private String mContentString;
	private String mCoverUrlString;
	private String mRes_url;
	
	/**
	 * True when re-sending an existing task: the back button is hidden, the close button is shown,
	 * and the content comes from the arguments instead of the pager.
	 */
	private boolean mIsReSend = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments may be absent for a new task, in which case the resend fields keep their
		// defaults.
		Bundle bundle = getArguments();
		if (null != bundle) {
			mContentString = bundle.getString("content_string");
			mCoverUrlString = bundle.getString("cover_string");
			mRes_url = bundle.getString("res_url");
			mIsReSend = bundle.getBoolean("is_resend", false);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; the fragment manager attaches the returned view.
		return inflater.inflate(R.layout.v4_super_create_mobiletask_frg2, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews();
	}

	/**
	 * Must run after the view exists because every lookup goes through getView().
	 */
	private void initViews() {
		mDefaultMemberTxt = getString(ralrano.core.R.string.super_all_members);
		mDefaultTypeTxt = getString(ralrano.core.R.string.super_other);
		
		mWaitDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, false, null);
		// The helper is tagged with TAG so onPause can cancel this fragment's pending requests.
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		
		mTitleLeftBtn = (TextView) getView().findViewById(R.id.titlebar_left_btn);
		mTitleRightBtn = (TextView) getView().findViewById(R.id.titlebar_right_btn);
		
		mTitleCountTip = (TextView) getView().findViewById(R.id.create_title_tip);
		mTitleEdit = (EditText) getView().findViewById(R.id.create_title_edit);
		mSendToBtn = (RelativeLayout) getView().findViewById(R.id.create_sendto_btn);
		mTypeBtn = (RelativeLayout) getView().findViewById(R.id.create_type_btn);
		mDeadlineBtn = (RelativeLayout) getView().findViewById(R.id.create_deadline_btn);
		mSendToText = (TextView) getView().findViewById(R.id.create_sendto);
		mTypeText = (TextView) getView().findViewById(R.id.create_type);
		mDeadlineText = (TextView) getView().findViewById(R.id.create_deadline);
		mConfirmPushBtn = (Button) getView().findViewById(R.id.create_push_btn);
		
		mStartTimeBtn = (RelativeLayout) getView().findViewById(R.id.create_starttime_btn);
		mStartTimeText = (TextView) getView().findViewById(R.id.create_starttime);

		if (mIsReSend) {
			mTitleLeftBtn.setVisibility(View.INVISIBLE);
			mTitleRightBtn.setVisibility(View.VISIBLE);
		}
		
		mTitleRightBtn.setOnClickListener(this);
		mTitleLeftBtn.setOnClickListener(this);
		mSendToBtn.setOnClickListener(this);
		mTypeBtn.setOnClickListener(this);
		mStartTimeBtn.setOnClickListener(this);
		mDeadlineBtn.setOnClickListener(this);
		mConfirmPushBtn.setOnClickListener(this);
		
		// The watcher also enables or disables the push button on every edit.
		mTitleEdit.addTextChangedListener(TitleTextWatcher);
		mTitleEdit.setSelection(mTitleEdit.length());
		calculateLeftCount();
		
		// This fixed label stands for an immediate start; BuildMobileTaskParamsTask checks for the
		// same text and leaves start_time out when it sees it.
		mStartTimeText.setText("立即");
		
		// Default deadline is seven days ahead: 7*24*60*60*1000 is 604,800,000 ms, which is within
		// int range before it is added to the long current time.
		String next7Day = new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis() + 7 * 24 * 60 * 60 * 1000);
		// Under the two package constants the deadline carries a time of 23:59:00 and its millis
		// are stored for the picker checks; otherwise only the date is shown and 23:59:59 is
		// appended when building the request.
		if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
			mDeadlineText.setText(next7Day + " 23:59:00");
			try {
				Date deadlineDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(next7Day + " 23:59:00");
				mDeadlineMillis = deadlineDate.getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else {
			mDeadlineText.setText(next7Day);
		}
		
		mTypeText.setText(mDefaultTypeTxt);
		
		// The start time row is offered only under the same two package constants.
		if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
			mStartTimeBtn.setVisibility(View.VISIBLE);
		} else {
			mStartTimeBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Trims the title back to MAX_TITLE_COUNT by deleting characters before the cursor after each
	 * edit.
	 */
	private TextWatcher TitleTextWatcher = new TextWatcher() {
        private int editStart;
        private int editEnd;
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {}
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {}
        @Override
        public void afterTextChanged(Editable s) {
        	editStart = mTitleEdit.getSelectionStart();
            editEnd = mTitleEdit.getSelectionEnd();
            // The listener is removed while editing s, because s.delete would otherwise call
            // afterTextChanged again inside this call.
            mTitleEdit.removeTextChangedListener(TitleTextWatcher);

            // Example: with 32 non-ASCII characters and one more typed at the end, the length
            // becomes 33, so the character just before the cursor is deleted and the length
            // returns to 32.
            while (calculateLength(s.toString()) > MAX_TITLE_COUNT) {
                s.delete(editStart - 1, editEnd);
                editStart--;
                editEnd--;
            }
            // The cursor is placed where the last deletion left it so typing continues at the same
            // spot.
            mTitleEdit.setSelection(editStart);
            mTitleEdit.addTextChangedListener(TitleTextWatcher);
            calculateLeftCount();
            mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
        }
	};
      
    /**
     * ASCII codes 1 to 126 count half a unit and every other char counts one, then the total is
     * rounded down; "ab" plus one Chinese character gives 0.5+0.5+1 = 2, and "abc" gives 1.5,
     * floored to 1.
     */
    private long calculateLength(CharSequence c) {
        double len = 0;
        for (int i = 0; i < c.length(); i++) {
            int tmp = (int)c.charAt(i);
            if (tmp > 0 && tmp < 127) {
                len += 0.5;
            } else {
                len++;
            }
        }
        return (long) Math.floor(len);
    }
    
    /**
     * Shows how many units remain, for example 32 - 2 = 30 for a title that weighs 2.
     */
    private void calculateLeftCount() {
        long inputCount = calculateInputCount();
        long leftCount = MAX_TITLE_COUNT - inputCount;

        mTitleCountTip.setText(String.valueOf(leftCount));
    }
    
    private long calculateInputCount() {
        return calculateLength(mTitleEdit.getText().toString());
    }
	
	@SuppressLint("SimpleDateFormat")
	private boolean isSubmitButtonEnable() {
		return !(mTitleEdit.length() == 0 ||
				(!mIsSelectAllMode && (null == mMembers || 0 == mMembers.size())));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Keeps the soft keyboard hidden each time the page comes back to the front.
		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(mTitleEdit.getWindowToken(), 0);
	}
	
	public void onPause() {
		super.onPause();
		// Pending publish requests are cancelled when leaving, and the wait dialog is closed so it
		// does not stay on screen.
		mRequestHelper.cancelRequest();
		if (mWaitDialog != null) {
			mWaitDialog.dismiss();
		}
	};
	
	@Override
	public void onClick(View v) {
		// Ignores a second tap that comes too soon, so pickers, dialogs and publishing are not
		// started twice.
		if (GKUtils.isFastDoubleClick()) {
			return;
		}
		if (v == mTitleLeftBtn) {
			// The back button returns the pager to its first fragment instead of closing the
			// activity.
			if (getActivity() != null) {
				((SuperCreateMobileTaskPager) getActivity()).switchToFragment(0);
			}
		} else if (v == mTitleRightBtn) {
			// Asks for confirmation before closing; confirming hides the keyboard and finishes the
			// activity without publishing.
			MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(getActivity());
			builder.setTitle(ralrano.core.R.string.dialog_general_title2);
			builder.setMessage(ralrano.core.R.string.push_giveup_tip);
			builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
				@Override
				public void onPositiveClick(Dialog dialog) {
					InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(mTitleEdit.getWindowToken(), 0);
					getActivity().finish();
					getActivity().overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
				}
			});
			builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
			builder.create().show();
		} else if (v == mSendToBtn) {
			// Defaults to false when no activity is attached.
			boolean isStudent = false;
			if (getActivity() != null) {
				isStudent = ((SuperCreateMobileTaskPager) getActivity()).isStudentEnd();
			}
			Intent intent = new Intent(getActivity(), SuperCreateAddMemberPager.class);
			intent.putExtra("is_pushtask_feature", true);
			intent.putExtra("is_student", isStudent);
			// The picker is told to reopen in select-all mode only for an unfiltered select-all; a
			// filtered select-all reopens with just the listed members.
			if (mIsSelectAllMode && GeneralTools.isEmpty(mSelectAllFilterParams)) {
				intent.putExtra("is_select_all_mode", true);
			} else {
				intent.putExtra("is_select_all_mode", false);
			}
			intent.putParcelableArrayListExtra("selected_members", (ArrayList<SuperMemberEntity>) mMembers);
			// The activity starts the picker, so the result with request code 1 goes to the
			// activity, not this fragment.
			getActivity().startActivityForResult(intent, 1);
			getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
		} else if (v == mTypeBtn) {
			Intent intent = new Intent(getActivity(), SuperCreateAddTypePager.class);
			if (null != mTypeJsonObj) {
				intent.putExtra("selected_id", mTypeJsonObj.optString("id"));
			}
			// Request code 2 marks the category picker result; the current id, if any, is passed
			// so it opens preselected.
			getActivity().startActivityForResult(intent, 2);
			getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
		} else if (v == mStartTimeBtn) {
			// The start time picked must be after now and before the deadline; only then is it
			// stored, shown and the button state refreshed.
			new SlideDateTimePicker.Builder(getActivity().getSupportFragmentManager())
					.setListener(new SlideDateTimeListener() {
						@Override
						public void onDateTimeSet(Date date) {
							if (date.getTime() <= System.currentTimeMillis()) {
								GeneralTools.showToast(getActivity(), "开始时间不能小于当前时间！");
							} else if (date.getTime() >= mDeadlineMillis) {
								GeneralTools.showToast(getActivity(), "开始时间不能大于过期时间！");
							} else {
								mStartTimeMillis = date.getTime();
								String startDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
								mStartTimeText.setText(startDate);
								mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
							}
						}
					})
					.setInitialDate(new Date(mStartTimeMillis == 0 ? System.currentTimeMillis() : mStartTimeMillis))
					.setIs24HourTime(true)
					.build()
					.show();
		} else if (v == mDeadlineBtn) {
			if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
				// The deadline must be after now and after the start; with an immediate start
				// mStartTimeMillis is 0, so any future time passes the second check.
				new SlideDateTimePicker.Builder(getActivity().getSupportFragmentManager())
						.setListener(new SlideDateTimeListener() {
							@Override
							public void onDateTimeSet(Date date) {
								if (date.getTime() <= System.currentTimeMillis()) {
									GeneralTools.showToast(getActivity(), "过期时间不能小于当前时间！");
								} else if (date.getTime() <= mStartTimeMillis) {
									GeneralTools.showToast(getActivity(), "过期时间不能小于开始时间！");
								} else {
									mDeadlineMillis = date.getTime();
									String startDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
									mDeadlineText.setText(startDate);
									mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
								}
							}
						})
						.setInitialDate(new Date(mDeadlineMillis))
						.setIs24HourTime(true)
						.build()
						.show();
			} else {
				// Without the two package constants a date-only calendar dialog is used; it sets
				// only the text, not mDeadlineMillis.
				new ShowDatePickerDialogThread().execute();
			}
		} else if (v == mConfirmPushBtn) {
		    // Blank or whitespace-only titles are rejected with a toast, even though the button
		    // itself only checks for a length above zero.
		    if (GeneralTools.isEmpty(mTitleEdit.getText().toString().trim())) {
		        GeneralTools.showToast(getActivity(), 
		                getString(ralrano.core.R.string.mobiletask) + getString(ralrano.core.R.string.super_title_empty));
		    } else {
		    	new BuildMobileTaskParamsTask().execute();
		    }
		}
	}
	
	/**
	 * 设置发给人
	 * @param isAllSelect 是否全选
	 * @param allCount 总数
	 * @param filterParams 过滤参数
	 * @param members 选中项
	 */
	public void setSendToMembers(boolean isAllSelect, int allCount, String filterParams, List<SuperMemberEntity> members) {
		// Replaces the previous recipients instead of merging, and copies into mMembers so the
		// list passed in can change later without affecting it.
		mIsSelectAllMode = isAllSelect;
		mSelectAllFilterParams = filterParams;
		mMembers.clear();
		if(null != members && members.size() > 0) {
			mMembers.addAll(members);
		}
		// Unfiltered select-all shows the all-members label; every other case shows counts of
		// users and groups.
		if(mIsSelectAllMode && GeneralTools.isEmpty(mSelectAllFilterParams)) {
			mSendToText.setTextColor(Color.parseColor("#313131"));
			mSendToText.setText(ralrano.core.R.string.super_all_members);
		} else {
			int userCount = 0;
			int groupCount = 0;
			for (SuperMemberEntity member : mMembers) {
				if (member.getMemberType() == 0) {
					userCount ++;
				}
				if (member.getMemberType() == 1) {
					groupCount ++;
				}
			}
			// With a filtered select-all the user count is the picker's total, for example 50,
			// rather than the number of listed entries.
			if(mIsSelectAllMode && !GeneralTools.isEmpty(mSelectAllFilterParams)) {
				userCount = allCount;
			}
			// Example: three users and two groups show 3, the member label, a comma, 2 and the
			// group label; no users and no groups show the hint text.
			if(userCount != 0 && groupCount != 0) {
				mDefaultMemberTxt = userCount + getString(ralrano.core.R.string.super_course_one_member) + "," + groupCount + getString(ralrano.core.R.string.super_course_one_group);
			} else if(userCount != 0) {
				mDefaultMemberTxt = userCount + getString(ralrano.core.R.string.super_course_one_member);
			} else if(groupCount != 0) {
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
	 * A null argument keeps the earlier category, so only a real choice replaces it.
	 */
	public void setTypeValue(JSONObject jsonObj) {
		if (null != jsonObj) {
			mTypeJsonObj = jsonObj;
		}
		if (null != mTypeJsonObj) {
			mTypeText.setText(mTypeJsonObj.optString("name"));
		}
		mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
	}
	
	/**
	 * Builds the publish request map off the main thread, then hands it to publishMobileTask on
	 * the main thread.
	 */
	class BuildMobileTaskParamsTask extends AsyncTask<Void, Map<String, Object>, Map<String, Object>> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mWaitDialog != null) {
				mWaitDialog.dismiss();
				// Dismissing first means the show call runs the same way whether or not the dialog
				// was already open.
				mWaitDialog.show();
			}
		}

		@Override
		protected Map<String, Object> doInBackground(Void... arg0) {
			Map<String, Object> params = new HashMap<String, Object>();
			try {
				params.put("name", mTitleEdit.getText().toString().trim());
				// start_time is sent only under the two package constants and only when a real
				// time replaced the immediate-start label.
				if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
					String strTime = mStartTimeText.getText().toString().trim();
					if (!GeneralTools.isEmpty(strTime) && !"立即".equals(strTime)) {
						params.put("start_time", strTime);
					}
				}
				// Under the two package constants the deadline text already holds a full time;
				// otherwise it is a date and 23:59:59 is appended to end it on that day.
				if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
					params.put("expired_time", mDeadlineText.getText().toString().trim());
				} else {
					params.put("expired_time", mDeadlineText.getText().toString().trim() + " 23:59:59");
				}
				if (null != mTypeJsonObj) {
					params.put("category", mTypeJsonObj.optInt("id"));
				}
				// An unfiltered select-all sends only send_to_all; otherwise user_search is an
				// empty object or the parsed filter JSON, followed by explicit group and user ids.
				if(mIsSelectAllMode && GeneralTools.isEmpty(mSelectAllFilterParams)) {
					params.put("send_to_all", true);
				} else {
					if(GeneralTools.isEmpty(mSelectAllFilterParams)) {
						params.put("user_search", new JSONObject());
					} else {
						params.put("user_search", new JSONObject(mSelectAllFilterParams));
					}
					if (mMembers != null && mMembers.size() > 0) {
						JSONArray groupArr = new JSONArray();
						JSONArray userArr = new JSONArray();
						// member type 1 is a group, 0 is a single user
						for (SuperMemberEntity entity : mMembers) {
							if (entity.getMemberType() == 1) {
								JSONObject jsonObj = new JSONObject(entity.getMemberJson());
								groupArr.put(jsonObj.optInt("id"));
							}
						}
						for (SuperMemberEntity entity : mMembers) {
							if (entity.getMemberType() == 0) {
								JSONObject jsonObj = new JSONObject(entity.getMemberJson());
								userArr.put(jsonObj.optInt("user"));
							}
						}
						// Empty id arrays are left out of the request entirely.
						if (groupArr.length() > 0) {
							params.put("groups", groupArr);
						}
						if (userArr.length() > 0) {
							params.put("users", userArr);
						}
					}
				}
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("type", "mobiletask");
				
				// A resend reuses the content, resource URL and cover from the arguments as they
				// are; a new task reads them from the pager.
				if (mIsReSend) {
					jsonObj.put("description", mContentString);
					jsonObj.put("res_url", mRes_url);
					jsonObj.put("big_cover", mCoverUrlString);
				} else {
					
					String content = null;
					String attachmentUrl = null;
					ThumbnailTools.ThumbnailType attachmentType = null;
					if (getActivity() != null) {
						content = ((SuperCreateMobileTaskPager) getActivity()).getContent();
						attachmentUrl = ((SuperCreateMobileTaskPager) getActivity()).getAttachmentUrl();
						attachmentType = ((SuperCreateMobileTaskPager) getActivity()).getAttachmentType();
					}
					if (null != content) {
						jsonObj.put("description", content);
					}
					if (null != attachmentUrl) {
						jsonObj.put("res_url", attachmentUrl);
					}
					// An image attachment is its own cover; any other type gets this query suffix
					// appended to the attachment URL to form the cover.
					if (null != attachmentUrl && null != attachmentType) {
						if (attachmentType == ThumbnailTools.ThumbnailType.Image) {
							jsonObj.put("big_cover", attachmentUrl);
						} else {
							jsonObj.put("big_cover", attachmentUrl + "?vframe/jpg/offset/1/w/120/h/80");
						}
					}
				}
				
				params.put("content", jsonObj);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return params;
		}

		@Override
		protected void onPostExecute(Map<String, Object> params) {
			super.onPostExecute(params);
			publishMobileTask(params);
		}
	}
	
	/**
	 * Posts params as JSON to the quick-publish endpoint; both callbacks close the wait dialog
	 * first and keep params so a retry can resend the same map.
	 */
	private void publishMobileTask(final Map<String, Object> params) {
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			
			@Override
			public void onResponse(JSONObject response) {
				if (mWaitDialog != null) {
					mWaitDialog.dismiss();
				}
				// Response code 0 means success; any other code shows the retry dialog, and a null
				// response only closes the wait dialog.
				if (null != response) {
					int code = response.optInt("code");
					if (code == 0) {
						showDialogWhenPublishSuccessed();
					} else {
						showDialogWhenPublishFailed(params);
					}
				}
			}
		};

		final Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (mWaitDialog != null) {
					mWaitDialog.dismiss();
				}
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					// 401 and 403 go to the token-expired alert, and 400 gets a one-button failure
					// dialog without retry; all other errors, including those without a network
					// response, reach the retry dialog below.
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
						return;
					} else if (error.networkResponse.statusCode == 400) {
						MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(getActivity());
						builder.setTitle(ralrano.core.R.string.dialog_general_title);
						builder.setMessage(getString(ralrano.core.R.string.super_create_failed));
						builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
						builder.create().show();
						return;
					}
				}
				showDialogWhenPublishFailed(params);
			}
		};
		String url = AppConfig.getHostV3() + "notification/task/quick-publish/";
		mRequestHelper.getJSONObject4PostWithJsonParam(url, params, AppConfig.HTTP_TIMEOUT, true, success, error);
	}
	
	private void showDialogWhenPublishFailed(final Map<String, Object> params) {
		MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(getActivity());
		builder.setTitle(ralrano.core.R.string.dialog_general_title);
		builder.setMessage(ralrano.core.R.string.plantask_publish_failed);
		// Retry posts the same map again without rebuilding it from the form and without reopening
		// the wait dialog.
		builder.setOnPositiveClickListener(ralrano.core.R.string.plantask_publish_again, new MPSAlertInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dialog) {
				dialog.dismiss();
				publishMobileTask(params);
			}
		});
		builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
		builder.create().show();
	}
	
	private void showDialogWhenPublishSuccessed() {
		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(getActivity());
		builder.setTitle(ralrano.core.R.string.dialog_general_title);
		builder.setMessage(ralrano.core.R.string.plantask_publish_success);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {

			@Override
			public void onPositiveClick(Dialog dlg) {
				dlg.dismiss();
				OnTaskRefreshListener l = ((OnTaskRefreshListener) MPSSuperHistoryFragment.listeners.getListener());
				if (l != null) {
					l.onTaskRefresh();
				}
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
			}
		});
		builder.create().show();
	}
	
	
	/**
	 * Prepares a calendar from today to one year ahead with today selected, then shows it in a
	 * two-button dialog for picking a date-only deadline.
	 */
	class ShowDatePickerDialogThread extends AsyncTask<Void, Boolean, Boolean> {

		@Override
		protected void onPreExecute() {
			mWaitDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			final Calendar nextYear = Calendar.getInstance();
			nextYear.add(Calendar.YEAR, 1);
			mDatePickView = (CalendarPickerView) getActivity()
					.getLayoutInflater().inflate(R.layout.calendar_picker_dialog, null, false);
			mDatePickView.init(new Date(), nextYear.getTime())
				.withSelectedDate(new Date());
			return mDatePickView != null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The wait dialog is closed in every case, whether or not the calendar dialog was
			// shown.
			if(result) {
				MPSCustom2BDialog.Builder builder = new MPSCustom2BDialog.Builder(getActivity());
				builder.setTitle(ralrano.core.R.string.plantask_set_deadline);
				builder.setCustomView(mDatePickView);
				builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_finish, new MPSAlertInterface.PositiveClickListener() {
					@Override
					public void onPositiveClick(Dialog dialog) {
						dialog.dismiss();
						// The chosen date is written as yyyy-MM-dd, the form that
						// BuildMobileTaskParamsTask extends with 23:59:59.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
						String strTime = sdf.format(mDatePickView.getSelectedDate().getTime());
						mDeadlineText.setText(strTime);
						mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
					}
				});
				builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
				
				mDatePickDialog = builder.create();
				
				mDatePickDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					
					@Override
					public void onShow(DialogInterface arg0) {
						// Dimensions are corrected once the dialog is on screen, because the
						// calendar needs the dialog's size.
						mDatePickView.fixDialogDimens();
					}
				});
				mDatePickDialog.show();
				// The height cap is applied after show, once the dialog's custom view area exists.
				int max_height = (int) getResources().getDimensionPixelSize(ralrano.core.R.dimen.calendar_max_height);
				mDatePickDialog.setCustomViewHeight(max_height);
			}
			mWaitDialog.dismiss();
		}
	}
}
