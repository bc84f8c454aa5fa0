/*
 * Neither method carries data, so no failure details ever reach the implementer.
 */
package com.ralrano.listeners;

/**
 * Outcome of submitting a custom course progress.
 */
public interface OnSubmitCustomRatioCallback {
    void onSubmitSuccess();

    void onSubmitFailed();
}
