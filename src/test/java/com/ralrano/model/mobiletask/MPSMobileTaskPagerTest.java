/*
 * Logs in and opens the settings tile, then follows its admin row into MPSMobileTaskPager. The
 * test checks that the tasks the planner planned are listed with progress and creator, and that a
 * task from the learner's own list is not.
 */
package com.ralrano.model.mobiletask;

import static com.ralrano.testing.LearningTesting.click;
import static com.ralrano.testing.LearningTesting.follow;
import static com.ralrano.testing.LearningTesting.home;
import static com.ralrano.testing.LearningTesting.logIn;
import static com.ralrano.testing.LearningTesting.text;
import static com.ralrano.testing.LearningTesting.tile;
import static com.ralrano.testing.LearningTesting.waitForText;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.gikoomlp.phone.midh.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The mobile tasks a learner allowed to plan them has planned, opened from the settings. */
@RunWith(RobolectricTestRunner.class)
public class MPSMobileTaskPagerTest {

    @Test
    public void settingsListTheMobileTasksThePlannerPlanned() {
        logIn();
        Activity settings = tile(home(), R.id.midh_setting_btn);
        // The admin row is the entry from settings into the planned tasks.
        click(settings.findViewById(R.id.midh_setting_admin_layout));
        MPSMobileTaskPager planned = follow(settings);
        waitForText(planned, "Weekly display check");
        assertTrue(text(planned).contains("50% done"));
        assertTrue(text(planned).contains("Test drive car check"));
        assertTrue(text(planned).contains("Created by: Alice Wang"));
        // "Showroom photo task" is in the learner's task list, so its absence shows this page
        // lists only planned tasks.
        assertFalse(text(planned).contains("Showroom photo task"));
    }
}
