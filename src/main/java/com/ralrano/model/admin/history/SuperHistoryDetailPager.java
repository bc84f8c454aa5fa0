/*
 * Builds the record tabs of one published task from its JSON and switches between them by showing
 * one fragment and hiding the rest. The content type decides the model and the tab set: a survey
 * gets a statistics tab first, then every task gets a finished tab (works for a mobile task,
 * scores for an exam), an underway tab and an initial tab. Four parallel lists hold each tab's
 * fragment, label, base title and feature at the same index; onModelCountChanged uses them to put
 * a count on a label.
 */
package com.ralrano.model.admin.history;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.utils.GeneralTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The records of one published task, opened from the publish history with the task's JSON as the
 * "task_json" extra ("id", "title" or "name", "expired_time", and "child_content_type": course,
 * exam, survey, notice, mobiletask or lightapp). One tab (SuperHistoryTabFragment) per group of
 * learners, each with the number the server counts for it; a survey also has its answer
 * statistics (SuperHistorySurveyFragment) as the first tab. The tabs ask this activity, as their
 * HistoryStatusIf, for the task id and whether it has expired.
 */
public class SuperHistoryDetailPager extends BaseActivity implements HistoryStatusIf, View.OnClickListener {

	public static final String TAG = SuperHistoryDetailPager.class.getSimpleName();

	private ImageView mTitleLeftBtn;
	private LinearLayout mTabLayout;

	private JSONObject mTaskObj;
	private int mModel;

	private final List<Fragment> mFragments = new ArrayList<Fragment>();
	private final List<TextView> mTabViews = new ArrayList<TextView>();
	/** The tab title without its count, and the (model, feature) of each list tab, or -1. */
	private final List<String> mTabTitles = new ArrayList<String>();
	private final List<Integer> mTabFeatures = new ArrayList<Integer>();
	/**
	 * Starts at -1 so the first showTab(0) is not skipped as already shown.
	 */
	private int mCurrentIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_super_history_detail_pager);

		try {
			// An extra that can't be parsed leaves an empty task, so the screen still opens, with
			// a course's tabs and an empty task id.
			mTaskObj = new JSONObject(getIntent().getStringExtra("task_json"));
		} catch (Exception e) {
			mTaskObj = new JSONObject();
		}
		mModel = getModel(mTaskObj.optString("child_content_type"));

		mTitleLeftBtn = (ImageView) findViewById(R.id.titlebar_left_btn);
		mTitleLeftBtn.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.history_detail_title);
		String name = mTaskObj.optString("title");
		if (GeneralTools.isEmpty(name) || "null".equals(name)) {
			name = mTaskObj.optString("name");
		}
		title.setText(name);
		mTabLayout = (LinearLayout) findViewById(R.id.history_detail_tabs);

		// The statistics tab is added first so it takes index 0 and opens first. For a survey the
		// tabs are 0 statistics (feature -1), 1 finished (0), 2 underway (1) and 3 initial (2).
		if (mModel == HistoryUtils.MODEL_SURVEY) {
			Fragment survey = new SuperHistorySurveyFragment();
			Bundle args = new Bundle();
			args.putString("task_id", getDetailId());
			survey.setArguments(args);
			addTab(survey, getString(R.string.admin_history_tab_statistics), -1);
		}
		if (mModel == HistoryUtils.MODEL_MOBILETASK) {
			addListTab(HistoryUtils.FEATURE_FINISHED, R.string.admin_history_tab_works);
		} else if (mModel == HistoryUtils.MODEL_EXAM) {
			// An exam's finished tab asks for FEATURE_SCORE, so its count arrives under feature
			// 16, not 0.
			addListTab(HistoryUtils.FEATURE_SCORE, R.string.admin_history_tab_finished);
		} else {
			addListTab(HistoryUtils.FEATURE_FINISHED, R.string.admin_history_tab_finished);
		}
		addListTab(HistoryUtils.FEATURE_UNDERWAY, R.string.admin_history_tab_underway);
		addListTab(HistoryUtils.FEATURE_INITIAL, R.string.admin_history_tab_initial);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// After a recreation, the fragment manager already holds the tabs under these tags, so the
		// restored fragments replace the new instances instead of being added twice. Every tab
		// starts hidden until showTab picks one.
		for (int i = 0; i < mFragments.size(); i++) {
			String tag = TAG + "_tab_" + i;
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
			if (fragment != null) {
				mFragments.set(i, fragment);
			} else {
				fragment = mFragments.get(i);
				transaction.add(R.id.history_detail_frame, fragment, tag);
			}
			transaction.hide(fragment);
		}
		transaction.commit();
		showTab(0);
	}

	/**
	 * The model of a task by its content type; a type not known lists like a course.
	 */
	private static int getModel(String contentType) {
		if ("mobiletask".equals(contentType)) {
			return HistoryUtils.MODEL_MOBILETASK;
		} else if ("notice".equals(contentType)) {
			return HistoryUtils.MODEL_NOTICE;
		} else if ("survey".equals(contentType)) {
			return HistoryUtils.MODEL_SURVEY;
		} else if ("exam".equals(contentType)) {
			return HistoryUtils.MODEL_EXAM;
		} else if ("lightapp".equals(contentType)) {
			return HistoryUtils.MODEL_LIGHTAPP;
		}
		return HistoryUtils.MODEL_COURSE;
	}

	private void addListTab(int feature, int titleResId) {
		Fragment fragment = new SuperHistoryTabFragment();
		Bundle args = new Bundle();
		args.putInt("model", mModel);
		args.putInt("feature", feature);
		fragment.setArguments(args);
		addTab(fragment, getString(titleResId), feature);
	}

	private void addTab(Fragment fragment, String title, int feature) {
		// The index is taken before adding, so it is this tab's position in all four lists. All
		// tabs must be added before the transaction in onCreate registers them.
		final int index = mFragments.size();
		mFragments.add(fragment);
		mTabTitles.add(title);
		mTabFeatures.add(feature);
		TextView tab = new TextView(this);
		tab.setGravity(android.view.Gravity.CENTER);
		tab.setTextSize(14);
		tab.setText(title);
		tab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTab(index);
			}
		});
		// Width 0 with weight 1 splits the row evenly among the tabs.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
		mTabLayout.addView(tab, params);
		mTabViews.add(tab);
	}

	private void showTab(int index) {
		// Showing the tab that is already current, or an index out of range, does nothing.
		if (index == mCurrentIndex || index < 0 || index >= mFragments.size()) {
			return;
		}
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
		for (int i = 0; i < mTabViews.size(); i++) {
			// The chosen tab's label gets the highlight color and the others get the gray one.
			mTabViews.get(i).setTextColor(i == index ? Color.parseColor("#e70834") : Color.parseColor("#808080"));
		}
	}

	@Override
	public String getDetailId() {
		return mTaskObj.optString("id");
	}

	@Override
	public boolean isExpired() {
		// A missing or JSON null deadline never expires; otherwise a negative left-day count means
		// the deadline has passed.
		String expiredTime = mTaskObj.optString("expired_time");
		return !GeneralTools.isEmpty(expiredTime) && !"null".equals(expiredTime)
				&& GeneralTools.getExpiredLeftDays(expiredTime) < 0;
	}

	@Override
	public void onModelCountChanged(int model, int feature, int count) {
		// Counts for another model are ignored. Every tab with a matching feature gets its base
		// title plus the count: feature 1 with count 7 gives the underway title followed by "(7)".
		// The statistics tab's -1 never matches.
		if (model != mModel) {
			return;
		}
		for (int i = 0; i < mTabFeatures.size(); i++) {
			if (mTabFeatures.get(i) == feature) {
				mTabViews.get(i).setText(mTabTitles.get(i) + "(" + count + ")");
			}
		}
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
