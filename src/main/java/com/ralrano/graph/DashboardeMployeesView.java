/*
 * Custom view that draws a mountain picture and places up to two flag bitmaps on a path across it:
 * a red flag for the user's score and a blue one for the other score. The path is a fixed polyline
 * of twelve dp points, from the lowest point (index 0) to the highest (index 11). Each draw
 * recomputes the segment lengths and their running totals, and drawFlag maps a 0 to 100 score to
 * the point at that fraction of the total path length. setScore stores both scores and requests a
 * redraw, and a negative score hides its flag.
 */
package com.ralrano.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.gikoomlp.phone.midh.R;
import com.ralrano.utils.GeneralTools;

import java.util.ArrayList;

public class DashboardeMployeesView extends View {
    private int mHeight = 0;
    private int mWidth = 0;
    private int mPadingTop = 0;
    private float mMineScore = -1;//自己的
    private float mScore = -1;//排名人的
    private Bitmap mFlagBm;
    private Bitmap mBgBm = null;
    /**
     * This holds the pixel length of each of the 11 segments between consecutive path points,
     * filled in initViewData.
     */
    private double[] mlines = new double[11];
    private ArrayList<int[]> mPointList = new ArrayList<int[]>();
    /**
     * This holds the cumulative path length at each of the 12 points. Entry 0 is 0, and entry k is
     * the sum of the first k segment lengths.
     */
    private ArrayList<Double> mLineMathlist = new ArrayList<Double>();
    /**
     * This is the total path length, equal to the last entry of mLineMathlist.
     */
    private double mLinesAll = 0;

    public DashboardeMployeesView(Context context) {
        this(context, null);
        // This chains to the three-argument constructor, which already calls initData, so this
        // second call rebuilds the same values.
        initData(context);
    }

    public DashboardeMployeesView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initData(context);
    }

    public DashboardeMployeesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initData(context);
    }

    /**
     * This converts the fixed layout to pixels for the current display: a 300 by 260dp area, a
     * 30dp top offset for the background, and the twelve path points.
     */
    public void initData(Context context) {
        mHeight = GeneralTools.dip2px(context, 260);
        mWidth = GeneralTools.dip2px(context, 300);
        mPadingTop = GeneralTools.dip2px(context, 30);
        // The list is cleared first so that repeated calls always leave exactly twelve points.
        mPointList.clear();
        for (int i = 0; i < 12; i++) {
            mPointList.add(new int[2]);
        }
        mPointList.get(0)[0] = GeneralTools.dip2px(context, 46);
        mPointList.get(0)[1] = GeneralTools.dip2px(context, 241);
        mPointList.get(1)[0] = GeneralTools.dip2px(context, 104);
        mPointList.get(1)[1] = GeneralTools.dip2px(context, 198);
        mPointList.get(2)[0] = GeneralTools.dip2px(context, 140);
        mPointList.get(2)[1] = GeneralTools.dip2px(context, 209);
        mPointList.get(3)[0] = GeneralTools.dip2px(context, 174);
        mPointList.get(3)[1] = GeneralTools.dip2px(context, 185);
        mPointList.get(4)[0] = GeneralTools.dip2px(context, 174);
        mPointList.get(4)[1] = GeneralTools.dip2px(context, 179);
        mPointList.get(5)[0] = GeneralTools.dip2px(context, 118);
        mPointList.get(5)[1] = GeneralTools.dip2px(context, 158);
        mPointList.get(6)[0] = GeneralTools.dip2px(context, 116);
        mPointList.get(6)[1] = GeneralTools.dip2px(context, 151);
        mPointList.get(7)[0] = GeneralTools.dip2px(context, 176);
        mPointList.get(7)[1] = GeneralTools.dip2px(context, 115);
        mPointList.get(8)[0] = GeneralTools.dip2px(context, 156);
        mPointList.get(8)[1] = GeneralTools.dip2px(context, 94);
        mPointList.get(9)[0] = GeneralTools.dip2px(context, 183);
        mPointList.get(9)[1] = GeneralTools.dip2px(context, 63);
        mPointList.get(10)[0] = GeneralTools.dip2px(context, 178);
        mPointList.get(10)[1] = GeneralTools.dip2px(context, 56);
        mPointList.get(11)[0] = GeneralTools.dip2px(context, 181);
        mPointList.get(11)[1] = GeneralTools.dip2px(context, 30);
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        initViewData(canvas);
        // The red flag is drawn first, so when both scores land on the same spot the blue flag
        // covers it.
        if (mMineScore >= 0) {
            drawFlag(canvas, true, mMineScore);
        }
        if (mScore >= 0) {
            drawFlag(canvas, false, mScore);
        }
    }

    /**
     * 绘制背景等 信息
     *
     * @param canvas
     */
    private void initViewData(Canvas canvas) {
        if (mBgBm != null) {
            mBgBm.recycle();
            mBgBm = null;
        }
        mBgBm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_v4_super_mountain);
        // The background runs from mPadingTop down to mHeight. The strip above it is where a flag
        // on the highest point (y 30dp) is drawn.
        Rect dstRect = new Rect(0, mPadingTop, mWidth, mHeight);
        canvas.drawBitmap(mBgBm, null, dstRect, null);
        // Segment i joins point i to point i+1. For example, points (46,241) and (104,198) in dp
        // give sqrt(58² + 43²), about 72.2dp.
        for (int i = 0; i < mlines.length; i++) {
            double x1 = Math.abs((double) mPointList.get(i + 1)[0] - mPointList.get(i)[0]);
            double y1 = Math.abs((double) mPointList.get(i + 1)[1] - mPointList.get(i)[1]);
            mlines[i] = Math.sqrt(x1 * x1 + y1 * y1);
        }
        mLineMathlist.clear();
        mLineMathlist.add(0.0);
        mLinesAll = 0;
        // These are running totals. With segment lengths of about 72.2 and 37.6, the list starts
        // 0, 72.2, 109.8.
        for (int i = 0; i < mlines.length; i++) {
            mLineMathlist.add(mLinesAll + mlines[i]);
            mLinesAll = mLinesAll + mlines[i];
        }
    }

    /**
     * 绘制旗子 isMine 是否是自己的旗子
     *
     * @param canvas
     * @param score
     */
    public void drawFlag(Canvas canvas, boolean isMine, float score) {
        int drawableResourse = R.drawable.ic_v4_super_flag_blue;
        if (isMine) {
            drawableResourse = R.drawable.ic_v4_super_flag_red;
        }
        if (mFlagBm != null) {
            mFlagBm.recycle();
            mFlagBm = null;
        }
        mFlagBm = BitmapFactory.decodeResource(getResources(), drawableResourse);
        // The two ends are placed directly: 100 puts the flag on the highest point and 0 on the
        // first point, with the flag's bottom centre on the point.
        if (score == 100) {
            int left = mPointList.get(11)[0] - mFlagBm.getWidth() / 2;
            int top = mPointList.get(11)[1] - mFlagBm.getHeight();
            int right = mPointList.get(11)[0] + mFlagBm.getWidth() / 2;
            int bottom = mPointList.get(11)[1];
            Rect dstRect = new Rect(left, top, right, bottom);
            canvas.drawBitmap(mFlagBm, null, dstRect, null);
        } else if (score == 0) {
            int left = mPointList.get(0)[0] - mFlagBm.getWidth() / 2;
            int top = mPointList.get(0)[1] - mFlagBm.getHeight();
            int right = mPointList.get(0)[0] + mFlagBm.getWidth() / 2;
            int bottom = mPointList.get(0)[1];
            Rect dstRect = new Rect(left, top, right, bottom);
            canvas.drawBitmap(mFlagBm, null, dstRect, null);
        } else {
            // The score becomes a distance along the path, and the loop finds the first running
            // total above it; the flag lies on the segment ending at point i. With totals 0, 72.2
            // and 109.8, a distance of 90 first falls below 109.8 at i = 2, so the flag is 17.8
            // along segment 1–2. A score above 100 matches no entry and draws no flag.
            double scale = score * mLinesAll / 100;
            for (int i = 0; i < mLineMathlist.size(); i++) {
                // Entry 0 is 0, so a positive score never matches at i = 0, and i - 1 is always a
                // valid index here.
                if (scale < mLineMathlist.get(i)) {
                    // The x and y offsets are the segment's absolute deltas scaled by the distance
                    // into the segment divided by its length. Their signs are applied next by
                    // comparing the two end points.
                    int x = (int) ((scale - mLineMathlist.get(i - 1)) * Math.abs(mPointList.get(i)[0] - mPointList.get(i - 1)[0]) / mlines[i - 1]);
                    int y = (int) ((scale - mLineMathlist.get(i - 1)) * Math.abs(mPointList.get(i)[1] - mPointList.get(i - 1)[1]) / mlines[i - 1]);
                    int pointX = 0;
                    int pointY = 0;
                    if (mPointList.get(i)[0] > mPointList.get(i - 1)[0]) {
                        pointX = mPointList.get(i - 1)[0] + x;
                    } else {
                        pointX = mPointList.get(i - 1)[0] - x;
                    }
                    if (mPointList.get(i)[1] > mPointList.get(i - 1)[1]) {
                        pointY = mPointList.get(i - 1)[1] + y;
                    } else {
                        pointY = mPointList.get(i - 1)[1] - y;
                    }
                    // The flag is drawn at its own bitmap size, with its bottom centre on the
                    // computed point.
                    int left = pointX - mFlagBm.getWidth() / 2;
                    int top = pointY - mFlagBm.getHeight();
                    int right = pointX + mFlagBm.getWidth() / 2;
                    Rect dstRect = new Rect(left, top, right, pointY);
                    canvas.drawBitmap(mFlagBm, null, dstRect, null);
                    return;
                }
            }
        }
    }

    /**
     * 回收
     */
    public void reyleBitmap() {
        // This frees both cached bitmaps, and a later draw decodes them again.
        if (mBgBm != null) {
            mBgBm.recycle();
            mBgBm = null;
        }
        if (mFlagBm != null) {
            mFlagBm.recycle();
            mFlagBm = null;
        }
    }

    /**
     * A score below 0 hides that flag. Scores are treated as 0 to 100, since drawFlag maps 100 to
     * the highest point.
     */
    public void setScore(float myScore, float elseScore) {
        mMineScore = myScore;
        mScore = elseScore;
        postInvalidate();
    }
}
