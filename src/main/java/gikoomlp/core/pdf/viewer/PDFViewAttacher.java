/*
 * Feeds every touch on the given image view into a GestureDetector, whose confirmed single tap
 * calls the listener set through setOnViewTapListener. The constructor installs this object as the
 * view's touch listener, so creating it is all the wiring needed. A listener may be set or changed
 * later, because it is read at tap time.
 */
package gikoomlp.core.pdf.viewer;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Watches the touches on a page view and reports single taps (a tap not followed by a second
 * one) to an {@link OnViewTapListener}.
 */
public class PDFViewAttacher implements View.OnTouchListener {

    /** Told about a confirmed single tap on the page view. */
    public interface OnViewTapListener {
        /**
         * @param view the page view
         * @param x    the tap's x in the view's coordinates
         * @param y    the tap's y in the view's coordinates
         */
        void onViewTap(View view, float x, float y);
    }

    private final ImageView mImageView;
    private final GestureDetector mGestureDetector;
    private OnViewTapListener mViewTapListener;

    public PDFViewAttacher(ImageView imageView) {
        mImageView = imageView;
        mGestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down makes onTouch consume the down event, so the view
                // receives the rest of the gesture and the detector can confirm taps.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mViewTapListener != null) {
                    mViewTapListener.onViewTap(mImageView, e.getX(), e.getY());
                    return true;
                }
                // With no listener the tap is left unconsumed.
                return false;
            }
        });
        // Replaces any touch listener that was set on the view before.
        imageView.setOnTouchListener(this);
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        mViewTapListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector's result decides whether the touch counts as consumed.
        return mGestureDetector.onTouchEvent(event);
    }
}
