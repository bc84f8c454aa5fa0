/*
 * Shows the average cost per pushed user, the pushed-user count and a localized tip from a
 * DashBoardEntity. onChanged fills the texts. onPageChanged refetches the entity from the host
 * MPSDashboardPager, applies it, then runs startAnimal. startAnimal slides the cost and tip in,
 * counts the pushed number up on a main-thread Handler and pops the flower image. Tapping the
 * flower replays that fade-and-scale, and the fragment joins the shared listener proxy in
 * onViewCreated and leaves it in onDestroy.
 */
package com.ralrano.model.dashboard;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnDashBoradChangeListener;
import com.ralrano.modules.DashBoardEntity;
import com.ralrano.utils.GeneralTools;

import java.math.BigDecimal;

/**
 * 平均花销界面
 */
public class MPSDashCostFragment extends Fragment implements
		View.OnClickListener, OnDashBoradChangeListener{
	public static MPSMonitorProxy listeners = new MPSMonitorProxy(
            OnDashBoradChangeListener.class);
	private TextView mConstTv;
	private TextView mPushNumTv;
	private TextView mInfoTv;
	private ImageView mFlowerImv;
	
	private DashBoardEntity mBoardEntity;//超级老板数据model
	
	private int mPushCount;	//推送用户数
	/**
	 * State for the count-up in startAnimal: mCurrentCount climbs by mPeriodUp every
	 * mRatoValueTime ms until it reaches mPushCount.
	 */
	private int mCurrentCount;//当前推送递增的数字
	private int mRatoValueTime;//递增的时长
	private int mPeriodUp;//每次递增的数量
	private final int ANIMAL_TIME = 1000;//动画时间
	private final int REPEAT_COUNT=50;//递增动画的执行次数
	
	private String mReportInfo = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v4_fragment_home_table_cost, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listeners.addListener(this);
		initViews();
	}

	protected void initViews() {
		mConstTv = (TextView) getView().findViewById(R.id.cost_tv);
		mPushNumTv = (TextView) getView().findViewById(R.id.pushed_num_tv);
		mInfoTv = (TextView) getView().findViewById(R.id.info_tv);
		mFlowerImv = (ImageView) getView().findViewById(R.id.flower_imv);
		mPushNumTv.setOnClickListener(this);
		mFlowerImv.setOnClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reapplies the last known count when the fragment starts again; before any data it shows
		// 0.
		mPushNumTv.setText(mPushCount+getString(ralrano.core.R.string.super_boss_push_nums));
	}
	
	@Override
	public void onClick(View v) {
		if(v == mFlowerImv){
			startAlpha(v);
		}
	}
	
	@Override
	public void onChanged(DashBoardEntity mBoardEntity) { //数据发生变化
		// Any exception in the body is swallowed silently, so a null cost block or tip leaves the
		// earlier texts in place.
		try{
			if (mBoardEntity != null) {
				DashBoardEntity.AverageTaskCost mCost = mBoardEntity.getAverage_task_cost();
                double constVaule = 0;
                // Cost per pushed user, rounded half-up to two places: a cost of 10 over 3 users
                // gives 3.333… → 3.33. A zero on either side skips the division, and the view
                // shows 0.00.
                if(mCost.getStatistic() !=0 && mCost.getCost() !=0){
                    constVaule = new BigDecimal((double)mCost.getCost() / (double)mCost.getStatistic()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                }
                if (constVaule == 0) {
                    mConstTv.setText("0.00");
                } else {
                    mConstTv.setText(String.valueOf(constVaule));
                }
                mPushCount = mCost.getStatistic();
                mPushNumTv.setText(mPushCount+getString(ralrano.core.R.string.super_boss_push_nums));
				DashBoardEntity.Rank rank = mCost.getRank();
				if (rank != null) {
    				if (GeneralTools.isZh(getActivity())) {
        				mInfoTv.setText(rank.getTips().getCn());
        			} else {
        			    mInfoTv.setText(rank.getTips().getEn());
        			}
				}
                // Kept for getReportInfo. If rank is null, this is whatever text the view already
                // held.
                mReportInfo = mInfoTv.getText().toString();
			}
		}catch(Exception e){
		}
	}

	/**
	 * @param v
	 *            透明度变化动画
	 */
	private void startAlpha(View v) {
		AnimatorSet animators = new AnimatorSet();
		animators.playTogether(
				ObjectAnimator.ofFloat(v, "alpha", 0f, 1f),
				ObjectAnimator.ofFloat(v, "scaleX", 0.5f,1.1f),
				ObjectAnimator.ofFloat(v, "scaleY", 0.5f,1.1f)
				);
		// Runs for 800 ms, 200 ms shorter than the count-up window.
		animators.setDuration(ANIMAL_TIME-200).start();
	}

	/**
	 * 所有动画设置
	 */
	private void startAnimal() {
		AnimatorSet animators = new AnimatorSet();
		animators.playTogether(
				ObjectAnimator.ofFloat(mConstTv, "translationX", -GeneralTools.getScreenWidth(getActivity()),0),
				ObjectAnimator.ofFloat(mConstTv, "alpha", 0f,1f),
				ObjectAnimator.ofFloat(mInfoTv, "translationY", GeneralTools.getScreenHeight(getActivity()),0),
				ObjectAnimator.ofFloat(mInfoTv, "alpha", 0f,1f)
				);
		animators.setDuration(ANIMAL_TIME-200).start();
		
		if(mPushCount>0){
			//推送数字变化
			mCurrentCount = 0;
			// Aims for about 50 steps across ANIMAL_TIME. Under 50 users the step is 1 and the
			// interval is 1000 / count, so 20 users gives 20 ticks of 50 ms. Otherwise the
			// interval is 20 ms and the step is count / 50: 130 users gives step 2 over 65 ticks,
			// about 1.3 s, with the last tick clamped to 130.
			mPeriodUp = mPushCount/REPEAT_COUNT;//每次递增的数量
			if(mPeriodUp==0){
				mPeriodUp = 1;
				mRatoValueTime = ANIMAL_TIME/mPushCount;//递增的时间
			}else{
				mRatoValueTime = ANIMAL_TIME/REPEAT_COUNT;//递增的时间
			}
			
			 // The Handler is tied to the calling thread's Looper. The runnable re-posts itself
			 // while the count is below the target; the reaching branch does not repost, which
			 // ends the chain.
			 final Handler mHandler = new Handler();
			 mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						try {
							mCurrentCount = mCurrentCount+mPeriodUp;
							if(mCurrentCount >= mPushCount){
								mCurrentCount = mPushCount;
								mPushNumTv.setText(mCurrentCount+getString(ralrano.core.R.string.super_boss_push_nums));
							}else{
								mHandler.postDelayed(this, mRatoValueTime);
								mPushNumTv.setText(mCurrentCount+getString(ralrano.core.R.string.super_boss_push_nums));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, mRatoValueTime);
		}
	
		
		startAlpha(mFlowerImv);
	}

	@Override
	public void onDestroy() {
		listeners.removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onPageChanged(DashBoardEntity mBoardEntity) {
	    // Ignores its argument and reads the entity from the host activity, which must be an
	    // MPSDashboardPager for the cast to succeed.
	    onChanged(((MPSDashboardPager) getActivity()).getmDashBoardEntity());
		startAnimal();
	}

    public String getReportInfo() {
        return mReportInfo;
    }

}
