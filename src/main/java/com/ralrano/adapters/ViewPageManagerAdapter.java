/*
 * Serves a ViewPager from a fragment list held by reference, where a null list gives zero pages.
 * FragmentPagerAdapter keeps the fragments it has created and asks getItem only for pages it has
 * not yet created.
 */
package com.ralrano.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages a fixed list of fragments; page i is the list's fragment i.
 */
public class ViewPageManagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> mFragments;

    public ViewPageManagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments == null ? 0 : mFragments.size();
    }
}
