/*
 * Shows login counts from the static cache on MidhAchievementFragment, or from one GET request to
 * the login endpoint. A successful response is stored back in that cache. The view shows the
 * current login count, the aggregate total, a comparison figure and a description. It hides the
 * comparison layout when the total is strictly above the comparison figure. The single spinner is
 * hidden by both callbacks, and a 401 or 403 raises the token-expired alert.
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
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class MidhLoginInfoFragment extends Fragment {
	/**
	 * Also used as the key for obtaining the request helper.
	 */
	private static final String TAG = MidhLoginInfoFragment.class.getSimpleName();
	
	private ProgressBar mLoadingProgress;
	private TextView mMonthCount;
	private TextView mAllCount;
	private TextView mOtherCount;
	
	private LinearLayout mOtherLayout;
	
	private TextView mDescription;
	
	private VolleyRequestHelper mRequestHelper;
	
	
	public static final MidhLoginInfoFragment newInstance() {
		MidhLoginInfoFragment instance = new MidhLoginInfoFragment();
		return instance;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.midh_login_info_fragment, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		initViews();
	}
	
	private void initViews() {
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		
		mLoadingProgress=(ProgressBar) getView().findViewById(R.id.li_loading_progress);
		mMonthCount=(TextView) getView().findViewById(R.id.li_login_count_tv);
		mAllCount=(TextView) getView().findViewById(R.id.li_login_count_sum_tv);
		mOtherCount=(TextView) getView().findViewById(R.id.li_login_count_avg_tv);
		mDescription=(TextView) getView().findViewById(R.id.li_description);
		mOtherLayout=(LinearLayout) getView().findViewById(R.id.li_other_layout);
		
		// On a cache hit the view fills at once, with no request and no spinner.
		if(MidhAchievementFragment.mLoginInfoCacheDatas==null){
			getHttpDatas(true);
		}
		else{
			dealWithHttpDatas(MidhAchievementFragment.mLoginInfoCacheDatas);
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
				// The spinner is hidden before the lifecycle guard, so it also clears when the
				// response is dropped.
				mLoadingProgress.setVisibility(View.GONE);

				if (response == null || getActivity() == null || !isAdded() || getActivity().isFinishing())
					return;
				
				// Stored in the shared static cache, so the next instance of this fragment skips
				// the request.
				MidhAchievementFragment.mLoginInfoCacheDatas=response;
				dealWithHttpDatas(response);
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mLoadingProgress.setVisibility(View.GONE);
				// Only responses carrying an HTTP status are checked. Timeouts and connection
				// failures just hide the spinner.
				if(error != null && error.networkResponse!=null) {
					int code = error.networkResponse.statusCode;
					if (code == HttpStatus.SC_UNAUTHORIZED || code == HttpStatus.SC_FORBIDDEN) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}
			}
		};
		String httpUrl = AppConfig.getHost() + "performance/login/";
		mRequestHelper.getJSONObject4Get(httpUrl, AppConfig.HTTP_TIMEOUT, true, success, error);
	}
	
	/**
	 * 处理返回接口数据
	 * @param jsonObject
	 */
	private void dealWithHttpDatas(JSONObject jsonObject){
		// Every count defaults to 0 when its key is missing, so a partial response still fills
		// every label.
		mMonthCount.setText(jsonObject.optInt("login_number",0)+"");
		mDescription.setText(jsonObject.optString("performance"));
		
		int totalLogins=jsonObject.optInt("login_number_aggregate",0);
		int otherLogins=jsonObject.optInt("avg_login_num",0);
		mAllCount.setText(totalLogins+"");
		mOtherCount.setText(otherLogins+"");
		// The check is strict, so equal values keep the layout visible. For example, 30 against 30
		// shows it, while 31 against 30 hides it.
		if(totalLogins>otherLogins){
			mOtherLayout.setVisibility(View.GONE);
		}
		else{
			mOtherLayout.setVisibility(View.VISIBLE);
		}
	}

}
