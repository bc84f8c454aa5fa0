/*
 * Passes touches to the standard pager and turns the IllegalArgumentException it can throw for a
 * stale pointer index into an event that is not taken.
 */
package gikoomlp.core.pdf;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The pager of the page viewer. Multi-touch gestures on a page can leave the pager's drag
 * tracking with a pointer index that no longer exists; such events are dropped instead of
 * crashing the screen.
 */
public class PDFViewPager extends ViewPager {

    public PDFViewPager(Context context) {
        super(context);
    }

    public PDFViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // On the exception the event counts as not intercepted, so it goes on to the children.
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            // Here false reports the event as unhandled to the parent.
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
