/*
 * Backs a ViewPager with a fragment list owned by the caller. getCount treats a null list as zero
 * pages, and getItem returns the fragment at that index. FragmentPagerAdapter calls getItem only
 * for pages it has not yet created.
 */
package com.ralrano.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages the tab fragments of a task manager screen in the order they were added.
 */
public class PlanTaskManagerPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> mViews;

    public PlanTaskManagerPagerAdapter(FragmentManager fm, List<Fragment> views) {
        super(fm);
        this.mViews = views;
    }

    @Override
    public Fragment getItem(int position) {
        return mViews.get(position);
    }

    @Override
    public int getCount() {
        return mViews == null ? 0 : mViews.size();
    }
}
