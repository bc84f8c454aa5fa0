/*
 * Drives several older build-specific screens under Robolectric against the shared test backend.
 * Each test selects a build by setting the app package name on the global AppConfig, and @After
 * restores the default. logIn writes a backend-issued token and the username into Preferences, so
 * pages that need a user can be built straight from an Intent. The helpers keep running the main
 * looper through waitUntil until text appears or a page finishes, because backend answers arrive
 * asynchronously. The tests then check the backend's data, the next started activity, or the URL a
 * WebView last loaded.
 */
package com.ralrano.oem.ui;

import static com.ralrano.testing.AppTestSupport.backend;
import static com.ralrano.testing.AppTestSupport.screenText;
import static com.ralrano.testing.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.EditText;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.ui.MPSLoginPager;
import com.ralrano.utils.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ralrano.core.component.BNJY_LoginItemEditor;
import ralrano.core.component.LoginItemEditor;

import java.util.concurrent.Callable;

/** The older pages of other builds (com.ralrano.oem.ui), each opened from an Intent. */
@RunWith(RobolectricTestRunner.class)
public class OlderOemScreensTest {

    private BackendServer server;

    @Before
    public void setUp() {
        // backend() resets the server's data and points the config's hosts at it, so a save made
        // by one test is never seen by the next.
        server = backend();
        // Empties the static listener lists of both login pages, so this test starts with only its
        // own pages registered.
        MPSLoginPager.listeners.removeAllListeners();
        BNJY_MPSLoginPager.listeners.removeAllListeners();
    }

    @After
    public void restorePackage() {
        // AppConfig is one object for the whole JVM, so a build chosen by a test would otherwise
        // carry into every later test.
        AppConfig.getConfig().setAppPackageName(AppConfig.MIDH_PACKAGE);
    }

    /**
     * Looks the user up by exact username in the backend's "users" array and stores a token the
     * backend issued for it, plus the username. An unknown name throws IllegalArgumentException
     * instead of letting the test run logged out.
     */
    private JsonObject logIn(String username) {
        for (JsonElement e : server.data().getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            if (username.equals(user.get("username").getAsString())) {
                Preferences.putString("token", server.issueToken(user));
                Preferences.putString("username", username);
                return user;
            }
        }
        throw new IllegalArgumentException(username);
    }

    private static void waitForText(final Activity page, final String text) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // screenText ends each visible text with a newline, so a plain contains also
                // matches part of a longer text.
                return screenText(page.getWindow().getDecorView()).contains(text);
            }
        });
    }

    private static void waitUntilFinishing(final Activity page) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polling stops once the page has called finish, which these tests expect after a
                // successful login.
                return page.isFinishing();
            }
        });
    }

    @Test
    public void bnjyLoginPageLogsInAndOpensTheMainScreen() {
        // The package is set before the page is built, so the page is created under this build's
        // configuration.
        AppConfig.getConfig().setAppPackageName(AppConfig.BNJY_PACKAGE);
        BNJY_MPSLoginPager page = Robolectric.buildActivity(BNJY_MPSLoginPager.class).setup().get();
        ((BNJY_LoginItemEditor) page.findViewById(R.id.bnjy_login_username_editor)).setContent("bob");
        ((BNJY_LoginItemEditor) page.findViewById(R.id.bnjy_login_password_editor)).setContent("bob-pass-2");
        // The test waits for the page to finish instead of sleeping a fixed time, because the
        // login answer comes back asynchronously.
        page.findViewById(R.id.login_btn).performClick();
        waitUntilFinishing(page);
        // getNextStartedActivity takes the earliest started Intent not yet consumed, so this is
        // the first screen the login page opened.
        assertEquals(MPSMainPager.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // real_name is never entered on the page, so finding it in Preferences shows that the
        // login answer was stored.
        assertEquals("Bob Li", Preferences.getString("real_name", ""));
    }

    @Test
    public void cfetcLoginPageLogsInAndOpensTheMainScreen() {
        AppConfig.getConfig().setAppPackageName(AppConfig.CFETC_PACKAGE);
        CFETC_MPSLoginPager page = Robolectric.buildActivity(CFETC_MPSLoginPager.class).setup().get();
        ((LoginItemEditor) page.findViewById(R.id.login_username_editor)).setContent("alice");
        ((LoginItemEditor) page.findViewById(R.id.login_password_editor)).setContent("alice-pass-1");
        page.findViewById(R.id.login_btn).performClick();
        waitUntilFinishing(page);
        assertEquals(MPSMainPager.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // This build's check is the stored username, as typed on the page.
        assertEquals("alice", Preferences.getString("username", ""));
    }

    @Test
    public void pycfMainPagerShowsTheLearnersHome() {
        // logIn only writes Preferences, so it can come before or after the package switch.
        logIn("alice");
        AppConfig.getConfig().setAppPackageName(AppConfig.PYCF_PACKAGE);
        // The build's own main screen: the home with the user's ongoing tasks.
        PYCF_MainPager page = Robolectric.buildActivity(PYCF_MainPager.class).setup().get();
        // The title comes from the backend's task data, so seeing it proves the home fetched and
        // drew the user's tasks.
        waitForText(page, "Brake service refresher");
    }

    @Test
    public void consigneeAddressShowsTheAddressAndSavesAChange() {
        logIn("alice");
        FORNET_ConsigneeAddressPager page = Robolectric.buildActivity(FORNET_ConsigneeAddressPager.class).setup().get();
        final EditText address = (EditText) page.findViewById(R.id.change_fornet_address);
        // The address arrives asynchronously, so the test waits for the loaded value before
        // editing; a load arriving later could overwrite the new text.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "12 Huaihai Road, Shanghai".equals(address.getText().toString());
            }
        });
        // The phone field is filled by the same answer that filled the address.
        assertEquals("13800000001", ((EditText) page.findViewById(R.id.change_fornet_phone)).getText().toString());

        address.setText("88 Nanjing Road, Shanghai");
        page.findViewById(R.id.submit_btn).performClick();
        // The backend's data is read only after the success text appears, because the save is
        // asynchronous.
        waitForText(page, page.getString(ralrano.core.R.string.fronet_success));
        JsonObject saved = server.data().getAsJsonArray("old_invoices").get(0).getAsJsonObject();
        assertEquals("88 Nanjing Road, Shanghai", saved.get("address").getAsString());
    }

    @Test
    public void consigneeAddressRefusesAPhoneThatIsNoMobileNumber() {
        logIn("alice");
        FORNET_ConsigneeAddressPager page = Robolectric.buildActivity(FORNET_ConsigneeAddressPager.class).setup().get();
        // Waiting for the loaded address means the form is filled, so the later load cannot undo
        // the changed phone.
        waitForText(page, "12 Huaihai Road, Shanghai");
        ((EditText) page.findViewById(R.id.change_fornet_phone)).setText("12345");
        page.findViewById(R.id.submit_btn).performClick();
        waitForText(page, page.getString(ralrano.core.R.string.register_phone_wrong));
        // The stored phone still holds its old value, so the rejected form changed nothing on the
        // backend.
        assertEquals("13800000001",
                server.data().getAsJsonArray("old_invoices").get(0).getAsJsonObject().get("phone").getAsString());
    }

    /**
     * Reads, through the WebView's shadow, the last URL passed to loadUrl.
     */
    private static String loadedUrl(Activity page, int webViewId) {
        return shadowOf((WebView) page.findViewById(webViewId)).getLastLoadedUrl();
    }

    @Test
    public void pluginPagesLoadTheirPartnerPages() {
        logIn("alice");
        String token = Preferences.getString("token", "");
        Activity orders = Robolectric.buildActivity(FORNET_PluginActivity.class).setup().get();
        // The order page appends the token that logIn stored, so the expected URL is built from
        // that token.
        assertEquals("https://order.vendor.example/?token=" + token, loadedUrl(orders, R.id.plugin_list));

        Activity products = Robolectric.buildActivity(HUAWEI_ProductLines.class).setup().get();
        assertEquals("https://e-learning.partner.example/zone/pub/wechat/productlines.html",
                loadedUrl(products, R.id.product_lines));
        // All three of these pages use the same WebView id, product_lines.
        Activity classes = Robolectric.buildActivity(HUAWEI_OpenClassPager.class).setup().get();
        assertEquals("https://e-learning.partner.example/zone/pub/wechat/openclass.html",
                loadedUrl(classes, R.id.product_lines));
        Activity contract = Robolectric.buildActivity(HUAWEI_MyContractPager.class).setup().get();
        // The expected value is encoded the same way, with Base64.DEFAULT and its trailing line
        // break, so the comparison is exact.
        assertEquals("https://e-learning.partner.example/zone/pub/wechat/mycontract.html?Auth="
                + Base64.encodeToString("alice".getBytes(), Base64.DEFAULT), loadedUrl(contract, R.id.product_lines));
    }

    @Test
    public void pluginPagesHandLinksOfOtherSitesToTheBrowser() {
        logIn("alice");
        Activity orders = Robolectric.buildActivity(FORNET_PluginActivity.class).setup().get();
        WebView web = (WebView) orders.findViewById(R.id.plugin_list);
        // Calls the page's WebViewClient directly; true means the page handled the link itself
        // instead of loading it in the WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.elsewhere.example/a"));
        Intent browser = shadowOf(orders).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.elsewhere.example/a", browser.getDataString());
        // This protocol link makes the page finish; the call's return value is not checked.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "protocol:fornet:goBackToNavigation");
        assertTrue(orders.isFinishing());
    }
}
