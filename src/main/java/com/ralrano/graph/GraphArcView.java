/*
 * Draws a round gauge: a grey background arc, the current value as centred text, and a
 * gradient-coloured arc whose sweep is proportional to the value over the maximum. The setters
 * store values under the object lock, and the value and text setters request a redraw with
 * postInvalidate. onDraw paints the shape, then the text, then the progress arc, so the progress
 * arc is drawn over the text. The size setters and setTeiMaxValue do not redraw, so their changes
 * show only on the next onDraw.
 */
package com.ralrano.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.ralrano.utils.GeneralTools;

public class GraphArcView extends View{
	private Paint mPaint;
	private Paint mProgressPaint;
	
	/**
	 * Angles are in degrees, measured clockwise from 3 o'clock: a start of 135 plus a sweep of 270
	 * ends at 45, leaving a 90-degree gap at the bottom.
	 */
	private int mStrokeWidth = 10;
	private float mStartAngle = 135;
	private float mSweepAngle = 270;
	
	private float mTeiValue = 0;
	private int mTeiMaxValue = 100;
	private String mRankValue;
	private int	mRankTextSize = 40;
	private Bitmap mRankBitmap = null;
	private String mUpValue;
	private int mUpTextSize = 36;
	
	private Context mContext = null;
	
	private SweepGradient mSweepGradient = null;
	
	/**
	 * Passed to SweepGradient with null positions, so the seven colours are spread evenly around
	 * the full circle.
	 */
	private int [] mSweepColors = new int[] {Color.RED, Color.RED, Color.GREEN, Color.GREEN, Color.BLUE, Color.BLUE, Color.BLUE};
	
	public GraphArcView(Context context) {
		this(context, null);
		
	}

	public GraphArcView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		
	}
	
	public GraphArcView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		mContext = context;
		mPaint = new Paint();
		mProgressPaint = new Paint();
	}
	
	public synchronized void setRankTextSize(int size) {
		mRankTextSize = size;
	}
	
	public synchronized void setRankText(String text){
		mRankValue = text;
		postInvalidate();
	}
	
	public synchronized void setUpTextSize(int size) {
		mUpTextSize = size;
	}
	
	public synchronized void setUpText(String text){
		mUpValue = text;
		postInvalidate();
	}
	
	public synchronized float getTeiValue() {
		return mTeiValue;
	}
	
	/**
	 * set current tei value
	 * @param value the tei vlaue
	 */
	public synchronized void setTeiValue(float value) {
		if(value < 0) {
			throw new IllegalArgumentException("tei value can not less than 0");
		}
		// Values above the maximum are clamped, not rejected: with a max of 100, a value of 130 is
		// stored as 100.
		if(value > mTeiMaxValue) {
			value = mTeiMaxValue;
		}
		if(value <= mTeiMaxValue) {
			mTeiValue = value;
			postInvalidate();
		}
	}
	
	public synchronized int getTeiMaxValue() {
		return mTeiMaxValue;
	}
	
	/**
	 * Zero is accepted here, but drawArcProgress divides by this value.
	 */
	public synchronized void setTeiMaxValue(int max) {
		if(max < 0) {
			throw new IllegalArgumentException("tei max value can not less than 0");
		}
		mTeiMaxValue = max;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawArcShape(canvas);
		drawArcText(canvas);
		drawArcProgress(canvas);
	}

	private void drawArcShape(Canvas canvas) {
		mPaint.setColor(Color.parseColor("#dddddd"));
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mStrokeWidth);
		mPaint.setAntiAlias(true); 
		// Inset by half the stroke (10 / 2 = 5) so the stroke stays inside the view; the right
		// edge comes from the height and the bottom from the width, so a square view gives a
		// circle.
		RectF oval = new RectF(mStrokeWidth / 2, mStrokeWidth / 2, 
				getHeight() - mStrokeWidth / 2, getWidth() - mStrokeWidth / 2);
		canvas.drawArc(oval, mStartAngle, mSweepAngle, false, mPaint);
	}
	
	private void drawArcText(Canvas canvas) {
		// With a width of 300 px this gives a 96 px font.
		float textSize = getWidth() * 0.32f;
		mPaint.setStrokeWidth(0);
		mPaint.setColor(Color.WHITE);
		mPaint.setTextSize(textSize);
		
        Typeface font = Typeface.createFromAsset(mContext.getAssets(),"fonts/HelveticaNeueLTPro-UltLt.otf");
        mPaint.setTypeface(font);
		
		// String concatenation uses Float's form, so a value of 75 is drawn as "75.0".
		float floatWidth = mPaint.measureText(mTeiValue+"");
		float xPosition = getWidth() / 2 - floatWidth / 2;
		// The baseline is set one third of the text size below the centre so the digits sit
		// roughly in the middle.
		float yPosition = getWidth() / 2 + textSize / 3;
		canvas.drawText(mTeiValue + "", xPosition, yPosition, mPaint);
		// The suffix is drawn at 6% of the width, directly after the measured number.
		if(GeneralTools.isZh(mContext)){
			mPaint.setTextSize(getWidth() * 0.06f);
			canvas.drawText("分", xPosition + floatWidth, yPosition, mPaint);
		}
	}
	
	private void drawArcProgress(Canvas canvas) {
		mProgressPaint.setStyle(Paint.Style.STROKE);
		mProgressPaint.setStrokeWidth(mStrokeWidth);
		mProgressPaint.setAntiAlias(true);
		RectF oval = new RectF(mStrokeWidth / 2, mStrokeWidth / 2, 
				getHeight() - mStrokeWidth / 2, getWidth() - mStrokeWidth / 2);
		// gradient color of the progress arc
		mSweepGradient = new SweepGradient(getWidth() / 2, getWidth() / 2, mSweepColors, null);
		Matrix matrix = new Matrix();
		// The gradient begins at 3 o'clock; rotating it 90 degrees about the centre moves the
		// start of the colour sequence to 6 o'clock.
		matrix.setRotate(90f, getWidth() / 2, getWidth() / 2);
		mSweepGradient.setLocalMatrix(matrix);
		mProgressPaint.setShader(mSweepGradient);
		// The sweep is 270 * value / max, so a value of 50 with a max of 100 draws 135 degrees;
		// each point of the arc takes the colour at its own angle.
		canvas.drawArc(oval, mStartAngle, mSweepAngle * mTeiValue / mTeiMaxValue, false, mProgressPaint);
	}
}
