/*
 * Tests the news list that MidhDetailPager shows when opened with the news type. It covers
 * reaching the list from the home headline, the headline carousel, paging on scroll, filtering by
 * the category dropdown, ignoring taps on the loading footer, and falling back to a list cached on
 * leaving when the server fails. Each test stores a token and ue_id from a fresh BackendServer
 * first. openNews and newsList are static so the news detail tests reuse them.
 */
package com.ralrano.model.news;

import static com.ralrano.model.news.NewsTestScreens.waitForText;
import static com.ralrano.testing.AppTestSupport.backend;
import static com.ralrano.testing.AppTestSupport.screenText;
import static com.ralrano.testing.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.midh.MidhDetailPager;
import com.ralrano.oem.midh.MidhMainFragment;
import com.ralrano.utils.Preferences;

import gikoomlp.core.pulltorefresh.library.PullToRefreshExpandableListView;
import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.Callable;

/** The news page of midh: headlines, the paged list, the category dropdown and the disk cache. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class MPSNewsFragmentTest {

    private BackendServer server;

    @Before
    public void setUp() {
        server = backend();
        Preferences.putString("token", server.issueToken(server.data().getAsJsonArray("users").get(0).getAsJsonObject()));
        Preferences.putString("ue_id", "1001");
    }

    /** The news page as the home screen's headline opens it. */
    static ActivityController<MidhDetailPager> openNews() {
        // The open type in the extras selects the news page among what MidhDetailPager can show.
        Intent intent = new Intent().putExtra(MidhMainFragment.OPEN_TYPE_KEY, MidhMainFragment.TYPE_NEWS);
        intent.setClassName("com.gikoomlp.phone.midh", MidhDetailPager.class.getName());
        // setup runs create, start and resume. The controller is returned so a caller can later
        // run the leaving lifecycle.
        return Robolectric.buildActivity(MidhDetailPager.class, intent).setup();
    }

    static ListView newsList(Activity page) {
        // The real ListView sits inside the pull-to-refresh wrapper.
        return ((PullToRefreshListView) page.findViewById(R.id.pull_refresh_listview)).getRefreshableView();
    }

    @Test
    public void headlineOnTheHomeScreenOpensTheNewsListWhichPagesAndFiltersByCategory() {
        MPSMainPager main = Robolectric.buildActivity(MPSMainPager.class).setup().get();
        waitForText(main, "Spring service campaign starts");
        // The overlay over the home screen's header is what opens the news page.
        main.findViewById(R.id.midh_header_overlay).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        final MidhDetailPager page = Robolectric.buildActivity(MidhDetailPager.class, next).setup().get();
        waitForText(page, "Workshop safety rules updated");
        // The carousel above the list shows one of the two headlines.
        String headline = ((TextView) page.findViewById(R.id.header_title)).getText().toString();
        // The carousel may be on either headline, so both are accepted.
        assertTrue(headline, headline.equals("Spring service campaign starts") || headline.equals("New hybrid model arrives"));

        // Scrolling to the end loads the next page (15 of 17 come first).
        PullToRefreshListView pull = (PullToRefreshListView) page.findViewById(R.id.pull_refresh_listview);
        final PullToRefreshListView pulled = pull;
        final ListView list = pull.getRefreshableView();
        // Each poll selects the last row and idles the looper 20 ms so the list lays out. It then
        // reports an idle scroll state to the wrapper, which asks for the next page. This repeats
        // until a row from that page shows.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                list.setSelection(list.getCount() - 1);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                pulled.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                return screenText(list).contains("Loyalty card update");
            }
        });

        // The dropdown lists the categories; choosing one shows only its news.
        TextView dropdown = (TextView) page.findViewById(R.id.news_title_dropdown_btn);
        dropdown.performClick();
        ExpandableListView categories = ((PullToRefreshExpandableListView) page.findViewById(R.id.refreshCategoryList))
                .getRefreshableView();
        // The dropdown lists three categories. The click at position 2 chooses "Products", as the
        // button's text confirms.
        assertEquals(3, categories.getAdapter().getCount());
        categories.performItemClick(null, 2, 0);
        waitForText(page, "Tyre pressure check guide");
        assertEquals("Products", dropdown.getText().toString());
        assertFalse(screenText(list).contains("Workshop safety rules updated"));
        // The filtered list keeps asking for as many rows as were loaded (17).
        assertTrue(server.requests().contains("GET /api/v1/news/mobile/?order=-create_time&category=32&count=17"));
    }

    @Test
    public void tappingTheLoadingFooterRowOpensNothing() {
        MidhDetailPager page = openNews().get();
        waitForText(page, "Workshop safety rules updated");
        // Empties the queue of started intents so the final assertNull sees only what the footer
        // tap starts.
        while (shadowOf(page).getNextStartedActivity() != null) {
            // drops what the page started while opening
        }
        ListView list = newsList(page);
        // The last position is the loading footer row.
        list.performItemClick(null, list.getCount() - 1, list.getItemIdAtPosition(list.getCount() - 1));
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    /**
     * Counts the exact unfiltered first-page request, with an empty category and count=15, in the
     * backend's request log.
     */
    private int listRequests() {
        int n = 0;
        for (String r : server.requests()) {
            if (r.equals("GET /api/v1/news/mobile/?order=-create_time&category=&count=15")) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void whenTheListCannotBeLoadedTheAllCategoryShowsTheCachedList() {
        ActivityController<MidhDetailPager> first = openNews();
        waitForText(first.get(), "Workshop safety rules updated");
        // Runs the leaving lifecycle, which is when the page caches its list.
        first.pause().stop().destroy();

        // The server now fails on the news list: the page shows what it cached on leaving.
        server.data().remove("news");
        // Taken before reopening so the wait below notices a new request, not the earlier one.
        final int before = listRequests();
        MidhDetailPager again = openNews().get();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Idling lets the reopened page send its request. The list shown afterwards can
                // then only come from the cache.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                return listRequests() > before;
            }
        });
        waitForText(again, "Workshop safety rules updated");
        // The headline pager is still shown in the cached state.
        assertEquals(View.VISIBLE, again.findViewById(R.id.header_view_pager).getVisibility());
    }
}
