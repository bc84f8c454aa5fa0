/*
 * Keeps the panel position as a single number, mSlideOffset, from 0 (collapsed) to 1 (expanded),
 * and panelTopFor turns it into the panel's top. Every change goes through setSlideOffset, which
 * moves the panel without a new layout and reports onPanelSlide; onLayout uses the same offset, so
 * a layout pass leaves the panel where it is. onInterceptTouchEvent watches touches and
 * onTouchEvent handles them, both through onDown and checkStartDrag, and a drag maps finger travel
 * onto the slide range. A release, a cancel or collapsePanel ends in settle, which animates to 0
 * or 1 and then lets settled report the new state once.
 */
package ralrano.core.component.slidinguppanel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import ralrano.core.R;

/**
 * A layout of two children: the main content (first child) and a panel (second child) whose top
 * strip shows at the bottom while it is collapsed. Dragging the panel up expands it over the
 * whole layout, dragging its top strip down collapses it again; on release it settles in the
 * nearer state (or the one it was flung towards). The listener hears the slide and the settled
 * states.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    /** Hears the panel's movement and the state it settles in. */
    public interface PanelSlideListener {
        /** slideOffset is 0 collapsed and 1 expanded. */
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View panel);

        void onPanelExpanded(View panel);

        void onPanelAnchored(View panel);

        void onPanelHidden(View panel);
    }

    /**
     * Length of the settling animation in milliseconds.
     */
    private static final int ANIMATION_MS = 250;
    /**
     * A release faster than 400 dp per second counts as a fling; the constructor converts it to
     * pixels per second, so 400 at density 2 gives 800 px/s.
     */
    private static final int MIN_FLING_DP = 400;

    /**
     * Height of the strip visible while collapsed, which is also the grab strip of the expanded
     * panel.
     */
    private final int mPanelHeight;
    private final int mTouchSlop;
    private final float mMinFlingVelocity;

    private boolean mSlidingEnabled = true;
    private PanelSlideListener mListener;

    /** 0 collapsed, 1 expanded. */
    private float mSlideOffset;
    /**
     * The last settled state. It starts collapsed, so a first collapse reports nothing.
     */
    private boolean mExpanded;
    private ValueAnimator mAnimator;

    private float mDownX;
    private float mDownY;
    /**
     * Finger y and offset at the moment the drag began; later offsets are measured from them.
     */
    private float mDragStartY;
    private float mDragStartOffset;
    private boolean mCanDrag;
    private boolean mIsBeingDragged;
    /**
     * Set once the gesture has moved sideways past the slop; such a gesture can no longer become a
     * drag.
     */
    private boolean mUnableToDrag;
    private VelocityTracker mVelocityTracker;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPanelHeight = context.getResources().getDimensionPixelSize(R.dimen.sliding_up_panel_height);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mMinFlingVelocity = MIN_FLING_DP * context.getResources().getDisplayMetrics().density;
    }

    /** Turns dragging the panel by hand on or off; collapsing from code still works. */
    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
        // A drag in progress is ended and settled to the nearer state.
        if (!enabled && mIsBeingDragged) {
            endDrag();
            settle(mSlideOffset > 0.5f);
        }
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        mListener = listener;
    }

    /** Slides the panel down to its collapsed state. */
    public void collapsePanel() {
        settle(false);
    }

    // ------------------------------------------------------------------ state and position

    private View getPanel() {
        // The second child is the panel; with fewer children there is nothing to slide.
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    /** How far the panel top travels between collapsed and expanded. */
    private int getSlideRange() {
        // Height 1000, no padding and a 100 px strip give a range of 900. The range is never
        // negative: a layout shorter than the strip gets 0 and the panel cannot slide.
        return Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom() - mPanelHeight);
    }

    private int panelTopFor(float slideOffset) {
        int collapsedTop = getHeight() - getPaddingBottom() - mPanelHeight;
        // With the numbers above, the top is 900 when collapsed, 450 at offset 0.5 and 0 when
        // expanded; expanded always lands on the top padding.
        return collapsedTop - (int) (slideOffset * getSlideRange());
    }

    private void settle(boolean expand) {
        // Stops a running settle first, so only one animator drives the offset.
        cancelAnimation();
        final float target = expand ? 1f : 0f;
        // Without a panel, before layout (height 0) or already at the target, the panel jumps
        // straight there and the state is reported at once.
        if (getPanel() != null && getHeight() > 0 && mSlideOffset != target) {
            mAnimator = ValueAnimator.ofFloat(mSlideOffset, target);
            mAnimator.setDuration(ANIMATION_MS);
            mAnimator.setInterpolator(new DecelerateInterpolator());
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setSlideOffset((Float) animation.getAnimatedValue());
                }
            });
            mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // cancelAnimation clears mAnimator before calling cancel(), which delivers
                    // onAnimationEnd. A cancelled animation therefore neither snaps to its target
                    // nor reports a state; only the current one does.
                    if (mAnimator == animation) {
                        mAnimator = null;
                        setSlideOffset(target);
                        settled(target == 1f);
                    }
                }
            });
            mAnimator.start();
        } else {
            setSlideOffset(target);
            settled(expand);
        }
    }

    private void settled(boolean expanded) {
        // Listeners hear expanded or collapsed only when the state actually changes.
        boolean changed = mExpanded != expanded;
        mExpanded = expanded;
        View panel = getPanel();
        if (changed && mListener != null && panel != null) {
            if (expanded) {
                mListener.onPanelExpanded(panel);
            } else {
                mListener.onPanelCollapsed(panel);
            }
        }
    }

    private void cancelAnimation() {
        if (mAnimator != null) {
            ValueAnimator a = mAnimator;
            mAnimator = null;
            a.cancel();
        }
    }

    private void setSlideOffset(float offset) {
        mSlideOffset = offset;
        View panel = getPanel();
        if (panel == null) {
            return;
        }
        int top = panelTopFor(offset);
        // Moves the panel by the difference from its current top without requesting a layout;
        // onLayout later puts it at the same top from the same offset.
        panel.offsetTopAndBottom(top - panel.getTop());
        if (mListener != null) {
            mListener.onPanelSlide(panel, offset);
        }
    }

    // ------------------------------------------------------------------ layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // With no height limit given, the layout falls back to twice the strip height.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = mPanelHeight * 2;
        }
        setMeasuredDimension(width, height);
        int innerWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int innerHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // The main content stops above the collapsed panel; the panel is as tall as the layout.
            int childHeight = i == 0 ? Math.max(0, innerHeight - mPanelHeight) : innerHeight;
            child.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Only the panel follows the offset; the main content and any later children sit at
            // the top padding.
            int top = i == 1 ? panelTopFor(mSlideOffset) : getPaddingTop();
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops an animation that would otherwise keep moving the panel and calling the listener.
        cancelAnimation();
        super.onDetachedFromWindow();
    }

    // ------------------------------------------------------------------ touch

    /** Where a drag may begin: on the collapsed panel, or on the top strip of the expanded one. */
    private boolean canDragFrom(float x, float y) {
        View panel = getPanel();
        if (!mSlidingEnabled || panel == null || panel.getVisibility() != VISIBLE) {
            return false;
        }
        if (x < panel.getLeft() || x > panel.getRight()) {
            return false;
        }
        int top = panel.getTop();
        // While collapsed, a drag may start anywhere from the panel's top down to the bottom of
        // the layout. At any offset above 0 only the top strip counts: with the top at 450 and a
        // 100 px strip, y must lie from 450 to 550.
        return y >= top && y <= (mSlideOffset > 0 ? top + mPanelHeight : getHeight());
    }

    private void onDown(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        // Each gesture starts with fresh flags, and mCanDrag decides whether it can become a drag
        // at all.
        mIsBeingDragged = false;
        mUnableToDrag = false;
        mCanDrag = canDragFrom(mDownX, mDownY);
        // There is one tracker per gesture: a tracker endDrag has not freed yet is cleared and
        // reused.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        } else {
            mVelocityTracker.clear();
        }
        mVelocityTracker.addMovement(ev);
    }

    private boolean checkStartDrag(MotionEvent ev) {
        // Once the gesture has been decided either way, that answer holds until the next down.
        if (mIsBeingDragged || mUnableToDrag || !mCanDrag) {
            return mIsBeingDragged;
        }
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        // Vertical travel past the slop that outweighs horizontal travel starts a drag. With a
        // slop of 16, dy = -20 and dx = 5 start one, while dx = 20 and dy = 5 rule it out.
        if (Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(dx)) {
            mIsBeingDragged = true;
            // A touch can catch a panel that is still settling.
            cancelAnimation();
            mDragStartY = ev.getY();
            mDragStartOffset = mSlideOffset;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        } else if (Math.abs(dx) > mTouchSlop) {
            mUnableToDrag = true;
        }
        return mIsBeingDragged;
    }

    private void endDrag() {
        mIsBeingDragged = false;
        mUnableToDrag = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                // The down always reaches the children first; the layout takes the gesture only
                // once a drag starts.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mVelocityTracker != null) {
                    mVelocityTracker.addMovement(ev);
                }
                return checkStartDrag(ev);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A drag in progress is ended by onTouchEvent's release handling, which still
                // reads the tracker.
                if (!mIsBeingDragged) {
                    endDrag();
                }
                return mIsBeingDragged;
            default:
                return mIsBeingDragged;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                // True only where a drag may start, and then this view receives the rest of the
                // gesture.
                return mCanDrag;
            case MotionEvent.ACTION_MOVE:
                if (mVelocityTracker != null) {
                    mVelocityTracker.addMovement(ev);
                }
                if (checkStartDrag(ev)) {
                    int range = getSlideRange();
                    if (range > 0) {
                        // Upward finger travel raises the offset. With a range of 900 and a start
                        // offset of 0, moving up 450 px gives 0.5; the result is clamped to 0..1.
                        float offset = mDragStartOffset + (mDragStartY - ev.getY()) / range;
                        setSlideOffset(Math.max(0f, Math.min(1f, offset)));
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    float velocity = 0;
                    if (mVelocityTracker != null) {
                        mVelocityTracker.addMovement(ev);
                        // Gives pixels per second; a negative y velocity means the finger is
                        // moving up.
                        mVelocityTracker.computeCurrentVelocity(1000);
                        velocity = mVelocityTracker.getYVelocity();
                    }
                    boolean expand;
                    // A fling decides by its direction, whatever the position: with an 800 px/s
                    // threshold, -1000 px/s expands even from offset 0.2. Slower releases settle
                    // to the nearer state.
                    if (Math.abs(velocity) > mMinFlingVelocity) {
                        expand = velocity < 0;
                    } else {
                        expand = mSlideOffset > 0.5f;
                    }
                    // endDrag recycles the tracker, so the velocity has to be read before it.
                    endDrag();
                    settle(expand);
                } else {
                    endDrag();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    endDrag();
                    // A cancel ignores velocity and settles to the nearer state.
                    settle(mSlideOffset > 0.5f);
                } else {
                    endDrag();
                }
                return true;
            default:
                return true;
        }
    }
}
