/*
 * Stacks a header indicator, a frame holding the refreshable view and a footer indicator
 * vertically, with negative padding that keeps the indicators just outside the bounds; a pull
 * scrolls this layout itself so an indicator slides into sight. onInterceptTouchEvent watches
 * gestures meant for the content and claims them once checkStartDrag sees a vertical move towards
 * a free edge. onTouchEvent then turns finger travel into scroll in pullEvent and moves the State
 * through setState, which updates the indicator, starts a SmoothScrollRunnable and, on REFRESHING,
 * calls the listener. mCurrentMode records which edge the current or last pull used and picks both
 * the indicator and the listener method.
 */
package gikoomlp.core.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ralrano.core.R;

/**
 * A vertical layout that wraps a scrolling view (the refreshable view) and lets the user pull it
 * down at its top, or up at its bottom, to ask for a refresh.
 *
 * <p>The {@link Mode} says which pulls are allowed; it comes from the layout attribute
 * {@code ptrMode} (default pull from start) or {@link #setMode}. A pull past the indicator's
 * height, then released, enters the refreshing state and calls the listener: an
 * {@link OnRefreshListener} gets onRefresh for any pull, an {@link OnRefreshListener2} gets
 * onPullDownToRefresh for a pull from the start and onPullUpToRefresh for a pull from the end.
 * The indicator stays visible until {@link #onRefreshComplete} is called.
 *
 * <p>Views declared inside this view in a layout are added to the refreshable view.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Which pulls the view accepts. */
    public enum Mode {
        /** No pulls. */
        DISABLED,
        /** Pull down at the top of the content. */
        PULL_FROM_START,
        /** Pull up at the bottom of the content. */
        PULL_FROM_END,
        /** Both pulls. */
        BOTH;

        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }

        /**
         * Maps the ptrMode attribute: 0 is disabled, 2 is end and 3 is both; 1 (the default read
         * in the constructor) and any other value mean pull from start.
         */
        static Mode fromAttrValue(int value) {
            switch (value) {
                case 0:
                    return DISABLED;
                case 2:
                    return PULL_FROM_END;
                case 3:
                    return BOTH;
                default:
                    return PULL_FROM_START;
            }
        }
    }

    /** Told when a pull, either way, asks for a refresh. */
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /** Told which pull asked for a refresh. */
    public interface OnRefreshListener2<V extends View> {
        /** A pull down at the top of the content. */
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        /** A pull up at the bottom of the content. */
        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** Told when the list comes to rest with its last item on screen. */
    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    /**
     * A drag moves RESET to PULL_TO_REFRESH, and back and forth with RELEASE_TO_REFRESH as the
     * pull crosses the indicator height. Release enters REFRESHING or returns to RESET. REFRESHING
     * ends only through onRefreshComplete or a mode change.
     */
    private enum State {
        RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
    }

    /** Finger travel per pixel of indicator travel. */
    private static final float FRICTION = 2.0f;
    /**
     * Length of each snap animation, whether back to rest or to the refreshing position.
     */
    private static final int SCROLL_DURATION_MS = 200;
    /**
     * Delay between animation frames, about sixty frames per second.
     */
    private static final int FRAME_MS = 16;
    /**
     * Also the pull distance, after friction, that arms a refresh.
     */
    private static final int INDICATOR_HEIGHT_DP = 60;

    private T mRefreshableView;
    private LoadingLayout mHeaderLayout;
    private LoadingLayout mFooterLayout;
    private final Interpolator mInterpolator = new DecelerateInterpolator();

    /**
     * The pulls allowed now. mLayoutMode keeps the layout's choice for setPullToRefreshEnabled.
     * mCurrentMode is always PULL_FROM_START or PULL_FROM_END, never BOTH or DISABLED.
     */
    private Mode mMode;
    private Mode mLayoutMode;
    private Mode mCurrentMode;
    private State mState = State.RESET;

    /**
     * Minimum finger travel in pixels, taken from the system, before a move may start a drag.
     */
    private int mTouchSlop;
    /**
     * Indicator height in pixels; it serves as the layout height, the hiding padding, the pull
     * threshold and the refreshing scroll.
     */
    private int mIndicatorSize;
    private boolean mIsBeingDragged;
    /**
     * Y at the down event; the pull distance is measured from here, so the travel used to pass the
     * slop counts too.
     */
    private float mInitialMotionY;
    /**
     * Until a drag starts these stay at the down point, so checkStartDrag compares total travel
     * since down.
     */
    private float mLastMotionX;
    private float mLastMotionY;

    private OnRefreshListener<T> mOnRefreshListener;
    private OnRefreshListener2<T> mOnRefreshListener2;
    /**
     * At most one animation runs at a time; a new one stops the last.
     */
    private SmoothScrollRunnable mCurrentSmoothScroll;

    /**
     * Sets the label on both indicators, so it reads the same whichever edge is pulled.
     */
    private final ILoadingLayout mLoadingLayoutProxy = new ILoadingLayout() {
        @Override
        public void setLastUpdatedLabel(CharSequence label) {
            mHeaderLayout.setLastUpdatedLabel(label);
            mFooterLayout.setLastUpdatedLabel(label);
        }
    };

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);

        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 60 dp in pixels, for example 120 at density 2.
        mIndicatorSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                INDICATOR_HEIGHT_DP, context.getResources().getDisplayMetrics()));

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
        mLayoutMode = Mode.fromAttrValue(a.getInt(R.styleable.PullToRefresh_ptrMode, 1));
        a.recycle();
        mMode = mLayoutMode;
        // BOTH and DISABLED start from the top edge.
        mCurrentMode = mMode == Mode.PULL_FROM_END ? Mode.PULL_FROM_END : Mode.PULL_FROM_START;

        mHeaderLayout = new LoadingLayout(context, true);
        mFooterLayout = new LoadingLayout(context, false);

        // Called from this constructor, so a subclass's own fields are not yet initialised when it
        // runs.
        T refreshableView = createRefreshableView(context, attrs);
        // the layout's visibility belongs to this view, not to the wrapped one
        refreshableView.setVisibility(View.VISIBLE);
        FrameLayout wrapper = new FrameLayout(context);
        wrapper.addView(refreshableView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // super.addView skips the forwarding override; zero height with weight 1 lets the frame
        // take all the height the indicators leave.
        super.addView(wrapper, -1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        // Set only after the frame is added: until now addView goes to this layout, and from now
        // on children, such as those declared in the layout file, go to the refreshable view.
        mRefreshableView = refreshableView;

        // Adds the indicators and sets the hiding padding and scroll for the starting mode.
        updateUIForMode();
    }

    /** Makes the wrapped view; attrs are the layout attributes of this view. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the content is scrolled to its very top, so a pull down may start. */
    protected abstract boolean isReadyForPullStart();

    /** Whether the content is scrolled to its very bottom, so a pull up may start. */
    protected abstract boolean isReadyForPullEnd();

    /** The wrapped scrolling view. */
    public final T getRefreshableView() {
        return mRefreshableView;
    }

    /** The last-updated label of both indicators. */
    public final ILoadingLayout getLoadingLayoutProxy() {
        return mLoadingLayoutProxy;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        // The two listener kinds exclude each other: setting one clears the other.
        mOnRefreshListener = listener;
        mOnRefreshListener2 = null;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener2 = listener;
        mOnRefreshListener = null;
    }

    public final void setMode(Mode mode) {
        // null or the current mode is ignored, so no relayout or reset happens.
        if (mode != null && mode != mMode) {
            mMode = mode;
            updateUIForMode();
        }
    }

    /**
     * false disables pulling; true restores the mode of the layout (pull from start when the
     * layout disabled it).
     */
    public final void setPullToRefreshEnabled(boolean enable) {
        if (enable) {
            // For example, layout mode BOTH comes back as BOTH, and DISABLED as PULL_FROM_START.
            setMode(mLayoutMode == Mode.DISABLED ? Mode.PULL_FROM_START : mLayoutMode);
        } else {
            setMode(Mode.DISABLED);
        }
    }

    public final boolean isRefreshing() {
        return mState == State.REFRESHING;
    }

    /**
     * Enters the refreshing state as if the user had pulled from the start (from the end when
     * only that pull is allowed) and calls the listener. Does nothing while refreshing or when
     * pulling is disabled.
     */
    public final void setRefreshing() {
        if (isRefreshing() || mMode == Mode.DISABLED) {
            return;
        }
        mCurrentMode = mMode.permitsPullFromStart() ? Mode.PULL_FROM_START : Mode.PULL_FROM_END;
        // Unlike a release after a pull, this enters REFRESHING whether or not a listener is set.
        setState(State.REFRESHING);
    }

    /** Ends the refreshing state and hides the indicator. */
    public final void onRefreshComplete() {
        // A call while not refreshing leaves a running pull alone.
        if (isRefreshing()) {
            setState(State.RESET);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        T refreshableView = getRefreshableView();
        // Null only during construction, when this layout adds its own frame.
        if (refreshableView == null) {
            super.addView(child, index, params);
        } else if (refreshableView instanceof ViewGroup) {
            ((ViewGroup) refreshableView).addView(child, index, params);
        } else {
            // Reached when children are declared for a refreshable view that is not a ViewGroup.
            throw new UnsupportedOperationException("the refreshable view takes no children");
        }
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        // With pulls disabled the content gets every touch.
        if (mMode == Mode.DISABLED) {
            return false;
        }
        int action = event.getActionMasked();
        // Up or cancel ends any drag, and this layout never claims them here.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            mIsBeingDragged = false;
            return false;
        }
        // Once dragging, every later move is claimed, so the content stops seeing the gesture.
        if (action != MotionEvent.ACTION_DOWN && mIsBeingDragged) {
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                recordDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // No new pull may start while refreshing.
                if (!isRefreshing()) {
                    checkStartDrag(event);
                }
                break;
            default:
                break;
        }
        // true sends the current move and the rest of the gesture to onTouchEvent.
        return mIsBeingDragged;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (mMode == Mode.DISABLED) {
            return false;
        }
        if (isRefreshing()) {
            // the indicator stays put while refreshing; the content itself still scrolls
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down reaches here only when no child took it, for example over an empty list.
                // Tracking starts only if an edge is free; otherwise the gesture is declined.
                if (isReadyForPull()) {
                    recordDown(event);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                // When the down landed here directly, the drag starts here instead of in the
                // intercept.
                if (!mIsBeingDragged) {
                    checkStartDrag(event);
                }
                if (mIsBeingDragged) {
                    // pullEvent reads this latest Y.
                    mLastMotionY = event.getY();
                    mLastMotionX = event.getX();
                    pullEvent();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mIsBeingDragged) {
                    return false;
                }
                mIsBeingDragged = false;
                // A release past the threshold with a listener set starts the refresh; anything
                // else, including a short pull, snaps back to rest.
                if (mState == State.RELEASE_TO_REFRESH
                        && (mOnRefreshListener != null || mOnRefreshListener2 != null)) {
                    setState(State.REFRESHING);
                } else {
                    setState(State.RESET);
                }
                return true;
            default:
                return false;
        }
    }

    private void recordDown(MotionEvent event) {
        // Clears the drag flag too, so each gesture decides afresh.
        mInitialMotionY = mLastMotionY = event.getY();
        mLastMotionX = event.getX();
        mIsBeingDragged = false;
    }

    private boolean isReadyForPull() {
        return (mMode.permitsPullFromStart() && isReadyForPullStart())
                || (mMode.permitsPullFromEnd() && isReadyForPullEnd());
    }

    /** Starts a drag when the finger moved mostly vertically past the slop towards a free edge. */
    private void checkStartDrag(MotionEvent event) {
        // Example with a slop of 16 px: moving 20 px down and 5 px sideways starts a pull from
        // start if the top is free; 20 down and 25 sideways does not.
        float y = event.getY();
        float x = event.getX();
        float diff = y - mLastMotionY;
        float absDiff = Math.abs(diff);
        if (absDiff <= mTouchSlop || absDiff <= Math.abs(x - mLastMotionX)) {
            return;
        }
        // A finger moving down pulls at the top and one moving up pulls at the bottom; with BOTH,
        // down is checked first.
        if (mMode.permitsPullFromStart() && diff >= 1f && isReadyForPullStart()) {
            mCurrentMode = Mode.PULL_FROM_START;
        } else if (mMode.permitsPullFromEnd() && diff <= -1f && isReadyForPullEnd()) {
            mCurrentMode = Mode.PULL_FROM_END;
        } else {
            // Movement towards an edge that is not free or not allowed starts nothing, and the
            // next move is compared again from the same point.
            return;
        }
        // From here on the pull follows the finger through onTouchEvent.
        mLastMotionY = y;
        mLastMotionX = x;
        mIsBeingDragged = true;
    }

    /**
     * A pull from start scrolls negative so the header comes down into view, and a pull from end
     * scrolls positive for the footer; moving back past the start point clamps to 0. Example: down
     * at y 100 with the finger now at 340 gives -240 / 2 = -120, which with a 120 px indicator
     * arms release to refresh.
     */
    private void pullEvent() {
        int newScroll;
        if (mCurrentMode == Mode.PULL_FROM_END) {
            newScroll = Math.round(Math.max(mInitialMotionY - mLastMotionY, 0) / FRICTION);
        } else {
            newScroll = Math.round(Math.min(mInitialMotionY - mLastMotionY, 0) / FRICTION);
        }
        setHeaderScroll(newScroll);
        // Back at the start point the state is left unchanged.
        if (newScroll == 0) {
            return;
        }
        if (Math.abs(newScroll) >= mIndicatorSize) {
            // The state is set only on a change, so the indicator text is not rewritten on every
            // move.
            if (mState != State.RELEASE_TO_REFRESH) {
                setState(State.RELEASE_TO_REFRESH);
            }
        } else if (mState != State.PULL_TO_REFRESH) {
            setState(State.PULL_TO_REFRESH);
        }
    }

    private LoadingLayout currentLayout() {
        return mCurrentMode == Mode.PULL_FROM_END ? mFooterLayout : mHeaderLayout;
    }

    private void setState(State state) {
        mState = state;
        switch (state) {
            case RESET:
                // RESET clears any drag, returns both indicators to their resting look and
                // animates back to scroll 0.
                mIsBeingDragged = false;
                mHeaderLayout.reset();
                mFooterLayout.reset();
                smoothScrollTo(0);
                break;
            case PULL_TO_REFRESH:
                currentLayout().pullToRefresh();
                break;
            case RELEASE_TO_REFRESH:
                currentLayout().releaseToRefresh();
                break;
            case REFRESHING:
                currentLayout().refreshing();
                // Scrolls so the indicator in use shows in full: minus its height for the header,
                // plus its height for the footer.
                smoothScrollTo(mCurrentMode == Mode.PULL_FROM_END ? mIndicatorSize : -mIndicatorSize);
                // The listener runs while the animation has only been posted, not finished.
                callRefreshListener();
                break;
            default:
                break;
        }
    }

    private void callRefreshListener() {
        // At most one of the two listeners is ever set; with neither set, nothing is called.
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        } else if (mOnRefreshListener2 != null) {
            if (mCurrentMode == Mode.PULL_FROM_END) {
                mOnRefreshListener2.onPullUpToRefresh(this);
            } else {
                mOnRefreshListener2.onPullDownToRefresh(this);
            }
        }
    }

    /** Puts the indicators in place for the mode: each sits just outside the visible area. */
    private void updateUIForMode() {
        // Removing first keeps each indicator in the layout at most once; the header goes first
        // and the footer last.
        if (mHeaderLayout.getParent() == this) {
            removeView(mHeaderLayout);
        }
        if (mFooterLayout.getParent() == this) {
            removeView(mFooterLayout);
        }
        if (mMode.permitsPullFromStart()) {
            super.addView(mHeaderLayout, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    mIndicatorSize));
        }
        if (mMode.permitsPullFromEnd()) {
            super.addView(mFooterLayout, -1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    mIndicatorSize));
        }
        // Negative padding equal to the indicator height puts each active indicator just outside
        // the bounds, for example -120 px at density 2.
        setPadding(getPaddingLeft(), mMode.permitsPullFromStart() ? -mIndicatorSize : 0, getPaddingRight(),
                mMode.permitsPullFromEnd() ? -mIndicatorSize : 0);
        // While refreshing, the edge in use is kept to match the visible indicator; otherwise it
        // follows the new mode.
        if (!isRefreshing()) {
            mCurrentMode = mMode == Mode.PULL_FROM_END ? Mode.PULL_FROM_END : Mode.PULL_FROM_START;
        }
        // Any pull or refresh in progress ends with an animation; at rest the scroll jumps
        // straight to 0.
        if (mState != State.RESET) {
            setState(State.RESET);
        } else {
            setHeaderScroll(0);
        }
    }

    private void setHeaderScroll(int value) {
        // The scroll is clamped to plus or minus the larger of half the height and the indicator
        // size: with a height of 800 and an indicator of 120 that limit is 400.
        int max = Math.max(Math.round(getHeight() / FRICTION), mIndicatorSize);
        scrollTo(0, Math.max(-max, Math.min(max, value)));
    }

    private void smoothScrollTo(int target) {
        if (mCurrentSmoothScroll != null) {
            mCurrentSmoothScroll.stop();
            mCurrentSmoothScroll = null;
        }
        // Any earlier animation is stopped even when no new one is needed.
        if (getScrollY() == target) {
            return;
        }
        // Without a window a posted animation would not run yet, so the scroll is set at once
        // instead.
        if (!isAttachedToWindow()) {
            setHeaderScroll(target);
            return;
        }
        mCurrentSmoothScroll = new SmoothScrollRunnable(getScrollY(), target);
        post(mCurrentSmoothScroll);
    }

    /** Moves the indicator from one scroll position to another over a fixed time, frame by frame. */
    private final class SmoothScrollRunnable implements Runnable {
        private final int mFrom;
        private final int mTo;
        /**
         * Taken when the object is created, so any wait before the first run counts towards the
         * duration.
         */
        private final long mStart = SystemClock.uptimeMillis();
        private boolean mRunning = true;

        SmoothScrollRunnable(int from, int to) {
            mFrom = from;
            mTo = to;
        }

        @Override
        public void run() {
            if (!mRunning) {
                return;
            }
            // t is the elapsed share of the duration: after 100 ms t is 0.5, the decelerating
            // curve gives 0.75, and a move from 0 to -120 stands at -90.
            float t = Math.min(1f, (SystemClock.uptimeMillis() - mStart) / (float) SCROLL_DURATION_MS);
            setHeaderScroll(mFrom + Math.round((mTo - mFrom) * mInterpolator.getInterpolation(t)));
            // Reposts itself until t reaches 1; the last frame lands on mTo.
            if (t < 1f) {
                postDelayed(this, FRAME_MS);
            }
        }

        void stop() {
            // After stop, a run that still happens does nothing, and removeCallbacks drops any
            // pending one.
            mRunning = false;
            removeCallbacks(this);
        }
    }
}
