/*
 * A custom Android view: touch events go to a GestureDetector. A drag moves the content directly
 * through scrollContent, while a fling or tap starts the Scroller, whose per-frame movement
 * computeScroll feeds into the same scrollContent. The position is the pair mCurrentItem plus
 * mScrollOffset; scrollContent keeps the offset under one item height by stepping the current
 * item. settle runs when a gesture ends or the Scroller stops and animates the offset back to zero
 * or to a neighbouring item. Every Scroller start must reset mLastScrollerY to 0, because movement
 * is taken as differences from the Scroller's start at 0.
 */
package com.ralrano.views.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

/**
 * A vertical picker wheel. It shows a few items of a NumericWheelAdapter around the current one,
 * which sits in a band across the middle; the label is drawn right of that band and the left
 * label left of it. The wheel is dragged or flung and always settles on a whole item. A cyclic
 * wheel wraps from its last item to its first.
 */
public class WheelView extends View {

    private static final int DEFAULT_VISIBLE_ITEMS = 5;
    private static final int SETTLE_DURATION = 200;
    private static final int ITEM_TEXT_COLOR = 0xFF999999;
    private static final int CURRENT_TEXT_COLOR = 0xFF313131;
    private static final int BAND_COLOR = 0x1A2A7FD4;

    private NumericWheelAdapter mAdapter;
    private int mCurrentItem = 0;
    private int mVisibleItems = DEFAULT_VISIBLE_ITEMS;
    private boolean mCyclic = false;
    private String mLabel;
    private String mLeftLabel;

    private final Paint mItemPaint;
    private final Paint mCurrentPaint;
    private final Paint mBandPaint;
    /**
     * Row pitch and band height, twice the text size.
     */
    private final int mItemHeight;
    /**
     * Space between the item column and each label, half the text size.
     */
    private final int mLabelGap;

    /** Pixel offset of the content from the current item, positive when dragged down. */
    private int mScrollOffset = 0;
    /**
     * Scroller Y seen at the previous frame; the difference to the current Y is the pixel step to
     * apply.
     */
    private int mLastScrollerY;
    private final Scroller mScroller;
    private final GestureDetector mGestureDetector;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                context.getResources().getDisplayMetrics());
        mItemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mItemPaint.setTextSize(textSize);
        mItemPaint.setColor(ITEM_TEXT_COLOR);
        mItemPaint.setTextAlign(Paint.Align.CENTER);
        mCurrentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCurrentPaint.setTextSize(textSize);
        mCurrentPaint.setColor(CURRENT_TEXT_COLOR);
        mCurrentPaint.setTextAlign(Paint.Align.CENTER);
        mBandPaint = new Paint();
        mBandPaint.setColor(BAND_COLOR);
        // For 18sp at a density of 2 the text size is 36 px, so rows are 72 px and the label gap
        // 18 px.
        mItemHeight = (int) (textSize * 2);
        mLabelGap = (int) (textSize / 2);
        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, new WheelGestureListener());
    }

    public void setAdapter(NumericWheelAdapter adapter) {
        mAdapter = adapter;
        // The old offset belongs to the old items, so it is dropped, and the current item is
        // clamped to the new last item, or 0 when the adapter is empty.
        mScrollOffset = 0;
        int count = getItemsCount();
        if (mCurrentItem >= count) {
            mCurrentItem = Math.max(0, count - 1);
        }
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        mCyclic = cyclic;
        invalidate();
    }

    public void setVisibleItems(int count) {
        // Values below 1 become 1, so the measured height is never zero rows.
        mVisibleItems = Math.max(1, count);
        requestLayout();
        invalidate();
    }

    /** Text drawn right of the current item, e.g. a unit. */
    public void setLabel(String label) {
        mLabel = label;
        requestLayout();
        invalidate();
    }

    /** Text drawn left of the current item. */
    public void setLeftLabel(String label) {
        mLeftLabel = label;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!mCyclic) {
                return;
            }
            // Java's % keeps the sign of the dividend, hence adding count before the second %;
            // with 12 items, -1 becomes 11 and 13 becomes 1.
            index = ((index % count) + count) % count;
        }
        // Stops a running fling or settle so it cannot move the wheel off the item just set.
        mScroller.forceFinished(true);
        mScrollOffset = 0;
        mCurrentItem = index;
        invalidate();
    }

    private int getItemsCount() {
        return mAdapter != null ? mAdapter.getItemsCount() : 0;
    }

    /** The text of item index, wrapped on a cyclic wheel; null where there is no item. */
    private String getItemText(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return null;
        }
        if (index < 0 || index >= count) {
            if (!mCyclic) {
                return null;
            }
            index = ((index % count) + count) % count;
        }
        return mAdapter.getItem(index);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Item column width is the width of "0" times the widest item length, at least two
        // characters; each label adds the gap plus its own width.
        float itemWidth = mCurrentPaint.measureText("0") * Math.max(2,
                mAdapter != null ? mAdapter.getMaximumLength() : 2);
        float width = itemWidth + getPaddingLeft() + getPaddingRight();
        if (mLabel != null) {
            width += mLabelGap + mCurrentPaint.measureText(mLabel);
        }
        if (mLeftLabel != null) {
            width += mLabelGap + mCurrentPaint.measureText(mLeftLabel);
        }
        // For five visible rows of 72 px this is 360 px plus padding.
        int height = mItemHeight * mVisibleItems + getPaddingTop() + getPaddingBottom();
        // resolveSize lets an exact or at-most size from the parent override the wanted size.
        setMeasuredDimension(resolveSize((int) Math.ceil(width), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int centerY = getHeight() / 2;
        int centerX = getWidth() / 2;
        // The band is one item tall and centred, where the current item rests at zero offset.
        canvas.drawRect(0, centerY - mItemHeight / 2, getWidth(), centerY + mItemHeight / 2, mBandPaint);

        Paint.FontMetrics fm = mCurrentPaint.getFontMetrics();
        // ascent is negative and descent positive, so this moves the baseline down to centre the
        // glyphs on y; with ascent -34 and descent 9 the shift is 12.5 px.
        float baselineShift = -(fm.ascent + fm.descent) / 2;
        // One extra row on each side is drawn so rows sliding in while the offset is non-zero are
        // already painted; five visible rows give i from -3 to 3, seven rows.
        int half = mVisibleItems / 2 + 1;
        for (int i = -half; i <= half; i++) {
            String text = getItemText(mCurrentItem + i);
            if (text == null) {
                continue;
            }
            // Row i sits i rows from the centre, shifted along with the drag offset.
            float y = centerY + i * mItemHeight + mScrollOffset + baselineShift;
            // The current-item paint is used only while the wheel rests exactly on an item.
            canvas.drawText(text, centerX, y, i == 0 && mScrollOffset == 0 ? mCurrentPaint : mItemPaint);
        }

        // Same width as computed in onMeasure, so the labels sit just outside the item column.
        float itemHalfWidth = mCurrentPaint.measureText("0")
                * Math.max(2, mAdapter != null ? mAdapter.getMaximumLength() : 2) / 2;
        if (mLabel != null) {
            // The paint is shared with the item texts, so its alignment is switched only for the
            // label and set back to CENTER afterwards.
            mCurrentPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(mLabel, centerX + itemHalfWidth + mLabelGap, centerY + baselineShift, mCurrentPaint);
            mCurrentPaint.setTextAlign(Paint.Align.CENTER);
        }
        if (mLeftLabel != null) {
            mCurrentPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mLeftLabel, centerX - itemHalfWidth - mLabelGap, centerY + baselineShift, mCurrentPaint);
            mCurrentPaint.setTextAlign(Paint.Align.CENTER);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An empty wheel consumes touches but never moves.
        if (getItemsCount() == 0) {
            return true;
        }
        if (getParent() != null) {
            // Keeps a scrolling parent from taking over the vertical drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        mGestureDetector.onTouchEvent(event);
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        // Settles only if no fling is running; a fling begun by this up event is settled by
        // computeScroll when it ends.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && mScroller.isFinished()) {
            settle();
        }
        return true;
    }

    /** Moves the content by dy pixels, stepping the current item for each whole item passed. */
    private void scrollContent(int dy) {
        mScrollOffset += dy;
        int count = getItemsCount();
        // Integer division truncates toward zero, so the remaining offset keeps its sign and stays
        // under one item. With 72 px rows, current item 5 and offset 150: steps 2, new current 3,
        // offset 6.
        int steps = mScrollOffset / mItemHeight;
        if (steps != 0) {
            int target = mCurrentItem - steps;
            if (mCyclic) {
                target = ((target % count) + count) % count;
                mCurrentItem = target;
                mScrollOffset -= steps * mItemHeight;
            } else {
                int clamped = Math.max(0, Math.min(count - 1, target));
                // Only the steps actually taken are removed from the offset. Current 1 and offset
                // 150 give target -1, clamped to 0, so offset 150 - 72 = 78, which the limit below
                // cuts to 36.
                mScrollOffset -= (mCurrentItem - clamped) * mItemHeight;
                mCurrentItem = clamped;
            }
        }
        if (!mCyclic) {
            // Past the first or last item the content may only be pulled by less than one item.
            if (mCurrentItem == 0 && mScrollOffset > 0) {
                mScrollOffset = Math.min(mScrollOffset, mItemHeight / 2);
            }
            if (mCurrentItem == count - 1 && mScrollOffset < 0) {
                mScrollOffset = Math.max(mScrollOffset, -mItemHeight / 2);
            }
        }
        invalidate();
    }

    /** Snaps the content to the nearest whole item. */
    private void settle() {
        int offset = mScrollOffset;
        if (offset == 0) {
            return;
        }
        int target = 0;
        // Past half an item the target is one whole item in that direction, which scrollContent
        // turns into a step; otherwise back to 0. At the ends of a non-cyclic wheel it always
        // returns to 0. With 72 px rows an offset of 40 scrolls 32 more, stepping to the previous
        // item with offset 0.
        if (offset > mItemHeight / 2 && (mCyclic || mCurrentItem > 0)) {
            target = mItemHeight;
        } else if (offset < -mItemHeight / 2 && (mCyclic || mCurrentItem < getItemsCount() - 1)) {
            target = -mItemHeight;
        }
        // The settle scroll starts at 0, so differences must start from 0.
        mLastScrollerY = 0;
        mScroller.startScroll(0, 0, 0, target - offset, SETTLE_DURATION);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            int y = mScroller.getCurrY();
            // Applies only the movement since the last frame, so scrollContent sees relative
            // steps.
            int delta = y - mLastScrollerY;
            mLastScrollerY = y;
            if (delta != 0) {
                scrollContent(delta);
            }
            if (mScroller.isFinished()) {
                // When a fling stops between items, settle snaps it; when a settle stops, the
                // offset is 0 and settle returns without starting anything, ending the loop.
                settle();
            } else {
                postInvalidate();
            }
        }
    }

    private class WheelGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Stops any fling or settle so a touch catches the wheel where it is.
            mScroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceY is the previous Y minus the current Y, so it is negated to match an offset
            // that grows when dragged down.
            scrollContent((int) -distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            mLastScrollerY = 0;
            // A fling can travel at most the height of all items in either direction.
            int limit = mItemHeight * getItemsCount();
            mScroller.fling(0, 0, 0, (int) velocityY, 0, 0, -limit, limit);
            invalidate();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap above or below the band moves that many items towards the tap.
            int steps = (int) Math.round((e.getY() - getHeight() / 2.0) / mItemHeight);
            if (steps != 0) {
                mLastScrollerY = 0;
                mScroller.startScroll(0, 0, 0, -steps * mItemHeight, SETTLE_DURATION);
                invalidate();
            }
            return true;
        }
    }
}
