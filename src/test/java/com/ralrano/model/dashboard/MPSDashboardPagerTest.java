/*
 * Exercises the manager's weekly dashboard. The home screen's score view starts the dashboard
 * activity, whose view pager holds four pages (two scores, cost and support time), and its bottom
 * text starts an SMS. The second test shortens the stored week's begin date to check that the
 * scores still load while the date range stays empty. Both tests set the app package to the base
 * config first. They poll with textIs because every value arrives from the local backend
 * asynchronously.
 */
package com.ralrano.model.dashboard;

import static com.ralrano.testing.AppTestSupport.backend;
import static com.ralrano.testing.AppTestSupport.screenText;
import static com.ralrano.testing.AppTestSupport.waitUntil;
import static com.ralrano.testing.MainTestSupport.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.ralrano.model.home.MPSHomeFragment;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The manager's dashboard: the home page's score opens it, four pages show the company's week. */
@RunWith(RobolectricTestRunner.class)
public class MPSDashboardPagerTest {

    @Test
    public void homeScoreOpensTheFourPagesOfTheWeek() {
        // The package name is set before login and before any activity is created, so every screen
        // built afterwards reads the base configuration.
        AppConfig.getConfig().setAppPackageName(AppConfig.PKG_BASE);
        logIn(backend(), "bob");
        Preferences.putBoolean("check_dashboard_permisson", true); // nothing in the app stores it
        MPSMainPager main = Robolectric.buildActivity(MPSMainPager.class).setup().get();
        final View home = main.getSupportFragmentManager().findFragmentByTag(MPSHomeFragment.TAG).getView();
        // The home fragment is looked up by its tag. Once its score text reads 75%, the employee
        // score view must be visible.
        waitUntil(textIs(home, R.id.my_score_tv, "75%"));
        View score = home.findViewById(R.id.mployeesView);
        assertEquals(View.VISIBLE, score.getVisibility());

        score.performClick();
        Intent open;
        // Started intents are drained until the dashboard's one appears. If none is left,
        // getNextStartedActivity returns null and the loop fails with a NullPointerException.
        do {
            open = shadowOf(main).getNextStartedActivity();
        } while (!MPSDashboardPager.class.getName().equals(open.getComponent().getClassName()));
        // The data extra must carry the expected dashboard identifier, and the same intent is then
        // used to build the dashboard activity.
        assertTrue(open.getStringExtra("data").contains("dash-7-2031w3"));
        final MPSDashboardPager dash = Robolectric.buildActivity(MPSDashboardPager.class, open).setup().get();
        ViewPager pages = (ViewPager) dash.findViewById(R.id.dash_vp);

        // Waiting on the full begin - end range, with slashes, confirms that the week's dates
        // loaded and were formatted.
        waitUntil(textIs(dash.findViewById(R.id.time_tv).getRootView(), R.id.time_tv, "2031/01/16 - 2031/01/22"));
        View employees = pages.getChildAt(0);
        waitUntil(textIs(employees, R.id.my_score_tv, "75%"));
        String scores = screenText(employees);
        assertTrue(scores, scores.contains("Average of others: 62%\nSkills grew faster than average"));

        // Each page is selected before its view is read. Page 1 shows its own 25% score in the
        // same my_score_tv id that page 0 uses.
        pages.setCurrentItem(1);
        waitUntil(textIs(pages.getChildAt(1), R.id.my_score_tv, "25%"));
        pages.setCurrentItem(2);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the pushes count up again
        String cost = screenText(pages.getChildAt(2));
        // The cost page joins the cost, the push count and the comparison with newlines. The count
        // is read only after the idle pass lets it finish counting.
        assertTrue(cost, cost.contains("4.35\n230 pushes\nCost per learner is below average"));
        pages.setCurrentItem(3);
        String support = screenText(pages.getChildAt(3));
        // Support time is split into separate hour and minute lines, 2 h 15 min, ahead of the 13
        // min average and the comparison.
        assertTrue(support, support.contains("2\nh\n15\nmin\nAverage: 13 min\nSupport time is above average"));

        // Each chart view is measured, laid out and drawn into a 480 by 480 bitmap, so the test
        // fails if any drawing code throws. No pixel is asserted.
        for (View graph : new View[] {home.findViewById(R.id.teiArcView), score,
                pages.getChildAt(0).findViewById(R.id.mployees), pages.getChildAt(1).findViewById(R.id.mployees)}) {
            graph.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
            graph.layout(0, 0, 480, 480);
            graph.draw(new Canvas(Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888)));
        }

        // The message goes to the service number of the company's profile.
        dash.findViewById(R.id.bom_tv).performClick();
        Intent sms;
        // As with the dashboard intent, started intents are skipped until one with the SENDTO
        // action appears.
        do {
            sms = shadowOf(dash).getNextStartedActivity();
        } while (!Intent.ACTION_SENDTO.equals(sms.getAction()));
        // The recipient arrives as an smsto URI, and the body must name the manager together with
        // his phone number.
        assertEquals("smsto:13912345678", sms.getData().toString());
        assertTrue(sms.getStringExtra("sms_body").contains("Bob Li (13800000002)"));
    }

    @Test
    public void aWeekWithAShortDateStillShowsTheScores() {
        AppConfig.getConfig().setAppPackageName(AppConfig.PKG_BASE);
        BackendServer server = backend();
        // Before login, the stored begin_time is replaced with only a year and a month, so the
        // loaded week has no full day to format.
        server.data().getAsJsonObject("main_dashboards").getAsJsonObject("7").addProperty("begin_time", "2031-01");
        logIn(server, "bob");
        // Built without any intent extra, and the scores still arrive.
        MPSDashboardPager dash = Robolectric.buildActivity(MPSDashboardPager.class).setup().get();
        ViewPager pages = (ViewPager) dash.findViewById(R.id.dash_vp);
        waitUntil(textIs(pages.getChildAt(0), R.id.my_score_tv, "75%"));
        // The score page still fills in, and the date text is left empty rather than breaking the
        // page.
        assertEquals("", ((TextView) dash.findViewById(R.id.time_tv)).getText().toString());
    }

    /**
     * Returns a condition for waitUntil that compares the exact text of the TextView with that id
     * under root. The view is looked up on every call, so it may appear later, but a missing view
     * throws a NullPointerException.
     */
    private static Callable<Boolean> textIs(final View root, final int id, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(((TextView) root.findViewById(id)).getText().toString());
            }
        };
    }
}
