/*
 * Shows the signed-in user's profile card, with the name and avatar taken from local preferences
 * and the title, constellation, honor badge, score, monthly points, tenure and red-flower progress
 * taken from a JSON object. That JSON comes from the static cache on MidhAchievementFragment when
 * it is set; otherwise it is fetched from the performance/userinfo/ endpoint, and the fetched
 * response is written back to that cache. Later instances therefore render from the cache without
 * a request. Whether the stored position equals 1 decides the layout branch. In that branch the
 * progress bar and monthly text are shown, and the performance month and id are reported to the
 * hosting activity through OnMonthCallback.
 */
package com.ralrano.oem.midh.fragments;

import android.content.Context;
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
import com.ralrano.oem.midh.views.MidhRoundCornerProgressBar;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.RoundedImageView;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public class MidhUserInfoFragment extends Fragment {

    private static final String TAG = MidhUserInfoFragment.class.getSimpleName();

    private VolleyRequestHelper mRequestHelper;
    private ImageView mDengjiImage;
    private ImageView mXinZuoImage;
    private TextView mUserName;
    private TextView mZhiWei;
    private TextView mXinZuo;
    private TextView mTime;
    private TextView mScroe;
    private TextView mDescription;
    private TextView mNonEngineerTip;
    private TextView mXinZeng;
    private TextView mOwnerImage;
    private RoundedImageView mRoundedView;

    private MidhRoundCornerProgressBar mProgress;

    private ProgressBar mLoadingProgress;

    /**
     * Set in onAttach from the host context. It stays null when the host does not implement the
     * interface, and then dealWithHttpDatas skips the month report without any error.
     */
    private OnMonthCallback mCallback;

    /**
     * Read once in initViews before any response is rendered. It drives the visibility branch
     * there and the callback and badge branches in dealWithHttpDatas.
     */
    private boolean mIsRepairEngineer;

    public static final MidhUserInfoFragment newInstance() {
        MidhUserInfoFragment userinfoFragment = new MidhUserInfoFragment();
        return userinfoFragment;
    }

    /**
     * Implemented by the hosting activity. It is only called for repair engineers, with
     * performance_month (0 when absent) and the response id.
     */
    public interface OnMonthCallback {
        void onMonthCallback(int month, String id);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast is done directly rather than guarded. A host without the interface throws
            // here, the stack trace is printed, and mCallback remains null.
            mCallback = (OnMonthCallback) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.midh_userinfo_fragment, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews looks every view up through getView(), which only returns the inflated view
        // from this point on, so the call cannot move into onCreateView.
        initViews();
    }

    private void initViews() {
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // position 1 means repair engineer
        mIsRepairEngineer = Preferences.getInt("midh_position", 0) == 1;

        //控件初始化
        mLoadingProgress = (ProgressBar) getView().findViewById(R.id.user_loading_progress);
        mOwnerImage = (TextView) getView().findViewById(R.id.tv_header_owner_img_default);
        mRoundedView = (RoundedImageView) getView().findViewById(R.id
                .header_owner_img);
        mUserName = (TextView) getView().findViewById(R.id.user_name_tv);
        mZhiWei = (TextView) getView().findViewById(R.id.user_name_zhiwei);
        mXinZuo = (TextView) getView().findViewById(R.id.user_xingzuo_tv);
        mXinZeng = (TextView) getView().findViewById(R.id.user_xinzen_tv);
        mTime = (TextView) getView().findViewById(R.id.user_time);
        mScroe = (TextView) getView().findViewById(R.id.user_score_tv);
        mDescription = (TextView) getView().findViewById(R.id.ui_description);
        mNonEngineerTip = (TextView) getView().findViewById(R.id.ui_nonenigneer_tip);

        mXinZuoImage = (ImageView) getView().findViewById(R.id.user_xingzuo_img);
        mDengjiImage = (ImageView) getView().findViewById(R.id.user_degnji_img);
        mProgress = (MidhRoundCornerProgressBar) getView().findViewById(R.id.user_progress);

        String real_name = AppConfig.getShowName();
        mUserName.setText(real_name);
        String icon_url = Preferences.getString("icon", "");
        // The literal string "null" is treated like an empty value. In that case a text header
        // built from the display name is shown; otherwise the rounded image is shown and loaded
        // through MPSImageLoader.
        if (!TextUtils.isEmpty(icon_url) && !icon_url.equals("null")) {
            mRoundedView.setVisibility(View.VISIBLE);
            mOwnerImage.setVisibility(View.GONE);
            MPSImageLoader.showHttpImage(icon_url, mRoundedView, 100, 100);
        } else {
            mOwnerImage.setVisibility(View.VISIBLE);
            mRoundedView.setVisibility(View.GONE);
            GeneralTools.showDefaultHeader(mOwnerImage, real_name, true);
        }

        //设置浸润文案和进度
        if (mIsRepairEngineer) {
            mDescription.setText("滑动开启我们的旅程吧");
            mProgress.setVisibility(View.VISIBLE);
            mXinZeng.setVisibility(View.VISIBLE);
            mNonEngineerTip.setVisibility(View.GONE);
        } else {
            mDescription.setText("您的母舰正满载数据穿越虫洞");
            mProgress.setVisibility(View.GONE);
            mXinZeng.setVisibility(View.GONE);
            mNonEngineerTip.setVisibility(View.VISIBLE);
        }

        // A cached response is rendered at once with no spinner and no network call. Only a
        // missing cache triggers a fetch, with the spinner shown.
        if (MidhAchievementFragment.mUserInfoCacheDatas != null) {
            dealWithHttpDatas(MidhAchievementFragment.mUserInfoCacheDatas);
        } else {
            getHttpDatas(true);
        }
    }

    /**
     * isShowProgress only decides whether the spinner is shown. Both listeners hide it whatever
     * the outcome.
     */
    private void getHttpDatas(boolean isShowProgress) {
        if (isShowProgress) {
            mLoadingProgress.setVisibility(View.VISIBLE);
        }

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The spinner is hidden before the attachment check. The response is then dropped
                // if it is null, the fragment is detached or its activity is finishing, so it is
                // neither cached nor written into views of a dead screen.
                mLoadingProgress.setVisibility(View.GONE);
                if (response == null || getActivity() == null || !isAdded() || getActivity()
                        .isFinishing()) {
                    return;
                }
                // The cache is written before rendering. Any later instance of this fragment
                // reuses this response instead of fetching again.
                MidhAchievementFragment.mUserInfoCacheDatas = response;
                dealWithHttpDatas(response);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                mLoadingProgress.setVisibility(View.GONE);
                // Only 401 and 403 responses bring up the token-expired alert. Timeouts, other
                // status codes and errors without a network response just hide the spinner and
                // leave the current texts unchanged.
                if (volleyError != null && volleyError.networkResponse != null) {
                    int statusCode = volleyError.networkResponse.statusCode;
                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode ==
                            HttpURLConnection.HTTP_FORBIDDEN) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };
        String midhUserUrl = AppConfig.getHost() + "performance/userinfo/";
        mRequestHelper.getJSONObject4Get(midhUserUrl, AppConfig.HTTP_TIMEOUT, true,
                successListener, errorListener);
    }

    private void dealWithHttpDatas(final JSONObject response) {
        //开始浸润
        if (mCallback != null && mIsRepairEngineer) {
            // A missing performance_month reaches the callback as 0.
            int responseMonth = response.optInt("performance_month", 0);
            mCallback.onMonthCallback(responseMonth, response.optString("id"));
        }

        String level = response.optString("level");
        if (level != null) level = level.trim();
        String position = response.optString("position");
        if (position != null) position = position.trim();
        // Level and position are joined with no separator; an absent key contributes an empty
        // string from optString.
        mZhiWei.setText(level + position);

        String constellation = response.optString("constellation");
        // The text and icon only change for a non-empty value other than "null"; otherwise the
        // layout defaults remain. getXinzuo is given the untrimmed value.
        if (!TextUtils.isEmpty(constellation) && !"null".equals(constellation.trim())) {
            mXinZuo.setText(constellation);
            mXinZuoImage.setImageResource(getXinzuo(constellation));
        }

        if (mIsRepairEngineer) {
            // Each icon_level from 0 to 3 selects one badge drawable, and any other value leaves
            // the badge as the layout set it. Non-engineers always get the gray flower.
            int iconLevel = response.optInt("icon_level", 0);
            if (iconLevel == 0) {
                mDengjiImage.setImageResource(R.drawable.midh_honor_flower_gray);
            } else if (iconLevel == 1) {
                mDengjiImage.setImageResource(R.drawable.midh_honor_flower);
            } else if (iconLevel == 2) {
                mDengjiImage.setImageResource(R.drawable.midh_honor_zhuanshi);
            } else if (iconLevel == 3) {
                mDengjiImage.setImageResource(R.drawable.midh_honor_king);
            }
        } else {
            mDengjiImage.setImageResource(R.drawable.midh_honor_flower_gray);
        }

        String credit = response.optString("credit");
        if (!TextUtils.isEmpty(credit) && !"null".equals(credit.trim())) {
            mScroe.setText(credit);
        }

        String monthCredit = response.optString("month_credit");
        if (!TextUtils.isEmpty(monthCredit) && !"null".equals(monthCredit.trim())) {
            mXinZeng.setText("本月新增" + monthCredit + "分");
        }
        //我的开业时长
        int year = response.optInt("year", 0);
        int month = response.optInt("month", 0);
        StringBuilder builder = new StringBuilder();
        // Tenure joins whole years and months and skips parts that are zero. Year 1 with month 3
        // gives "1年3个月", year 2 with month 0 gives "2年", and both zero choose the fixed text in
        // the first branch.
        if (year == 0 && month == 0) {
            builder.append("刚开业");
        } else {
            if (year > 0) {
                builder.append(year + "年");
            }
            if (month > 0) {
                builder.append(month + "个月");
            }
        }
        mTime.setText("我的开业时长: " + builder.toString());

        //设置进度条
        int gotRedFlowers = response.optInt("red_flower_count", 0);
        int needRedFlowers = response.optInt("need_red_flower_count", 0);
        // The bar's range is earned plus still needed. With 3 earned and 7 needed, the max is 10
        // and the bar sits at 3.
        mProgress.setMax(gotRedFlowers + needRedFlowers);
        mProgress.setProgress(gotRedFlowers);
    }

    /**
     * Maps an exact constellation name to its icon drawable. Any unmatched string, including a
     * matching name with surrounding whitespace, falls back to the unknown icon.
     */
    private int getXinzuo(String xinzuo) {
        int xinzuoRes = R.drawable.midh_constellation_unknown;
        if ("处女座".equals(xinzuo)) {
            xinzuoRes = R.drawable.midh_constellation_chunv;
        } else if ("摩羯座".equals(xinzuo)) {
            xinzuoRes = R.drawable.midh_constellation_mojie;
        } else if ("射手座".equals(xinzuo)) {
            xinzuoRes = R.drawable.midh_constellation_sheshou;
        } else if ("水瓶座".equals(xinzuo)) {
            xinzuoRes = R.drawable.midh_constellation_shuiping;
        } else if ("天秤座".equals(xinzuo)) {
            xinzuoRes = R.drawable.midh_constellation_tianping;
        } else if ("狮子座".equals(xinzuo)) {
            xinzuoRes = R.drawable.midh_constellation_shizi;
        } else if ("白羊座".equals(xinzuo)) {
            xinzuoRes = R.drawable.midh_constellation_baiyang;
        } else if ("金牛座".equals(xinzuo)) {
            xinzuoRes = R.drawable.midh_constellation_jinniu;
        } else if ("双子座".equals(xinzuo)) {
            xinzuoRes = R.drawable.midh_constellation_shuangzi;
        } else if ("天蝎座".equals(xinzuo)) {
            xinzuoRes = R.drawable.midh_constellation_tianxie;
        } else if ("巨蟹座".equals(xinzuo)) {
            xinzuoRes = R.drawable.midh_constellation_juxie;
        } else if ("双鱼座".equals(xinzuo)) {
            xinzuoRes = R.drawable.midh_constellation_shuangyu;
        }
        return xinzuoRes;
    }
}
