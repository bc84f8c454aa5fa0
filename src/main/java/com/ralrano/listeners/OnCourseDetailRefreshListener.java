/*
 * Void callback with no arguments; the implementer decides what reloading means.
 */
package com.ralrano.listeners;

/**
 * Asks a course detail screen to reload.
 */
public interface OnCourseDetailRefreshListener {
    void onCourseDetailRefresh();
}
