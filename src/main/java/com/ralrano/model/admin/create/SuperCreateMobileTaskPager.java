/*
 * Owns both step fragments in mFragments and is the only place that shows and hides them. onCreate
 * reuses the fragments the manager restored under the tags "step_0" and "step_1", or creates new
 * ones, and adds only the starting step. Each fragment calls switchToFragment and
 * showGiveupCreateDialog. The second step reads the first step's text and attachment through the
 * getters here, which forward to index 0. Picker results for codes 1 and 2 land in this activity
 * and are passed to the second step.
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
import com.ralrano.utils.ThumbnailTools;

import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Creates a mobile task in two steps: the task text and attachment (SuperCreateMobileTaskFragment1,
 * index 0), then title, receivers, type and times with the publish (SuperCreateMobileTaskFragment2,
 * index 1). The second step starts the receiver picker with request code 1 and the type picker
 * with 2 through this activity, so their results are handed on from here.
 * <p>
 * Extras: "is_student" when a learner (not an admin) creates the task; "is_resend" to send an
 * already published task again, which starts on the second step and hands the extras
 * "content_string", "cover_string" and "res_url" to it.
 */
public class SuperCreateMobileTaskPager extends BaseActivity {

	public static final String TAG = SuperCreateMobileTaskPager.class.getSimpleName();

	public static final int ADD_MEMBER_CODE = 1;
	public static final int ADD_TYPE_CODE = 2;

	/**
	 * Always two entries, ordered by step index. The getters and onActivityResult cast by that
	 * position.
	 */
	private List<Fragment> mFragments = new ArrayList<Fragment>();
	private int mCurrentStepIndex;
	private boolean mIsStudent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_super_create_content_pager);

		mIsStudent = getIntent().getBooleanExtra("is_student", false);
		boolean isResend = getIntent().getBooleanExtra("is_resend", false);

		// After recreation the manager has restored the fragments under their tags. Reusing them
		// keeps what was entered.
		Fragment fragment1 = getSupportFragmentManager().findFragmentByTag("step_0");
		if (fragment1 == null) {
			fragment1 = new SuperCreateMobileTaskFragment1();
		}
		mFragments.add(fragment1);
		Fragment fragment2 = getSupportFragmentManager().findFragmentByTag("step_1");
		if (fragment2 == null) {
			fragment2 = new SuperCreateMobileTaskFragment2();
			if (getIntent().getExtras() != null) {
				// Only a newly made second step gets a copy of the extras. It reads "is_resend"
				// and the resend texts from it, while a restored one keeps the arguments it
				// already has.
				fragment2.setArguments(new Bundle(getIntent().getExtras()));
			}
		}
		mFragments.add(fragment2);

		if (savedInstanceState != null && (fragment1.isAdded() || fragment2.isAdded())) {
			// On recreation, the second step being added and visible means it was showing. For
			// example, rotating while on the second step restores index 1.
			mCurrentStepIndex = (fragment2.isAdded() && !fragment2.isHidden()) ? 1 : 0;
		} else {
			// A resend opens on the second step, and the first step is then never added unless
			// switched to.
			mCurrentStepIndex = isResend ? 1 : 0;

			// Only the starting step is added here; the other is added on the first switch to it.
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.create_content_frame, mFragments.get(mCurrentStepIndex), "step_" + mCurrentStepIndex);
			transaction.commit();
		}
	}

	/**
	 * True when a learner creates the task; the receiver picker then offers no "everybody".
	 */
	public boolean isStudentEnd() {
		return mIsStudent;
	}

	/**
	 * The task text of the first step.
	 */
	public String getContent() {
		// The result is null while the first step has no view, as on a resend that never showed
		// it.
		return ((SuperCreateMobileTaskFragment1) mFragments.get(0)).getContent();
	}

	public String getAttachmentUrl() {
		return ((SuperCreateMobileTaskFragment1) mFragments.get(0)).getAttachmentUrl();
	}

	public ThumbnailTools.ThumbnailType getAttachmentType() {
		return ((SuperCreateMobileTaskFragment1) mFragments.get(0)).getAttachmentType();
	}

	/**
	 * Shows step index (0 or 1), hiding the other. The hidden step's onPause and the shown step's
	 * onResume are called by hand, since hiding runs no lifecycle callback.
	 */
	public void switchToFragment(int index) {
		// Switching to the current step does nothing, so no lifecycle calls are repeated.
		if (index == mCurrentStepIndex) {
			return;
		}
		Fragment fragment = mFragments.get(index);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Going forward slides in from the right, and going back slides in from the left.
		if (index > mCurrentStepIndex) {
			transaction.setCustomAnimations(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_left_out_3s);
		} else {
			transaction.setCustomAnimations(R.anim.v4_anim_left_in_3s, R.anim.v4_anim_right_out_3s);
		}
		mFragments.get(mCurrentStepIndex).onPause();
		if (fragment.isAdded()) {
			// A step added here for the first time gets its lifecycle from the manager, so
			// onResume is called by hand only for one already added.
			fragment.onResume();
		} else {
			transaction.add(R.id.create_content_frame, fragment, "step_" + index);
		}
		// Steps never added are not hidden, since hiding needs an added fragment.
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
		// On a resend, back on the second step asks about giving up instead of returning to the
		// first step.
		if (mCurrentStepIndex > 0 && !getIntent().getBooleanExtra("is_resend", false)) {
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
				// Only confirming closes the activity. The cancel button has no listener and just
				// dismisses the dialog.
				finish();
				overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
			}
		});
		builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
		builder.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The first step's gallery picks are handed to it by the super call.
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick leaves the second step unchanged.
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		SuperCreateMobileTaskFragment2 fragment = (SuperCreateMobileTaskFragment2) mFragments.get(1);
		try {
			if (requestCode == ADD_MEMBER_CODE) {
				boolean selectAllMode = data.getBooleanExtra("is_select_all_mode", false);
				int selectAllCount = data.getIntExtra("select_all_mode_count", 0);
				String selectAllFilter = data.getStringExtra("select_all_mode_filter");
				// The member list is passed on as it comes, null if the extra is missing.
				List<SuperMemberEntity> members = data.getParcelableArrayListExtra("selected_members");
				fragment.setSendToMembers(selectAllMode, selectAllCount, selectAllFilter, members);
			} else if (requestCode == ADD_TYPE_CODE) {
				// JSON that does not parse is caught below and leaves the type unchanged.
				fragment.setTypeValue(new JSONObject(data.getStringExtra("json_obj")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
