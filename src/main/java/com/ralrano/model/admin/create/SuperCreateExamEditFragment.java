package com.ralrano.model.admin.create;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One exam question being written: its text, its kind ({@link #TYPE_SINGLE} 1, one correct
 * answer, or {@link #TYPE_MULTI} 2, several), its correct answers and its other answers. Each
 * answer is a row of v4_super_create_option_item with its text in R.id.option_edit and a delete
 * mark. A question written before comes back through the "question_json" argument, in the form
 * {@link #toJson()} gives. Hosted by SuperCreateExamPager.
 */
public class SuperCreateExamEditFragment extends Fragment implements View.OnClickListener {

	public static final String TAG = SuperCreateExamEditFragment.class.getSimpleName();

	public static final int TYPE_SINGLE = 1;
	public static final int TYPE_MULTI = 2;

	/** Most answers a question has, correct and other together. */
	private static final int MAX_OPTION_COUNT = 10;

	private TextView mTypeSingleBtn;
	private TextView mTypeMultiBtn;
	private EditText mContentEdit;
	private LinearLayout mCorrectContainer;
	private LinearLayout mOtherContainer;
	private TextView mAddCorrectBtn;
	private TextView mAddOtherBtn;

	private int mQuestionType = TYPE_SINGLE;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v4_super_create_exam_edit_frg, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mTypeSingleBtn = (TextView) view.findViewById(R.id.question_type_single);
		mTypeMultiBtn = (TextView) view.findViewById(R.id.question_type_multi);
		mContentEdit = (EditText) view.findViewById(R.id.question_content_edit);
		mCorrectContainer = (LinearLayout) view.findViewById(R.id.correct_option_container);
		mOtherContainer = (LinearLayout) view.findViewById(R.id.other_option_container);
		mAddCorrectBtn = (TextView) view.findViewById(R.id.add_correct_option);
		mAddOtherBtn = (TextView) view.findViewById(R.id.add_other_option);
		mTypeSingleBtn.setOnClickListener(this);
		mTypeMultiBtn.setOnClickListener(this);
		mAddCorrectBtn.setOnClickListener(this);
		mAddOtherBtn.setOnClickListener(this);

		JSONObject questionObj = null;
		if (getArguments() != null && getArguments().getString("question_json") != null) {
			try {
				questionObj = new JSONObject(getArguments().getString("question_json"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (questionObj != null) {
			mQuestionType = questionObj.optInt("type", TYPE_SINGLE) == TYPE_MULTI ? TYPE_MULTI : TYPE_SINGLE;
			mContentEdit.setText(questionObj.optString("text"));
			JSONArray correct = questionObj.optJSONArray("correct");
			for (int i = 0; correct != null && i < correct.length(); i++) {
				addOption(mCorrectContainer, correct.optString(i));
			}
			JSONArray other = questionObj.optJSONArray("other");
			for (int i = 0; other != null && i < other.length(); i++) {
				addOption(mOtherContainer, other.optString(i));
			}
		}
		// A new question starts with one empty answer of each kind.
		if (mCorrectContainer.getChildCount() == 0) {
			addOption(mCorrectContainer, null);
		}
		if (mOtherContainer.getChildCount() == 0) {
			addOption(mOtherContainer, null);
		}
		refreshTypeViews();
	}

	public LinearLayout getCorrentOptionContainer() {
		return mCorrectContainer;
	}

	public LinearLayout getOtherOptionContainer() {
		return mOtherContainer;
	}

	public String getQuestionContent() {
		return mContentEdit == null ? "" : mContentEdit.getText().toString().trim();
	}

	public int getQuestionType() {
		return mQuestionType;
	}

	/**
	 * 0 when the question can be published, else the string resource saying what is missing: the
	 * text, a correct answer, another answer, or the text of an answer.
	 */
	public int checkQuestion() {
		if (GeneralTools.isEmpty(getQuestionContent())) {
			return R.string.admin_question_content_empty;
		}
		if (mCorrectContainer.getChildCount() == 0) {
			return R.string.admin_question_correct_empty;
		}
		if (mOtherContainer.getChildCount() == 0) {
			return R.string.admin_question_other_empty;
		}
		if (hasEmptyOption(mCorrectContainer) || hasEmptyOption(mOtherContainer)) {
			return R.string.admin_question_option_empty;
		}
		return 0;
	}

	private static boolean hasEmptyOption(LinearLayout container) {
		for (int i = 0; i < container.getChildCount(); i++) {
			EditText edit = (EditText) container.getChildAt(i).findViewById(R.id.option_edit);
			if (GeneralTools.isEmpty(edit.getText().toString().trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The question as the editor caches it: "type", "text", and the answer texts in "correct" and
	 * "other".
	 */
	public JSONObject toJson() {
		JSONObject questionObj = new JSONObject();
		if (mContentEdit == null) {
			// Not drawn yet: what it was given is still all it holds.
			try {
				if (getArguments() != null && getArguments().getString("question_json") != null) {
					return new JSONObject(getArguments().getString("question_json"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return questionObj;
		}
		try {
			questionObj.put("type", mQuestionType);
			questionObj.put("text", getQuestionContent());
			questionObj.put("correct", getOptionTexts(mCorrectContainer));
			questionObj.put("other", getOptionTexts(mOtherContainer));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return questionObj;
	}

	private static JSONArray getOptionTexts(LinearLayout container) {
		JSONArray texts = new JSONArray();
		for (int i = 0; i < container.getChildCount(); i++) {
			EditText edit = (EditText) container.getChildAt(i).findViewById(R.id.option_edit);
			texts.put(edit.getText().toString().trim());
		}
		return texts;
	}

	private int getOptionCount() {
		return mCorrectContainer.getChildCount() + mOtherContainer.getChildCount();
	}

	private void addOption(final LinearLayout container, String text) {
		final View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.v4_super_create_option_item, null);
		EditText edit = (EditText) itemView.findViewById(R.id.option_edit);
		ImageView delete = (ImageView) itemView.findViewById(R.id.option_delete);
		edit.setHint(container == mCorrectContainer ? R.string.admin_question_correct_hint : R.string.admin_question_other_hint);
		if (text != null) {
			edit.setText(text);
		}
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				container.removeView(itemView);
			}
		});
		container.addView(itemView);
	}

	private void refreshTypeViews() {
		mTypeSingleBtn.setTextColor(mQuestionType == TYPE_SINGLE ? Color.parseColor("#e70834") : Color.parseColor("#808080"));
		mTypeMultiBtn.setTextColor(mQuestionType == TYPE_MULTI ? Color.parseColor("#e70834") : Color.parseColor("#808080"));
	}

	@Override
	public void onClick(View v) {
		if (GKUtils.isFastDoubleClick()) {
			return;
		}
		if (v == mTypeSingleBtn) {
			// A single-choice question keeps one correct answer.
			if (mCorrectContainer.getChildCount() > 1) {
				GeneralTools.showToast(getActivity(), R.string.admin_question_single_one_correct);
				return;
			}
			mQuestionType = TYPE_SINGLE;
			refreshTypeViews();
		} else if (v == mTypeMultiBtn) {
			mQuestionType = TYPE_MULTI;
			refreshTypeViews();
		} else if (v == mAddCorrectBtn) {
			if (mQuestionType == TYPE_SINGLE && mCorrectContainer.getChildCount() >= 1) {
				GeneralTools.showToast(getActivity(), R.string.admin_question_single_one_correct);
			} else if (getOptionCount() >= MAX_OPTION_COUNT) {
				GeneralTools.showToast(getActivity(), R.string.admin_question_option_max);
			} else {
				addOption(mCorrectContainer, null);
			}
		} else if (v == mAddOtherBtn) {
			if (getOptionCount() >= MAX_OPTION_COUNT) {
				GeneralTools.showToast(getActivity(), R.string.admin_question_option_max);
			} else {
				addOption(mOtherContainer, null);
			}
		}
	}
}
