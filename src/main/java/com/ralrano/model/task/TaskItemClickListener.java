/*
 * Handles a tap on one child item of a task group, where the group JSON holds the items in a
 * "content" array and the tapped item is picked by index. When the group sets "order_control", the
 * item before it must have status 3, or a warning dialog stops the tap. Otherwise the item's
 * "type" picks the path: exams pass local checks, then refresh the ongoing plan from the server
 * before a start dialog; notices are fetched and then opened; surveys, apply-system and
 * live-course items open their pagers directly. One wait dialog is shared by every network path:
 * it is shown before each request and dismissed first in each callback.
 */
package com.ralrano.model.task;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.model.applysystem.TaskAttendPager;
import com.ralrano.model.exam.MPSExamAndSurveyPager;
import com.ralrano.model.livecourse.CoursVideoPager;
import com.ralrano.model.notice.ActionNoticePager;
import com.ralrano.modules.NoticeEntityNew;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.JSONDataConverter;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;
import com.google.gson.Gson;

import ralrano.core.R;
import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance is bound to a single item position in a single group, so a list adapter creates
 * one listener per child row; the group object is read again on every click rather than captured
 * as values.
 */
public final class TaskItemClickListener implements View.OnClickListener {

	private Context mContext;
	/**
	 * Group object; its "content" array holds the items, and it also supplies "order_control",
	 * "task" and "expired_time".
	 */
	private JSONObject mGroupJsonObj;
	private String mTaskRootId;
	private boolean mIsFireTask;
	/**
	 * Index of the tapped item inside the group's "content" array; the refreshed exam data is
	 * indexed with the same value, so both arrays must list the items in the same order.
	 */
	private int mChildPos;
	/**
	 * Single wait dialog shared by the exam refresh, the notice fetch and the answer fetch; each
	 * success and error callback dismisses it before doing anything else.
	 */
	private MPSWaitDialog mDialog;
	private VolleyRequestHelper mRequestHelper;

	public TaskItemClickListener(Context context, String taskRootId,
			boolean isFireTask, JSONObject groupJsonObj, int childPos,
			VolleyRequestHelper requestHelper) {
		mContext = context;
		mTaskRootId = taskRootId;
		mIsFireTask = isFireTask;
		mGroupJsonObj = groupJsonObj;
		mChildPos = childPos;
		mRequestHelper = requestHelper;

		// Built once per listener; when the user cancels the dialog, cancelRequest is called on
		// the shared request helper, so no callback should need to run after a cancel.
		mDialog = new MPSWaitDialog(mContext, R.string.aq_wait_msg, true,
				new MPSWaitDialog.OnDialogCancelListener() {
					@Override
					public void onCancel() {
						mRequestHelper.cancelRequest();
					}
				});
	}

	@Override
	public void onClick(View v) {
		try {
			// Ignores a second tap that arrives too soon after the first, so one tap cannot open
			// two pagers or send two requests.
			if (GKUtils.isFastDoubleClick()) {
				return;
			}
			
			boolean sectionOrder = mGroupJsonObj.optBoolean("order_control");
			// The first item (index 0) has no predecessor, so the order check applies only to
			// later items.
			if(sectionOrder && mChildPos > 0){
				JSONObject preObj = mGroupJsonObj.optJSONArray("content").optJSONObject(mChildPos-1);
				int status = preObj.optInt("status");
				String message = mContext.getString(R.string.task_control_ture_worn);
				String title;
				// Course items keep their title two levels down, in content.content.title, while
				// every other type keeps it in content.name; for example, a previous exam named
				// "Safety" gives a message ending in ",《Safety》.".
				if("course".equals(preObj.optString("type"))){
					title = preObj.optJSONObject("content").optJSONObject("content").optString("title");
				}else{
					title = preObj.optJSONObject("content").optString("name");
				}
				// When the title is missing or empty, the warning is shown without the title
				// suffix.
				if(!GeneralTools.isEmpty(title)){
					message +=",《"+title+"》.";
				}
		
				// The previous item must be completed (status 3) before this one can be opened
				if(3 != status){
					MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(mContext);
					builder.setTitle(R.string.dialog_general_title);
					builder.setMessage(message);
					builder.setOnPositiveClickListener(R.string.dialog_btn_confirm,
							null);
					builder.create().show();
					return;
				}
			}
			
			// The item is looked up only after the order check passes, and every branch below
			// reads from it.
			final JSONObject jsonObj = mGroupJsonObj.optJSONArray("content").optJSONObject(mChildPos);
			final String type = jsonObj.optString("type");

			if ("exam".equals(type)) {
				// While the whole task is being refreshed elsewhere, an exam cannot be opened; a
				// toast is shown instead, so the exam is not started on data that is about to be
				// replaced.
				if (mTaskRootId.equals(MPSTaskFragment.mRefreshingTaskId)) {
					GeneralTools.showToast(mContext, R.string.exam_data_refresh);
					return;
				}
				// An exam already marked as passed goes straight to a score dialog with no network
				// call; its second button loads the answer sheet through checkExamAnswerData.
				if(jsonObj.optJSONObject("content").optBoolean("is_passed")){
					final boolean showAnswer = jsonObj.optJSONObject("content").optBoolean("show_answer");
					final int passScore = jsonObj.optJSONObject("content").optInt("passmark");
					final int yourScore = jsonObj.optJSONObject("content").optInt("score");
					String msg = mContext.getString(R.string.task_exam_tip_pass_score, passScore)+
							"\n"+mContext.getString(R.string.task_exam_socre_new, yourScore);
					MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
					builder.setTitle(R.string.exam_passed_alert_title);
					builder.setMessage(msg);
					builder.setOnPositiveClickListener(R.string.dialog_btn_confirm,
							null);
					builder.setOnNegativeClickListener(R.string.test_result_answer,
							new MPSAlertInterface.NegativeClickListener() {
								@Override
								public void onNegativeClick(Dialog dialog) {
									dialog.dismiss();
									String examId = jsonObj.optJSONObject("content").optString("id");
									String examResult = jsonObj.optJSONObject("content").optString("exam_result");
									checkExamAnswerData(examId, examResult, showAnswer);
								}
							});
					builder.create().show();
				}else{
					// Content status 1: the exam is still being reviewed
					int contentStatus = jsonObj.optJSONObject("content").optInt("status");
					if(contentStatus == 1){
						showAlertDialog(R.string.task_exam_reviewing);
						return;
					}
										
					int status = jsonObj.optInt("status");
					// Status 3 (finished) and 4 (expired) are handled entirely by
					// showExamFilterDialog, which decides between a score dialog and an expired
					// notice.
					if(3 == status||4 == status){
						showExamFilterDialog(jsonObj);
						return;
					}
					
					// optInt returns 0 when the field is missing, so a missing remaining-attempts
					// count is treated the same as no attempts left and blocks the start.
					final int examLeftTime = jsonObj.optJSONObject("content").optInt("left_spent_time");
					if(examLeftTime == 0){
						final int score = jsonObj.optJSONObject("content").optInt("score");
						final int passScore = jsonObj.optJSONObject("content").optInt("passmark");
						showAlertDialog(mContext.getString(R.string.task_exam_no_left_time, score,passScore));
						return;
					}
					
					// The local checks passed, but the local data may be stale, so the plan is
					// fetched again and the same checks are repeated on the fresh data before the
					// start dialog is offered.
					mDialog.show();
					Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							
							mDialog.dismiss();

							if (response != null) {

								try{
									// Wrap the single task into a list-shaped result so the converter can process it
									JSONObject tmpObj = new JSONObject();
									tmpObj.put("count", 1);
									tmpObj.put("next", "null");
									tmpObj.put("previous", "null");
									JSONArray jsonArr = new JSONArray();
									jsonArr.put(response);
									tmpObj.put("results",jsonArr);
									// The converter expects a paged result with count, next,
									// previous and results; the refreshed group is then read back
									// as results[0].
									JSONObject convertObj = JSONDataConverter.convertTaskAndHistoryJson(tmpObj);
									
									JSONObject newJsonObj = convertObj.optJSONArray("results").optJSONObject(0);
									
									// This refreshed item shadows the outer one and drives only
									// the checks below; showExamStartDialog still reads the item
									// from mGroupJsonObj, not from this refreshed object.
									final JSONObject jsonObj = newJsonObj.optJSONArray("content").optJSONObject(mChildPos);
									boolean isPassed = jsonObj.optJSONObject("content").optBoolean("is_passed");
									if(isPassed){
										final boolean showAnswer = jsonObj.optJSONObject("content").optBoolean("show_answer");
										final int passScore = jsonObj.optJSONObject("content").optInt("passmark");
										final int yourScore = jsonObj.optJSONObject("content").optInt("score");
										String msg = mContext.getString(R.string.task_exam_tip_pass_score, passScore)+
												"\n"+mContext.getString(R.string.task_exam_socre_new, yourScore);
										
										MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
										builder.setTitle(R.string.exam_passed_alert_title);
										builder.setMessage(msg);
										builder.setOnPositiveClickListener(R.string.dialog_btn_confirm,
												null);
										builder.setOnNegativeClickListener(R.string.test_result_answer,
												new MPSAlertInterface.NegativeClickListener() {
													@Override
													public void onNegativeClick(Dialog dialog) {
														dialog.dismiss();
														String examId = jsonObj.optJSONObject("content").optString("id");
														String examResult = jsonObj.optJSONObject("content").optString("exam_result");
														checkExamAnswerData(examId, examResult, showAnswer);
													}
												});
										builder.create().show();	
										return;
									}
									
									int contentStatus = jsonObj.optJSONObject("content").optInt("status");
									if(contentStatus == 1){
										showAlertDialog(R.string.task_exam_reviewing);
										return;
									}
									
									int status = jsonObj.optInt("status");
									if(3 == status||4 == status){
										showExamFilterDialog(jsonObj);
										return;
									}
									
									final int examLeftTime = jsonObj.optJSONObject("content").optInt("left_spent_time");
									if(examLeftTime == 0){
										final int score = jsonObj.optJSONObject("content").optInt("score");
										final int passScore = jsonObj.optJSONObject("content").optInt("passmark");
										showAlertDialog(mContext.getString(R.string.task_exam_no_left_time, score,passScore));
										return;
									}
									
								}catch(Exception e){
									e.printStackTrace();
								}
								
							}
							// Reached when the response is null, when parsing failed, or when none
							// of the refreshed checks returned early.
							showExamStartDialog();
						}
					};

					Response.ErrorListener error = new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							mDialog.dismiss();
							// Only 401 and 403 stop the flow with the session-expired alert; any
							// other failure, including one with no network response at all, still
							// offers the start dialog.
							if (error != null
									&& error.networkResponse != null) {
								int statusCode = error.networkResponse.statusCode;
								if (statusCode == 401 || statusCode == 403) {
									LogicUtils
											.getInstance()
											.showAlertAfterTokenExpired(
													mContext);
								} else {
									showExamStartDialog();
								}
							} else {
								showExamStartDialog();
							}

						}
					};

					// The refresh uses the V2 host and the root task id, so it returns the whole
					// task and not just the tapped item.
					String refreshUrl = AppConfig.getHostV2() + "notification/learner/usertask/ongoing-plan/"+mTaskRootId+"/";
					mRequestHelper.getJSONObject4Get(refreshUrl, AppConfig.HTTP_TIMEOUT,
							true, success, error);

				}
			} else if ("survey".equals(type)){
				
				// A survey below 100 percent opens with filter type 1; a completed survey (ratio
				// exactly 100) opens the same pager with filter type 3. The other extras are the
				// same in both cases.
				if(jsonObj.optInt("ratio")!=100){
					Intent intent = new Intent(mContext,MPSExamAndSurveyPager.class);
					Bundle args = new Bundle();
					args.putBoolean("fire_task", mIsFireTask);
					args.putString("single_task_id", mTaskRootId);
					args.putString("data_id", jsonObj.optJSONObject("content").optString("id"));
					args.putString("result", jsonObj.optJSONObject("content").optString("survey_result"));
					args.putInt("exam_filter_type", 1);
					intent.putExtras(args);
					mContext.startActivity(intent);
				}else{
					Intent intent = new Intent(mContext,MPSExamAndSurveyPager.class);
					Bundle args = new Bundle();
					args.putBoolean("fire_task", mIsFireTask);
					args.putString("single_task_id", mTaskRootId);
					args.putString("data_id", jsonObj.optJSONObject("content").optString("id"));
					args.putString("result", jsonObj.optJSONObject("content").optString("survey_result"));
					args.putInt("exam_filter_type", 3);
					intent.putExtras(args);
					mContext.startActivity(intent);
				}
			} else if ("notice".equals(type)) {
				// The wait dialog is shown before the request is built, and the values below are
				// copied into finals so the callbacks can reach them after onClick returns.
				mDialog.show();
				final String submitRatioId = jsonObj.optString("id");
				final String sectionTask = mGroupJsonObj.optString("task");
				final String noticeId = jsonObj.optJSONObject("content").optString("id");
				final String noticeResult = jsonObj.optJSONObject("content").optString("notice_result");
				final int ratio = jsonObj.optInt("ratio");
				
				// The notice fetch uses the non-V2 host and passes the group's "task" value as a
				// query parameter.
				String getNoticeUrl = AppConfig.getHost()
						+ "survey/notice/"
						+ noticeId + "/?task=" + sectionTask;

				Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						mDialog.dismiss();
						if (response != null) {
							Log.v("tbp","notice res:"+response);
							Gson mGson = new Gson();
							// The Gson result is used only to decide between opening the notice
							// and showing the no-data alert; the pager receives the raw response
							// string instead.
							NoticeEntityNew noticeEntity = mGson.fromJson(response.toString(), NoticeEntityNew.class);
							if (noticeEntity != null) {
								Intent intent = new Intent(mContext, ActionNoticePager.class);
								Bundle bundle = new Bundle();
								bundle.putBoolean("notice_editable", true);
								bundle.putString("notice_entity",response.toString());
								bundle.putString("notice_result",noticeResult);
								bundle.putString("notice_id",noticeId);
								bundle.putString("notice_task",sectionTask);
								bundle.putString("notice_submit_ratio_id",submitRatioId);
								bundle.putString("task_id", mTaskRootId);
								bundle.putInt("ratio", ratio);
								bundle.putString("task_root_id", mTaskRootId);
								bundle.putBoolean("task_is_fire", mIsFireTask);
								intent.putExtras(bundle);
								mContext.startActivity(intent);
							} else {
								showAlertDialog(R.string.learn_record_nodata_tip);
							}
						}
					}
				};

				Response.ErrorListener error = new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mDialog.dismiss();
						// A 404 is reported as a deleted notice, 401 and 403 as an expired
						// session, and every other failure as a generic data error.
						if (error != null && error.networkResponse != null) {
							int statusCode = error.networkResponse.statusCode;
							if (statusCode == 401 || statusCode == 403) {
								LogicUtils
										.getInstance()
										.showAlertAfterTokenExpired(
												mContext);
							} else if (statusCode == 404) {
								showAlertDialog(R.string.act_notice_has_deleted);
							} else {
								showAlertDialog(R.string.common_get_data_failed);
							}
						} else {
							showAlertDialog(R.string.common_get_data_failed);
						}
					}
				};

				mRequestHelper.getJSONObject4Get(getNoticeUrl, AppConfig.HTTP_TIMEOUT,
						true, success, error);
				
			} else if("applysystem".equals(type)){
				// The item's own "id" is the task id, while content.id identifies the apply-system
				// record that the pager loads.
				String taskId = jsonObj.optString("id");
				String applySystemId = jsonObj.optJSONObject("content").optString("id");
				Intent intent = new Intent(mContext,TaskAttendPager.class);
				Bundle bundle = new Bundle();
				bundle.putString("task_id", taskId);
				bundle.putString("task_root_id", mTaskRootId);
				bundle.putString("apply_system_id", applySystemId);
				bundle.putString("task_root_id", mTaskRootId);
				bundle.putBoolean("task_is_fire", mIsFireTask);
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}else if("livecourse".equals(type)){
				// Same layout as the apply-system branch: the item id becomes task_id and
				// content.id becomes the live-course id.
				String taskId = jsonObj.optString("id");
				String liveCourseId = jsonObj.optJSONObject("content").optString("id");
				Intent intent = new Intent(mContext,CoursVideoPager.class);
				Bundle bundle = new Bundle();
				bundle.putString("task_id", taskId);
				bundle.putString("live_course_id", liveCourseId);
				bundle.putString("task_root_id", mTaskRootId);
				bundle.putBoolean("task_is_fire", mIsFireTask);
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Single-button alert with the general title; this overload takes a string resource, and the
	 * one below takes text that is already formatted.
	 */
	private void showAlertDialog(int resId) {
		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(mContext);
		builder.setTitle(R.string.dialog_general_title);
		builder.setMessage(resId);
		builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
		builder.create().show();
	}
	
	private void showAlertDialog(String msg) {
		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(mContext);
		builder.setTitle(R.string.dialog_general_title);
		builder.setMessage(msg);
		builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
		builder.create().show();
	}
	
	// Item status 3: exam finished, 4: exam expired
	private void showExamFilterDialog(final JSONObject jsonObj){
		// With status 3, the score dialog's title is chosen by is_passed; pass mark and score are
		// joined by plain concatenation, so passmark 60 and score 72 give "<pass label>60\n<your
		// score label>72".
		int status = jsonObj.optInt("status");
		if(3 == status){
			JSONObject contentJsonObject = jsonObj.optJSONObject("content");
			int passScore = contentJsonObject.optInt("passmark");
			int realScore = contentJsonObject.optInt("score");
			boolean isPassed = contentJsonObject.optBoolean("is_passed");
			String alertTitle = mContext.getString(R.string.test_task_passed);
			String alertMsg = mContext.getString(R.string.test_task_passed_score) + passScore +"\n"+ mContext.getString(R.string.test_task_your_score) + realScore;
			final boolean isAnswerEnable = contentJsonObject.optBoolean("show_answer");
			if(!isPassed){
				alertTitle = mContext.getString(R.string.test_task_un_passed);
			}
			MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
			builder.setTitle(alertTitle);
			builder.setMessage(alertMsg);
			builder.setOnPositiveClickListener(R.string.dialog_btn_confirm,
					null);
			builder.setOnNegativeClickListener(R.string.test_result_answer,
					new MPSAlertInterface.NegativeClickListener() {
						@Override
						public void onNegativeClick(Dialog dialog) {
							dialog.dismiss();
							String examId = jsonObj.optJSONObject("content").optString("id");
							String examResult = jsonObj.optJSONObject("content").optString("exam_result");
							checkExamAnswerData(examId, examResult, isAnswerEnable);
						}
					});
			builder.create().show();
		}else if(4 == status){
			// With an expired exam, the score dialog is still shown when the item is fully done
			// (ratio 100) and the group holds more than one item; in every other case only the
			// expired notice appears.
			if(jsonObj.optInt("ratio")==100 && mGroupJsonObj.optJSONArray("content").length()>1){
				JSONObject contentJsonObject = jsonObj.optJSONObject("content");
				int passScore = contentJsonObject.optInt("passmark");
				int realScore = contentJsonObject.optInt("score");
				boolean isPassed = contentJsonObject.optBoolean("is_passed");
				String alertTitle = mContext.getString(R.string.test_task_passed);
				String alertMsg = mContext.getString(R.string.test_task_passed_score) + passScore +"\n"+ mContext.getString(R.string.test_task_your_score) + realScore;
				final boolean isAnswerEnable = contentJsonObject.optBoolean("show_answer");
				if(!isPassed){
					alertTitle = mContext.getString(R.string.test_task_un_passed);
				}
				MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
				builder.setTitle(alertTitle);
				builder.setMessage(alertMsg);
				builder.setOnPositiveClickListener(R.string.dialog_btn_confirm,
						null);
				builder.setOnNegativeClickListener(R.string.test_result_answer,
						new MPSAlertInterface.NegativeClickListener() {
							@Override
							public void onNegativeClick(Dialog dialog) {
								dialog.dismiss();
								String examId = jsonObj.optJSONObject("content").optString("id");
								String examResult = jsonObj.optJSONObject("content").optString("exam_result");
								checkExamAnswerData(examId, examResult, isAnswerEnable);
							}
						});
				builder.create().show();
			}else{
				String alertTitle = mContext.getString(R.string.test_task_expired);
				String alertMsg = mContext.getString(R.string.test_task_expired_reason);
				MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(mContext);
				builder.setTitle(alertTitle);
				builder.setMessage(alertMsg);
				builder.setOnPositiveClickListener(R.string.dialog_btn_confirm,
						null);
				builder.create().show();
			}
		}
	}
	
	/**
	 * Asks the server whether the answer sheet can be shown, and only opens the review pager
	 * (filter type 2) when the response carries none of the known refusal codes.
	 */
	protected void checkExamAnswerData(String examId, String examResult,final boolean isShowAnswer) {
		mDialog.show();
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				if(response != null){
					// optInt returns 0 when "code" is absent, and 0 matches no refusal, so a
					// normal answer body opens the pager.
					int code = response.optInt("code");
					if(code == 40606){
						showAlertDialog(R.string.test_failed_answer);
					}else if(code == 40607){
						showAlertDialog(R.string.test_failed_answer_has_left);
					}else if(code == 40610){
						showAlertDialog(R.string.test_failed_select_error);
					}else if(code == 40616){
						showAlertDialog(R.string.test_failed_save_error);
					}else if(code == 40618){
						showAlertDialog(R.string.test_failed_unsubmit_error);
					}else{
						Intent intent = new Intent(mContext,MPSExamAndSurveyPager.class);
						Bundle args = new Bundle();
						args.putBoolean("fire_task", mIsFireTask);
						args.putString("single_task_id", mTaskRootId);
						args.putString("data_id", examId);
						args.putString("result", examResult);
						args.putInt("exam_filter_type", 2);
						args.putBoolean("exam_filter_is_show_answer", isShowAnswer);
						intent.putExtras(args);
						mContext.startActivity(intent);
					}
				}else{
					// A null success body is reported with the same answer-load failure message
					// used for network errors.
					showAlertDialog(R.string.test_failed_getanswer_error);
				}
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if (error != null
						&& error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					// Only 401 or 403, with a context present, return early to the session-expired
					// alert; all other errors fall through to the answer-load failure alert.
					if ((statusCode == 401 || statusCode == 403) && mContext != null) {
						LogicUtils.getInstance()
								.showAlertAfterTokenExpired(mContext);
						return;
					}
				} 
				showAlertDialog(R.string.test_failed_getanswer_error);
			}
		};
		
		// The exam id goes into the path and the result id into the query, along with the fixed
		// flags my_answer=1 and omit=1.
		String getExamAnswerUrl = AppConfig.getHost() + "quiz/learner/exam/answer/"+
				examId+"/?exam_result="+examResult+"&my_answer=1&omit=1";
		mRequestHelper.getJSONObject4Get(getExamAnswerUrl, AppConfig.HTTP_TIMEOUT,
				true, success, error);
	}
	
	/**
	 * Builds the pre-start summary from the item as stored in mGroupJsonObj, and on confirm opens
	 * the exam pager in filter type 0 with the remaining attempts, the remaining abandon allowance
	 * and the group's expiry.
	 */
	protected void showExamStartDialog(){
		final JSONObject jsonObj = mGroupJsonObj.optJSONArray("content").optJSONObject(mChildPos);
		final int examLeftTime = jsonObj.optJSONObject("content").optInt("left_spent_time");
		final int examLeftAbandonTime = jsonObj.optJSONObject("content").optInt("left_allow_error");
		// score is read as a string for display; the checks below read it as a number, and a
		// missing or non-numeric value counts as 0.
		final String score = jsonObj.optJSONObject("content").optString("score");
		final int passScore = jsonObj.optJSONObject("content").optInt("passmark");
		final int max_times = jsonObj.optJSONObject("content").optInt("max_times");
		final String expiredTime = mGroupJsonObj.optString("expired_time");
		String message;
		// A remaining count of 255 means unlimited attempts
		if(max_times == examLeftTime){
			if(255 == examLeftTime){
				// With unlimited attempts, the score line is shown only when a positive score
				// exists; a missing score defaults to 0 and is left out.
				if(jsonObj.optJSONObject("content").optDouble("score", 0) <= 0){
					message = mContext.getString(R.string.task_exam_tip_pass_score, passScore)+
							"\n"+mContext.getString(R.string.task_exam_unlimited);
				}else{
					message = mContext.getString(R.string.task_exam_tip_pass_score, passScore)+
							"\n"+mContext.getString(R.string.task_exam_socre_new, score)+"\n"+
							mContext.getString(R.string.task_exam_unlimited);
				}
			}else{
				message = mContext.getString(R.string.task_exam_tip_pass_score, passScore)+"\n"+
			mContext.getString(R.string.task_exam_chance_time, examLeftTime);
			}
		}else{
			// At least one attempt has been used; for example, max 3 with 2 left shows the pass
			// mark, the current score and "2 left".
			if(255 == examLeftTime){
				if(jsonObj.optJSONObject("content").optDouble("score", 0) <= 0){
					message = mContext.getString(R.string.task_exam_tip_pass_score, passScore)+
							"\n"+mContext.getString(R.string.task_exam_unlimited);
				}else{
					message = mContext.getString(R.string.task_exam_tip_pass_score, passScore)+
							"\n"+mContext.getString(R.string.task_exam_socre_new, score)+"\n"+
							mContext.getString(R.string.task_exam_unlimited);
				}
			}else{
				message = mContext.getString(R.string.task_exam_tip_pass_score, passScore)+ "\n"+
						mContext.getString(R.string.task_exam_socre_new, score)+"\n"+
						mContext.getString(R.string.task_exam_chance_time_left, examLeftTime);
			}
		}
		MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
		builder.setTitle(R.string.task_exam_tip);
		builder.setMessage(message);
		// The positive button starts the exam; the extras carry left_spent_time and
		// left_abandon_time as read before the dialog opened, plus the group's expired_time string
		// as expired_date.
		builder.setOnPositiveClickListener(R.string.dialog_btn_start_exam,
				new MPSAlertInterface.PositiveClickListener() {
					@Override
					public void onPositiveClick(Dialog dialog) {
						dialog.dismiss();
						Intent intent = new Intent(mContext,MPSExamAndSurveyPager.class);
						Bundle args = new Bundle();
						args.putBoolean("fire_task", mIsFireTask);
						args.putString("single_task_id", mTaskRootId);
						args.putString("data_id", jsonObj.optJSONObject("content").optString("id"));
						args.putString("result", jsonObj.optJSONObject("content").optString("exam_result"));
						args.putInt("left_spent_time", examLeftTime);
						args.putInt("left_abandon_time", examLeftAbandonTime);
						args.putString("expired_date", expiredTime);
						args.putInt("exam_filter_type", 0);
						intent.putExtras(args);
						mContext.startActivity(intent);
					}
				});
		builder.setOnNegativeClickListener(R.string.dialog_btn_cancel,
				new MPSAlertInterface.NegativeClickListener() {
					@Override
					public void onNegativeClick(Dialog dialog) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	

}
