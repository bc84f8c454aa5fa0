/*
 * Shows the older news fragment inside the main screen, logged in as the backend's first user with
 * that user's ue_id also stored in Preferences. openNews swaps the fragment in with switchContent
 * and waits until a headline with its category and a news abstract are both on screen. The tests
 * then check the screen, or feed category picks through update and watch the backend's request
 * log.
 */
package com.ralrano.ui.fragments;

import static com.ralrano.testing.AppTestSupport.backend;
import static com.ralrano.testing.AppTestSupport.screenText;
import static com.ralrano.testing.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.google.gson.JsonObject;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.modules.NewsEntity;
import com.ralrano.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** The older news list, shown in the main screen as the older home tiles switched to it. */
@RunWith(RobolectricTestRunner.class)
public class OlderNewsFragmentTest {

    private BackendServer server;
    private MPSMainPager main;

    private MPSNewsFragment openNews() {
        server = backend();
        JsonObject alice = server.data().getAsJsonArray("users").get(0).getAsJsonObject();
        Preferences.putString("token", server.issueToken(alice));
        Preferences.putString("ue_id", alice.get("ue_id").getAsString());
        main = Robolectric.buildActivity(MPSMainPager.class).setup().get();
        final MPSNewsFragment news = new MPSNewsFragment();
        main.switchContent(news, MPSNewsFragment.TAG);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getView stays null until the fragment has created its view, so empty text keeps
                // the loop polling.
                String text = news.getView() == null ? "" : screenText(news.getView());
                // Category and title on consecutive lines, as screenText writes them, pins the
                // headline to its category.
                return text.contains("Company\nSpring service campaign starts") && text.contains("Training dates for the new hybrid.");
            }
        });
        return news;
    }

    @Test
    public void newsListShowsTheHeadlinesAboveTheNews() {
        MPSNewsFragment news = openNews();
        // The newest headline heads the rotating pager with its category; the list below shows
        // every news item with its abstract.
        String screen = screenText(news.getView());
        assertTrue(screen, screen.contains("Company\nSpring service campaign starts"));
        assertTrue(screenText(news.getView()).contains(main.getString(ralrano.core.R.string.midh_easyring)));
    }

    @Test
    public void aSecondCategoryPickedAfterTheFirstIsFetchedToo() {
        MPSNewsFragment news = openNews();
        // update is fed a NewsEntity that carries only a category name.
        news.update(null, category("Company"));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The test also waits for the latest dialog to close, so the second pick is not
                // made while the first load is still running.
                return server.requests().toString().contains("&category_name=Company")
                        && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        news.update(null, category("Products"));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The second category's request must reach the backend as well.
                return server.requests().toString().contains("&category_name=Products");
            }
        });
    }

    private static NewsEntity category(String name) {
        NewsEntity entity = new NewsEntity();
        entity.setCategoryName(name);
        return entity;
    }
}
