/*
 * Shows one learner's answer to an open survey question: the learner's name, the answer text, and
 * a grid of the media sent with it, all parsed from the JSON string passed as "data". If that
 * string can't be parsed, only the grid is hidden and the name and answer stay blank. Tapping a
 * media passes its fields, this screen's wait dialog and its request helper to
 * ExamOrSurveyOpenMedia; onPause cancels the helper's requests.
 */
package com.ralrano.model.admin.history;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.adapters.GridMaterialAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.exam.ExamOrSurveyOpenMedia;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.ExpandGridView;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One learner's answer to an open survey question, opened from the survey statistics
 * (SuperRecordSurveyListAdapter). The "data" extra is the answer's JSON: "real_name", "answer"
 * and "medias", the pictures, videos and recordings sent with it, each with "category", "id" and
 * "url". A media opens in its player when tapped.
 */
public class MPSSurveyAnswerDetailPager extends BaseActivity implements View.OnClickListener {

	public static final String TAG = MPSSurveyAnswerDetailPager.class.getSimpleName();

	private ImageView mBackBtn;
	private TextView mNameTv;
	private TextView mAnswerTv;
	private ExpandGridView mMediaGrid;

	private MPSWaitDialog mDialog;
	private VolleyRequestHelper mRequestHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_super_survey_answer_detail_pager);

		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
				new MPSWaitDialog.OnDialogCancelListener() {
					@Override
					public void onCancel() {
						mRequestHelper.cancelRequest();
					}
				});

		mBackBtn = (ImageView) findViewById(R.id.titlebar_left_btn);
		mNameTv = (TextView) findViewById(R.id.survey_answer_name);
		mAnswerTv = (TextView) findViewById(R.id.survey_answer_content);
		mMediaGrid = (ExpandGridView) findViewById(R.id.material_imgs_grid);
		mBackBtn.setOnClickListener(this);

		JSONObject answerObj = null;
		try {
			// An extra that fails to parse lands in the catch and leaves answerObj null, which
			// showAnswer handles.
			answerObj = new JSONObject(getIntent().getStringExtra("data"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		showAnswer(answerObj);
	}

	private void showAnswer(JSONObject answerObj) {
		if (answerObj == null) {
			mMediaGrid.setVisibility(View.GONE);
			return;
		}
		String name = answerObj.optString("real_name");
		// A JSON null name shows as blank instead of the text "null".
		mNameTv.setText("null".equals(name) ? "" : name);

		String answer = answerObj.optString("answer");
		// Like the statistics rows, a missing answer shows the underlined placeholder.
		if (GeneralTools.isEmpty(answer) || "null".equals(answer)) {
			mAnswerTv.setText(Html.fromHtml("<u>" + getString(ralrano.core.R.string.zhiliao_answer_detail) + "</u>"));
		} else {
			mAnswerTv.setText(answer);
		}

		JSONArray medias = answerObj.optJSONArray("medias");
		List<JSONObject> list = new ArrayList<JSONObject>();
		// Entries that aren't objects are dropped, so the grid's adapter holds only JSONObjects
		// and the cast in the click listener holds.
		for (int i = 0; medias != null && i < medias.length(); i++) {
			JSONObject media = medias.optJSONObject(i);
			if (media != null) {
				list.add(media);
			}
		}
		// With no media, the grid stays hidden and no click listener is set.
		if (list.size() == 0) {
			mMediaGrid.setVisibility(View.GONE);
			return;
		}
		mMediaGrid.setVisibility(View.VISIBLE);
		mMediaGrid.setAdapter(new GridMaterialAdapter(this, list));
		mMediaGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A second tap within the double-click window is ignored, so a media opens only
				// once.
				if (GKUtils.isFastDoubleClick()) {
					return;
				}
				JSONObject entity = (JSONObject) parent.getItemAtPosition(position);
				if (entity != null) {
					// A missing category gives 0, and a missing id or url gives an empty string.
					ExamOrSurveyOpenMedia.getInstance(MPSSurveyAnswerDetailPager.this, mDialog, mRequestHelper)
							.openMedia(entity.optInt("category"), entity.optString("id"), entity.optString("url"));
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == mBackBtn) {
			onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mRequestHelper.cancelRequest();
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
	}
}
