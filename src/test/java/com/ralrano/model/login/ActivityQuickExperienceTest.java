/*
 * Tests the quick experience page opened from the login page's preview button. It covers asking a
 * trial code for a phone, the countdown on the code button, and starting with the code the backend
 * sent. It also covers the refusals for a wrong code and for a malformed phone. tearDown undoes
 * what setUp and getCode set up, destroying the countdown service and letting message bars settle,
 * so nothing leaks into the next test. getCode must run before start, since the code and the
 * countdown service come from it.
 */
package com.ralrano.model.login;

import static com.ralrano.model.login.AccountTesting.follow;
import static com.ralrano.model.login.AccountTesting.lastMessage;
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

import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.services.QuickExperienceCountDownService;
import com.ralrano.utils.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The quick experience behind the base build's preview button. The trial code comes from the
 * product's demo server, whose fixed address the test routes to the backend stand-in through the
 * JVM's HTTP proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityQuickExperienceTest {

    private BackendServer server;
    private ActivityQuickExperience page;
    /**
     * Set only once a code was asked for; it stays null otherwise, so tearDown destroys it only
     * then.
     */
    private ServiceController<QuickExperienceCountDownService> countdown;

    @Before
    public void setUp() {
        server = backend();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(URI.create(server.host("v2")).getPort()));
        AppConfig.getConfig().setAppPackageName(AppConfig.PKG_BASE);
        // Launching through the flow pager lands on the base build's login page, whose preview
        // button leads here.
        BaseLoginPager login = launch(BaseLoginPager.class);
        login.findViewById(R.id.preview_btn).performClick();
        page = follow(login, ActivityQuickExperience.class);
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (countdown != null) {
            countdown.destroy();
        }
        settle();
    }

    private void getCode(String phone) {
        ((EditText) page.findViewById(R.id.phone_edt)).setText(phone);
        page.findViewById(R.id.get_mask_btn).performClick();
        final String sent = page.getString(ralrano.core.R.string.quick_ex_get_mask_ok_phone);
        // The success toast shows that the code was sent; only then has the page started the
        // countdown service.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sent.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Robolectric does not run started services, so the service is built from the queued
        // intent and started by hand to drive the button's countdown.
        countdown = Robolectric.buildService(QuickExperienceCountDownService.class,
                shadowOf(page).getNextStartedService()).create().startCommand(0, 1);
    }

    private void start(String code) {
        ((EditText) page.findViewById(R.id.mask_edt)).setText(code);
        page.findViewById(R.id.quick_ex_start_btn).performClick();
    }

    @Test
    public void theTrialCodeLogsThePhoneIn() {
        getCode("13500000007");
        Button button = (Button) page.findViewById(R.id.get_mask_btn);
        // Either 60 or 59 seconds can show, depending on whether the first tick has run yet.
        assertTrue(button.getText().toString(), button.getText().toString().matches("(59|60)S"));
        // Sixty-one seconds take the countdown past its end, so the button returns to its normal
        // label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(page.getString(ralrano.core.R.string.quick_ex_get_mask), button.getText().toString());

        start(lastMessage(server).get("code").getAsString());
        waitForStart(page);
        assertEquals(MPSMainPager.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // The result code the page leaves for the login page is checked as given.
        assertEquals(18, shadowOf(page).getResultCode());
        // A successful start stores the phone as the username, together with a non-empty token.
        assertEquals("13500000007", Preferences.getString("username", ""));
        assertTrue(Preferences.getString("token", "").length() > 0);
    }

    @Test
    public void aWrongCodeShowsTheQuickLoginError() {
        getCode("13500000008");
        // A code the backend never sent is refused, and the page shows the quick-login error.
        start("000000x");
        final String message = page.getString(ralrano.core.R.string.login_quick_input_error);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screenText(page.getWindow().getDecorView()).contains(message);
            }
        });
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void noCodeIsAskedForAMalformedPhone() {
        ((EditText) page.findViewById(R.id.phone_edt)).setText("12345");
        page.findViewById(R.id.get_mask_btn).performClick();
        assertEquals(page.getString(ralrano.core.R.string.quick_ex_input_phone), ShadowToast.getTextOfLatestToast());
        // The outbox stays empty because the phone is checked on the page before any code is asked
        // for.
        assertEquals(0, server.data().getAsJsonArray("account_outbox").size());
    }
}
