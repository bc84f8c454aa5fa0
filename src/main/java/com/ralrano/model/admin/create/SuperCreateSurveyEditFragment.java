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
 * One survey question being written: its text, its kind ({@link #TYPE_SINGLE} 1,
 * {@link #TYPE_MULTI} 2, or {@link #TYPE_OPEN} 3, answered in words and without options) and, for
 * the choice kinds, its options. Each option is a row of v4_super_create_option_item with its
 * text in R.id.option_edit and a delete mark. A question written before comes back through the
 * "question_json" argument, in the form {@link #toJson()} gives. Hosted by SuperCreateSurveyPager.
 */
public class SuperCreateSurveyEditFragment extends Fragment implements View.OnClickListener {

	public static final String TAG = SuperCreateSurveyEditFragment.class.getSimpleName();

	public static final int TYPE_SINGLE = 1;
	public static final int TYPE_MULTI = 2;
	public static final int TYPE_OPEN = 3;

	/** Fewest and most options of a choice question. */
	private static final int MIN_OPTION_COUNT = 2;
	private static final int MAX_OPTION_COUNT = 10;

	private TextView mTypeSingleBtn;
	private TextView mTypeMultiBtn;
	private TextView mTypeOpenBtn;
	private EditText mContentEdit;
	private LinearLayout mOptionLayout;
	private LinearLayout mOptionContainer;
	private TextView mAddOptionBtn;

	private int mQuestionType = TYPE_SINGLE;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v4_super_create_survey_edit_frg, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mTypeSingleBtn = (TextView) view.findViewById(R.id.question_type_single);
		mTypeMultiBtn = (TextView) view.findViewById(R.id.question_type_multi);
		mTypeOpenBtn = (TextView) view.findViewById(R.id.question_type_open);
		mContentEdit = (EditText) view.findViewById(R.id.question_content_edit);
		mOptionLayout = (LinearLayout) view.findViewById(R.id.option_layout);
		mOptionContainer = (LinearLayout) view.findViewById(R.id.option_container);
		mAddOptionBtn = (TextView) view.findViewById(R.id.add_option);
		mTypeSingleBtn.setOnClickListener(this);
		mTypeMultiBtn.setOnClickListener(this);
		mTypeOpenBtn.setOnClickListener(this);
		mAddOptionBtn.setOnClickListener(this);

		JSONObject questionObj = null;
		if (getArguments() != null && getArguments().getString("question_json") != null) {
			try {
				questionObj = new JSONObject(getArguments().getString("question_json"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (questionObj != null) {
			int type = questionObj.optInt("type", TYPE_SINGLE);
			mQuestionType = (type == TYPE_MULTI || type == TYPE_OPEN) ? type : TYPE_SINGLE;
			mContentEdit.setText(questionObj.optString("text"));
			JSONArray options = questionObj.optJSONArray("options");
			for (int i = 0; options != null && i < options.length(); i++) {
				addOption(options.optString(i));
			}
		}
		// A choice question starts with two empty options.
		while (mOptionContainer.getChildCount() < MIN_OPTION_COUNT) {
			addOption(null);
		}
		refreshTypeViews();
	}

	/**
	 * The option rows; empty for an open question, whose options are not sent.
	 */
	public LinearLayout getOptionContainer() {
		if (mQuestionType == TYPE_OPEN && mOptionContainer != null) {
			// The rows typed before a switch to open stay for a switch back, but are not options.
			return new LinearLayout(mOptionContainer.getContext());
		}
		return mOptionContainer;
	}

	public String getQuestionContent() {
		return mContentEdit == null ? "" : mContentEdit.getText().toString().trim();
	}

	public int getQuestionType() {
		return mQuestionType;
	}

	/**
	 * 0 when the question can be published, else the string resource saying what is missing.
	 */
	public int checkQuestion() {
		if (GeneralTools.isEmpty(getQuestionContent())) {
			return R.string.admin_question_content_empty;
		}
		if (mQuestionType == TYPE_OPEN) {
			return 0;
		}
		if (mOptionContainer.getChildCount() < MIN_OPTION_COUNT) {
			return R.string.admin_question_option_few;
		}
		for (int i = 0; i < mOptionContainer.getChildCount(); i++) {
			EditText edit = (EditText) mOptionContainer.getChildAt(i).findViewById(R.id.option_edit);
			if (GeneralTools.isEmpty(edit.getText().toString().trim())) {
				return R.string.admin_question_option_empty;
			}
		}
		return 0;
	}

	/**
	 * The question as the editor caches it: "type", "text" and the option texts in "options".
	 */
	public JSONObject toJson() {
		JSONObject questionObj = new JSONObject();
		if (mContentEdit == null) {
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
			JSONArray options = new JSONArray();
			for (int i = 0; i < mOptionContainer.getChildCount(); i++) {
				EditText edit = (EditText) mOptionContainer.getChildAt(i).findViewById(R.id.option_edit);
				options.put(edit.getText().toString().trim());
			}
			questionObj.put("options", options);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return questionObj;
	}

	private void addOption(String text) {
		final View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.v4_super_create_option_item, null);
		EditText edit = (EditText) itemView.findViewById(R.id.option_edit);
		ImageView delete = (ImageView) itemView.findViewById(R.id.option_delete);
		edit.setHint(R.string.admin_question_option_hint);
		if (text != null) {
			edit.setText(text);
		}
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mOptionContainer.removeView(itemView);
			}
		});
		mOptionContainer.addView(itemView);
	}

	private void refreshTypeViews() {
		mTypeSingleBtn.setTextColor(mQuestionType == TYPE_SINGLE ? Color.parseColor("#e70834") : Color.parseColor("#808080"));
		mTypeMultiBtn.setTextColor(mQuestionType == TYPE_MULTI ? Color.parseColor("#e70834") : Color.parseColor("#808080"));
		mTypeOpenBtn.setTextColor(mQuestionType == TYPE_OPEN ? Color.parseColor("#e70834") : Color.parseColor("#808080"));
		mOptionLayout.setVisibility(mQuestionType == TYPE_OPEN ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		if (GKUtils.isFastDoubleClick()) {
			return;
		}
		if (v == mTypeSingleBtn) {
			mQuestionType = TYPE_SINGLE;
			refreshTypeViews();
		} else if (v == mTypeMultiBtn) {
			mQuestionType = TYPE_MULTI;
			refreshTypeViews();
		} else if (v == mTypeOpenBtn) {
			mQuestionType = TYPE_OPEN;
			refreshTypeViews();
		} else if (v == mAddOptionBtn) {
			if (mOptionContainer.getChildCount() >= MAX_OPTION_COUNT) {
				GeneralTools.showToast(getActivity(), R.string.admin_question_option_max);
			} else {
				addOption(null);
			}
		}
	}
}
