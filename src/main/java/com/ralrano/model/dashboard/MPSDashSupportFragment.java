/*
 * Shows the support time received as an hours digit and a minutes value, beside a rounded average
 * and a localized tip from a DashBoardEntity. onChanged splits the statistic and formats the
 * average. onPageChanged refetches the entity from the host MPSDashboardPager, applies it, then
 * startAnimal slides the labels and bottom panel in and flips both time views. Tapping either time
 * view repeats its flip. The fragment registers with the shared listener proxy in
 * onActivityCreated and unregisters in onDestroy.
 */
package com.ralrano.model.dashboard;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnDashBoradChangeListener;
import com.ralrano.modules.DashBoardEntity;
import com.ralrano.utils.GeneralTools;

import java.math.BigDecimal;

/**
 * 管理支持fragment
 */
public class MPSDashSupportFragment extends Fragment implements View.OnClickListener, OnDashBoradChangeListener {
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnDashBoradChangeListener.class);

    private TextView mSupportInfoTv;
    private TextView mHourTv;//小时
    private TextView mMinTv;//分钟
    private TextView mAverageTv;//平均时长
    private TextView mSupportTv;
    private LinearLayout mBottomLayout;

    private DashBoardEntity mBoardEntity;//超级老板数据model

    private int minTime;//分钟
    private int mHTime;//小时
    /**
     * Last rank average set by onChanged; onStart formats it again so the label is refilled
     * whenever the fragment starts.
     */
    private float mAverageSupportTime;//平均支持时长
    private float mPersonSupportTime;//被支持时长

    private String mReportInfo = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v4_fragment_home_table_support, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listeners.addListener(this);
        initViews();
    }

    protected void initViews() {
        mHourTv = (TextView) getView().findViewById(R.id.h_tv);
        mMinTv = (TextView) getView().findViewById(R.id.m_tv);
        mAverageTv = (TextView) getView().findViewById(R.id.average_tv);
        mSupportTv = (TextView) getView().findViewById(R.id.support_person_tv);
        mBottomLayout = (LinearLayout) getView().findViewById(R.id.bottom_lay);
        mSupportInfoTv = (TextView) getView().findViewById(R.id.support_info_tv);

        mHourTv.setOnClickListener(this);
        mMinTv.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Before onChanged has stored an average, this formats 0.
        mAverageTv.setText(String.format(getString(ralrano.core.R.string.super_boss_average_time),
                Math.round(mAverageSupportTime)));
        onChanged(mBoardEntity);
    }

    @Override
    public void onClick(View v) {
        if (v == mHourTv || v == mMinTv) {
            startRotation(v);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 入场动画设置
     */
    private void startAnimal() {
        AnimatorSet animators = new AnimatorSet();
        animators.playTogether(
                ObjectAnimator.ofFloat(mSupportTv, "translationX", -GeneralTools.getScreenWidth(getActivity()), 0),
                ObjectAnimator.ofFloat(mSupportTv, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(mAverageTv, "translationX", GeneralTools.getScreenWidth(getActivity()), 0),
                ObjectAnimator.ofFloat(mAverageTv, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(mBottomLayout, "translationY", GeneralTools.getScreenHeight(getActivity()), 0),
                ObjectAnimator.ofFloat(mBottomLayout, "alpha", 0f, 1f)
        );
        // The entry and flip animations both last 800 ms, so the digits finish together with the
        // panels.
        animators.setDuration(800).start();

        startRotation(mHourTv);
        startRotation(mMinTv);
    }

    /**
     * @param v 旋转动画
     */
    private void startRotation(View v) {
        AnimatorSet animators = new AnimatorSet();
        animators.playTogether(
                ObjectAnimator.ofFloat(v, "rotationX", 0, 360),
                ObjectAnimator.ofFloat(v, "alpha", 0f, 1f)
        );
        animators.setDuration(800).start();
    }

    @Override
    public void onChanged(DashBoardEntity mBoardEntity) {
        // Exceptions are printed and swallowed, and whatever was set before the failure stays on
        // screen.
        try {
            if (mBoardEntity != null) {
                DashBoardEntity.AverageTaskCover taskCover = mBoardEntity.getAverage_task_cover();

                DashBoardEntity.Rank mRank = taskCover.getRank();
                if (mRank != null) {
                    if (GeneralTools.isZh(getActivity())) {
                        mSupportInfoTv.setText(mRank.getTips().getCn());
                    } else {
                        mSupportInfoTv.setText(mRank.getTips().getEn());
                    }
                }
                mReportInfo = mSupportInfoTv.getText().toString();
                int mySupprot = taskCover.getStatistic();
                // The statistic is in minutes: 125 becomes 2 h 5 min. Hours stop at 9 while
                // minutes keep the remainder, so 600 shows 9 h 0 min.
                mHTime = mySupprot / 60;
                minTime = mySupprot % 60;

                if (mHTime > 9) {
                    mHTime = 9;
                }
                mHourTv.setText("" + mHTime);
                mMinTv.setText("" + minTime);

                // Reads the rank again. When it is null this throws, and the catch leaves the
                // previous average text.
                mAverageSupportTime = taskCover.getRank().getAvg();
                // Rounded half-up to a whole number, so 12.5 becomes 13 and 12.49 becomes 12.
                int averageRounded = (int) new BigDecimal(mAverageSupportTime).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue();
                mAverageTv.setText(String.format(getString(ralrano.core.R.string.super_boss_average_time), averageRounded));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        listeners.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onPageChanged(DashBoardEntity mBoardEntity) {
        // The argument is unused; the entity comes from the host activity, which must be an
        // MPSDashboardPager for the cast to succeed.
        onChanged(((MPSDashboardPager) getActivity()).getmDashBoardEntity());
        startAnimal();
    }

    public String getReportInfo() {
        return mReportInfo;
    }

}
