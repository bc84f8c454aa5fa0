/*
 * Survey question editor on top of SuperCreateQuestionEditFragment: it adds the open kind, which
 * hides the option area, and manages the option rows, from two up to ten. Rows stay in place when
 * the kind becomes open, so switching back brings them back; the checks and the preview ignore
 * them while the kind is open, though putOptions still writes them into the draft.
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
 * One survey question being written: its text, its kind ({@link #TYPE_SINGLE} 1,
 * {@link #TYPE_MULTI} 2, or {@link #TYPE_OPEN} 3, answered in words and without options) and, for
 * the choice kinds, its options. Each option is a row of v4_super_create_option_item with its
 * text in R.id.option_edit and a delete mark. A question written before comes back through the
 * "question_json" argument, in the form {@link #toJson()} gives. Hosted by SuperCreateSurveyPager.
 */
public class SuperCreateSurveyEditFragment extends SuperCreateQuestionEditFragment {

	public static final String TAG = SuperCreateSurveyEditFragment.class.getSimpleName();

	public static final int TYPE_OPEN = 3;

	/** Fewest and most options of a choice question. */
	private static final int MIN_OPTION_COUNT = 2;
	/**
	 * Enforced only by the add button; rows restored from a draft are not capped.
	 */
	private static final int MAX_OPTION_COUNT = 10;

	private TextView mTypeOpenBtn;
	private LinearLayout mOptionLayout;
	private LinearLayout mOptionContainer;
	private TextView mAddOptionBtn;

	@Override
	int getLayoutRes() {
		return R.layout.v4_super_create_survey_edit_frg;
	}

	@Override
	boolean isQuestionType(int type) {
		// Single is left out, yet a cached 1 still reads as single through the base fallback.
		return type == TYPE_MULTI || type == TYPE_OPEN;
	}

	@Override
	void bindOptions(View view, JSONObject questionObj) {
		mTypeOpenBtn = (TextView) view.findViewById(R.id.question_type_open);
		mOptionLayout = (LinearLayout) view.findViewById(R.id.option_layout);
		mOptionContainer = (LinearLayout) view.findViewById(R.id.option_container);
		mAddOptionBtn = (TextView) view.findViewById(R.id.add_option);
		mTypeOpenBtn.setOnClickListener(this);
		mAddOptionBtn.setOnClickListener(this);

		if (questionObj != null) {
			JSONArray options = questionObj.optJSONArray("options");
			for (int i = 0; options != null && i < options.length(); i++) {
				// Rows come back in their cached order.
				addOption(options.optString(i));
			}
		}
		// A choice question starts with two empty options.
		while (mOptionContainer.getChildCount() < MIN_OPTION_COUNT) {
			addOption(null);
		}
	}

	/**
	 * The option rows; empty for an open question, whose options are not sent.
	 */
	public LinearLayout getOptionContainer() {
		// Before the view exists mOptionContainer is null and is returned as is, which the preview
		// skips.
		if (mQuestionType == TYPE_OPEN && mOptionContainer != null) {
			// The rows typed before a switch to open stay for a switch back, but are not options.
			return new LinearLayout(mOptionContainer.getContext());
		}
		return mOptionContainer;
	}

	@Override
	int checkOptions() {
		// Open questions need no options.
		if (mQuestionType == TYPE_OPEN) {
			return 0;
		}
		// The count is checked before emptiness, since an empty container passes hasEmptyOption.
		if (mOptionContainer.getChildCount() < MIN_OPTION_COUNT) {
			return R.string.admin_question_option_few;
		}
		if (hasEmptyOption(mOptionContainer)) {
			return R.string.admin_question_option_empty;
		}
		return 0;
	}

	/**
	 * The option texts go in "options".
	 */
	@Override
	void putOptions(JSONObject questionObj) throws JSONException {
		// Reads the rows directly, not through getOptionContainer, so an open question's hidden
		// rows are saved too.
		questionObj.put("options", getOptionTexts(mOptionContainer));
	}

	private void addOption(String text) {
		addOption(mOptionContainer, text, R.string.admin_question_option_hint);
	}

	@Override
	void refreshTypeViews() {
		super.refreshTypeViews();
		mTypeOpenBtn.setTextColor(typeColor(mQuestionType == TYPE_OPEN));
		// Open hides the whole option area, add button included.
		mOptionLayout.setVisibility(mQuestionType == TYPE_OPEN ? View.GONE : View.VISIBLE);
	}

	@Override
	boolean canChooseSingle() {
		return true;
	}

	@Override
	void onOptionClick(View v) {
		if (v == mTypeOpenBtn) {
			chooseType(TYPE_OPEN);
		} else if (v == mAddOptionBtn) {
			// An eleventh row is refused with a toast.
			if (mOptionContainer.getChildCount() >= MAX_OPTION_COUNT) {
				GeneralTools.showToast(getActivity(), R.string.admin_question_option_max);
			} else {
				addOption(null);
			}
		}
	}
}
