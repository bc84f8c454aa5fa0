/*
 * Opens the verdict lists from the achievements. setUp logs in, opens the achievements, shows page
 * 4 and waits for its Satisfied text, clicks its details button, then builds the dialog activity
 * from the intent that click started. The dialog holds two pull-to-refresh lists, list0 for good
 * verdicts and list1 for bad ones, with their counts in the two tab labels; clicking the bad tab
 * shows the second list. list() unwraps the inner ListView that rows and clicks act on.
 */
package com.ralrano.oem.midh;

import static com.ralrano.oem.midh.MidhTesting.logIn;
import static com.ralrano.oem.midh.MidhTesting.openAchievements;
import static com.ralrano.oem.midh.MidhTesting.showPage;
import static com.ralrano.oem.midh.MidhTesting.waitForText;
import static com.ralrano.testing.AppTestSupport.screenText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.gikoomlp.phone.midh.R;

import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The verdict lists behind the details of the verdicts page: good ones, then bad ones. */
@RunWith(RobolectricTestRunner.class)
public class MidhAchievementDialogPagerTest {

    private MidhAchievementDialogPager dialog;

    @Before
    public void setUp() {
        logIn("alice");
        MidhDetailPager pager = openAchievements();
        // Page 4 carries the details button that starts the dialog.
        View page = showPage(pager, 4).getView();
        waitForText(page, "Satisfied");
        page.findViewById(R.id.wp_detail_btn).performClick();
        dialog = Robolectric.buildActivity(MidhAchievementDialogPager.class,
                shadowOf(pager).getNextStartedActivity()).setup().get();
    }

    private ListView list(int id) {
        return ((PullToRefreshListView) dialog.findViewById(id)).getRefreshableView();
    }

    @Test
    public void listsBothKindsNewestFirstWithTheNumbersMasked() {
        // The tab labels carry the counts, 3 good and 2 bad, once the data is in.
        waitForText(dialog.findViewById(R.id.wp_dialog_good_text), "好评(3)");
        waitForText(dialog.findViewById(R.id.wp_dialog_bad_text), "差评(2)");
        ListView good = list(R.id.wp_dialog_list0);
        waitForText(good, "1****678");
        // the rows between the pull header and the paging footer
        assertEquals(3, good.getAdapter().getCount() - 2);
        String rows = screenText(good);
        // Comparing the positions of the three masked numbers in the screen text checks the
        // newest-first order of the rows.
        assertTrue(rows.indexOf("1****222") < rows.indexOf("1****111") && rows.indexOf("1****111") < rows.indexOf("1****678"));

        // Idling after the tab click lets the bad list show before it is read.
        dialog.findViewById(R.id.wp_dialog_bad_text).performClick();
        ShadowLooper.idleMainLooper();
        // a short number is padded before it is masked, and a verdict without text says so
        waitForText(list(R.id.wp_dialog_list1), "4*****42");
        waitForText(list(R.id.wp_dialog_list1), "1****333\n");
        waitForText(list(R.id.wp_dialog_list1), "暂无评价");
    }

    @Test
    public void aTappedRowOpensItsFullTextUntilCollapsed() {
        final ListView good = list(R.id.wp_dialog_list0);
        waitForText(good, "1****222");
        // position 0 is the pull header, so position 1 is the newest verdict
        good.performItemClick(good.getChildAt(1), 1, 0);
        ShadowLooper.idleMainLooper();
        View row = good.getChildAt(1);
        // Only the tapped row expands its detail; the next row stays collapsed.
        assertEquals(View.VISIBLE, row.findViewById(R.id.wp_dialog_detail_layout).getVisibility());
        assertEquals(View.GONE, good.getChildAt(2).findViewById(R.id.wp_dialog_detail_layout).getVisibility());

        // The collapse button hides the detail again without another item click.
        row.findViewById(R.id.wp_dialog_collapse_btn).performClick();
        assertEquals(View.GONE, row.findViewById(R.id.wp_dialog_detail_layout).getVisibility());
    }
}
