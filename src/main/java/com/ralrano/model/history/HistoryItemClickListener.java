/*
 * Handles a tap on one child row of a history list, where the group JSON holds a "content" array
 * and the row's "type" field picks the action. Exam rows show a reviewing notice, an expired
 * notice or a score dialog; that dialog's answer button fetches the answer data before opening the
 * exam pager. Survey, apply and live-course rows open their pagers at once with IDs from the row
 * and the group, while notice rows fetch the notice first. One wait dialog is shared by both
 * network calls, and cancelling it asks the shared request helper to cancel.
 */
package com.ralrano.model.history;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.model.applysystem.TaskAttendPager;
import com.ralrano.model.exam.MPSExamAndSurveyPager;
import com.ralrano.model.livecourse.CoursVideoPager;
import com.ralrano.model.notice.ActionNoticePager;
import com.ralrano.modules.NoticeEntityNew;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.AlertHelper;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;
import com.google.gson.Gson;

import ralrano.core.R;
import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;

import org.json.JSONObject;

/**
 *
 * @ClassName:HistoryItemClickListener
 * @Description:历史记录点击监听器
 */
public final class HistoryItemClickListener implements View.OnClickListener {

	private Context mContext;
	/**
	 * Group object for the tapped section; its "content" array holds the child rows, and its own
	 * "id", "task" and "status" fields feed some branches.
	 */
	private JSONObject mGroupJsonObj ;
	/**
	 * Index into the group's "content" array, used to read the tapped row on every click.
	 */
	private int mChildPos ;
	private VolleyRequestHelper mRequestHelper;
	/**
	 * Created once in the constructor, shown before each request and dismissed in every response
	 * and error callback.
	 */
	private MPSWaitDialog mDialog;
	
	public HistoryItemClickListener(Context context, JSONObject groupJson, int childPos, VolleyRequestHelper mRequestHelper){
		this.mContext = context;
		this.mGroupJsonObj = groupJson;
		this.mChildPos = childPos;
		this.mRequestHelper = mRequestHelper;
		// Cancelling the wait dialog calls cancelRequest on the helper stored at construction, so
		// the helper must be assigned before the dialog can be cancelled.
		mDialog = new MPSWaitDialog(mContext, R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				HistoryItemClickListener.this.mRequestHelper.cancelRequest();
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		// The row is read afresh on each click, so later changes to the group JSON are seen; a
		// type matching no branch below does nothing.
		final JSONObject jsonObj = mGroupJsonObj.optJSONArray("content").optJSONObject(mChildPos);
		String type = mGroupJsonObj.optJSONArray("content").optJSONObject(mChildPos).optString("type");

		if("exam".equals(type)){
			Log.v("tbp", "json:"+mGroupJsonObj);
			int status1 = 0;
			try {
				// If the row has no "content" object the call throws, and the catch leaves status1
				// at 0, so the score path is taken.
				status1 = jsonObj.optJSONObject("content").optInt("status");
			}catch (Exception e){
				e.printStackTrace();
			}
			// A content status of 1 shows only the reviewing message, with no score and no answer
			// button.
			if (status1 == 1){
				showAlertDialog(R.string.history_exam_reviewing);
			}else {
				// Expiry uses the group's status, not the row's: status 4 with is_upload false
				// shows the expired alert, while status 4 with is_upload true still shows the
				// score.
				final int status = mGroupJsonObj.optInt("status");
				JSONObject contentJsonObject = jsonObj.optJSONObject("content");
				final boolean isPassed = contentJsonObject.optBoolean("is_passed");
				int passScore = contentJsonObject.optInt("passmark");
				int realScore = contentJsonObject.optInt("score");
				final boolean isUpload = contentJsonObject.optBoolean("is_upload");
				if (status == 4 && !isUpload) {
					AlertHelper.show1BAlert(mContext,
							R.string.test_task_expired_reason,null,null,R.string.test_task_expired);
				}else {
					// With passmark 60 and score 72 the message is the passed-score label plus
					// "60", a newline, then the your-score label plus "72"; the title follows
					// is_passed rather than comparing the two numbers.
					String message = mContext.getString(R.string.test_task_passed_score) + passScore +"\n"+ mContext.getString(R.string.test_task_your_score) + realScore;
					String title = mContext.getString(isPassed ? R.string.test_task_passed : R.string.test_task_un_passed);
					// The listener passed here runs for the button labelled with the answer string
					// and starts the answer fetch, while the confirm button only closes the
					// dialog.
					AlertHelper.show2BAlert(mContext, message, null, R.string.dialog_btn_confirm, new MPSAlertInterface.NegativeClickListener() {
						@Override
						public void onNegativeClick(Dialog dialog) {
							dialog.dismiss();
							// The row's "id" becomes the single task id, while the exam id, result
							// and show_answer flag come from the row's content object.
							String mTaskRootId = jsonObj.optString("id");
							String examId = jsonObj.optJSONObject("content").optString("id");
							String examResult = jsonObj.optJSONObject("content").optString("exam_result");
							boolean isAnswerEnable = jsonObj.optJSONObject("content").optBoolean("show_answer");
							checkExamAnswerData(mTaskRootId, examId, examResult, isAnswerEnable);
						}
					} ,R.string.test_result_answer,title);
				}
			}
		}else if("survey".equals(type)){
			Intent intent = new Intent(mContext, MPSExamAndSurveyPager.class);
			Bundle bundle = new Bundle();
			bundle.putString("single_task_id", jsonObj.optString("id"));
			bundle.putString("data_id", jsonObj.optJSONObject("content").optString("id"));
			bundle.putString("result", jsonObj.optJSONObject("content").optString("survey_result"));
            // The survey branch passes 3 to the same pager that the exam answer path opens with 2.
            bundle.putInt("exam_filter_type", 3);
            intent.putExtras(bundle);
			mContext.startActivity(intent);
		} else if("notice".equals(type)) {
			// Shown before the request; both callbacks dismiss it, and cancelling it cancels the
			// request.
			mDialog.show();
			final String sectionTask = mGroupJsonObj.optString("task");
			final String noticeId = jsonObj.optJSONObject("content").optString("id");
			// With notice id 12 and group task 5 the URL is the host followed by
			// "survey/notice/12/?task=5".
			String getNoticeUrl = AppConfig.getHost()+"survey/"+"notice/"+noticeId+"/?task=" + sectionTask;
			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					mDialog.dismiss();
					if (response != null) {
						// The Gson parse only checks that the body maps to an entity; the raw
						// response string is what is passed on.
						NoticeEntityNew noticeEntity = new Gson().fromJson(response.toString(), NoticeEntityNew.class);
						if (noticeEntity != null) {
							Intent intent = new Intent(mContext, ActionNoticePager.class);
							Bundle bundle = new Bundle();
							bundle.putString("notice_entity", response.toString());
							bundle.putString("notice_id", noticeId);
							bundle.putString("notice_task", sectionTask);
							bundle.putBoolean("notice_editable", false);
							intent.putExtras(bundle);
							mContext.startActivity(intent);
						} else {
							Toast.makeText(mContext, R.string.learn_record_nodata_tip, Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(mContext, R.string.learn_record_null_tip, Toast.LENGTH_SHORT).show();
					}
				}
			};
			Response.ErrorListener error = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					mDialog.dismiss();
					// Only 401 and 403 are handled, by showing the token-expired alert; other
					// errors just close the wait dialog.
					if (error != null && error.networkResponse != null) {
						int statusCode = error.networkResponse.statusCode;
						if (statusCode == 401 || statusCode == 403) {
							LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
							return;
						}
					}
				}
			};
			// The request is asynchronous, so onClick returns at once and the notice pager opens
			// from the success callback.
			mRequestHelper.getJSONObject4Get(getNoticeUrl, AppConfig.HTTP_TIMEOUT, true, success, error);
		} else if("applysystem".equals(type)) {
			// For apply and live-course rows the task id comes from the group's "id", and the item
			// id from the row's content.
			String taskId = mGroupJsonObj.optString("id");
			String applySystemId = jsonObj.optJSONObject("content").optString("id");
			Intent intent = new Intent(mContext, TaskAttendPager.class);
			Bundle bundle = new Bundle();
			bundle.putString("task_id", taskId);
			bundle.putString("apply_system_id", applySystemId);
			bundle.putBoolean("apply_from_history", true);
			intent.putExtras(bundle);
			mContext.startActivity(intent);
		} else if("livecourse".equals(type)) {
			String taskId = mGroupJsonObj.optString("id");
			String liveCourseId = jsonObj.optJSONObject("content").optString("id");
			Intent intent = new Intent(mContext, CoursVideoPager.class);
			Bundle bundle = new Bundle();
			bundle.putString("task_id", taskId);
			bundle.putString("live_course_id", liveCourseId);
			bundle.putBoolean("live_course_ratio_false",true);
			intent.putExtras(bundle);
			mContext.startActivity(intent);
		}
	}

	/**
	 * Fetches the learner's answer data for one exam result and opens the exam pager in answer
	 * mode only when the response code is not one of the listed failure codes; those codes, a null
	 * body or a failed request show an alert instead.
	 */
	protected void checkExamAnswerData(final String mTaskRootId, final String examId, final String examResult, final boolean isShowAnswer) {
		mDialog.show();
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				if (response != null) {
					int code = response.optInt("code");
					// Each listed code has its own message; any other code, including 0 when
					// "code" is absent, counts as success.
					if (code == 40606) {
						showAlertDialog(R.string.test_failed_answer);
					} else if (code == 40607) {
						showAlertDialog(R.string.test_failed_answer_has_left);
					} else if (code == 40610) {
						showAlertDialog(R.string.test_failed_select_error);
					} else if (code == 40616) {
						showAlertDialog(R.string.test_failed_save_error);
					} else if (code == 40618) {
						showAlertDialog(R.string.test_failed_unsubmit_error);
					} else {
						Intent intent = new Intent(mContext, MPSExamAndSurveyPager.class);
						Bundle bundle = new Bundle();
						bundle.putString("single_task_id", mTaskRootId);
						bundle.putString("data_id", examId);
						bundle.putString("result", examResult);
		                bundle.putInt("exam_filter_type", 2);
		                bundle.putBoolean("exam_filter_is_show_answer", isShowAnswer);
		                intent.putExtras(bundle);
						mContext.startActivity(intent);
					}
				} else {
					showAlertDialog(R.string.test_failed_getanswer_error);
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				// A 401 or 403 shows the token-expired alert and returns, skipping the generic
				// failure alert; any other error, or one with no network response, falls through
				// to it.
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if ((statusCode == 401 || statusCode == 403) && mContext != null) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
						return;
					}
				}
				showAlertDialog(R.string.test_failed_getanswer_error);
			}
		};
		// With exam id 7 and result 9 the URL is the host followed by
		// "quiz/learner/exam/answer/7/?exam_result=9&my_answer=1&omit=1".
		String urlString = AppConfig.getHost() + "quiz/" + "learner/exam/answer/" + examId + "/?exam_result="
				+ examResult + "&my_answer=1&omit=1";
		mRequestHelper.getJSONObject4Get(urlString, AppConfig.HTTP_TIMEOUT, true, success, error);
	}

	/**
	 * Shows a one-button alert with the general title and the given message; the confirm button
	 * has no listener and only closes it.
	 */
	private void showAlertDialog(int resId) {
		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(mContext);
		builder.setTitle(R.string.dialog_general_title);
		builder.setMessage(resId);
		builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
		builder.create().show();
	}
	
}
