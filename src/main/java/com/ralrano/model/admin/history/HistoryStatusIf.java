package com.ralrano.model.admin.history;

/**
 * What a history tab (SuperHistoryTabFragment) asks of the activity hosting it: the task whose
 * records it lists, whether that task has expired, and where to report the number of records the
 * server counts for the tab.
 */
public interface HistoryStatusIf {

	/**
	 * The id of the published task whose records the tabs list.
	 */
	String getDetailId();

	/**
	 * True once the task's deadline has passed; its mobile-task records then open read-only.
	 */
	boolean isExpired();

	/**
	 * The server counts count records for the tab of (model, feature).
	 */
	void onModelCountChanged(int model, int feature, int count);
}
