/*
 * One void callback carrying the new pending-task total as an int.
 */
package com.ralrano.listeners;

/**
 * Told when the number of pending tasks changed.
 */
public interface OnTaskCountChangeListener {
    void onTaskCountChanged(int count);
}
