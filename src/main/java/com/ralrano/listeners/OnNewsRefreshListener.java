/*
 * Void callback with no arguments; the implementer chooses how to reload.
 */
package com.ralrano.listeners;

/**
 * Asks a news list to reload.
 */
public interface OnNewsRefreshListener {
    void onNewsRefresh();
}
