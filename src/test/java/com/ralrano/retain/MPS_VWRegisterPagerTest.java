/*
 * Walks a build's self-registration flow against the shared backend: from the custom login page to
 * the market and dealer page, then the position page, then the submit page. Each next page is
 * built from the Intent that the previous page started. Setup, pause and resume run while the test
 * holds the server's lock, so the user leaves and returns before any choices can arrive. choose
 * taps the radio option whose text matches exactly, and waitForChoices waits until a group has
 * options. The last checks read the registration the backend recorded and the toast that was
 * shown.
 */
package com.ralrano.retain;

import static com.ralrano.model.login.AccountTesting.follow;
import static com.ralrano.model.login.AccountTesting.launch;
import static com.ralrano.model.login.AccountTesting.settle;
import static com.ralrano.testing.AppTestSupport.backend;
import static com.ralrano.testing.AppTestSupport.screenText;
import static com.ralrano.testing.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralrano.model.login.MPSLoginPager_Custom;
import com.ralrano.oem.controller.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The VW build's self-registration: market and dealer, position, then the phone or mail. */
@RunWith(RobolectricTestRunner.class)
public class MPS_VWRegisterPagerTest {

    private BackendServer server;
    private MPS_VWRegisterPager markets;

    @Before
    public void setUp() {
        server = backend();
        AppConfig.getConfig().setAppPackageName(AppConfig.VW_PACKAGE);
        MPSLoginPager_Custom login = launch(MPSLoginPager_Custom.class);
        login.findViewById(R.id.register_btn).performClick();
        // The phone locks while the markets load (the backend answers nothing meanwhile), and
        // the user comes back.
        synchronized (server) {
            // The register button's Intent is used, so the page gets whatever extras the login
            // page put in it.
            markets = Robolectric.buildActivity(MPS_VWRegisterPager.class, shadowOf(login).getNextStartedActivity())
                    .setup().pause().resume().get();
        }
        // This wait must come after the lock is released, because only then can the backend answer
        // with the markets.
        waitForChoices(markets, R.id.vw_register_first_group);
    }

    @After
    public void tearDown() {
        // settle() is called after every test, whether it passed or failed.
        settle();
    }

    private static void waitForChoices(final Activity page, final int groupId) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Any child in the group means the choices have been filled in.
                return ((RadioGroup) page.findViewById(groupId)).getChildCount() > 0;
            }
        });
    }

    /**
     * Compares the full text of each option and taps the first exact match. If nothing matches, it
     * throws an AssertionError that lists the group's visible texts, so a failure shows what was
     * actually offered.
     */
    private static void choose(Activity page, int groupId, String text) {
        RadioGroup group = (RadioGroup) page.findViewById(groupId);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (text.equals(((TextView) group.getChildAt(i)).getText().toString())) {
                group.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError(text + " not offered: " + screenText(group));
    }

    @Test
    public void chinaMarketDealerAndPositionAreRegisteredWithThePhone() {
        choose(markets, R.id.vw_register_first_group, "China market");
        choose(markets, R.id.vw_register_second_group, "South Dealer");
        markets.findViewById(R.id.vw_register_next).performClick();
        MPS_VWRegisterPositionPager positions;
        // The lock is held again so the position page is also paused and resumed before its
        // choices load.
        synchronized (server) {
            positions = Robolectric.buildActivity(MPS_VWRegisterPositionPager.class,
                    shadowOf(markets).getNextStartedActivity()).setup().pause().resume().get();
        }
        waitForChoices(positions, R.id.vw_register_first_group);
        choose(positions, R.id.vw_register_first_group, "Technician");
        positions.findViewById(R.id.vw_register_next).performClick();
        final MPSVWRegisterSubmitPager submit = follow(positions, MPSVWRegisterSubmitPager.class);

        String shown = screenText(submit.getWindow().getDecorView());
        // Each choice must appear as a whole line, because screenText ends each text with a
        // newline. A text that merely starts with the choice would not match.
        assertTrue(shown, shown.contains("China market\n") && shown.contains("South Dealer\n")
                && shown.contains("Technician\n")
                && shown.contains(submit.getString(ralrano.core.R.string.register_text4)));
        ((EditText) submit.findViewById(R.id.register_detail)).setText("13600000006");
        submit.findViewById(R.id.register_submit).performClick();
        // Submitting opens a confirmation dialog, and the test taps its positive button before
        // waiting.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(ralrano.core.R.id.mps_dialog_positive_btn).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return submit.isFinishing();
            }
        });
        // When the submit page finishes, the two earlier pages of the flow must be finishing too.
        assertTrue(markets.isFinishing() && positions.isFinishing());
        String toast = ShadowToast.getTextOfLatestToast();
        // A leftover "%" would mean the message's placeholder was never filled in.
        assertTrue(toast, toast.startsWith("Registration submitted") && !toast.contains("%"));
        JsonArray all = server.data().getAsJsonArray("account_registrations");
        // The data is reset for every test, so the last entry is the one this submission appended.
        JsonObject added = all.get(all.size() - 1).getAsJsonObject();
        assertEquals("vw", added.get("domain").getAsString());
        assertEquals("13600000006", added.get("username").getAsString());
        assertEquals(3112, added.get("org_id").getAsInt());
        JsonObject position = added.getAsJsonArray("attributes").get(0).getAsJsonObject();
        assertEquals("640", position.get("id").getAsString());
        assertEquals(643, position.getAsJsonArray("selected").get(0).getAsInt());
    }

    @Test
    public void marketWithoutDealerIsNotEnoughToGoOn() {
        // Only a market is chosen here; no dealer is tapped.
        choose(markets, R.id.vw_register_first_group, "ASEAN market");
        markets.findViewById(R.id.vw_register_next).performClick();
        final String message = markets.getString(ralrano.core.R.string.register_org_none);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screenText(markets.getWindow().getDecorView()).contains(message);
            }
        });
        // null means the page started no activity.
        assertNull(shadowOf(markets).getNextStartedActivity());
    }
}
