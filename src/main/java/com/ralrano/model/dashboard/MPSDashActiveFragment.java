/*
 * Shows a learner-activity percentage against an average, animated from zero. JSON reaches
 * onChanged after the fragment registers with the class-wide listener proxy in onActivityCreated.
 * onChanged derives both percentages and the localized tip, then calls setData. setData fills the
 * comparison label and starts a worker thread that raises the score by one every 20 ms. That
 * thread drives the arc view directly and posts message codes to a main-thread Handler, which
 * updates the score text.
 */
package com.ralrano.model.dashboard;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.graph.DashboardeArcView;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnDashBoradDataChangeListener;
import com.ralrano.utils.GeneralTools;

import org.json.JSONObject;

/**
 * 活跃度fragment
 */
public class MPSDashActiveFragment extends Fragment implements OnDashBoradDataChangeListener {
    /**
     * One proxy is shared by every instance of this fragment. Each instance adds itself in
     * onActivityCreated, just before initViews, and removes itself in onDestroy.
     */
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(
            OnDashBoradDataChangeListener.class);

    private TextView mOtherScore;
    /**
     * mPreScore and mOtherPreScore hold the own and comparison percentages, each capped at 100 by
     * onChanged. mProgress is the running animation value and is reset to 0 when a run ends.
     */
    private float mPreScore = 0;
    private float mOtherPreScore = 0;
    private float mProgress = 0;
    private TextView mScore;
    private DashboardeArcView mDashboardeArcView;
    private TextView mContent;
    private String mReportInfo = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v4_dashboarde_active_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listeners.addListener(this);
        initViews();
    }

    /**
     * 初始化
     */
    private void initViews() {
        mDashboardeArcView = (DashboardeArcView) getView().findViewById(
                R.id.mployees);
        mScore = (TextView) getView().findViewById(R.id.my_score_tv);
        mOtherScore = (TextView) getView().findViewById(R.id.other_score_tv);
        mContent = (TextView) getView().findViewById(R.id.my_content_tv);
    }

    /**
     * 设置数据
     */
    private void setData() {
        mOtherScore.setText(getString(ralrano.core.R.string.dashboard_power_score_other)
                + Math.round(mOtherPreScore) + "%");
        // Snapshots the tip text set in onChanged, so getReportInfo returns what is on screen.
        mReportInfo = mContent.getText().toString();
        startScoreAnimation();
    }

    /**
     * 1: 动画进行中的分数, 2: 最终分数
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                mScore.setText((int) mProgress + "%");
            } else if (msg.what == 2) {
                mScore.setText(Math.round(mPreScore) + "%");
            }
        }
    };

    /**
     * 入场动画设置
     */
    private void startScoreAnimation() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Example: with mPreScore 42.4 the check runs before the increment, so ticks go
                // 1..43. The arc ends at 43 × 3.6 = 154.8 degrees after about 860 ms, and message
                // 2 then shows round(42.4) = 42%. The factor 3.6 maps 0–100 onto 0–360.
                while (mProgress <= mPreScore) {
                    mProgress += 1;
                    mDashboardeArcView.setAngle(mProgress * 3.6F,
                            mOtherPreScore * 3.6F);
                    handler.sendEmptyMessage(1);
                    SystemClock.sleep(20);
                }
                handler.sendEmptyMessage(2);
                // Reset so the next setData counts from zero again.
                mProgress = 0;
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        listeners.removeListener(this);
        mDashboardeArcView.reyleBitmap();
        super.onDestroy();
    }

    /**
     * 数据改变的监听
     */
    @Override
    public void onChanged(JSONObject json) {
        if (json != null && json.optJSONObject("learner_activity_statistic") != null
                && json.optJSONObject("learner_activity_statistic").optJSONObject("rank") != null) {
            mContent.setVisibility(View.VISIBLE);
            JSONObject mJsonObject = json.optJSONObject("learner_activity_statistic");
            // optDouble yields NaN for a missing key. With active_users_count 0 the ratio becomes
            // Infinity, which is capped to 100 below. If hot is also 0 the ratio is NaN, which
            // passes the caps; the loop then never runs and the final text shows 0%.
            double hot = mJsonObject.optDouble("hot_user_count");
            double active = mJsonObject.optDouble("active_users_count");
            JSONObject rank = mJsonObject.optJSONObject("rank");
            Double avg = rank.optDouble("avg");

            // 我的活跃度
            mContent = (TextView) getView().findViewById(R.id.my_content_tv);

            JSONObject msgJsonObject = rank.optJSONObject("tips");
            if(GeneralTools.isZh(getActivity())) {
                mContent.setText(msgJsonObject.optString("cn"));
            } else {
                mContent.setText(msgJsonObject.optString("en"));
            }
            // avg arrives as a fraction, so 0.37 becomes 37. Both values are then capped at 100.
            mOtherPreScore = (float) (avg * 100);
            mPreScore = (float) (hot*100/active);
            if (mOtherPreScore > 100) {
                mOtherPreScore = 100;
            }
            if (mPreScore > 100) {
                mPreScore = 100;
            }
            setData();
        } else {
            // Without the statistic block or its rank, both scores drop to 0 and the tip is
            // hidden. The animation still runs and ends at 0%.
            mOtherPreScore = 0;
            mPreScore = 0;
            mContent.setVisibility(View.GONE);
            setData();
        }
    }

    /**
     * Tip text as of the last setData; it is empty before any data arrives.
     */
    public String getReportInfo() {
        return mReportInfo;
    }
}
