/*
 * Shows video-training application figures: cumulative applications and successes, the
 * non-aggregate counts, a success-share bar and a description text. Data comes from
 * MidhAchievementFragment's static video-training cache when that is set, otherwise from the
 * performance/apply/ endpoint. A successful response is stored in that cache before it is
 * rendered. Loading follows the user-info fragment: a spinner while fetching, responses dropped
 * once the fragment is detached, and 401 or 403 errors routed to the token-expired alert.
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
import com.ralrano.oem.midh.views.MidhRoundCornerProgressBar;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public class MidhVideoTrainingFragment extends Fragment {

    public static final String TAG = MidhVideoTrainingFragment.class.getSimpleName();

    private VolleyRequestHelper mRequestHelper;
    private TextView mTotalCount;
    private TextView mTotalTakeinCount;
    private TextView mPreviousCount;
    private TextView mTakeinCount;
    private TextView mVTDescription;

    private ProgressBar mLoadingProgress;

    private MidhRoundCornerProgressBar mRoundCornerProgressBar;

    public static final MidhVideoTrainingFragment newInstance() {
        MidhVideoTrainingFragment trainingFragment = new MidhVideoTrainingFragment();
        return trainingFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.midh_video_training_fragment, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews looks views up through getView(), which is only available from this callback
        // on.
        initViews();
    }

    private void initViews() {
        mRequestHelper = AppConfig.getRequestHelper(TAG);

        mLoadingProgress = (ProgressBar) getView().findViewById(R.id.vt_loading_progress);
        mTotalCount = (TextView) getView().findViewById(R.id.vt_total_count);
        mTotalTakeinCount = (TextView) getView().findViewById(R.id.vt_total_takein_count);
        mPreviousCount = (TextView) getView().findViewById(R.id.vt_previous_count);
        mTakeinCount = (TextView) getView().findViewById(R.id.vt_takein_count);
        mVTDescription = (TextView) getView().findViewById(R.id.vt_description_text);

        mRoundCornerProgressBar = (MidhRoundCornerProgressBar) getView().findViewById(R.id.vt_roundcorner_progressbar);

        // A cached response is rendered immediately, and only a missing cache starts a request
        // with the spinner visible.
        if (MidhAchievementFragment.mVideoTrainingCacheDatas != null) {
            dealWithHttpDatas(MidhAchievementFragment.mVideoTrainingCacheDatas);
        } else {
            getHttpDatas(true);
        }
    }

    private void getHttpDatas(boolean isShowProgress) {
        if (isShowProgress) {
            mLoadingProgress.setVisibility(View.VISIBLE);
        }

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The spinner is hidden first, so it disappears even when the response is then
                // discarded because the fragment is detached, its activity is finishing or the
                // response is null.
                mLoadingProgress.setVisibility(View.GONE);

                if (response == null || getActivity() == null || !isAdded() || getActivity().isFinishing()) {
                    return;
                }
                // The response is stored in the shared static cache, so later instances of this
                // fragment skip the request.
                MidhAchievementFragment.mVideoTrainingCacheDatas = response;
                dealWithHttpDatas(response);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                mLoadingProgress.setVisibility(View.GONE);
                // Only 401 and 403 responses show the token-expired alert. Every other failure
                // just hides the spinner.
                if (volleyError != null && volleyError.networkResponse != null) {
                    int statusCode = volleyError.networkResponse.statusCode;
                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED
                            || statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };
        String midhUserUrl = AppConfig.getHost() + "performance/apply/";
        mRequestHelper.getJSONObject4Get(midhUserUrl, AppConfig.HTTP_TIMEOUT, true, successListener,errorListener);
    }

    private void dealWithHttpDatas(final JSONObject response) {
        //设置数据
        final int totalTakeIn = response.optInt("apply_num_aggregate", 0);
        final int takeinOK = response.optInt("apply_success_num_aggregate", 0);
        // The total goes through a format string resource, while the other three counts are shown
        // as plain numbers. Each count defaults to 0 when its key is absent.
        mTotalCount.setText(getString(ralrano.core.R.string.midh_vt_take_count, totalTakeIn));
        mTotalTakeinCount.setText(takeinOK + "");
        mPreviousCount.setText(response.optInt("apply_num", 0) + "");
        mTakeinCount.setText(response.optInt("apply_success_num", 0) + "");

        // small non-zero shares are shown as at least 8% so the bar stays visible
        float percent = takeinOK * 1.0f / totalTakeIn;
        // With 2 successes out of 100, percent is 0.02, so progress becomes (int)(8.0*100/100) = 8
        // and the bar shows 8 of 100. With 50 out of 100, percent is 0.5 and the real 50 is kept.
        // With zero successes, percent is 0 and the bar stays empty.
        int progress = takeinOK;
        if (percent > 0 && percent <= 0.08f) {
            progress = (int)(8.0f*totalTakeIn/100.0f);
        }

        // The bar's range is the total number of applications. Its fill is the success count, or
        // the 8% floor, so it shows the success share.
        mRoundCornerProgressBar.setMax(totalTakeIn);
        mRoundCornerProgressBar.setProgress(progress);
        // The description is the raw performance string, or empty when the key is absent.
        mVTDescription.setText(response.optString("performance"));
    }
}
