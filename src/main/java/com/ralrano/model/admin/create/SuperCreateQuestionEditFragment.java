/*
 * Base of one question's editor: it finds the common views, restores a cached question from its
 * arguments, and leaves the option views, the option checks and the option JSON to a subclass
 * through the abstract hooks. onViewCreated calls bindOptions before refreshTypeViews, so a
 * subclass's views exist when its overridden refresh touches them. Validation checks the text
 * first, then checkOptions; toJson builds the entry the pager saves as a draft.
 */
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the exam and survey question fragments share: the question text, the single/multi kind
 * buttons, option rows of v4_super_create_option_item (text in R.id.option_edit, a delete mark),
 * and the "question_json" argument a question written before comes back through, in the form
 * {@link #toJson()} gives. Hosted by SuperCreateQuestionPager.
 */
abstract class SuperCreateQuestionEditFragment extends Fragment implements View.OnClickListener {

	/**
	 * Kind values written to and read from the cached "type"; subclasses add their own.
	 */
	public static final int TYPE_SINGLE = 1;
	public static final int TYPE_MULTI = 2;

	TextView mTypeSingleBtn;
	TextView mTypeMultiBtn;
	EditText mContentEdit;

	/**
	 * Starts as single; changed by the kind buttons or by a cached type.
	 */
	int mQuestionType = TYPE_SINGLE;

	/** The layout of the fragment. */
	abstract int getLayoutRes();

	/** Whether a cached "type" is one of this fragment's kinds (else it reads as single). */
	abstract boolean isQuestionType(int type);

	/**
	 * Finds the fragment's own views and fills its options from a question written before (null
	 * for a new question).
	 */
	abstract void bindOptions(View view, JSONObject questionObj);

	/** 0 when the options can be published, else the string resource saying what is missing. */
	abstract int checkOptions();

	/** Puts the option texts into the cached question. */
	abstract void putOptions(JSONObject questionObj) throws JSONException;

	/** Whether the kind may become single; may say why not. */
	abstract boolean canChooseSingle();

	/** A click on one of the fragment's own views. */
	abstract void onOptionClick(View v);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(getLayoutRes(), null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mTypeSingleBtn = (TextView) view.findViewById(R.id.question_type_single);
		mTypeMultiBtn = (TextView) view.findViewById(R.id.question_type_multi);
		mContentEdit = (EditText) view.findViewById(R.id.question_content_edit);
		mTypeSingleBtn.setOnClickListener(this);
		mTypeMultiBtn.setOnClickListener(this);

		JSONObject questionObj = null;
		// A missing or unparsable argument leaves questionObj null, and the question starts empty.
		if (getArguments() != null && getArguments().getString("question_json") != null) {
			try {
				questionObj = new JSONObject(getArguments().getString("question_json"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (questionObj != null) {
			int type = questionObj.optInt("type", TYPE_SINGLE);
			// A cached kind the subclass does not accept falls back to single: a survey fragment
			// given 3 keeps open, given 9 becomes single.
			mQuestionType = isQuestionType(type) ? type : TYPE_SINGLE;
			mContentEdit.setText(questionObj.optString("text"));
		}
		// Runs even without a cached question, so the subclass always finds its views and sets up
		// its default rows.
		bindOptions(view, questionObj);
		refreshTypeViews();
	}

	public String getQuestionContent() {
		// Before the view exists there is no text, so checks see an empty question.
		return mContentEdit == null ? "" : mContentEdit.getText().toString().trim();
	}

	public int getQuestionType() {
		return mQuestionType;
	}

	/**
	 * 0 when the question can be published, else the string resource saying what is missing.
	 */
	public int checkQuestion() {
		// The text is checked before the options, so an empty text is reported even when options
		// are also missing.
		if (GeneralTools.isEmpty(getQuestionContent())) {
			return R.string.admin_question_content_empty;
		}
		return checkOptions();
	}

	/**
	 * True if any row's trimmed text is empty. An empty container gives false, so callers check
	 * the row count first. Every child must hold an EditText with id R.id.option_edit.
	 */
	static boolean hasEmptyOption(LinearLayout container) {
		for (int i = 0; i < container.getChildCount(); i++) {
			EditText edit = (EditText) container.getChildAt(i).findViewById(R.id.option_edit);
			if (GeneralTools.isEmpty(edit.getText().toString().trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The question as the editor caches it: "type", "text" and the option texts.
	 */
	public JSONObject toJson() {
		// Built from the live views once they are drawn. A question whose onViewCreated has not
		// run gives back its argument JSON unchanged, or an empty object when new, so a draft
		// saved before it is drawn keeps it.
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
			putOptions(questionObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return questionObj;
	}

	/**
	 * Texts in row order, trimmed, empty ones included.
	 */
	static JSONArray getOptionTexts(LinearLayout container) {
		JSONArray texts = new JSONArray();
		for (int i = 0; i < container.getChildCount(); i++) {
			EditText edit = (EditText) container.getChildAt(i).findViewById(R.id.option_edit);
			texts.put(edit.getText().toString().trim());
		}
		return texts;
	}

	/**
	 * Adds one row at the end of container; its delete mark removes just that row, wherever it
	 * sits by then.
	 */
	void addOption(final LinearLayout container, String text, int hintRes) {
		final View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.v4_super_create_option_item, null);
		EditText edit = (EditText) itemView.findViewById(R.id.option_edit);
		ImageView delete = (ImageView) itemView.findViewById(R.id.option_delete);
		edit.setHint(hintRes);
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

	/** The text colour of a kind button, chosen or not. */
	static int typeColor(boolean chosen) {
		// The chosen kind and the others each get one fixed colour.
		return chosen ? Color.parseColor("#e70834") : Color.parseColor("#808080");
	}

	void refreshTypeViews() {
		// Each button is coloured from mQuestionType alone, so at most one reads as chosen.
		mTypeSingleBtn.setTextColor(typeColor(mQuestionType == TYPE_SINGLE));
		mTypeMultiBtn.setTextColor(typeColor(mQuestionType == TYPE_MULTI));
	}

	void chooseType(int type) {
		mQuestionType = type;
		refreshTypeViews();
	}

	@Override
	public void onClick(View v) {
		// Fast repeat taps are dropped.
		if (GKUtils.isFastDoubleClick()) {
			return;
		}
		if (v == mTypeSingleBtn) {
			// The subclass may refuse single.
			if (canChooseSingle()) {
				chooseType(TYPE_SINGLE);
			}
		} else if (v == mTypeMultiBtn) {
			chooseType(TYPE_MULTI);
		} else {
			// Views the subclass registered with this listener end up here.
			onOptionClick(v);
		}
	}
}
