/*
 * Screen for setting up and publishing a survey push: title, recipients, category, optional start
 * time and deadline. The question content comes from one of two places, chosen by the
 * "from_review_pager" extra: review JSON passed in the intent, or the edit fragments of the survey
 * pager held in mRootPager. Submitting runs BuildSurveyParamsTask, which builds a parameter map in
 * the background and passes it to publishSurvey. publishSurvey posts the map and shows a success
 * dialog or a retry dialog. When not opened from review, the left title button returns the current
 * settings as PUSH_CACHE JSON, and onCreate restores that same JSON when it comes back in the
 * intent.
 */
package com.ralrano.model.admin.create;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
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
 * 问卷调查推送页面
 */
public class SuperCreateSurveyPushPager extends BaseActivity implements View.OnClickListener {
	
	private TextView mTitleLeftBtn;
	private TextView mTitleRightBtn;
	private EditText mTitleEdit;
	private RelativeLayout mSendToBtn;
	private RelativeLayout mTypeBtn;
	private RelativeLayout mDeadlineBtn;
	private RelativeLayout mStartTimeBtn;
	private TextView mStartTimeTv;
	private TextView mSendToTv;
	private TextView mTypeTv;
	private TextView mDeadlineTv;
	private TextView mTitleCountTip;
	private Button mSubmitBtn;
	
	/**
	 * Selected recipients. Type 0 counts as a user and type 1 as a group, both in setSendToMembers
	 * and when BuildSurveyParamsTask splits them into "users" and "groups". setSendToMembers
	 * replaces the whole contents each time.
	 */
	private List<SuperMemberEntity> mMembers = new ArrayList<SuperMemberEntity>();
	
	private MPSWaitDialog mWaitDialog;
	
	private VolleyRequestHelper mRequestHelper;
	
	private boolean mIsSelectAllMode;		//  true表示全员发送
	private String mSelectAllFilterParams;	//  过滤搜索参数，Json格式，若为空字符串或者为空，则表示全员发送成员均为全员用户，且无过滤条件
	
	private JSONObject mTypeJsonObj;		//  选中的分类对象
	/**
	 * Request codes passed to startActivityForResult from onClick and matched again in
	 * onActivityResult.
	 */
	public static final int ADD_MEMBER_CODE = 0;
	public static final int ADD_TYPE_CODE = 1;
	
	/**
	 * Extra key for the settings JSON: onCreate reads it from the intent, and the left title
	 * button writes it into the result intent.
	 */
	public static final String PUSH_CACHE = "push_cache";		//  推送缓存
	/**
	 * Result code that goes with the PUSH_CACHE result from the left title button, as opposed to
	 * RESULT_OK after a successful publish.
	 */
	public static final int RESULT_PUSH = 0x100;
	
	private JSONObject mReviewJsonObj;		//  答卷预览结果
	private boolean mFromRecordReviewPager;	//  是否在答卷预览页面进入
	
	private CalendarPickerView mDatePickView;	//  日历选择
	private MPSCustom2BDialog mDatePickDialog;	//  日历弹窗
	
	public static final String TAG = SuperCreateSurveyPushPager.class.getSimpleName();
	
	/**
	 * Title limit in the units returned by calculateLength, where an ASCII character counts as
	 * half a unit.
	 */
	private final int MAX_COUNT = 32;
	
	/**
	 * Source of the question fragments, taken from SuperCreateSurveyPager's static mContext. It
	 * stays null when that context is unset, and then submitting from an edit flow builds no
	 * content.
	 */
	private SuperCreateSurveyPager mRootPager = null;
	
	/**
	 * Zero means the start time is "立即", the default set in initViews. This value is the lower
	 * bound checked by the deadline picker.
	 */
	private long mStartTimeMillis;
	/**
	 * Set by the date-time deadline picker, by the default in initViews and by cache restore. The
	 * date-only calendar dialog does not update it.
	 */
	private long mDeadlineMillis;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.v4_super_create_survey_push_pager);
		
		initViews();
				
		// The root pager is only captured when the static context is set; onResume and
		// BuildSurveyParamsTask both check it for null.
		if(SuperCreateSurveyPager.mContext != null) {
			mRootPager = (SuperCreateSurveyPager)SuperCreateSurveyPager.mContext;
		}
		
		// This flag decides the title buttons, what the left button does, and whether submit reads
		// questions from mReviewJsonObj or from the root pager's fragments.
		mFromRecordReviewPager = getIntent().getBooleanExtra("from_review_pager", false);
		
		if(mFromRecordReviewPager) {
			mTitleLeftBtn.setText(R.string.dialog_btn_cancel);
			mTitleRightBtn.setVisibility(View.GONE);
		} else {
			mTitleLeftBtn.setText(R.string.survey_back);
			mTitleRightBtn.setVisibility(View.VISIBLE);
		}
		
		if(mFromRecordReviewPager) {
			try {
				// If this parse fails, mReviewJsonObj stays null, BuildSurveyParamsTask then
				// returns null, and submitting only dismisses the wait dialog.
				mReviewJsonObj = new JSONObject(getIntent().getStringExtra("review_root_data"));
			} catch(Exception e) {
				e.printStackTrace();
			}

		} else {	//  从返回编辑后新页面进入，需要恢复上次的推送设置
			try {
				// Restores the JSON written by saveSurveyPushInfo. Keys missing from it fall back
				// to optString/optJSON defaults.
				String pushCache = getIntent().getStringExtra(PUSH_CACHE);
				
				if(!GeneralTools.isEmpty(pushCache)) {
					JSONObject cacheObj = new JSONObject(pushCache);
					
					String title = cacheObj.optString("title");
					mTitleEdit.setText(title);
					
					// Each entry becomes a SuperMemberEntity with the same type, id and info
					// fields that saveSurveyPushInfo wrote. setSendToMembers then refreshes the
					// label and the submit state.
					JSONArray sendToArr = cacheObj.optJSONArray("send_to");
					if(sendToArr != null && sendToArr.length() > 0) {
						List<SuperMemberEntity> list = new ArrayList<SuperMemberEntity>();
						
						for(int i = 0; i < sendToArr.length(); i++) {
							JSONObject sendToObj = sendToArr.optJSONObject(i);
							int type = sendToObj.optInt("type");
							String id = sendToObj.optString("id");
							JSONObject info = sendToObj.optJSONObject("info");
							
							SuperMemberEntity entity = new SuperMemberEntity();
							entity.setMemberType(type);
							entity.setMemberId(id);
							entity.setMemberJson(info.toString());
							
							list.add(entity);
						}
						
						setSendToMembers(list);
					}
					
					JSONObject typeObj = cacheObj.optJSONObject("type");
					// A null type leaves any current selection in place, because setTypeValue only
					// assigns a non-null object.
					setTypeValue(typeObj);
					
					String startTime = cacheObj.optString("start_time");
					// The text is set before parsing, so a value that fails to parse is still
					// shown. The "立即" label keeps mStartTimeMillis at 0.
					mStartTimeTv.setText(startTime);
					if(!GeneralTools.isEmpty(startTime) && !"立即".equals(startTime)) {
						Date startDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(startTime);
						mStartTimeMillis = startDate.getTime();
					}
					
					String expireTime = cacheObj.optString("expire_time");
					mDeadlineTv.setText(expireTime);
					if(!GeneralTools.isEmpty(expireTime)) {
						// A date-only value, as the calendar dialog writes, fails this pattern.
						// The exception goes to the catch below after every other field has been
						// restored, and mDeadlineMillis keeps its value from initViews.
						Date expireDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(expireTime);
						mDeadlineMillis = expireDate.getTime();
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels this page's tagged requests so a publish response is not delivered after the
		// page is destroyed.
		mRequestHelper.cancelRequest();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		//  考虑这样一种情况（预览－>返回编辑－>直接按back键）
		//  直接返回到主界面
		if(mRootPager != null) {
			// With no question fragments left there is nothing to publish, so the screen closes
			// and returns toward the main screen.
			List<Fragment> fragments = mRootPager.getFragments();
			if(fragments == null || fragments.size() == 0)
				finish();
		}
	}
	
	/**
	 * 保存问卷调查推送
	 */
	private String saveSurveyPushInfo() {
		// Builds the JSON that onCreate restores from PUSH_CACHE. A blank title is left out.
		// Because the try wraps everything, an exception such as a member JSON that fails to parse
		// stops the remaining keys from being added, but the partial object is still returned.
		JSONObject pushObj = new JSONObject();
		
		try {
			String title = mTitleEdit.getText().toString().trim();
			if(title.length() > 0)
				pushObj.put("title", title);
			
			JSONArray sendToArr = new JSONArray();				
			for(SuperMemberEntity member : mMembers) {
				int memberType = member.getMemberType();
				String memberId = member.getMemberId();
				String memberJson = member.getMemberJson();
				JSONObject memberObj = new JSONObject();
				memberObj.put("type", memberType);
				memberObj.put("id", memberId);
				memberObj.put("info", new JSONObject(memberJson));
				sendToArr.put(memberObj);
			}
			pushObj.put("send_to", sendToArr);
			
			if(mTypeJsonObj != null)
				pushObj.put("type", mTypeJsonObj);
			
			pushObj.put("start_time", mStartTimeTv.getText().toString().trim());
			pushObj.put("expire_time", mDeadlineTv.getText().toString().trim());
			
		} catch(Exception e) {
			e.printStackTrace();
			
		}
		
		return pushObj.toString();
	}
	
	/**
	 * 初始化
	 */
	private void initViews() {
		// One wait dialog is shared by both AsyncTasks and by publishSurvey's callbacks, which
		// dismiss it.
		mWaitDialog = new MPSWaitDialog(this, R.string.aq_wait_msg, false, null);
		// The helper is keyed by TAG, and onDestroy cancels its requests.
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		
		mTitleLeftBtn = (TextView)findViewById(R.id.titlebar_left_btn);
		mTitleRightBtn = (TextView) findViewById(R.id.titlebar_right_btn);
		mTitleEdit = (EditText)findViewById(R.id.survey_title_edit);
		mTitleCountTip = (TextView)findViewById(R.id.survey_title_tip);
		mSendToBtn = (RelativeLayout)findViewById(R.id.survey_sendto_btn);
		mTypeBtn = (RelativeLayout)findViewById(R.id.survey_type_btn);
		mDeadlineBtn = (RelativeLayout)findViewById(R.id.survey_deadline_btn);
		mStartTimeBtn = (RelativeLayout)findViewById(R.id.survey_starttime_btn);
		mStartTimeTv = (TextView)findViewById(R.id.survey_starttime);
		// The start-time row is shown only for the MIDH_PACKAGE and MIDH_TEST_PACKAGE builds; the
		// same package check selects the deadline format and the submit parameters.
		if(!AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) && !AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage()))
			mStartTimeBtn.setVisibility(View.GONE);
		else
			mStartTimeBtn.setVisibility(View.VISIBLE);
		
		mSendToTv = (TextView)findViewById(R.id.survey_sendto);
		mTypeTv = (TextView)findViewById(R.id.survey_type);
		mDeadlineTv = (TextView)findViewById(R.id.survey_deadline);
		mSubmitBtn = (Button)findViewById(R.id.survey_submit_btn);
		
		mStartTimeTv.setText("立即");
		
		//  默认截止时间为当前时间的一周后
		String next7Day = new SimpleDateFormat("yyyy-MM-dd").format((Long)(System.currentTimeMillis() + 7L * 24 * 60 * 60 * 1000));
		// Other packages show a date only, and submit appends " 23:59:59". MIDH packages show
		// 23:59:00 and also store the millis, so the start-time picker can compare against it.
		if(!AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) && !AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
			mDeadlineTv.setText(next7Day);
		} else {
			mDeadlineTv.setText(next7Day + " 23:59:00");
			try {
				Date deadlineDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(next7Day + " 23:59:00");
				mDeadlineMillis = deadlineDate.getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		mTitleLeftBtn.setOnClickListener(this);
		mTitleRightBtn.setOnClickListener(this);
		mSendToBtn.setOnClickListener(this);
		mTypeBtn.setOnClickListener(this);
		mStartTimeBtn.setOnClickListener(this);
		mDeadlineBtn.setOnClickListener(this);
		mSubmitBtn.setOnClickListener(this);
		
		mTitleEdit.addTextChangedListener(new TextWatcher() {
			
			private int editStart;
			private int editEnd;
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				editStart = mTitleEdit.getSelectionStart();
				editEnd = mTitleEdit.getSelectionEnd();
				
				// The listener is removed while deleting, so the edits below do not call
				// afterTextChanged again.
				mTitleEdit.removeTextChangedListener(this);
				
				// Deletes the character before the cursor until the length fits. Example: 30 CJK
				// characters plus 3 pasted at the end measure 33, one is removed, giving 32 and
				// the cursor moves back by one.
				while (calculateLength(s.toString()) > MAX_COUNT) {
					s.delete(editStart - 1, editEnd);
					editStart--;
					editEnd--;
				}
				
				mTitleEdit.setSelection(editStart);    

				mTitleEdit.addTextChangedListener(this);
				long count = calculateLength(mTitleEdit.getText().toString());
				// Shows the remaining units, MAX_COUNT minus the current length, and rechecks
				// whether submit is allowed.
				mTitleCountTip.setText(String.format(getString(R.string.mps_qa_send_input), MAX_COUNT - count));
				mSubmitBtn.setEnabled(isSubmitButtonEnable());
				
			}
		});
		
		// Puts the cursor at the end and fills the counter once for the starting title, since the
		// watcher only fires on later edits.
		mTitleEdit.setSelection(mTitleEdit.length());
		long count = calculateLength(mTitleEdit.getText().toString());
		mTitleCountTip.setText(String.format(getString(R.string.mps_qa_send_input), MAX_COUNT - count));
	}
	
	/**
	 * 计算标题的长度，ASCII字符按半个字计算
	 */
	private long calculateLength(CharSequence c) {
		double len = 0;
		for (int i = 0; i < c.length(); i++) {
			int tmp = (int) c.charAt(i);
			
			// Codes 1 to 126 count 0.5. Every other char, including 0, 127 and CJK, counts 1.
			if (tmp > 0 && tmp < 127) {
				len += 0.5;
				
			} else {
				len++;
				
			}
			
		}
		
		// Floor drops a trailing half. "abc" gives 1.5 and returns 1, while "ab中" gives 2.
		return (long)Math.floor(len);
	}
	
	/**
	 * 提交按钮是否可用
	 */
	private boolean isSubmitButtonEnable() {
		// Needs a non-empty title, then either select-all mode or at least one member, then
		// non-blank deadline text. The title check uses the raw length, so a title of only spaces
		// passes here even though submit trims it.
		return mTitleEdit.length() != 0 && ((mIsSelectAllMode || (mMembers != null && mMembers.size() != 0))
				&& !GeneralTools.isEmpty(mDeadlineTv.getText().toString().trim()));
	}
	
	/**
	 * Null input keeps the previous type. The label is only refreshed when some type exists.
	 */
	public void setTypeValue(JSONObject jsonObj) {
		if(jsonObj != null) {
			mTypeJsonObj = jsonObj;
		}
		
		if(mTypeJsonObj != null)
			mTypeTv.setText(mTypeJsonObj.optString("name"));
		
		mSubmitBtn.setEnabled(isSubmitButtonEnable());
	}
	
	/**
	 * Copies the members into mMembers rather than keeping the caller's list. Null or empty input
	 * clears the selection.
	 */
	private void setSendToMembers(List<SuperMemberEntity> members) {
		mMembers.clear();
		if(members != null && members.size() > 0)
			mMembers.addAll(members);
		
		int userCount = 0;
		int groupCount = 0;
		
		for(SuperMemberEntity member : mMembers) {
			if(member.getMemberType() == 0) {
				userCount++;
			} 
			
			if(member.getMemberType() == 1) {
				groupCount++;
			}
		}
		
		String memberText;
		// Example: 3 users and 2 groups give "3" + member text + "," + "2" + group text. No
		// members shows the grey hint.
		if(userCount != 0 && groupCount != 0) {
			memberText = userCount + getString(R.string.super_course_one_member) + "," + groupCount + getString(R.string.super_course_one_group);
		} else if(userCount != 0) {
			memberText = userCount + getString(R.string.super_course_one_member);
		} else if(groupCount != 0) {
			memberText = groupCount + getString(R.string.super_course_one_group);
		} else {
			memberText = getString(R.string.survey_sendto_hint);
		}
		
		mSendToTv.setText(memberText);
		
		if(userCount == 0 && groupCount == 0) {
			mSendToTv.setTextColor(Color.parseColor("#b5b5b5"));
		} else {
			mSendToTv.setTextColor(Color.parseColor("#313131"));
		}
		
		mSubmitBtn.setEnabled(isSubmitButtonEnable());
	}
	
	@Override
	public void onBackPressed() {
		// Unlike the left title button, no result is set here, so the caller gets neither
		// PUSH_CACHE nor RESULT_PUSH.
		finish();
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
	}
	
	@Override
	public void onClick(View v) {
		// Clicks arriving in quick succession are ignored, so a double tap cannot start two
		// publishes or open two pickers.
		if(GKUtils.isFastDoubleClick())
			return;
		
		if(v == mTitleLeftBtn) {
			// From review, leaving discards the push after confirmation. Otherwise the settings
			// are returned so they can be restored on the next visit.
			if(mFromRecordReviewPager) {
				MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
				builder.setTitle(R.string.dialog_general_title2);
				builder.setMessage("确定放弃此次推送吗？放弃后，本次操作结果将被清除且不可恢复。");
				builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
					@Override
					public void onPositiveClick(Dialog dialog) {
						finish();
						overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
					}
				});
				builder.setOnNegativeClickListener(R.string.dialog_btn_cancel, null);
				builder.create().show();
			} else {
				String pushCache = saveSurveyPushInfo();
				Intent intent = new Intent();
				intent.putExtra(PUSH_CACHE, pushCache);
				setResult(RESULT_PUSH, intent);
				finish();
				overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
			}
			
		} else if(v == mTitleRightBtn) {
			
			Intent intent = new Intent(this, SuperCreateSurveyPreviewPager.class);
			startActivity(intent);
			overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
			
		} else if(v == mSendToBtn) {
			
			Intent intent = new Intent(this, SuperCreateAddMemberPager.class);
			
			intent.putExtra("is_pushtask_feature", true);
			// Select-all is passed back to the member screen only when no filter is attached,
			// matching the send_to_all rule in BuildSurveyParamsTask.
			intent.putExtra("is_select_all_mode", mIsSelectAllMode && GeneralTools.isEmpty(mSelectAllFilterParams));
			intent.putParcelableArrayListExtra("selected_members", (ArrayList<? extends Parcelable>) mMembers);
			
			startActivityForResult(intent, ADD_MEMBER_CODE);
			overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
			
		} else if(v == mTypeBtn) {
			
			Intent intent = new Intent(this, SuperCreateAddTypePager.class);
			
			if(mTypeJsonObj != null) {	
				intent.putExtra("selected_id", mTypeJsonObj.optString("id"));
			}
			
			startActivityForResult(intent, ADD_TYPE_CODE);
			overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
			
		} else if(v == mStartTimeBtn) {
			
			// Start time must be later than now and earlier than mDeadlineMillis. A rejected pick
			// shows a toast and keeps the old value. The picker opens at now when no start time is
			// set.
			new SlideDateTimePicker.Builder(getSupportFragmentManager())
				.setListener(new SlideDateTimeListener() {
					@Override
					public void onDateTimeSet(Date date) {
						if(date.getTime() <= System.currentTimeMillis()) {
							GeneralTools.showToast(SuperCreateSurveyPushPager.this, "开始时间不能小于当前时间！");
							return;
						}
						
						if(date.getTime() >= mDeadlineMillis) {
							GeneralTools.showToast(SuperCreateSurveyPushPager.this, "开始时间不能大于过期时间！");
							return;
						}
						
						mStartTimeMillis = date.getTime();
						
						String startDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
						mStartTimeTv.setText(startDate);
						mSubmitBtn.setEnabled(isSubmitButtonEnable());
					}
				})
				.setInitialDate(new Date(mStartTimeMillis == 0 ? System.currentTimeMillis() : mStartTimeMillis))
				.setIs24HourTime(true)
				.build()
				.show();
			
		} else if(v == mDeadlineBtn) {
			
			// Other packages pick a date only, through the calendar dialog built in
			// ShowDatePickerDialogThread. MIDH packages pick a full date and time.
			if(!AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) && !AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
				new ShowDatePickerDialogThread().execute();
			} else {
				new SlideDateTimePicker.Builder(getSupportFragmentManager())
				.setListener(new SlideDateTimeListener() {
					@Override
					public void onDateTimeSet(Date date) {
						if(date.getTime() <= System.currentTimeMillis()) {
							GeneralTools.showToast(SuperCreateSurveyPushPager.this, "过期时间不能小于当前时间！");
							return;
						}
						
						// With an immediate start (mStartTimeMillis 0), only the check against the
						// current time can reject the date.
						if(date.getTime() <= mStartTimeMillis) {
							GeneralTools.showToast(SuperCreateSurveyPushPager.this, "过期时间不能小于开始时间！");
							return;
						}
						
						mDeadlineMillis = date.getTime();
						
						String startDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
						mDeadlineTv.setText(startDate);
						mSubmitBtn.setEnabled(isSubmitButtonEnable());
					}
				})
				.setInitialDate(new Date(mDeadlineMillis))
				.setIs24HourTime(true)
				.build()
				.show();
			}
			
		} else if(v == mSubmitBtn) {
			
			new BuildSurveyParamsTask().execute();			
			
		}
	}
	
	/**
	 * Inflates and initialises the calendar view while the wait dialog shows, then builds and
	 * shows the deadline dialog in onPostExecute.
	 */
	class ShowDatePickerDialogThread extends AsyncTask<Void, Boolean, Boolean> {
		@Override
		protected void onPreExecute() {
			mWaitDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Selectable range is from today to one year ahead, and today is preselected.
			Calendar nextYear = Calendar.getInstance();
			nextYear.add(Calendar.YEAR, 1);

			mDatePickView = (CalendarPickerView) getLayoutInflater().inflate(R.layout.calendar_picker_dialog, 
					null, false);
			mDatePickView.init(new Date(), nextYear.getTime())
			.withSelectedDate(new Date());
			
			// The result is false only if inflation gives null. In that case no dialog is shown
			// and the wait dialog is still dismissed.
			return mDatePickView != null;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				MPSCustom2BDialog.Builder builder = new MPSCustom2BDialog.Builder(SuperCreateSurveyPushPager.this);
				builder.setTitle(R.string.plantask_set_deadline);
				builder.setCustomView(mDatePickView);
				builder.setOnPositiveClickListener(R.string.dialog_btn_finish, new MPSAlertInterface.PositiveClickListener() {
					@Override
					public void onPositiveClick(Dialog dialog) {
						// Writes a yyyy-MM-dd date only. mDeadlineMillis is left unchanged; submit
						// appends the end-of-day time.
						dialog.dismiss();
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
						String format = dateFormat.format(mDatePickView.getSelectedDate().getTime());
						mDeadlineTv.setText(format);
						mSubmitBtn.setEnabled(isSubmitButtonEnable());
					}
				});
				builder.setOnNegativeClickListener(R.string.dialog_btn_cancel, null);
				mDatePickDialog = builder.create();
				// The calendar adjusts its own dimensions once the dialog is shown.
				mDatePickDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface arg0) {
						mDatePickView.fixDialogDimens();
					}
				});
				mDatePickDialog.show();

				// The height is applied after show().
				int height = getResources().getDimensionPixelSize(R.dimen.calendar_max_height);
				mDatePickDialog.setCustomViewHeight(height);
			}
			
			mWaitDialog.dismiss();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case ADD_MEMBER_CODE:
			if(resultCode == RESULT_OK) {
				try {
					// Both extras are stored on every OK result, so a later normal pick clears
					// select-all mode.
					mIsSelectAllMode = data.getBooleanExtra("is_select_all_mode", false);
					mSelectAllFilterParams = data.getStringExtra("select_all_mode_filter");
					
					// In select-all mode mMembers is left as it was; with a filter attached, those
					// members are still sent alongside user_search.
					if(mIsSelectAllMode) {	//  全员模式
						mSendToTv.setText(getString(R.string.super_all_members));
						mSendToTv.setTextColor(Color.parseColor("#313131"));
						mSubmitBtn.setEnabled(isSubmitButtonEnable());
						
					} else {	//  普通模式
						List<SuperMemberEntity> members = data.getParcelableArrayListExtra("selected_members");
						setSendToMembers(members);
					}
					
				} catch(Exception e) {
					e.printStackTrace();
				}
				
			}
			break;
			
		case ADD_TYPE_CODE:
			if(resultCode == RESULT_OK) {
				try {
					// A missing or invalid JSON string is caught and the current type stays.
					String typeJsonStr = data.getStringExtra("json_obj");
					try {
						JSONObject typeJson = new JSONObject(typeJsonStr);
						setTypeValue(typeJson);
						
					} catch(Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}
	
	class BuildSurveyParamsTask extends AsyncTask<Void, Map<String, Object>, Map<String, Object>> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			mWaitDialog.show();
		}
		
		@Override
		protected Map<String, Object> doInBackground(Void... arg0) {
			// Reads the views and builds the request map for publishSurvey. A null return means
			// there is no question content, and onPostExecute then only dismisses the wait dialog.
			Map<String, Object> params = new HashMap<String, Object>();
			
			try {
				params.put("name", mTitleEdit.getText().toString().trim());
				
				// start_time is sent only by MIDH packages and only when a time was picked.
				// Otherwise the server gets no start time.
				if(AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
					String startTime = mStartTimeTv.getText().toString().trim();
					if(!GeneralTools.isEmpty(startTime) && !"立即".equals(startTime)) {
						params.put("start_time", startTime);
					}
				}
				
				// The date-only deadline gets " 23:59:59" appended. MIDH text already holds a full
				// time.
				if(!AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) && !AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
					params.put("expired_time", mDeadlineTv.getText().toString().trim() + " 23:59:59");
				} else {
					params.put("expired_time", mDeadlineTv.getText().toString().trim());
				}
				
				// The category is sent as the integer "id" of the selected type object.
				if(mTypeJsonObj != null)
					params.put("category", mTypeJsonObj.optInt("id"));
				
				// send_to_all needs select-all mode with no filter. Otherwise user_search (an
				// empty object when there is no filter) is sent, along with any explicit groups
				// and users.
				if(mIsSelectAllMode && GeneralTools.isEmpty(mSelectAllFilterParams)) {	//  全员发送模式
					params.put("send_to_all", true);
					
				} else {
					if(GeneralTools.isEmpty(mSelectAllFilterParams))
						params.put("user_search", new JSONObject());
					else
						params.put("user_search", new JSONObject(mSelectAllFilterParams));
					
					if(mMembers != null && mMembers.size() > 0) {
						JSONArray groupArr = new JSONArray();
						JSONArray userArr = new JSONArray();
						
						// Groups contribute the "id" field of their member JSON and users the
						// "user" field. An empty array is left out of the map.
						for(SuperMemberEntity entity: mMembers) {
							if(entity.getMemberType() == 1) {
								JSONObject json = new JSONObject(entity.getMemberJson());
								groupArr.put(json.optInt("id"));								
							}
						}
						
						for(SuperMemberEntity entity: mMembers) {
							if(entity.getMemberType() == 0) {
								JSONObject json = new JSONObject(entity.getMemberJson());
								userArr.put(json.optInt("user"));								
							}
						}
						
						if(groupArr.length() > 0)
							params.put("groups", groupArr);
						
						if(userArr.length() > 0)
							params.put("users", userArr);
					}
				}
				
				// Review content comes from results.questions. A missing review object, missing
				// results, or an empty question list returns null.
				if(mFromRecordReviewPager) {
					if(mReviewJsonObj == null)
						return null;
					
					JSONObject results = mReviewJsonObj.optJSONObject("results");
					
					if(results == null)
						return null;
					
					JSONArray questions = results.optJSONArray("questions");
					if(questions == null || questions.length() == 0) {
						return null;
					}
					
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("type", "survey");
					JSONArray quesArr = new JSONArray();
					
					for(int i = 0; i < questions.length(); i++) {
						JSONObject historyQues = questions.optJSONObject(i);
						
						// Only types 1 and 2 copy candidates, numbered from 1; any other type gets
						// an empty candidates array. Order is the 1-based index, and score is
						// always 0.
						int type = historyQues.optInt("question_type");
						
						JSONObject quesObj = new JSONObject();
						quesObj.put("order", i + 1);
						quesObj.put("score", 0);
						quesObj.put("text", historyQues.optString("text"));
						quesObj.put("type", type);
						
						JSONArray optionArr = new JSONArray();
						
						if(type == 1 || type == 2) {								
							JSONArray historyCandidates = historyQues.optJSONArray("candidates");
							
							for(int j = 0; j < historyCandidates.length(); j++) {
								String candidate = historyCandidates.optString(j);
								
								JSONObject optionObj = new JSONObject();
								optionObj.put("order", j + 1);
								optionObj.put("candidate", candidate);
								
								optionArr.put(optionObj);
							}
						}
						
						quesObj.put("candidates", optionArr);
						
						quesArr.put(quesObj);
					}
					
					jsonObj.put("questions", quesArr);
					
					params.put("content", jsonObj);
				} else {
					// Each fragment is treated as a SuperCreateSurveyEditFragment, and its
					// position gives the question order.
					List<Fragment> fragments = null;
					
					if(mRootPager != null)
						fragments = mRootPager.getFragments();
					
					if(fragments == null || fragments.size() == 0) {
						return null;
					}
					
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("type", "survey");
					
					JSONArray quesArr = new JSONArray();
					
					for(int i = 0; i < fragments.size(); i++) {
						SuperCreateSurveyEditFragment fragment = (SuperCreateSurveyEditFragment)fragments.get(i);
						LinearLayout optionView = fragment.getOptionContainer();
						
						JSONObject quesObj = new JSONObject();
						quesObj.put("order", i + 1);
						quesObj.put("score", 0);
						quesObj.put("text", fragment.getQuestionContent());
						quesObj.put("type", fragment.getQuestionType());
						
						JSONArray optionArr = new JSONArray();
						
						// Each child of the option container has to contain an option_edit
						// EditText; its trimmed text becomes the candidate, in child order.
						for(int j = 0; j < optionView.getChildCount(); j++) {
							View childView = optionView.getChildAt(j);
							EditText inputEt = (EditText)childView.findViewById(R.id.option_edit);
							
							JSONObject optionObj = new JSONObject();
							optionObj.put("order", j + 1);
							optionObj.put("candidate", inputEt.getText().toString().trim());
							
							optionArr.put(optionObj);
						}
						
						quesObj.put("candidates", optionArr);
						
						quesArr.put(quesObj);
					}
					
					jsonObj.put("questions", quesArr);
					
					params.put("content", jsonObj);
				}
				
			} catch(Exception e) {
				// An exception here still returns the map built so far, so a partial map goes on
				// to publishSurvey.
				e.printStackTrace();
			}
			
			return params;
		}
		
		@Override
		protected void onPostExecute(Map<String, Object> params) {
			super.onPostExecute(params);
			
			// null comes only from the content checks above.
			if(params != null) {
				publishSurvey(params);
			} else {
				mWaitDialog.dismiss();
			}
		}
	}
	
	/**
	 * 发布问卷调查
	 */
	private void publishSurvey(final Map<String, Object> params) {
		
		// A response code of 0 means success, and any other code offers a retry. A null response
		// only dismisses the wait dialog.
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {				
				mWaitDialog.dismiss();
				
				if(response != null) {
					if(response.optInt("code") == 0) {
						showDialogWhenPublishSuccessed();	//  发布成功后
					} else {
						showDialogWhenPublishFailed(params);	//发布失败
					}
				}
			}
		};
		
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mWaitDialog.dismiss();
				
				// 401 and 403 go to the expired-token alert. 400 shows a one-button failure with
				// no retry. Anything else, including errors with no network response, offers a
				// retry.
				if(error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					
					if(statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(SuperCreateSurveyPushPager.this);
						return;
						
					} else if(statusCode == 400) {	//  400错误码代表传输数据可能有错误
						MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(SuperCreateSurveyPushPager.this);
						builder.setTitle(R.string.dialog_general_title);
						builder.setMessage(getString(R.string.super_create_failed));
						builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
						builder.create().show();
						return;
					}
				}
				
				showDialogWhenPublishFailed(params);
			}
		};
		
		// The map is posted as a JSON body to the quick-publish endpoint under the v3 host.
		String url = AppConfig.getHostV3() + "notification/task/quick-publish/";
		mRequestHelper.getJSONObject4PostWithJsonParam(url, params, AppConfig.HTTP_TIMEOUT, true, success, error);
	}
	
	/**
	 * 发布失败时的提示
	 */
	private void showDialogWhenPublishFailed(final Map<String, Object> params) {
		// The retry button sends the same params map again without rebuilding it. The drop button
		// just closes the dialog.
		MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
		builder.setTitle(R.string.survey_push_title);
		builder.setMessage(R.string.super_send_survey_faile);
		builder.setOnPositiveClickListener(R.string.survey_push_failed_again, 
				new MPSAlertInterface.PositiveClickListener() {
					@Override
					public void onPositiveClick(Dialog dialog) {
						dialog.dismiss();
						
						publishSurvey(params);
					}
				});
		builder.setOnNegativeClickListener(R.string.survey_push_failed_drop, null);
		builder.create().show();
	}
	
	/**
	 * 发布成功时的提示
	 */
	private void showDialogWhenPublishSuccessed() {
		// On confirm, clears the "survey_cache_data" preferences, asks the registered task
		// listener to refresh if one exists, then returns RESULT_OK and closes.
		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(this);
		builder.setTitle(R.string.survey_push_title);
		builder.setMessage(R.string.super_send_survey_success);
		builder.setOnPositiveClickListener(R.string.survey_push_success_confirm, 
				new MPSAlertInterface.PositiveClickListener() {
					@Override
					public void onPositiveClick(Dialog dlg) {
						dlg.dismiss();
						
						//  清除历史缓存
						SharedPreferences cachePref = getSharedPreferences("survey_cache_data", MODE_PRIVATE);
						cachePref.edit().clear().commit();
						
						//  刷新任务列表页面
						OnTaskRefreshListener listener = (OnTaskRefreshListener)MPSSuperHistoryFragment.listeners.getListener();
						if(listener != null)
							listener.onTaskRefresh();
						
						Intent intent = new Intent();
						setResult(RESULT_OK, intent);
						finish();
						overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
					}
				});
		builder.create().show();
	}
}
