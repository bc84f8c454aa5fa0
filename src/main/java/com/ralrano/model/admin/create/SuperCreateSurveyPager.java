/*
 * Survey flavour of SuperCreateQuestionPager: it fills in the survey title, fragment, preferences
 * file and push page, and makes itself reachable through the static mContext while open.
 */
package com.ralrano.model.admin.create;

import android.content.Context;

import com.gikoomlp.phone.midh.R;

/**
 * Writes the questions of a survey, one SuperCreateSurveyEditFragment per question, shown one at a
 * time; "next" checks them all and opens SuperCreateSurveyPushPager, which reads them back through
 * {@link #mContext} and {@link #getFragments()}. The questions are kept as a draft in the
 * "survey_cache_data" preferences (key "questions") until the survey is published, and the push
 * settings a back step hands over (SuperCreateSurveyPushPager.PUSH_CACHE) are given to the next
 * push page.
 */
public class SuperCreateSurveyPager extends SuperCreateQuestionPager {

	public static final String TAG = SuperCreateSurveyPager.class.getSimpleName();

	/** The open editor, or null when none is open. */
	public static Context mContext;

	public static final String CACHE_PREF = "survey_cache_data";

	@Override
	int getTitleRes() {
		return R.string.admin_create_survey;
	}

	@Override
	String getCachePref() {
		return CACHE_PREF;
	}

	@Override
	SuperCreateQuestionEditFragment createQuestionFragment() {
		return new SuperCreateSurveyEditFragment();
	}

	@Override
	Class<?> getPushPagerClass() {
		return SuperCreateSurveyPushPager.class;
	}

	@Override
	String getPushCacheExtra() {
		return SuperCreateSurveyPushPager.PUSH_CACHE;
	}

	@Override
	int getPushBackResult() {
		return SuperCreateSurveyPushPager.RESULT_PUSH;
	}

	@Override
	void setOpenEditor(boolean open) {
		if (open) {
			mContext = this;
		} else if (mContext == this) {
			mContext = null;
		}
	}
}
