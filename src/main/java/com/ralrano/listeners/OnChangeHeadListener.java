/*
 * A separate type from OnHeadChangeListener, so implementing one never receives the other's calls.
 */
package com.ralrano.listeners;

/**
 * Told when the user's avatar changed; iconUrl is the new avatar address.
 */
public interface OnChangeHeadListener {
    void changerHead(String iconUrl);
}
