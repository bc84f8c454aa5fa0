/*
 * Shows the user's service-quality result: a performance text and an icon chosen from the maintain
 * level. initViews binds the widgets and renders the response cached in a static field of
 * MidhAchievementFragment. It fetches the response with a GET and caches it only when that field
 * is null.
 */
package com.ralrano.oem.midh.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.midh.MidhAchievementFragment;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import org.json.JSONObject;

/**
 * 服务质量
 */
public class MidhServiceQualityFragment extends Fragment {

    private static final String TAG = MidhServiceQualityFragment.class.getSimpleName();
    private ProgressBar mLoadingProgress;
    private VolleyRequestHelper mRequestHelper;
    private TextView mQualityText;
    private ImageView mQualityImage;

    public static final MidhServiceQualityFragment newInstance() {
        return new MidhServiceQualityFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.midh_service_quality_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    private void initViews() {
        // The request helper is obtained under this class's TAG.
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mLoadingProgress = (ProgressBar) getView().findViewById(R.id.sq_loading_progress);
        mQualityText = (TextView) getView().findViewById(R.id.sq_performance_text);
        mQualityImage = (ImageView) getView().findViewById(R.id.sq_icon_img);
        // A non-null cached response is rendered with no request, so data is fetched at most once
        // until that static field is reset.
        if(MidhAchievementFragment.mServiceQualityCacheDatas != null) {
            dealWithHttpDatas(MidhAchievementFragment.mServiceQualityCacheDatas);
        } else {
            getHttpDatas(true);
        }
    }

    private void getHttpDatas(boolean showProgress) {
        if (showProgress) {
            mLoadingProgress.setVisibility(View.VISIBLE);
        }
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mLoadingProgress.setVisibility(View.GONE);
                // Caching and rendering happen only while the fragment is attached to an activity
                // that is not finishing, so late responses are discarded.
                if (response != null && getActivity() != null && isAdded()
                        && !getActivity().isFinishing()) {
                    MidhAchievementFragment.mServiceQualityCacheDatas = response;
                    dealWithHttpDatas(response);
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mLoadingProgress.setVisibility(View.GONE);
                // Only 401 and 403 raise the token-expired alert; other failures just hide the
                // progress bar.
                if (error != null && error.networkResponse != null) {
                    int mErrorCode = error.networkResponse.statusCode;
                    if (mErrorCode == 401 || mErrorCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };
        String httpUrl = AppConfig.getHost() + "performance/maintain/";
        mRequestHelper.getJSONObject4Get(httpUrl, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    private void dealWithHttpDatas(JSONObject response) {
        // The text is replaced only when performance is non-empty and not the literal "null";
        // otherwise whatever the view already shows is kept.
        String performance = response.optString("performance");
        if(!TextUtils.isEmpty(performance) && !"null".equals(performance.trim())){
            mQualityText.setText(performance);
        }
        // A missing maintain value reads as 0. The icons run in reverse order: 1 shows quality_4,
        // 2 shows quality_3, 3 shows quality_2, 4 shows quality_1, and 0 also shows quality_1. Any
        // other value leaves the current image unchanged.
        int maintain = response.optInt("maintain", 0);
        if(maintain == 0) {
            mQualityImage.setImageResource(R.drawable.midh_service_quality_1);
        } else if (maintain == 1){
            mQualityImage.setImageResource(R.drawable.midh_service_quality_4);
        } else if (maintain == 2){
            mQualityImage.setImageResource(R.drawable.midh_service_quality_3);
        } else if (maintain == 3){
            mQualityImage.setImageResource(R.drawable.midh_service_quality_2);
        } else if (maintain == 4){
            mQualityImage.setImageResource(R.drawable.midh_service_quality_1);
        }
    }

}
