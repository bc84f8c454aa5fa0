/*
 * Builds a screen with a two-page swipe pager of SBCourseFragment instances, one created with
 * mIsNews true and one with false, under a title bar whose left button opens the host's sliding
 * menu. Setup runs once in onActivityCreated, after onCreateView has inflated the layout, so every
 * findViewById call has a view to search. The host activity must be an MPSMainPager, because it
 * supplies the starting badge count, the sliding menu whose touch mode follows the selected page,
 * and showMenu. Later counts arrive through onCountChanged, which reuses the same badge logic.
 */
package com.ralrano.retain;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.adapters.PlanTaskManagerPagerAdapter;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnCountChangeListener;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;

import ralrano.core.component.BadgeView;

import java.util.ArrayList;
import java.util.List;

public class SBUniversityFragment extends Fragment implements View.OnClickListener, OnCountChangeListener {
    public static final String TAG = SBUniversityFragment.class.getSimpleName();
    /**
     * Shared by every instance; it is built for OnCountChangeListener, gets each fragment added in
     * initComponents, and is emptied of all listeners in onDestroy.
     */
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnCountChangeListener.class);

    private ImageView mTitleLeftBtn;            //左侧菜单btn

    private TextView mTv_search;   //课程,搜索按钮
    private TextView mTv_news;    //最新
    private TextView mTv_love;    //我的收藏
    private TextView mTv_like;    //最相关
    private ImageView mImag_line;

    private ViewPager mViewPager;
    private TextView mTitleText;
    private BadgeView mBadgeView;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v4_sb_fragment, null);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initComponents();
    }

    /**
     * The badge is created before setCountLabel is first called below, since setCountLabel
     * dereferences it; an onCountChanged call likewise only works once this method has run.
     */
    private void initComponents() {
        listeners.addListener(this);
        mBadgeView = new BadgeView(getActivity());

        mViewPager = (ViewPager) getView().findViewById(R.id.vp_sb);

        mTitleLeftBtn = (ImageView) getView().findViewById(R.id.titlebar_left_btn);

        mImag_line = (ImageView) getView().findViewById(R.id.img_line);
        mTv_search = (TextView) getView().findViewById(R.id.tv_search);
        mTv_love = (TextView) getView().findViewById(R.id.tv_love);
        mTv_news = (TextView) getView().findViewById(R.id.tv_new);
        mTv_like = (TextView) getView().findViewById(R.id.tv_like);
        mTitleText = (TextView) getView().findViewById(R.id.titlebar_right_btn);

        // Only the listed package values relabel the right title button; any other package keeps
        // the text set in the layout.
        if (AppConfig.getPackage().equals(AppConfig.QHTF_PACKAGE)) {
            mTitleText.setText("考试");
        } else if (AppConfig.getPackage().equals(AppConfig.WIWJ_PACKAGE)
                || AppConfig.getPackage().equals(AppConfig.AYSH_PACKAGE)
                || AppConfig.getPackage().equals(AppConfig.FORNET_PACKAGE)) {
            mTitleText.setText("公开课");
        }

        mTitleLeftBtn.setOnClickListener(this);
        mTv_search.setOnClickListener(this);
        mTv_love.setOnClickListener(this);
        mTv_news.setOnClickListener(this);
        mTv_like.setOnClickListener(this);

        // A host that is not an MPSMainPager fails this cast with ClassCastException; the count
        // seeds the badge so it is right before any change notification arrives.
        int totalCount = ((MPSMainPager) getActivity()).getTotalCount();
        setCountLabel(totalCount);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            public void onPageScrollStateChanged(int arg0) {
            }

            // Page indexes follow the order fragments are added to the list below: 0 is the
            // mIsNews true fragment and 1 the false one.
            public void onPageSelected(int arg0) {
                switch (arg0) {
                    case 0:
                        // 全屏滑动打开菜单
                        ((MPSMainPager) getActivity()).getSlidingMenu().setTouchModeAbove(1);
                        break;
                    default:
                        // 仅边缘滑动打开菜单
                        ((MPSMainPager) getActivity()).getSlidingMenu().setTouchModeAbove(0);
                        break;
                }
                // Only two pages exist, so these two branches cover every selection and flip the
                // indicator between its left and right drawables.
                if (arg0 == 0) {
                    mImag_line.setImageResource(R.drawable.v4_sb_line_left);
                } else if (arg0 == 1) {
                    mImag_line.setImageResource(R.drawable.v4_sb_line_right);
                }
            }
        });
        List<Fragment> views = new ArrayList<Fragment>();
        //最新
        SBCourseFragment zuijin = new SBCourseFragment();
        Bundle b = new Bundle();
        b.putBoolean("mIsNews", true);
        zuijin.setArguments(b);

        //我的收藏
        SBCourseFragment shoucang = new SBCourseFragment();
        Bundle b2 = new Bundle();
        b2.putBoolean("mIsNews", false);
        shoucang.setArguments(b2);
        views.add(zuijin);
        views.add(shoucang);
        // The child fragment manager makes the pages belong to this fragment rather than to the
        // activity.
        FragmentPagerAdapter adapter = new PlanTaskManagerPagerAdapter(
                getChildFragmentManager(), views);
        mViewPager.setAdapter(adapter);
        mViewPager.setCurrentItem(0);
    }

    @Override
    public void onDestroy() {
        // Clears every listener from the static proxy, not only this fragment, before the base
        // teardown.
        listeners.removeAllListeners();
        super.onDestroy();
    }

    public void onClick(View v) {

        if (v == mTitleLeftBtn) {
            if (getActivity() != null) {
                ((MPSMainPager) getActivity()).showMenu();
            }

        } else if (v == mTv_news) {
            // The news label selects page 0 and the like label page 1; the search and love labels
            // instead start separate activities with the same slide-in and zoom-out animation
            // pair.
            mViewPager.setCurrentItem(0);
        } else if (v == mTv_like) {
            mViewPager.setCurrentItem(1);
        } else if (v == mTv_search) {
            Intent intent = new Intent(getActivity(), SBSearchMainPager.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
        } else if (v == mTv_love) {

            Intent intent = new Intent(getActivity(), SBCollectionPager.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);

        }
    }

    @Override
    public void onCountChanged(int count) {
        setCountLabel(count);
    }


    private void setCountLabel(int totalCount) {
        // Zero or a negative count hides the badge; for example 5 shows a badge reading 5 anchored
        // to the left menu button, with red text and 9 plus white passed to setBackground.
        if (totalCount <= 0) {
            mBadgeView.setVisibility(View.GONE);
        } else {
            mBadgeView.setVisibility(View.VISIBLE);
            mBadgeView.setBadgeCount(totalCount);
            mBadgeView.setTargetView(mTitleLeftBtn);
            mBadgeView.setTextColor(Color.parseColor("#ff0000"));
            mBadgeView.setBackground(9, Color.parseColor("#ffffff"));
        }
    }


}
