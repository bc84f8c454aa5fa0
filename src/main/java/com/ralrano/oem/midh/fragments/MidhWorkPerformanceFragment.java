/*
 * Shows the work satisfaction statistics. After the view is created it binds its widgets, then
 * either renders the JSONObject cached in MidhAchievementFragment.mWorkPerformanceCacheDatas or
 * requests it with Volley. A successful response is stored in that shared static cache before
 * rendering, so later instances of the fragment skip the request. dealWithHttpDatas fills in the
 * total count, the aligned good and bad percentages and the description, then animates the circle
 * progress with the bad ratio. The detail button opens MidhAchievementDialogPager.
 */
package com.ralrano.oem.midh.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.midh.MidhAchievementDialogPager;
import com.ralrano.oem.midh.MidhAchievementFragment;
import com.ralrano.oem.midh.views.MidhAchievementCircleProgress;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import org.json.JSONObject;

/**
 * 工作绩效Fragment
 * 
 */
public class MidhWorkPerformanceFragment extends Fragment implements View.OnClickListener {

	/**
	 * Also used as the tag passed to AppConfig.getRequestHelper.
	 */
	public static final String TAG = MidhWorkPerformanceFragment.class.getSimpleName();
	
	//详情按钮
	private TextView mDetailBtn;
	//加载进度条
	private ProgressBar mLoadingProgress;
	//收到的总评价数
	private TextView mEvaluationTotalCount;
	//加号icon
	private TextView mCountPlusIcon;
	//满意数量
	private TextView mSatisfiyCountText;
	//不满意数量
	private TextView mDissatisfiyCountText;
	//工作绩效描述
	private TextView mWPDescription;
	//圆形progress进度条
	private MidhAchievementCircleProgress mCircleProgressBar;
	
	private VolleyRequestHelper mRequestHelper;
	
	/**
	 * 创建静态新实例
	 * @return
	 */
	public static final MidhWorkPerformanceFragment newInstance(){
		MidhWorkPerformanceFragment mFragment = new MidhWorkPerformanceFragment();
		return mFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.midh_work_performance_fragment, container, false);
		
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// initViews looks widgets up through getView(), which returns null until onCreateView has
		// returned, so it must run here and not earlier.
		initViews();
	}

	private void initViews() {
		
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		//加载进度条
		mLoadingProgress = (ProgressBar) getView().findViewById(R.id.wp_loading_progress);
		
		//详情按钮
		mDetailBtn = (TextView) getView().findViewById(R.id.wp_detail_btn);
		//收到评价总数
		mEvaluationTotalCount = (TextView) getView().findViewById(R.id.wp_evaluation_count_text);
		//加号icon
		mCountPlusIcon = (TextView) getView().findViewById(R.id.wp_count_plus_icon);
		//满意数量
		mSatisfiyCountText = (TextView) getView().findViewById(R.id.wp_satisfiy_count_text);
		//不满意数量
		mDissatisfiyCountText = (TextView) getView().findViewById(R.id.wp_dissatisfiy_count_text);
		//工作绩效描述
		mWPDescription = (TextView) getView().findViewById(R.id.wp_description_text);
		//圆形progress进度条
		mCircleProgressBar = (MidhAchievementCircleProgress) getView().findViewById(R.id.wp_circle_progress);
		
		mDetailBtn.setOnClickListener(this);
		
		// The cache is only written by a successful response and never cleared in this class, so
		// once it is set this fragment never requests again.
		if(MidhAchievementFragment.mWorkPerformanceCacheDatas != null){
			dealWithHttpDatas(MidhAchievementFragment.mWorkPerformanceCacheDatas);
		}else{
			//获取网络数据
			getHttpDatas(true);
		}
		
	}

	/**
	 * 获取网络数据
	 * @param isShowPro 网络加载期间，是否需要显示进度条
	 */
	private void getHttpDatas(boolean isShowPro) {
		
		// The flag only decides whether the spinner is shown; both listeners hide it on
		// completion.
		if(isShowPro){
			mLoadingProgress.setVisibility(View.VISIBLE);
		}
		
		Response.Listener<JSONObject> success=new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// The spinner is hidden before the guard, so it also disappears when the result is
				// thrown away.
				mLoadingProgress.setVisibility(View.GONE);
				
				// A null response, or a fragment that is detached or whose activity is finishing,
				// skips both caching and rendering, so the next creation requests again.
				if(response == null || getActivity() == null || !isAdded() || getActivity().isFinishing()){
					return;
				}
				
				MidhAchievementFragment.mWorkPerformanceCacheDatas = response;
				
				dealWithHttpDatas(response);
				
			}
		};
		
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	mLoadingProgress.setVisibility(View.GONE);
                // Only HTTP 401 or 403 shows the token-expired alert; other statuses, and errors
                // with no network response, only hide the spinner.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (401 == statusCode || 403 == statusCode) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };
        
        final String httpUrl = AppConfig.getHost() + "performance/satisfcation/";
        mRequestHelper.getJSONObject4Get(httpUrl, AppConfig.HTTP_TIMEOUT, true, success, error);

	}
	
	/**
	 * 处理网络数据
	 * @param response
	 */
	private void dealWithHttpDatas(JSONObject response) {
		
		// A missing bill_count reads as 0.
		int billCount = response.optInt("bill_count",0);
		//说明收到的投票人数超过了4位数，需要显示icon
		if(billCount > 9999){
			mCountPlusIcon.setVisibility(View.VISIBLE);
		}else{
			mCountPlusIcon.setVisibility(View.GONE);
		}
		mEvaluationTotalCount.setText(billCount+"");
		
		// The ratio is a fraction scaled to a percent, e.g. 0.873 gives 87.3, which rounds to 87.
		int goodRatio = (int) Math.round(response.optDouble("bill_good_ratio",0.0)*100);
		int badRatio = 0;
		// When good is above 0, bad is its complement (87 gives 13) and bill_bad_ratio is ignored;
		// it is read only when good rounds to 0, e.g. 0.004.
		if(goodRatio > 0){
			badRatio = 100 - goodRatio;
		}else{
			badRatio = (int) Math.round(response.optDouble("bill_bad_ratio",0.0)*100);
		}
		String good = getString(ralrano.core.R.string.midh_wp_satisfiy, goodRatio+"%");
		String bad = getString(ralrano.core.R.string.midh_wp_dissatisfiy, badRatio+"%");
		// 两段文字中比较短的文字要补齐文字的长度。
		char[] goodArray = good.toCharArray();
		char[] badArray = bad.toCharArray();
		// The lengths are taken before padding, so the loop bound stays fixed; two spaces are
		// prepended per missing character, e.g. 10 against 8 characters prepends four spaces to
		// the shorter one.
		if (goodArray.length > badArray.length) {
			// 不足的字符用空格补齐。
			for (int i = 0; i < goodArray.length - badArray.length; i++) {
				bad = "  " + bad;
			}
		} else if (goodArray.length < badArray.length) {
			// 不足的字符用空格补齐。
			for (int i = 0; i < badArray.length - goodArray.length; i++) {
				good = "  " + good;
			}
		}

		mSatisfiyCountText.setText(good);
		mDissatisfiyCountText.setText(bad);
		
		mWPDescription.setText(response.optString("performance"));
		// A max of 100 makes the progress value a percent.
		mCircleProgressBar.setMax(100);
		
		//比例接近0时至少按4显示
		if(badRatio > 0  && badRatio <= 4){
			badRatio = 4;
		}else if(badRatio >= 96 && badRatio <100){
			//比例接近100时最多按95显示
			badRatio = 95;
		}
		
		//进度条执行动画
		mCircleProgressBar.setProgress(badRatio, 1000);
		
	}

	@Override
	public void onClick(View v) {
		// Only the detail button has this listener registered.
		if (v == mDetailBtn) {
			Intent intent = new Intent(getActivity(),
					MidhAchievementDialogPager.class);
			startActivity(intent);
		}
	}
	
}
