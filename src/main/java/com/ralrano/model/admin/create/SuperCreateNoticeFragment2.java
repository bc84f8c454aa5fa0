/*
 * Second step of creating a notice: the screen collects a title of up to 32 units, the recipients,
 * a category, an optional start time and a deadline, then posts them as one quick-publish request.
 * Recipients and category come back through the public setters setSendToMembers and setTypeValue,
 * which the hosting SuperCreateNoticePager is expected to call with the results of the screens
 * launched here. Every setter, picker and title edit recomputes whether the confirm button is
 * enabled. On confirm, BuildNoticeParamsTask turns the view and field state into a request map and
 * publishNotice sends it. Failed sends offer a retry with the same map.
 */
package com.ralrano.model.admin.create;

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
 * The click handler compares the clicked view against the stored widgets, so every widget wired in
 * initViews must also be one of those fields.
 */
public class SuperCreateNoticeFragment2 extends Fragment implements View.OnClickListener {
	public static final String TAG = SuperCreateNoticeFragment2.class.getSimpleName();
	
	private TextView					mTitleLeftBtn;				// 顶部左侧按钮(上一步)
	private TextView					mTitleRightBtn;				// 顶部右侧按钮(取消)
	private TextView					mTitleCountTip;				// 标题上的限定字数显示
	
	private EditText					mTitleEdit;					// 标题上的输入框
	private RelativeLayout				mStartTimeBtn;				// 发布的开始时间
	private RelativeLayout				mSendToBtn;					// 选择推送给谁
	private RelativeLayout				mTypeBtn;					// 选择类型
	private RelativeLayout				mDeadlineBtn;				// 选择截止时间
	
	private TextView					mSendToText;				// 接收人控件
	private TextView					mTypeText;					// 类型控件
	private TextView					mDeadlineText;				// 截止时间控件
	private TextView					mStartTimeText;				// 开始时间控件
	
	private Button						mConfirmPushBtn;			// 确定推送
	
	private CalendarPickerView 			mDatePickView;				// 日历日期选择控件
	private MPSCustom2BDialog 			mDatePickDialog;    	    // 日历选择框
	private VolleyRequestHelper			mRequestHelper;				// 网络请求
	private MPSWaitDialog				mWaitDialog;
	
	/**
	 * Units follow calculateLength: a CJK character counts as 1 and an ASCII character as 0.5, so
	 * 32 CJK characters or 64 ASCII characters fill the limit.
	 */
	private final int 					MAX_TITLE_COUNT = 32; 		// 字数限制为32个汉字或者64个英文字符
	private boolean						mIsSelectAllMode;			// 是否全部发送(发送给所有人)
	private String 						mSelectAllFilterParams;		// 搜索全部满足条件的参数
	private String						mDefaultTypeTxt;			// 默认类型控件文本
	private String						mDefaultMemberTxt;			// 默认接收人控件文本
	private JSONObject					mTypeJsonObj;				// 类型json对象
	private List<SuperMemberEntity> 	mMembers = new ArrayList<SuperMemberEntity>();	// 选择的发送对象
	/**
	 * A value of 0 means no start time has been picked; the label then reads "立即" and no
	 * start_time is sent.
	 */
	private long						mStartTimeMillis;			// 开始时间毫秒数
	/**
	 * Set only by the default deadline in the MIDH package branch of initViews and by the MIDH
	 * deadline picker; otherwise it stays 0.
	 */
	private long						mDeadlineMillis;			// 截止时间毫秒数
	private boolean 					mIsReSend = false;			// 是否是"重新发送"
	
	public SuperCreateNoticeFragment2() {
	}
	
	/**
	 * In resend mode initViews hides the back button and shows the cancel button, so the user
	 * cannot return to the first step.
	 */
	public SuperCreateNoticeFragment2(boolean isReSend) {
		this.mIsReSend = isReSend;
	}
	
	/**
	 * 计算分享内容的字数，一个汉字=两个英文字母 一个英文,标点=1个字节 中 文汉字和符号 =2个字节
	 */
	private long calculateLength(CharSequence c) {
		// Accumulated as a double because ASCII characters add half a unit each.
		double len = 0;
		for (int i = 0; i < c.length(); i++) {
			int tmp = (int) c.charAt(i);
			// Only codes 1 to 126 count as half; code 0, code 127 and every non-ASCII character
			// count as a full unit. For example, "ab中" gives 0.5 + 0.5 + 1 = 2.
			if (tmp > 0 && tmp < 127) {
				len += 0.5;
			} else {
				len++;
			}
		}

		// Flooring drops a trailing half unit, so "abc" measures 1 and 65 ASCII characters measure
		// 32, which still fits the limit.
		return (long) Math.floor(len);
	}
	
	private void calculateLeftCount(){
		// The tip shows the remaining units and is refreshed after every edit by the title
		// watcher.
		mTitleCountTip.setText(String.valueOf(MAX_TITLE_COUNT - calculateInputCount()));
	}
	
	private long calculateInputCount (){
		return calculateLength(this.mTitleEdit.getText().toString());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated without a parent, so its root layout parameters are not taken
		// from the container.
		return inflater.inflate(R.layout.v4_super_create_notice_frg2, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews();
	}
	
	private void initViews() {
		// Default recipient and type labels are read before the views are bound because later code
		// writes them into the text views.
		this.mDefaultMemberTxt = getString(ralrano.core.R.string.super_all_members);
		this.mDefaultTypeTxt = getString(ralrano.core.R.string.super_other);
		this.mWaitDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, false, null);
		this.mRequestHelper = AppConfig.getRequestHelper(TAG);
		
		this.mTitleLeftBtn = (TextView) getView().findViewById(R.id.titlebar_left_btn);
		this.mTitleRightBtn = (TextView) getView().findViewById(R.id.titlebar_right_btn);
		this.mTitleCountTip = (TextView) getView().findViewById(R.id.create_title_tip);
		this.mTitleEdit = (EditText) getView().findViewById(R.id.create_title_edit);
		// Disabling long-click blocks the paste menu, so text normally arrives one key at a time,
		// which the title watcher's truncation loop relies on.
		this.mTitleEdit.setLongClickable(false);
		this.mSendToBtn = (RelativeLayout) getView().findViewById(R.id.create_sendto_btn);
		this.mTypeBtn = (RelativeLayout) getView().findViewById(R.id.create_type_btn);
		this.mDeadlineBtn = (RelativeLayout) getView().findViewById(R.id.create_deadline_btn);
		this.mSendToText = (TextView) getView().findViewById(R.id.create_sendto);
		this.mTypeText = (TextView) getView().findViewById(R.id.create_type);
		this.mDeadlineText = (TextView) getView().findViewById(R.id.create_deadline);
		this.mConfirmPushBtn = (Button) getView().findViewById(R.id.create_push_btn);
		this.mStartTimeBtn = (RelativeLayout) getView().findViewById(R.id.create_starttime_btn);
		this.mStartTimeText = (TextView) getView().findViewById(R.id.create_start);
		
		//事件绑定
		this.mTitleLeftBtn.setOnClickListener(this);
		this.mTitleRightBtn.setOnClickListener(this);
		this.mSendToBtn.setOnClickListener(this);
		this.mTypeBtn.setOnClickListener(this);
		this.mStartTimeBtn.setOnClickListener(this);
		this.mDeadlineBtn.setOnClickListener(this);
		this.mConfirmPushBtn.setOnClickListener(this);
		
		// Outside resend mode the visibility of both title buttons is left as the layout defines
		// it.
		if (mIsReSend) {
			this.mTitleLeftBtn.setVisibility(View.INVISIBLE);
			this.mTitleRightBtn.setVisibility(View.VISIBLE);
		}
		this.mTitleEdit.addTextChangedListener(TitleTextWatcher);
		//让光标置于内容末尾
		this.mTitleEdit.setSelection(this.mTitleEdit.length());
		// Called once here so the tip shows the full 32 before the user types anything.
		calculateLeftCount();
		
		//默认开始时间为立即，截止时间为七天后
		this.mStartTimeText.setText("立即");
		
		// Seven days is 604,800,000 ms, which still fits in an int, so the product does not
		// overflow before it is added to the current time.
		String next7Day = new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis() + 1000*60*60*24*7);
		
		//MIDH版截止时间默认设置为7天后的 23:59:00
		if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
			// In the MIDH packages the default deadline is 23:59:00 on the day seven days ahead.
			// The same string is parsed back so that mDeadlineMillis matches the label and the
			// start-time check has a bound to compare against.
			this.mDeadlineText.setText(next7Day + " 23:59:00");
			
			try {
				Date deadlineDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(next7Day + " 23:59:00");
				mDeadlineMillis = deadlineDate.getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		else {
			this.mDeadlineText.setText(next7Day);
		}
		
		// The type label starts with the default text while mTypeJsonObj is still null, so no
		// category is sent until setTypeValue supplies one.
		this.mTypeText.setText(mDefaultTypeTxt);
		
		//MIDH版开始时间允许用户自己设置
		if(AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())){
			// Only the MIDH packages show the start-time row; elsewhere it is hidden and
			// mStartTimeMillis stays 0.
			this.mStartTimeBtn.setVisibility(View.VISIBLE);
		}
		else{
			this.mStartTimeBtn.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Keeps the title within MAX_TITLE_COUNT by deleting characters, then refreshes the count tip
	 * and the confirm button.
	 */
	private TextWatcher TitleTextWatcher = new TextWatcher() {
		private int editStart;
		private int editEnd;
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// The cursor position is captured before any deletion so the loop can remove the
			// characters just typed rather than characters at the end of the text.
			editStart = mTitleEdit.getSelectionStart();
			editEnd = mTitleEdit.getSelectionEnd();
			
			// 先去掉监听器，否则会出现栈溢出
			mTitleEdit.removeTextChangedListener(TitleTextWatcher);
			
			// Each pass deletes the character before the cursor and steps the cursor back. For
			// example, with 32 CJK characters plus one "a", the length is floor(32.5) = 32 and
			// nothing is removed; a second "a" makes it 33, so that "a" is deleted.
			while (calculateLength(s.toString()) > MAX_TITLE_COUNT) { // 当输入字符个数超过限制的大小时，进行截断操作
				s.delete(editStart - 1, editEnd);
				editStart--;
				editEnd--;
			}
			// The cursor is put back at the last deletion point so typing continues where it
			// stopped.
			mTitleEdit.setSelection(editStart);
			
			// 恢复监听器
			mTitleEdit.addTextChangedListener(TitleTextWatcher);
			
			// The tip and the button state are refreshed after the listener is re-attached, so
			// they reflect the text as truncated.
			calculateLeftCount();
			mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
		}
	};
	
	//判断确定按钮是否可用
	private boolean isSubmitButtonEnable() {
		// A non-empty title is required, together with either select-all mode or at least one
		// chosen member or group; the category and times do not affect the result.
		return mTitleEdit.length() != 0 && (mIsSelectAllMode || (mMembers != null && mMembers.size() != 0));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The soft keyboard is hidden whenever the fragment resumes, including on return from the
		// member and type screens.
		InputMethodManager mInputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		mInputManager.hideSoftInputFromWindow(this.mTitleEdit.getWindowToken(), 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pending publish requests are cancelled when the screen is destroyed. Their callbacks then
		// should not run against a destroyed fragment.
		if (this.mRequestHelper != null) {
			this.mRequestHelper.cancelRequest();
		}
	}
	
	@Override
	public void onClick(View v) {
		// Rapid repeated taps are dropped before dispatch, which keeps the pickers and screens
		// from opening twice.
		if (GKUtils.isFastDoubleClick()) {
			return;
		}
		// The back button switches the hosting pager to its first page, which assumes the activity
		// is a SuperCreateNoticePager.
		if (v == mTitleLeftBtn) {
			if (getActivity() != null) {
				((SuperCreateNoticePager) getActivity()).switchToFragment(0);
			}
		}
		else if (v == mTitleRightBtn) {
			// Cancelling asks for confirmation first; only the positive button closes the
			// activity, and the entered data is discarded.
			MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(getActivity());
			builder.setTitle(ralrano.core.R.string.dialog_general_title2);
			builder.setMessage(ralrano.core.R.string.push_giveup_tip);
			builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {

				@Override
				public void onPositiveClick(Dialog dialog) {
					//强制收键盘
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mTitleEdit.getWindowToken(), 0);
					// The keyboard is hidden before finish so it does not stay on screen during
					// the exit animation.
					getActivity().finish();
					getActivity().overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
				}
			});
			builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
			builder.create().show();
		}
		else if (v == mSendToBtn) {
			// The member picker gets the current selection so it can reopen with the same members
			// checked.
			Intent intent = new Intent(getActivity(), SuperCreateAddMemberPager.class);
			intent.putExtra("is_pushtask_feature", true); // 是否从推送任务入口进入
			// Select-all is only handed on when no search filter was applied; a filtered
			// select-all reopens as a normal selection.
			if (mIsSelectAllMode && GeneralTools.isEmpty(mSelectAllFilterParams)) {
				intent.putExtra("is_select_all_mode", true);
			}
			else {
				intent.putExtra("is_select_all_mode", false);
			}
			intent.putParcelableArrayListExtra("selected_members", (ArrayList) mMembers);
			// The activity, not the fragment, starts the picker with request code 1, so the result
			// reaches the activity's onActivityResult.
			getActivity().startActivityForResult(intent, 1);
			getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
		}
		else if (v == mTypeBtn) {
			// The current category id is passed so the type picker can mark it; request code 2
			// distinguishes this result at the activity.
			Intent intent = new Intent(getActivity(), SuperCreateAddTypePager.class);
			if (mTypeJsonObj != null) {
				intent.putExtra("selected_id", mTypeJsonObj.optString("id"));
			}
			getActivity().startActivityForResult(intent, 2);
			getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
		}
		else if(v == mStartTimeBtn){
			// The picker opens on the chosen start time, or on the current time when none was set.
			new SlideDateTimePicker.Builder(getActivity().getSupportFragmentManager())
	         .setListener(new SlideDateTimeListener() {
				@Override
				public void onDateTimeSet(Date date) {
					// A start time at or before now, or at or after the deadline, is rejected with
					// a toast and leaves the previous value unchanged.
					if(date.getTime() <= System.currentTimeMillis()){
						GeneralTools.showToast(getActivity(), "开始时间不能小于当前时间！");
					}
					else if(date.getTime() >= mDeadlineMillis){
						GeneralTools.showToast(getActivity(), "开始时间不能大于过期时间！");
					}
					else {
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
		}
		else if (v == mDeadlineBtn) {
			// MIDH packages pick a date and time. Other packages use a calendar dialog with days
			// only, because the time of day is appended when the request is built.
			if(AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())){
				new SlideDateTimePicker.Builder(getActivity().getSupportFragmentManager())
		         .setListener(new SlideDateTimeListener() {
					@Override
					public void onDateTimeSet(Date date) {
						// The deadline must be after now and after the start time; with no start
						// time set, mStartTimeMillis is 0 and only the first check can fail.
						if(date.getTime() <= System.currentTimeMillis()){
							GeneralTools.showToast(getActivity(), "过期时间不能小于当前时间！");
						}
						else if(date.getTime() <= mStartTimeMillis){
							GeneralTools.showToast(getActivity(), "过期时间不能小于开始时间！");
						}
						else {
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
			}
			else {
				// The calendar view is prepared in an AsyncTask while the wait dialog is showing,
				// and the dialog opens in onPostExecute.
				new ShowDatePickerDialogThread().execute();
			}
		}
		else if (v == mConfirmPushBtn) { // 确定按钮
			// A title of spaces alone is rejected here even though it enables the button, because
			// the check trims the text.
			if (GeneralTools.isEmpty(mTitleEdit.getText().toString().trim())) {
				GeneralTools.showToast(getActivity(), getString(ralrano.core.R.string.task_title_bar_notices) + getString(ralrano.core.R.string.super_title_empty));
			}
			else {
				// Building the parameters runs as an AsyncTask and publishNotice is called from
				// its onPostExecute.
				new BuildNoticeParamsTask().execute();
			}
		}
	}
	
	/**
	 * 获得发送对象
	 * @param isAllSelect	是否全选
	 * @param allCount		全选时总共的人数
	 * @param members		被选中的对象
	 */
	public void setSendToMembers(boolean isAllSelect, int allCount, String filterParams, List<SuperMemberEntity> members) {
		// The selection is replaced, not merged: the list is cleared and then refilled, so passing
		// null or an empty list leaves no members.
		this.mIsSelectAllMode = isAllSelect;
		this.mSelectAllFilterParams = filterParams;
		this.mMembers.clear();
		if (members != null && members.size() > 0) {
			this.mMembers.addAll(members);
		}
		
		// Member type 0 counts as a user and type 1 as a group; other types are ignored in the
		// label.
		int userCount = 0; // 用户人数
		int groupCount = 0; // 用户组数量
		// In select-all mode with a filter, the filtered total is the starting count and
		// individually chosen users are added on top. For example, allCount 120 plus 2 users and 1
		// group gives 122 users and 1 group.
		if (isAllSelect) {
			userCount = allCount;
		}
		for (SuperMemberEntity member : this.mMembers) {
			if (member.getMemberType() == 0) {
				userCount++;
			}
			if (member.getMemberType() == 1) {
				groupCount++;
			}
		}
		
		//全选且没有搜索条件时，显示发送给所有人:全部
		if (mIsSelectAllMode && GeneralTools.isEmpty(mSelectAllFilterParams)) {
			// An unfiltered select-all always shows the "all members" label, whatever the counts
			// are.
			mSendToText.setTextColor(Color.parseColor("#313131"));
			this.mSendToText.setText(ralrano.core.R.string.super_all_members);
		}
		else { // 最右边TextView的文本显示
			// The label lists users, groups or both; with nothing selected it falls back to the
			// hint text, which also replaces mDefaultMemberTxt.
			if (userCount != 0 && groupCount != 0) {
				mDefaultMemberTxt = userCount + getString(ralrano.core.R.string.super_course_one_member) + "," + groupCount + getString(ralrano.core.R.string.super_course_one_group);
			}
			else if (userCount != 0) {
				mDefaultMemberTxt = userCount + getString(ralrano.core.R.string.super_course_one_member);
			}
			else if (groupCount != 0) {
				mDefaultMemberTxt = groupCount + getString(ralrano.core.R.string.super_course_one_group);
			}
			else {
				mDefaultMemberTxt = getString(ralrano.core.R.string.survey_sendto_hint);
			}
			mSendToText.setTextColor(Color.parseColor("#313131"));
			this.mSendToText.setText(mDefaultMemberTxt);
		}
		// The button is re-evaluated because a new selection may satisfy or break the recipient
		// requirement.
		mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
	}
	
	/**
	 * 设置选择的类型
	 * @param jsonObj	类型json对象
	 */
	public void setTypeValue(JSONObject jsonObj) {
		// A null argument keeps the previous category rather than clearing it, so the label simply
		// refreshes to the stored choice.
		if (jsonObj != null) {
			this.mTypeJsonObj = jsonObj;
		}
		if (mTypeJsonObj != null) {
			mTypeText.setText(mTypeJsonObj.optString("name"));
		}
		mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
	}
	
	/**
	 * Posts params to the quick-publish endpoint and turns the outcome into one of three dialogs;
	 * the wait dialog shown by BuildNoticeParamsTask is dismissed in every callback.
	 */
	private void publishNotice(final Map<String, Object> params) {
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mWaitDialog.dismiss();
				// A reply with code 0 counts as success and any other code offers a retry; a null
				// reply only closes the wait dialog.
				if (response != null) {
					int code = response.optInt("code");
					if (code == 0) {
						showDialogWhenPublishSuccessed();
					}
					else {
						showDialogWhenPublishFailed(params);
					}
				}
			}
		};
		
		// Error replies are sorted by HTTP status: 401 and 403 go to the token-expired alert, 400
		// shows a plain failure notice without retry, and everything else offers a retry.
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mWaitDialog.dismiss();
				
				// Errors without a network response, such as timeouts, skip the status checks and
				// go straight to the retry dialog.
				if (error != null && error.networkResponse != null) {
					int code = error.networkResponse.statusCode;
					
					// token过期
					if (code == 401 || code == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
						return;
					}
					// 发布不成功有400错误类型时
					else if(error.networkResponse.statusCode == 400) {
						MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(getActivity());
						builder.setTitle(ralrano.core.R.string.dialog_general_title);
						builder.setMessage(getString(ralrano.core.R.string.super_create_failed));
						builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
						builder.create().show();
						return;
					}
				}
				// Reached for statuses other than 400, 401 and 403, and for errors with no network
				// response.
				showDialogWhenPublishFailed(params);
			}
		};
		
		// The endpoint is built from the v3 host, and the body is the parameter map posted as
		// JSON.
		String url = AppConfig.getHostV3() + "notification/task/quick-publish/";
		mRequestHelper.getJSONObject4PostWithJsonParam(url, params, AppConfig.HTTP_TIMEOUT, true, success, error);
	}
	
	/**
	 * Retrying resends the same map without rebuilding it, so edits made since the first attempt
	 * are not included.
	 */
	private void showDialogWhenPublishFailed(final Map<String, Object> params) {
		MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(getActivity());
		builder.setTitle(ralrano.core.R.string.dialog_general_title);
		builder.setMessage(ralrano.core.R.string.plantask_publish_failed);
		builder.setOnPositiveClickListener(ralrano.core.R.string.plantask_publish_again, new MPSAlertInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dialog) {
				dialog.dismiss();
				// The retry calls publishNotice directly, so the wait dialog is not shown again,
				// but its dismiss calls still run on the reply.
				publishNotice(params);
			}
		});
		builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
		builder.create().show();
	}
	
	/**
	 * The single-button success dialog is the only exit after a successful publish.
	 */
	private void showDialogWhenPublishSuccessed() {
		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(getActivity());
		builder.setTitle(ralrano.core.R.string.dialog_general_title);
		builder.setMessage(ralrano.core.R.string.plantask_publish_success);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dlg) {
				dlg.dismiss();
				//通知任务列表刷新数据
				OnTaskRefreshListener listener = (OnTaskRefreshListener) MPSSuperHistoryFragment.listeners.getListener();
				if (listener != null) {
					listener.onTaskRefresh();
				}
				//关闭当前界面
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
			}
		});
		builder.create().show();
	}
	
	/** 处理网络请求的参数 */
	class BuildNoticeParamsTask extends AsyncTask<Void, Map<String, Object>, Map<String, Object>> {
		/**
		 * Shows the wait dialog before building starts; the dialog stays up until publishNotice's
		 * reply callback dismisses it.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mWaitDialog.show();
		}
		
		@Override
		protected Map<String, Object> doInBackground(Void... params) {
			// Keys are name, optional start_time, expired_time, optional category, either
			// send_to_all or user_search with groups and users, and content.
			Map<String, Object> reqParams = new HashMap<String, Object>();
			try {
				reqParams.put("name", mTitleEdit.getText().toString().trim());
				
				// start_time is sent only in the MIDH packages, and only after a time has been
				// picked, since the default label "立即" is skipped.
				if(AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())){
					String startTime = mStartTimeText.getText().toString().trim();
					if(!GeneralTools.isEmpty(startTime) && !"立即".equals(startTime)){
						reqParams.put("start_time", startTime);
					}
				}
				
				//MIDH版截止时间已包含时分秒，其他版本补上当天的 23:59:59
				if(AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())){
					// The MIDH label already holds a full date and time; other packages have only
					// a date, so 23:59:59 is appended to end the deadline at the close of that
					// day.
					reqParams.put("expired_time", mDeadlineText.getText().toString().trim());
				}
				else {
					reqParams.put("expired_time", mDeadlineText.getText().toString().trim() + " 23:59:59");
				}
				
				// The category is sent as the integer id from the selected type object and is left
				// out when no type was chosen.
				if (mTypeJsonObj != null) {
					reqParams.put("category", mTypeJsonObj.optInt("id"));
				}
				
				//全选且没有搜索条件时，发送给所有人
				if (mIsSelectAllMode && GeneralTools.isEmpty(mSelectAllFilterParams)) {
					// An unfiltered select-all sends only this flag, with no user or group lists.
					reqParams.put("send_to_all", true);
				}
				else {
					//获取用户Id集和组Id集
					if (GeneralTools.isEmpty(mSelectAllFilterParams)) {
						// user_search is always present outside send-to-all: an empty object when
						// there is no filter, otherwise the filter string parsed as JSON.
						reqParams.put("user_search", new JSONObject());
					}
					else {
						reqParams.put("user_search", new JSONObject(mSelectAllFilterParams));
					}
					// Group ids come from each member JSON's "id" field and user ids from its
					// "user" field; an empty array is left out of the map.
					if (mMembers != null && mMembers.size() > 0) {
						JSONArray groupArr = new JSONArray();
						JSONArray userArr = new JSONArray();
						for (SuperMemberEntity entity : mMembers) {
							if (entity.getMemberType() == 1) {
								groupArr.put(new JSONObject(entity.getMemberJson()).optInt("id"));
							}
						}
						for (SuperMemberEntity entity : mMembers) {
							if (entity.getMemberType() == 0) {
								userArr.put(new JSONObject(entity.getMemberJson()).optInt("user"));
							}
						}
						if (groupArr.length() > 0) {
							reqParams.put("groups", groupArr);
						}
						if (userArr.length() > 0) {
							reqParams.put("users", userArr);
						}
					}
				}
				
				// The notice body comes from the pager's first step; when the activity is gone,
				// content is sent with only its type.
				String content = null;
				if (getActivity() != null) {
					content = ((SuperCreateNoticePager) getActivity()).getContent();
				}
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("type", "notice");
				if (content != null) {
					jsonObj.put("content_txt", content);
				}
				reqParams.put("content", jsonObj);
			} catch (Exception e) {
				// Any exception is printed and the partly filled map is still returned, so
				// onPostExecute posts whatever keys were added before the failure.
				e.printStackTrace();
			}
			
			return reqParams;
		}
		
		@Override
		protected void onPostExecute(Map<String, Object> params) {
			super.onPostExecute(params);
			// Hands the finished map to publishNotice, which makes the network call.
			publishNotice(params);
		}
	}
	
	/** 显示月历窗口 */
	class ShowDatePickerDialogThread extends AsyncTask<Void, Boolean, Boolean> {
		
		/**
		 * Shows the wait dialog while the calendar view is inflated and initialized, then builds
		 * the deadline dialog around it.
		 */
		@Override
		protected void onPreExecute() {
			mWaitDialog.show();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Selectable dates run from today to one year ahead, with today preselected.
			Calendar nextYear = Calendar.getInstance();
			nextYear.add(Calendar.YEAR, 1);
			
			mDatePickView = (CalendarPickerView) getActivity().getLayoutInflater().inflate(R.layout.calendar_picker_dialog, null, false);
			mDatePickView.init(new Date(), nextYear.getTime()).withSelectedDate(new Date());
			
			return mDatePickView != null ? true : false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog is built only when a calendar view exists; the wait dialog is dismissed
			// in either case.
			if (result) {
				MPSCustom2BDialog.Builder builder = new MPSCustom2BDialog.Builder(getActivity());
				builder.setTitle(ralrano.core.R.string.plantask_set_deadline);
				builder.setCustomView(mDatePickView);
				builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_finish, new MPSAlertInterface.PositiveClickListener() {
	
					@Override
					public void onPositiveClick(Dialog dialog) {
						dialog.dismiss();
						// Only the date part is written to the label; BuildNoticeParamsTask adds
						// the time of day later.
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
						String format = dateFormat.format(mDatePickView.getSelectedDate().getTime());
						mDeadlineText.setText(format);
						
						mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
					}
				});
	
				builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
				// The dialog is kept in a field so that the height can be set after it is shown.
				mDatePickDialog = builder.create();
				mDatePickDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						// The calendar adjusts its own dimensions once the dialog window exists.
						mDatePickView.fixDialogDimens();
					}
				});
				mDatePickDialog.show();
	
				// The height is applied after show, using the calendar_max_height dimension.
				int height = getResources().getDimensionPixelSize(ralrano.core.R.dimen.calendar_max_height);
				mDatePickDialog.setCustomViewHeight(height);
			}
			mWaitDialog.dismiss();
		}
	};
}
