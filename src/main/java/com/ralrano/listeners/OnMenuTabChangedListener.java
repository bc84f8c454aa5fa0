/*
 * One void call carrying a tag String; nothing comes back to the sender.
 */
package com.ralrano.listeners;

/**
 * Asks the menu to switch to the tab with the given fragment tag.
 */
public interface OnMenuTabChangedListener {
    void changeMenuTab(String tag);
}
