/*
 * Covers the home search screen opened by clicking the main pager's search box. Typed text is
 * searched against the backend fixtures, and rows are labelled by their type. A course without a
 * task is refused with a dialog, and scrolling to the paging footer fetches the next page. Each
 * test sets the base package and logs in before calling openFromHome, since the main pager is
 * built inside it.
 */
package com.ralrano.model.home;

import static com.ralrano.testing.AppTestSupport.backend;
import static com.ralrano.testing.AppTestSupport.screenText;
import static com.ralrano.testing.AppTestSupport.waitUntil;
import static com.ralrano.testing.MainTestSupport.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.google.gson.JsonObject;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/** The home search, opened from the home page's search box. */
@RunWith(RobolectricTestRunner.class)
public class MPSHomeSearchPagerTest {

    /**
     * Builds the main pager, clicks its search box and skips earlier started intents until the one
     * for the search pager, which is then built with that intent.
     */
    private static MPSHomeSearchPager openFromHome() {
        MPSMainPager main = Robolectric.buildActivity(MPSMainPager.class).setup().get();
        main.findViewById(R.id.searchComponent).performClick();
        Intent open;
        do {
            open = shadowOf(main).getNextStartedActivity();
        } while (!MPSHomeSearchPager.class.getName().equals(open.getComponent().getClassName()));
        return Robolectric.buildActivity(MPSHomeSearchPager.class, open).setup().get();
    }

    @Test
    public void typingSearchesAndACourseWithoutTaskIsRefused() {
        AppConfig.getConfig().setAppPackageName(AppConfig.PKG_BASE);
        logIn(backend(), "alice");
        final MPSHomeSearchPager search = openFromHome();
        final ListView list = (ListView) search.findViewById(R.id.home_search_list);
        final TextView ask = (TextView) search.findViewById(R.id.home_search_ask_btn);

        ((EditText) search.findViewById(R.id.home_search_input)).setText("brake");
        // No search button is pressed: changing the text starts the request, so the test waits on
        // the adapter count, where four matching rows are expected.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 4 + 1; // the rows and the paging footer
            }
        });
        shadowOf(list).populateItems();
        String rows = screenText(list);
        assertTrue(rows, rows.contains("Course\nBrake system basics") && rows.contains("Question\nHow do I bleed the brakes?")
                && rows.contains("Notice\nBrake recall notice") && rows.contains("Course\nBrake pad replacement"));
        // When there are results, the ask button offers to add a question; with none it switches
        // to the other wording checked at the end.
        assertEquals(search.getString(ralrano.core.R.string.home_search_add_question), ask.getText().toString());

        // A course the learner has no task for cannot be opened.
        while (shadowOf(search).getNextStartedActivity() != null) {
            continue; // what the main screen started before
        }
        // Position 1 is a course the fixture gives no task, so the click must show the
        // no-permission dialog and start nothing.
        shadowOf(list).performItemClick(1);
        // The dialog is posted to the main looper, which is idled before the latest dialog is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals(search.getString(ralrano.core.R.string.zhiliao_service_nopermission),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(ralrano.core.R.id.mps_dialog_message)).getText().toString());
        assertNull(shadowOf(search).getNextStartedActivity());

        ((EditText) search.findViewById(R.id.home_search_input)).setText("gearbox");
        // A term with no match leaves a single adapter entry and the alternate ask label.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 1
                        && search.getString(ralrano.core.R.string.home_search_add_question1).equals(ask.getText().toString());
            }
        });
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        AppConfig.getConfig().setAppPackageName(AppConfig.PKG_BASE);
        BackendServer server = backend();
        // Twenty-two extra questions are added, so together with the fixture's four brake rows
        // there are 26 matches, more than one page of 20.
        for (int i = 0; i < 22; i++) {
            JsonObject question = new JsonObject();
            question.addProperty("type", "plane");
            question.addProperty("id", String.valueOf(400 + i));
            question.addProperty("title", "Brake noise, case " + i);
            server.data().getAsJsonArray("main_search_items").add(question);
        }
        logIn(server, "alice");
        MPSHomeSearchPager search = openFromHome();
        final ListView list = (ListView) search.findViewById(R.id.home_search_list);
        ((EditText) search.findViewById(R.id.home_search_input)).setText("brake");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the first page of 20 rows is shown, plus the footer.
                return list.getAdapter().getCount() == 20 + 1;
            }
        });
        // What the list reports when the footer comes into view and the finger lifts.
        AbsListView.OnScrollListener scrolling = ReflectionHelpers.getField(list, "mOnScrollListener");
        // First visible 15 plus 6 visible gives 21, the total, so the last entry, the footer, is
        // in view.
        scrolling.onScroll(list, 15, 6, 21);
        // The idle state after such a scroll is what the listener answers by asking for the next
        // page.
        scrolling.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The second page brings the remaining 6 rows: 20 + 6 = 26, plus the footer.
                return list.getAdapter().getCount() == 26 + 1;
            }
        });
        // The request must carry the same keyword, the page size of 20 and page 2.
        assertTrue(server.requests().toString().contains("search/zhiliao/?q=brake&count=20&page=2"));
    }
}
