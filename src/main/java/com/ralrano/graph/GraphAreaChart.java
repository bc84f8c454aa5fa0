/*
 * Draws a 90-day area chart of three series (max, avg, min) read from the JSONArray given to
 * setSeriesData. It also draws a y axis from 0 to 100 in steps of 20, an x axis ending at today
 * with month labels, and either a two-line notice or a legend below. onDraw recomputes the layout
 * fields (base point, axis lengths, pixels per day and per step) on every pass before the helpers
 * read them. Each point's x comes from the whole days between its date and now, and its y comes
 * from its value, with 20 units equal to one y step. mIsEmpty alone chooses between the notice and
 * the legend.
 */
package com.ralrano.graph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;

import ralrano.core.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphAreaChart extends View{

	/**
	 * Left margin holding the y labels; it is also subtracted from the height for the y axis.
	 */
	private final int mAxisPadding = 120;
	private Context mContext; 
	private String [] mXDates;
	private JSONArray mJsonDatas;
	private final int mYOffset = 20;
	private int mXLineWidth;
	private int mYLineHeight;
	private int mBaseX = 0;
	private int mBaseY = 0;
	/**
	 * Pixels per day along the x axis; mYSpace is pixels per 20 value units.
	 */
	private float mXSpace;
	private float mYSpace;
	private boolean mIsEmpty = true;
	private static final String[] sMonths = {"Jan.","Feb.","Mar.","Apr.","May.","Jun.","Jul.","Aug.","Sep.","Oct.","Nov.","Dec."};

	public GraphAreaChart(Context context) {
		this(context, null);
		mContext = context;
	}

	public GraphAreaChart(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		mContext = context;
	}
	
	public GraphAreaChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		mXDates = getXAxisDates();
		mXLineWidth = getWidth() - mYOffset;
		// mBaseY equals the axis height, so the x axis sits 320 px above the bottom, leaving room
		// for the labels and the bottom text.
		mYLineHeight = getHeight() - mAxisPadding - 200;
		mBaseX = mAxisPadding;
		mBaseY = mYLineHeight;
		// Ninety days span the usable width: with a width of 1000, mXLineWidth is 980 and (980 -
		// 120 - 20) / 90 ≈ 9.33 px per day.
		mXSpace = (mXLineWidth - mAxisPadding - mYOffset) / 90.0f;
		// The top 30 px are kept free and the rest is split into five steps: a height of 1000
		// gives 680 and 130 px per step.
		mYSpace = (mYLineHeight - 30) * 1.0f / 5f;
		// The areas are drawn first so the axes and labels are painted over them.
		drawAreaChart(canvas);
		drawYAxisLine(canvas);
		drawXAxisLine(canvas);
		drawBottomDescription(canvas);
	}
	
	private void drawXAxisLine(Canvas canvas) {
		float textSize = getWidth() * 0.03f ;
		
		Paint textPaint = new Paint();
		textPaint.setColor(Color.parseColor("#e70834"));
		textPaint.setStrokeWidth(2);
		canvas.drawLine(mBaseX, mBaseY, mXLineWidth, mBaseY, textPaint);

		String xText = mContext.getString(R.string.today);
		Paint xTextPaint = new Paint();
		xTextPaint.setColor(Color.parseColor("#313131"));
		xTextPaint.setTextSize(textSize);
		xTextPaint.setAntiAlias(true);
		float todayTextWidth = xTextPaint.measureText(xText);
		
		// Today is zero days back, so its mark sits 90 day-widths from the y axis.
		float tx = mBaseX + 90 * mXSpace;
		canvas.drawText(xText, tx - todayTextWidth / 2, mBaseY + textSize * 1.5f, xTextPaint);
		Paint scalePaint = new Paint();
		scalePaint.setStyle(Paint.Style.STROKE);
		scalePaint.setColor(Color.parseColor("#e70834"));
		scalePaint.setStrokeWidth(1);
		scalePaint.setPathEffect(new DashPathEffect(new float[] { 4, 4, 4, 4 }, // 设置虚线的间隔和点的长度
				1)); 
		
		Path path = new Path();
		path.moveTo(tx, mBaseY);
		path.lineTo(tx, mBaseY - 30);
		canvas.drawPath(path, scalePaint);

		// The last entry is today, which is skipped because it already has its own label.
		for(int i = 0; i < mXDates.length - 1; i++){
			String date = mXDates[i];
			int days = caculateDaysFromNow(date);
			// Only month starts between 10 and 90 days back get a label and tick, so one too close
			// to the today label is dropped.
			if(days <= 90 && days >= 10) {
				if(GeneralTools.isZh(mContext)){
					xText = caculateMonthInt(date) + mContext.getString(R.string.month);
				} else {
					// A month part of "03" gives index 2, "Mar.".
					xText = sMonths[caculateMonthInt(date) - 1];
				}
				// align text to center
				float xTemp = mBaseX +  (90 - days) * mXSpace;
				Paint xTempTextPaint = new Paint();
				xTempTextPaint.setColor(Color.parseColor("#313131"));
				xTempTextPaint.setTextSize(textSize);
				xTempTextPaint.setAntiAlias(true);
				canvas.drawText(xText, xTemp - xTempTextPaint.measureText(xText) / 2, mBaseY + textSize * 1.5f, xTempTextPaint);
				Paint xTempScalePaint = new Paint();
				xTempScalePaint.setStyle(Paint.Style.STROKE);
				xTempScalePaint.setColor(Color.parseColor("#e70834"));
				xTempScalePaint.setStrokeWidth(1);
				xTempScalePaint.setPathEffect(new DashPathEffect(new float[] { 4, 4, 4, 4 }, // 设置虚线的间隔和点的长度
						1)); 
				
				Path xTempPath = new Path();
				xTempPath.moveTo(xTemp, mBaseY);
				xTempPath.lineTo(xTemp, mBaseY - 30);
				canvas.drawPath(xTempPath, xTempScalePaint);
			}
		}
	}
	
	private void drawYAxisLine(Canvas canvas) {
		float textSize = getWidth() * 0.03f;
		
		Paint textPaint = new Paint();
		textPaint.setColor(Color.parseColor("#e70834"));
		textPaint.setAntiAlias(true);
		textPaint.setStrokeWidth(2);
		textPaint.setTextSize(textSize);
		Paint.FontMetrics fm = textPaint.getFontMetrics();
        int textHeight = (int) (Math.ceil(fm.descent - fm.ascent) + 2);
		canvas.drawLine(mBaseX, mBaseY,  mBaseX, 0, textPaint);
		// Ticks are drawn for steps 1 to 5; step 0 is the axis origin.
		for(int i = 0; i < 6; i++){
			if(i != 0){
				float yTemp = mBaseY - i * mYSpace;
				canvas.drawLine(mBaseX - 6, yTemp , mBaseX, yTemp, textPaint);
			}
		}
		textPaint.setColor(Color.parseColor("#313131"));
		for(int i = 0; i < 6; i++){
			// The labels 0, 20, …, 100 match the y scaling of value / 20 steps.
			String yAxisText = i * 20 + "";
			float gapFontWidth = textPaint.measureText(yAxisText);
			// The baseline is shifted down a quarter of the text height to roughly centre each
			// label on its tick.
			float yTextTemp = mBaseY - i * mYSpace +textHeight/4;
			canvas.drawText(yAxisText,  mBaseX - gapFontWidth - 15, yTextTemp, textPaint);
		}
	}

	private void drawAreaChart(Canvas canvas) {
		if(mJsonDatas != null) {
			// The max, avg and min areas are painted in that order, each filled over the one
			// before.
			drawChart(canvas, 0);
			drawChart(canvas, 1);
			drawChart(canvas, 2);
		}
	}
	
	/**
	 * 0:max 
	 * 1:avg 
	 * 2:min 
	 * @param canvas
	 * @param type
	 */
	private void drawChart(Canvas canvas, int type) {
		// Any exception skips the rest of this series: an empty array makes optJSONObject(0)
		// return null, and a date shorter than 10 characters makes substring throw.
		try {
			int paintWidth = 0;
			int fillColorBegin = 0;
			int fillColorEnd = 0;
			String lable = "";
			if(type == 0) {
				paintWidth = 2;
				fillColorBegin = Color.parseColor("#ffe3e2");
				fillColorEnd = Color.parseColor("#e70834");
				lable = "max";
			} else if(type == 1) {
				paintWidth = 3;
				fillColorBegin = Color.parseColor("#f5f1f0");
				fillColorEnd = Color.parseColor("#f97340");
				lable = "avg";
			} else if(type == 2) {
				paintWidth = 2;
				fillColorBegin = Color.parseColor("#ffffff");
				fillColorEnd = Color.parseColor("#d2c4c1");
				lable = "min";
			}
			JSONObject startjsonObj = mJsonDatas.optJSONObject(0);
			String startTime = startjsonObj.optString("date").substring(0, 10);
			double startTimeValue = startjsonObj.optDouble(lable);
			int startDays = caculateDaysFromNow(startTime);
			// cal coordinates
			float startX = mBaseX + (90 - startDays) * mXSpace;
			// A value of 60 is 60 / 20 = 3 steps above the x axis.
			float startY = (float)(mBaseY - (startTimeValue / 20) * mYSpace);
			
			Paint fillPaint = new Paint();
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setAntiAlias(true);
			fillPaint.setColor(fillColorBegin);
			
			Path fillPath = new Path();
			// The fill and the line always start at the y axis, at the height of the first value,
			// whatever the first date is.
			if(startX != mBaseX) {
				startX = mBaseX;
			}
			fillPath.moveTo(startX, startY);
			
			for(int i = 0; i < mJsonDatas.length(); i++) {
				JSONObject jsonObj = mJsonDatas.optJSONObject(i);
				String time = jsonObj.optString("date").substring(0, 10);
				double maxTEI = jsonObj.optDouble(lable);
				int days = caculateDaysFromNow(time);
				// cal coordinates
				float x = mBaseX + (90 - days) * mXSpace;
				float y = (float)(mBaseY - (maxTEI / 20) * mYSpace);
				
				fillPath.lineTo(x, y);
				// After the last point the path drops to the x axis and runs back to the start,
				// closing the area under the curve.
				if(i == mJsonDatas.length() - 1) {
					// The min series is widened by 5 px past the last point and 5 px left of the
					// axis start.
					if(type == 2) {
						fillPath.lineTo(x + 5, y);
						// down y
						fillPath.lineTo(x + 5, mBaseY);
						// x - 5
						fillPath.lineTo(startX - 5, mBaseY);
					} else {
						// down y
						fillPath.lineTo(x, mBaseY);
						fillPath.lineTo(startX, mBaseY);
					}
				}
			}
			canvas.drawPath(fillPath, fillPaint);
			
			Paint linePaint = new Paint();
			linePaint.setStrokeWidth(paintWidth);
			linePaint.setAntiAlias(true);
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setColor(fillColorEnd);
			Path linePath = new Path();
			linePath.moveTo(startX, startY);
			// This repeats the fill's coordinate calculation to stroke only the top edge in the
			// darker series colour.
			for(int i = 0; i < mJsonDatas.length(); i++) {
				JSONObject jsonObj = mJsonDatas.optJSONObject(i);
				String time = jsonObj.optString("date").substring(0, 10);
				double maxTEI = jsonObj.optDouble(lable);
				int days = caculateDaysFromNow(time);
				// cal coordinates
				float x = mBaseX + (90 - days) * mXSpace;
				float y = (float)(mBaseY - (maxTEI / 20) * mYSpace);
				linePath.lineTo(x, y);
			}
			canvas.drawPath(linePath, linePaint);

			Paint pointPaint = new Paint();
			pointPaint.setStrokeWidth(paintWidth);
			pointPaint.setAntiAlias(true);
			pointPaint.setStyle(Paint.Style.FILL);
			pointPaint.setColor(fillColorEnd);
			
			// A dot of radius 6 is drawn at each data point.
			for(int i = 0; i < mJsonDatas.length(); i++) {
				JSONObject jsonObj = mJsonDatas.optJSONObject(i);
				String time = jsonObj.optString("date").substring(0, 10);
				double maxTEI = jsonObj.optDouble(lable);
				int days = caculateDaysFromNow(time);
				// cal coordinates
				float x = mBaseX + (90 - days) * mXSpace;
				float y = (float)(mBaseY - (maxTEI / 20) * mYSpace);
				// point~
				canvas.drawCircle(x, y, 6, pointPaint);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void drawBottomDescription(Canvas canvas) {
		// Defaults to true, so the notice is shown until setSeriesData passes false.
		if(mIsEmpty) {
			float textSize = getWidth() * 0.038f;
			String descContentTwo = mContext.getString(R.string.platform_info_1);
			String descContentThree = mContext.getString(R.string.platform_info_2);
			
			// The second line is replaced when the app package matches that AppConfig constant.
			if(AppConfig.getPackage().equals(AppConfig.LEVOKE_PACKAGE) ) {
				descContentThree = mContext.getString(R.string.platform_info_2_levoke);
			}
			
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setTextSize(textSize);
			paint.setColor(Color.parseColor("#313131"));
			float descTextWidth = paint.measureText(descContentTwo);
			// Centres the text between mBaseX and the right end of the x axis.
			float x = mBaseX + (mXLineWidth - mAxisPadding - descTextWidth) / 2;
			float y = mBaseY + textSize * 3.2f;
			canvas.drawText(descContentTwo, x, y, paint);
			descTextWidth = paint.measureText(descContentThree);
			x = mBaseX + (mXLineWidth - mAxisPadding - descTextWidth) / 2;
			y = mBaseY + textSize * 4.6f;
			canvas.drawText(descContentThree, x, y, paint);
		} else {
			// The legend is one centred row of three dots in the series colours, each followed by
			// its label.
			float textSize = getWidth() * 0.027f;
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setTextSize(textSize);
			String maxDes = mContext.getString(R.string.platform_top_score);
			String avarageDes = mContext.getString(R.string.platform_average_score);
			String minDes = mContext.getString(R.string.platform_lowest_score);
			float tubeIconWidth = 0;
			float tubeSmallGap = 20;
			float tubeMaxGap = 60;
			Paint.FontMetrics fm = paint.getFontMetrics();
			float allDesTextWidth = paint.measureText(maxDes + avarageDes + minDes);
	        float textHeight = (int) (Math.ceil(fm.descent - fm.ascent) + 2);
	        // Total width is the three labels plus three small gaps and two large gaps; the icon
	        // width is 0, so only the gaps add space.
	        allDesTextWidth += tubeIconWidth * 3 + tubeSmallGap * 3 + tubeMaxGap * 2;
			float x = mBaseX + (mXLineWidth - mAxisPadding - allDesTextWidth) / 2;
			float y = mBaseY + textSize * 4;
			paint.setColor(Color.parseColor("#e70834"));
			canvas.drawCircle(x, y, 8, paint);
			paint.setColor(Color.parseColor("#101010"));
			canvas.drawText(maxDes, x + tubeSmallGap, textHeight/4 + y, paint);
			// x advances past the first dot and its label; each later dot is placed a large gap
			// further on.
			x += tubeIconWidth + tubeSmallGap + paint.measureText(maxDes);
			paint.setColor(Color.parseColor("#f97340"));
			canvas.drawCircle(x + tubeMaxGap, y, 8, paint);
			paint.setColor(Color.parseColor("#101010"));
			canvas.drawText(avarageDes, x + tubeMaxGap + 20, textHeight/4 + y, paint);
			x += tubeMaxGap + tubeSmallGap + paint.measureText(avarageDes);
			paint.setColor(Color.parseColor("#d2c4c1"));
			canvas.drawCircle(x + tubeMaxGap, y, 8, paint);
			paint.setColor(Color.parseColor("#101010"));
			canvas.drawText(minDes, x + tubeMaxGap + 20, textHeight/4 + y, paint);
		}
	}

	/**
	 * The array is read again on every draw. isEmpty only chooses the bottom text, and
	 * postInvalidate lets this be called off the UI thread.
	 */
	public void setSeriesData(JSONArray jsonArr, boolean isEmpty) {
		mJsonDatas = jsonArr;
		mIsEmpty = isEmpty;
		postInvalidate();
	}
	
	@SuppressLint("SimpleDateFormat")
	private String[] getXAxisDates() {
		String [] temp = new String[4];
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		temp[3] = sdf.format(System.currentTimeMillis());
		SimpleDateFormat daySdf = new SimpleDateFormat("dd");
		if("01".equals(daySdf.format(System.currentTimeMillis()))) {
			Calendar c1 = Calendar.getInstance();
			c1.add(Calendar.MONTH, -1);
			temp[2] = sdf.format(c1.getTimeInMillis());
			Calendar c2 = Calendar.getInstance();
			c2.add(Calendar.MONTH, -2);
			temp[1] = sdf.format(c2.getTimeInMillis());
			Calendar c3 = Calendar.getInstance();
			c3.add(Calendar.MONTH, -3);
			temp[0] = sdf.format(c3.getTimeInMillis());
		} else {
			try {
				SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM");
				String today = sdf2.format(System.currentTimeMillis()) + "-01";
				temp[2] = today;
				Date d = sdf.parse(today);
				Calendar c1 = Calendar.getInstance();
				c1.setTime(d);
				c1.add(Calendar.MONTH, -1);
				temp[1] = sdf.format(c1.getTimeInMillis());
				Calendar c2 = Calendar.getInstance();
				c2.setTime(d);
				c2.add(Calendar.MONTH, -2);
				temp[0] = sdf.format(c2.getTimeInMillis());
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return temp;
	}
	
	@SuppressLint("SimpleDateFormat")
	private int caculateDaysFromNow(String calDate) {
		int days = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date d = sdf.parse(calDate);
			// The dates are parsed as local midnight and the difference is truncated to whole
			// days, so today gives 0 and yesterday gives 1 at any hour. Future dates come out
			// negative, and a parse failure returns 0, which places the point at today.
			days = (int) ((System.currentTimeMillis() - d.getTime()) / (24 * 3600 * 1000));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return days;
	}
	
	private int caculateMonthInt(String calDate) {
		// Characters 5 to 7 of yyyy-MM-dd are the month; "09" gives 9.
		String month = calDate.substring(5, 7);
		if(month.startsWith("0")) {
			return Integer.parseInt(month.substring(1, 2));
		}
		return Integer.parseInt(month);
	}
}
