/*
 * Hosts the two notice-writing steps as fragments in R.id.create_content_frame, adds the first at
 * start and the second on the first switch to it, then shows one and hides the other. Back moves
 * one step back or, on the first step, asks whether to give up. Results of the pickers that the
 * second step starts arrive here and are passed on to that step.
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
import com.ralrano.modules.SuperMemberEntity;

import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Creates a notice in two steps: the text (SuperCreateNoticeFragment1, index 0), then title,
 * receivers, type and times with the publish (SuperCreateNoticeFragment2, index 1). The second
 * step starts the receiver picker with request code 1 and the type picker with 2 through this
 * activity, so their results are handed on from here.
 */
public class SuperCreateNoticePager extends BaseActivity {

	public static final String TAG = SuperCreateNoticePager.class.getSimpleName();

	/**
	 * Request codes the second step starts its pickers with; onActivityResult tells the two
	 * results apart by them.
	 */
	public static final int ADD_MEMBER_CODE = 1;
	public static final int ADD_TYPE_CODE = 2;

	/**
	 * Always two entries, step 0 then step 1, built in onCreate; switchToFragment and
	 * onActivityResult index into it directly.
	 */
	private List<Fragment> mFragments = new ArrayList<Fragment>();
	/**
	 * 0 or 1: the step shown now.
	 */
	private int mCurrentStepIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_super_create_content_pager);

		// The tags "step0" and "step1" are the ones the adds below give, so when the activity is
		// recreated the restored fragments are reused rather than added again.
		Fragment first = getSupportFragmentManager().findFragmentByTag("step0");
		Fragment second = getSupportFragmentManager().findFragmentByTag("step1");
		mFragments.add(first != null ? first : new SuperCreateNoticeFragment1());
		// A new notice, not a resend of a published one.
		mFragments.add(second != null ? second : new SuperCreateNoticeFragment2(false));
		// A restored second step that is not hidden was the one on screen, so the index resumes at
		// 1; otherwise it is 0.
		mCurrentStepIndex = second != null && !second.isHidden() ? 1 : 0;

		// Only the first step is added here, unless restored; the second is added on the first switch to it.
		if (first == null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.create_content_frame, mFragments.get(0), "step0");
			transaction.commit();
		}
	}

	/**
	 * The notice text of the first step.
	 */
	public String getContent() {
		// Casts step 0, which onCreate always places there.
		return ((SuperCreateNoticeFragment1) mFragments.get(0)).getContent();
	}

	/**
	 * Shows step index (0 or 1), hiding the other. The hidden step's onPause and the shown step's
	 * onResume are called by hand, since hiding runs no lifecycle callback.
	 */
	public void switchToFragment(int index) {
		if (index == mCurrentStepIndex) {
			return;
		}
		Fragment fragment = mFragments.get(index);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Moving forward (0 to 1) slides in from the right; moving back slides in from the left.
		if (index > mCurrentStepIndex) {
			transaction.setCustomAnimations(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_left_out_3s);
		} else {
			transaction.setCustomAnimations(R.anim.v4_anim_left_in_3s, R.anim.v4_anim_right_out_3s);
		}
		mFragments.get(mCurrentStepIndex).onPause();
		if (fragment.isAdded()) {
			fragment.onResume();
		} else {
			// First visit to step 1: it is added with the tag onCreate looks for on restore, and
			// the add runs its own resume, so the manual onResume is skipped.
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
		mCurrentStepIndex = index;
	}

	@Override
	public void onBackPressed() {
		// On step 1, back returns to step 0 instead of closing.
		if (mCurrentStepIndex > 0) {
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
				// Only confirm closes; cancel just dismisses the dialog.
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
		// A cancelled picker or a missing data intent leaves the second step unchanged.
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		// Both picker results belong to step 1.
		SuperCreateNoticeFragment2 fragment = (SuperCreateNoticeFragment2) mFragments.get(1);
		try {
			if (requestCode == ADD_MEMBER_CODE) {
				// The select-all flag, count and filter and the explicit member list are read
				// together and passed on as read; when absent they default to false, 0 and null.
				boolean selectAllMode = data.getBooleanExtra("is_select_all_mode", false);
				int selectAllCount = data.getIntExtra("select_all_mode_count", 0);
				String selectAllFilter = data.getStringExtra("select_all_mode_filter");
				List<SuperMemberEntity> members = data.getParcelableArrayListExtra("selected_members");
				fragment.setSendToMembers(selectAllMode, selectAllCount, selectAllFilter, members);
			} else if (requestCode == ADD_TYPE_CODE) {
				// A malformed string throws a JSONException, caught below, and the type stays as
				// it was.
				fragment.setTypeValue(new JSONObject(data.getStringExtra("json_obj")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
