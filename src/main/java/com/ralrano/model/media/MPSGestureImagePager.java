/*
 * Shows one picture full screen. The ImageView first places the picture with its own scale type,
 * and on the first touch it switches to a matrix copied from that placement. The single Matrix
 * field is shared by two listeners: the scale listener zooms around the fingers' focus point, and
 * the touch listener drags with one finger. Each writes the matrix back to the view after every
 * change. The scale captured at take-over is the lowest zoom allowed, and MAX_SCALE times that
 * scale is the highest.
 */
package com.ralrano.model.media;

import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.utils.MPSImageLoader;

/**
 * Shows one picture full screen; two fingers zoom it (1x to 5x of its fitted size) and one finger
 * moves it. "image_path" is the picture, "image_type" 1 a network URL, anything else a local
 * file path.
 */
public class MPSGestureImagePager extends BaseActivity implements View.OnClickListener {

    /**
     * The highest zoom, as a multiple of the scale captured at take-over.
     */
    private static final float MAX_SCALE = 5f;

    private ImageView mImageView;
    private ImageView mBackBtn;
    private ScaleGestureDetector mScaleDetector;

    private final Matrix mMatrix = new Matrix();
    /**
     * Negative means the matrix has not been taken over yet. takeOverMatrix sets this once to a
     * positive value, and after that it never changes.
     */
    private float mBaseScale = -1f;
    /**
     * The last finger position. Each drag step moves the picture by the difference from this
     * point.
     */
    private float mLastX;
    private float mLastY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_gesture_image_pager);

        mImageView = (ImageView) findViewById(R.id.gesture_image);
        mBackBtn = (ImageView) findViewById(R.id.gesture_image_back);
        mBackBtn.setOnClickListener(this);

        String imagePath = getIntent().getStringExtra("image_path");
        // The type defaults to 1, so a path given without a type is loaded as a network URL.
        int imageType = getIntent().getIntExtra("image_type", 1);
        if (imagePath != null) {
            if (imageType == 1) {
                MPSImageLoader.showHttpImage(imagePath, mImageView);
            } else {
                mImageView.setImageBitmap(BitmapFactory.decodeFile(imagePath));
            }
        }

        mScaleDetector = new ScaleGestureDetector(this,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float[] values = new float[9];
                        mMatrix.getValues(values);
                        // The x scale is read as the current zoom. The code applies only uniform
                        // scaling and translation, so it equals the y scale.
                        float current = values[Matrix.MSCALE_X];
                        float factor = detector.getScaleFactor();
                        float target = current * factor;
                        // The factor is chosen so the zoom lands exactly on the bound. For
                        // example, with base 0.5 the top is 2.5; at current 2.4 with factor 1.1,
                        // the target 2.64 is too high, so the factor becomes 2.5/2.4 ≈ 1.042.
                        if (target < mBaseScale) {
                            factor = mBaseScale / current;
                        } else if (target > mBaseScale * MAX_SCALE) {
                            factor = mBaseScale * MAX_SCALE / current;
                        }
                        mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                        mImageView.setImageMatrix(mMatrix);
                        return true;
                    }
                });

        mImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Without a drawable the touch is not consumed and no take-over happens, so the
                // base scale is captured only once a picture is shown.
                if (mImageView.getDrawable() == null) {
                    return false;
                }
                // Take-over must come before any scale or drag. Otherwise mMatrix would still be
                // the identity and the base scale -1.
                takeOverMatrix();
                // Every event goes to the detector first, so isInProgress below already reflects
                // this event.
                mScaleDetector.onTouchEvent(event);
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        mLastX = event.getX();
                        mLastY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Only a one-finger move outside a pinch drags the picture. The last point
                        // is updated in every case, so the first drag after a pinch does not jump.
                        if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
                            mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                            mImageView.setImageMatrix(mMatrix);
                        }
                        mLastX = event.getX();
                        mLastY = event.getY();
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        // Continue moving from the finger that stays down.
                        int keep = event.getActionIndex() == 0 ? 1 : 0;
                        mLastX = event.getX(keep);
                        mLastY = event.getY(keep);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    /**
     * On the first touch the view leaves fitCenter for a matrix that starts where fitCenter put
     * the picture, so zooming starts from the fitted size.
     */
    private void takeOverMatrix() {
        if (mBaseScale > 0) {
            return;
        }
        mMatrix.set(mImageView.getImageMatrix());
        float[] values = new float[9];
        mMatrix.getValues(values);
        // A non-positive x scale falls back to 1. This keeps both zoom bounds positive and keeps
        // the take-over check above true from now on.
        mBaseScale = values[Matrix.MSCALE_X] > 0 ? values[Matrix.MSCALE_X] : 1f;
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        // Setting the copied matrix after the switch to MATRIX leaves the picture exactly where
        // the earlier scale type had put it.
        mImageView.setImageMatrix(mMatrix);
    }

    @Override
    public void onClick(View v) {
        if (v == mBackBtn) {
            finish();
        }
    }
}
