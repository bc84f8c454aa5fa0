/*
 * Void callback with no arguments; it carries no details about the logout.
 */
package com.ralrano.listeners;

/**
 * Told when the user logged out.
 */
public interface OnLogoutListener {
    void onLogout();
}
