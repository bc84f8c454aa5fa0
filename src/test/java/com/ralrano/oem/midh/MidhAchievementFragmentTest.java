/*
 * Opens the achievements pager of MidhDetailPager and checks that its adapter holds nine fragment
 * classes in a fixed order. It then fake-drags from the first page to the second. On page 0 the
 * red star rests raised by 30% of the screen height, and half way through the drag it sits at half
 * that offset.
 */
package com.ralrano.oem.midh;

import static com.ralrano.oem.midh.MidhTesting.logIn;
import static com.ralrano.oem.midh.MidhTesting.openAchievements;
import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

import com.gikoomlp.phone.midh.R;
import com.ralrano.oem.midh.fragments.MidhCommunityFragment;
import com.ralrano.oem.midh.fragments.MidhCourseLearningFragment;
import com.ralrano.oem.midh.fragments.MidhLoginInfoFragment;
import com.ralrano.oem.midh.fragments.MidhMyHonorFragment;
import com.ralrano.oem.midh.fragments.MidhServiceExperienceFragment;
import com.ralrano.oem.midh.fragments.MidhServiceQualityFragment;
import com.ralrano.oem.midh.fragments.MidhUserInfoFragment;
import com.ralrano.oem.midh.fragments.MidhVideoTrainingFragment;
import com.ralrano.oem.midh.fragments.MidhWorkPerformanceFragment;
import com.ralrano.oem.midh.views.MidhPerformanceViewPager;
import com.ralrano.utils.GeneralTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The achievements: nine pages in their order, and the red star that moves as they slide. */
@RunWith(RobolectricTestRunner.class)
public class MidhAchievementFragmentTest {

    @Test
    public void ninePagesInOrderAndTheStarDropsWhileLeavingTheFirst() {
        logIn("alice");
        MidhDetailPager pager = openAchievements();
        MidhPerformanceViewPager pages = (MidhPerformanceViewPager) pager.findViewById(R.id.achievement_view_pager);
        Class<?>[] order = {MidhUserInfoFragment.class, MidhLoginInfoFragment.class,
                MidhServiceExperienceFragment.class, MidhServiceQualityFragment.class, MidhWorkPerformanceFragment.class,
                MidhCourseLearningFragment.class, MidhVideoTrainingFragment.class, MidhCommunityFragment.class,
                MidhMyHonorFragment.class};
        // The adapter's count must equal the number of expected classes, and getItem(i) must build
        // each class at its index.
        assertEquals(order.length, pages.getAdapter().getCount());
        for (int i = 0; i < order.length; i++) {
            assertEquals(order[i], ((FragmentPagerAdapter) pages.getAdapter()).getItem(i).getClass());
        }

        // the star rests raised by 30% of the screen height on the first page; half way to the
        // second page it has dropped half way
        View star = pager.findViewById(R.id.achievement_red_star);
        // Example: on a screen 1000 px tall, rest is -300 and the star should be at -150, within 2
        // px, half way to page 1.
        float rest = -GeneralTools.getScreenHeight(pager) * 3f / 10;
        pages.beginFakeDrag();
        // A negative drag moves the content leftwards, toward page 1; half the width is half way
        // there.
        pages.fakeDragBy(-pages.getWidth() / 2f);
        assertEquals(rest / 2, star.getTranslationY(), 2f);
        // Together the two drags move one pixel short of a full page width; ending the drag and
        // idling a second lets the pager settle on page 1.
        pages.fakeDragBy(-pages.getWidth() / 2f + 1);
        pages.endFakeDrag();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, pages.getCurrentItem());
    }
}
