/*
 * Draws one text, set through setMarkText, in faint grey 18sp type as staggered rows tilted by
 * ANGLE degrees. Each call to setMarkText triggers a redraw. onDraw rotates the canvas about the
 * view's centre and fills a square as wide as the view's diagonal.
 */
package gikoomlp.core.pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

/**
 * A see-through layer that repeats a text (the reader's name) diagonally over the whole page
 * area. It takes no touches, so the page under it still scrolls and zooms.
 */
public class PDFWaterMark extends View {

    /**
     * Negative degrees turn the rows counter-clockwise on screen, so they rise to the right.
     */
    private static final float ANGLE = -30f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mMarkText = "";

    public PDFWaterMark(Context context) {
        super(context);
        // Alpha 0x30 out of 0xFF keeps the grey faint over the page.
        mPaint.setColor(Color.argb(0x30, 0x80, 0x80, 0x80));
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                context.getResources().getDisplayMetrics()));
        setClickable(false);
        setFocusable(false);
    }

    public void setMarkText(String text) {
        // null becomes the empty text, which onDraw skips.
        mMarkText = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn for empty text or before the view has a size.
        if (mMarkText.length() == 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float textWidth = mPaint.measureText(mMarkText);
        // Example: text 100 px wide at size 20 px gives columns 160 px apart and rows 100 px
        // apart.
        float stepX = textWidth + mPaint.getTextSize() * 3;
        float stepY = mPaint.getTextSize() * 5;
        // the rotated grid must still cover the corners, so draw over the diagonal's extent
        float diagonal = (float) Math.hypot(getWidth(), getHeight());
        canvas.save();
        canvas.rotate(ANGLE, getWidth() / 2f, getHeight() / 2f);
        // For a 300 by 400 view the diagonal is 500, so before rotation the grid spans from (-100,
        // -50) to (400, 450).
        float left = (getWidth() - diagonal) / 2f;
        float top = (getHeight() - diagonal) / 2f;
        int row = 0;
        for (float y = top; y < top + diagonal; y += stepY, row++) {
            // Odd rows start half a column further left, which staggers the text like bricks.
            float shift = (row % 2) * stepX / 2f;
            for (float x = left - shift; x < left + diagonal; x += stepX) {
                canvas.drawText(mMarkText, x, y, mPaint);
            }
        }
        canvas.restore();
    }
}
