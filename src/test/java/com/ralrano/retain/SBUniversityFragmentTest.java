/*
 * Opens the course library from the main screen's side-menu icon and checks its two class lists,
 * then its title-bar buttons. lists() finds the lists by walking every fragment of the main
 * activity and each one's child fragments. It keeps only SBCourseFragment instances whose view
 * exists. rows() unwraps the header adapter the pull-to-refresh list adds, so positions and counts
 * cover only data rows. Paging is driven by calling the list's scroll callbacks directly, the way
 * a scroll to the bottom would end.
 */
package com.ralrano.retain;

import static com.ralrano.testing.AppTestSupport.backend;
import static com.ralrano.testing.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.Preferences;

import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The course library of the Starbucks build, opened from its side menu. */
@RunWith(RobolectricTestRunner.class)
public class SBUniversityFragmentTest {

    private BackendServer server;
    private MPSMainPager main;

    @Before
    public void setUp() {
        server = backend();
        AppConfig.getConfig().setAppPackageName(AppConfig.PKG_STARBUCKS);
        Preferences.putString("token", server.issueToken(server.data().getAsJsonArray("users").get(0).getAsJsonObject()));
        Preferences.putString("username", "alice");
        main = Robolectric.buildActivity(MPSMainPager.class).setup().get();
        main.findViewById(R.id.starbuck_college_icon).performClick();
        // Idling runs the fragment work started by the icon tap, so the course fragments and their
        // views exist before the tests look for them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The two class lists: newest first (page 0) and most opened first (page 1). */
    private List<PullToRefreshListView> lists() {
        List<PullToRefreshListView> lists = new ArrayList<PullToRefreshListView>();
        // A fragment enters the list only once its view exists, so the list grows as pages are
        // created. The wait below needs exactly two, and index order follows the fragment
        // managers' lists.
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            for (Fragment f : page.getChildFragmentManager().getFragments()) {
                if (f instanceof SBCourseFragment && f.getView() != null) {
                    lists.add((PullToRefreshListView) f.getView().findViewById(R.id.refresh_listview));
                }
            }
        }
        return lists;
    }

    private static ListAdapter rows(PullToRefreshListView list) {
        // The list adds a HeaderViewListAdapter around its own adapter for its header. Unwrapping
        // gives counts and positions of data rows only.
        return ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter();
    }

    private static String name(PullToRefreshListView list, int i) {
        // Each row item is a JSONObject; optString gives an empty string when the row has no name.
        return ((JSONObject) rows(list).getItem(i)).optString("name");
    }

    @Test
    public void collegeEntryListsNewestAndMostOpenedClassesAndPagesOn() {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<PullToRefreshListView> lists = lists();
                // Both lists must exist and both must have rows. Checking only the size would pass
                // before either answer had arrived.
                return lists.size() == 2 && !rows(lists.get(0)).isEmpty() && !rows(lists.get(1)).isEmpty();
            }
        });
        final PullToRefreshListView newest = lists().get(0);
        PullToRefreshListView mostOpened = lists().get(1);
        // The first page holds 8 classes. After the next page the count is 10, so that page adds
        // 2.
        assertEquals(8, rows(newest).getCount());
        assertEquals("季节新品介绍", name(newest, 0));
        assertEquals("带教新伙伴", name(newest, 1));
        assertEquals("奶泡的艺术", name(mostOpened, 1));

        // Scrolling to the end of the newest list asks for the page the server named as next.
        ListView lv = newest.getRefreshableView();
        // First visible 0 with a visible count equal to the total tells the list its last row is
        // showing. The idle scroll state follows, as at the end of a real scroll.
        newest.onScroll(lv, 0, lv.getCount(), lv.getCount());
        newest.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(newest).getCount() == 10;
            }
        });
        // Index 9 is the last row, so the fetched page was appended after the first eight.
        assertEquals("浓缩咖啡入门", name(newest, 9));
        // The page 2 request kept the newest-first order parameter.
        assertTrue(server.requests().toString().contains("order=-create_time&page=2"));
    }

    @Test
    public void titleBarOpensTheCoursesPageAndTheCollection() {
        // These buttons start their activities at once, so no wait is needed between tap and
        // check.
        main.findViewById(R.id.tv_search).performClick();
        assertEquals(SBSearchMainPager.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The earlier intent was already consumed, so this check sees only the one the second tap
        // started.
        main.findViewById(R.id.tv_love).performClick();
        assertEquals(SBCollectionPager.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
