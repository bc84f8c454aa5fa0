/*
 * Shows the current user's honor summary: a header with name and avatar, seven per-category flower
 * counts, and a row of crown, diamond and red-flower icons. Once the view exists, initViews binds
 * every widget and fills the header. It then renders the JSON response cached in a static field of
 * MidhAchievementFragment. Only if that field is null does it send a GET request, whose success
 * callback stores the response in the field before rendering it. Because the cache is static, once
 * any instance has loaded it, later instances render from it without a request.
 */
package com.ralrano.oem.midh.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.midh.MidhAchievementFragment;
import com.ralrano.oem.midh.views.MidhHonorItemView;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.RoundedImageView;

import org.json.JSONObject;

/**
 * 我的荣誉
 */
public class MidhMyHonorFragment extends Fragment {

    private static final String TAG = MidhMyHonorFragment.class.getSimpleName();

    private ProgressBar mLoadingProgress;
    private TextView mOwnerImage;
    private RoundedImageView mRoundedView;
    private TextView mUserName;
    private LinearLayout mLevelLayout;
    private VolleyRequestHelper mRequestHelper;
    /**
     * The seven item views each show one count from the response, in the fixed key order used by
     * dealWithHttpDatas.
     */
    private MidhHonorItemView mItemView1;
    private MidhHonorItemView mItemView2;
    private MidhHonorItemView mItemView3;
    private MidhHonorItemView mItemView4;
    private MidhHonorItemView mItemView5;
    private MidhHonorItemView mItemView6;
    private MidhHonorItemView mItemView7;

    public static final MidhMyHonorFragment newInstance() {
        return new MidhMyHonorFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.midh_my_honor_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews reads widgets through getView(), so it must run here, after onCreateView has
        // returned the inflated layout, and not earlier in the lifecycle.
        initViews();
    }

    private void initViews() {
        // The helper is obtained under this class's TAG and carries every request this fragment
        // sends.
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mLoadingProgress = (ProgressBar) getView().findViewById(R.id.mh_loading_progress);
        mOwnerImage = (TextView) getView().findViewById(R.id.mh_header_owner_img_default);
        mRoundedView = (RoundedImageView)getView().findViewById(R.id.mh_header_owner_img);
        mLevelLayout = (LinearLayout) getView().findViewById(R.id.mh_level_layout);
        mUserName = (TextView) getView().findViewById(R.id.mh_username_tv);
        mItemView1 = (MidhHonorItemView) getView().findViewById(R.id.mh_one_item);
        mItemView2 = (MidhHonorItemView) getView().findViewById(R.id.mh_two_item);
        mItemView3 = (MidhHonorItemView) getView().findViewById(R.id.mh_three_item);
        mItemView4 = (MidhHonorItemView) getView().findViewById(R.id.mh_four_item);
        mItemView5 = (MidhHonorItemView) getView().findViewById(R.id.mh_five_item);
        mItemView6 = (MidhHonorItemView) getView().findViewById(R.id.mh_six_item);
        mItemView7 = (MidhHonorItemView) getView().findViewById(R.id.mh_seven_item);

        mUserName.setText(AppConfig.getShowName());
        // An empty stored URL or the literal text "null" counts as no avatar, so the text-based
        // default header built from the user's name is shown and the image view hidden; otherwise
        // the image view loads the URL at 100 by 100.
        String icon_url = Preferences.getString("icon", "");
        if (TextUtils.isEmpty(icon_url) || "null".equals(icon_url.trim())) {
            mOwnerImage.setVisibility(View.VISIBLE);
            mRoundedView.setVisibility(View.GONE);
            GeneralTools.showDefaultHeader(mOwnerImage, AppConfig.getShowName(), true);
        } else {
            mRoundedView.setVisibility(View.VISIBLE);
            mOwnerImage.setVisibility(View.GONE);
            MPSImageLoader.showHttpImage(icon_url, mRoundedView, 100, 100);
        }
        // A non-null cached response wins and no request is sent; only a null cache leads to the
        // network call with the progress bar shown.
        if(MidhAchievementFragment.mMyHonorCacheDatas != null) {
            dealWithHttpDatas(MidhAchievementFragment.mMyHonorCacheDatas);
        } else {
            getHttpDatas(true);
        }
    }

    /**
     * showProgress only decides whether the bar appears; both callbacks hide it whatever the
     * outcome.
     */
    private void getHttpDatas(boolean showProgress) {
        if (showProgress) {
            mLoadingProgress.setVisibility(View.VISIBLE);
        }
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mLoadingProgress.setVisibility(View.GONE);
                // The response is cached and rendered only while the fragment is attached to an
                // activity that is not finishing, because rendering calls getResources() and
                // getActivity(); a response arriving after the user has left is dropped and not
                // cached.
                if (response != null && getActivity() != null && isAdded()
                        && !getActivity().isFinishing()) {
                    MidhAchievementFragment.mMyHonorCacheDatas = response;
                    dealWithHttpDatas(response);
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mLoadingProgress.setVisibility(View.GONE);
                // Only 401 and 403 raise the token-expired alert; any other failure, including one
                // with no network response, just hides the progress bar and leaves the counts as
                // they were.
                if (error != null && error.networkResponse != null) {
                    int mErrorCode = error.networkResponse.statusCode;
                    if (mErrorCode == 401 || mErrorCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };
        String httpUrl = AppConfig.getHost() + "performance/red_flower/";
        mRequestHelper.getJSONObject4Get(httpUrl, AppConfig.HTTP_TIMEOUT, true, success, error);
    }

    /**
     * Missing or non-numeric fields read as 0 through optInt, so a partial response sets those
     * counts to zero instead of throwing.
     */
    private void dealWithHttpDatas(JSONObject response) {
        mItemView1.setItemFlowerCount(response.optInt("service_number", 0));
        mItemView2.setItemFlowerCount(response.optInt("maintain_number", 0));
        mItemView3.setItemFlowerCount(response.optInt("satisfcation_number", 0));
        mItemView4.setItemFlowerCount(response.optInt("course_number", 0));
        mItemView5.setItemFlowerCount(response.optInt("apply_number", 0));
        mItemView6.setItemFlowerCount(response.optInt("plane_number", 0));
        mItemView7.setItemFlowerCount(response.optInt("login_number", 0));
        int crown = response.optInt("crown", 0);
        int diamond = response.optInt("diamond", 0);
        int redflower = response.optInt("red_flower", 0);
        // When crown, diamond and red_flower are all 0, the level row is left as it already is.
        // Otherwise it is cleared and rebuilt, with crowns first, then diamonds, then flowers.
        if((crown+diamond+redflower) > 0){
            mLevelLayout.removeAllViews();
            for(int i = 0; i < crown; i++){
                // 20dp converted to pixels for the screen density, e.g. 40 px at density 2.0; each
                // icon gets its own params object.
                int mImgSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
                LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(mImgSize, mImgSize);
                // Inflated with a null parent, so the icon's size comes only from imgParams passed
                // to addView.
                ImageView imageView = (ImageView)LayoutInflater.from(getActivity()).inflate(R.layout.midh_my_honor_level_image, null);
                imageView.setImageResource(R.drawable.midh_honor_king);
                mLevelLayout.addView(imageView, imgParams);
            }
            for(int j=0; j < diamond; j++){
                int mImgSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
                LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(mImgSize, mImgSize);
                ImageView imageView = (ImageView)LayoutInflater.from(getActivity()).inflate(R.layout.midh_my_honor_level_image, null);
                imageView.setImageResource(R.drawable.midh_honor_zhuanshi);
                mLevelLayout.addView(imageView, imgParams);
            }
            // Above eight icons in total, the flowers collapse into one flower icon followed by
            // their number. For example, crown 2, diamond 3, red_flower 5 gives 10 > 8, so the row
            // shows two crowns, three diamonds, one flower and "5". Crown 1, diamond 1, red_flower
            // 3 gives 5, so five icons are shown. Crowns and diamonds are always drawn one icon
            // each.
            if((crown+diamond+redflower) > 8){
                int flower = redflower;
                if(flower > 0){
                    int mImgSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
                    LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(mImgSize, mImgSize);
                    ImageView flowerImg = (ImageView)LayoutInflater.from(getActivity()).inflate(R.layout.midh_my_honor_level_image, null);
                    flowerImg.setImageResource(R.drawable.midh_honor_flower);
                    mLevelLayout.addView(flowerImg, imgParams);

                    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    TextView flowerTv = (TextView)LayoutInflater.from(getActivity()).inflate(R.layout.midh_my_honor_level_text, null);
                    // Concatenating with "" turns the int into its decimal text before it is set
                    // on the view.
                    flowerTv.setText(flower+"");
                    mLevelLayout.addView(flowerTv, textParams);
                }
            }else{
                for(int k=0; k < redflower; k++){
                    int mImgSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
                    LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(mImgSize, mImgSize);
                    ImageView imageView = (ImageView)LayoutInflater.from(getActivity()).inflate(R.layout.midh_my_honor_level_image, null);
                    imageView.setImageResource(R.drawable.midh_honor_flower);
                    mLevelLayout.addView(imageView, imgParams);
                }
            }
        }
    }

}
