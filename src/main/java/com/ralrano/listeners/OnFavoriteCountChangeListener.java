/*
 * Receives the new favourite total as a plain int and returns nothing.
 */
package com.ralrano.listeners;

/**
 * Told when the count of favourites changed.
 */
public interface OnFavoriteCountChangeListener {
    void onFavoriteCountChanged(int count);
}
