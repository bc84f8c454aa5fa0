/*
 * Loads a published survey's statistics once its view exists and hands the questions to
 * SuperRecordSurveyListAdapter, which calls back onMoreAnswerClick for an open question. The whole
 * reply is kept so "publish again" can pass it to SuperCreateSurveyPushPager; that button stays
 * disabled until the reply holds at least one question. All answers to a question are fetched on
 * demand and listed in a dialog whose rows open MPSSurveyAnswerDetailPager. Both loads share one
 * wait dialog and request helper, and a 401 or 403 reply shows the token-expired alert.
 */
package com.ralrano.model.admin.history;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.adapters.SuperRecordSurveyListAdapter;
import com.ralrano.adapters.SuperRecordSurveyMoreAnswerAdapter;
import com.ralrano.model.admin.create.SuperCreateSurveyPushPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.controller.AppHttpUrls;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSCustom1BDialog;
import ralrano.core.component.MPSWaitDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The answer statistics of a published survey (the "task_id" argument), from
 * notification/task/new/&lt;task_id&gt;/ under the v3 host: {"results": {"questions": [...]}}, one
 * entry per question as SuperRecordSurveyListAdapter shows it. "Publish again" sends the same
 * questions anew through SuperCreateSurveyPushPager. "See all" of an open question lists all its
 * answers (notification/task/new/&lt;task_id&gt;/answers/?question_id=), each opening its detail.
 */
public class SuperHistorySurveyFragment extends Fragment implements
		SuperRecordSurveyListAdapter.OnMoreAnswerClickListener, View.OnClickListener {

	public static final String TAG = SuperHistorySurveyFragment.class.getSimpleName();

	private String mTaskId;
	/**
	 * The whole statistics reply, null until it arrives; publish again sends it as it is.
	 */
	private JSONObject mStatisticsObj;

	private ListView mQuestionList;
	private TextView mEmptyView;
	private Button mPushAgainBtn;

	private MPSWaitDialog mDialog;
	private VolleyRequestHelper mRequestHelper;
	private final List<JSONObject> mQuestions = new ArrayList<JSONObject>();
	private SuperRecordSurveyListAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTaskId = getArguments() == null ? "" : getArguments().getString("task_id", "");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v4_super_history_survey_frg, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true,
				new MPSWaitDialog.OnDialogCancelListener() {
					@Override
					public void onCancel() {
						mRequestHelper.cancelRequest();
					}
				});
		mQuestionList = (ListView) view.findViewById(R.id.survey_question_list);
		mEmptyView = (TextView) view.findViewById(R.id.empty_tv);
		mPushAgainBtn = (Button) view.findViewById(R.id.survey_push_again_btn);
		mPushAgainBtn.setOnClickListener(this);
		// Disabled until a reply with questions arrives, so publish again never runs without
		// statistics.
		mPushAgainBtn.setEnabled(false);
		mEmptyView.setVisibility(View.GONE);
		// The adapter shares the question list, takes this fragment as its see-all listener, and
		// gets the same dialog and helper.
		mAdapter = new SuperRecordSurveyListAdapter(getActivity(), mQuestions, this, mDialog, mRequestHelper);
		mQuestionList.setAdapter(mAdapter);
		getStatistics();
	}

	private void getStatistics() {
		mDialog.show();
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				// Kept even when it holds no questions; in that case the button below stays
				// disabled.
				mStatisticsObj = response;
				mQuestions.clear();
				// A reply with no results or no questions counts as empty and shows the empty
				// text.
				JSONObject results = response == null ? null : response.optJSONObject("results");
				JSONArray questions = results == null ? null : results.optJSONArray("questions");
				for (int i = 0; questions != null && i < questions.length(); i++) {
					JSONObject question = questions.optJSONObject(i);
					if (question != null) {
						mQuestions.add(question);
					}
				}
				mAdapter.notifyDataSetChanged();
				mEmptyView.setText(R.string.admin_history_survey_empty);
				mEmptyView.setVisibility(mQuestions.size() == 0 ? View.VISIBLE : View.GONE);
				mPushAgainBtn.setEnabled(mQuestions.size() > 0);
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				// A token error shows only the alert; any other failure puts the failure text in
				// the empty view.
				if (handleTokenError(error)) {
					return;
				}
				mEmptyView.setText(ralrano.core.R.string.common_get_data_failed);
				mEmptyView.setVisibility(View.VISIBLE);
			}
		};
		mRequestHelper.getJSONObject4Get(AppConfig.getHostV3() + AppHttpUrls.URL_RECORD_CONTENT + mTaskId + "/",
				AppConfig.HTTP_TIMEOUT, true, success, error);
	}

	/**
	 * Returns true when the alert was shown, so callers skip their own failure message. A failure
	 * with no HTTP response, such as a timeout, returns false.
	 */
	private boolean handleTokenError(VolleyError error) {
		if (error != null && error.networkResponse != null) {
			int statusCode = error.networkResponse.statusCode;
			if (statusCode == 401 || statusCode == 403) {
				LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
				return true;
			}
		}
		return false;
	}

	@Override
	public void onMoreAnswerClick(String questionId) {
		mDialog.show();
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				// A reply with no results still opens the dialog, with an empty list.
				List<JSONObject> answers = new ArrayList<JSONObject>();
				JSONArray results = response == null ? null : response.optJSONArray("results");
				for (int i = 0; results != null && i < results.length(); i++) {
					JSONObject answer = results.optJSONObject(i);
					if (answer != null) {
						answers.add(answer);
					}
				}
				showAllAnswers(answers);
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if (!handleTokenError(error)) {
					GeneralTools.showToast(getActivity(), ralrano.core.R.string.common_get_data_failed);
				}
			}
		};
		String url = AppConfig.getHostV3() + AppHttpUrls.URL_RECORD_CONTENT + mTaskId + "/answers/?question_id=";
		try {
			// The question id is URL-encoded in UTF-8; if encoding throws, the id is appended as
			// it is.
			url += URLEncoder.encode(questionId, "UTF-8");
		} catch (Exception e) {
			url += questionId;
		}
		mRequestHelper.getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true, success, error);
	}

	private void showAllAnswers(List<JSONObject> answers) {
		// The reply can arrive after the fragment has left its activity; in that case no dialog is
		// shown.
		if (getActivity() == null) {
			return;
		}
		ListView listView = new ListView(getActivity());
		listView.setAdapter(new SuperRecordSurveyMoreAnswerAdapter(getActivity(), answers));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject answer = (JSONObject) parent.getItemAtPosition(position);
				if (answer != null && !GKUtils.isFastDoubleClick()) {
					Intent intent = new Intent(getActivity(), MPSSurveyAnswerDetailPager.class);
					intent.putExtra("data", answer.toString());
					startActivity(intent);
				}
			}
		});
		MPSCustom1BDialog.Builder builder = new MPSCustom1BDialog.Builder(getActivity());
		builder.setTitle(R.string.admin_history_survey_all_answers);
		builder.setCustomView(listView);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
		builder.create().show();
	}

	@Override
	public void onClick(View v) {
		if (GKUtils.isFastDoubleClick()) {
			return;
		}
		// Does nothing until statistics have loaded. Sends the reply under review_root_data with
		// from_review_pager set.
		if (v == mPushAgainBtn && mStatisticsObj != null) {
			Intent intent = new Intent(getActivity(), SuperCreateSurveyPushPager.class);
			intent.putExtra("from_review_pager", true);
			intent.putExtra("review_root_data", mStatisticsObj.toString());
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels pending loads when the tab's activity pauses. A cancelled statistics load is not
		// retried, so the view keeps what it had.
		mRequestHelper.cancelRequest();
	}
}
