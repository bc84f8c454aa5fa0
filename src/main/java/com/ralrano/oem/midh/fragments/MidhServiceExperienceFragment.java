/*
 * Shows the user's service-experience ranking: two rank numbers, each with a label built from the
 * member total, a medal image for each, and a performance description. initViews binds the widgets
 * and renders the response cached in a static field of MidhAchievementFragment. When that field is
 * null, it fetches the response with a GET and caches it before rendering. getStarLevelResId turns
 * each of the two medal levels into a star drawable.
 */
package com.ralrano.oem.midh.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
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
 * 服务体验
 */
public class MidhServiceExperienceFragment extends Fragment {

    /**
     * Used as the key under which the request helper is obtained.
     */
    public static final String TAG = MidhServiceExperienceFragment.class.getSimpleName();
    private ProgressBar mLoadingProgress;
    private VolleyRequestHelper mRequestHelper;
    private TextView mMyRankText;
    private TextView mMyTotalRankText;
    private TextView mMyRankCount;
    private TextView mMyTotalRankCount;
    private ImageView starImg01;
    private ImageView starImg02;
    private TextView mSEDescription;

    public static final MidhServiceExperienceFragment newInstance() {
        return new MidhServiceExperienceFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.midh_service_experience_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    private void initViews() {
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mLoadingProgress = (ProgressBar) getView().findViewById(R.id.se_loading_progress);
        mMyRankText = (TextView) getView().findViewById(R.id.se_my_rank_text);
        mMyTotalRankText = (TextView) getView().findViewById(R.id.se_my_total_rank_text);
        mMyRankCount = (TextView) getView().findViewById(R.id.se_my_rank_count);
        mMyTotalRankCount = (TextView) getView().findViewById(R.id.se_my_total_rank_count);
        starImg01 = (ImageView) getView().findViewById(R.id.se_my_medal);
        starImg02 = (ImageView) getView().findViewById(R.id.se_my_total_medal);
        mSEDescription = (TextView)getView().findViewById(R.id.se_description_text);
        // A non-null cached response is rendered directly and no request is sent; since the field
        // is static it outlives this fragment instance.
        if (MidhAchievementFragment.mServiceExperienceCacheDatas != null) {
            dealWithHttpDatas(MidhAchievementFragment.mServiceExperienceCacheDatas);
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
                // Rendering calls getString, which needs the fragment attached, so a response
                // arriving after detachment or while the activity is finishing is neither cached
                // nor shown.
                if (response != null && getActivity() != null && isAdded()
                        && !getActivity().isFinishing()) {
                    MidhAchievementFragment.mServiceExperienceCacheDatas = response;
                    dealWithHttpDatas(response);
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mLoadingProgress.setVisibility(View.GONE);
                // Only 401 and 403 raise the token-expired alert; other failures just hide the
                // progress bar and leave the fields unfilled.
                if (error != null && error.networkResponse != null) {
                    int mErrorCode = error.networkResponse.statusCode;
                    if (mErrorCode == 401 || mErrorCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };
        String httpUrl = AppConfig.getHost() + "performance/service/";
        mRequestHelper.getJSONObject4Get(httpUrl, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    private void dealWithHttpDatas(JSONObject response) {
        // Missing numbers read as 0. Both rank labels are formatted with midh_se_rank from
        // total_member_count, while the two counts come from rank and rank_aggregate.
        int rank_count = response.optInt("total_member_count", 0);
        int rank_serial = response.optInt("rank", 0);
        int rank_aggregate = response.optInt("rank_aggregate", 0);
        mMyRankText.setText(getString(ralrano.core.R.string.midh_se_rank, rank_count));
        mMyTotalRankText.setText(getString(ralrano.core.R.string.midh_se_rank, rank_count));
        mMyRankCount.setText(rank_serial + "");
        mMyTotalRankCount.setText(rank_aggregate + "");
        // optString yields an empty string for a missing key, so the description is then blanked.
        mSEDescription.setText(response.optString("performance"));
        // Missing medal fields default to level 1, so the one-star image is shown rather than
        // nothing.
        int starCount01 = response.optInt("medal", 1);
        starImg01.setImageResource(getStarLevelResId(starCount01));
        int starCount02 = response.optInt("medal_aggregate", 1);
        starImg02.setImageResource(getStarLevelResId(starCount02));
    }

    /**
     * Maps levels 1 to 5 to the matching star drawables. Any other value, such as 0 or 6, returns
     * 0, which is never a valid resource id.
     */
    private int getStarLevelResId(int starCount){
        int starId = 0;
        if (starCount == 1) {
            starId = R.drawable.midh_service_count_star1;
        } else if (starCount == 2) {
            starId = R.drawable.midh_service_count_star2;
        } else if(starCount == 3) {
            starId = R.drawable.midh_service_count_star3;
        } else if(starCount == 4) {
            starId = R.drawable.midh_service_count_star4;
        } else if(starCount == 5){
            starId = R.drawable.midh_service_count_star5;
        }
        return starId;
    }

}
