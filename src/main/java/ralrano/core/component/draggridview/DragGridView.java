/*
 * Runs a drag on top of the normal GridView touch handling. dispatchTouchEvent sees every event
 * first: it records the press and schedules mLongPressTask on the main-thread handler, then
 * cancels it if the finger moves past the touch slop or lifts. If the task fires, startDrag
 * snapshots the pressed child into mDragBitmap and sets mDragging. From then on
 * onInterceptTouchEvent takes the gesture, onTouchEvent drives moveDrag and drop, and dispatchDraw
 * paints the snapshot under the finger. mDragPosition always names the hidden gap in the adapter's
 * current order.
 */
package ralrano.core.component.draggridview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.ListAdapter;

import ralrano.core.R;

/**
 * A GridView whose items can be rearranged by hand: a long press lifts an item, which then
 * follows the finger; passing over another item moves the lifted one to that place (the adapter
 * reorders its list and leaves the new place empty until the drop). Dropping the item outside the
 * grid removes it. The adapter must implement {@link DragGridBaseAdapter}.
 * <p>
 * The last item or the last two items can be kept fixed (layout attribute {@code disableItems}):
 * they can neither be lifted nor be displaced.
 */
public class DragGridView extends GridView {

    /** Which items at the end of the grid stay fixed. */
    public enum DisableItems {
        None, Last, LastTwo
    }

    private final DisableItems mDisableItems;
    private final int mTouchSlop;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Paint mDragPaint = new Paint();

    private int mDownX;
    private int mDownY;
    private int mTouchX;
    private int mTouchY;
    /**
     * The grid position under the finger at the last down, or INVALID_POSITION when the press fell
     * between items.
     */
    private int mPressedPosition = INVALID_POSITION;
    /**
     * The lifted item's position in the adapter's current order; it changes with every reorder.
     */
    private int mDragPosition = INVALID_POSITION;
    private boolean mDragging;
    private Bitmap mDragBitmap;
    /** Where inside the lifted item the finger holds it. */
    private int mGrabOffsetX;
    private int mGrabOffsetY;

    private final Runnable mLongPressTask = new Runnable() {
        @Override
        public void run() {
            startDrag();
        }
    };

    public DragGridView(Context context) {
        this(context, null);
    }

    public DragGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisableItems disable = DisableItems.None;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DragGridView);
            // Attribute value 1 fixes the last item and 2 the last two; any other value leaves
            // every item movable.
            int value = a.getInt(R.styleable.DragGridView_disableItems, 0);
            a.recycle();
            if (value == 1) {
                disable = DisableItems.Last;
            } else if (value == 2) {
                disable = DisableItems.LastTwo;
            }
        }
        mDisableItems = disable;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // An alpha of 200 out of 255 draws the lifted item slightly see-through.
        mDragPaint.setAlpha(200);
    }

    public DisableItems getDisableItems() {
        return mDisableItems;
    }

    private DragGridBaseAdapter getDragAdapter() {
        ListAdapter adapter = getAdapter();
        // Without a drag-capable adapter no position is movable, so no drag can start.
        return adapter instanceof DragGridBaseAdapter ? (DragGridBaseAdapter) adapter : null;
    }

    /** Whether the item may be lifted or displaced. */
    private boolean isMovable(int position) {
        DragGridBaseAdapter adapter = getDragAdapter();
        if (adapter == null || position == INVALID_POSITION) {
            return false;
        }
        int count = adapter.getItemsCount();
        int fixed = mDisableItems == DisableItems.Last ? 1 : mDisableItems == DisableItems.LastTwo ? 2 : 0;
        // Items from count - fixed onward stay put: with 10 items and LastTwo, positions 0 to 7
        // move and 8 and 9 stay. Negative positions never move.
        return position >= 0 && position < count - fixed;
    }

    private void startDrag() {
        int position = mPressedPosition;
        // getChildAt counts visible children only, so the adapter position is shifted by the first
        // visible one.
        View child = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
        // Checks again once the delay is over, because the pressed position may no longer map to a
        // visible, movable child with a size.
        if (child == null || !isMovable(position) || child.getWidth() <= 0 || child.getHeight() <= 0) {
            return;
        }
        mDragBitmap = Bitmap.createBitmap(child.getWidth(), child.getHeight(), Bitmap.Config.ARGB_8888);
        child.draw(new Canvas(mDragBitmap));
        // Records where the press sits inside the cell. A press at x = 130 on a cell whose left
        // edge is 100 gives 30, so the snapshot is drawn at touch x - 30 and does not jump under
        // the finger.
        mGrabOffsetX = mDownX - child.getLeft();
        mGrabOffsetY = mDownY - child.getTop();
        mDragPosition = position;
        mDragging = true;
        if (getParent() != null) {
            // Stops enclosing scroll containers from taking the rest of the gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Ends the press the grid itself is tracking, so no click follows the drop.
        MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, mTouchX, mTouchY, 0);
        super.onTouchEvent(cancel);
        cancel.recycle();
        // Hides the real cell so that only the floating snapshot shows.
        getDragAdapter().setHideItem(mDragPosition);
        invalidate();
    }

    private void moveDrag() {
        int target = pointToPosition(mTouchX, mTouchY);
        // Over a gap, over the item's own slot or over a fixed item nothing moves, so fixed items
        // are never displaced.
        if (target != INVALID_POSITION && target != mDragPosition && isMovable(target)) {
            DragGridBaseAdapter adapter = getDragAdapter();
            // Dragging position 2 over 5 moves that item to 5 and shifts items 3 to 5 down to 2 to
            // 4; the hidden gap follows to 5.
            adapter.reorderItems(mDragPosition, target);
            adapter.setHideItem(target);
            mDragPosition = target;
        }
        // Redraws even when nothing was reordered, so the snapshot follows the finger.
        invalidate();
    }

    private void drop() {
        DragGridBaseAdapter adapter = getDragAdapter();
        // Touch coordinates are relative to this view, so a value below zero or beyond the width
        // or height means the finger has left the grid.
        boolean outside = mTouchX < 0 || mTouchY < 0 || mTouchX > getWidth() || mTouchY > getHeight();
        // Saved first because stopDrag resets mDragPosition.
        int position = mDragPosition;
        stopDrag();
        if (adapter != null) {
            // The gap is shown again before any removal.
            adapter.setHideItem(INVALID_POSITION);
            if (outside) {
                adapter.removeItem(position);
            }
        }
    }

    private void stopDrag() {
        mDragging = false;
        mDragPosition = INVALID_POSITION;
        if (mDragBitmap != null) {
            // Each drag makes its own snapshot and frees it when the drag ends.
            mDragBitmap.recycle();
            mDragBitmap = null;
        }
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = (int) ev.getX();
                mDownY = (int) ev.getY();
                mTouchX = mDownX;
                mTouchY = mDownY;
                mPressedPosition = pointToPosition(mDownX, mDownY);
                // Drops a task still pending from an earlier gesture before a new one is
                // scheduled.
                mHandler.removeCallbacks(mLongPressTask);
                if (isMovable(mPressedPosition)) {
                    // A long press on a fixed item or on empty space never schedules a drag.
                    mHandler.postDelayed(mLongPressTask, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                mTouchX = (int) ev.getX();
                mTouchY = (int) ev.getY();
                // Before the lift, moving past the slop turns the gesture into an ordinary scroll
                // and cancels the pending lift; once dragging, movement is handled in
                // onTouchEvent.
                if (!mDragging && (Math.abs(mTouchX - mDownX) > mTouchSlop
                        || Math.abs(mTouchY - mDownY) > mTouchSlop)) {
                    mHandler.removeCallbacks(mLongPressTask);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mHandler.removeCallbacks(mLongPressTask);
                break;
            default:
                break;
        }
        // Events always pass on, so the grid scrolls and clicks normally until a drag begins.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true while dragging sends the rest of the gesture to onTouchEvent instead of
        // the item views.
        return mDragging || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging) {
            return super.onTouchEvent(ev);
        }
        mTouchX = (int) ev.getX();
        mTouchY = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveDrag();
                break;
            case MotionEvent.ACTION_UP:
                drop();
                break;
            case MotionEvent.ACTION_CANCEL: {
                // An interrupted drag keeps the item where it got to.
                DragGridBaseAdapter adapter = getDragAdapter();
                // Only the gap is cleared; unlike a drop, nothing is removed even when the finger
                // is outside.
                stopDrag();
                if (adapter != null) {
                    adapter.setHideItem(INVALID_POSITION);
                }
                break;
            }
            default:
                break;
        }
        // Consumes every event of a drag so the following ones keep arriving here.
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so the lifted item floats above them.
        if (mDragging && mDragBitmap != null) {
            canvas.drawBitmap(mDragBitmap, mTouchX - mGrabOffsetX, mTouchY - mGrabOffsetY, mDragPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A pending lift must not fire on a detached view, and a drag in progress frees its
        // bitmap.
        mHandler.removeCallbacks(mLongPressTask);
        if (mDragging) {
            stopDrag();
        }
        super.onDetachedFromWindow();
    }
}
