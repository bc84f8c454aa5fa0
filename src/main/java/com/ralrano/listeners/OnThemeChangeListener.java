/*
 * One void callback with an int id; nothing returns to the sender.
 */
package com.ralrano.listeners;

/**
 * Told when the user picks another theme; skin is the chosen theme or skin id.
 */
public interface OnThemeChangeListener {
    void onThemeChanged(int skin);
}
