/*
 * Builds, for each history tab named by model and feature, the URL of its first page and the text
 * it shows while empty, and hands the server's record count back to the tab's host. The lazily
 * created singleton holds no state, so all tab fragments can share it. Only the pair (mobile task,
 * finished) has its own endpoint and its own empty text; every other pair differs only by its
 * status filter.
 */
package com.ralrano.model.admin.history;

import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.controller.AppHttpUrls;

/**
 * What the history tabs of a published task depend on. A tab is named by its "model", the kind of
 * task it belongs to, and its "feature", the group of learners it lists:
 * <ul>
 * <li>model: {@link #MODEL_MOBILETASK} 0, {@link #MODEL_COURSE} 1, {@link #MODEL_NOTICE} 2,
 * {@link #MODEL_SURVEY} 3, {@link #MODEL_EXAM} 4, {@link #MODEL_LIGHTAPP} 5;</li>
 * <li>feature: {@link #FEATURE_FINISHED} 0 (finished; for a mobile task, the submitted works),
 * {@link #FEATURE_UNDERWAY} 1, {@link #FEATURE_INITIAL} 2 (not started), and
 * {@link #FEATURE_SCORE} 16 (an exam's finished learners with their scores).</li>
 * </ul>
 * Mobile-task works come from notification/task/process/detail/new/mobiletask/?task_id=, every
 * other list from notification/task/process/detail/new/?task_id=...&status=, under the v3 host.
 */
public class HistoryUtils {

	public static final int MODEL_MOBILETASK = 0;
	public static final int MODEL_COURSE = 1;
	public static final int MODEL_NOTICE = 2;
	public static final int MODEL_SURVEY = 3;
	public static final int MODEL_EXAM = 4;
	public static final int MODEL_LIGHTAPP = 5;

	public static final int FEATURE_FINISHED = 0;
	public static final int FEATURE_UNDERWAY = 1;
	public static final int FEATURE_INITIAL = 2;
	public static final int FEATURE_SCORE = 16;

	/** Page size of every tab. */
	private static final int PAGE_COUNT = 20;

	/**
	 * Created on the first getInstance call, which is synchronized so two threads can't each
	 * create one.
	 */
	private static HistoryUtils sInstance;

	private HistoryUtils() {
	}

	public static synchronized HistoryUtils getInstance() {
		if (sInstance == null) {
			sInstance = new HistoryUtils();
		}
		return sInstance;
	}

	/**
	 * The first page of the tab (model, feature) for the task of statusIf. Without a host the task
	 * id is left empty.
	 */
	public String getHttpUrl(int model, int feature, HistoryStatusIf statusIf) {
		String taskId = statusIf == null ? "" : statusIf.getDetailId();
		// A host whose task id is null gets the same empty id as no host, so the URL never carries
		// the word null from string concatenation.
		if (taskId == null) {
			taskId = "";
		}
		// Only this one pair uses the mobile-task endpoint. For example, (4, 16) falls through to
		// the general URL and ends in &status=finished&count=20.
		if (model == MODEL_MOBILETASK && feature == FEATURE_FINISHED) {
			return AppConfig.getHostV3() + "notification/task/process/detail/new/mobiletask/?task_id="
					+ taskId + "&count=" + PAGE_COUNT;
		}
		return AppConfig.getHostV3() + AppHttpUrls.URL_RECORD_DETAIL + taskId
				+ "&status=" + getStatusName(feature) + "&count=" + PAGE_COUNT;
	}

	/**
	 * The status filter the server knows the feature by.
	 */
	private String getStatusName(int feature) {
		// FEATURE_SCORE and any unknown feature share the finished filter, so an exam's score tab
		// asks for the same learners as a finished tab; feature 16 gives status=finished.
		switch (feature) {
		case FEATURE_UNDERWAY:
			return "underway";
		case FEATURE_INITIAL:
			return "initial";
		case FEATURE_FINISHED:
		case FEATURE_SCORE:
		default:
			return "finished";
		}
	}

	/**
	 * The text a tab shows while it has no records.
	 */
	public void setEmptyViewText(TextView emptyView, int model, int feature) {
		if (emptyView == null) {
			return;
		}
		// The checks run in this order so a mobile task's finished tab shows the works text, not
		// the finished text; FEATURE_SCORE and every unknown feature land in the last branch.
		if (model == MODEL_MOBILETASK && feature == FEATURE_FINISHED) {
			emptyView.setText(R.string.admin_history_empty_works);
		} else if (feature == FEATURE_UNDERWAY) {
			emptyView.setText(R.string.admin_history_empty_underway);
		} else if (feature == FEATURE_INITIAL) {
			emptyView.setText(R.string.admin_history_empty_initial);
		} else {
			emptyView.setText(R.string.admin_history_empty_finished);
		}
	}

	/**
	 * Passes the server's record count of the tab (model, feature) to its host, if there is one.
	 */
	public void setModelCountCallback(int count, int model, int feature, HistoryStatusIf statusIf) {
		if (statusIf != null) {
			statusIf.onModelCountChanged(model, feature, count);
		}
	}
}
