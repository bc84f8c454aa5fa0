/*
 * Opens achievement page 5 for two users and checks the course counts and when the members'
 * average appears. alice's layout for the average is gone. bob sees the average.
 */
package com.ralrano.oem.midh.fragments;

import static com.ralrano.oem.midh.MidhTesting.logIn;
import static com.ralrano.oem.midh.MidhTesting.openAchievements;
import static com.ralrano.oem.midh.MidhTesting.showPage;
import static com.ralrano.oem.midh.MidhTesting.waitForText;
import static com.ralrano.testing.AppTestSupport.screenText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.gikoomlp.phone.midh.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The courses page: current courses finished, and the members' average only when not beaten. */
@RunWith(RobolectricTestRunner.class)
public class MidhCourseLearningFragmentTest {

    @Test
    public void showsTheCoursesAndHidesTheAverageWhenAbove() {
        logIn("alice");
        View page = showPage(openAchievements(), 5).getView();
        // The combined check below runs only after this line shows.
        waitForText(page, "Current courses: 10");
        assertTrue(screenText(page).contains("Finished\n6\nFinished last month\n4\nFinished in all\n18\n"));
        // GONE, not INVISIBLE, is required, so the layout takes no space.
        assertEquals(View.GONE, page.findViewById(R.id.cl_other_layout).getVisibility());
    }

    @Test
    public void belowTheAverageTheAverageShows() {
        logIn("bob");
        View page = showPage(openAchievements(), 5).getView();
        // bob's page reports 40 current courses, and the members' average shown is 11.
        waitForText(page, "Current courses: 40");
        assertTrue(screenText(page).contains("Members' average\n11\n"));
    }
}
