/*
 * Checks the course library's search page and the category page it leads to. Each screen is built
 * by Robolectric and polled until the backend's data appears. A category tap is followed by hand:
 * the started intent is read from the search activity's shadow and handed to a new
 * SBCategoryPager, as the system would. Search is driven through the input field's editor action,
 * and the failure case builds the category page with no extras.
 */
package com.ralrano.retain;

import static com.ralrano.testing.AppTestSupport.backend;
import static com.ralrano.testing.AppTestSupport.screenText;
import static com.ralrano.testing.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** The course library's courses page (categories and search) and a category's classes. */
@RunWith(RobolectricTestRunner.class)
public class SBSearchMainPagerTest {

    private BackendServer server;

    @Before
    public void setUp() {
        server = backend();
        AppConfig.getConfig().setAppPackageName(AppConfig.PKG_STARBUCKS);
        Preferences.putString("token", server.issueToken(server.data().getAsJsonArray("users").get(0).getAsJsonObject()));
    }

    /**
     * Static so it can wait on any activity. The condition reads the whole window each time, so
     * text added by later answers is seen.
     */
    private static void waitFor(final Activity page, final String text) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screenText(page.getWindow().getDecorView()).contains(text);
            }
        });
    }

    @Test
    public void categoryOpensItsClassesWithTheirCount() {
        SBSearchMainPager search = Robolectric.buildActivity(SBSearchMainPager.class).setup().get();
        waitFor(search, "门店服务");
        ListView categories = (ListView) search.findViewById(R.id.sb_search_categories);
        Taps.pause();
        // Row 1 with id 1. The category in that row comes from the backend's order, and the next
        // assertions expect it to hold three classes.
        categories.performItemClick(categories.getChildAt(1), 1, 1);
        // This is read right after the click with no waiting, so the tap must start the activity
        // synchronously.
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(SBCategoryPager.class.getName(), next.getComponent().getClassName());

        SBCategoryPager category = Robolectric.buildActivity(SBCategoryPager.class, next).setup().get();
        // The title shows the category name with its class count in parentheses.
        waitFor(category, "门店服务(3)");
        String screen = screenText(category.getWindow().getDecorView());
        assertTrue(screen.contains("迎客与点单") && screen.contains("处理顾客投诉") && screen.contains("门店清洁标准"));
        // A class from another category must be absent, so the page shows a filtered list, not the
        // whole catalog.
        assertTrue(!screen.contains("浓缩咖啡入门"));
    }

    @Test
    public void searchListsTheClassesWhoseNameHasTheWord() {
        final SBSearchMainPager search = Robolectric.buildActivity(SBSearchMainPager.class).setup().get();
        EditText input = (EditText) search.findViewById(R.id.sb_search_input);
        input.setText("咖啡");
        // Fires the search as the keyboard's search key would, after the word is already in the
        // field.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(search, "手冲咖啡");
        String screen = screenText(search.getWindow().getDecorView());
        // Two matches and one class without the word check both sides of the name filter.
        assertTrue(screen.contains("浓缩咖啡入门") && screen.contains("咖啡风味轮"));
        assertTrue(!screen.contains("奶泡的艺术"));
        // After a search the category list is gone, so the results replace it instead of sitting
        // below it.
        assertEquals(View.GONE, search.findViewById(R.id.sb_search_categories).getVisibility());
    }

    @Test
    public void categoryPageWithoutACategoryShowsTheFailureAndRefresh() {
        // Without extras the page asks for category "null", which the server refuses.
        SBCategoryPager category = Robolectric.buildActivity(SBCategoryPager.class).setup().get();
        final View empty = category.findViewById(R.id.ll_empty);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The empty view becoming visible marks the failed load.
                return empty.getVisibility() == View.VISIBLE;
            }
        });
        // The button text is compared through getString, so the test does not depend on the
        // wording itself.
        assertEquals(category.getString(R.string.variant_sb_refresh),
                ((TextView) category.findViewById(R.id.btn_refresh)).getText().toString());
    }
}
