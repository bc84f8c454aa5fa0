/*
 * Counts GET requests to the login-record endpoint while the home and its detail pager go through
 * opening, a tile tap and leaves for different reasons. waitForReports polls the request log until
 * a minimum count is reached. leave sends the system-dialogs broadcast and then cycles the detail
 * activity back to the front. The test steps the count from two to four.
 */
package com.ralrano.oem.midh;

import static com.ralrano.oem.midh.MidhTesting.logIn;
import static com.ralrano.testing.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.ralrano.model.main.MPSMainPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/** The login-count report: on the home's open and tiles, and on a return from the home key. */
@RunWith(RobolectricTestRunner.class)
public class MidhLoginCountReportTest {

    /**
     * Set by the test before waitForReports is first called; the poll reads this server's request
     * log.
     */
    private BackendServer server;

    private void waitForReports(final int count) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int n = 0;
                for (String r : server.requests()) {
                    // Only exact matches of method and path count, so other backend calls don't
                    // raise n.
                    n += r.equals("GET /api/v1/active-users/login_record/") ? 1 : 0;
                }
                // A lower bound only: this waits for enough reports and cannot catch an extra one.
                return n >= count;
            }
        });
    }

    private void leave(MPSMainPager main, ActivityController<MidhDetailPager> detail, String reason) {
        // The reason extra tells the receiver why the dialogs close. Idling the looper runs the
        // receiver before the detail pager comes back.
        main.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
        ShadowLooper.idleMainLooper();
        // This lifecycle run acts out the user coming back to the detail pager after leaving.
        detail.pause().stop().restart().start().resume();
    }

    @Test
    public void aReturnFromTheHomeKeyReportsAgainButALockDoesNot() throws Exception {
        server = logIn("alice");
        MPSMainPager main = Robolectric.buildActivity(MPSMainPager.class).setup().get();
        main.findViewById(R.id.midh_rank_btn).performClick();
        ActivityController<MidhDetailPager> detail = Robolectric.buildActivity(MidhDetailPager.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // Two reports: one when the home opens and one for the tile tap.
        waitForReports(2);

        leave(main, detail, "homekey");
        waitForReports(3);
        // A lock adds no report, while the recent-apps leave that follows adds the fourth.
        leave(main, detail, "lock");
        leave(main, detail, "recentapps");
        waitForReports(4);
        // The pause gives a late report time to arrive. The exact count below then rules it out,
        // since waitForReports only checks a lower bound.
        Thread.sleep(300);
        waitForReports(4);
        int reports = 0;
        for (String r : server.requests()) {
            reports += r.equals("GET /api/v1/active-users/login_record/") ? 1 : 0;
        }
        assertEquals(4, reports);
        // This holds only when the stored records number twelve, four beyond the eight it
        // subtracts, so each report must also be saved.
        assertEquals(4, server.data().getAsJsonArray("midh_login_records").size() - 8);
    }
}
