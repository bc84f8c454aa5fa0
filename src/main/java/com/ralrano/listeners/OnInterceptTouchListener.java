/*
 * Callback contract: implementers receive a MotionEvent and decide what to do with it.
 */
package com.ralrano.listeners;

import android.view.MotionEvent;

public interface OnInterceptTouchListener {
	public void onTouch(MotionEvent ev);
}
