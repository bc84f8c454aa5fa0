/*
 * Shows a nine-page ViewPager under a circle view and a red star image, and animates the star in
 * step with swipes. When the view is created, an intro animation grows the star from nothing and
 * lifts it, and the circle view stays hidden until it ends. After that, onPageScrolled moves and
 * rescales the star between a raised, enlarged pose and a resting pose on swipes around pages 0,
 * 1, 2, 7 and 8. It measures from baselines that changeIncrement resets on each scroll state
 * change. setTitleMonthText supplies the month and share id that the share button later puts into
 * the shared title and report.
 */
package com.ralrano.oem.midh;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.midh.adapter.MidhSlidingFragmentAdapter;
import com.ralrano.oem.midh.fragments.MidhCommunityFragment;
import com.ralrano.oem.midh.fragments.MidhCourseLearningFragment;
import com.ralrano.oem.midh.fragments.MidhLoginInfoFragment;
import com.ralrano.oem.midh.fragments.MidhMyHonorFragment;
import com.ralrano.oem.midh.fragments.MidhServiceExperienceFragment;
import com.ralrano.oem.midh.fragments.MidhServiceQualityFragment;
import com.ralrano.oem.midh.fragments.MidhUserInfoFragment;
import com.ralrano.oem.midh.fragments.MidhVideoTrainingFragment;
import com.ralrano.oem.midh.fragments.MidhWorkPerformanceFragment;
import com.ralrano.oem.midh.views.MidhAchievementCircleView;
import com.ralrano.oem.midh.views.MidhPerformanceViewPager;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.Preferences;
import com.ralrano.views.SharedDialog;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.umeng.socialize.utils.Log;

import ralrano.core.share.ReportParams;
import ralrano.core.share.ShareModel;
import ralrano.core.utils.EncryptUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MidhAchievementFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = MidhAchievementFragment.class.getSimpleName();

    private MidhAchievementCircleView mArcView;
    private ImageView mRedStarImg;
    private TextView mTitleView;
    private MidhPerformanceViewPager mViewPager;

    private MidhSlidingFragmentAdapter mAdapter;
    private List<Fragment> mFragments = new ArrayList<Fragment>();

    private int mScreenHeigth;
    /**
     * Current vertical offset of the star. The Increment field is its offset when the present
     * swipe starts, and the Distance field is the full raised offset, negative because the star
     * moves upward.
     */
    private float mStarTransationY;
    private float mStarTransationYIncrement;
    private float mStarTransationYDistance;
    /**
     * The same three roles for scale: the current value, the baseline at swipe start, and the
     * enlarged level the star reaches. A scale of 1 is its resting size.
     */
    private float mStarScaleXY;
    private float mStarScaleXYIncrement;
    private float mStarScaleXYLevel;

    /**
     * The page the ongoing swipe starts from, refreshed on every scroll state change.
     * onPageScrolled uses it to tell a forward swipe (position equals it) from a backward one
     * (position one below it).
     */
    private int mPageSelected;

    private ImageView mHomeBtn;
    private ImageView mShareBtn;
    private String mMonth;
    private String mShareId;
    private SharedDialog mShareDialog;


    /**
     * 清除
     */
    public static JSONObject mUserInfoCacheDatas = null;          //个人信息
    public static JSONObject mLoginInfoCacheDatas = null;           //登录经历
    public static JSONObject mServiceExperienceCacheDatas = null;    //服务体验
    public static JSONObject mServiceQualityCacheDatas = null;       //服务质量
    public static JSONObject mWorkPerformanceCacheDatas = null;      //工作绩效
    public static JSONObject mCourseLearningCacheDatas = null;       //课程学习
    public static JSONObject mVideoTrainingCacheDatas = null;        //视频培训
    public static JSONObject mCommunityPraiseCacheDatas = null;      //社区点赞
    public static JSONObject mCommunityPlaneCacheDatas = null;       //社区飞机见面
    public static JSONObject mMyHonorCacheDatas = null;              //我的荣誉

    public static JSONObject mWorkPerformanceGoodCacheDatas = null;      //好评
    public static JSONObject mWorkPerformanceBadCacheDatas = null;      //差评

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every shared cache field above is reset, so a new instance starts with none of the data
        // an earlier instance left in these statics.
        mUserInfoCacheDatas = null;
        mLoginInfoCacheDatas = null;
        mServiceExperienceCacheDatas = null;
        mServiceQualityCacheDatas = null;
        mWorkPerformanceCacheDatas = null;
        mCourseLearningCacheDatas = null;
        mVideoTrainingCacheDatas = null;
        mCommunityPraiseCacheDatas = null;
        mCommunityPlaneCacheDatas = null;
        mMyHonorCacheDatas = null;
        mWorkPerformanceGoodCacheDatas = null;
        mWorkPerformanceBadCacheDatas = null;

        String testStr = "{'performance': '你的口碑那么高，你也是蛮拼的！','bill_count': 31,'bill_good_ratio': 1,'bill_bad_ratio': 0,'id': 1776," +
                "'create_time': '2015-12-17 11:26:17','last_update_time': '2015-12-24 13:54:29','satisfcation': 1,'rank_ratio': 0.0007}";

        String result = EncryptUtil.encryptBASE64(testStr);
        Log.v("tbp", "result = " + result);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.midh_achievement_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mArcView = (MidhAchievementCircleView) getView().findViewById(R.id.achievement_circle_view);
        mViewPager = (MidhPerformanceViewPager) getView().findViewById(R.id.achievement_view_pager);
        mRedStarImg = (ImageView) getView().findViewById(R.id.achievement_red_star);
        mTitleView = (TextView) getView().findViewById(R.id.midh_achievement_title);

        // A stored value of 0 picks one title and any other value picks the other;
        // setTitleMonthText can later replace it with a month title.
        int position = Preferences.getInt("midh_position", 0);
        if (position == 0) {
            mTitleView.setText("个人信息");
        } else {
            mTitleView.setText("个人绩效");
        }

        mHomeBtn = (ImageView) getView().findViewById(R.id.midh_achievement_home_btn);
        mShareBtn = (ImageView) getView().findViewById(R.id.midh_achievement_share_btn);
        mHomeBtn.setOnClickListener(this);
        mShareBtn.setOnClickListener(this);

        mScreenHeigth = GeneralTools.getScreenHeight(getActivity());

        // The raised offset is three tenths of the screen height upward, so a 1920 px screen gives
        // -576 px. Baselines and current values start at the raised, enlarged pose because the
        // intro animation below leaves the star there on page 0.
        mStarTransationYDistance = -mScreenHeigth * (float) 3 / 10;
        mStarTransationYIncrement = mStarTransationYDistance;
        mStarTransationY = mStarTransationYDistance;
        mStarScaleXYLevel = 2.2F;
        mStarScaleXYIncrement = mStarScaleXYLevel;
        mStarScaleXY = mStarScaleXYLevel;

        // Clearing first keeps a recreated view from doubling the list. The order fixes page
        // indices 0 to 8, and the star logic reacts only around indices 0, 1, 2, 7 and 8.
        mFragments.clear();
        mFragments.add(MidhUserInfoFragment.newInstance());
        mFragments.add(MidhLoginInfoFragment.newInstance());
        mFragments.add(MidhServiceExperienceFragment.newInstance());
        mFragments.add(MidhServiceQualityFragment.newInstance());
        mFragments.add(MidhWorkPerformanceFragment.newInstance());
        mFragments.add(MidhCourseLearningFragment.newInstance());
        mFragments.add(MidhVideoTrainingFragment.newInstance());
        mFragments.add(MidhCommunityFragment.newInstance());
        mFragments.add(MidhMyHonorFragment.newInstance());

        mAdapter = new MidhSlidingFragmentAdapter(getChildFragmentManager(), mFragments);
        mViewPager.setAdapter(mAdapter);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Forward swipe: position is the current page while the next page slides in, and
                // positionOffset rises from 0 toward 1.
                if (positionOffset > 0.0F && position == mPageSelected) {
                    mArcView.startLeftPathAnimation(positionOffset);
                    if (mPageSelected == 0) {
                        // From page 0 the star drops from the raised offset to rest. With -576 px,
                        // an offset of 0.5 gives -576 + 288 = -288.
                        mStarTransationY = mStarTransationYIncrement - mStarTransationYDistance * positionOffset;
                        ViewHelper.setTranslationY(mRedStarImg, mStarTransationY);
                    }

                    if (mPageSelected == 1) {
                        // From page 1 the star shrinks from 2.2 toward 1; an offset of 0.5 gives
                        // 2.2 - 1.2 × 0.5 = 1.6.
                        mStarScaleXY = mStarScaleXYIncrement - (mStarScaleXYLevel - 1) * positionOffset;
                        ViewHelper.setScaleX(mRedStarImg, mStarScaleXY);
                        ViewHelper.setScaleY(mRedStarImg, mStarScaleXY);
                    }

                    if (mPageSelected == 7) {
                        // From page 7 the star rises and grows back; at offset 1 it reaches -576
                        // px and scale 2.2, the pose page 8 keeps.
                        mStarTransationY = mStarTransationYIncrement + mStarTransationYDistance * positionOffset;
                        ViewHelper.setTranslationY(mRedStarImg, mStarTransationY);

                        mStarScaleXY = mStarScaleXYIncrement + (mStarScaleXYLevel - 1) * positionOffset;
                        ViewHelper.setScaleX(mRedStarImg, mStarScaleXY);
                        ViewHelper.setScaleY(mRedStarImg, mStarScaleXY);
                    }

                }



                // Backward swipe: position is the previous page, and positionOffset falls from 1
                // toward 0 as that page comes in, so 1 - positionOffset is the progress.
                if (positionOffset > 0.0F && position == mPageSelected - 1) {
                    mArcView.startRightPathAnimation(1 - positionOffset);

                    if (mPageSelected == 0 || mPageSelected == 1) {
                        mStarTransationY = mStarTransationYIncrement + mStarTransationYDistance * (1 - positionOffset);
                        ViewHelper.setTranslationY(mRedStarImg, mStarTransationY);
                    }

                    if (mPageSelected == 1 || mPageSelected == 2) {
                        mStarScaleXY = mStarScaleXYIncrement + (mStarScaleXYLevel - 1) * (1 - positionOffset);
                        // From page 1 the baseline is already 2.2, so the sum would pass it and
                        // the clamp holds the star at 2.2. From page 2 the star grows from 1 up to
                        // 2.2.
                        if (mStarScaleXY >= mStarScaleXYLevel) {
                            mStarScaleXY = mStarScaleXYLevel;
                        }

                        ViewHelper.setScaleX(mRedStarImg, mStarScaleXY);
                        ViewHelper.setScaleY(mRedStarImg, mStarScaleXY);
                    }

                    if (mPageSelected == 7 || mPageSelected == 8) {
                        mStarTransationY = mStarTransationYIncrement - mStarTransationYDistance * (1 - positionOffset);
                        // From page 8 the star drops from the raised offset and shrinks to rest.
                        // From page 7 the baselines are already at rest, so full progress would
                        // give +576 px and scale -0.2; the clamps pin these at 0 and 1.
                        if (mStarTransationY >= 0) {
                            mStarTransationY = 0;
                        }
                        ViewHelper.setTranslationY(mRedStarImg, mStarTransationY);

                        mStarScaleXY = mStarScaleXYIncrement - (mStarScaleXYLevel - 1) * (1 - positionOffset);
                        if (mStarScaleXY <= 1) {
                            mStarScaleXY = 1;
                        }
                        ViewHelper.setScaleX(mRedStarImg, mStarScaleXY);
                        ViewHelper.setScaleY(mRedStarImg, mStarScaleXY);
                    }

                }


            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // This runs on every state change, not only when a swipe settles, so the baselines
                // match the page the next swipe starts from.
                mPageSelected = mViewPager.getCurrentItem();
                changeIncrement(mPageSelected);
                // State 0 is the idle state, which the pager reaches once it has settled on a
                // page.
                if (state == 0) {
                    mArcView.drawSelectedPageIcon(mPageSelected);
                }
            }
        });

        // Intro animation: after 100 ms the star grows from 0 to 2.2 and rises to the raised
        // offset over 800 ms. It ends in the page-0 pose that the fields above assume.
        ObjectAnimator starScaleXAnimation = ObjectAnimator.ofFloat(mRedStarImg, "scaleX", 0.0F, mStarScaleXYLevel);
        ObjectAnimator starScaleYAnimation = ObjectAnimator.ofFloat(mRedStarImg, "scaleY", 0.0F, mStarScaleXYLevel);
        ObjectAnimator starTranslationYAnimation = ObjectAnimator.ofFloat(mRedStarImg, "translationY", 0.0F, mStarTransationYDistance);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(starScaleXAnimation, starScaleYAnimation, starTranslationYAnimation);
        animatorSet.setStartDelay(100);
        animatorSet.setDuration(800);
        // The circle view is hidden while the animation runs and shown again when it ends.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mArcView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mArcView.setVisibility(View.VISIBLE);
                // setCallScroll(true) is called on the pager only when the stored position is 1.
                int position = Preferences.getInt("midh_position", 0);
                if (position == 1) {
                    mViewPager.setCallScroll(true);
                }
            }
        });

        animatorSet.start();

    }

    /**
     * 页面选中位置改变置为初始值
     * @param pageSelected
     */
    private void changeIncrement(int pageSelected) {
        // Passes the field, which the only caller has just set to the same value as the argument.
        mArcView.changeDistanceIncrement(mPageSelected);

        // Each case resets the baselines that swipes out of that page measure from. Translation is
        // raised on 0 and 8 and at rest on 1 and 7; scale is 2.2 on 1 and 8 and 1 on 2 and 7.
        // Pages 3 to 6 have no case and keep the earlier baselines.
        switch (pageSelected) {
            case 0:
                mStarTransationYIncrement = mStarTransationYDistance;
                break;
            case 1:
                mStarTransationYIncrement = 0;
                mStarScaleXYIncrement = mStarScaleXYLevel;
                break;
            case 2:
                mStarScaleXYIncrement = 1;
                break;
            case 7:
                mStarTransationYIncrement = 0;
                mStarScaleXYIncrement = 1;
                break;
            case 8:
                mStarTransationYIncrement = mStarTransationYDistance;
                mStarScaleXYIncrement = mStarScaleXYLevel;
                break;

        }
    }

    /**
     * Stores the month and share id for the share button. If the fragment is still attached to an
     * activity that is not finishing, it also puts the month into the title through a formatted
     * string.
     */
    public void setTitleMonthText(int month, String shareId) {
        Log.v("tbp", "-------------shareId = " + shareId);

        // An empty id, or the literal text null with surrounding spaces ignored, is stored as an
        // empty string.
        if (TextUtils.isEmpty(shareId) || "null".equals(shareId.trim())) {
            mShareId = "";
        } else {
            mShareId = shareId;
        }

        // Kept as text so the share title can start with it; while it is still unset, the title is
        // built without a month.
        mMonth = "" + month;
        if (isAdded() && !getActivity().isFinishing()) {
            mTitleView.setText(getString(ralrano.core.R.string.midh_achievement_title, month));
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mHomeBtn) {   // 主页
            if (getActivity() != null) {
                getActivity().finish();
            }
        } else if (v == mShareBtn) {
            // Sharing needs a stored user id; without one, the tap does nothing.
            String ue_id = Preferences.getString("ue_id", null);
            if (!TextUtils.isEmpty(ue_id)) {
                // The link carries the user id, the stored icon only when one is present, and the
                // stored position as the engineer parameter.
                StringBuilder mShareBuilder = new StringBuilder("http://share.example/wechat/midh/share.html");
                mShareBuilder.append("?user_id=" + ue_id);
                String headIcon = Preferences.getString("icon", null);
                if (!TextUtils.isEmpty(headIcon)) {
                    mShareBuilder.append("&cover=" + headIcon);
                }
                mShareBuilder.append("&engineer=" + Preferences.getInt("midh_position", 0));

                String title;
                if (TextUtils.isEmpty(mMonth)) {
                    title = Preferences.getString("real_name", "") + "  e经修炼成果曝光，火速围观。";
                } else {
                    title = mMonth + "月" + Preferences.getString("real_name", "") + "  e经修炼成果曝光，火速围观。";
                }

                ShareModel shareModel = new ShareModel();
                shareModel.setShareLink(mShareBuilder.toString());
                shareModel.setTitle(title);
                shareModel.setDescription("示例应用");
                Log.v("tbp", "midh shareUrl = " + mShareBuilder.toString());

                // The report carries the notice endpoint on the configured host, the share id
                // (which may be empty) and the stored token.
                ReportParams reportParams = new ReportParams();
                reportParams.setReportUrl(AppConfig.getHost() + "social/sharenotice/");
                reportParams.setId(mShareId);
                reportParams.setToken(Preferences.getString("token", ""));

                mShareDialog = new SharedDialog(getActivity(), shareModel, reportParams, "achievements", null, false, false);
                mShareDialog.show();
            }
        }
    }
}
