/*
 * Draws a 90-day trend line chart for values on a 0 to 100 scale, with today at the right end of
 * the X axis. The host must call setCanvasWidth before layout, because onMeasure sizes the view
 * only from that width. setSeriesData stores the JSON array, precomputes the highest and lowest
 * rounded values, and schedules a redraw. onDraw recomputes the origin and tick spacing from the
 * current size, then draws the X axis, the Y axis and the series in that order. The two date
 * helpers turn "yyyy-MM-dd" strings into whole days before now, and each day count becomes an X
 * position.
 */
package com.ralrano.graph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import ralrano.core.R;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphTeiTrendChart extends View {
	// canvasHeight 由 canvasWidth 计算，通过 set 方法设置
	private int mCanvasWidth;
	private int mCanvasHeight;

	private Context mContext;

	private int mXLineWidth; // X轴的长
	private int mYLineHeight; // Y轴的长

	private final int mAxisPadding = 60; // 轴与坐标系统的距离
	private final int mYOffset = 20;

	private int mBaseX = 0; // 原点的X
	private int mBaseY = 0; // 原点的Y
	private float mXSpace; // X轴刻度间隔
	private float mYSpace; // Y轴刻度间隔
	
	private float mMaxGei = 0; // 最高体能值
	private float mMinGei = 0; // 最小体能值
	private float mTodayGei = 0; // 最后一个点的体能值

	private float mTodayDy = 0; // 最后一个点的Y坐标

	private JSONArray mSeriesDatas ; // Y轴数据
	/**
	 * Four "yyyy-MM-dd" strings from getXAxisDates: index 3 is today and indexes 0 to 2 are
	 * earlier month starts.
	 */
	private String[] mXDates; // X轴数据

	/**
	 * Replaced on every draw; the previous bitmap is recycled before the new decode.
	 */
	private Bitmap mEndBm ;

	public GraphTeiTrendChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mContext = context;
	}

	public GraphTeiTrendChart(Context context) {
		this(context, null);
		mContext = context;
	}

	public GraphTeiTrendChart(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		mContext = context;
	}

	public void setCanvasWidth(int viewWidth) {
		mCanvasWidth = viewWidth;
		// The height is always 60% of the width, e.g. 600 gives 360.
		mCanvasHeight = (int) (viewWidth * 0.6f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);

		mBaseX = mAxisPadding;
		mBaseY = getHeight() - mAxisPadding;
		mXLineWidth = getWidth() - mYOffset;
		mYLineHeight = getHeight() - mYOffset*2;

		mXDates = getXAxisDates();

		// Divides the usable axis length into 90 one-day steps, so baseX + 90 * mXSpace is today's
		// column. For a 600-wide view, (580 - 60 - 20) / 90 ≈ 5.56 px per day, and today sits at x
		// = 560.
		mXSpace = (mXLineWidth - mAxisPadding - mYOffset) / 90f;  
		// Five intervals of 20 units each give the 0 to 100 scale. For a 360-high view, (320 - 60
		// - 20) / 5 = 48 px per 20 units.
		mYSpace = (mYLineHeight - mAxisPadding - mYOffset) * 1.0f / 5;

		drawXAxisLine(canvas);
		drawYAxisLine(canvas);
		drawAreaChart(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs from the parent are ignored, so the view always takes the size set
		// through setCanvasWidth.
		setMeasuredDimension(mCanvasWidth, mCanvasHeight);
	}

	/**
	 * 横坐标的轴线，文字
	 * 
	 * @param canvas
	 */
	@SuppressLint("SimpleDateFormat") 
	private void drawXAxisLine(Canvas canvas) {
		String mmString = null;
		float textLength = 0;

		// draw line
		Paint rawLinePaint = new Paint();
		rawLinePaint.setColor(Color.parseColor("#aeb2b8"));
		rawLinePaint.setStrokeWidth(2);
		canvas.drawLine(mBaseX, mBaseY, mXLineWidth, mBaseY, rawLinePaint);
		
		// draw Text
		mmString = mContext.getString(R.string.today);
		Paint textPaint = new Paint();
		textPaint.setColor(Color.parseColor("#ffffff"));
		textPaint.setTextSize(20);

		textLength = textPaint.measureText(mmString); 
		// Today has days = 0, so its label and dashed marker sit at the far right step of the
		// 90-day scale.
		float x = mBaseX + (90) * mXSpace;  
		canvas.drawText(mmString, x - textLength / 2, (mBaseY + 30), textPaint); 

		// draw segment line
		Paint pathPaint = new Paint();  
		pathPaint.setStyle(Paint.Style.STROKE);
		pathPaint.setColor(Color.parseColor("#77879a"));
		pathPaint.setStrokeWidth(2);  
		pathPaint.setPathEffect(new DashPathEffect(new float[] { 4, 4, 4, 4 }, 1));

		Path pathLine = new Path(); 
		pathLine.moveTo(x, mBaseY); 
		pathLine.lineTo(x, mBaseY - 50);
		canvas.drawPath(pathLine, pathPaint);

		// The loop stops before index 3 because today is already labelled above.
		for (int i = 0; i < mXDates.length -1; i++) { 
			// draw line
			String dateString = mXDates[i];
			int days = caculateDaysFromNow(dateString);
			// This keeps only month starts that lie 10 to 90 days back. A month start fewer than
			// 10 days ago would fall within about 10 * mXSpace of the today label, so it is
			// skipped.
			if(days > 90 || days < 10){
				continue;
			}

			// draw Text
			mmString = caculateMonthInt(dateString) + mContext.getString(R.string.month);

			textPaint = new Paint();
			textPaint.setColor(Color.parseColor("#ffffff"));
			textPaint.setTextSize(20);

			textLength = textPaint.measureText(mmString); 

			// The X position grows as days shrink: a date 30 days ago lands at baseX + 60 *
			// mXSpace.
			x = mBaseX + (90 - days) * mXSpace;  
			canvas.drawText(mmString, x - textLength / 2, (mBaseY + 30), textPaint); 

			// draw segment line
			pathPaint = new Paint();  
			pathPaint.setStyle(Paint.Style.STROKE);
			pathPaint.setColor(Color.parseColor("#77879a"));
			pathPaint.setStrokeWidth(2);  
			pathPaint.setPathEffect(new DashPathEffect(new float[] { 4, 4, 4, 4 }, 1));

			pathLine = new Path(); 
			pathLine.moveTo(x, mBaseY); 
			pathLine.lineTo(x, mBaseY - 50);
			canvas.drawPath(pathLine, pathPaint);
		}
	}

	/**
	 * 纵坐标的轴线，文字
	 * 
	 * @param canvas
	 */
	private void drawYAxisLine(Canvas canvas) {
		// draw line
		Paint rawLinePaint = new Paint();
		rawLinePaint.setColor(Color.parseColor("#aeb2b8"));
		rawLinePaint.setStrokeWidth(2);
		canvas.drawLine(mBaseX, mBaseY, mBaseX, 0, rawLinePaint); 

		// draw segmentation
		Paint segRawPaint = new Paint();
		segRawPaint.setColor(Color.parseColor("#aeb2b8"));
		segRawPaint.setTextSize(20);
		// Tick marks are drawn for i = 1..5 only, because the origin already has the X axis
		// through it.
		for (int i = 0; i < 6; i++) {            //每20一个坐标
			if (i != 0) {                        //除了原点的刻度
				canvas.drawLine(mBaseX - 6, mBaseY - i * mYSpace, mBaseX, mBaseY - i * mYSpace, segRawPaint); 
			}
		}

		// draw Text
		Paint textPaint = new Paint();
		textPaint.setColor(Color.parseColor("#ffffff"));
		textPaint.setTextSize(20);

		Paint.FontMetrics fm = textPaint.getFontMetrics();  
		int textHeight;
		// The descent minus ascent gives the full text height. Adding a quarter of it to the
		// baseline below sets each label roughly level with its tick.
		textHeight = (int) (Math.ceil(fm.descent - fm.ascent) + 2);

		for (int i = 0; i < 6; i++) { 
			String mmString = ""+i * 20 ;
			float textLength = textPaint.measureText(mmString); 
			float x = mBaseX - textLength - 15;
			float y = mBaseY - i * mYSpace + textHeight / 4;
			canvas.drawText(mmString, x, y, textPaint); 
		}
	}

	/**
	 * 画体能趋势的线条
	 * 
	 * @param canvas
	 */
	private void drawAreaChart(Canvas canvas) {
		// Without data, only the axes are drawn.
		if (mSeriesDatas == null) {
			return;
		}

		try {
			String timeString;
			float teiFloat;
			int days;
			float dx;
			float dy;

			// first point , first X
			JSONObject dict = mSeriesDatas.optJSONObject(0); 
			timeString = dict.optString("time");
			teiFloat = new BigDecimal(dict.optDouble("gei")).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();

			days = caculateDaysFromNow(timeString);
			dx = mBaseX + (90 - days) * mXSpace;
			// Each 20 units of value moves the point up by one mYSpace. With mYSpace = 48 and a
			// value of 50, dy = mBaseY - 2.5 * 48 = mBaseY - 120.
			dy = mBaseY - ((teiFloat / 20) * mYSpace);

			// A flat lead-in is drawn from the Y axis at the height of the first value to the
			// first point.
			if (dx != 0) { // 最左边不等于0 从Y轴画横线到第一个点
				Paint pointPaint = new Paint();
				pointPaint.setStrokeWidth(2);
				pointPaint.setAntiAlias(true);
				pointPaint.setStyle(Paint.Style.STROKE);
				pointPaint.setColor(Color.parseColor("#c8c8c8"));
				canvas.drawLine(mBaseX, dy, dx, dy, pointPaint);
			}

			Path path = new Path();
			// The path starts at the first point, and the loop below repeats index 0 as a
			// zero-length segment before joining the rest.
			path.moveTo(dx, dy);

			for (int i = 0; i < mSeriesDatas.length(); i++) {
				dict = mSeriesDatas.optJSONObject(i);
				if (dict == null) { // 这里要兼容数组里出现了非法对象的情况
					// The loop stops at the first entry that is not a JSON object, so later
					// entries are not plotted.
					break;
				}

				timeString = dict.optString("time");
				teiFloat = new BigDecimal(dict.optDouble("gei")).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
				days = caculateDaysFromNow(timeString);
				dx = mBaseX + (90 - days) * mXSpace;
				dy = mBaseY - (teiFloat / 20 * mYSpace);

				// 点连接
				path.lineTo(dx, dy);

				// The end marker uses the last index only. If the loop stopped early, mTodayGei
				// and mTodayDy keep their values from an earlier draw.
				if (i == mSeriesDatas.length() - 1) { 
					mTodayGei = teiFloat;
					mTodayDy = dy;
				}

				// This matches against the max found by setSeriesData with the same one-decimal
				// rounding. Every point equal to it gets a circle and a label above, except the
				// last point and except when the value is 0.
				if (teiFloat != 0.0 && teiFloat == mMaxGei && i != mSeriesDatas.length() -1) { // 涨高点

					Paint paint = new Paint();  
					paint.setAntiAlias(true);
					paint.setTextSize(20);
					paint.setColor(Color.parseColor("#c3c3c3"));
					canvas.drawCircle(dx, dy, 8, paint);

					String teiString = "" + teiFloat;
					float textLength = paint.measureText(teiString); 
					paint.setColor(Color.parseColor("#ffffff"));
					canvas.drawText(teiString, dx - textLength / 2, dy - 20, paint); 
				}

				// Lowest points are handled the same way, but their label is placed 30 px below
				// the point.
				if (teiFloat != 0.0 && teiFloat == mMinGei && i != mSeriesDatas.length() -1) { // 低谷点

					Paint paint = new Paint();  
					paint.setAntiAlias(true);
					paint.setTextSize(20);
					paint.setColor(Color.parseColor("#c3c3c3"));
					canvas.drawCircle(dx, dy, 8, paint);

					String teiString = "" + teiFloat;
					float textLength = paint.measureText(teiString); 
					paint.setColor(Color.parseColor("#ffffff"));
					canvas.drawText(teiString, dx - textLength / 2, dy + 30, paint); 
				}
			}

			Paint pointPaint = new Paint();
			pointPaint.setStrokeWidth(4);
			pointPaint.setAntiAlias(true); // 设置画笔的抗锯齿效果有效
			pointPaint.setStyle(Paint.Style.STROKE);
			pointPaint.setColor(Color.parseColor("#c3c3c3"));

			canvas.drawPath(path, pointPaint);

			if (mEndBm != null) {
				mEndBm.recycle();
			}

			// The marker is drawn at today's column, not at the last point's X. It is 70 by 70 px,
			// shifted 35 px left to centre it, with its bottom edge at mTodayDy.
			mEndBm = BitmapFactory.decodeResource(this.getResources(), com.gikoomlp.phone.midh.R.drawable.ic_v4_tei_end);

			int bmWidth = (int) ( 70 );
			int bmHeight = (int) ( 70 );

			Rect src = new Rect(0, 0, mEndBm.getWidth(), mEndBm.getHeight());  
			RectF dst = new RectF(mBaseX + (90) * mXSpace - 35, mTodayDy - bmHeight, //
					mBaseX + (90) * mXSpace + bmWidth - 35, //
					mTodayDy - bmHeight + bmHeight); 
			canvas.drawBitmap(mEndBm, src, dst, null);

			Paint paint = new Paint();  
			paint.setAntiAlias(true);
			paint.setColor(Color.WHITE);
			paint.setTextSize((int) (bmWidth * 0.3));
			String teiString = "" + mTodayGei;
			float teiLength = paint.measureText(teiString); 
			// The last value is centred over today's column, 35 px above the last point, i.e.
			// halfway up the marker.
			canvas.drawText(teiString, mBaseX + (90) * mXSpace - teiLength / 2, mTodayDy - 35, paint); 

		} catch (Exception e) {
			// Any exception here, such as a failed parse or decode, ends this draw with whatever
			// was already on the canvas.
			e.printStackTrace();
		}
	}

	// 提供给外部调用的数据传入接口
	public void setSeriesData(JSONArray data) {

		mSeriesDatas = data;

		// 获取最高和最低体能
		if (mSeriesDatas != null) {

			JSONObject dict ;
			float teiFloat ;

			// Both arrays start as zeros. If the loop stops early, the remaining zeros take part
			// in max and min.
			float[] maxdata = new float [data.length()];
			float[] mindata = new float [data.length()];

			for (int i = 0; i < mSeriesDatas.length(); i++) { 
				dict = mSeriesDatas.optJSONObject(i); 
				if (dict == null) { // 这里要兼容数组里出现了非法对象的情况
					break;
				}


				double gei = dict.optDouble("gei", 0);

				// BigDecimal(double) throws on NaN and infinite values, so these are mapped to 0
				// before rounding to one decimal (half up).
				teiFloat = (Double.isNaN(gei) || Double.isInfinite(gei)) ? 0 : new BigDecimal(gei).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();

				maxdata[i] = teiFloat;
				mindata[i] = teiFloat;

			}

			mMaxGei = max(maxdata);
			mMinGei = min(mindata);
		}

		// postInvalidate schedules the redraw, so it also works when this setter is called off the
		// UI thread.
		postInvalidate();
	}

	// 获取最大最小值
	private float max(float[] values) {
		// Because the search starts at 0, an empty array gives 0, and the result is never below 0.
		float max = 0;
		for (int i = 0; i < values.length; i++) {
			if (values[i] >= max) {
				max = values[i];
			}
		}
		return max;
	}

	private float min(float[] values) {
		// An empty array gives 0 instead of reading past its end.
		if (values.length == 0) {
			return 0;
		}
		float min = values[0];
		for (int i = 1; i < values.length; i++) {
			if (values[i] <= min) {
				min = values[i];
			}
		}
		return min;
	}

	@SuppressLint("SimpleDateFormat") 
	private String[] getXAxisDates() {
		String arr[] = new String[4];
		SimpleDateFormat format = null;

		format = new SimpleDateFormat("yyyy-MM-dd");
		String today = format.format(Long.valueOf(System.currentTimeMillis()));

		arr[3] = today;

		format = new SimpleDateFormat("dd");
		String dayString = format.format(Long.valueOf(System.currentTimeMillis()));

		// On the first of the month, the three earlier entries are the same day one, two and three
		// months back, so each of them is also a month start.
		if ("01".equals(dayString)) { // 当天是一号的

			Calendar calendar = Calendar.getInstance(); // 当前日期
			calendar.add(Calendar.MONTH, -1); 

			format = new SimpleDateFormat("yyyy-MM-dd");
			arr[2] = format.format(Long.valueOf(calendar.getTimeInMillis()));

			Calendar calendar2 = Calendar.getInstance(); // 当前日期
			calendar2.add(Calendar.MONTH, -2); 
			arr[1] = format.format(Long.valueOf(calendar2.getTimeInMillis()));

			Calendar calendar3 = Calendar.getInstance(); // 当前日期
			calendar3.add(Calendar.MONTH, -3); 
			arr[0] = format.format(Long.valueOf(calendar3.getTimeInMillis()));

		} else {
			try {
				format = new SimpleDateFormat("yyyy-MM");
				String month = format.format(Long.valueOf(System.currentTimeMillis()));
				// On any other day, arr[2] is the first of the current month. arr[1] and arr[0]
				// are then built from that first by stepping back one and two months.
				month += "-01";

				arr[2] = month;
				format = new SimpleDateFormat("yyyy-MM-dd");
				Date month1 = format.parse(month);

				Calendar calendar = Calendar.getInstance();
				calendar.setTime(month1);
				calendar.add(Calendar.MONTH, -1); // 减一个月
				arr[1] = format.format(Long.valueOf(calendar.getTimeInMillis()));

				Calendar calendar2 = Calendar.getInstance();
				calendar2.setTime(month1);
				calendar2.add(Calendar.MONTH, -2);
				arr[0] = format.format(Long.valueOf(calendar2.getTimeInMillis()));

			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		return arr;
	}

	@SuppressLint("SimpleDateFormat") 
	private int caculateDaysFromNow(String date) { // yyyy-MM-dd

		int days = 0;

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date olderDate = format.parse(date);
			// The count is whole days, using integer division of the milliseconds. The parsed date
			// is midnight, so a date 10 days back gives 10, and today gives 0. If parsing fails,
			// the result is 0, which puts the point on today's column.
			days = (int) ((System.currentTimeMillis() - olderDate.getTime()) / (24 * 60 * 60 * 1000));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return days;
	}


	private int caculateMonthInt(String time) { // yyyy-MM-dd
		// Reads the month field at positions 5 to 6 of "yyyy-MM-dd". A field of "07" is cut to "7"
		// and returns 7, while "11" is parsed as it is.
		String str = time.substring(5, 7);
		if (str.startsWith("0")) {
			str = time.substring(6, 7);
			return Integer.parseInt(str);
		} else {
			return Integer.parseInt(str);
		}
	}
}
