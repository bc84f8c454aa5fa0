/*
 * Draws a large stroked circle sized from the screen dimensions, with six category icons placed at
 * eighth-of-a-circumference slots along it and, when enabled, a label image at a fixed point on
 * it. The constructor builds the geometry, the icons, the path and the start positions in that
 * order, because each step reads fields set by the one before it. A caller reports swipe progress
 * through startLeftPathAnimation or startRightPathAnimation. These slide every icon up to one slot
 * away from the base positions and scales that changeDistanceIncrement stored for the settled
 * page. drawSelectedPageIcon swaps in the matching label, and every one of these ends in a redraw,
 * where onDraw reads the shared distance and scale fields to place each icon.
 */
package com.ralrano.oem.midh.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.gikoomlp.phone.midh.R;
import com.ralrano.utils.GeneralTools;

public class MidhAchievementCircleView extends View {
	// 临时存放圆上某点坐标
	private float[] mPos;
	// 临时存放影响该点的正切
	private float[] mTan;
	/**
	 * Reused for every bitmap drawn in onDraw, so it is reset before each icon's translate and
	 * scale.
	 */
	private Matrix mMatrix; 
	
	// 圆弧的坐标
	private float mCoordX;
	/**
	 * Together with mCoordX this is the circle center. It lies YOffset below the line at screen
	 * height minus status bar and title, so the circle crosses that line exactly at x = 0 and x =
	 * screenWidth.
	 */
	private float mCoordY;
	// 圆弧的半径
	private float mRadius;
	// 笔
	private Paint mPaint;
	// 路径
	private Path mAnimPath;
	// 计算类
	private PathMeasure mPathMeasure;
	
	// 图标
	private Bitmap mServiceExperienceBm; // 服务体验
	private Bitmap mServiceQualityBm; // 服务质量
	private Bitmap mWorkPerformanceBm; // 工作业绩
	private Bitmap mCourseLearningBm; // 课程学习
	private Bitmap mVideoTrainingBm; // 视频风采
	private Bitmap mCommunityBm; // 社区参与
	/**
	 * Label image replaced by drawSelectedPageIcon, which recycles the previous one first. onDraw
	 * draws it only while mDrawSelectedFlag is true.
	 */
	private Bitmap mSelectedBm; // 选中的按钮
	
	// 底部图标居中偏移量
	private int mServiceExperienceBmOffsetX;
	private int mServiceExperienceBmOffsetY;
	private int mServiceQualityBmOffsetX;
	private int mServiceQualityBmOffsetY;
	private int mWorkPerformanceBmOffsetX;
	private int mWorkPerformanceBmOffsetY;
	private int mCourseLearningBmOffsetX;
	private int mCourseLearningBmOffsetY;
	private int mVideoTrainingBmOffsetX;
	private int mVideoTrainingBmOffsetY;
	private int mCommunityBmOffsetX;
	private int mCommunityBmOffsetY;
	/**
	 * Half the label's width and height, truncated by integer division before being stored as
	 * floats.
	 */
	private float mSelectedBmOffsetX;
	private float mSelectedBmOffsetY;
	
	// 指示图标在路径上的距离
	private float mServiceExperienceDistance; // 服务体验
	/**
	 * Current distance along mAnimPath for each icon, passed to getPosTan in onDraw. The swipe
	 * methods rewrite these as base plus or minus a fraction of one slot, and onDraw wraps values
	 * that reach the path length back to 0.
	 */
	private float mServiceQualityDistance; // 服务质量
	private float mWorkPerformanceDistance; // 工作业绩
	private float mCourseLearningDistance; // 课程学习
	private float mVideoTrainingDistance; // 视频风采
	private float mCommunityDistance; // 社区参与
	// 彼此之间的距离增量
	private float mServiceExperienceIncrement;
	/**
	 * Base distance for each icon on the settled page, always a whole number of eighths of
	 * mPathLength. The swipe methods add their offset to these, and the left-swipe method resets a
	 * value to 0 once it reaches the full length.
	 */
	private float mServiceQualityIncrement;
	private float mWorkPerformanceIncrement;
	private float mCourseLearningIncrement;
	private float mVideoTrainingIncrement;
	private float mCommunityIncrement;
	
	// 放大系数
	private float mScaleMaxLevel;
	/**
	 * Current scale of each icon about its own center, between 1 and mScaleMaxLevel during swipes.
	 */
	private float mServiceExperienceScale;
	private float mServiceQualityScale;
	private float mWorkPerformanceScale;
	private float mCourseLearningScale;
	private float mVideoTrainingScale;
	private float mCommunityScale;
	// 放大增量
	private float mServiceExperienceScaleIncrement;
	/**
	 * Base scale for each icon on the settled page. changeDistanceIncrement sets at most one of
	 * these to mScaleMaxLevel and the rest to 1.
	 */
	private float mServiceQualityScaleIncrement;
	private float mWorkPerformanceScaleIncrement;
	private float mCourseLearningScaleIncrement;
	private float mVideoTrainingScaleIncrement;
	private float mCommunityScaleIncrement;
	
	// 绘制路径总长度
	private float mPathLength;
	/**
	 * Last page passed to changeDistanceIncrement. The swipe methods compare it with each icon's
	 * page numbers to decide which icon grows or shrinks.
	 */
	private int mCurrentSelectedPage;
	
	/**
	 * Set only by drawSelectedPageIcon, and cleared by changeDistanceIncrement and both swipe
	 * methods, so the label disappears as soon as a swipe starts.
	 */
	private boolean  mDrawSelectedFlag;

	/**
	 * Delegates to the two-argument constructor with no attributes.
	 */
	public MidhAchievementCircleView(Context context) {
		this(context, null);
	}

	public MidhAchievementCircleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The init calls must keep this order: the path needs the center and radius, and the start
	 * distances need the path length.
	 */
	public MidhAchievementCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		// 初始化圆弧路径
		initPathCoord(context);
		// 初始化图标
		initCircleBars(context);
		// 初始化图标移动路径
		initAnimPath(Direction.CCW);
		// 初始化图标移动增量
		initDistance();
	}
	
	// 获取status bar的高度
	public int getStatusBarHeight() { 
	      // Looks up the platform dimension by name. It returns 0 when the resource id is not
	      // found, which leaves the circle center lower by that amount.
	      int result = 0;
	      int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
	      if (resourceId > 0) {
	          result = getResources().getDimensionPixelSize(resourceId);
	      } 
	      return result;
	}
	
	/**
	 * Sets up the stroke paint, center and radius. The context is cast to Activity, so the view
	 * must be created with an Activity context or the cast throws.
	 */
	private void initPathCoord(Context context) {
		mPaint = new Paint();
		mPaint.setAntiAlias(true); // 消除锯齿
		mPaint.setColor(Color.parseColor("#4b5b72")); // 设置画笔颜色		
		// Converts 8dp to pixels and truncates. For example, at density 3 this gives 24.
		int stokeWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
		mPaint.setStrokeWidth(stokeWidth); // 设置画笔宽度
		mPaint.setStyle(Paint.Style.STROKE); // 空心实现
		
		// 探测圆的中心点
		int screenWidth = GeneralTools.getScreenWidth((Activity) context);
		int screenHeigth = GeneralTools.getScreenHeight((Activity) context);
		// Integer arithmetic gives two thirds of half the width. With screenWidth 1080: 1080 / 2 =
		// 540, * 2 = 1080, / 3 = 360. The radius below is then sqrt(540² + 360²) ≈ 649, the
		// distance from the center to the screen's left and right edges on the line YOffset above
		// it.
		float YOffset = screenWidth / 2 * 2 / 3;
		int titleHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics());
		mCoordX = screenWidth / 2;
		mCoordY = screenHeigth - getStatusBarHeight() - titleHeight + YOffset;

		// 半径
		mRadius = (float) Math.sqrt(Math.pow(mCoordX, 2) + Math.pow(YOffset, 2));
	}
	
	/**
	 * Decodes the six icons once. Each offset is half the bitmap size, so translating by the path
	 * point minus the offset centers the icon on that point. An odd width such as 101 gives 50.
	 */
	private void initCircleBars(Context context) {
		// 服务体验
		mServiceExperienceBm = BitmapFactory.decodeResource(getResources(), R.drawable.midh_service_experience);	
		mServiceExperienceBmOffsetX = mServiceExperienceBm.getWidth() / 2;
		mServiceExperienceBmOffsetY = mServiceExperienceBm.getHeight() / 2;
		// 服务质量		
		mServiceQualityBm = BitmapFactory.decodeResource(getResources(), R.drawable.midh_service_quality);	
		mServiceQualityBmOffsetX = mServiceQualityBm.getWidth() / 2;
		mServiceQualityBmOffsetY = mServiceQualityBm.getHeight() / 2;
		// 工作业绩		
		mWorkPerformanceBm = BitmapFactory.decodeResource(getResources(), R.drawable.midh_work_performance);
		mWorkPerformanceBmOffsetX = mWorkPerformanceBm.getWidth() / 2;
		mWorkPerformanceBmOffsetY = mWorkPerformanceBm.getHeight() / 2;
		// 课程学习		
		mCourseLearningBm = BitmapFactory.decodeResource(getResources(), R.drawable.midh_course_learning);
		mCourseLearningBmOffsetX = mCourseLearningBm.getWidth() / 2;
		mCourseLearningBmOffsetY = mCourseLearningBm.getHeight() / 2;
		// 视频风采		
		mVideoTrainingBm = BitmapFactory.decodeResource(getResources(), R.drawable.midh_video_training);
		mVideoTrainingBmOffsetX = mVideoTrainingBm.getWidth() / 2;
		mVideoTrainingBmOffsetY = mVideoTrainingBm.getHeight() / 2;
		// 社区参与
		mCommunityBm = BitmapFactory.decodeResource(getResources(), R.drawable.midh_community);
		mCommunityBmOffsetX = mCommunityBm.getWidth() / 2;
		mCommunityBmOffsetY = mCommunityBm.getHeight() / 2;
	}
	
	// Path.Direction.CW-顺时针，Path.Direction.CCW-逆时针
	private void initAnimPath(Direction direction) {
		// 圆弧路径
		mAnimPath = new Path();
		// Square that bounds the circle. addArc angle 0 is the rightmost point, so distance 0 on
		// the path sits at (mCoordX + mRadius, mCoordY).
		RectF rectF = new RectF(
				mCoordX - mRadius, mCoordY - mRadius, 
				mCoordX + mRadius, mCoordY + mRadius);
		
		if (direction == Direction.CW) { // 顺时针
			mAnimPath.addArc(rectF, 0, 359);
		} else { // 逆时针
			// A negative sweep runs counter-clockwise on screen, so with CCW, distance mPathLength
			// / 4 lands near the top of the circle.
			mAnimPath.addArc(rectF, 0, -359);
		}
		
		// The arc stops one degree short, and close() adds a straight segment across that gap. The
		// path is therefore closed, and its measured length is the arc plus that short chord.
		mAnimPath.close(); // 用直线连接封闭曲线
		
		// 获取路径的长度
		mPathMeasure = new PathMeasure(mAnimPath, false);
		// Roughly 2πr. With r ≈ 649 that is about 4078 pixels, so one slot of an eighth is about
		// 510.
		mPathLength = mPathMeasure.getLength();
	}
	
	// 每个单位的距离增量
	private void initDistance() {
		// Places the icons one eighth apart, counting down from 8: service experience at 0, then
		// 7, 6, 5, 4 and 3 eighths. The 1 and 2 eighth slots stay empty. These match
		// changeDistanceIncrement(0), so a later call with page 0 reproduces this layout.
		mServiceExperienceIncrement = 0 * mPathLength / 8;
		mServiceQualityIncrement = 7 * mPathLength / 8;
		mWorkPerformanceIncrement = 6 * mPathLength / 8;
		mCourseLearningIncrement = 5 * mPathLength / 8;
		mVideoTrainingIncrement = 4 * mPathLength / 8;
		mCommunityIncrement = 3 * mPathLength / 8;
		
		mServiceExperienceDistance = mServiceExperienceIncrement;
		mServiceQualityDistance = mServiceQualityIncrement;
		mWorkPerformanceDistance = mWorkPerformanceIncrement;
		mCourseLearningDistance = mCourseLearningIncrement;
		mVideoTrainingDistance = mVideoTrainingIncrement;
		mCommunityDistance = mCommunityIncrement;
		
		// Largest scale an icon reaches during a swipe. The swipe formulas move by mScaleMaxLevel
		// - 1 = 0.6 per full page.
		mScaleMaxLevel = 1.6f;
		mServiceExperienceScaleIncrement = 1;
		mServiceExperienceScale = 1;
		mServiceQualityScaleIncrement = 1;
		mServiceQualityScale = 1;
		mWorkPerformanceScaleIncrement = 1;
		mWorkPerformanceScale = 1;
		mCourseLearningScaleIncrement = 1;
		mCourseLearningScale = 1;
		mVideoTrainingScaleIncrement = 1;
		mVideoTrainingScale = 1;
		mCommunityScaleIncrement = 1;
		mCommunityScale = 1;
		
		// Scratch output arrays shared by every getPosTan call in onDraw. Each icon reads mPos
		// before the next call overwrites it.
		mPos = new float[2];
		mTan = new float[2];
		
		mMatrix = new Matrix();
	}
	
	// 绘图板
	@Override
	// 当调用invalidate方法时，就会自动调用onDraw方法
	protected void onDraw(Canvas canvas) {	
		// 画圆
		canvas.drawPath(mAnimPath, mPaint);
		
		// 获取路径上指定距离的点的坐标以及这一点的切线
		
		// 服务体验
		if ((int)mServiceExperienceDistance >= (int) mPathLength) {
			// Compares truncated values, so with mPathLength 4078.6 any distance from 4078.0 up
			// wraps to 0. Distance 0 is the same point as the full length on this closed path.
			mServiceExperienceDistance = 0;
		}
		// PathMeasure.getPosTan pins the distance to the range 0 to the length, then writes the
		// point into mPos.
		mPathMeasure.getPosTan(mServiceExperienceDistance, mPos, mTan);
		mMatrix.reset();
		// Translate first so the bitmap center sits on the path point, then scale around that
		// point so the icon grows in place. For example, a 100×100 icon at scale 1.6 spans the
		// point ±80.
		mMatrix.postTranslate(mPos[0] - mServiceExperienceBmOffsetX, mPos[1] - mServiceExperienceBmOffsetY);
		mMatrix.postScale(mServiceExperienceScale, mServiceExperienceScale, mPos[0], mPos[1]);
		canvas.drawBitmap(mServiceExperienceBm, mMatrix, null);
		// 服务质量
		if ((int)mServiceQualityDistance >= (int) mPathLength) {
			mServiceQualityDistance = 0;
		}
		mPathMeasure.getPosTan(mServiceQualityDistance, mPos, mTan);
		mMatrix.reset();
		mMatrix.postTranslate(mPos[0] - mServiceQualityBmOffsetX, mPos[1] - mServiceQualityBmOffsetY);
		mMatrix.postScale(mServiceQualityScale, mServiceQualityScale, mPos[0], mPos[1]);
		canvas.drawBitmap(mServiceQualityBm, mMatrix, null);
		// 工作业绩
		if ((int)mWorkPerformanceDistance >= (int) mPathLength) {
			mWorkPerformanceDistance = 0;
		}
		mPathMeasure.getPosTan(mWorkPerformanceDistance, mPos, mTan);
		mMatrix.reset();
		mMatrix.postTranslate(mPos[0] - mWorkPerformanceBmOffsetX, mPos[1] - mWorkPerformanceBmOffsetY);
		mMatrix.postScale(mWorkPerformanceScale, mWorkPerformanceScale, mPos[0], mPos[1]);
		canvas.drawBitmap(mWorkPerformanceBm, mMatrix, null);
		// 课程学习
		if ((int)mCourseLearningDistance >= (int) mPathLength) {
			mCourseLearningDistance = 0;
		}
		mPathMeasure.getPosTan(mCourseLearningDistance, mPos, mTan);
		mMatrix.reset();
		mMatrix.postTranslate(mPos[0] - mCourseLearningBmOffsetX, mPos[1] - mCourseLearningBmOffsetY);
		mMatrix.postScale(mCourseLearningScale, mCourseLearningScale, mPos[0], mPos[1]);
		canvas.drawBitmap(mCourseLearningBm, mMatrix, null);
		// 视频风采
		if ((int)mVideoTrainingDistance >= (int) mPathLength) {
			mVideoTrainingDistance = 0;
		}
		mPathMeasure.getPosTan(mVideoTrainingDistance, mPos, mTan);
		mMatrix.reset();
		mMatrix.postTranslate(mPos[0] - mVideoTrainingBmOffsetX, mPos[1] - mVideoTrainingBmOffsetY);
		mMatrix.postScale(mVideoTrainingScale, mVideoTrainingScale, mPos[0], mPos[1]);
		canvas.drawBitmap(mVideoTrainingBm, mMatrix, null);
		// 社区参与
		if ((int)mCommunityDistance >= (int) mPathLength) {
			mCommunityDistance = 0;
		}
		mPathMeasure.getPosTan(mCommunityDistance, mPos, mTan);
		mMatrix.reset();
		mMatrix.postTranslate(mPos[0] - mCommunityBmOffsetX, mPos[1] - mCommunityBmOffsetY);
		mMatrix.postScale(mCommunityScale, mCommunityScale, mPos[0], mPos[1]);
		canvas.drawBitmap(mCommunityBm, mMatrix, null);
		
		// 绘制选中按钮
		if (mDrawSelectedFlag) {
			// The label always sits at a quarter of the path, near the top of the circle,
			// regardless of where the icons are.
			mPathMeasure.getPosTan(mPathLength / 4, mPos, mTan);
			mMatrix.reset();
			mMatrix.postTranslate(mPos[0] - mSelectedBmOffsetX, mPos[1] - mSelectedBmOffsetY);
			// Fixed label scale, independent of mScaleMaxLevel.
			mMatrix.postScale(1.3f, 1.3f, mPos[0], mPos[1]);
			canvas.drawBitmap(mSelectedBm, mMatrix, null);
		}
	}
	
	// 左滑时动画(服务体验->服务质量->工作业绩->课程学习->视频风采->社区参与)
	public void startLeftPathAnimation(float positionOffset) {
		// Moves each icon forward by positionOffset of one slot from its base. For example, with
		// mPathLength 4000 and positionOffset 0.5, a base of 3500 becomes 3750. Icon k (service
		// experience 1 through community 6) grows from its base when mCurrentSelectedPage is k and
		// shrinks when it is k + 1.
		mDrawSelectedFlag = false;
		mServiceExperienceDistance = mServiceExperienceIncrement + mPathLength / 8 * positionOffset;
		if (mCurrentSelectedPage == 1) {
			// Page 1, base 1: scale goes 1 + 0.6 × offset, so 1.3 at offset 0.5 and 1.6 at offset
			// 1.
			mServiceExperienceScale = mServiceExperienceScaleIncrement + (mScaleMaxLevel - 1) * positionOffset;
		}
		if (mCurrentSelectedPage == 2) {
			// Page 2, base 1.6 from changeDistanceIncrement: scale goes 1.6 - 0.6 × offset, back
			// to 1 at offset 1.
			mServiceExperienceScale = mServiceExperienceScaleIncrement - (mScaleMaxLevel - 1) * positionOffset;
		}
		
		// A base of a full length, as page 8 gives, is treated as 0, which is the same point on
		// the closed path. This keeps the forward offset from starting past the end.
		mServiceQualityIncrement = (mServiceQualityIncrement >= mPathLength) ? (0) : (mServiceQualityIncrement);
		mServiceQualityDistance = mServiceQualityIncrement + mPathLength / 8 * positionOffset;
		if (mCurrentSelectedPage == 2) {
			mServiceQualityScale = mServiceQualityScaleIncrement + (mScaleMaxLevel - 1) * positionOffset;
		}
		if (mCurrentSelectedPage == 3) {
			mServiceQualityScale = mServiceQualityScaleIncrement - (mScaleMaxLevel - 1) * positionOffset;
		}
		
		mWorkPerformanceIncrement = mWorkPerformanceIncrement >= mPathLength ? 0 : mWorkPerformanceIncrement;
		mWorkPerformanceDistance = mWorkPerformanceIncrement + mPathLength / 8 * positionOffset;
		if (mCurrentSelectedPage == 3) {
			mWorkPerformanceScale = mWorkPerformanceScaleIncrement + (mScaleMaxLevel - 1) * positionOffset;
		}
		if (mCurrentSelectedPage == 4) {
			mWorkPerformanceScale = mWorkPerformanceScaleIncrement - (mScaleMaxLevel - 1) * positionOffset;
		}
		
		mCourseLearningIncrement = mCourseLearningIncrement >= mPathLength ? 0: mCourseLearningIncrement;
		mCourseLearningDistance = mCourseLearningIncrement + mPathLength / 8 * positionOffset;
		if (mCurrentSelectedPage == 4) {
			mCourseLearningScale = mCourseLearningScaleIncrement + (mScaleMaxLevel - 1) * positionOffset;
		}
		if (mCurrentSelectedPage == 5) {
			mCourseLearningScale = mCourseLearningScaleIncrement - (mScaleMaxLevel - 1) * positionOffset;
		}
		
		mVideoTrainingIncrement = (mVideoTrainingIncrement >= mPathLength) ? 0 : mVideoTrainingIncrement;
		mVideoTrainingDistance = mVideoTrainingIncrement + mPathLength / 8 * positionOffset;
		if (mCurrentSelectedPage == 5) {
			mVideoTrainingScale = mVideoTrainingScaleIncrement + (mScaleMaxLevel - 1) * positionOffset;
		}
		if (mCurrentSelectedPage == 6) {
			mVideoTrainingScale = mVideoTrainingScaleIncrement - (mScaleMaxLevel - 1) * positionOffset;
		}
		
		mCommunityIncrement = (mCommunityIncrement >= mPathLength) ? 0 : mCommunityIncrement;
		mCommunityDistance = mCommunityIncrement + mPathLength / 8 * positionOffset;
		if (mCurrentSelectedPage == 6) {
			mCommunityScale = mCommunityScaleIncrement + (mScaleMaxLevel - 1) * positionOffset;
		}
		if (mCurrentSelectedPage == 7) {
			mCommunityScale = mCommunityScaleIncrement - (mScaleMaxLevel - 1) * positionOffset;
		}
		
		invalidateViews();
	}
	
	// 右滑时动画(服务体验<-服务质量<-工作业绩<-课程学习<-视频风采<-社区参与)
	public void startRightPathAnimation(float positionOffset) {
		mDrawSelectedFlag = false;
		// Moves each icon backward by positionOffset of one slot. For icon k the grow block covers
		// pages k + 1 and k + 2, and the shrink block covers pages k and k + 1. On page k + 1 both
		// run and the later shrink sets the final value. The clamps keep the result between 1 and
		// mScaleMaxLevel.
		mServiceExperienceDistance = mServiceExperienceIncrement - mPathLength / 8 * positionOffset;
		// Example on page 3 with offset 0.5: service experience has base 1 and grows to 1.3.
		// Service quality has base 1.6; the grow block gives 1.9, clamped to 1.6, and the shrink
		// block then gives 1.3.
		if (mCurrentSelectedPage == 2 || mCurrentSelectedPage == 3) {
			mServiceExperienceScale = mServiceExperienceScaleIncrement + (mScaleMaxLevel - 1) * positionOffset;
			mServiceExperienceScale = mServiceExperienceScale >= mScaleMaxLevel ? mScaleMaxLevel : mServiceExperienceScale;
		}
		if (mCurrentSelectedPage == 1 || mCurrentSelectedPage == 2) {
			mServiceExperienceScale = mServiceExperienceScaleIncrement - (mScaleMaxLevel - 1) * positionOffset;
			mServiceExperienceScale = mServiceExperienceScale <= 1 ? 1 : mServiceExperienceScale;
		}
		// A base of 0 is replaced by the full length, which marks the same point. Subtracting the
		// offset then moves backward from the end, for example 4000 - 500 × 0.25 = 3875, instead
		// of going negative.
		mServiceQualityIncrement = mServiceQualityIncrement <= 0 ? mPathLength : mServiceQualityIncrement;
		mServiceQualityDistance = mServiceQualityIncrement - mPathLength / 8 * positionOffset;
		if (mCurrentSelectedPage == 3 || mCurrentSelectedPage == 4) {
			mServiceQualityScale = mServiceQualityScaleIncrement + (mScaleMaxLevel - 1) * positionOffset;
			mServiceQualityScale = mServiceQualityScale >= mScaleMaxLevel ? mScaleMaxLevel : mServiceQualityScale;
		}
		if (mCurrentSelectedPage == 2 || mCurrentSelectedPage == 3) {
			mServiceQualityScale = mServiceQualityScaleIncrement - (mScaleMaxLevel - 1) * positionOffset;
			mServiceQualityScale = mServiceQualityScale <= 1 ? 1 : mServiceQualityScale;
		}
		mWorkPerformanceIncrement = mWorkPerformanceIncrement <= 0 ? mPathLength : mWorkPerformanceIncrement;
		mWorkPerformanceDistance = mWorkPerformanceIncrement - mPathLength / 8 * positionOffset;
		if (mCurrentSelectedPage == 4 || mCurrentSelectedPage == 5) {
			mWorkPerformanceScale = mWorkPerformanceScaleIncrement + (mScaleMaxLevel - 1) * positionOffset;
			mWorkPerformanceScale = mWorkPerformanceScale >= mScaleMaxLevel ? mScaleMaxLevel : mWorkPerformanceScale;
		}
		if (mCurrentSelectedPage == 3 || mCurrentSelectedPage == 4) {
			mWorkPerformanceScale = mWorkPerformanceScaleIncrement - (mScaleMaxLevel - 1) * positionOffset;
			mWorkPerformanceScale = mWorkPerformanceScale <= 1 ? 1 : mWorkPerformanceScale;
		}
		mCourseLearningIncrement = mCourseLearningIncrement <= 0 ? mPathLength : mCourseLearningIncrement;
		mCourseLearningDistance = mCourseLearningIncrement - mPathLength / 8 * positionOffset;
		if (mCurrentSelectedPage == 5 || mCurrentSelectedPage == 6) {
			mCourseLearningScale = mCourseLearningScaleIncrement + (mScaleMaxLevel - 1) * positionOffset;
			mCourseLearningScale = mCourseLearningScale >= mScaleMaxLevel ? mScaleMaxLevel : mCourseLearningScale;
		}
		if (mCurrentSelectedPage == 4 || mCurrentSelectedPage == 5) {
			mCourseLearningScale = mCourseLearningScaleIncrement - (mScaleMaxLevel - 1) * positionOffset;
			mCourseLearningScale = mCourseLearningScale <= 1 ? 1 : mCourseLearningScale;
		}
		mVideoTrainingIncrement = mVideoTrainingIncrement  <= 0 ? mPathLength : mVideoTrainingIncrement;
		mVideoTrainingDistance = mVideoTrainingIncrement - mPathLength / 8 * positionOffset;
		if (mCurrentSelectedPage == 6 || mCurrentSelectedPage == 7) {
			mVideoTrainingScale = mVideoTrainingScaleIncrement + (mScaleMaxLevel - 1) * positionOffset;
			mVideoTrainingScale = mVideoTrainingScale >= mScaleMaxLevel ? mScaleMaxLevel : mVideoTrainingScale;
		}
		if (mCurrentSelectedPage == 5 || mCurrentSelectedPage == 6) {
			mVideoTrainingScale = mVideoTrainingScaleIncrement - (mScaleMaxLevel - 1) * positionOffset;
			mVideoTrainingScale = mVideoTrainingScale <= 1 ? 1 : mVideoTrainingScale;
		}
		mCommunityIncrement = mCommunityIncrement <= 0 ? mPathLength : mCommunityIncrement;
		mCommunityDistance = mCommunityIncrement - mPathLength / 8 * positionOffset;
		if (mCurrentSelectedPage == 7 || mCurrentSelectedPage == 8) {
			mCommunityScale = mCommunityScaleIncrement + (mScaleMaxLevel - 1) * positionOffset;
			mCommunityScale = mCommunityScale >= mScaleMaxLevel ? mScaleMaxLevel : mCommunityScale;
		}
		if (mCurrentSelectedPage == 6 || mCurrentSelectedPage == 7) {
			mCommunityScale = mCommunityScaleIncrement - (mScaleMaxLevel - 1) * positionOffset;
			mCommunityScale = mCommunityScale <= 1 ? 1 : mCommunityScale;
		}
		
		invalidateViews();
	}
	
	/**
	 * Stores the settled page and rebuilds the base layout for it. For pages 0 to 8, icon i
	 * (service experience 0 through community 5) gets ((page - i) mod 8) eighths, except that page
	 * 8 gives service experience a full length instead of 0. With mPathLength 4000 and page 3, the
	 * bases are 1500, 1000, 500, 0, 3500 and 3000.
	 */
	public void changeDistanceIncrement(int currentSelectedPage) {
		mDrawSelectedFlag = false;
		mCurrentSelectedPage = currentSelectedPage;
		switch (currentSelectedPage) {
		case 0: {
			mServiceExperienceIncrement = 0 * mPathLength / 8;
			mServiceQualityIncrement = 7 * mPathLength / 8;
			mWorkPerformanceIncrement = 6 * mPathLength / 8;
			mCourseLearningIncrement = 5 * mPathLength / 8;
			mVideoTrainingIncrement= 4 * mPathLength / 8;
			mCommunityIncrement = 3 * mPathLength / 8;
			
			mServiceExperienceScaleIncrement = 1;
			mServiceQualityScaleIncrement = 1;
			mWorkPerformanceScaleIncrement = 1;
			mCourseLearningScaleIncrement = 1;
			mVideoTrainingScaleIncrement= 1;
			mCommunityScaleIncrement = 1;
			break;
		}
		case 1: {
			mServiceExperienceIncrement = 1 * mPathLength / 8;
			mServiceQualityIncrement = 0 * mPathLength / 8;
			mWorkPerformanceIncrement = 7 * mPathLength / 8;
			mCourseLearningIncrement = 6 * mPathLength / 8;
			mVideoTrainingIncrement= 5 * mPathLength / 8;
			mCommunityIncrement = 4 * mPathLength / 8;
			
			mServiceExperienceScaleIncrement = 1;
			mServiceQualityScaleIncrement = 1;
			mWorkPerformanceScaleIncrement = 1;
			mCourseLearningScaleIncrement = 1;
			mVideoTrainingScaleIncrement= 1;
			mCommunityScaleIncrement = 1;
			break;
		}
		case 2: {
			mServiceExperienceIncrement = 2 * mPathLength / 8;
			mServiceQualityIncrement = 1 * mPathLength / 8;
			mWorkPerformanceIncrement = 0 * mPathLength / 8;
			mCourseLearningIncrement = 7 * mPathLength / 8;
			mVideoTrainingIncrement= 6 * mPathLength / 8;
			mCommunityIncrement = 5 * mPathLength / 8;
			
			// On pages 2 to 7, icon page - 2 starts at full scale. This matches the icon that the
			// swipe methods shrink on that page.
			mServiceExperienceScaleIncrement = mScaleMaxLevel;
			mServiceQualityScaleIncrement = 1;
			mWorkPerformanceScaleIncrement = 1;
			mCourseLearningScaleIncrement = 1;
			mVideoTrainingScaleIncrement= 1;
			mCommunityScaleIncrement = 1;
			break;
		}
		case 3: {
			mServiceExperienceIncrement = 3 * mPathLength / 8;
			mServiceQualityIncrement = 2 * mPathLength / 8;
			mWorkPerformanceIncrement = 1 * mPathLength / 8;
			mCourseLearningIncrement = 0 * mPathLength / 8;
			mVideoTrainingIncrement= 7 * mPathLength / 8;
			mCommunityIncrement = 6 * mPathLength / 8;
			
			mServiceExperienceScaleIncrement = 1;
			mServiceQualityScaleIncrement = mScaleMaxLevel;
			mWorkPerformanceScaleIncrement = 1;
			mCourseLearningScaleIncrement = 1;
			mVideoTrainingScaleIncrement= 1;
			mCommunityScaleIncrement = 1;
			break;
		}
		case 4: {
			mServiceExperienceIncrement = 4 * mPathLength / 8;
			mServiceQualityIncrement = 3 * mPathLength / 8;
			mWorkPerformanceIncrement = 2 * mPathLength / 8;
			mCourseLearningIncrement = 1 * mPathLength / 8;
			mVideoTrainingIncrement= 0 * mPathLength / 8;
			mCommunityIncrement = 7 * mPathLength / 8;
			
			mServiceExperienceScaleIncrement = 1;
			mServiceQualityScaleIncrement = 1;
			mWorkPerformanceScaleIncrement = mScaleMaxLevel;
			mCourseLearningScaleIncrement = 1;
			mVideoTrainingScaleIncrement= 1;
			mCommunityScaleIncrement = 1;
			break;
		}
		case 5: {
			mServiceExperienceIncrement = 5 * mPathLength / 8;
			mServiceQualityIncrement = 4 * mPathLength / 8;
			mWorkPerformanceIncrement = 3 * mPathLength / 8;
			mCourseLearningIncrement = 2 * mPathLength / 8;
			mVideoTrainingIncrement= 1 * mPathLength / 8;
			mCommunityIncrement = 0 * mPathLength / 8;
			
			mServiceExperienceScaleIncrement = 1;
			mServiceQualityScaleIncrement = 1;
			mWorkPerformanceScaleIncrement = 1;
			mCourseLearningScaleIncrement = mScaleMaxLevel;
			mVideoTrainingScaleIncrement= 1;
			mCommunityScaleIncrement = 1;
			break;
		}
		case 6: {
			mServiceExperienceIncrement = 6 * mPathLength / 8;
			mServiceQualityIncrement = 5 * mPathLength / 8;
			mWorkPerformanceIncrement = 4 * mPathLength / 8;
			mCourseLearningIncrement = 3 * mPathLength / 8;
			mVideoTrainingIncrement= 2 * mPathLength / 8;
			mCommunityIncrement = 1 * mPathLength / 8;
			
			mServiceExperienceScaleIncrement = 1;
			mServiceQualityScaleIncrement = 1;
			mWorkPerformanceScaleIncrement = 1;
			mCourseLearningScaleIncrement = 1;
			mVideoTrainingScaleIncrement= mScaleMaxLevel;
			mCommunityScaleIncrement = 1;
			break;
		}
		case 7: {
			mServiceExperienceIncrement = 7 * mPathLength / 8;
			mServiceQualityIncrement = 6 * mPathLength / 8;
			mWorkPerformanceIncrement = 5 * mPathLength / 8;
			mCourseLearningIncrement = 4 * mPathLength / 8;
			mVideoTrainingIncrement= 3 * mPathLength / 8;
			mCommunityIncrement = 2 * mPathLength / 8;
			
			mServiceExperienceScaleIncrement = 1;
			mServiceQualityScaleIncrement = 1;
			mWorkPerformanceScaleIncrement = 1;
			mCourseLearningScaleIncrement = 1;
			mVideoTrainingScaleIncrement= 1;
			mCommunityScaleIncrement = mScaleMaxLevel;
			break;
		}
		case 8: {
			// Same layout as page 0, but service experience sits at the full length, which onDraw
			// wraps to 0 and the left swipe resets to 0.
			mServiceExperienceIncrement = 8 * mPathLength / 8;
			mServiceQualityIncrement = 7 * mPathLength / 8;
			mWorkPerformanceIncrement = 6 * mPathLength / 8;
			mCourseLearningIncrement = 5 * mPathLength / 8;
			mVideoTrainingIncrement= 4 * mPathLength / 8;
			mCommunityIncrement = 3 * mPathLength / 8;
			
			mServiceExperienceScaleIncrement = 1;
			mServiceQualityScaleIncrement = 1;
			mWorkPerformanceScaleIncrement = 1;
			mCourseLearningScaleIncrement = 1;
			mVideoTrainingScaleIncrement= 1;
			mCommunityScaleIncrement = 1;
			break;
		}	
		// Any other page stores mCurrentSelectedPage and clears the flag but keeps the previous
		// bases and scales.
		default:
			break;
		}
	}
	
	/**
	 * Pages 0, 1 and 8 return before touching the flag or bitmap, so no label appears. Pages 2 to
	 * 7 each load the name image of the icon enlarged for that page and redraw.
	 */
	public void drawSelectedPageIcon(int currentSelectedPage) {
		if ((currentSelectedPage == 0)
				|| currentSelectedPage == 1 || currentSelectedPage == 8) { // 第一项，左滑到最后，右滑到第一项则不需要显示
			return;
		}
		
		mDrawSelectedFlag = true;
		
		// The previous label is released before a new one replaces it. onDraw only draws
		// mSelectedBm, which the switch below reassigns for pages 2 to 7.
		if (mSelectedBm != null) {
			mSelectedBm.recycle();
		}
		
		switch (currentSelectedPage) {
		case 2:
			mSelectedBm = BitmapFactory.decodeResource(getResources(), R.drawable.midh_service_experience_name);
			break;
		case 3:
			mSelectedBm = BitmapFactory.decodeResource(getResources(), R.drawable.midh_service_quality_name);
			break;
		case 4:
			mSelectedBm = BitmapFactory.decodeResource(getResources(), R.drawable.midh_work_performance_name);
			break;
		case 5:
			mSelectedBm = BitmapFactory.decodeResource(getResources(), R.drawable.midh_course_learning_name);
			break;
		case 6:
			mSelectedBm = BitmapFactory.decodeResource(getResources(), R.drawable.midh_video_training_name);
			break;
		case 7:
			mSelectedBm = BitmapFactory.decodeResource(getResources(), R.drawable.midh_community_name);
			break;
		default:
			break;
		}
		
		// Half sizes used by onDraw to center the label on its point before the 1.3 scale.
		mSelectedBmOffsetX = mSelectedBm.getWidth() / 2;
		mSelectedBmOffsetY = mSelectedBm.getHeight() / 2;
		
		invalidateViews();
	}
	
	/**
	 * invalidate is only valid on the main thread, so calls from any other thread use
	 * postInvalidate, which queues the redraw there.
	 */
	private void invalidateViews() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }
}
