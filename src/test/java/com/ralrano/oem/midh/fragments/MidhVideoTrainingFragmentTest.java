/*
 * Opens achievement page 6 as alice and checks the video applications in all and last month. The
 * total line is awaited first, and then the chosen and last-month figures are checked as one
 * ordered block.
 */
package com.ralrano.oem.midh.fragments;

import static com.ralrano.oem.midh.MidhTesting.logIn;
import static com.ralrano.oem.midh.MidhTesting.openAchievements;
import static com.ralrano.oem.midh.MidhTesting.showPage;
import static com.ralrano.oem.midh.MidhTesting.waitForText;
import static com.ralrano.testing.AppTestSupport.screenText;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The videos page: applications sent and chosen, in all and last month. */
@RunWith(RobolectricTestRunner.class)
public class MidhVideoTrainingFragmentTest {

    @Test
    public void showsTheApplicationsAndHowManyWereChosen() {
        logIn("alice");
        View page = showPage(openAchievements(), 6).getView();
        waitForText(page, "Total applications: 9");
        // The block must show 5 chosen of the 9 in all, and 1 chosen of the 2 sent last month.
        assertTrue(screenText(page).contains("Chosen\n5\nSent last month\n2\nChosen last month\n1\n"));
    }
}
