/*
 * Custom view that draws two concentric ring tracks in a fixed 230dp square with a picture in the
 * middle. Once setAngle has been called, it also draws two progress arcs that start at the top: a
 * red one on the outer ring and a white one on the inner ring. Each arc gets round caps, drawn as
 * circles at both ends, and a rotated arrow bitmap on its leading cap. Angles are degrees
 * clockwise from 12 o'clock, and setAngle clamps them before requesting a redraw. Bitmaps are
 * decoded on every draw and held in fields until the next draw or reyleBitmap.
 */
package com.ralrano.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.gikoomlp.phone.midh.R;
import com.ralrano.utils.GeneralTools;

/**
 * 进度条
 * 
 *
 */
public class DashboardeArcView extends View {
	private Context mContext;
	private float mStrokeWidth = 0;
	private float mWidth = 0;
	private float mHeight = 0;
	private Paint mPaint;
	private Paint mProgressPaint;
	private Bitmap mbg;
	private Bitmap mArrowWhite;
	private Bitmap mArrowGrey;
	/**
	 * -1 means no angle has been set yet, and onDraw skips the progress arcs until setAngle stores
	 * values.
	 */
	private float mMineAngle = -1;
	private float mOhterAngle = -1;
	/**
	 * This is the number of degrees trimmed from each end of the outer arc. The arc then runs
	 * between the centres of the two cap circles, so the caps add the rounded ends. The inner ring
	 * uses mCutAngle2.
	 */
	private float mCutAngle = 4;
	private float mCutAngle2 = (float) 4.5;

	public DashboardeArcView(Context context) {
		this(context, null);
	}

	public DashboardeArcView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DashboardeArcView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext=context;
		mPaint = new Paint();
		mProgressPaint = new Paint();
		initData();
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		this.mWidth = GeneralTools.dip2px(mContext, 230);
		this.mHeight = mWidth;
		this.mStrokeWidth = GeneralTools.dip2px(mContext, 20);
	}

	/**
	 * 设置进度
	 * 
	 * @param myAngle
	 * @param elseAngle
	 */
	public void setAngle(float myAngle, float elseAngle) {
		// Each angle is raised to at least twice its cut angle, so the trimmed sweep (angle minus
		// two cuts) is never negative. For example, an outer value of 5 becomes 8, and any inner
		// value up to 9 becomes 9.
		if(myAngle>mCutAngle*2){
			mMineAngle = myAngle;
		}else{
			mMineAngle = mCutAngle*2;
		}
		if(elseAngle>mCutAngle2*2){
			mOhterAngle=elseAngle;
		}else{
			mOhterAngle=mCutAngle2*2;
		}
		// postInvalidate may be called off the UI thread, and the redraw then runs on the UI
		// thread.
		postInvalidate();
	}
	/**
	 * 回收
	 */
	public void reyleBitmap(){
		// This frees the three cached bitmaps. A later draw decodes the background and arrows
		// again, because onDraw reloads them every time.
		if(mArrowGrey!=null){
			mArrowGrey.recycle();
			mArrowGrey=null;
		}
		if(mArrowWhite!=null){
			mArrowWhite.recycle();
			mArrowWhite=null;
		}
		if(mbg!=null){
			mbg.recycle();
			mbg=null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawArcShape(canvas);
		// setAngle always stores at least 8 and 9, so after the first call both checks pass
		// together.
		if (mMineAngle >= 0 && mOhterAngle >= 0) {
			drawArcProgress(canvas);
		}
	}

	/**
	 * 形状
	 * 
	 * @param canvas
	 */
	private void drawArcShape(Canvas canvas) {
		// 最外圈
		mPaint.setColor(Color.parseColor("#14760034"));
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mStrokeWidth);
		mPaint.setAntiAlias(true);
		// The stroke is centred on the path, so the rectangle is inset by half a stroke to keep
		// the ring inside the square. With a 20px stroke and a 230px width, it spans 10 to 220.
		RectF rect = new RectF(mStrokeWidth / 2, mStrokeWidth / 2, mHeight - mStrokeWidth / 2, mWidth - mStrokeWidth / 2);
		canvas.drawArc(rect, 0, 360, false, mPaint);
		// 收缩圈
		mPaint.setColor(Color.parseColor("#14ffffff"));
		// The inner ring is inset by one more stroke width, so it sits directly inside the outer
		// ring with no gap.
		RectF rect2 = new RectF(mStrokeWidth / 2 + mStrokeWidth, mStrokeWidth / 2 + mStrokeWidth, mHeight - mStrokeWidth / 2 - mStrokeWidth, mWidth
				- mStrokeWidth / 2 - mStrokeWidth);
		canvas.drawArc(rect2, 0, 360, false, mPaint);
		
		// The previous background bitmap is recycled before decoding again, so repeated draws hold
		// only one copy.
		if(mbg!=null){
			mbg.recycle();
			mbg=null;
		}
		mbg=BitmapFactory.decodeResource(getResources(), R.drawable.ic_v4_dashboard_birde);
		// The centre picture fills the square inset by three stroke widths, which keeps it inside
		// both rings.
		RectF dstRect=new RectF(mStrokeWidth*3,mStrokeWidth*3,mWidth-mStrokeWidth*3,mWidth-mStrokeWidth*3);
		canvas.drawBitmap(mbg, null, dstRect, null);
	}

	/**
	 * 绘制进度条
	 * 
	 * @param canvas
	 */
	private void drawArcProgress(Canvas canvas) {
		mProgressPaint.setStyle(Paint.Style.STROKE);
		mProgressPaint.setStrokeWidth(mStrokeWidth);
		mProgressPaint.setAntiAlias(true);
		mProgressPaint.setColor(Color.parseColor("#ff260a"));
		// At the clamped minimum the sweep is exactly zero, so no arc is drawn and only the two
		// caps show.
		if(mMineAngle-2*mCutAngle>0){
			RectF rect = new RectF(mStrokeWidth / 2, mStrokeWidth / 2, mHeight - mStrokeWidth / 2, mWidth - mStrokeWidth / 2);
			// Canvas angle 270 is 12 o'clock, so the arc starts one cut past the top and ends one
			// cut short of mMineAngle.
			canvas.drawArc(rect, 270+mCutAngle, mMineAngle-2*mCutAngle, false, mProgressPaint);
		}
		//画圆
		Paint p=new Paint();
		p.setAntiAlias(true);
		p.setColor(Color.parseColor("#ff260a"));
		// Cap centres use a circle of radius r = mWidth/2 - mStrokeWidth/2 around the view centre.
		// The point at angle a clockwise from the top is (centre + r sin a, centre - r cos a), and
		// y is kept relative to mStrokeWidth/2. For example, a = 90 gives x = r and y = r, which
		// lands on the right edge at mid height.
		float x=(float) (Math.sin(Math.toRadians(mCutAngle))*(mWidth/2-mStrokeWidth/2));
		float y=mWidth/2-mStrokeWidth/2-(float)(Math.cos(Math.toRadians(mCutAngle))*(mWidth/2-mStrokeWidth/2));
		canvas.drawCircle(mWidth/2+x, mStrokeWidth/2+y, mStrokeWidth/2, p);
		float x2=(float) (Math.sin(Math.toRadians(mMineAngle-mCutAngle))*(mWidth/2-mStrokeWidth/2));
		float y2=mWidth/2-mStrokeWidth/2-(float)(Math.cos(Math.toRadians(mMineAngle-mCutAngle))*(mWidth/2-mStrokeWidth/2));
		canvas.drawCircle(mWidth/2+x2, mStrokeWidth/2+y2, mStrokeWidth/2, p);
		// 白色箭头
		RectF dstRect = new RectF(mWidth / 2 + x2 - mStrokeWidth / 3, mStrokeWidth / 2 + y2 - mStrokeWidth / 3, mWidth / 2 + x2 + mStrokeWidth / 3, mStrokeWidth / 2 + y2 + mStrokeWidth
				/ 3);
		// The freshly decoded source is copied into a new bitmap rotated by the same angle as the
		// arc end. The source is then recycled after drawing, and only the rotated copy is kept in
		// the field.
		Bitmap dstbmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_v4_dashboard_arrow_white);
		if (mArrowWhite != null) {
			mArrowWhite.recycle();
			mArrowWhite = null;
		}
		Matrix matrix = new Matrix();
		matrix.postScale(1, 1);
		matrix.postRotate(mMineAngle);
		mArrowWhite = Bitmap.createBitmap(dstbmp, 0, 0, dstbmp.getWidth(), dstbmp.getHeight(), matrix, true);
		canvas.drawBitmap(mArrowWhite, null, dstRect, null);
		if (dstbmp != null) {
			dstbmp.recycle();
		}
		// The same paint is reused in white for the second arc on the inner ring.
		mProgressPaint.setColor(Color.WHITE);
		if(mOhterAngle-2*mCutAngle2>0){
			RectF rect2 = new RectF(mStrokeWidth / 2 + mStrokeWidth, mStrokeWidth / 2 + mStrokeWidth, mHeight - mStrokeWidth / 2 - mStrokeWidth, mWidth
					- mStrokeWidth / 2 - mStrokeWidth);
			canvas.drawArc(rect2, 270+mCutAngle2, mOhterAngle-2*mCutAngle2, false, mProgressPaint);
		}
		//画圆
		p.setColor(Color.parseColor("#ffffff"));
		// The cap geometry matches the outer arc, with the radius shortened by one stroke width so
		// the caps sit on the inner ring.
		float x3=(float) (Math.sin(Math.toRadians(mCutAngle2))*(mWidth/2-mStrokeWidth/2-mStrokeWidth));
		float y3=mWidth/2-mStrokeWidth/2-(float)(Math.cos(Math.toRadians(mCutAngle2))*(mWidth/2-mStrokeWidth/2-mStrokeWidth));
		canvas.drawCircle(mWidth/2+x3, mStrokeWidth/2+y3, mStrokeWidth/2, p);
		float x4=(float) (Math.sin(Math.toRadians(mOhterAngle-mCutAngle2))*(mWidth/2-mStrokeWidth/2-mStrokeWidth));
		float y4=mWidth/2-mStrokeWidth/2-(float)(Math.cos(Math.toRadians(mOhterAngle-mCutAngle2))*(mWidth/2-mStrokeWidth/2-mStrokeWidth));
		canvas.drawCircle(mWidth/2+x4, mStrokeWidth/2+y4, mStrokeWidth/2, p);
		// 灰色箭头
		RectF dstRect2 = new RectF(mWidth / 2 + x4 - mStrokeWidth / 3, mStrokeWidth / 2 + y4 - mStrokeWidth / 3, mWidth / 2 + x4 + mStrokeWidth / 3, mStrokeWidth / 2 + y4 + mStrokeWidth
				/ 3);
		Bitmap dstbmp2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_v4_dashboard_arrow_grey);
		if (mArrowGrey != null) {
			mArrowGrey.recycle();
			mArrowGrey = null;
		}
		Matrix matrix2 = new Matrix();
		matrix2.postScale(1, 1);
		// The grey arrow is rotated by the inner ring's angle, so it lines up with that arc's
		// leading cap.
		matrix2.postRotate(mOhterAngle);
		mArrowGrey = Bitmap.createBitmap(dstbmp2, 0, 0, dstbmp2.getWidth(), dstbmp2.getHeight(), matrix2, true);
		canvas.drawBitmap(mArrowGrey, null, dstRect2, null);
		if (dstbmp2 != null) {
			dstbmp2.recycle();
		}

	}

}
