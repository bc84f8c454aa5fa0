/*
 * Draws three concentric rings whose coloured sweeps are separate shares of 100, not parts of one
 * total, so they may add up to more or less than 100. setUserLivenessValue clamps the values,
 * swaps the array and posts a redraw; onDraw, synchronized with it, draws from the outer ring
 * inwards. onMeasure keeps the view square unless the height is fixed.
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
 * Member liveness on the admin home: three concentric rings, from the outside in the share of
 * highly active, generally active and inactive members in percent. Each ring has a grey track and
 * a coloured arc from 12 o'clock whose sweep is its share of 360 degrees, with the percentage
 * written at the arc's start.
 */
public class GraphLivenessChart extends View {

	/** Outer to inner: high, middle, low liveness. */
	private static final int[] RING_COLORS = new int[] {
			Color.parseColor("#e70834"), Color.parseColor("#f5a623"), Color.parseColor("#b5b5b5") };

	/**
	 * The track and text colours are set once in the constructor; onDraw changes only the stroke
	 * widths and text size, which follow the view size.
	 */
	private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();

	/**
	 * Three zeros until set, so the tracks and "0%" labels are drawn but no arcs.
	 */
	private int[] mValues = new int[3];

	public GraphLivenessChart(Context context) {
		this(context, null);
	}

	public GraphLivenessChart(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GraphLivenessChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTrackPaint.setStyle(Paint.Style.STROKE);
		mTrackPaint.setColor(Color.parseColor("#eeeeee"));
		mRingPaint.setStyle(Paint.Style.STROKE);
		// Round caps add half a stroke at each end of an arc, so even a 1% share shows as a
		// visible dot.
		mRingPaint.setStrokeCap(Paint.Cap.ROUND);
		mTextPaint.setColor(Color.parseColor("#313131"));
	}

	/**
	 * Sets the three shares in percent. Each is clamped to 0..100.
	 */
	public synchronized void setUserLivenessValue(int high, int middle, int low) {
		mValues = new int[] { clamp(high), clamp(middle), clamp(low) };
		postInvalidate();
	}

	private static int clamp(int value) {
		// For example, 120 becomes 100 and -5 becomes 0.
		return Math.max(0, Math.min(100, value));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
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
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// Three rings and the gaps between them take the outer half of the radius.
		float strokeWidth = size / 16f;
		// For example, a 320 px view gives a stroke of 20 and a gap of 10, and the ring
		// centrelines get radii 150, 120 and 90.
		float gap = strokeWidth / 2f;
		mTrackPaint.setStrokeWidth(strokeWidth);
		mRingPaint.setStrokeWidth(strokeWidth);
		mTextPaint.setTextSize(strokeWidth * 0.7f);

		float radius = size / 2f - strokeWidth / 2f;
		for (int i = 0; i < mValues.length; i++) {
			mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
			canvas.drawArc(mOval, 0, 360, false, mTrackPaint);
			if (mValues[i] > 0) {
				mRingPaint.setColor(RING_COLORS[i]);
				// The sweep is 360*value/100, so 25 runs 90 degrees, from 12 o'clock to 3 o'clock.
				canvas.drawArc(mOval, -90, 360f * mValues[i] / 100f, false, mRingPaint);
			}
			String text = mValues[i] + "%";
			// The label ends one stroke left of centre, with its baseline a quarter stroke below
			// the ring's top centreline, so it sits just before the arc's start.
			canvas.drawText(text, cx - mTextPaint.measureText(text) - strokeWidth,
					cy - radius + strokeWidth / 4f, mTextPaint);
			// The next ring's centreline moves in by one stroke plus the gap.
			radius -= strokeWidth + gap;
		}
	}
}
