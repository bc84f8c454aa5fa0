/*
 * Overrides the option hooks of SuperCreateQuestionEditFragment: bindOptions builds the answer
 * rows, checkOptions validates them, putOptions writes them into the question JSON, and
 * canChooseSingle and onOptionClick guard the kind and the add buttons. Answers are held only as
 * child rows of the two containers, so counts and limits are read from the views each time.
 */
package com.ralrano.model.admin.create;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.utils.GeneralTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One exam question being written: its text, its kind ({@link #TYPE_SINGLE} 1, one correct
 * answer, or {@link #TYPE_MULTI} 2, several), its correct answers and its other answers. Each
 * answer is a row of v4_super_create_option_item with its text in R.id.option_edit and a delete
 * mark. A question written before comes back through the "question_json" argument, in the form
 * {@link #toJson()} gives. Hosted by SuperCreateExamPager.
 */
public class SuperCreateExamEditFragment extends SuperCreateQuestionEditFragment {

	public static final String TAG = SuperCreateExamEditFragment.class.getSimpleName();

	/** Most answers a question has, correct and other together. */
	private static final int MAX_OPTION_COUNT = 10;

	/**
	 * Each child is one answer row, and the child count is the answer count used by the limits
	 * below.
	 */
	private LinearLayout mCorrectContainer;
	private LinearLayout mOtherContainer;
	private TextView mAddCorrectBtn;
	private TextView mAddOtherBtn;

	@Override
	int getLayoutRes() {
		return R.layout.v4_super_create_exam_edit_frg;
	}

	@Override
	boolean isQuestionType(int type) {
		return type == TYPE_MULTI;
	}

	@Override
	void bindOptions(View view, JSONObject questionObj) {
		mCorrectContainer = (LinearLayout) view.findViewById(R.id.correct_option_container);
		mOtherContainer = (LinearLayout) view.findViewById(R.id.other_option_container);
		mAddCorrectBtn = (TextView) view.findViewById(R.id.add_correct_option);
		mAddOtherBtn = (TextView) view.findViewById(R.id.add_other_option);
		mAddCorrectBtn.setOnClickListener(this);
		mAddOtherBtn.setOnClickListener(this);

		// A stored question refills both kinds in their saved order.
		if (questionObj != null) {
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
	}

	/**
	 * Returns the live container, not a copy of its rows.
	 */
	public LinearLayout getCorrentOptionContainer() {
		return mCorrectContainer;
	}

	public LinearLayout getOtherOptionContainer() {
		return mOtherContainer;
	}

	/**
	 * A correct answer, another answer, and the text of every answer are needed.
	 */
	@Override
	int checkOptions() {
		// Reports the first failing rule as a string resource, checked in this order; 0 means the
		// answers are complete.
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

	/**
	 * The answer texts go in "correct" and "other".
	 */
	@Override
	void putOptions(JSONObject questionObj) throws JSONException {
		questionObj.put("correct", getOptionTexts(mCorrectContainer));
		questionObj.put("other", getOptionTexts(mOtherContainer));
	}

	private int getOptionCount() {
		// Counts both kinds together, since the limit of ten covers them together.
		return mCorrectContainer.getChildCount() + mOtherContainer.getChildCount();
	}

	private void addOption(LinearLayout container, String text) {
		// The hint follows the container: rows in the correct container get the correct-answer
		// hint, and all others get the other-answer hint.
		addOption(container, text, container == mCorrectContainer ? R.string.admin_question_correct_hint : R.string.admin_question_other_hint);
	}

	@Override
	boolean canChooseSingle() {
		// A single-choice question keeps one correct answer.
		if (mCorrectContainer.getChildCount() > 1) {
			// Returning false refuses single choice while two or more correct answers exist.
			GeneralTools.showToast(getActivity(), R.string.admin_question_single_one_correct);
			return false;
		}
		return true;
	}

	@Override
	void onOptionClick(View v) {
		if (v == mAddCorrectBtn) {
			// For single choice, the one-correct rule is checked before the total: with one
			// correct answer, that toast shows even below ten. Otherwise, 6 correct and 4 other
			// answers already make 10, so nothing is added.
			if (mQuestionType == TYPE_SINGLE && mCorrectContainer.getChildCount() >= 1) {
				GeneralTools.showToast(getActivity(), R.string.admin_question_single_one_correct);
			} else if (getOptionCount() >= MAX_OPTION_COUNT) {
				GeneralTools.showToast(getActivity(), R.string.admin_question_option_max);
			} else {
				addOption(mCorrectContainer, null);
			}
		} else if (v == mAddOtherBtn) {
			// The same total limit of ten applies when adding another answer.
			if (getOptionCount() >= MAX_OPTION_COUNT) {
				GeneralTools.showToast(getActivity(), R.string.admin_question_option_max);
			} else {
				addOption(mOtherContainer, null);
			}
		}
	}
}
