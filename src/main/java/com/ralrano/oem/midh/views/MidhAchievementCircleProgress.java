/*
 * Custom View that draws a ring gauge: a base ring, thin outline circles, a progress arc starting
 * at -135 degrees, a bitmap marker and an inner circle. setProgress stores the target and starts
 * ProgressAnimation, whose applyTransformation sets mSweepAnglePercent each frame and calls
 * postInvalidate, so onDraw picks up the new sweep. All geometry is recomputed from the measured
 * size on every draw.
 */
package com.ralrano.oem.midh.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.gikoomlp.phone.midh.R;

/**
 * 工作绩效fragment中用到的自定义的圆形progress控件，可以实现动画的绘制。
 * 
 */
public class MidhAchievementCircleProgress extends View {

	// view的总的宽度
	private int mWidth;
	// view的总的高度
	private int mHeight;
	// progress的整圆半径
	private int mRadius;
	// 画笔
	private Paint mPathPaint;
	// 画笔的宽度
	private int mPathWidth;
	// 进度条的最大值
	private int mMax = 100;
	// 进度条的默认位置
	private int mProgress = 0;
	// 圆弧oval轨迹
	private RectF mOvalRect;
	// 小飞碟的Bitmap
	private Bitmap mRocketBitmap;
	// 偏移的宽度
	private int mRocketBitmapOffsetX;
	// 偏移的高度
	private int mRocketBitmapOffsetY;
	// 目前progress的位置,数组的长=2
	private float[] mPos = new float[2];
	// tan切线[x,y]
	private float[] mTan = new float[2];
	// 进度条动画
	private ProgressAnimation mProgressAnim;
	// 用来平移小飞碟图片的矩阵
	private Matrix mMatrix;

	// 圆弧扫过的角度
	private float mSweepAnglePercent;

	public MidhAchievementCircleProgress(Context context) {
		this(context, null);
	}

	public MidhAchievementCircleProgress(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	// 初始化一些基本数据
	public MidhAchievementCircleProgress(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs);
		mMatrix = new Matrix();
		//默认值，是由dip转化为px的。
		mPathWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, context.getResources().getDisplayMetrics());
		mPathPaint = new Paint();
		mPathPaint.setAntiAlias(true);
		mPathPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mPathPaint.setStyle(Paint.Style.STROKE);
		mPathPaint.setDither(true);
		mPathPaint.setStrokeJoin(Paint.Join.ROUND);
		mPathPaint.setStrokeWidth(mPathWidth);
		// 小图标
		mRocketBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.midh_work_performance_rocket);
		// 偏移是用小图片宽度的一半，默认只需要用此值即可
		mRocketBitmapOffsetX = mRocketBitmap.getWidth() / 2;
		// Half the bitmap size, subtracted from a point so the bitmap is centred on it.
		mRocketBitmapOffsetY = mRocketBitmap.getHeight() / 2;
		//实例化
		mOvalRect = new RectF();
		mProgressAnim = new ProgressAnimation();
	}

	// ---------------------------------------绘制---------------------------------------

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		//基础值，由mWidth来决定
		mWidth = getMeasuredWidth();
		mHeight = getMeasuredHeight();
		// The radius comes from the width alone, and the height is used only for the centre; the
		// stroke is centred on the radius, so the ring's outer edge lies half a stroke inside the
		// view edge.
		mRadius = (int) (getMeasuredWidth() /2  - mPathWidth);
		//绘制蓝色底圈
		mPathPaint.setStrokeWidth(mPathWidth);
		mPathPaint.setColor(Color.parseColor("#49b4f3"));
		canvas.drawCircle(mWidth / 2, mHeight / 2, mRadius, mPathPaint);
		//绘制外圈外延线条
		mPathPaint.setStrokeWidth(0.5f);
		mPathPaint.setColor(Color.parseColor("#d2d1c4"));
		// Each outline circle sits 0.5 px beyond the base ring's outer or inner stroke edge.
		canvas.drawCircle(mWidth / 2, mHeight / 2, mRadius + mPathWidth / 2 + 0.5f, mPathPaint);
		//绘制内圈内延线条
		canvas.drawCircle(mWidth / 2, mHeight / 2, mRadius - mPathWidth / 2 - 0.5f, mPathPaint);
		//画进度圆弧
		mPathPaint.setStrokeWidth(mPathWidth);
		mPathPaint.setColor(Color.parseColor("#f2e769"));
		//设置进度条圆头形状
		mPathPaint.setStrokeCap(Paint.Cap.ROUND);
		// 圆弧的位置
		mOvalRect.set(mWidth / 2 - mRadius, mHeight
				/ 2 - mRadius, mWidth / 2 + mRadius, mHeight / 2 + mRadius);
		// 从-135度开始，按mSweepAnglePercent画圆弧
		canvas.drawArc(mOvalRect, -135.0f, mSweepAnglePercent,
				false, mPathPaint);

		// 小飞碟画在从-135度起、扫过359度的圆弧终点处
		Path circlePath = new Path();
		// The path ends just short of -135 degrees and close() joins it back to the start, so the
		// measured end point stays near -135 degrees and the marker does not move with progress.
		circlePath.addArc(mOvalRect, -135.0f, 359.0f);
		circlePath.close();
		// 测量路径
		PathMeasure mPathMeasure = new PathMeasure(circlePath, false);
		// 获取路径终点的位置以及切线
		mPathMeasure.getPosTan((float) mPathMeasure.getLength(),
				mPos, mTan);
		// 重置矩阵
		mMatrix.reset();
		// 重新设置坐标，让图片中心落在该点上
		mMatrix.postTranslate(mPos[0] - mRocketBitmapOffsetX, mPos[1]
				- mRocketBitmapOffsetY);
		// 画小飞碟
		canvas.drawBitmap(mRocketBitmap, mMatrix, null);

		//中间的圆形线条
		mPathPaint.setStrokeWidth(1.5f);
		mPathPaint.setColor(Color.parseColor("#5d6c80"));
		// E.g. radius 100 px with a 14 px stroke gives an inner circle of radius 51.
		canvas.drawCircle(mWidth / 2, mHeight / 2, mRadius - 3.5f * mPathWidth, mPathPaint);
	}

	// ---------------------------提供调用的方法---------------------------------
	/**
	 * 设置进度条的最大值
	 * @param max
	 */
	public void setMax(int max) {
		// Does not redraw by itself; the new max takes effect on the next animation frame.
		this.mMax = max;
	}

	/**
	 * 设置progress轨迹的位置
	 * 
	 * @param progress
	 */
	public void setProgress(int progress, int timeMillis) {
		this.mProgress = progress;
		// 设置动画时长
		mProgressAnim.setDuration(timeMillis);
		// Starting the animation on this view is what drives applyTransformation and the redraws.
		startAnimation(mProgressAnim);
	}

	/**
	 * progress的动画
	 * 
	 */
	public class ProgressAnimation extends Animation {

		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			// 动画未结束时，根据interpolatedTime计算当前角度；结束时则是最终角度。
			if (interpolatedTime < 1.0f) {
				// E.g. progress 13, max 100 at half time gives 23.4 degrees; the final frame uses
				// integer arithmetic, 13*360/100 = 46, so the end angle is truncated.
				mSweepAnglePercent = mProgress
						* interpolatedTime * 360.0f / mMax;
			} else {
				mSweepAnglePercent = mProgress
						* 360 / mMax;
			}
			// 每一帧都重绘
			postInvalidate();
		}
	}

}
