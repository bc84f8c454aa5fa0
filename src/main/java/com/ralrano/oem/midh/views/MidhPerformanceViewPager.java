/*
 * ViewPager whose touch handling is off until setCallScroll(true) is called; by default it neither
 * intercepts nor handles touch, so swiping does nothing.
 */
package com.ralrano.oem.midh.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MidhPerformanceViewPager extends ViewPager{
	
	private boolean isCanScroll = false;

	public MidhPerformanceViewPager(Context context) {
		super(context);
	}

	public MidhPerformanceViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (isCanScroll) {
			return super.onTouchEvent(ev);
		}else{
			// Returning false here and from onInterceptTouchEvent leaves touches to the child
			// views.
			return false;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (isCanScroll) {
			return super.onInterceptTouchEvent(ev);
		} else {
			return false;
		}
	}

	public void setCallScroll(boolean isCanScroll) {
		this.isCanScroll = isCanScroll;
	}

}
