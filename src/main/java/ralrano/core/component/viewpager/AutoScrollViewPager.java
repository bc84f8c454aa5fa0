/*
 * Drives timed page turns through one Runnable posted on a main-looper Handler, and schedule
 * always removes any pending post before posting again, so at most one turn is pending.
 * mAutoScroll says whether turning is wanted and mPausedByTouch whether a finger is holding it.
 * Every path that resumes (setInterval, touch up, attach) reschedules only when the first is true
 * and the second false. The task re-posts itself after each turn, so the cycle runs until
 * stopAutoScroll, a touch down or detaching removes the post.
 */
package ralrano.core.component.viewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

/**
 * A ViewPager that turns to the next page by itself every interval while auto scroll is on,
 * going back to the first page after the last. A touch pauses the turning until the finger
 * lifts.
 * <p>
 * Slide border mode 2 hands a swipe past the first or the last page to the parent views (e.g. a
 * side menu), instead of letting the pager swallow it; mode 0 (the default) keeps it.
 */
public class AutoScrollViewPager extends ViewPager {

    /**
     * Only the value 2 is ever tested, so any mode other than 2 set through setSlideBorderMode
     * behaves like 0.
     */
    private static final int SLIDE_BORDER_MODE_NONE = 0;
    private static final int SLIDE_BORDER_MODE_TO_PARENT = 2;
    /**
     * Gap in milliseconds used until setInterval is called.
     */
    private static final long DEFAULT_INTERVAL = 1500;

    private long mInterval = DEFAULT_INTERVAL;
    private int mSlideBorderMode = SLIDE_BORDER_MODE_NONE;
    private boolean mAutoScroll;
    private boolean mPausedByTouch;
    /**
     * X of the last ACTION_DOWN; MOVE events compare against it to tell which way the finger is
     * going.
     */
    private float mDownX;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mScrollTask = new Runnable() {
        @Override
        public void run() {
            // Ends the cycle without re-posting once auto scroll has been turned off.
            if (!mAutoScroll) {
                return;
            }
            scrollOnce();
            // Re-posting here is what makes the turns repeat every mInterval.
            schedule();
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Milliseconds between two automatic page turns. */
    public void setInterval(long interval) {
        mInterval = interval;
        // A new interval takes effect at once by restarting the countdown; while a touch holds the
        // pause, the touch-up schedules with the new value instead.
        if (mAutoScroll && !mPausedByTouch) {
            schedule();
        }
    }

    /** 0: the pager keeps swipes past its ends; 2: it hands them to the parent views. */
    public void setSlideBorderMode(int mode) {
        mSlideBorderMode = mode;
    }

    public void startAutoScroll() {
        mAutoScroll = true;
        // Clears a pause left by a touch, so turning resumes even if this is called while a finger
        // is down.
        mPausedByTouch = false;
        schedule();
    }

    public void stopAutoScroll() {
        mAutoScroll = false;
        mPausedByTouch = false;
        mHandler.removeCallbacks(mScrollTask);
    }

    private void schedule() {
        // Removing first means a second call restarts the countdown instead of doubling the turns.
        mHandler.removeCallbacks(mScrollTask);
        mHandler.postDelayed(mScrollTask, mInterval);
    }

    private void scrollOnce() {
        PagerAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        // With zero or one page there is nothing to turn to; the task still re-posts and checks
        // again on the next interval.
        if (count <= 1) {
            return;
        }
        // Example: with 3 pages and page 2 shown, next is 3, which is not below count, so the
        // pager jumps to page 0.
        int next = getCurrentItem() + 1;
        if (next >= count) {
            // Back to the start without sweeping across every page.
            setCurrentItem(0, false);
        } else {
            setCurrentItem(next, true);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            // A touch on a stopped pager sets no pause, so its touch-up schedules nothing.
            if (mAutoScroll) {
                mPausedByTouch = true;
                mHandler.removeCallbacks(mScrollTask);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // CANCEL resumes too, so a gesture taken over by a parent does not leave turning
            // paused.
            if (mAutoScroll && mPausedByTouch) {
                mPausedByTouch = false;
                schedule();
            }
        }
        // The pager handles the event first, so the request to the parents below comes after
        // whatever the pager asked of them for this event.
        boolean handled = super.dispatchTouchEvent(ev);
        if (action == MotionEvent.ACTION_MOVE && mSlideBorderMode == SLIDE_BORDER_MODE_TO_PARENT) {
            PagerAdapter adapter = getAdapter();
            int count = adapter == null ? 0 : adapter.getCount();
            int current = getCurrentItem();
            float x = ev.getX();
            // On page 0 a finger moving right, e.g. down at 100 and now at 140, is a swipe before
            // the first page; on the last page a leftward move is a swipe past the end.
            boolean pastStart = current == 0 && x > mDownX;
            boolean pastEnd = current >= count - 1 && x < mDownX;
            // With no pages every move is handed on.
            if (count == 0 || pastStart || pastEnd) {
                // Lets the parents intercept the rest of this swipe.
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
            }
        }
        return handled;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching removed the pending post but kept the flags, so attaching again resumes
        // turning here.
        if (mAutoScroll && !mPausedByTouch) {
            schedule();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the handler from turning a pager that is no longer in a window.
        mHandler.removeCallbacks(mScrollTask);
        super.onDetachedFromWindow();
    }
}
