/*
 * Shows a page image scaled to fit and centred, and hands the tap listener to the PDFViewAttacher
 * it creates, which then receives all of this view's touches.
 */
package gikoomlp.core.pdf.viewer;

import android.content.Context;
import android.widget.ImageView;

/**
 * One page of the page viewer: the page image, fitted into the view, with tap reporting.
 */
public class PDFView extends ImageView {

    private final PDFViewAttacher mAttacher;

    public PDFView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        mAttacher = new PDFViewAttacher(this);
    }

    public void setOnViewTapListener(PDFViewAttacher.OnViewTapListener listener) {
        mAttacher.setOnViewTapListener(listener);
    }
}
