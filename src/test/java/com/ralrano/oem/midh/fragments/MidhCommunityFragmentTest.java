/*
 * Opens achievement page 7 as alice and checks the likes and meetings figures. Both texts are
 * awaited because each comes from its own request, and the combined check needs both already
 * shown.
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

/** The community page: likes and meetings, each from its own request. */
@RunWith(RobolectricTestRunner.class)
public class MidhCommunityFragmentTest {

    @Test
    public void showsLikesAndMeetings() {
        logIn("alice");
        View page = showPage(openAchievements(), 7).getView();
        waitForText(page, "You met 17 colleagues");
        waitForText(page, "liked 128 times");
        // Order matters here: the likes block with its sentence must come before the meetings
        // block.
        assertTrue(screenText(page).contains("Likes\n128\nYour posts were liked 128 times.\nMeetings\n17\n"));
    }
}
