/*
 * Drives the main screen's content area with three older fragments under Robolectric. setUp signs
 * in the first fixture user by storing a token and ue_id in Preferences before MPSMainPager is
 * built, because the screen reads them when it starts. show swaps a fragment in, runs the main
 * looper so its views exist, and empties the queue of started activities. After that, nextStarted
 * sees only what a test's clicks launched. The TEI test waits for backend data before it checks
 * the credit and rank lines and the ranking order; the plugin tests check which page each tile
 * starts.
 */
package com.ralrano.oem.ui.fragments;

import static com.ralrano.testing.AppTestSupport.backend;
import static com.ralrano.testing.AppTestSupport.screenText;
import static com.ralrano.testing.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.google.gson.JsonObject;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.ui.FORNET_ConsigneeAddressPager;
import com.ralrano.oem.ui.FORNET_PluginActivity;
import com.ralrano.oem.ui.HUAWEI_MyContractPager;
import com.ralrano.oem.ui.HUAWEI_OpenClassPager;
import com.ralrano.oem.ui.HUAWEI_ProductLines;
import com.ralrano.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/** The older pages of other builds that the main screen hosts, shown as its content. */
@RunWith(RobolectricTestRunner.class)
public class OlderOemFragmentsTest {

    private MPSMainPager main;

    @Before
    public void setUp() {
        BackendServer server = backend();
        // The first entry of the fixture's users array; its token and ue_id identify the signed-in
        // user for every request the screen makes.
        JsonObject alice = server.data().getAsJsonArray("users").get(0).getAsJsonObject();
        Preferences.putString("token", server.issueToken(alice));
        Preferences.putString("ue_id", alice.get("ue_id").getAsString());
        main = Robolectric.buildActivity(MPSMainPager.class).setup().get();
    }

    /**
     * Generic so the caller gets back the same typed fragment it passed in, ready to query with
     * getView.
     */
    private <T extends Fragment> T show(T fragment, String tag) {
        main.switchContent(fragment, tag);
        // switchContent posts a fragment transaction, and idling the main looper runs it, so
        // getView is non-null when show returns.
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity removes each intent it returns, so this empty loop drains the
        // queue until it yields null.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // what the main screen started on its own before
        }
        return fragment;
    }

    /**
     * If nothing was started, this throws a NullPointerException, which fails the test at the
     * click that should have launched a page.
     */
    private String nextStarted() {
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void teiPageShowsTheUsersCreditsAndTheRanking() {
        final MIDH_TEIFragment tei = show(new MIDH_TEIFragment(), MIDH_TEIFragment.TAG);
        // The ranking arrives asynchronously, so waitUntil polls until a ranked name is on screen;
        // only then are the credit and rank views filled in.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screenText(tei.getView()).contains("Carol Zhou");
            }
        });
        // The expected text is the core label, a full-width colon and the value, so the credit
        // line reads as the midh_credit string followed by "：365".
        assertEquals(main.getString(ralrano.core.R.string.midh_credit) + "：365",
                ((TextView) tei.getView().findViewById(R.id.credit_txt)).getText().toString());
        assertEquals(main.getString(ralrano.core.R.string.midh_rank) + "：2",
                ((TextView) tei.getView().findViewById(R.id.credit_order)).getText().toString());
        String table = screenText(tei.getView());
        // The order of the two names in the flattened screen text checks that the higher-ranked
        // entry is listed first; 412 must appear somewhere in the table.
        assertTrue(table.indexOf("Carol Zhou") < table.indexOf("Alice Wang"));
        assertTrue(table.contains("412"));
    }

    @Test
    public void fornetPluginTilesOpenTheAddressAndTheOrders() {
        FORNET_PluginFragment plugin = show(new FORNET_PluginFragment(), FORNET_PluginFragment.TAG);
        // Each click is checked before the next one, so the queue holds exactly one started intent
        // when nextStarted reads it.
        plugin.getView().findViewById(R.id.change_loaction).performClick();
        assertEquals(FORNET_ConsigneeAddressPager.class.getName(), nextStarted());
        plugin.getView().findViewById(R.id.order_img).performClick();
        assertEquals(FORNET_PluginActivity.class.getName(), nextStarted());
    }

    @Test
    public void huaweiPluginTilesOpenThePartnerPages() {
        HUAWEI_PluginFragment plugin = show(new HUAWEI_PluginFragment(), HUAWEI_PluginFragment.TAG);
        plugin.getView().findViewById(R.id.order_img).performClick();
        assertEquals(HUAWEI_ProductLines.class.getName(), nextStarted());
        plugin.getView().findViewById(R.id.contract_img).performClick();
        assertEquals(HUAWEI_MyContractPager.class.getName(), nextStarted());
        plugin.getView().findViewById(R.id.open_class_img).performClick();
        assertEquals(HUAWEI_OpenClassPager.class.getName(), nextStarted());
    }
}
