package com.ralrano.oem.midh.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages the achievement cards of the MIDH home: page i is fragment i of the given list. The pages
 * stay in the fragment manager while the user slides between them.
 */
public class MidhSlidingFragmentAdapter extends FragmentPagerAdapter {

    private List<Fragment> mFragments;

    public MidhSlidingFragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        mFragments = fragments;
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
