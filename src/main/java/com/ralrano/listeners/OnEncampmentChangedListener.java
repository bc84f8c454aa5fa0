/*
 * Carries no data, so implementers must look up the new camp themselves.
 */
package com.ralrano.listeners;

/**
 * Told when the user switched to another camp (organisation).
 */
public interface OnEncampmentChangedListener {
    void onEncampmentChanged();
}
