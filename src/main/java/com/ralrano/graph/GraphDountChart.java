/*
 * Draws up to four coloured arcs over a grey circular track, each arc's sweep being its value's
 * part of the four values' sum. setScales may be called from any thread: it swaps in a new array
 * and posts a redraw. onDraw is synchronized on the same view, so it reads one complete array.
 * onMeasure keeps the view square unless its height is fixed.
 */
package com.ralrano.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Donut chart of the task progress on the admin home: four shares in percent (finished, underway,
 * not started, expired) drawn clockwise from 12 o'clock as arcs of one ring. The finished share is
 * printed in the hole by the layout around this view. With no data (all shares 0, or not numbers)
 * only the grey ring is drawn.
 */
public class GraphDountChart extends View {

	/**
	 * Colours in the order of setScales: finished, underway, not started, expired.
	 */
	private static final int[] SCALE_COLORS = new int[] {
			Color.parseColor("#e70834"), Color.parseColor("#f5a623"),
			Color.parseColor("#4a90e2"), Color.parseColor("#b5b5b5") };

	/**
	 * Shared by the track and the arcs; onDraw sets colour and stroke width before each use.
	 */
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();

	/**
	 * Starts as four zeros, so only the grey track shows until setScales is called.
	 */
	private float[] mScales = new float[4];

	public GraphDountChart(Context context) {
		this(context, null);
	}

	public GraphDountChart(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GraphDountChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Sets the four shares in percent; they are expected to add up to 100. A negative or NaN share
	 * counts as 0.
	 */
	public synchronized void setScales(float finished, float underway, float initial, float expired) {
		mScales = new float[] { valid(finished), valid(underway), valid(initial), valid(expired) };
		postInvalidate();
	}

	private static float valid(float value) {
		// Infinity also becomes 0, because one infinite share would make the total infinite, that
		// arc's sweep NaN and every other sweep 0.
		return (Float.isNaN(value) || Float.isInfinite(value) || value < 0) ? 0 : value;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The chart is square: with a free height it takes its width.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			// For example, AT_MOST 500 with a width of 300 gives a height of 300, while
			// UNSPECIFIED ignores the given height and uses the width.
			height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST
					? Math.min(width, height) : width;
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth(), getHeight());
		if (size <= 0) {
			return;
		}
		// The ring is a fifth of the diameter wide.
		float strokeWidth = size / 10f;
		// The stroke is centred on the oval's edge, so the oval is inset by half a stroke to keep
		// the ring inside the view. The stroke is size/10: a 300x200 view gives size 200, stroke
		// 20, left 50+10=60, top 10, and the oval spans 60..240 by 10..190.
		float left = (getWidth() - size) / 2f + strokeWidth / 2f;
		float top = (getHeight() - size) / 2f + strokeWidth / 2f;
		mOval.set(left, top, left + size - strokeWidth, top + size - strokeWidth);
		mPaint.setStrokeWidth(strokeWidth);

		// Grey track under the shares; it shows alone when there is nothing to draw.
		mPaint.setColor(Color.parseColor("#eeeeee"));
		canvas.drawArc(mOval, 0, 360, false, mPaint);

		float total = 0;
		for (float scale : mScales) {
			total += scale;
		}
		if (total <= 0) {
			return;
		}
		// Shares are drawn against their own total, so a rounding rest does not leave a gap.
		float startAngle = -90;
		// Canvas angles run clockwise from 3 o'clock, so -90 is 12 o'clock.
		for (int i = 0; i < mScales.length; i++) {
			// For example, shares 50, 30, 20, 0 sweep 180, 108 and 72 degrees. Shares that sum to
			// 90 are stretched by 360/90 per unit, so the ring still closes.
			float sweep = 360f * mScales[i] / total;
			if (sweep > 0) {
				mPaint.setColor(SCALE_COLORS[i]);
				canvas.drawArc(mOval, startAngle, sweep, false, mPaint);
			}
			startAngle += sweep;
		}
	}
}
