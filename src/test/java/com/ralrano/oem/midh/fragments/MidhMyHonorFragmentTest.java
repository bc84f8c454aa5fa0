/*
 * Opens the last achievement page, index 8, as alice and checks the per-honour flower rows and the
 * badge row. setUp waits for the real name so each test starts on a filled page. flowerOf reads
 * which drawable resource an image was created from.
 */
package com.ralrano.oem.midh.fragments;

import static com.ralrano.oem.midh.MidhTesting.logIn;
import static com.ralrano.oem.midh.MidhTesting.openAchievements;
import static com.ralrano.oem.midh.MidhTesting.showPage;
import static com.ralrano.oem.midh.MidhTesting.waitForText;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The last achievement page: flowers per honour and the badge row. */
@RunWith(RobolectricTestRunner.class)
public class MidhMyHonorFragmentTest {

    private View page;

    @Before
    public void setUp() {
        logIn("alice");
        page = showPage(openAchievements(), 8).getView();
        waitForText(page, "Alice Wang");
    }

    private int flowerOf(View item, int slot) {
        // getCreatedFromResId gives the drawable's resource id, so a lit flower and a gray one can
        // be told apart.
        return shadowOf(((ImageView) item.findViewById(slot)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void moreThanFiveFlowersShowOneFlowerAndTheCountOtherwiseOneEach() {
        View service = page.findViewById(R.id.mh_one_item);
        // Seven is over five, so this row shows one flower with the number and not seven images.
        waitForText(service, "7");
        assertEquals("Service", ((TextView) service.findViewById(R.id.mh_item_name)).getText().toString());
        assertEquals(R.drawable.midh_honor_flower, flowerOf(service, R.id.mh_one_img));
        // The unused slot is INVISIBLE, not GONE, so it still holds its space.
        assertEquals(View.INVISIBLE, service.findViewById(R.id.mh_two_img).getVisibility());

        View maintain = page.findViewById(R.id.mh_two_item);
        // With five or fewer flowers the count is hidden entirely and each flower gets its own
        // slot.
        assertEquals(View.GONE, maintain.findViewById(R.id.mh_item_count).getVisibility());
        assertEquals(R.drawable.midh_honor_flower, flowerOf(maintain, R.id.mh_three_img));
        // Slot three is lit and slot four is gray, so the lit flowers end between those two slots.
        assertEquals(R.drawable.midh_honor_flower_gray, flowerOf(maintain, R.id.mh_four_img));
    }

    @Test
    public void aboveEightBadgesTheFlowersCollapseIntoOneWithTheirCount() {
        LinearLayout badges = (LinearLayout) page.findViewById(R.id.mh_level_layout);
        waitForText(badges, "6");
        // one crown, two diamonds, then one flower with the count of six
        assertEquals(5, badges.getChildCount());
        assertEquals(R.drawable.midh_honor_king, shadowOf(((ImageView) badges.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.midh_honor_flower, shadowOf(((ImageView) badges.getChildAt(3)).getDrawable()).getCreatedFromResId());
    }
}
