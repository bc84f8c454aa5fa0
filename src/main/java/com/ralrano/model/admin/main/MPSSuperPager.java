/*
 * Hosts three pages in one content area and switches between them with three text tabs at the
 * bottom. onCreate builds the pages and adds them all, hidden, in one transaction; after a
 * re-creation it reuses the pages the fragment manager restored. It then shows one page through
 * switchToFragmentIndex, which both the tab clicks and outside callers use. The tab views must be
 * found before the first switch, because every switch recolours them.
 */
package com.ralrano.model.admin.main;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.admin.create.SuperTabCreateFragment;
import com.ralrano.model.admin.history.MPSSuperHistoryFragment;
import com.ralrano.model.admin.home.SuperTabHomeFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Host of the admin module: the admin home (SuperTabHomeFragment), the publish history
 * (MPSSuperHistoryFragment) and the entries to publish a task (SuperTabCreateFragment), switched
 * with the tabs at the bottom. mContext holds the running
 * instance, so a push handled by LogicUtils can switch the tab of an open pager.
 */
public class MPSSuperPager extends BaseActivity implements View.OnClickListener {

    /**
     * TAG plus the page index ("MPSSuperPager0" to "MPSSuperPager2") names each page in the
     * fragment manager, which is how onCreate finds pages kept across a re-creation.
     */
    public static final String TAG = MPSSuperPager.class.getSimpleName();

    /**
     * These are indices into mFragments, so the add order in onCreate must match them;
     * switchToFragmentIndex also colours the tabs by them.
     */
    private static final int TAB_HOME = 0;
    private static final int TAB_HISTORY = 1;
    private static final int TAB_CREATE = 2;

    /**
     * The running pager, or null when none is open.
     */
    public static Context mContext;

    private List<Fragment> mFragments = new ArrayList<Fragment>();
    private TextView mTabHome;
    private TextView mTabHistory;
    private TextView mTabCreate;
    /**
     * -1 matches no page, so the first call to switchToFragmentIndex is never skipped as a repeat.
     */
    private int mCurrentIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        getWindow().setBackgroundDrawableResource(R.drawable.ic_v4_theme_default_main_bg);
        setContentView(R.layout.v4_super_pager);

        mTabHome = (TextView) findViewById(R.id.super_tab_home);
        mTabHistory = (TextView) findViewById(R.id.super_tab_history);
        mTabCreate = (TextView) findViewById(R.id.super_tab_create);
        mTabHome.setText(R.string.model_super_tab_home);
        mTabHistory.setText(R.string.model_super_tab_history);
        mTabCreate.setText(R.string.admin_super_tab_create);
        mTabHome.setOnClickListener(this);
        mTabHistory.setOnClickListener(this);
        mTabCreate.setOnClickListener(this);

        mFragments.add(new SuperTabHomeFragment());
        mFragments.add(new MPSSuperHistoryFragment());
        mFragments.add(new SuperTabCreateFragment());

        // Every page is added once and then only shown or hidden, so each keeps its list while
        // the other tab is shown.
        FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < mFragments.size(); i++) {
            // After a re-creation the fragment manager has already restored the pages under these
            // tags; reusing them keeps a second copy of each page out of the content area.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG + i);
            if (fragment == null) {
                fragment = mFragments.get(i);
                tr.add(R.id.super_pager_content, fragment, TAG + i);
            } else {
                // The restored page takes the new one's slot, so later show and hide calls act on
                // the fragment that is actually attached.
                mFragments.set(i, fragment);
            }
            tr.hide(fragment);
        }
        // commitAllowingStateLoss does not throw if the activity's state was already saved, but
        // the change can then be lost on restore.
        tr.commitAllowingStateLoss();

        // A "material" push opens the pager on the material tab (index 4); this pager has no such
        // tab, so it opens on its home.
        if (getIntent().getBooleanExtra("push_material", false)) {
            switchToFragmentIndex(4);
        } else {
            switchToFragmentIndex(TAB_HOME);
        }
    }

    /**
     * Shows the page at index; an index with no page here shows the home page.
     */
    public void switchToFragmentIndex(int index) {
        // An index outside 0..2 falls back to the home page; for example -1 or 4 becomes 0.
        if (index < 0 || index >= mFragments.size()) {
            index = TAB_HOME;
        }
        // A tap on the tab already shown does nothing: no transaction and no recolouring.
        if (index == mCurrentIndex) {
            return;
        }
        FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < mFragments.size(); i++) {
            if (i == index) {
                tr.show(mFragments.get(i));
            } else {
                tr.hide(mFragments.get(i));
            }
        }
        tr.commitAllowingStateLoss();
        mCurrentIndex = index;

        // The current tab is drawn in full white and the others in white with alpha 0x99.
        mTabHome.setTextColor(index == TAB_HOME ? Color.WHITE : Color.parseColor("#99ffffff"));
        mTabHistory.setTextColor(index == TAB_HISTORY ? Color.WHITE : Color.parseColor("#99ffffff"));
        mTabCreate.setTextColor(index == TAB_CREATE ? Color.WHITE : Color.parseColor("#99ffffff"));
    }

    @Override
    public void onClick(View v) {
        if (v == mTabHome) {
            switchToFragmentIndex(TAB_HOME);
        } else if (v == mTabHistory) {
            switchToFragmentIndex(TAB_HISTORY);
        } else if (v == mTabCreate) {
            switchToFragmentIndex(TAB_CREATE);
        }
    }

    @Override
    public void onBackPressed() {
        // overridePendingTransition runs right after finish, so this pair of animations applies to
        // the closing of this screen.
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer pager may already have put itself in mContext in its own onCreate, so the field
        // is cleared only while it still points at this one.
        if (mContext == this) {
            mContext = null;
        }
    }
}
