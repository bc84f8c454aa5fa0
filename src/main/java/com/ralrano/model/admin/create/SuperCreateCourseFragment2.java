/*
 * Second step of a course-creation flow: it collects a title under a weighted length limit, a
 * course type, recipients, a deadline and, in MIDH package builds only, a start time, then
 * publishes the course. The host SuperCreateCoursePager supplies the chapter list, and the public
 * setters setSendToMembers and setTypeValue refresh the form and the confirm button. Publishing
 * posts each chapter to the material endpoint one at a time from inside the response callbacks.
 * BuildCourseParamsTask then assembles the request map and publishCourse posts it, with a retry
 * dialog on failure. In resend mode the upload step is skipped and sections come from the
 * "recontent" argument.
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
import com.ralrano.modules.SuperChapterEntity;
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

public class SuperCreateCourseFragment2 extends Fragment implements
		View.OnClickListener {

	public static final String TAG = SuperCreateCourseFragment2.class
			.getSimpleName();

	/**
	 * Limit in the weighted units of calculateLength, where ASCII characters count half, so about
	 * 64 ASCII characters or 32 other characters fit.
	 */
	private final int MAX_TITLE_COUNT = 32;

	private String mDefaultMemberTxt;// 默认发送对象
	private String mDefaultTypeTxt;// 默认课程类型

	private TextView mTitleLeftBtn;
	private TextView mTitleRightBtn;
	private TextView mTitleCountTip;
	private EditText mTitleEdit;
	private RelativeLayout mStartTimeBtn;
	private TextView mStartTimeText;
	private RelativeLayout mSendToBtn;
	private RelativeLayout mTypeBtn;
	private RelativeLayout mDeadlineBtn;
	private TextView mSendToText;
	private TextView mTypeText;
	private TextView mDeadlineText;
	private Button mConfirmPushBtn;
	private MPSCustom2BDialog mDatePickDialog;
	private CalendarPickerView mDatePickView;
	private MPSWaitDialog mWaitDialog;
	private VolleyRequestHelper mRequestHelper;

	private boolean mIsSelectAllMode;// 是否是全选模式,就是发送列表中传入的值，此值为true且mSelectAllFilterParams为null才为全选。
	private String mSelectAllFilterParams;// 全选模式的filter，当为非全选时，则为null.
	private JSONObject mTypeJsonObj;// 课程类型的json对象
	/**
	 * Zero means no start time was picked and the label still reads the immediate text; the
	 * deadline picker compares against this, so a zero value lets any future deadline pass.
	 */
	private long mStartTimeMillis;// 开始时间毫秒数
	/**
	 * Set at init only in MIDH builds, and later by the date-time picker; the date-only calendar
	 * dialog used by other builds changes the label but not this field.
	 */
	private long mDeadlineMillis;// 截止时间毫秒数

	/**
	 * The same list instance is kept for the fragment's life: setSendToMembers clears and refills
	 * it, and the member picker receives it as the current selection.
	 */
	private List<SuperMemberEntity> mMembers = new ArrayList<SuperMemberEntity>();// 发送对象列表

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated without a parent; views are looked up later through getView(), which only
		// returns this view after onCreateView has returned it.
		View contentView = inflater.inflate(R.layout.v4_super_create_course_frg2, null);
		return contentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Arguments are read before initViews because initViews uses mIsReSend to decide which
		// title button is shown.
		if(getArguments() != null) {
			mIsReSend = getArguments().getBoolean("is_resend", false);
			mReSendString = getArguments().getString("recontent");
		}

		initViews();
	}

	private void initViews() {

		mDefaultMemberTxt = getString(ralrano.core.R.string.super_all_members);
		mDefaultTypeTxt = getString(ralrano.core.R.string.super_other);
		mWaitDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg,
				false, null);
		// Helper tagged with this class name; onDestroy cancels its pending requests through the
		// same instance.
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

		// ///////////////////////////////init view states.////////////////////////
		mTitleLeftBtn.setOnClickListener(this);
		mTitleRightBtn.setOnClickListener(this);
		mStartTimeBtn.setOnClickListener(this);
		mSendToBtn.setOnClickListener(this);
		mTypeBtn.setOnClickListener(this);
		mDeadlineBtn.setOnClickListener(this);
		mConfirmPushBtn.setOnClickListener(this);

		//重新发布
		if(mIsReSend) {
			mTitleLeftBtn.setVisibility(View.INVISIBLE);
			mTitleRightBtn.setVisibility(View.VISIBLE);
		}

		// 初始化标题EditText
		mTitleEdit.addTextChangedListener(TitleTextWatcher);
		// Moves the cursor to the end and shows the remaining count, so any prefilled title is
		// already counted.
		mTitleEdit.setSelection(mTitleEdit.length());
		calculateLeftCount();

		// 开始时间默认为立即
		mStartTimeText.setText("立即");

		// 截止时间默认为当前时间+7天
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// 604800000 ms is 7 × 24 × 3600 × 1000, i.e. seven days from now, formatted as a date
		// only.
		String deadlineDefaultStr = format.format(new Date(System.currentTimeMillis() + 604800000L));
		// MIDH builds show the default deadline at 23:59:00 and parse it back into millis so that
		// the start-time check has an upper bound. If parsing fails, mDeadlineMillis stays 0, and
		// every start time is then rejected as later than the deadline.
		if(AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())){
			mDeadlineText.setText(deadlineDefaultStr + " 23:59:00");	
			SimpleDateFormat formats = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
			try {
				Date d = formats.parse(deadlineDefaultStr +" 23:59:00");
				mDeadlineMillis = d.getTime();			
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}else{
			// Other builds keep a date-only label; BuildCourseParamsTask appends " 23:59:59" when
			// it publishes.
			mDeadlineText.setText(deadlineDefaultStr);
		}

		// 课程类型默认值
		mTypeText.setText(mDefaultTypeTxt);

		// The start-time row is hidden outside MIDH builds, so start_time is never sent there.
		if(AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())){
			mStartTimeBtn.setVisibility(View.VISIBLE);
		}else{
			mStartTimeBtn.setVisibility(View.GONE);
		}	
	}

	/**
	 * 按钮是否可用，标题不为空且发送对象不为空才可用。
	 */
	private boolean isSubmitButtonEnable() {
		// Raw length is used, so a whitespace-only title enables the button; the confirm handler
		// then rejects it after trimming. Select-all mode passes even with an empty member list,
		// e.g. title "a", all-select on, no members gives true.
		return mTitleEdit.length() != 0
				&& (mIsSelectAllMode || (mMembers != null && mMembers.size() != 0));
	}

	@Override
	public void onResume() {
		super.onResume();

		// Hides the soft keyboard each time the page resumes, e.g. after returning from a picker.
		InputMethodManager mInputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		mInputManager.hideSoftInputFromWindow(mTitleEdit.getWindowToken(), 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the helper's pending requests when the page is destroyed, including a
		// material upload or publish still in flight.
		if (mRequestHelper != null) {
			mRequestHelper.cancelRequest();
		}
	}

	@Override
	public void onClick(View v) {

		// Rapid repeat taps are dropped, so one quick double tap cannot start two pickers or two
		// publish chains.
		if (GKUtils.isFastDoubleClick()) return;

		// 左按钮返回上一页
		if (v == mTitleLeftBtn) {
			if(getActivity() != null){
				((SuperCreateCoursePager)getActivity()).switchToFragment(0);
			}
			return;
			
		} else if(v == mTitleRightBtn){
			 // 放弃对话框
            MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(getActivity());
            builder.setTitle(ralrano.core.R.string.dialog_general_title2);
            builder.setMessage(ralrano.core.R.string.push_giveup_tip);
            builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
                @Override
                public void onPositiveClick(Dialog dialog) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mTitleEdit.getWindowToken(), 0);
                    getActivity().finish();
        			getActivity().overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
                }
            });
            builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
            builder.create().show();
            return;
        }

		// 发送对象
		if (v == mSendToBtn) {
			Intent intent = new Intent(getActivity(), SuperCreateAddMemberPager.class);
			intent.putExtra("is_pushtask_feature", true);
			// The picker opens in select-all mode only for an unfiltered all-select; a filtered
			// selection is reopened as an explicit member list.
			if (mIsSelectAllMode && GeneralTools.isEmpty(mSelectAllFilterParams)) {
				intent.putExtra("is_select_all_mode", true);
			} else {
				intent.putExtra("is_select_all_mode", false);
			}
			// mMembers was created as an ArrayList, so the cast holds; the picker gets the current
			// selection to pre-mark it.
			intent.putParcelableArrayListExtra("selected_members", (ArrayList<? extends Parcelable>)mMembers);
			// Started from the activity, so the result for request code 7 is delivered to the
			// activity's onActivityResult, not this fragment's.
			getActivity().startActivityForResult(intent, 7);
			getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
			// 课程类型
		} else if (v == mTypeBtn) {
			Intent intent = new Intent(getActivity(), SuperCreateAddTypePager.class);
			if (mTypeJsonObj != null) {
				// Passes the chosen type id so the type picker can mark it; request code 8 is also
				// delivered to the activity.
				intent.putExtra("selected_id", mTypeJsonObj.optString("id"));
			}
			getActivity().startActivityForResult(intent, 8);
			getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
			// 选择开始时间
		} else if (v == mStartTimeBtn) {
			// The picker opens at now when no start time is set, otherwise at the previously
			// chosen time.
			new SlideDateTimePicker.Builder(getActivity().getSupportFragmentManager())
        		.setListener(new SlideDateTimeListener() {
        			@Override
        			public void onDateTimeSet(Date date)
        			{
        				// A start time must be strictly after now and strictly before the
        				// deadline; picking exactly the deadline is rejected because the check
        				// uses >=.
        				if (date.getTime() <= System.currentTimeMillis()) {// 开始时间不能小于当前时间
        					GeneralTools.showToast(getActivity(), "开始时间不能小于当前时间！");
        				} else if(date.getTime() >= mDeadlineMillis){
        					GeneralTools.showToast(getActivity(), "开始时间不能大于过期时间！");
        				} else {
        					mStartTimeMillis = date.getTime();
        					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        					String startTimeStr = format.format(date);
        					mStartTimeText.setText(startTimeStr);
        					mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
        				}
        			}
        		})
        		.setInitialDate(new Date(mStartTimeMillis == 0 ? System.currentTimeMillis() : mStartTimeMillis))
        		.setIs24HourTime(true)
        		.build()
        		.show();
		// 设定截止时间
		} else if (v == mDeadlineBtn) {
			// MIDH builds pick a full date and time for the deadline; other builds use the
			// date-only calendar built in ShowDatePickerDialogThread.
			if(AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())){
				new SlideDateTimePicker.Builder(getActivity().getSupportFragmentManager())
	    		.setListener(new SlideDateTimeListener() {
	    			@Override
	    			public void onDateTimeSet(Date date)
	    			{
	    				if (date.getTime() <= System.currentTimeMillis()) {
	    					GeneralTools.showToast(getActivity(), "过期时间不能小于当前时间！");
	    				} else if(date.getTime() <= mStartTimeMillis){
	    					GeneralTools.showToast(getActivity(), "过期时间不能小于开始时间！");
	    				} else {
	    					mDeadlineMillis = date.getTime();
	    					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    					String deadlineStr = format.format(date);
	    					mDeadlineText.setText(deadlineStr);
	    					mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
	    				}
	    			}
	    		})
	    		.setInitialDate(new Date(mDeadlineMillis))
	    		.setIs24HourTime(true)
	    		.build()
	    		.show();
			}else{
				new ShowDatePickerDialogThread().execute();
			}
			
			// 确认上传按钮
		} else if (v == mConfirmPushBtn) {
			// The trimmed title is checked here because the button's enabled state only looks at
			// the raw length.
			if (GeneralTools.isEmpty(mTitleEdit.getText().toString().trim())) {
				GeneralTools.showToast(getActivity(), getString(ralrano.core.R.string.task_title_bar_course)+ getString(ralrano.core.R.string.super_title_empty));
			} else if(mIsReSend && !GeneralTools.isEmpty(mReSendString)){
				new BuildCourseParamsTask().execute();
			} else {
				// With no host or an empty chapter list, nothing happens: no dialog is shown and
				// no request is sent.
				List<SuperChapterEntity> chapters = null;
				if(getActivity() != null){
					chapters = ((SuperCreateCoursePager)getActivity()).getChapters();
				}
				if (chapters != null && chapters.size() > 0) {
					// The wait dialog stays up across the whole chain; the upload failure alert or
					// the publish response callbacks dismiss it.
					mWaitDialog.show();

					// 逐个将章节素材添加到素材库，全部完成后构建参数并发布课程
					submitToMaterailLib(0, chapters);
				}
			}
		}
	}

	/**
	 * 设置发送对象
	 */
	public void setSendToMembers(boolean isAllSelect, int allCount, String filterParams, List<SuperMemberEntity> members) {
		mIsSelectAllMode = isAllSelect;
		mSelectAllFilterParams = filterParams;

		// Clearing and refilling keeps the list instance; a null or empty argument leaves the
		// selection empty.
		mMembers.clear();
		if (members != null && members.size() > 0) {
			mMembers.addAll(members);
		}

		// Members whose type is neither 0 (user) nor 1 (group) are counted in neither total.
		int userCount = 0;
		int groupCount = 0;
		for (SuperMemberEntity member : mMembers) {
			if (member.getMemberType() == 0) { // 用户
				userCount++;
			}
			if (member.getMemberType() == 1) { // 群组
				groupCount++;
			}
		}

		if (mIsSelectAllMode && GeneralTools.isEmpty(mSelectAllFilterParams)) {
			mSendToText.setTextColor(Color.parseColor("#313131"));
			mSendToText.setText(ralrano.core.R.string.super_all_members);
		} else {
			// For example, 3 users and 2 groups give "3" plus the member suffix, a comma, then "2"
			// plus the group suffix. With no users and no groups, the send-to hint is shown
			// instead.
			if (userCount != 0 && groupCount != 0) {
				mDefaultMemberTxt = userCount + getString(ralrano.core.R.string.super_course_one_member) + ","
						+ groupCount + getString(ralrano.core.R.string.super_course_one_group);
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
	 * 设置课程类型
	 */
	public void setTypeValue(JSONObject jsonObj) {
		// A null argument keeps the previous type; the label changes only once some type has been
		// set.
		if (jsonObj != null) {
			mTypeJsonObj = jsonObj;
		}

		if (mTypeJsonObj != null) {
			mTypeText.setText(mTypeJsonObj.optString("name"));
		}

		mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
	}

	/**
	 * Package-private and set from the "is_resend" argument; together with a non-empty
	 * mReSendString it selects the resend path.
	 */
	boolean mIsReSend;
	private String mReSendString;

	/************************************* 标题框 *************************************/
	private TextWatcher TitleTextWatcher = new TextWatcher() {

		private int editStart;
		private int editEnd;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable s) {
			// The selection is read after the edit, so for a normal insert both ends sit just past
			// the new text.
			editStart = mTitleEdit.getSelectionStart();
			editEnd = mTitleEdit.getSelectionEnd();

			// The watcher is detached so that the deletions below do not call afterTextChanged
			// again.
			mTitleEdit.removeTextChangedListener(TitleTextWatcher);
			// Removes the character before the cursor until the weighted length is at most 32.
			// Flooring matters here: 65 ASCII characters weigh 32.5, which floors to 32 and is
			// kept, while 66 weigh 33 and lose one character.
			while (calculateLength(s.toString()) > MAX_TITLE_COUNT) {
				s.delete(editStart - 1, editEnd);

				editStart--;
				editEnd--;
			}

			mTitleEdit.setSelection(editStart);
			mTitleEdit.addTextChangedListener(TitleTextWatcher);

			calculateLeftCount();

			// 确认按钮
			mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
		}
	};

	/**
	 * 计算非法字符： 中文 占2个非法字符长度 英文 1个 数字 1个， 结果为 非法字符/2
	 *
	 * @return
	 */
	private long calculateLength(CharSequence c) {
		// Characters with codes 1 to 126 add 0.5 and all others, including code 0 and CJK, add 1;
		// the sum is floored. For example "ab中" is 2 and "abc" is floor(1.5) = 1.
		double len = 0;
		for (int i = 0; i < c.length(); i++) {
			int tmp = (int) c.charAt(i);
			if (tmp > 0 && tmp < 127) {
				len += 0.5;
			} else {
				len++;
			}
		}

		return (long)Math.floor(len);
	}

	private void calculateLeftCount() {
		// Shows how many weighted units are left, e.g. 32 − 2 = 30 after typing "ab中".
		mTitleCountTip.setText( String.valueOf(MAX_TITLE_COUNT - calculateInputCount()));
	}

	private long calculateInputCount() {
		return calculateLength(mTitleEdit.getText().toString());
	}

	/*************************************	将的所有的素材添加到素材库 *************************************/
	private void submitToMaterailLib(final int index, final List<SuperChapterEntity> chapters) {

		// A chapter marked -1 is not uploaded and keeps its existing material; the walk moves to
		// the next index. If the last chapter is skipped, building the params starts straight from
		// this call.
		if (chapters.get(index).getShouldSubmit() == -1) {
			if (index < chapters.size() - 1) {
				submitToMaterailLib(index + 1, chapters);
			} else {
				new BuildCourseParamsTask().execute();
			}
		} else {

			Map<String, Object> params = new HashMap<String, Object>();
			final SuperChapterEntity chapter = chapters.get(index);
			int type = chapter.getChapterType();
			// Chapter types map to (type, product_line, category) as 1→(1,0,4), 0→(2,0,1),
			// 2→(500,2,100) and 3→(17,0,5); any other type sends none of these three fields.
			if (type == 1) {
				params.put("type", 1);
				params.put("product_line", 0);
				params.put("category", 4);
			} else if (type == 0) {
				params.put("type", 2);
				params.put("product_line", 0);
				params.put("category", 1);
			} else if (type == 2) {
				params.put("type", 500);
				params.put("product_line", 2);
				params.put("category", 100);
			} else if (type == 3) {
				params.put("type", 17);
				params.put("product_line", 0);
				params.put("category", 5);
			}

			params.put("title", chapter.getChapterTitle());
			params.put("description", chapter.getChapterTitle());
			// Every upload declares a fixed size of 1000 and uses the chapter title as both title
			// and description.
			params.put("size", 1000);
			params.put("url", chapter.getChapterUrl());

			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {

					// Success requires a non-empty "url" that is not the literal text "null". The
					// returned id is then stored on the chapter for the "material" field of its
					// section. The next chapter is posted only from here, so uploads run one after
					// another in list order.
					if (response != null) {
						String matrialUrl = response.optString("url");
						if (!GeneralTools.isEmpty(matrialUrl) && !"null".equals(matrialUrl)) {
							chapter.setMatrialId(response.optString("id"));

							if (index < chapters.size() - 1) {
								submitToMaterailLib(index + 1, chapters);
							} else {
								// 创建所有参数
								new BuildCourseParamsTask().execute();
							}
						} else {
							// A failure stops the chain at this index; a retry resumes here, and
							// chapters already uploaded keep their ids and are not sent again.
							showMatrialUploadFailedAlert(index, chapters);
						}
					} else {
						showMatrialUploadFailedAlert(index, chapters);
					}
				}
			};

			Response.ErrorListener error = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					showMatrialUploadFailedAlert(index, chapters);
				}
			};

			String url = AppConfig.getHost() + "material/";
			mRequestHelper.getJSONObject4PostWithJsonParam(url, params, AppConfig.HTTP_TIMEOUT, true, success, error);
		}
	}

	private void showMatrialUploadFailedAlert(final int index, final List<SuperChapterEntity> chapters) {
		// The wait dialog is dismissed before the alert, and a retry shows it again before
		// re-posting.
		mWaitDialog.dismiss();
		MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(getActivity());
		builder.setTitle(ralrano.core.R.string.dialog_general_title);
		builder.setMessage(ralrano.core.R.string.plantask_publish_failed);
		builder.setOnPositiveClickListener(ralrano.core.R.string.plantask_upload_again, new MPSAlertInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dialog) {
				dialog.dismiss();
				mWaitDialog.show();
				submitToMaterailLib(index, chapters);
			}
		});
		builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
		builder.create().show();
	}

	/************************************* 构建课程参数 *************************************/
	class BuildCourseParamsTask extends AsyncTask<Void, Map<String, Object>, Map<String, Object>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only the resend path shows the wait dialog here, because the upload path already
			// shows it in onClick.
			if(mIsReSend && !GeneralTools.isEmpty(mReSendString)) {
				mWaitDialog.show();
			}
		}

		@Override
		protected Map<String, Object> doInBackground(Void... params) {

			Map<String, Object> taskParams = new HashMap<String, Object>();

			try {
				// name
				taskParams.put("name", mTitleEdit.getText().toString().trim());

				if(AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())){
					String startTime = mStartTimeText.getText().toString().trim();
					// The start time is sent as the picker's "yyyy-MM-dd HH:mm:ss" text, and only
					// when it is not the immediate label.
					if(!GeneralTools.isEmpty(startTime) && !"立即".equals(startTime)){
						taskParams.put("start_time", startTime);
					}
				}

				// expired_time
				if(AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())){
					// MIDH labels already carry a time; others become e.g. "2030-01-08 23:59:59"
					// from the date "2030-01-08".
					taskParams.put("expired_time", mDeadlineText.getText().toString().trim());
				}else{
					taskParams.put("expired_time", mDeadlineText.getText().toString().trim() + " 23:59:59");
				}

				// category 课程类型
				if (mTypeJsonObj != null) {
					// With no type chosen, no category is sent, although the label shows the
					// default type text.
					taskParams.put("category", mTypeJsonObj.optInt("id"));
				}

				// send_to_all
				if (mIsSelectAllMode && GeneralTools.isEmpty(mSelectAllFilterParams)) {
					taskParams.put("send_to_all", true);
				} else {

					if (GeneralTools.isEmpty(mSelectAllFilterParams)) {
						taskParams.put("user_search", new JSONObject());
					} else {
						JSONObject jsonObject = new JSONObject(mSelectAllFilterParams);
						taskParams.put("user_search", jsonObject);
					}

					// 组和用户
					if (mMembers != null && mMembers.size() > 0) {
						JSONArray jsonArrGroups = new JSONArray();
						JSONArray jsonArrUsers = new JSONArray();

						// 组情况
						for (SuperMemberEntity entity : mMembers) {
							if (entity.getMemberType() == 1) { // 群组
								JSONObject json = new JSONObject(entity.getMemberJson());
								jsonArrGroups.put(json.optInt("id"));
							}
						}

						// 用户情况
						for (SuperMemberEntity entity : mMembers) {
							if (entity.getMemberType() == 0) { // 用户
								JSONObject json = new JSONObject(entity.getMemberJson());
								jsonArrUsers.put(json.optInt("user"));
							}
						}

						// Empty arrays are left out, so a selection of users only sends no
						// "groups" key.
						if (jsonArrGroups.length() > 0) {
							taskParams.put("groups", jsonArrGroups);
						}

						if (jsonArrUsers.length() > 0) {
							taskParams.put("users", jsonArrUsers);
						}
					}
				}

				// content
				JSONObject contentJson = new JSONObject();
				contentJson.put("type", "course");
				contentJson.put("description", mTitleEdit.getText().toString().trim());

				if(mIsReSend && !GeneralTools.isEmpty(mReSendString)) {
					// mReSendString must parse as a JSON array of section objects. Their "title"
					// fills both name and desc, and init_material is always 1.
					JSONArray array = new JSONArray(mReSendString);
					int length = array.length();
					JSONArray sectionJsonArray = new JSONArray();
					for(int i = 0; i < length; i++) {
						JSONObject obj = array.getJSONObject(i);

						JSONObject json = new JSONObject();
						json.put("order", obj.optInt("order"));
						json.put("name", obj.optString("title"));
						json.put("url", obj.optString("url"));
						json.put("desc", obj.optString("title"));
						json.put("media_type", obj.optInt("media_type"));
						json.put("material", obj.optInt("material"));
						json.put("init_material", 1);
						sectionJsonArray.put(json);
					}

					contentJson.put("sections", sectionJsonArray);
				} else {
					List<SuperChapterEntity> chapters = null;
					if (getActivity() != null) {
						chapters = ((SuperCreateCoursePager) getActivity()).getChapters();
					}

					if (chapters != null && chapters.size() > 0) {
						// The cover comes from the first chapter of type 0 only, with a fixed
						// query string appended to its URL; with no such chapter, no big_cover is
						// sent.
						for (SuperChapterEntity chapter : chapters) {
							if (chapter.getChapterType() == 0) {
								contentJson.put("big_cover", chapter.getChapterUrl() + "?vframe/jpg/offset/1/w/120/h/80");
								break;
							}
						}
					}

					if (chapters != null && chapters.size() > 0) {
						JSONArray sectionJsonArray = new JSONArray();
						for (int i = 0; i < chapters.size(); i++) {
							JSONObject json = new JSONObject();

							final SuperChapterEntity chapter = chapters.get(i);

							// Order is the 0-based position in the host's chapter list.
							json.put("order", i);
							json.put("name", chapter.getChapterTitle());
							json.put("url", chapter.getChapterUrl());
							json.put("desc", chapter.getChapterTitle());

							if (chapter.getChapterType() == 1) {
								json.put("media_type", 1);
							} else if (chapter.getChapterType() == 0) {
								json.put("media_type", 2);
							} else if (chapter.getChapterType() == 2) {
								json.put("media_type", 100);
							} else if (chapter.getChapterType() == 3) {
								json.put("media_type", 6);
							}

							// The id stored by the upload step is parsed as an int; a non-numeric
							// id throws, and content is then left out of the map.
							if (!GeneralTools.isEmpty(chapter.getMatrialId())) {
								json.put("material", Integer.parseInt(chapter.getMatrialId()));
							}

							int shouldSubmitMatrial = chapter.getShouldSubmit();
							// Skipped chapters (-1) are sent with init_material 0 and uploaded
							// ones with 1.
							if (shouldSubmitMatrial == -1) {
								json.put("init_material", 0);
							} else {
								json.put("init_material", 1);
							}

							sectionJsonArray.put(json);
						}

						contentJson.put("sections", sectionJsonArray);
					}
				}

				taskParams.put("content", contentJson);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return taskParams;
		}

		@Override
		protected void onPostExecute(Map<String, Object> params) {
			super.onPostExecute(params);

			// doInBackground always returns a map, so this check always passes.
			if (params != null) {
				publishCourse(params);
			}
		}
	}

	/************************************* 上传课程 *************************************/
	private void publishCourse(final Map<String, Object> params) {

		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mWaitDialog.dismiss();
				if (response != null) {
					// Only code 0 counts as success; a null response just closes the wait dialog
					// with no message.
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
			public void onErrorResponse(VolleyError error) {
				mWaitDialog.dismiss();
				// 401 and 403 show the token-expired alert, 400 shows a one-button failure message
				// without retry, and every other error, including one without a network response,
				// offers a retry.
				if(error != null && error.networkResponse != null ){
					final int statusCode = error.networkResponse.statusCode;
					if(statusCode==401||statusCode==403){
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
						return;
					}		
					if( error.networkResponse.statusCode == 400) {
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
		builder.setOnPositiveClickListener(ralrano.core.R.string.plantask_publish_again, new MPSAlertInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dialog) {
				dialog.dismiss();
				// A retry re-posts the same map without rebuilding it and without showing the wait
				// dialog again.
				publishCourse(params);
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

				// Asks the history page's registered listener, if any, to refresh before this
				// activity closes.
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

	/************************************* 显示日期选择控件 *************************************/
	class ShowDatePickerDialogThread extends AsyncTask<Void, Boolean, Boolean> {

		@Override
		protected void onPreExecute() {
			mWaitDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			Calendar nextYear = Calendar.getInstance();
			nextYear.add(Calendar.YEAR, 1);

			mDatePickView = (CalendarPickerView) getActivity().getLayoutInflater().inflate(R.layout.calendar_picker_dialog, null, false);
			mDatePickView.init(new Date(), nextYear.getTime()).withSelectedDate(new Date());

			return mDatePickView != null ? true : false;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (result) {
				MPSCustom2BDialog.Builder builder = new MPSCustom2BDialog.Builder(getActivity());
				builder.setTitle(ralrano.core.R.string.plantask_set_deadline);
				builder.setCustomView(mDatePickView);
				builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_finish, new MPSAlertInterface.PositiveClickListener() {
					public void onPositiveClick(Dialog dialog) {
						dialog.dismiss();

						// Only the label changes, to a date-only "yyyy-MM-dd" string;
						// mDeadlineMillis is left as it was.
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
						String date = simpleDateFormat.format(mDatePickView.getSelectedDate().getTime());
						mDeadlineText.setText(date);

						mConfirmPushBtn.setEnabled(isSubmitButtonEnable());
					}
				});
				builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
				mDatePickDialog = builder.create();
				mDatePickDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						// Dialog dimensions are adjusted once the dialog is actually shown, and
						// the custom view height is set right after show().
						mDatePickView.fixDialogDimens();
					}
				});
				mDatePickDialog.show();
				int height = getResources().getDimensionPixelSize(ralrano.core.R.dimen.calendar_max_height);
				mDatePickDialog.setCustomViewHeight(height);
			}

			// The wait dialog from onPreExecute is dismissed whether or not the calendar dialog
			// was shown.
			mWaitDialog.dismiss();
		}
	}
}
