/*
 * Builds a read-only list once, in onCreate, from the live fragments of the open survey editor:
 * one inflated item per question with its number, kind label and lettered options. It reads the
 * editors' current views rather than the saved draft, so unsaved text shows too, and nothing
 * refreshes afterwards.
 */
package com.ralrano.model.admin.create;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;

import java.util.List;

/**
 * Shows the survey being created as the learners will read it: every question of the open
 * SuperCreateSurveyPager with its kind and options. Opened from the push page; with no editor
 * open it shows nothing.
 */
public class SuperCreateSurveyPreviewPager extends BaseActivity implements View.OnClickListener {

	public static final String TAG = SuperCreateSurveyPreviewPager.class.getSimpleName();

	private ImageView mTitleLeftBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_super_create_preview_pager);

		mTitleLeftBtn = (ImageView) findViewById(R.id.titlebar_left_btn);
		mTitleLeftBtn.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.preview_pager_title);
		title.setText(R.string.admin_preview_survey);

		LinearLayout container = (LinearLayout) findViewById(R.id.preview_container);
		// Without an open editor the page keeps only its title.
		if (SuperCreateSurveyPager.mContext == null) {
			return;
		}
		List<Fragment> fragments = ((SuperCreateSurveyPager) SuperCreateSurveyPager.mContext).getFragments();
		for (int i = 0; i < fragments.size(); i++) {
			// The survey editor only creates SuperCreateSurveyEditFragment, so the cast holds.
			SuperCreateSurveyEditFragment fragment = (SuperCreateSurveyEditFragment) fragments.get(i);
			View item = LayoutInflater.from(this).inflate(R.layout.v4_super_create_preview_question_item, null);
			TextView questionTitle = (TextView) item.findViewById(R.id.preview_question_title);
			TextView questionType = (TextView) item.findViewById(R.id.preview_question_type);
			LinearLayout optionContainer = (LinearLayout) item.findViewById(R.id.preview_option_container);
			// Numbered from 1; a question that was never drawn shows empty text.
			questionTitle.setText((i + 1) + ". " + fragment.getQuestionContent());
			// Any kind other than multi or open is labelled single.
			if (fragment.getQuestionType() == SuperCreateSurveyEditFragment.TYPE_MULTI) {
				questionType.setText(R.string.admin_question_type_multi);
			} else if (fragment.getQuestionType() == SuperCreateSurveyEditFragment.TYPE_OPEN) {
				questionType.setText(R.string.admin_question_type_open);
			} else {
				questionType.setText(R.string.admin_question_type_single);
			}
			// Empty for open questions and null for one never drawn, so neither adds options.
			LinearLayout options = fragment.getOptionContainer();
			for (int j = 0; options != null && j < options.getChildCount(); j++) {
				addOption(optionContainer, j, getOptionText(options.getChildAt(j)));
			}
			container.addView(item);
		}
	}

	private static String getOptionText(View optionItem) {
		EditText edit = (EditText) optionItem.findViewById(R.id.option_edit);
		// Trimmed, like the saved texts.
		return edit.getText().toString().trim();
	}

	private void addOption(LinearLayout container, int index, String text) {
		TextView option = (TextView) LayoutInflater.from(this).inflate(R.layout.v4_super_create_preview_option_item, container, false);
		// Options are lettered from A.
		option.setText((char) ('A' + index) + ". " + text);
		// Index 0 gives "A. " and index 9, the tenth and last row the editor allows, gives "J. ".
		container.addView(option);
	}

	@Override
	public void onClick(View v) {
		if (v == mTitleLeftBtn) {
			onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
	}
}
