/*
 * Opens achievement page 4 as alice, checks the verdict count and the satisfied and dissatisfied
 * shares, then taps the detail button. The shares follow from five verdicts: 60% and 40% are three
 * bills and two bills.
 */
package com.ralrano.oem.midh.fragments;

import static com.ralrano.oem.midh.MidhTesting.logIn;
import static com.ralrano.oem.midh.MidhTesting.openAchievements;
import static com.ralrano.oem.midh.MidhTesting.showPage;
import static com.ralrano.oem.midh.MidhTesting.waitForText;
import static com.ralrano.testing.AppTestSupport.screenText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.gikoomlp.phone.midh.R;
import com.ralrano.oem.midh.MidhAchievementDialogPager;
import com.ralrano.oem.midh.MidhDetailPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The verdicts page: counts and shares from the customers' bills, and the way to the lists. */
@RunWith(RobolectricTestRunner.class)
public class MidhWorkPerformanceFragmentTest {

    @Test
    public void showsTheSharesOfTheBillsAndOpensTheirLists() {
        logIn("alice");
        MidhDetailPager pager = openAchievements();
        View page = showPage(pager, 4).getView();
        waitForText(page, "Satisfied 60%");
        assertTrue(screenText(page).contains("Verdicts received\n5\n"));
        assertTrue(screenText(page).contains("Satisfied 60%\nDissatisfied 40%\n"));
        // The plus icon must be GONE for alice's count of 5.
        assertEquals(View.GONE, page.findViewById(R.id.wp_count_plus_icon).getVisibility());

        page.findViewById(R.id.wp_detail_btn).performClick();
        // The list opens from the detail pager's context, so that pager's shadow records the
        // started Intent.
        assertEquals(MidhAchievementDialogPager.class.getName(),
                shadowOf(pager).getNextStartedActivity().getComponent().getClassName());
    }
}
