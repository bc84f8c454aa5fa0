/*
 * Opens achievement page 1 and checks this month's login count, the sum, the average and whether
 * the average row shows. The row follows the sum against the average: alice's 6 is above 3 and
 * hides it, while bob's 3 equals 3 and keeps it.
 */
package com.ralrano.oem.midh.fragments;

import static com.ralrano.oem.midh.MidhTesting.logIn;
import static com.ralrano.oem.midh.MidhTesting.openAchievements;
import static com.ralrano.oem.midh.MidhTesting.showPage;
import static com.ralrano.oem.midh.MidhTesting.waitForText;
import static com.ralrano.testing.AppTestSupport.screenText;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The logins page counts the reports the home sends (on open and on the tile). */
@RunWith(RobolectricTestRunner.class)
public class MidhLoginInfoFragmentTest {

    /**
     * Reads a TextView's text as a plain String for equality checks.
     */
    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void countsThisMonthsReportsAndHidesTheAverageWhenAbove() {
        logIn("alice");
        View page = showPage(openAchievements(), 1).getView();
        // Waiting for the verdict phrase makes sure the counts are filled before they are read.
        waitForText(page, "more often");
        // two reports this month (home opened, tile tapped) and four stored before
        assertEquals("2", text(page, R.id.li_login_count_tv));
        assertEquals("6", text(page, R.id.li_login_count_sum_tv));
        assertEquals("3", text(page, R.id.li_login_count_avg_tv));
        // alice's count of 2 is below the average of 3, yet the row is gone, so the sum decides it
        // and this month's count does not.
        assertEquals(View.GONE, page.findViewById(R.id.li_other_layout).getVisibility());
    }

    @Test
    public void aTieWithTheAverageStillShowsIt() {
        logIn("bob");
        View page = showPage(openAchievements(), 1).getView();
        // bob's verdict uses different wording, which is what this wait expects.
        waitForText(page, "keep up");
        assertEquals("3", text(page, R.id.li_login_count_sum_tv));
        assertEquals(View.VISIBLE, page.findViewById(R.id.li_other_layout).getVisibility());
    }
}
