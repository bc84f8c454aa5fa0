/*
 * Two separate callbacks: onSingleTaskChanged carries only an id, for a reload, while
 * onSingleTaskConfigChanged carries the progress values themselves, so a receiver can apply them
 * directly without a task id.
 */
package com.ralrano.listeners;

/**
 * Told when one task changed: either reload it by id, or apply a new progress to it.
 */
public interface OnSingleTaskChangedListener {
    void onSingleTaskChanged(String taskId);

    /**
     * @param isExam       whether the task is an exam
     * @param shouldSubmit whether the new progress should be submitted
     * @param submitRatio  the new progress, 0 to 100
     * @param submitId     the id the progress belongs to
     */
    void onSingleTaskConfigChanged(boolean isExam, boolean shouldSubmit, int submitRatio, String submitId);
}
