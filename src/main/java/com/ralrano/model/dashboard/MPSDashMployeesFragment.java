/*
 * Shows the share of active users who finished skill promotion against an average, animated from
 * zero. JSON reaches onChanged after the fragment joins the shared listener proxy in
 * onActivityCreated. onChanged computes both percentages and the localized tip, then setData sets
 * the comparison label and launches a worker thread. That thread raises the score by one every 20
 * ms, passes both values to the chart view, and posts message codes to a main-thread Handler for
 * the score text. getReportInfo returns the tip captured in setData.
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
import com.ralrano.graph.DashboardeMployeesView;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnDashBoradDataChangeListener;
import com.ralrano.utils.GeneralTools;

import org.json.JSONObject;

/**
 * 员工能力提升fragment
 *
 */
public class MPSDashMployeesFragment extends Fragment implements OnDashBoradDataChangeListener {
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(
            OnDashBoradDataChangeListener.class);

    private TextView mOtherScore;
    private float mPreScore = 0;
    private float mOtherPreScore = 0;
    private float mProgress = 0;
    private TextView mScore;
    private DashboardeMployeesView mDashboardeMployeesView;
    private TextView mContent;
    /**
     * Stays null until setData runs for the first time.
     */
    private String mReportInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v4_dashboarde_ele_fragment, null);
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
        mDashboardeMployeesView = (DashboardeMployeesView) getView().findViewById(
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
                // Example: 3 finishes among 4 active users gives 75.0. Because the check precedes
                // the increment, the loop sends 76 ticks over about 1.5 s, then message 2 shows
                // 75%. The chart receives raw percentages, not angles.
                while (mProgress <= mPreScore) {
                    mProgress += 1;
                    mDashboardeMployeesView.setScore(mProgress , mOtherPreScore);
                    handler.sendEmptyMessage(1);
                    SystemClock.sleep(20);
                }
                handler.sendEmptyMessage(2);
                mProgress = 0;
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        listeners.removeListener(this);
        mDashboardeMployeesView.reyleBitmap();
        super.onDestroy();
    }

    /**
     * 数据改变的监听
     */
    @Override
    public void onChanged(JSONObject json) {
        if (json != null && json.optJSONObject("learner_skill_promotion") != null
                && json.optJSONObject("learner_skill_promotion").optJSONObject("rank") != null) {
            mContent.setVisibility(View.VISIBLE);
            JSONObject jsonObject = json.optJSONObject("learner_skill_promotion");
            // optDouble returns NaN for a missing key. A zero active_users_count gives Infinity,
            // which is capped below, or NaN when finish_count is also 0; NaN skips the loop, so
            // the text ends at 0%.
            double hot = jsonObject.optDouble("finish_count");
            double active = jsonObject.optDouble("active_users_count");
            JSONObject rank = jsonObject.optJSONObject("rank");
            Double avg = rank.optDouble("avg");

            JSONObject msgJsonObject = rank.optJSONObject("tips");
            if(GeneralTools.isZh(getActivity())) {
                mContent.setText(msgJsonObject.optString("cn"));
            } else {
                mContent.setText(msgJsonObject.optString("en"));
            }
            mOtherPreScore = (float) (avg * 100);
            mPreScore = (float) (hot*100/active);
            // Values at or above 100 become 99.9, so the stored scores stay below 100. The label
            // still rounds 99.9 to 100%.
            if (mOtherPreScore >= 100) {
                mOtherPreScore = (float) 99.9;
            }
            if (mPreScore >= 100) {
                mPreScore = (float) 99.9;
            }
            setData();
        } else {
            // Without the block or its rank, the scores reset, the tip is hidden, and the
            // animation replays, settling at 0%.
            mOtherPreScore = 0;
            mPreScore = 0;
            mContent.setVisibility(View.GONE);
            setData();
        }
    }

    public String getReportInfo() {
        return mReportInfo;
    }
}
