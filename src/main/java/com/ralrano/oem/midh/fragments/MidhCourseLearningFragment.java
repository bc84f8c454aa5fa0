/*
 * Shows course completion figures, a description and a rounded progress bar. The data comes from
 * the static cache on MidhAchievementFragment, or from one GET request to the course endpoint. A
 * successful response is stored in that cache for later instances. The single spinner is hidden by
 * both callbacks, and a 401 or 403 raises the token-expired alert.
 */
package com.ralrano.oem.midh.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.midh.MidhAchievementFragment;
import com.ralrano.oem.midh.views.MidhRoundCornerProgressBar;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class MidhCourseLearningFragment extends Fragment {
	public static final String TAG = MidhCourseLearningFragment.class.getSimpleName();
	
	private ProgressBar mLoadingProgress;
	private TextView mPreviousCount;
	private TextView mTotalCount;
	private TextView mOtherCount;
	private TextView mCLDescription;
	private TextView mNotExpireCount;
	private TextView mFinishCount;
	private MidhRoundCornerProgressBar mRoundCornerProgressBar;
	
	private LinearLayout mOtherLayout;
	
	private VolleyRequestHelper mRequestHelper;
	
	
	public static final MidhCourseLearningFragment newInstance() {
		MidhCourseLearningFragment instance = new MidhCourseLearningFragment();
		return instance;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.midh_course_learning_fragment, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		initViews();
	}
	
	/**
	 * 初始化控件
	 */
	private void initViews() {
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		
		mLoadingProgress=(ProgressBar) getView().findViewById(R.id.cl_loading_progress);
		mNotExpireCount=(TextView) getView().findViewById(R.id.cl_notexpire_course_count);
		mFinishCount=(TextView) getView().findViewById(R.id.cl_finish_course_count);
		mPreviousCount=(TextView) getView().findViewById(R.id.cl_previous_course_count);
		mTotalCount=(TextView) getView().findViewById(R.id.cl_total_course_count);
		mOtherCount=(TextView) getView().findViewById(R.id.cl_other_course_count);
		mCLDescription=(TextView)getView().findViewById(R.id.cl_description_text);
		mOtherLayout=(LinearLayout) getView().findViewById(R.id.cl_other_layout);
		mRoundCornerProgressBar=(MidhRoundCornerProgressBar) getView().findViewById(R.id.cl_roundcorner_progressbar);
		
		// On a cache hit no request is made and the spinner is never shown.
		if(MidhAchievementFragment.mCourseLearningCacheDatas==null){
			getHttpDatas(true);
		}
		else{
			dealWithHttpDatas(MidhAchievementFragment.mCourseLearningCacheDatas);
		}
	}
	
	/**
	 * 获取回调数据
	 */
	private void getHttpDatas(boolean showProgress){
		if (showProgress) {
			mLoadingProgress.setVisibility(View.VISIBLE);
		}

		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response)
			{
				// The spinner is hidden before the guard, so it goes away even when the response
				// is dropped.
				mLoadingProgress.setVisibility(View.GONE);

				if (response == null || getActivity() == null || !isAdded() || getActivity().isFinishing())
					return;
				
				// The cache is written before display and is reused by initViews in later
				// instances.
				MidhAchievementFragment.mCourseLearningCacheDatas=response;
				dealWithHttpDatas(response);
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mLoadingProgress.setVisibility(View.GONE);
				// Errors with no HTTP response only hide the spinner.
				if(error != null && error.networkResponse!=null) {
					int code = error.networkResponse.statusCode;
					if (code == HttpStatus.SC_UNAUTHORIZED || code == HttpStatus.SC_FORBIDDEN) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}
			}
		};
		String httpUrl = AppConfig.getHost() + "performance/course/";
		mRequestHelper.getJSONObject4Get(httpUrl, AppConfig.HTTP_TIMEOUT, true, success, error);
	}
	
	/**
	 * 处理接口返回数据
	 * @param jsonObject
	 */
	private void dealWithHttpDatas(JSONObject jsonObject){
		mPreviousCount.setText(jsonObject.optInt("finish_number",0)+"");
		int totalFinish=jsonObject.optInt("finish_number_aggregate",0);
		int otherFinish=jsonObject.optInt("avg_number_finish_aggregate",0);
		mTotalCount.setText(totalFinish+"");
		mOtherCount.setText(otherFinish+"");
		// The comparison layout is hidden only when the total is strictly greater. For example, 13
		// against 12 hides it, while 12 against 12 keeps it visible.
		if(totalFinish>otherFinish){
			mOtherLayout.setVisibility(View.GONE);
		}
		else{
			mOtherLayout.setVisibility(View.VISIBLE);
		}
		
		int notExpireTotalCount=jsonObject.optInt("total_number_not_expired",0);
		int notExpireFinishCount=jsonObject.optInt("finish_number_not_expired",0);
		mNotExpireCount.setText(getString(ralrano.core.R.string.midh_cl_total_notexpired,notExpireTotalCount));
		// The label shows the real finished count. Only the value given to the bar below may be
		// raised.
		mFinishCount.setText(notExpireFinishCount+"");
		
		// With a total of 0, float division gives NaN or Infinity, and neither passes the range
		// test, so no adjustment is made.
		float percent = notExpireFinishCount * 1.0f / notExpireTotalCount;
		// A non-zero share of up to 7% is raised to 7% of the total, truncated. For example, 1 of
		// 50 is 0.02, so the bar is drawn at (int)3.5 = 3 of 50 while the label still reads 1.
		if(percent>0 && percent<=0.07f){
			notExpireFinishCount=(int) (notExpireTotalCount*7.0f/100) ;
		}
		
		// The maximum is set before the progress, so the progress is measured against this total.
		mRoundCornerProgressBar.setMax(notExpireTotalCount);
		mRoundCornerProgressBar.setProgress(notExpireFinishCount);
		mCLDescription.setText(jsonObject.optString("performance"));
	}

}
