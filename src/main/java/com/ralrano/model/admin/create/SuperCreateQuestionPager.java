/*
 * Base activity for a question editor: it keeps one edit fragment per question in mFragments, all
 * added to R.id.question_frame with only the current one shown, and drives adding, deleting and
 * moving between them. The title's right button validates every question and starts the subclass's
 * push page for a result; that page reads the questions through getFragments while this activity
 * lives. Every onPause writes the questions as JSON to preferences until a publish result arrives,
 * and onCreate rebuilds them from there. The subclass supplies the fragment type, the preferences
 * file, the push page and its result contract.
 */
package com.ralrano.model.admin.create;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;

import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * What the exam and survey editors share: the questions, one SuperCreateQuestionEditFragment per
 * question, shown one at a time in R.id.question_frame; "next" checks them all and opens the push
 * page, which reads them back through {@link #getFragments()}. The questions are kept as a draft in
 * the editor's preferences (key "questions") until they are published, and the push settings a back
 * step hands over are given to the next push page.
 */
abstract class SuperCreateQuestionPager extends BaseActivity implements View.OnClickListener {


	private static final String CACHE_KEY = "questions";
	/**
	 * Request code of the push page; results with other codes are ignored.
	 */
	private static final int PUSH_CODE = 1;
	/** Most questions an editor has. */
	private static final int MAX_QUESTION_COUNT = 50;

	private TextView mTitleLeftBtn;
	private TextView mTitleRightBtn;
	private TextView mPrevBtn;
	private TextView mNextBtn;
	private TextView mIndexText;
	private TextView mAddBtn;
	private TextView mDeleteBtn;

	/**
	 * Kept in question order, so the on-screen number is the index plus one; onCreate, addQuestion
	 * and deleteQuestion never leave it empty.
	 */
	private final List<Fragment> mFragments = new ArrayList<Fragment>();
	/**
	 * Index of the shown question in mFragments.
	 */
	private int mCurrentIndex;
	/**
	 * Push settings last handed back by the push page, sent with the next visit; null before any.
	 */
	private String mPushCache;
	/**
	 * Set once publishing succeeded, so the pause that follows no longer writes the draft.
	 */
	private boolean mPublished;

	/** The title string resource of the editor. */
	abstract int getTitleRes();

	/** The preferences file the draft is kept in. */
	abstract String getCachePref();

	/** A new, empty question fragment of this editor. */
	abstract SuperCreateQuestionEditFragment createQuestionFragment();

	/** The push page opened by "next". */
	abstract Class<?> getPushPagerClass();

	/** The extra the push settings travel in, both ways. */
	abstract String getPushCacheExtra();

	/** The result code of a back step from the push page. */
	abstract int getPushBackResult();

	/**
	 * Records this editor as the open one (open true), or forgets it if it still is the open one.
	 */
	abstract void setOpenEditor(boolean open);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called first; onDestroy undoes it.
		setOpenEditor(true);
		setContentView(R.layout.v4_super_create_question_pager);

		mTitleLeftBtn = (TextView) findViewById(R.id.titlebar_left_btn);
		mTitleRightBtn = (TextView) findViewById(R.id.titlebar_right_btn);
		TextView title = (TextView) findViewById(R.id.question_pager_title);
		mPrevBtn = (TextView) findViewById(R.id.question_prev_btn);
		mNextBtn = (TextView) findViewById(R.id.question_next_btn);
		mIndexText = (TextView) findViewById(R.id.question_index_text);
		mAddBtn = (TextView) findViewById(R.id.question_add_btn);
		mDeleteBtn = (TextView) findViewById(R.id.question_delete_btn);
		title.setText(getTitleRes());
		mTitleLeftBtn.setOnClickListener(this);
		mTitleRightBtn.setOnClickListener(this);
		mPrevBtn.setOnClickListener(this);
		mNextBtn.setOnClickListener(this);
		mAddBtn.setOnClickListener(this);
		mDeleteBtn.setOnClickListener(this);

		// The draft not yet published comes back.
		JSONArray cached = null;
		try {
			// An unreadable draft is caught and treated as none, which leaves one empty question.
			String cache = getSharedPreferences(getCachePref(), MODE_PRIVATE).getString(CACHE_KEY, null);
			if (!GeneralTools.isEmpty(cache)) {
				cached = new JSONArray(cache);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Questions restored with the activity give way to those rebuilt from the draft.
		if (savedInstanceState != null && getSupportFragmentManager().getFragments() != null) {
			// Removed in the same transaction that adds the rebuilt questions, so the frame never
			// holds both sets and mFragments lists only the new ones.
			for (Fragment restored : getSupportFragmentManager().getFragments()) {
				if (restored instanceof SuperCreateQuestionEditFragment) {
					transaction.remove(restored);
				}
			}
		}
		for (int i = 0; cached != null && i < cached.length(); i++) {
			// An entry that is not a JSON object becomes an empty question.
			transaction.add(R.id.question_frame, newQuestion(cached.optJSONObject(i) == null ? null : cached.optJSONObject(i).toString()));
		}
		// No draft: start with one empty question.
		if (mFragments.size() == 0) {
			transaction.add(R.id.question_frame, newQuestion(null));
		}
		// All but the first are hidden, matching mCurrentIndex 0.
		for (int i = 1; i < mFragments.size(); i++) {
			transaction.hide(mFragments.get(i));
		}
		transaction.commit();
		mCurrentIndex = 0;
		refreshIndexViews();
	}

	private Fragment newQuestion(String questionJson) {
		SuperCreateQuestionEditFragment fragment = createQuestionFragment();
		if (questionJson != null) {
			Bundle args = new Bundle();
			args.putString("question_json", questionJson);
			fragment.setArguments(args);
		}
		mFragments.add(fragment);
		return fragment;
	}

	/**
	 * The question fragments in order; the list itself.
	 */
	public List<Fragment> getFragments() {
		return mFragments;
	}

	private void showQuestion(int index) {
		// Out-of-range requests do nothing, such as prev on the first question.
		if (index < 0 || index >= mFragments.size()) {
			return;
		}
		// The keyboard of the question being left is closed before the switch.
		hideKeyboard();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < mFragments.size(); i++) {
			if (i == index) {
				transaction.show(mFragments.get(i));
			} else {
				transaction.hide(mFragments.get(i));
			}
		}
		transaction.commit();
		mCurrentIndex = index;
		refreshIndexViews();
	}

	private void refreshIndexViews() {
		// For the second of three questions, 2 and 3 are passed to the format and both prev and
		// next are enabled; on the third, next is disabled.
		mIndexText.setText(getString(R.string.admin_question_index, mCurrentIndex + 1, mFragments.size()));
		mPrevBtn.setEnabled(mCurrentIndex > 0);
		mNextBtn.setEnabled(mCurrentIndex < mFragments.size() - 1);
	}

	private void hideKeyboard() {
		View focus = getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	private void addQuestion() {
		// Stops at 50 questions with a toast naming the limit.
		if (mFragments.size() >= MAX_QUESTION_COUNT) {
			GeneralTools.showToast(this, getString(R.string.admin_question_max, MAX_QUESTION_COUNT));
			return;
		}
		Fragment fragment = newQuestion(null);
		// This add is committed before the transaction in showQuestion, so the new fragment is in
		// place when it is shown.
		getSupportFragmentManager().beginTransaction().add(R.id.question_frame, fragment).commit();
		showQuestion(mFragments.size() - 1);
	}

	private void deleteQuestion() {
		MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
		builder.setTitle(ralrano.core.R.string.dialog_general_title2);
		builder.setMessage(R.string.admin_question_delete_alert);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dialog) {
				dialog.dismiss();
				// Removes the question shown now.
				Fragment fragment = mFragments.remove(mCurrentIndex);
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.remove(fragment);
				// An editor always has a question to write.
				if (mFragments.size() == 0) {
					transaction.add(R.id.question_frame, newQuestion(null));
				}
				transaction.commit();
				// Stays at the same position or steps to the new last one: deleting index 2 of 3
				// shows index 1, and deleting the only question shows the fresh empty one at 0.
				showQuestion(Math.min(mCurrentIndex, mFragments.size() - 1));
			}
		});
		builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
		builder.create().show();
	}

	/**
	 * Checks every question; the first one missing something is shown with what it misses.
	 */
	private boolean checkQuestions() {
		// Checks in order and stops at the first failure: if question 4 lacks its text, it is
		// shown and the toast names 4 with that message.
		for (int i = 0; i < mFragments.size(); i++) {
			int error = ((SuperCreateQuestionEditFragment) mFragments.get(i)).checkQuestion();
			if (error != 0) {
				showQuestion(i);
				GeneralTools.showToast(this, getString(R.string.admin_question_error, i + 1, getString(error)));
				return false;
			}
		}
		return true;
	}

	private void saveCache() {
		JSONArray questions = new JSONArray();
		for (Fragment fragment : mFragments) {
			// Questions not yet drawn contribute their argument JSON through toJson, so none is
			// dropped.
			questions.put(((SuperCreateQuestionEditFragment) fragment).toJson());
		}
		// commit writes synchronously, so the draft is stored before the pause returns.
		getSharedPreferences(getCachePref(), MODE_PRIVATE).edit().putString(CACHE_KEY, questions.toString()).commit();
	}

	@Override
	public void onClick(View v) {
		if (GKUtils.isFastDoubleClick()) {
			return;
		}
		if (v == mTitleLeftBtn) {
			onBackPressed();
		} else if (v == mTitleRightBtn) {
			// Only a set of valid questions opens the push page.
			if (checkQuestions()) {
				hideKeyboard();
				Intent intent = new Intent(this, getPushPagerClass());
				// mPushCache is null on the first visit.
				intent.putExtra(getPushCacheExtra(), mPushCache);
				startActivityForResult(intent, PUSH_CODE);
				overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
			}
		} else if (v == mPrevBtn) {
			showQuestion(mCurrentIndex - 1);
		} else if (v == mNextBtn) {
			showQuestion(mCurrentIndex + 1);
		} else if (v == mAddBtn) {
			addQuestion();
		} else if (v == mDeleteBtn) {
			deleteQuestion();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != PUSH_CODE) {
			return;
		}
		if (resultCode == getPushBackResult() && data != null) {
			// Back from the push page: its settings wait for the next visit.
			mPushCache = data.getStringExtra(getPushCacheExtra());
		} else if (resultCode == RESULT_OK) {
			// Published: the push page has cleared the draft.
			mPublished = true;
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Also runs after a confirmed give-up, whose finish pauses the activity, so the draft is
		// kept then too; only a publish skips it.
		if (!mPublished) {
			saveCache();
		}
	}

	@Override
	public void onBackPressed() {
		MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
		builder.setTitle(ralrano.core.R.string.dialog_general_title2);
		builder.setMessage(ralrano.core.R.string.super_create_cancel_alert_context);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dialog) {
				dialog.dismiss();
				finish();
				overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
			}
		});
		builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
		builder.create().show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the registration only if no later editor has replaced it.
		setOpenEditor(false);
	}
}
