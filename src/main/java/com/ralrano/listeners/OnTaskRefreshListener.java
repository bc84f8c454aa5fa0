/*
 * Void callback with no arguments, kept as a type apart from the news and course-detail refresh
 * interfaces.
 */
package com.ralrano.listeners;

/**
 * Asks a task list to reload its tasks.
 */
public interface OnTaskRefreshListener {
    void onTaskRefresh();
}
