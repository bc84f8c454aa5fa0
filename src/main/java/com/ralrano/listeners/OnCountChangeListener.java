/*
 * One void callback carrying the new total; nothing goes back to the notifier.
 */
package com.ralrano.listeners;

/**
 * Told when the count of pending items shown in the menu changed.
 */
public interface OnCountChangeListener {
    void onCountChanged(int count);
}
