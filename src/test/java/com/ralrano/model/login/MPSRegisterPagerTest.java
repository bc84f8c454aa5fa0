package com.ralrano.model.login;

import static com.ralrano.model.login.AccountTesting.follow;
import static com.ralrano.model.login.AccountTesting.launch;
import static com.ralrano.model.login.AccountTesting.settle;
import static com.ralrano.testing.AppTestSupport.backend;
import static com.ralrano.testing.AppTestSupport.screenText;
import static com.ralrano.testing.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralrano.oem.controller.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Registering from the custom login page's register button (CKO build). */
@RunWith(RobolectricTestRunner.class)
public class MPSRegisterPagerTest {

    private BackendServer server;
    private MPSRegisterPager page;

    @Before
    public void setUp() {
        server = backend();
        AppConfig.getConfig().setAppPackageName(AppConfig.CKO_PACKAGE);
        MPSLoginPager_Custom login = launch(MPSLoginPager_Custom.class);
        login.findViewById(R.id.register_btn).performClick();
        page = follow(login, MPSRegisterPager.class);
    }

    @After
    public void tearDown() {
        settle();
    }

    private void submit(String name, String phone) {
        ((EditText) page.findViewById(R.id.et_register_user)).setText(name);
        ((EditText) page.findViewById(R.id.et_register_phone)).setText(phone);
        ((EditText) page.findViewById(R.id.et_register_company)).setText("CKO Shanghai");
        page.findViewById(R.id.register_submit).performClick();
    }

    private void waitForToast(final String text) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void newPhoneIsRegisteredAndThePageCloses() {
        submit("Eve Chen", "13700000005");
        waitForToast(page.getString(ralrano.core.R.string.register_success, "13700000005"));
        assertEquals(true, page.isFinishing());
        JsonArray all = server.data().getAsJsonArray("account_registrations");
        JsonObject added = all.get(all.size() - 1).getAsJsonObject();
        assertEquals("13700000005", added.get("username").getAsString());
        assertEquals("Eve Chen", added.get("FullName").getAsString());
        assertEquals("midh", added.get("domain").getAsString());
    }

    @Test
    public void phoneRegisteredBeforeIsRefused() {
        submit("Dan Zhao", "13900000009");
        waitForToast(page.getString(ralrano.core.R.string.register_phone_has_exist, "13900000009"));
        assertFalse(page.isFinishing());
    }

    @Test
    public void malformedPhoneIsCaughtOnThePage() {
        submit("Eve Chen", "1370000");
        final String message = page.getString(ralrano.core.R.string.register_phone_wrong);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screenText(page.getWindow().getDecorView()).contains(message);
            }
        });
        assertEquals(1, server.data().getAsJsonArray("account_registrations").size());
    }
}
