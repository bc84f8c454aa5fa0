package com.ralrano.model.login;

import static com.ralrano.testing.AppTestSupport.backend;
import static com.ralrano.testing.AppTestSupport.screenText;
import static com.ralrano.testing.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.gikoomlp.phone.midh.R;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Logging in on the login page against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BaseLoginPagerTest {

    private BaseLoginPager page;

    @Before
    public void setUp() {
        backend();
        page = Robolectric.buildActivity(BaseLoginPager.class).setup().get();
    }

    private void logIn(String username, String password) {
        ((EditText) page.findViewById(R.id.login_user_input)).setText(username);
        ((EditText) page.findViewById(R.id.login_psd_input)).setText(password);
        page.findViewById(R.id.login_btn).performClick();
    }

    @Test
    public void goodPasswordOpensTheMainScreenAndStoresTheToken() {
        logIn("alice", "alice-pass-1");
        // The page finishes once the login answer arrives, so waiting for that makes the started
        // intent and the stored preferences readable.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.isFinishing();
            }
        });
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(MPSMainPager.class.getName(), next.getComponent().getClassName());
        assertTrue(Preferences.getString("token", "").length() > 0);
        assertEquals("alice", Preferences.getString("username", ""));
    }

    @Test
    public void wrongPasswordStaysOnLoginWithTheMessage() {
        logIn("alice", "not-her-password");
        final String message = page.getString(ralrano.core.R.string.login_failed);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screenText(page.getWindow().getDecorView()).contains(message);
            }
        });
        assertNull(shadowOf(page).getNextStartedActivity());
        // An empty token shows that the failed attempt stored nothing.
        assertEquals("", Preferences.getString("token", ""));
    }

    @Test
    public void emptyPasswordIsRefusedBeforeAnyRequest() {
        logIn("alice", "");
        // The toast shows at once, so no waiting is needed, and no activity is started.
        assertEquals(page.getString(ralrano.core.R.string.login_oem_input_empty),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivity());
    }
}
