/*
 * Draws one horizontal segment per page, end to end, with the selected paint for the current page
 * from BasePageIndicator and the unselected paint for the rest. The segment length starts from a
 * dimension resource and setLineWidth can replace it, remeasuring and redrawing. onMeasure and
 * onDraw both take the row width as count times that length, so the measured size and the drawing
 * agree.
 */
package ralrano.core.component.viewpager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import ralrano.core.R;

/**
 * A row of line segments under the news headline pager, one per page, drawn end to end and
 * centred; the segment of the current page is highlighted. The segment length is set by the
 * caller, usually so that the row spans the width.
 */
public class NewsLinePageIndicator extends BasePageIndicator {

    private final Paint mUnselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mStrokeWidth;
    /**
     * Not final because setLineWidth replaces it after construction.
     */
    private float mLineWidth;

    public NewsLinePageIndicator(Context context) {
        this(context, null);
    }

    public NewsLinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = context.getResources();
        mStrokeWidth = res.getDimension(R.dimen.line_indicator_stroke_width);
        mLineWidth = res.getDimension(R.dimen.line_indicator_line_width);
        // Both paints share one stroke width, which sets the thickness of every segment.
        mUnselectedPaint.setStrokeWidth(mStrokeWidth);
        mUnselectedPaint.setColor(res.getColor(R.color.line_indicator_unselected_color));
        mSelectedPaint.setStrokeWidth(mStrokeWidth);
        mSelectedPaint.setColor(res.getColor(R.color.line_indicator_selected_color));
    }

    /** Length in pixels of each page's segment. */
    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
        // Layout as well as drawing, since the desired width is count times this length.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: 4 pages of 30 px want 120 px plus padding.
        int desiredWidth = (int) Math.ceil(getPaddingLeft() + getPaddingRight()
                + getPageCount() * mLineWidth);
        int desiredHeight = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + mStrokeWidth);
        setMeasuredDimension(resolve(desiredWidth, widthMeasureSpec),
                resolve(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // Centres the row: content width 200 and 4 segments of 30 give a row of 120 starting 40 px
        // after the left padding.
        float startX = getPaddingLeft() + (contentWidth - count * mLineWidth) / 2;
        // The stroke spreads half its width above and half below this centre line.
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        int current = getCurrentPage();
        for (int i = 0; i < count; i++) {
            float x = startX + i * mLineWidth;
            canvas.drawLine(x, y, x + mLineWidth, y,
                    i == current ? mSelectedPaint : mUnselectedPaint);
        }
    }
}
