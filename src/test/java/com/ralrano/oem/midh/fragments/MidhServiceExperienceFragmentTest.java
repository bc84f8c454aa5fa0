/*
 * Opens achievement page 2 as alice and checks the monthly and overall ranks among the four
 * members, with their medal images. The two rank lines share a label and differ only in the
 * number: 3 for the month and 2 overall.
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
import android.widget.ImageView;

import com.gikoomlp.phone.midh.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The service page: this month's and the overall rank among the members, with their medals. */
@RunWith(RobolectricTestRunner.class)
public class MidhServiceExperienceFragmentTest {

    @Test
    public void showsBothRanksAmongAllMembersWithTheirStars() {
        logIn("alice");
        View page = showPage(openAchievements(), 2).getView();
        waitForText(page, "rate the service");
        assertTrue(screenText(page).contains("Rank among 4 members\n3\n"));
        assertTrue(screenText(page).contains("Rank among 4 members\n2\n"));
        // Rank 3 this month shows the four-star medal.
        assertEquals(R.drawable.midh_service_count_star4,
                shadowOf(((ImageView) page.findViewById(R.id.se_my_medal)).getDrawable()).getCreatedFromResId());
        // The overall rank of 2 shows the five-star medal, one star more than rank 3.
        assertEquals(R.drawable.midh_service_count_star5,
                shadowOf(((ImageView) page.findViewById(R.id.se_my_total_medal)).getDrawable()).getCreatedFromResId());
    }
}
