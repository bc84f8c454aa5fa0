/*
 * Full-screen activity that pairs a two-page ViewPager with two text labels acting as tabs.
 * Tapping a label moves the pager to its page. Every page selection, by tap or swipe, restyles the
 * labels so the shown page's label is white and bold and the other is a second color at normal
 * weight. The close image finishes the activity, and two public setters put counts into the label
 * texts.
 */
package com.ralrano.oem.midh;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.adapters.ViewPageManagerAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.midh.fragments.MidhWorkPerformanceDialogFragment0;
import com.ralrano.oem.midh.fragments.MidhWorkPerformanceDialogFragment1;

import java.util.ArrayList;
import java.util.List;

public class MidhAchievementDialogPager extends BaseActivity implements View.OnClickListener {

    private ViewPager mViewPager;
    private TextView mGoodText;
    private TextView mBadText;
    private ImageView mCloseBtn;

    private ViewPageManagerAdapter mAdapter;
    private List<Fragment> mFragments = new ArrayList<Fragment>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.midh_achievement_dialog_pager);

        // Applied after setContentView so the window stretches to the full screen width and
        // height.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        initViews();
    }

    private void initViews() {
        mViewPager = (ViewPager) findViewById(R.id.wp_dialog_view_pager);
        mGoodText = (TextView) findViewById(R.id.wp_dialog_good_text);
        mBadText = (TextView) findViewById(R.id.wp_dialog_bad_text);
        mCloseBtn = (ImageView) findViewById(R.id.wp_dialog_close);

        mGoodText.setOnClickListener(this);
        mBadText.setOnClickListener(this);
        mCloseBtn.setOnClickListener(this);

        // The order fixes the page indices: 0 belongs to the good label and 1 to the bad label, as
        // onClick and onPageSelected assume.
        mFragments.add(MidhWorkPerformanceDialogFragment0.newInstance());
        mFragments.add(MidhWorkPerformanceDialogFragment1.newInstance());
        mAdapter = new ViewPageManagerAdapter(getSupportFragmentManager(), mFragments);
        mViewPager.setAdapter(mAdapter);

        // Page 0 shows first, so only the good label is highlighted here; the bad label keeps its
        // layout styling until a page change restyles it.
        mGoodText.setTextColor(Color.WHITE);
        mGoodText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    mGoodText.setTextColor(Color.parseColor("#ffffff"));
                    mGoodText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    mBadText.setTextColor(Color.parseColor("#445469"));
                    mBadText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

                } else if (position == 1) {
                    mGoodText.setTextColor(Color.parseColor("#445469"));
                    mGoodText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    mBadText.setTextColor(Color.parseColor("#ffffff"));
                    mBadText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * The count goes in parentheses after the label text, so 12 gives the label followed by
     * "(12)"; both setters need initViews to have run.
     */
    public void setGoodCountText(int count) {
        mGoodText.setText("好评(" + count + ")");
    }

    public void setBadCountText(int count) {
        mBadText.setText("差评(" + count + ")");
    }

    /**
     * Tapping a label only moves the pager; the label restyling then comes from onPageSelected.
     */
    @Override
    public void onClick(View v) {
        if (v == mGoodText) {
            mViewPager.setCurrentItem(0);
        } else if (v == mBadText) {
            mViewPager.setCurrentItem(1);
        } else if (v == mCloseBtn) {
            finish();
        }
    }
}
