package com.ralrano.oem.midh.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * 成就卡片中用到的圆角进度条：一条圆角的底色轨道，上面按 progress / max 画出圆角的进度。
 */
public class MidhRoundCornerProgressBar extends View {

    // 默认高度，布局写 wrap_content 时使用
    private static final int DEFAULT_HEIGHT_DP = 8;

    private int mMax = 100;
    private int mProgress = 0;

    private Paint mTrackPaint;
    private Paint mProgressPaint;
    private RectF mRect = new RectF();
    private int mDefaultHeight;

    public MidhRoundCornerProgressBar(Context context) {
        this(context, null);
    }

    public MidhRoundCornerProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MidhRoundCornerProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDefaultHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_HEIGHT_DP, context.getResources().getDisplayMetrics());
        mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTrackPaint.setStyle(Paint.Style.FILL);
        mTrackPaint.setColor(Color.parseColor("#e6e6e6"));
        mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressPaint.setStyle(Paint.Style.FILL);
        mProgressPaint.setColor(Color.parseColor("#d0021b"));
    }

    /**
     * 最大值小于等于 0 时进度条为空。
     */
    public synchronized void setMax(int max) {
        mMax = max;
        if (mProgress > mMax && mMax > 0) {
            mProgress = mMax;
        }
        invalidate();
    }

    /**
     * 进度限定在 0 到 max 之间。
     */
    public synchronized void setProgress(int progress) {
        if (progress < 0) {
            progress = 0;
        }
        if (mMax > 0 && progress > mMax) {
            progress = mMax;
        }
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = resolveSize(mDefaultHeight + getPaddingTop() + getPaddingBottom(),
                heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        if (right <= left || bottom <= top) {
            return;
        }
        float radius = (bottom - top) / 2f;

        mRect.set(left, top, right, bottom);
        canvas.drawRoundRect(mRect, radius, radius, mTrackPaint);

        if (mMax > 0 && mProgress > 0) {
            float progressRight = left + (right - left) * mProgress / (float) mMax;
            // 进度太小时也至少画出一个完整的圆头
            if (progressRight - left < radius * 2) {
                progressRight = left + radius * 2;
            }
            mRect.set(left, top, progressRight, bottom);
            canvas.drawRoundRect(mRect, radius, radius, mProgressPaint);
        }
    }
}
