/*
 * Lets a full-size content view be dragged to the right and dismissed. Touches first pass through
 * onInterceptTouchEvent, which records the down point and claims the stream only once the finger
 * moves clearly to the right. onTouchEvent then moves the content with the finger, and on release
 * settle animates it off or back. mTracking means the gesture began inside the swipe area,
 * mDragging means the content is following the finger, and mClosing blocks all touches while the
 * content slides out.
 */
package com.ralrano.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds an activity's content and lets the user close the screen by swiping it to the right: the
 * content follows the finger, and once it is let go far or fast enough it slides out and the
 * listener is told; otherwise it slides back.
 */
public class GestureCloseView extends FrameLayout {

    /**
     * Told when the user has swiped the content out.
     */
    public interface MyGestureViewChanged {
        void onClosed();
    }

    private static final int ANIMATION_MILLIS = 200;

    private MyGestureViewChanged mListener;
    private View mContentView;
    private boolean mGestureEnable = true;
    /**
     * Divisor of the width that bounds the swipe area; setAsGestureViewScale keeps it at 1 or
     * more.
     */
    private int mScale = 1;

    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private float mDownY;
    private boolean mTracking;
    private boolean mDragging;
    private boolean mClosing;

    public GestureCloseView(Context context) {
        super(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        // A release counts as a fling only above eight times the platform's minimum fling speed,
        // in pixels per second.
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 8;
    }

    public void setMyGestureViewChanged(MyGestureViewChanged listener) {
        mListener = listener;
    }

    /**
     * Puts the content in, filling this view.
     */
    public void addOneView(View view) {
        mContentView = view;
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * A swipe counts only when it starts in the left 1/scale of the view; 1 allows the whole
     * width.
     */
    public void setAsGestureViewScale(int scale) {
        mScale = scale < 1 ? 1 : scale;
    }

    /**
     * While disabled, touches go to the content untouched.
     */
    public void setGestureViewEnable(boolean enable) {
        mGestureEnable = enable;
        // A drag in progress when swiping is turned off slides back rather than staying half
        // moved.
        if (!enable && mDragging) {
            settle(false);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mGestureEnable || mContentView == null || mClosing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTracking && !mDragging) {
                    float dx = ev.getX() - mDownX;
                    float dy = ev.getY() - mDownY;
                    // Only a rightward move beyond the touch slop and more than twice as wide as
                    // tall starts a drag. With a slop under 40 px, 40 right and 15 down starts
                    // one, but 40 right and 25 down does not, so vertical scrolling inside the
                    // content still works.
                    if (dx > mTouchSlop && Math.abs(dx) > Math.abs(dy) * 2) {
                        mDragging = true;
                        // Stops the parents from taking the rest of the gesture.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopTracking();
                break;
            default:
                break;
        }
        if (mVelocityTracker != null) {
            mVelocityTracker.addMovement(ev);
        }
        // True from the move that starts a drag; the view system then sends the rest of the
        // gesture to onTouchEvent and cancels it for the child.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mGestureEnable || mContentView == null || mClosing) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Nothing below took the touch: follow it if it starts in the swipe area.
                startTracking(ev);
                if (mVelocityTracker != null) {
                    mVelocityTracker.addMovement(ev);
                }
                // Returning true claims the gesture so later moves come here; outside the swipe
                // area, false lets it pass on.
                return mTracking;
            case MotionEvent.ACTION_MOVE: {
                if (!mTracking) {
                    return false;
                }
                if (mVelocityTracker != null) {
                    mVelocityTracker.addMovement(ev);
                }
                float dx = ev.getX() - mDownX;
                if (!mDragging && dx > mTouchSlop) {
                    mDragging = true;
                }
                if (mDragging) {
                    // Clamped at 0 so the content never moves left of its place.
                    mContentView.setTranslationX(Math.max(0, dx));
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (!mTracking) {
                    return false;
                }
                boolean close = false;
                if (mDragging) {
                    float dx = ev.getX() - mDownX;
                    float velocity = 0;
                    if (mVelocityTracker != null) {
                        mVelocityTracker.addMovement(ev);
                        mVelocityTracker.computeCurrentVelocity(1000);
                        velocity = mVelocityTracker.getXVelocity();
                    }
                    // Closes after passing a third of the width, e.g. 360 px on a 1080 px view, or
                    // on a fast fling that ends anywhere to the right of the start.
                    close = dx > getWidth() / 3f || (dx > 0 && velocity > mMinFlingVelocity);
                }
                // Read before stopTracking clears it, because settle is needed only if the content
                // was moved.
                boolean dragged = mDragging;
                stopTracking();
                if (dragged) {
                    settle(close);
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                boolean dragged = mDragging;
                stopTracking();
                if (dragged) {
                    settle(false);
                }
                return true;
            }
            default:
                return mTracking;
        }
    }

    private void startTracking(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mDragging = false;
        // Touches starting right of width/scale are never tracked, e.g. on a 1080 px view with
        // scale 3 only x up to 360 counts; a view not yet laid out tracks nothing.
        mTracking = getWidth() > 0 && mDownX <= getWidth() / (float) mScale;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        mVelocityTracker = mTracking ? VelocityTracker.obtain() : null;
    }

    private void stopTracking() {
        mTracking = false;
        mDragging = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * Slides the content out (and tells the listener) or back in place.
     */
    private void settle(final boolean close) {
        // Set before the animation so touches are ignored while the content slides out; a slide
        // back leaves touches open at once.
        mClosing = close;
        mContentView.animate().cancel();
        mContentView.animate()
                .translationX(close ? getWidth() : 0)
                .setDuration(ANIMATION_MILLIS)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Clears this listener so later animations of the content do not run it.
                        mContentView.animate().setListener(null);
                        if (close) {
                            mClosing = false;
                            if (mListener != null) {
                                mListener.onClosed();
                            }
                        }
                    }
                })
                .start();
    }
}
