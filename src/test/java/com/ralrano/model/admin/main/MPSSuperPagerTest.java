/*
 * Checks where the settings page's admin row leads, depending on who logged in. A manager reaches
 * the admin home with its chart and its history list, while a learner without the admin flag is
 * started into her mobile tasks. Each test logs in through the real login page first, because that
 * login stores the admin_permisson flag that decides the later routing.
 */
package com.ralrano.model.admin.main;

import static com.ralrano.model.admin.AdminTestSupport.started;
import static com.ralrano.model.admin.AdminTestSupport.openStarted;
import static com.ralrano.testing.AppTestSupport.backend;
import static com.ralrano.testing.AppTestSupport.screenText;
import static com.ralrano.testing.AppTestSupport.waitUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.ralrano.model.login.BaseLoginPager;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.model.mobiletask.MPSMobileTaskPager;
import com.ralrano.oem.midh.MidhDetailPager;
import com.ralrano.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** The admin module's home, reached from the start as the manager. */
@RunWith(RobolectricTestRunner.class)
public class MPSSuperPagerTest {

    private BackendServer server;

    @Before
    public void setUp() {
        server = backend();
    }

    /**
     * Types the credentials into the login page, clicks login, and polls until the page finishes,
     * so the next steps only run after the login has completed and the page has closed.
     */
    private void logInOnTheLoginPage(String username, String password) {
        final BaseLoginPager login = Robolectric.buildActivity(BaseLoginPager.class).setup().get();
        ((EditText) login.findViewById(R.id.login_user_input)).setText(username);
        ((EditText) login.findViewById(R.id.login_psd_input)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
    }

    /** MPSMainPager's setting tile, then the setting page's admin row. */
    private MidhDetailPager openSettings() {
        // The main screen is built fresh. Its setting tile starts the settings page, which
        // openStarted turns into a live activity.
        MPSMainPager main = Robolectric.buildActivity(MPSMainPager.class).setup().get();
        main.findViewById(R.id.midh_setting_btn).performClick();
        return openStarted(main, MidhDetailPager.class);
    }

    @Test
    public void managerOpensTheAdminHomeWithItsChartsAndHistory() {
        logInOnTheLoginPage("bob", "bob-pass-2");
        // A manager's login must store the admin flag as true. The default of false makes a
        // missing flag fail the check.
        assertTrue(Preferences.getBoolean("admin_permisson", false));
        MidhDetailPager settings = openSettings();
        settings.findViewById(R.id.midh_setting_admin_layout).performClick();
        final MPSSuperPager admin = openStarted(settings, MPSSuperPager.class);

        // The seeded tasks: 7 of 9 learner tasks finished (77.8%), the other two under way.
        final View root = admin.getWindow().getDecorView();
        // Polling for the formatted percentage, including the colon and spacing before it,
        // confirms that the chart data has loaded and is rounded to one decimal place.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screenText(root).contains(":  77.8%");
            }
        });
        admin.findViewById(R.id.super_tab_history).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screenText(root).contains("Product knowledge quiz");
            }
        });
        String screen = screenText(root);
        // Comparing positions in the screen text checks the history order: the quiz must appear
        // before the survey.
        assertTrue(screen, screen.indexOf("Product knowledge quiz") < screen.indexOf("Store satisfaction survey"));
    }

    @Test
    public void aLearnerWithMobileTasksIsSentToHerMobileTasksInstead() {
        logInOnTheLoginPage("alice", "alice-pass-1");
        // The default here is true, so the check passes only when the flag was stored as false.
        assertFalse(Preferences.getBoolean("admin_permisson", true));
        MidhDetailPager settings = openSettings();
        settings.findViewById(R.id.midh_setting_admin_layout).performClick();
        // Passes only if the admin row started the mobile task page from settings, not the admin
        // home.
        started(settings, MPSMobileTaskPager.class);
    }
}
