/*
 * Entry page listing the create screens: each of six buttons maps to one activity class, which
 * onClick starts with a slide-in transition. Nothing is passed to the screen it starts.
 */
package com.ralrano.model.admin.create;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.utils.GKUtils;

/**
 * The "publish" page of the admin module (MPSSuperPager): one entry per kind of task an admin
 * can publish, each opening its create screen.
 */
public class SuperTabCreateFragment extends Fragment implements View.OnClickListener {

	public static final String TAG = SuperTabCreateFragment.class.getSimpleName();

	private TextView mCourseBtn;
	private TextView mExamBtn;
	private TextView mSurveyBtn;
	private TextView mNoticeBtn;
	private TextView mMobileTaskBtn;
	private TextView mLightAppBtn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v4_super_tab_create_frame, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mCourseBtn = (TextView) view.findViewById(R.id.create_entry_course);
		mExamBtn = (TextView) view.findViewById(R.id.create_entry_exam);
		mSurveyBtn = (TextView) view.findViewById(R.id.create_entry_survey);
		mNoticeBtn = (TextView) view.findViewById(R.id.create_entry_notice);
		mMobileTaskBtn = (TextView) view.findViewById(R.id.create_entry_mobiletask);
		mLightAppBtn = (TextView) view.findViewById(R.id.create_entry_lightapp);
		mCourseBtn.setOnClickListener(this);
		mExamBtn.setOnClickListener(this);
		mSurveyBtn.setOnClickListener(this);
		mNoticeBtn.setOnClickListener(this);
		mMobileTaskBtn.setOnClickListener(this);
		mLightAppBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Drops fast repeat taps, and taps after the fragment has lost its activity, which both
		// startActivity and the transition need.
		if (GKUtils.isFastDoubleClick() || getActivity() == null) {
			return;
		}
		// Stays null for any view other than the six buttons, and then nothing starts.
		Class<?> pager = null;
		if (v == mCourseBtn) {
			pager = SuperCreateCoursePager.class;
		} else if (v == mExamBtn) {
			pager = SuperCreateExamPager.class;
		} else if (v == mSurveyBtn) {
			pager = SuperCreateSurveyPager.class;
		} else if (v == mNoticeBtn) {
			pager = SuperCreateNoticePager.class;
		} else if (v == mMobileTaskBtn) {
			pager = SuperCreateMobileTaskPager.class;
		} else if (v == mLightAppBtn) {
			pager = SuperCreateHtmlPager.class;
		}
		if (pager != null) {
			startActivity(new Intent(getActivity(), pager));
			// The create screens shown here close with the matching zoom-in and right-out pair.
			getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
		}
	}
}
