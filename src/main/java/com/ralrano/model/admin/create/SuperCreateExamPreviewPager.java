/*
 * Builds a read-only preview by reading the live state of the open exam editor through the static
 * SuperCreateExamPager.mContext, so it only has content while that editor instance exists. Each
 * editor page fragment becomes one inflated question item holding a numbered title, a single or
 * multiple choice label and its options. The options are read straight from the fragment's two
 * option containers, correct ones first, and are lettered in one running sequence. The title-bar
 * back button and the system back key both go through onBackPressed, which closes the page with
 * its exit animation.
 */
package com.ralrano.model.admin.create;

import android.graphics.Color;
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
 * Shows the exam being created as the learners will read it: every question of the open
 * SuperCreateExamPager with its kind and answers, the correct answers marked. Opened from the push
 * page; with no editor open it shows nothing.
 */
public class SuperCreateExamPreviewPager extends BaseActivity implements View.OnClickListener {

	public static final String TAG = SuperCreateExamPreviewPager.class.getSimpleName();

	private ImageView mTitleLeftBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_super_create_preview_pager);

		mTitleLeftBtn = (ImageView) findViewById(R.id.titlebar_left_btn);
		mTitleLeftBtn.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.preview_pager_title);
		title.setText(R.string.admin_preview_exam);

		LinearLayout container = (LinearLayout) findViewById(R.id.preview_container);
		// Without an open editor the page keeps its title bar but adds no questions.
		if (SuperCreateExamPager.mContext == null) {
			return;
		}
		// Every page fragment of the editor is cast to SuperCreateExamEditFragment, so the editor
		// must hold only those. The loop index gives the number shown, so i = 0 becomes "1. " plus
		// the question text.
		List<Fragment> fragments = ((SuperCreateExamPager) SuperCreateExamPager.mContext).getFragments();
		for (int i = 0; i < fragments.size(); i++) {
			SuperCreateExamEditFragment fragment = (SuperCreateExamEditFragment) fragments.get(i);
			View item = LayoutInflater.from(this).inflate(R.layout.v4_super_create_preview_question_item, null);
			TextView questionTitle = (TextView) item.findViewById(R.id.preview_question_title);
			TextView questionType = (TextView) item.findViewById(R.id.preview_question_type);
			LinearLayout optionContainer = (LinearLayout) item.findViewById(R.id.preview_option_container);
			questionTitle.setText((i + 1) + ". " + fragment.getQuestionContent());
			questionType.setText(fragment.getQuestionType() == SuperCreateExamEditFragment.TYPE_MULTI
					? R.string.admin_question_type_multi : R.string.admin_question_type_single);

			// Correct answers first, as they are sent; the exam shows them in random order.
			int optionIndex = 0;
			LinearLayout correct = fragment.getCorrentOptionContainer();
			// A null container adds no options. optionIndex runs on through both loops, so two
			// correct and two other options become A and B (marked), then C and D.
			for (int j = 0; correct != null && j < correct.getChildCount(); j++) {
				addOption(optionContainer, optionIndex++, getOptionText(correct.getChildAt(j)), true);
			}
			LinearLayout other = fragment.getOtherOptionContainer();
			for (int j = 0; other != null && j < other.getChildCount(); j++) {
				addOption(optionContainer, optionIndex++, getOptionText(other.getChildAt(j)), false);
			}
			container.addView(item);
		}
	}

	/**
	 * Each option row must contain an EditText with id option_edit. Its text is trimmed, so an
	 * option of only spaces shows as a bare letter.
	 */
	private static String getOptionText(View optionItem) {
		EditText edit = (EditText) optionItem.findViewById(R.id.option_edit);
		return edit.getText().toString().trim();
	}

	private void addOption(LinearLayout container, int index, String text, boolean correct) {
		TextView option = (TextView) LayoutInflater.from(this).inflate(R.layout.v4_super_create_preview_option_item, container, false);
		// Options are lettered from A.
		String label = (char) ('A' + index) + ". " + text;
		// Only correct options get the marker text, placed after two spaces, and the highlight
		// colour. The others keep the layout's own colour.
		if (correct) {
			label += "  " + getString(R.string.admin_preview_correct);
			option.setTextColor(Color.parseColor("#e70834"));
		}
		option.setText(label);
		container.addView(option);
	}

	@Override
	public void onClick(View v) {
		// Only the title-bar back button is registered here, so other views never reach this
		// branch.
		if (v == mTitleLeftBtn) {
			onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		// The transition override follows finish so that it replaces the animation of this
		// closing.
		finish();
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
	}
}
