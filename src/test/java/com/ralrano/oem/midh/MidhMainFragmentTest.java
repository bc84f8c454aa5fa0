/*
 * Drives the MIDH home inside MPSMainPager against the backend that logIn prepares: the headline
 * carousel, each tile's launch Intent, the microsell tile and the rank badge. open builds the home
 * and blocks until the carousel adapter has at least one page, so every test starts after the
 * headlines have loaded. Tiles are checked by clicking and reading the next started activity from
 * the Robolectric shadow, without launching it.
 */
package com.ralrano.oem.midh;

import static com.ralrano.testing.AppTestSupport.screenText;
import static com.ralrano.testing.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
import android.view.View;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.google.gson.JsonElement;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The MIDH home: headline carousel, tiles, the microsell app and the engineers' rank badge. */
@RunWith(RobolectricTestRunner.class)
public class MidhMainFragmentTest {

    private BackendServer server;
    /**
     * Reassigned by each open call. The rank-badge test opens the home twice, and the second open
     * replaces the first.
     */
    private MPSMainPager main;

    @Before
    public void setUp() {
        server = MidhTesting.logIn("alice");
    }

    private void open() {
        main = Robolectric.buildActivity(MPSMainPager.class).setup().get();
        final ViewPager header = (ViewPager) main.findViewById(R.id.midh_header_vp);
        // The headlines arrive asynchronously, so a count read before this wait could see an empty
        // adapter.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return header.getAdapter().getCount() > 0;
            }
        });
    }

    @Test
    public void showsTheNewestHeadlinesAtMostFiveAndReportsTheLogin() {
        open();
        int headlines = 0;
        // The expected count comes from the backend's own data: every news item flagged
        // is_headliner, capped at five. For example, seven flagged items give five pages and three
        // give three.
        for (JsonElement news : server.data().getAsJsonArray("news")) {
            headlines += news.getAsJsonObject().get("is_headliner").getAsBoolean() ? 1 : 0;
        }
        assertEquals(Math.min(5, headlines), ((ViewPager) main.findViewById(R.id.midh_header_vp)).getAdapter().getCount());
        // The overlay's text must begin with this headline title followed by a line break.
        assertTrue(screenText(main.findViewById(R.id.midh_header_overlay)).startsWith("Spring service campaign starts\n"));
        // Opening the home alone already sends a login report.
        assertTrue(server.requests().contains("GET /api/v1/active-users/login_record/"));
    }

    @Test
    public void eachTileOpensTheDetailPagerWithItsCode() {
        open();
        // tiles and codes are parallel: the header overlay sends 0, the buttons send 1 to 9 in
        // order, and the rank tile sends 16.
        int[] tiles = {R.id.midh_header_overlay, R.id.midh_course_btn, R.id.midh_attend_btn, R.id.midh_exam_btn,
                R.id.midh_notice_btn, R.id.midh_zhiliao_mine_btn, R.id.midh_lightapp_btn, R.id.midh_history_btn,
                R.id.midh_all_task_btn, R.id.midh_setting_btn, R.id.midh_rank_btn};
        int[] codes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 16};
        for (int i = 0; i < tiles.length; i++) {
            main.findViewById(tiles[i]).performClick();
            // getNextStartedActivity takes the Intent off the shadow's queue, so each pass of the
            // loop reads only its own click.
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(MidhDetailPager.class.getName(), next.getComponent().getClassName());
            assertEquals(codes[i], next.getIntExtra(MidhMainFragment.OPEN_TYPE_KEY, -1));
        }
    }

    @Test
    public void microsellTileStartsTheOtherAppOnlyWhenInstalled() {
        open();
        main.findViewById(R.id.midh_microsell_btn).performClick();
        // With no launchable activity for the other package, the tile only shows this toast and
        // starts nothing.
        assertEquals("你还没有安装微营销", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        ComponentName app = new ComponentName("cn.infocell.android.cms.lenovommp", "cn.infocell.android.cms.Main");
        // Registering the activity together with a MAIN/LAUNCHER filter makes it look installed
        // and launchable to the package manager.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(app, launcher);
        main.findViewById(R.id.midh_microsell_btn).performClick();
        assertEquals(app, shadowOf(main).getNextStartedActivity().getComponent());
    }

    @Test
    public void engineersSeeTheRankBadgeOncePerNewMonth() {
        // Set before the home opens, so the badge logic sees this value from the start.
        Preferences.putInt("midh_position", 1);
        open();
        final View rank = main.findViewById(R.id.midh_rank_btn);
        // The badge digit arrives after the home is up, so the test polls for it and does not read
        // it at once.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screenText(rank).contains("1");
            }
        });
        // Showing the badge must leave 5 stored under this key.
        assertEquals(5, Preferences.getInt("midh_month_1001", -1));
        rank.performClick();
        // Tapping the tile clears the badge at once, with no wait.
        assertFalse(screenText(rank).contains("1"));

        // With the stored value already set, a second open shows the tile's label alone, with no
        // badge.
        open();
        assertEquals("Rank\n", screenText(main.findViewById(R.id.midh_rank_btn)));
    }
}
