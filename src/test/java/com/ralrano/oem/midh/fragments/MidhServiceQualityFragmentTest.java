/*
 * Opens achievement page 3 as alice, waits for the repair verdict text, then checks which level
 * picture the icon was created from.
 */
package com.ralrano.oem.midh.fragments;

import static com.ralrano.oem.midh.MidhTesting.logIn;
import static com.ralrano.oem.midh.MidhTesting.openAchievements;
import static com.ralrano.oem.midh.MidhTesting.showPage;
import static com.ralrano.oem.midh.MidhTesting.waitForText;
import static com.ralrano.testing.AppTestSupport.screenText;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.gikoomlp.phone.midh.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The repair quality page: the level picks the picture (level 1 is the best one). */
@RunWith(RobolectricTestRunner.class)
public class MidhServiceQualityFragmentTest {

    @Test
    public void showsTheVerdictAndThePictureOfTheLevel() {
        logIn("alice");
        View page = showPage(openAchievements(), 3).getView();
        waitForText(page, "Almost no repeat repairs this month.");
        // For alice's data the picture must be the drawable for level 4, three steps below the
        // best level 1.
        assertEquals(R.drawable.midh_service_quality_4,
                shadowOf(((ImageView) page.findViewById(R.id.sq_icon_img)).getDrawable()).getCreatedFromResId());
    }
}
