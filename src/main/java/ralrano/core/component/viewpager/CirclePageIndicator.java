/*
 * Draws one circle per page in a centred row, using the fill paint for the current page from
 * BasePageIndicator and the page paint for the rest. The radius comes from a dimension resource
 * and the spacing is derived from it, so onMeasure and onDraw work out the same row width from the
 * same two values.
 */
package ralrano.core.component.viewpager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import ralrano.core.R;

/**
 * A row of small circles under a ViewPager, one per page; the circle of the current page is
 * filled.
 */
public class CirclePageIndicator extends BasePageIndicator {

    private final Paint mPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    /** Distance between the centres of two neighbouring circles. */
    private final float mSpacing;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = context.getResources();
        mRadius = res.getDimension(R.dimen.circle_indicator_radius);
        // A centre spacing of four radii leaves a gap of two radii, one circle's width, between
        // neighbours.
        mSpacing = mRadius * 4;
        mPagePaint.setStyle(Paint.Style.FILL);
        mPagePaint.setColor(res.getColor(R.color.circle_indicator_page_color));
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(res.getColor(R.color.circle_indicator_fill_color));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // Row width is (count - 1) spacings plus one diameter: 5 pages of radius 3 give 4 * 12 + 6
        // = 54 px plus padding; with no pages only the padding is wanted.
        int desiredWidth = (int) Math.ceil(getPaddingLeft() + getPaddingRight()
                + (count > 0 ? (count - 1) * mSpacing + 2 * mRadius : 0));
        int desiredHeight = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);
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
        float rowWidth = (count - 1) * mSpacing + 2 * mRadius;
        // Centres the row between the paddings and starts at the first circle's centre; if the
        // view is narrower than the row, the difference is negative and the row overflows evenly
        // on both sides.
        float firstX = getPaddingLeft() + (contentWidth - rowWidth) / 2 + mRadius;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        int current = getCurrentPage();
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(firstX + i * mSpacing, cy, mRadius,
                    i == current ? mFillPaint : mPagePaint);
        }
    }
}
