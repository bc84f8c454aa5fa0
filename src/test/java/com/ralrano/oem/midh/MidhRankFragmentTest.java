/*
 * Adds MidhRankFragment straight into the detail pager's content frame and checks the whole list
 * text once it has loaded. The pager is built from an Intent with no open-type code. commitNow
 * attaches the fragment synchronously, so its list view can be found on the next line.
 */
package com.ralrano.oem.midh;

import static com.ralrano.oem.midh.MidhTesting.logIn;
import static com.ralrano.oem.midh.MidhTesting.waitForText;
import static com.ralrano.testing.AppTestSupport.screenText;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.gikoomlp.phone.midh.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The credit rank. Nothing in the program opens it (the rank tile opens the achievements), so it
 * is shown in the MIDH detail pager's frame.
 */
@RunWith(RobolectricTestRunner.class)
public class MidhRankFragmentTest {

    @Test
    public void showsMyCreditAndPlaceAboveEveryMemberByCredit() {
        logIn("alice");
        MidhDetailPager host = Robolectric.buildActivity(MidhDetailPager.class,
                new Intent(RuntimeEnvironment.getApplication(), MidhDetailPager.class)).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(R.id.midh_detail_content_frame, new MidhRankFragment()).commitNow();
        View list = host.findViewById(R.id.midh_rank_list);
        // The test waits for one name and then compares the complete text, so every row must be
        // present by then.
        waitForText(list, "Dave Chen");
        // Rows run by credits from high to low (412, 365, 290, 120), and alice's place 2 in the
        // header matches her row.
        assertEquals("My credits：365\nMy rank：2\n"
                + "Rank\nAccount\nName\nCredits\n"
                + "1\ncarol\nCarol Zhou\n412\n"
                + "2\nalice\nAlice Wang\n365\n"
                + "3\ndave\nDave Chen\n290\n"
                + "4\nbob\nBob Li\n120\n", screenText(list));
    }
}
