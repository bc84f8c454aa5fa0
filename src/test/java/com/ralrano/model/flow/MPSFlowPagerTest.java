/*
 * Checks the launcher activity's routing. Building it must finish it at once, and which activity
 * it starts depends on whether a token is stored. With a token, the test also polls for the stored
 * user name and checks that the backend received the token login request.
 */
package com.ralrano.model.flow;

import static com.ralrano.testing.AppTestSupport.backend;
import static com.ralrano.testing.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import backend.BackendServer;

import com.ralrano.model.login.BaseLoginPager;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * The launcher's routing for this build (no splash for midh): no token to the login page, a
 * stored token straight to the main screen while the token check refreshes the stored user.
 */
@RunWith(RobolectricTestRunner.class)
public class MPSFlowPagerTest {

    private BackendServer server;

    @Before
    public void setUp() {
        server = backend();
    }

    /**
     * Builds and sets up the launcher, requires it to be finishing, and returns the first intent
     * it started.
     */
    private Intent launch() {
        MPSFlowPager flow = Robolectric.buildActivity(MPSFlowPager.class).setup().get();
        assertTrue(flow.isFinishing());
        return shadowOf(flow).getNextStartedActivity();
    }

    @Test
    public void withoutTokenItOpensLogin() {
        assertEquals(BaseLoginPager.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void withStoredTokenItOpensMainScreenAndRefreshesTheUser() {
        // A token that the backend issues for its first seeded user is stored before launch, so
        // the launcher finds a valid token.
        Preferences.putString("token", server.issueToken(server.data().getAsJsonArray("users").get(0).getAsJsonObject()));
        assertEquals(MPSMainPager.class.getName(), launch().getComponent().getClassName());
        // The name is written asynchronously, so the test polls until the stored name is the first
        // user's. The empty default keeps a missing name from matching.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Alice Wang".equals(Preferences.getString("real_name", ""));
            }
        });
        // The request log must contain the token check path, which shows the user refresh went
        // through the backend.
        assertTrue(server.requests().contains("GET /api/v1/user/login/token/"));
    }
}
