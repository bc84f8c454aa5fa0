/*
 * Opens the detail pager once per tile code and checks which fragment lands in its content frame.
 * Each pass builds the activity from an Intent that carries the code under
 * MidhMainFragment.OPEN_TYPE_KEY, runs it through setup, reads the frame, then finishes it before
 * the next code.
 */
package com.ralrano.oem.midh;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.gikoomlp.phone.midh.R;
import com.ralrano.model.history.MPSHistoryFragment;
import com.ralrano.model.news.MPSNewsFragment;
import com.ralrano.model.settings.MPSSettingFragment;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.model.zhiliao.MPSZhiliaoFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The detail pager the home tiles open: each tile's code shows its screen. */
@RunWith(RobolectricTestRunner.class)
public class MidhDetailPagerTest {

    @Before
    public void setUp() {
        // Runs before each test, so every pager below is built with alice's credentials already
        // stored.
        MidhTesting.logIn("alice");
    }

    @Test
    public void eachTileCodeShowsItsScreen() {
        // codes and screens are parallel arrays: index i pairs a code with the class expected for
        // it, e.g. 5 with MPSZhiliaoFragment and 16 with MidhAchievementFragment. The codes skip
        // 10 to 15.
        int[] codes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 16};
        Class<?>[] screens = {MPSNewsFragment.class, MPSTaskFragment.class, MPSTaskFragment.class,
                MPSTaskFragment.class, MPSTaskFragment.class, MPSZhiliaoFragment.class, MPSTaskFragment.class,
                MPSHistoryFragment.class, MPSTaskFragment.class, MPSSettingFragment.class, MidhAchievementFragment.class};
        for (int i = 0; i < codes.length; i++) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MidhDetailPager.class);
            intent.putExtra(MidhMainFragment.OPEN_TYPE_KEY, codes[i]);
            MidhDetailPager pager = Robolectric.buildActivity(MidhDetailPager.class, intent).setup().get();
            Fragment shown = pager.getSupportFragmentManager().findFragmentById(R.id.midh_detail_content_frame);
            assertEquals("code " + codes[i], screens[i], shown.getClass());
            // Only these two fragments are checked for getting the code back in their arguments;
            // the others are matched by class alone.
            if (shown instanceof MPSTaskFragment || shown instanceof MPSZhiliaoFragment) {
                assertEquals(codes[i], shown.getArguments().getInt(MidhMainFragment.OPEN_TYPE_KEY));
            }
            pager.finish();
        }
    }
}
