package com.ralrano.model.login;

import static com.ralrano.model.login.AccountTesting.launch;
import static com.ralrano.model.login.AccountTesting.settle;
import static com.ralrano.model.login.AccountTesting.waitForStart;
import static com.ralrano.testing.AppTestSupport.backend;
import static com.ralrano.testing.AppTestSupport.screenText;
import static com.ralrano.testing.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

/** The login page of the Starbucks and QHTF builds. */
@RunWith(RobolectricTestRunner.class)
public class MPSLoginPager_StarBucksTest {

    @Before
    public void setUp() {
        backend();
    }

    private static MPSLoginPager_StarBucks logIn(String pkg, String username, String password) {
        AppConfig.getConfig().setAppPackageName(pkg);
        MPSLoginPager_StarBucks page = launch(MPSLoginPager_StarBucks.class);
        ((EditText) page.findViewById(R.id.et_login_user)).setText(username);
        ((EditText) page.findViewById(R.id.et_login_psd)).setText(password);
        page.findViewById(R.id.login_btn).performClick();
        return page;
    }

    @After
    public void tearDown() {
        settle();
    }

    @Test
    public void aliceLogsInOnTheStarbucksBuild() {
        MPSLoginPager_StarBucks page = logIn(AppConfig.PKG_STARBUCKS, "alice", "alice-pass-1");
        waitForStart(page);
        assertEquals(MPSMainPager.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Alice Wang", Preferences.getString("real_name", ""));
    }

    @Test
    public void wrongPasswordOnTheQhtfBuildShowsLoginFailed() {
        final MPSLoginPager_StarBucks page = logIn(AppConfig.QHTF_PACKAGE, "bob", "alice-pass-1");
        final String message = page.getString(ralrano.core.R.string.login_failed);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screenText(page.getWindow().getDecorView()).contains(message);
            }
        });
        assertNull(shadowOf(page).getNextStartedActivity());
        assertEquals("", Preferences.getString("token", ""));
    }
}
