/*
 * Opens the Starbucks build's collection page against the backend fixture, signed in as the first
 * user. setUp waits until the collected class listed last is on screen, so the whole list has
 * loaded. screen flattens the window to text for every check. The edit button switches to a mode
 * where tapped rows are ticked and the delete button removes them from the backend collection,
 * then edit mode ends. Taps.pause is called before the row tap in the delete test.
 */
package com.ralrano.retain;

import static com.ralrano.testing.AppTestSupport.backend;
import static com.ralrano.testing.AppTestSupport.screenText;
import static com.ralrano.testing.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.Preferences;

import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The learner's collected classes, with their progress, and taking classes out of it. */
@RunWith(RobolectricTestRunner.class)
public class SBCollectionPagerTest {

    private BackendServer server;
    private SBCollectionPager page;

    @Before
    public void setUp() {
        server = backend();
        AppConfig.getConfig().setAppPackageName(AppConfig.PKG_STARBUCKS);
        Preferences.putString("token", server.issueToken(server.data().getAsJsonArray("users").get(0).getAsJsonObject()));
        page = Robolectric.buildActivity(SBCollectionPager.class).setup().get();
        // Waiting for the class listed last means every row is on screen before any test runs.
        waitForScreen("迎客与点单");
    }

    private String screen() {
        return screenText(page.getWindow().getDecorView());
    }

    private void waitForScreen(final String text) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen().contains(text);
            }
        });
    }

    @Test
    public void listsTheCollectedClassesWithTheChapterReachedInEach() {
        // Both strings are formatted with chapter 1: one class is in progress at chapter 1, the
        // other finished at chapter 1, and the newline-joined text also checks their order.
        String learning = page.getString(ralrano.core.R.string.sb_task_ongoing_chapter, 1);
        String finished = page.getString(ralrano.core.R.string.sb_task_finish_chapter, 1);
        assertTrue(screen(), screen().contains("奶泡的艺术\n" + learning + "\n迎客与点单\n" + finished));
    }

    @Test
    public void editModeTakesTheTickedClassesOutOfTheCollection() {
        page.findViewById(R.id.sb_list_edit).performClick();
        ListView list = ((PullToRefreshListView) page.findViewById(R.id.sb_list_refreshlist)).getRefreshableView();
        // Row positions count the pull-to-refresh header views, so the first collected class sits
        // at getHeaderViewsCount.
        int first = list.getHeaderViewsCount();
        Taps.pause();
        // The row's view, position and id (the same number) are passed; in edit mode, the click
        // ticks the row instead of opening it.
        list.performItemClick(list.getChildAt(first), first, first);
        page.findViewById(R.id.sb_list_delete).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !screen().contains("奶泡的艺术");
            }
        });
        assertTrue(screen().contains("迎客与点单"));
        // The fixture's sb_collects keeps exactly one entry after the ticked class is removed.
        assertEquals(1, server.data().getAsJsonArray("sb_collects").size());
        // The edit button reads variant_sb_edit again, which shows that edit mode ended after the
        // delete.
        assertEquals(page.getString(R.string.variant_sb_edit),
                ((android.widget.TextView) page.findViewById(R.id.sb_list_edit)).getText().toString());
    }

    @Test
    public void deleteWithNothingTickedAsksForAChoice() {
        page.findViewById(R.id.sb_list_edit).performClick();
        page.findViewById(R.id.sb_list_delete).performClick();
        // With nothing ticked, only a toast appears, and the request log has no POST, so nothing
        // reached the backend.
        assertEquals(page.getString(R.string.variant_sb_delete_none), ShadowToast.getTextOfLatestToast());
        assertFalse(server.requests().toString().contains("POST"));
    }
}
