/*
 * Implementers must null-check json before reading any field from it.
 */
package com.ralrano.listeners;

import org.json.JSONObject;

/**
 * Dashboard page fed with the raw dashboard response (null when loading failed).
 */
public interface OnDashBoradDataChangeListener {
    void onChanged(JSONObject json);
}
