/*
 * Holds two full-size FrameLayouts as children, mBehind for the left menu and mAbove for the
 * content, and moves them only through translationX, never through layout positions. All movement
 * goes through applyOffset. setState animates toward a state's offset (plus menu width, 0, or
 * minus menu width), a drag sets a clamped offset directly, and onLayout reapplies the state's
 * offset after a resize. onInterceptTouchEvent decides when to take a gesture from the children,
 * and onTouchEvent drags and settles it. Both use the down position, the flags and the velocity
 * tracker that onDown sets.
 */
package ralrano.core.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

/**
 * A side menu container. It holds the menu view behind and the content view above; showing the
 * menu slides the content aside by the menu width (the view width less the behind offset), and
 * the menu follows it by the behind scroll scale. The content can also be dragged open or shut by
 * hand, from the whole content or only from its edge, depending on the touch mode.
 * <p>
 * The secondary menu opens from the right by sliding the content to the left by the same width.
 */
public class SlidingMenu extends ViewGroup {

    /** Only the left menu may open. */
    public static final int LEFT = 0;
    /** Only the right (secondary) menu may open. */
    public static final int RIGHT = 1;
    /** Both menus may open. */
    public static final int LEFT_RIGHT = 2;

    /** A drag may start only near the content's edge. */
    private static final int TOUCHMODE_MARGIN = 0;
    /** A drag may start anywhere on the content. */
    public static final int TOUCHMODE_FULLSCREEN = 1;

    /** Called when the secondary menu opens. */
    public interface OnOpenListener {
        void onOpen();
    }

    /** Called when a menu closes and the content is shown again. */
    public interface OnCloseListener {
        /**
         * Fires when the state returns to content from either menu, right after the closing
         * animation starts rather than when it ends.
         */
        void onClose();
    }

    private static final int STATE_CONTENT = 0;
    private static final int STATE_MENU = 1;
    private static final int STATE_SECONDARY = 2;

    /**
     * Duration, in milliseconds, of every setState animation.
     */
    private static final int ANIMATION_MS = 250;
    private static final int MARGIN_DP = 48;
    /**
     * This is in dp per second; the constructor scales it by density so it can be compared with
     * tracker velocities in px per second.
     */
    private static final int MIN_FLING_DP = 400;

    private final FrameLayout mBehind;
    private final FrameLayout mAbove;

    private int mMode = LEFT;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    /**
     * Defaults to 0, so until it is set an open menu uncovers the full view width.
     */
    private int mBehindOffset;
    private float mBehindScrollScale = 0.33f;
    private boolean mSlidingEnabled = true;

    /**
     * This is the state being settled to, and setState changes it before any animation runs, so
     * during an animation it can differ from what mOffset shows.
     */
    private int mState = STATE_CONTENT;
    /** Current horizontal offset of the content: positive shows the left menu, negative the right. */
    private float mOffset;
    /**
     * Non-null only while a setState animation runs; onLayout and the end listener use it to tell
     * whether an animation owns mOffset.
     */
    private ValueAnimator mAnimator;

    private OnCloseListener mCloseListener;
    private OnOpenListener mSecondaryOpenListener;

    // touch handling
    private final int mTouchSlop;
    private final int mMarginPx;
    private final float mMinFlingVelocity;
    private float mDownX;
    private float mDownY;
    /**
     * The offset and x are taken when the drag starts, not at down, so the slop distance is not
     * added to the movement.
     */
    private float mDragStartOffset;
    private float mDragStartX;
    /**
     * Fixed at down by canStartDragAt; a gesture can turn into a drag only if this is true.
     */
    private boolean mCanStartDrag;
    private boolean mDownOnOpenContent;
    private boolean mIsBeingDragged;
    /**
     * Set once a gesture proves vertical or moves in a forbidden direction, which blocks dragging
     * for the rest of that gesture.
     */
    private boolean mUnableToDrag;
    /**
     * The clamp range while dragging: [0, menu width] for the left menu and [-menu width, 0] for
     * the right.
     */
    private float mDragMin;
    private float mDragMax;
    private VelocityTracker mVelocityTracker;

    public SlidingMenu(Context context) {
        super(context);
        mBehind = new FrameLayout(context);
        mAbove = new FrameLayout(context);
        addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // mAbove is added last, so it draws above mBehind and receives touches first; mBehind
        // starts invisible because the offset is 0.
        addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mBehind.setVisibility(View.INVISIBLE);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        float density = context.getResources().getDisplayMetrics().density;
        // Rounded to whole pixels; at density 2 the 48 dp edge becomes (int)(96 + 0.5) = 96 px.
        mMarginPx = (int) (MARGIN_DP * density + 0.5f);
        mMinFlingVelocity = MIN_FLING_DP * density;
    }

    /**
     * Puts the content view above the menu, replacing any earlier content. The content gets the
     * theme's window background, so the menu does not show through it while it slides.
     */
    public void setContent(View content) {
        mAbove.removeAllViews();
        mAbove.addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        // A background set earlier, by code or by a previous content view, is kept.
        if (mAbove.getBackground() == null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(
                    new int[]{android.R.attr.windowBackground});
            Drawable bg = a.getDrawable(0);
            a.recycle();
            if (bg != null) {
                mAbove.setBackground(bg);
            }
        }
    }

    /** Puts the (left) menu view behind the content, replacing any earlier menu. */
    public void setMenu(View menu) {
        mBehind.removeAllViews();
        mBehind.addView(menu, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    /**
     * Sets which menus may open: {@link #LEFT}, {@link #RIGHT} or {@link #LEFT_RIGHT}. A menu the
     * new mode no longer allows is closed at once.
     */
    public void setMode(int mode) {
        if (mode != LEFT && mode != RIGHT && mode != LEFT_RIGHT) {
            throw new IllegalArgumentException("SlidingMenu mode must be LEFT, RIGHT or LEFT_RIGHT");
        }
        mMode = mode;
        // The close is immediate, so the state never names a menu the mode cannot show; it still
        // fires the close listener.
        if ((mState == STATE_MENU && !hasLeft()) || (mState == STATE_SECONDARY && !hasRight())) {
            setState(STATE_CONTENT, false);
        }
    }

    /** How much of the content, in pixels, stays visible while a menu is open. */
    public void setBehindOffset(int offset) {
        mBehindOffset = offset;
        // This remeasures mBehind to the new menu width, and onLayout then reapplies the current
        // state's offset.
        requestLayout();
    }

    /**
     * How far the menu moves along with the content: 0 leaves it still, 1 moves it as far as the
     * content.
     */
    public void setBehindScrollScale(float scale) {
        if (scale < 0 || scale > 1) {
            throw new IllegalArgumentException("ScrollScale must be between 0 and 1");
        }
        mBehindScrollScale = scale;
        // Reapplied at once so that an open menu jumps to its new position.
        applyOffset(mOffset);
    }

    /** 0: a drag may start only at the content's edge; 1: anywhere on the content. */
    public void setTouchModeAbove(int mode) {
        // Not validated; a value other than 0 or 1 makes canStartDragAt refuse every drag from the
        // closed state.
        mTouchModeAbove = mode;
    }

    /** Turns the dragging by hand on or off. Showing or hiding from code still works. */
    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
        // A drag in progress is ended and settled to the nearer state, so the content is not left
        // halfway.
        if (!enabled && mIsBeingDragged) {
            endDrag();
            setState(nearestState(), true);
        }
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mCloseListener = listener;
    }

    public void setSecondaryOnOpenListner(OnOpenListener listener) {
        mSecondaryOpenListener = listener;
    }

    /** Opens the left menu (if the mode has one). */
    public void showMenu() {
        if (hasLeft()) {
            setState(STATE_MENU, true);
        }
    }

    /** Opens the right menu (if the mode has one). */
    public void showSecondaryMenu() {
        if (hasRight()) {
            setState(STATE_SECONDARY, true);
        }
    }

    /** Closes whichever menu is open. */
    public void showContent() {
        setState(STATE_CONTENT, true);
    }

    /** Closes an open menu, or opens the left menu when none is open. */
    public void toggle() {
        // In RIGHT mode showMenu does nothing, so toggle can only close there.
        if (mState != STATE_CONTENT) {
            showContent();
        } else {
            showMenu();
        }
    }

    public boolean isMenuShowing() {
        return mState == STATE_MENU;
    }

    public boolean isSecondaryMenuShowing() {
        return mState == STATE_SECONDARY;
    }

    // ------------------------------------------------------------------ state and position

    private boolean hasLeft() {
        return mMode == LEFT || mMode == LEFT_RIGHT;
    }

    private boolean hasRight() {
        return mMode == RIGHT || mMode == LEFT_RIGHT;
    }

    private int getMenuWidth() {
        // The value is 0 before the first layout, and also when the offset exceeds the width;
        // every target offset is then 0.
        return Math.max(0, getWidth() - mBehindOffset);
    }

    private float targetOffset(int state) {
        switch (state) {
            case STATE_MENU:
                return getMenuWidth();
            case STATE_SECONDARY:
                return -getMenuWidth();
            default:
                return 0;
        }
    }

    /**
     * Listeners fire only when the state actually changes, and right after the animation starts.
     * Without a width (before layout), or when the offset is already at the target, the offset
     * jumps instead of animating.
     */
    private void setState(int state, boolean animate) {
        int old = mState;
        mState = state;
        float target = targetOffset(state);
        // The new animation starts from the current mOffset, so reversing halfway continues
        // smoothly from where the content is.
        cancelAnimation();
        if (animate && getWidth() > 0 && mOffset != target) {
            mAnimator = ValueAnimator.ofFloat(mOffset, target);
            mAnimator.setDuration(ANIMATION_MS);
            mAnimator.setInterpolator(new DecelerateInterpolator());
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    applyOffset((Float) animation.getAnimatedValue());
                }
            });
            mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // cancel() also delivers onAnimationEnd; because cancelAnimation clears
                    // mAnimator first, a replaced animator fails this check and does not snap the
                    // offset.
                    if (mAnimator == animation) {
                        mAnimator = null;
                        // The offset snaps to the current state's exact target, which also covers
                        // a width change during the animation.
                        applyOffset(targetOffset(mState));
                    }
                }
            });
            mAnimator.start();
        } else {
            applyOffset(target);
        }
        // Opening the left menu notifies no one; only closing from either side, or opening the
        // secondary menu, calls a listener.
        if (old != state) {
            if (state == STATE_CONTENT) {
                if (mCloseListener != null) {
                    mCloseListener.onClose();
                }
            } else if (state == STATE_SECONDARY) {
                if (mSecondaryOpenListener != null) {
                    mSecondaryOpenListener.onOpen();
                }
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

    private void applyOffset(float offset) {
        mOffset = offset;
        mAbove.setTranslationX(offset);
        int menuWidth = getMenuWidth();
        if (offset > 0) {
            mBehind.setVisibility(View.VISIBLE);
            // Example: width 1000 and behind offset 200 give a menu width of 800; at scale 0.33
            // the menu sits at -264 for offset 0, -132 for 400 and 0 for 800, so it catches up as
            // the content reaches the menu width.
            mBehind.setTranslationX((offset - menuWidth) * mBehindScrollScale);
        } else {
            // The right menu has no view of its own: only the content moves.
            mBehind.setVisibility(View.INVISIBLE);
            // Parked at the closed-left position, so the next left opening starts from the same
            // place.
            mBehind.setTranslationX(-menuWidth * mBehindScrollScale);
        }
    }

    private int nearestState() {
        // Integer half; with a menu width of 800, an offset of 401 settles to the menu and 400 to
        // the content. A side the mode does not allow always settles to the content.
        int half = getMenuWidth() / 2;
        if (mOffset > half && hasLeft()) {
            return STATE_MENU;
        }
        if (mOffset < -half && hasRight()) {
            return STATE_SECONDARY;
        }
        return STATE_CONTENT;
    }

    // ------------------------------------------------------------------ layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize with 0 takes the spec size for EXACTLY and AT_MOST, and 0 for
        // UNSPECIFIED.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int menuWidth = Math.max(0, width - mBehindOffset);
        // The menu is measured only to the menu width, so its views lay out within the part the
        // content uncovers; the content always gets the full width.
        mBehind.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        mAbove.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        // Both children sit at x = 0; their visible positions come only from translationX.
        mBehind.layout(0, 0, mBehind.getMeasuredWidth(), height);
        mAbove.layout(0, 0, width, height);
        // Skipped while an animation or a drag owns the offset; otherwise it re-syncs the offset
        // to the state, which a resize requires because the menu width changes.
        if (mAnimator == null && !mIsBeingDragged) {
            applyOffset(targetOffset(mState));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the animator so that its update listener does not keep moving views after detach.
        cancelAnimation();
        super.onDetachedFromWindow();
    }

    // ------------------------------------------------------------------ touch

    /** Whether a point lies on the part of the content that is still visible beside an open menu. */
    private boolean isOnOpenContent(float x) {
        // With the left menu open, the content's left edge is at mOffset.
        if (mState == STATE_MENU) {
            return x >= mOffset;
        }
        if (mState == STATE_SECONDARY) {
            // With the right menu open, mOffset is negative and the content's right edge is at
            // width + mOffset.
            return x <= getWidth() + mOffset;
        }
        return false;
    }

    private boolean canStartDragAt(float x) {
        if (!mSlidingEnabled) {
            return false;
        }
        // From an open state only the visible content strip can start a drag, whatever the touch
        // mode.
        if (mState != STATE_CONTENT) {
            return isOnOpenContent(x);
        }
        if (mTouchModeAbove == TOUCHMODE_FULLSCREEN) {
            return true;
        }
        if (mTouchModeAbove == TOUCHMODE_MARGIN) {
            // Example with a 96 px margin on a 1080 px view: a drag starting at x ≤ 96 may open
            // the left menu and one at x ≥ 984 the right, each only if the mode allows that side.
            return (hasLeft() && x <= mMarginPx) || (hasRight() && x >= getWidth() - mMarginPx);
        }
        return false;
    }

    /** Whether a horizontal move by dx may begin a drag from the current state. */
    private boolean directionAllowed(float dx) {
        // An open menu may only be dragged shut; from the content, moving right opens the left
        // menu and moving left opens the right.
        switch (mState) {
            case STATE_MENU:
                return dx < 0;
            case STATE_SECONDARY:
                return dx > 0;
            default:
                return dx > 0 ? hasLeft() : hasRight();
        }
    }

    private void onDown(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mIsBeingDragged = false;
        mUnableToDrag = false;
        mDownOnOpenContent = isOnOpenContent(mDownX);
        mCanStartDrag = canStartDragAt(mDownX);
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        } else {
            // One tracker is reused across gestures, cleared here and recycled only in endDrag.
            mVelocityTracker.clear();
        }
        mVelocityTracker.addMovement(ev);
    }

    /** Starts a drag when the move is a clear horizontal one in an allowed direction. */
    private boolean checkStartDrag(MotionEvent ev) {
        // Once a drag has started or been refused, the answer holds for the rest of the gesture.
        if (mIsBeingDragged || mUnableToDrag || !mCanStartDrag) {
            return mIsBeingDragged;
        }
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        // Example with slop 16: dx 20 and dy 10 start a drag, while dx 20 and dy 25 mark the
        // gesture vertical instead.
        if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
            if (!directionAllowed(dx)) {
                mUnableToDrag = true;
                return false;
            }
            mIsBeingDragged = true;
            // A running animation is taken over, so mDragStartOffset holds wherever it had
            // reached.
            cancelAnimation();
            mDragStartX = ev.getX();
            mDragStartOffset = mOffset;
            int menuWidth = getMenuWidth();
            // Any drag of the open left menu, or a rightward move from the closed state, uses the
            // left range; everything else uses the right range.
            if (mState == STATE_MENU || (mState == STATE_CONTENT && dx > 0)) {
                mDragMin = 0;
                mDragMax = menuWidth;
            } else {
                mDragMin = -menuWidth;
                mDragMax = 0;
            }
            if (getParent() != null) {
                // Keeps ancestors such as scrolling containers from taking the gesture back once
                // the drag has begun.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        } else if (Math.abs(dy) > mTouchSlop) {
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
                // While a menu is open, touches on the visible strip of content belong to the menu:
                // a tap closes it and a drag slides it shut.
                return mDownOnOpenContent;
            case MotionEvent.ACTION_MOVE:
                if (mVelocityTracker != null) {
                    mVelocityTracker.addMovement(ev);
                }
                // Returning true takes over the gesture: the children get ACTION_CANCEL and later
                // events go to onTouchEvent.
                return checkStartDrag(ev);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A running drag keeps its tracker for the release handling in onTouchEvent.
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
                // DOWN arrives here only when no child consumed it; claiming it when a drag may
                // start ensures the later moves are delivered.
                return mDownOnOpenContent || mCanStartDrag;
            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker != null) {
                    mVelocityTracker.addMovement(ev);
                }
                if (checkStartDrag(ev)) {
                    // Example: a drag that began at offset 800, with the finger 300 px left of its
                    // start point, gives 500, clamped to the drag range.
                    float offset = mDragStartOffset + ev.getX() - mDragStartX;
                    applyOffset(Math.max(mDragMin, Math.min(mDragMax, offset)));
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (mIsBeingDragged) {
                    if (mVelocityTracker != null) {
                        mVelocityTracker.addMovement(ev);
                        // A unit of 1000 gives pixels per second, matching mMinFlingVelocity.
                        mVelocityTracker.computeCurrentVelocity(1000);
                    }
                    float velocity = mVelocityTracker != null ? mVelocityTracker.getXVelocity() : 0;
                    int target;
                    if (Math.abs(velocity) > mMinFlingVelocity) {
                        // The drag range tells which side is in play: in the left range a fling
                        // right opens and a fling left closes, and in the right range a fling left
                        // opens the secondary menu.
                        if (mDragMax > 0) {
                            target = velocity > 0 ? STATE_MENU : STATE_CONTENT;
                        } else {
                            target = velocity < 0 ? STATE_SECONDARY : STATE_CONTENT;
                        }
                    } else {
                        // A slow release settles to whichever state is nearer.
                        target = nearestState();
                    }
                    endDrag();
                    setState(target, true);
                } else {
                    // A release without a drag on the visible content strip counts as a tap and
                    // closes the open menu.
                    boolean tapOnContent = mDownOnOpenContent;
                    endDrag();
                    if (tapOnContent) {
                        showContent();
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    endDrag();
                    // A cancelled drag still settles, so the content is not left midway.
                    setState(nearestState(), true);
                } else {
                    endDrag();
                }
                return true;
            default:
                return true;
        }
    }
}
