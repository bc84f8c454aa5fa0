/*
 * Shared helpers for the MIDH tests. logIn prepares the backend and writes the stored user fields,
 * and openAchievements goes from the home to the achievement pager through the rank tile. showPage
 * and waitForText drive the main looper so asynchronous loads finish. Call logIn first, because
 * the other helpers build activities that read what it stored.
 */
package com.ralrano.oem.midh;

import static com.ralrano.testing.AppTestSupport.backend;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.testing.AppTestSupport;
import com.ralrano.utils.Preferences;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/** What the MIDH tests share: a user logged in against the stand-in, and the achievement pages. */
public final class MidhTesting {

    private MidhTesting() {
    }

    /** Resets the stand-in and stores the user as the login page does: token and user fields. */
    public static BackendServer logIn(String username) {
        BackendServer server = backend();
        // An unknown username matches nothing, stores nothing and still returns the server, so
        // later screens run logged out without an error.
        for (JsonElement e : server.data().getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            if (username.equals(user.get("username").getAsString())) {
                Preferences.putString("token", server.issueToken(user));
                // Each of these five fields must exist in the user entry as a string. A missing
                // one makes get return null, and the getAsString call then fails.
                for (String field : new String[] {"username", "real_name", "account_name", "ue_id", "icon"}) {
                    Preferences.putString(field, user.get(field).getAsString());
                }
            }
        }
        return server;
    }

    /** From the start: the home's rank tile opens the detail pager on the achievements. */
    public static MidhDetailPager openAchievements() {
        MPSMainPager main = Robolectric.buildActivity(MPSMainPager.class).setup().get();
        main.findViewById(R.id.midh_rank_btn).performClick();
        // The tile's own Intent is reused, so the pager opens with whatever code the tile puts in
        // it.
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(MidhDetailPager.class, next).setup().get();
    }

    /** Moves the achievements to one of their nine pages and answers that page. */
    public static Fragment showPage(MidhDetailPager pager, int page) {
        ViewPager pages = (ViewPager) pager.findViewById(R.id.achievement_view_pager);
        // Passing false turns off the smooth scroll, so the page switches at once. Idling the
        // looper then lets the pending work for that page run.
        pages.setCurrentItem(page, false);
        ShadowLooper.idleMainLooper();
        // Callers take getView() of the returned fragment, so the page has to be shown first.
        return ((FragmentPagerAdapter) pages.getAdapter()).getItem(page);
    }

    /** Runs the main looper until the text shows inside the view. */
    public static void waitForText(final View view, final String text) {
        // Polls through AppTestSupport.waitUntil instead of checking once, since page texts fill
        // in after their requests return.
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppTestSupport.screenText(view).contains(text);
            }
        });
    }
}
