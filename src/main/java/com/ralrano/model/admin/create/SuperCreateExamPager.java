/*
 * Supplies the exam title, draft preference name, editor fragment, push page and result codes to
 * SuperCreateQuestionPager. It records itself in the static mContext while its editor is open.
 */
package com.ralrano.model.admin.create;

import android.content.Context;

import com.gikoomlp.phone.midh.R;

/**
 * Writes the questions of an exam, one SuperCreateExamEditFragment per question, shown one at a
 * time; "next" checks them all and opens SuperCreateExamPushPager, which reads them back through
 * {@link #mContext} and {@link #getFragments()}. The questions are kept as a draft in the
 * "exam_cache_data" preferences (key "questions") until the exam is published, and the push
 * settings a back step hands over (SuperCreateExamPushPager.PUSH_CACHE) are given to the next
 * push page.
 */
public class SuperCreateExamPager extends SuperCreateQuestionPager {

	public static final String TAG = SuperCreateExamPager.class.getSimpleName();

	/** The open editor, or null when none is open. */
	public static Context mContext;

	/**
	 * Preference file that holds the question draft.
	 */
	public static final String CACHE_PREF = "exam_cache_data";

	@Override
	int getTitleRes() {
		return R.string.admin_create_exam;
	}

	@Override
	String getCachePref() {
		return CACHE_PREF;
	}

	@Override
	SuperCreateQuestionEditFragment createQuestionFragment() {
		return new SuperCreateExamEditFragment();
	}

	@Override
	Class<?> getPushPagerClass() {
		return SuperCreateExamPushPager.class;
	}

	@Override
	String getPushCacheExtra() {
		return SuperCreateExamPushPager.PUSH_CACHE;
	}

	@Override
	int getPushBackResult() {
		return SuperCreateExamPushPager.RESULT_PUSH;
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
