package com.ralrano.model.login;

import static com.ralrano.model.login.AccountTesting.launch;
import static com.ralrano.model.login.AccountTesting.settle;
import static com.ralrano.model.login.AccountTesting.waitForStart;
import static com.ralrano.testing.AppTestSupport.backend;
import static com.ralrano.testing.AppTestSupport.screenText;
import static com.ralrano.testing.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.gikoomlp.phone.midh.R;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** The custom login page of the builds AppConfig.isCustomLoginPage names (here CKO). */
@RunWith(RobolectricTestRunner.class)
public class MPSLoginPager_CustomTest {

    private MPSLoginPager_Custom page;

    @Before
    public void setUp() {
        backend();
        AppConfig.getConfig().setAppPackageName(AppConfig.CKO_PACKAGE);
        page = launch(MPSLoginPager_Custom.class);
    }

    private void logIn(String username, String password) {
        ((EditText) page.findViewById(R.id.et_login_user)).setText(username);
        ((EditText) page.findViewById(R.id.et_login_psd)).setText(password);
        page.findViewById(R.id.login_btn).performClick();
    }

    @After
    public void tearDown() {
        settle();
    }

    @Test
    public void bobLogsInAndReachesTheMainScreen() {
        logIn("bob", "bob-pass-2");
        waitForStart(page);
        assertEquals(MPSMainPager.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
        assertEquals("bob", Preferences.getString("username", ""));
        assertTrue(Preferences.getString("token", "").length() > 0);
    }

    @Test
    public void emptyPasswordShowsThePagesMessage() {
        logIn("bob", "");
        final String message = page.getString(ralrano.core.R.string.login_editor_null);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screenText(page.getWindow().getDecorView()).contains(message);
            }
        });
        assertNull(shadowOf(page).getNextStartedActivity());
    }
}
