/*
 * Holds the two step fragments in mFragments and switches between them by show and hide inside one
 * frame, so each keeps its entered data while the other is visible. mCurrentStepIndex records the
 * visible step, survives recreation through the saved state, and decides what back does. Results
 * of pickers started from either step arrive in onActivityResult and go, by request code, to the
 * matching fragment.
 */
package com.ralrano.model.admin.create;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.modules.SuperChapterEntity;
import com.ralrano.modules.SuperMatrialEntity;
import com.ralrano.modules.SuperMemberEntity;

import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Creates a course in two steps: its chapters (SuperCreateCourseFragment1, index 0), then title,
 * receivers, type and times with the publish (SuperCreateCourseFragment2, index 1). The second
 * step starts the receiver picker with request code 7 and the type picker with 8 through this
 * activity, and the first step the material pickers with ADD_CHAPTER_CODE_BASE plus the chapter
 * type, so their results are handed on from here.
 * <p>
 * Extras: "is_resend" with "recontent" (the published course's sections as a JSON array) send a
 * published course again; it starts on the second step, which takes both as its arguments.
 */
public class SuperCreateCoursePager extends BaseActivity {

	public static final String TAG = SuperCreateCoursePager.class.getSimpleName();

	public static final int ADD_MEMBER_CODE = 7;
	public static final int ADD_TYPE_CODE = 8;
	/** Plus the chapter type 0 to 3 of SuperCreateMatrialFragment1. */
	public static final int ADD_CHAPTER_CODE_BASE = 10;

	/**
	 * Always two entries, in step order. The tags "step0" and "step1" tie them to the fragment
	 * manager.
	 */
	private List<Fragment> mFragments = new ArrayList<Fragment>();
	private int mCurrentStepIndex;
	private boolean mIsResend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_super_create_content_pager);

		// A resend starts on the second step and stays there: back never returns to the chapters.
		mIsResend = getIntent().getBooleanExtra("is_resend", false);

		// After recreation the fragment manager already holds the added steps, and reusing them by
		// tag avoids a second copy in the frame.
		Fragment fragment1 = getSupportFragmentManager().findFragmentByTag("step0");
		mFragments.add(fragment1 != null ? fragment1 : new SuperCreateCourseFragment1());
		Fragment fragment2 = getSupportFragmentManager().findFragmentByTag("step1");
		if (fragment2 == null) {
			fragment2 = new SuperCreateCourseFragment2();
			// The second step gets a copy of all the extras, so it sees is_resend and recontent.
			if (getIntent().getExtras() != null) {
				fragment2.setArguments(new Bundle(getIntent().getExtras()));
			}
		}
		mFragments.add(fragment2);
		// A restored index wins; otherwise a resend starts at 1 and a new course at 0.
		mCurrentStepIndex = savedInstanceState != null
				? savedInstanceState.getInt("current_step_index", mIsResend ? 1 : 0) : (mIsResend ? 1 : 0);

		// Only the starting step is added here, unless restored; the other is added on the first switch to it.
		if (savedInstanceState == null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.create_content_frame, mFragments.get(mCurrentStepIndex), "step" + mCurrentStepIndex);
			transaction.commit();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("current_step_index", mCurrentStepIndex);
	}

	/**
	 * The chapters of the first step, in course order.
	 */
	public List<SuperChapterEntity> getChapters() {
		// Index 0 is always a SuperCreateCourseFragment1, so the cast holds.
		return ((SuperCreateCourseFragment1) mFragments.get(0)).getChapters();
	}

	/**
	 * Shows step index (0 or 1), hiding the other. The hidden step's onPause and the shown step's
	 * onResume are called by hand, since hiding runs no lifecycle callback.
	 */
	public void switchToFragment(int index) {
		// Switching to the visible step does nothing, so that step is not paused and then resumed.
		if (index == mCurrentStepIndex) {
			return;
		}
		Fragment fragment = mFragments.get(index);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Going forward (0 to 1) slides in from the right; going back slides in from the left.
		if (index > mCurrentStepIndex) {
			transaction.setCustomAnimations(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_left_out_3s);
		} else {
			transaction.setCustomAnimations(R.anim.v4_anim_left_in_3s, R.anim.v4_anim_right_out_3s);
		}
		mFragments.get(mCurrentStepIndex).onPause();
		// A step shown for the first time is added under its tag and started by its own lifecycle.
		// onResume is called by hand only for a step already added.
		if (fragment.isAdded()) {
			fragment.onResume();
		} else {
			transaction.add(R.id.create_content_frame, fragment, "step" + index);
		}
		for (int i = 0; i < mFragments.size(); i++) {
			if (i == index) {
				transaction.show(mFragments.get(i));
			} else if (mFragments.get(i).isAdded()) {
				transaction.hide(mFragments.get(i));
			}
		}
		transaction.commit();
		// Updated only after the commit, so the pause above reached the step being left.
		mCurrentStepIndex = index;
	}

	@Override
	public void onBackPressed() {
		// On step 1 of a new course, back returns to step 0. On step 0, or on any resend, back
		// asks before leaving.
		if (mCurrentStepIndex > 0 && !mIsResend) {
			switchToFragment(mCurrentStepIndex - 1);
		} else {
			showGiveupCreateDialog();
		}
	}

	public void showGiveupCreateDialog() {
		MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
		builder.setTitle(ralrano.core.R.string.dialog_general_title2);
		builder.setMessage(ralrano.core.R.string.super_create_cancel_alert_context);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dialog) {
				// Confirming closes the whole creation; cancel has a null listener and only closes
				// the dialog.
				finish();
				overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
			}
		});
		builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
		builder.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or one with no data, changes nothing.
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		SuperCreateCourseFragment2 fragment = (SuperCreateCourseFragment2) mFragments.get(1);
		try {
			if (requestCode == ADD_MEMBER_CODE) {
				// All four values go to the second step as they are; the select-all count defaults
				// to 0.
				boolean selectAllMode = data.getBooleanExtra("is_select_all_mode", false);
				int selectAllCount = data.getIntExtra("select_all_mode_count", 0);
				String selectAllFilter = data.getStringExtra("select_all_mode_filter");
				List<SuperMemberEntity> members = data.getParcelableArrayListExtra("selected_members");
				fragment.setSendToMembers(selectAllMode, selectAllCount, selectAllFilter, members);
			} else if (requestCode == ADD_TYPE_CODE) {
				// json_obj is the category text from SuperCreateAddTypePager. A missing or
				// malformed text throws, and the exception is caught below.
				fragment.setTypeValue(new JSONObject(data.getStringExtra("json_obj")));
			} else if (requestCode >= ADD_CHAPTER_CODE_BASE
					&& requestCode <= ADD_CHAPTER_CODE_BASE + SuperCreateMatrialFragment1.TYPE_HTML) {
				List<SuperMatrialEntity> matrials = data.getParcelableArrayListExtra("selected_matrials");
				// Only the first picked material becomes a chapter.
				if (matrials != null && matrials.size() > 0) {
					((SuperCreateCourseFragment1) mFragments.get(0)).addMatrialChapter(
							requestCode - ADD_CHAPTER_CODE_BASE, matrials.get(0));
				}
			}
		} catch (Exception e) {
			// Any failure is printed and that result is dropped.
			e.printStackTrace();
		}
	}
}
