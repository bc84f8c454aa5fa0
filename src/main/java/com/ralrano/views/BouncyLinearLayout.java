/*
 * Pulls the whole layout past its edges with a vertical drag and then springs it back.
 * onInterceptTouchEvent watches each gesture and takes it over once the finger has moved past the
 * touch slop in a direction no visible descendant can scroll. From then on, onTouchEvent moves the
 * content by half the finger's travel. On release, a Scroller animates the scroll offset back to
 * zero through computeScroll. mDownY, mLastY and mPulling hold the state of the current gesture
 * and are reset on every ACTION_DOWN.
 */
package com.ralrano.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * A vertical LinearLayout whose content can be pulled past its top or bottom edge and springs
 * back when released. The pull only starts when no child can scroll further in the drag
 * direction, so a WebView or list inside still scrolls normally. Every touch event is also handed
 * to an extra GestureDetector, if one is set, before the layout handles it.
 */
public class BouncyLinearLayout extends LinearLayout {

    /** Only this share of the finger's travel moves the content while pulling past an edge. */
    private static final float PULL_RESISTANCE = 0.5f;
    /**
     * Duration of the spring-back animation in milliseconds, as handed to Scroller.startScroll.
     */
    private static final int BOUNCE_DURATION = 300;

    private GestureDetector mExtraGestureDetector;
    private final Scroller mScroller;
    /**
     * Smallest travel in pixels that counts as a drag, so taps and small jitters still reach the
     * children.
     */
    private final int mTouchSlop;

    /**
     * Y of the previous event, used to work out the step each move adds.
     */
    private float mLastY;
    /**
     * Y where the gesture began, used for the slop check.
     */
    private float mDownY;
    /**
     * True once the content has been moved in this gesture; only then does a release start the
     * spring-back.
     */
    private boolean mPulling;

    public BouncyLinearLayout(Context context) {
        this(context, null);
    }

    public BouncyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Sets a detector that sees every touch event reaching this layout, including those its
     * children consume.
     */
    public void setExtraGestureDetector(GestureDetector detector) {
        mExtraGestureDetector = detector;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mExtraGestureDetector != null) {
            // The detector's return value is ignored, so it can never stop normal dispatch.
            mExtraGestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mLastY = mDownY;
                mPulling = false;
                // A new touch stops a running spring-back, so the finger catches the content where
                // it currently is.
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Measured from the down point, so slow drags add up until they pass the slop.
                float dy = ev.getY() - mDownY;
                if (Math.abs(dy) > mTouchSlop) {
                    // dy > 0 pulls down at the top edge, dy < 0 pulls up at the bottom edge.
                    int direction = dy > 0 ? -1 : 1;
                    if (!childrenCanScroll(direction)) {
                        mPulling = true;
                        mLastY = ev.getY();
                        // Intercepting hands the rest of the gesture to onTouchEvent. mLastY is
                        // reset here so the first pulled step doesn't jump by the slop already
                        // travelled.
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // The finger moving down 20px gives delta -20, and scrollBy(0, -10) then moves the
                // content 10px down.
                float delta = mLastY - ev.getY();
                mLastY = ev.getY();
                mPulling = true;
                // The int cast truncates, so a 1px move scrolls by 0.
                scrollBy(0, (int) (delta * PULL_RESISTANCE));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPulling) {
                    bounceBack();
                }
                mPulling = false;
                return true;
            default:
                // Other actions, such as extra pointers, fall through to LinearLayout's handling.
                return super.onTouchEvent(ev);
        }
    }

    /**
     * True if any direct child, or any of its visible descendants, can still scroll in direction
     * (-1 for up, 1 for down).
     */
    private boolean childrenCanScroll(int direction) {
        for (int i = 0; i < getChildCount(); i++) {
            if (canScroll(getChildAt(i), direction)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the view itself first and then searches its children depth-first. A hidden view and
     * everything below it count as unable to scroll.
     */
    private boolean canScroll(View view, int direction) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view.canScrollVertically(direction)) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (canScroll(group.getChildAt(i), direction)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void bounceBack() {
        int startY = getScrollY();
        if (startY != 0) {
            // Animates from the current offset to zero. For example, a scrollY of -60 gives dy 60
            // over BOUNCE_DURATION.
            mScroller.startScroll(0, startY, 0, -startY, BOUNCE_DURATION);
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        // Called while drawing. Each frame applies the Scroller's current position and asks for
        // another frame until the animation ends.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }
}
