/*
 * Rotates the canvas around the view's centre, lets the normal text drawing run, then restores the
 * canvas.
 */
package ralrano.core.component;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView drawn turned on the diagonal, for the name watermark laid over content pages.
 */
public class RotateTextView extends TextView {

    private static final float DEGREES = -45f;

    public RotateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        // A negative angle turns counterclockwise, so the text rises from lower left to upper
        // right and stays centred on the view.
        canvas.rotate(DEGREES, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
