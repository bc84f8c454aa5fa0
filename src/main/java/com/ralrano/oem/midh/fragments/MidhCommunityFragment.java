/*
 * Shows two community figures, a praise total and a "plane" total, each with a description text.
 * The figures come from a static cache on MidhAchievementFragment, or else from two GET requests
 * to endpoints under the host. Successful responses are stored back in that cache, so later
 * instances skip the request. The two requests share one progress bar. mPraiseFlag and mPlaneFlag
 * mark which side is done, and the bar is hidden by whichever side finishes second. A 401 or 403
 * from either request raises the token-expired alert.
 */
package com.ralrano.oem.midh.fragments;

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
import com.ralrano.oem.midh.MidhAchievementFragment;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class MidhCommunityFragment extends Fragment {
	public static final String TAG = MidhCommunityFragment.class.getSimpleName();
	
	private ProgressBar mLoadingProgress;
	private TextView mTotalPraiseCount;
	private TextView mTotalPlaneCount;
	private TextView mPraiseDescription;
	private TextView mPlaneDescription;
	
	/**
	 * Each flag becomes true once its side is settled, whether by a cache hit, a success or an
	 * error. The progress bar is hidden only when the other flag is already true.
	 */
	private boolean mPraiseFlag;
	private boolean mPlaneFlag;
	/**
	 * Set when the bar is first shown, so the second request does not show it again.
	 */
	private boolean isProgressing;
	
	private VolleyRequestHelper mRequestHelper;
	
	
	public static final MidhCommunityFragment newInstance() {
		MidhCommunityFragment instance = new MidhCommunityFragment();
		return instance;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.midh_community_fragment, container, false);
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
		
		mLoadingProgress=(ProgressBar) getView().findViewById(R.id.c_loading_progress);
		mTotalPraiseCount=(TextView) getView().findViewById(R.id.c_total_praise_count);
		mTotalPlaneCount=(TextView) getView().findViewById(R.id.c_total_plane_count);
		mPraiseDescription=(TextView) getView().findViewById(R.id.c_praise_description);
		mPlaneDescription=(TextView) getView().findViewById(R.id.c_plane_description);
		
		// On a cache hit the flag is set before display. A pending request on the other side then
		// sees it and hides the bar. For example, with praise cached and plane fetched, the plane
		// success handler finds mPraiseFlag true and hides the bar.
		if(MidhAchievementFragment.mCommunityPraiseCacheDatas==null){
			getPraiseDatas(true);
		}
		else{
			mPraiseFlag=true;
			dealWithPraiseHttpDatas(MidhAchievementFragment.mCommunityPraiseCacheDatas);
		}
		
		if(MidhAchievementFragment.mCommunityPlaneCacheDatas==null){
			getPlaneDatas(true);
		}
		else{
			mPlaneFlag=true;
			dealWithPlaneHttpDatas(MidhAchievementFragment.mCommunityPlaneCacheDatas);
		}
	}
	
	/**
	 * 获取点赞数据
	 */
	private void getPraiseDatas(boolean showProgress){
		// Shows the bar only if the plane request has not already shown it.
		if (showProgress && !isProgressing) {
			isProgressing = true;
			mLoadingProgress.setVisibility(View.VISIBLE);
		}

		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response)
			{
				// The flag and the bar are updated before the guard below, so the shared progress
				// state stays right even when the response is dropped.
				mPraiseFlag=true;
				if(mPlaneFlag){
					mLoadingProgress.setVisibility(View.GONE);
				}

				// The response is dropped when the fragment is detached or its activity is
				// finishing, so neither the cache nor the views are touched.
				if (response == null || getActivity() == null || !isAdded() || getActivity().isFinishing())
					return;
				
				// The cache is a static field, so it outlives this fragment and lets initViews
				// skip this request next time.
				MidhAchievementFragment.mCommunityPraiseCacheDatas=response;
				dealWithPraiseHttpDatas(response);
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mPraiseFlag=true;
				if(mPlaneFlag){
					mLoadingProgress.setVisibility(View.GONE);
				}
				// Failures with no HTTP response, such as timeouts, carry no status code. They
				// only mark the side as done and hide the bar.
				if(error != null && error.networkResponse!=null) {
					int code = error.networkResponse.statusCode;
					if (code == HttpStatus.SC_UNAUTHORIZED || code == HttpStatus.SC_FORBIDDEN) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}
			}
		};
		String httpUrl = AppConfig.getHost() + "performance/praise/";
		mRequestHelper.getJSONObject4Get(httpUrl, AppConfig.HTTP_TIMEOUT, true, success, error);
	}
	
	/**
	 * 获取贴子或回复数据
	 */
	private void getPlaneDatas(boolean showProgress){
		// Mirrors the praise request, with the two flags swapped.
		if (showProgress && !isProgressing) {
			isProgressing = true;
			mLoadingProgress.setVisibility(View.VISIBLE);
		}

		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response)
			{
				mPlaneFlag=true;
				if(mPraiseFlag){
					mLoadingProgress.setVisibility(View.GONE);
				}

				// The same lifecycle guard as the praise side. A dropped response leaves the plane
				// cache empty.
				if (response == null || getActivity() == null || !isAdded() || getActivity().isFinishing())
					return;
				
				MidhAchievementFragment.mCommunityPlaneCacheDatas=response;
				dealWithPlaneHttpDatas(response);
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mPlaneFlag=true;
				if(mPraiseFlag){
					mLoadingProgress.setVisibility(View.GONE);
				}
				if(error != null && error.networkResponse!=null) {
					int code = error.networkResponse.statusCode;
					if (code == HttpStatus.SC_UNAUTHORIZED || code == HttpStatus.SC_FORBIDDEN) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}
			}
		};
		String httpUrl = AppConfig.getHost() + "performance/plane/";
		mRequestHelper.getJSONObject4Get(httpUrl, AppConfig.HTTP_TIMEOUT, true, success, error);
		
	}
	
	/**
	 * 处理点赞回调数据
	 * @param jsonObject
	 */
	private void dealWithPraiseHttpDatas(JSONObject jsonObject){
		// A missing count shows as "0". A missing performance field shows as empty text.
		mTotalPraiseCount.setText(jsonObject.optInt("praise_num_aggregate",0)+"");
		mPraiseDescription.setText(jsonObject.optString("performance"));
	}
	
	/**
	 * 处理回复回调数据
	 * @param jsonObject
	 */
	private void dealWithPlaneHttpDatas(JSONObject jsonObject){
		// Both handlers read the same "performance" key, but from different responses, so each
		// description comes from its own endpoint.
		mTotalPlaneCount.setText(jsonObject.optInt("plane_number_aggregate",0)+"");
		mPlaneDescription.setText(jsonObject.optString("performance"));
	}

}
