/*
 * Runs the main screen as the Fornet build, selected through AppConfig before the activity is
 * built, so that two side-menu icons open that build's web plugin and course library. setUp stores
 * a token and a fixed ue_id, which the plugin URL must carry. shown idles the main looper so that
 * the fragment transaction a click started has run before the fragment is looked up by its tag.
 */
package com.ralrano.retain;

import static com.ralrano.testing.AppTestSupport.backend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Fornet build's order system (a web plugin) and its open classes, from the side menu. */
@RunWith(RobolectricTestRunner.class)
public class FornetPluginFragmentTest {

    private MPSMainPager main;
    private String token;

    @Before
    public void setUp() {
        BackendServer server = backend();
        // The package name must be set before buildActivity, because it is what makes these icons
        // open the Fornet pages.
        AppConfig.getConfig().setAppPackageName(AppConfig.FORNET_PACKAGE);
        token = server.issueToken(server.data().getAsJsonArray("users").get(0).getAsJsonObject());
        Preferences.putString("token", token);
        // The fixed ue_id makes the expected query string known in advance: the issued token
        // followed by ue_id=1001.
        Preferences.putString("ue_id", "1001");
        main = Robolectric.buildActivity(MPSMainPager.class).setup().get();
    }

    private Fragment shown(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void orderSystemEntryOpensThePluginPageForTheUserAndItsBackLinkOpensTheMenu() {
        main.findViewById(R.id.base_college_icon).performClick();
        Fragment plugin = shown(Fornet_PluginFragment.TAG);
        assertTrue(plugin.isVisible());
        WebView page = (WebView) plugin.getView().findViewById(R.id.plugin_list);
        // getLastLoadedUrl returns the URL exactly as passed to loadUrl, so the parameters must
        // appear in this order.
        assertEquals("https://plugin.example/?token=" + token + "&ue_id=1001", shadowOf(page).getLastLoadedUrl());

        WebViewClient client = shadowOf(page).getWebViewClient();
        // The custom protocol link is handled in the app: the method returns true, nothing is
        // loaded, and the sliding menu opens instead.
        assertTrue(client.shouldOverrideUrlLoading(page, "protocol:fornet:goBackToNavigation"));
        assertTrue(main.getSlidingMenu().isMenuShowing());
        // A link off the plugin's site goes to the browser.
        assertTrue(client.shouldOverrideUrlLoading(page, "http://elsewhere.example/a"));
        // The browser intent is started from the main activity, so it is on that activity's
        // shadow; only its action is checked.
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
    }

    @Test
    public void openClassEntryOpensTheCourseLibraryUnderItsOwnTitle() {
        main.findViewById(R.id.base_record_icon).performClick();
        Fragment library = shown(SBUniversityFragment.TAG);
        assertTrue(library.isVisible());
        // The title button carries the entry's own title, given here as a fixed literal, rather
        // than the library's usual title.
        assertEquals("公开课", ((TextView) library.getView().findViewById(R.id.titlebar_right_btn)).getText().toString());
    }
}
