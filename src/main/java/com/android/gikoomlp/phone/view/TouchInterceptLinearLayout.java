/*
 * Lets outside code observe touch events as this layout's intercept step sees them, without
 * changing whether they are intercepted. Registered listeners are called in the order they were
 * added, and then the default decision is returned.
 */
package com.android.gikoomlp.phone.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.ralrano.listeners.OnInterceptTouchListener;

import java.util.ArrayList;

/**
 * 仅仅是用来监听OnInterceptTouchEvent
 * 
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TouchInterceptLinearLayout extends LinearLayout {
	
	private ArrayList<OnInterceptTouchListener> mOnInterceptTouchListeners;

	public TouchInterceptLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	public TouchInterceptLinearLayout(Context context) {
		super(context);
	}

	public TouchInterceptLinearLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mOnInterceptTouchListeners != null) {
			for (int i = 0; i < mOnInterceptTouchListeners.size(); i++) {
				OnInterceptTouchListener mListener = mOnInterceptTouchListeners
						.get(i);
				if (mListener != null) {
					mListener.onTouch(ev);
				}
			}
		}
		// The default result is returned whatever the listeners do, so children still receive
		// events as usual.
		return super.onInterceptTouchEvent(ev);
	}
	
	public void addInterceptTouchListener(OnInterceptTouchListener listener) {
		if (mOnInterceptTouchListeners == null) {
			mOnInterceptTouchListeners = new ArrayList<OnInterceptTouchListener>();
		}

		// Null listeners and ones already added (compared by equals) are skipped, so each listener
		// is called once per event.
		if (listener != null && !mOnInterceptTouchListeners.contains(listener)) {
			mOnInterceptTouchListeners.add(listener);
		}
	}
	
	public void clearInterceptTouchListeners() {
		// Clearing keeps the list for reuse; if no listener was ever added, there is nothing to
		// clear.
		if (mOnInterceptTouchListeners != null) {
			mOnInterceptTouchListeners.clear();
		}

	}

}
