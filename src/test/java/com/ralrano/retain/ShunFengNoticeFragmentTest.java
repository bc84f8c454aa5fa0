/*
 * Checks the notice list that the main screen shows after its notice icon is tapped, logged in as
 * the first user in the backend's data. The tests check which notices are listed, and that the
 * static refresh listener still reaches a live list after a second main screen is destroyed. They
 * also check that a category picked from the drop-down fetches that category's notices.
 * waitForScreen keeps polling the visible text, because notices load asynchronously.
 */
package com.ralrano.retain;

import static com.ralrano.testing.AppTestSupport.backend;
import static com.ralrano.testing.AppTestSupport.screenText;
import static com.ralrano.testing.AppTestSupport.waitUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/** The ShunFeng build's notice list, opened from its side menu. */
@RunWith(RobolectricTestRunner.class)
public class ShunFengNoticeFragmentTest {

    private BackendServer server;
    private MPSMainPager main;

    @Before
    public void setUp() {
        server = backend();
        AppConfig.getConfig().setAppPackageName(AppConfig.SHUNFENG_PACKAGE);
        // Only a token is stored, issued for the first user in the backend's list.
        Preferences.putString("token", server.issueToken(server.data().getAsJsonArray("users").get(0).getAsJsonObject()));
        main = Robolectric.buildActivity(MPSMainPager.class).setup().get();
        main.findViewById(R.id.shunfeng_notice_icon).performClick();
        // Runs the queued main-thread tasks, so the screen change caused by the tap is done before
        // any test waits for text.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String screen() {
        return screenText(main.getWindow().getDecorView());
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
    public void noticeEntryListsTheUnreadNoticesOnly() {
        // One title is awaited first; the others are then checked in a single snapshot of the
        // screen.
        waitForScreen("春节值班安排");
        String screen = screen();
        assertTrue(screen.contains("新版收派规范上线") && screen.contains("雨天行车安全"));
        // A notice already read (ratio 100) is no longer listed.
        assertFalse(screen.contains("电动车充电须知"));
    }

    @Test
    public void theListStillRefreshesAfterASecondMainScreenCloses() {
        waitForScreen("春节值班安排");
        // A second main screen opens its own notice list and is then fully destroyed.
        ActivityController<MPSMainPager> second = Robolectric.buildActivity(MPSMainPager.class).setup();
        second.get().findViewById(R.id.shunfeng_notice_icon).performClick();
        second.pause().stop().destroy();
        // Renaming a notice in the backend data makes a refetch visible as the new title.
        server.data().getAsJsonArray("shunfeng_notices").get(1).getAsJsonObject().addProperty("title", "春节值班新安排");
        ((OnTaskRefreshListener) ShunFeng_NoticeFragment.listeners.getListener()).onTaskRefresh();
        waitForScreen("春节值班新安排");
    }

    @Test
    public void aCategoryFromTheDropDownListsItsNoticesAndThoseOfItsSubcategories() {
        waitForScreen("雨天行车安全");
        main.findViewById(R.id.task_title_dropdown_btn).performClick();
        PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
        final ExpandableListView categories = (ExpandableListView) popup.getContentView().findViewById(R.id.shunfeng_category_list);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // More than one group means the server's categories have been added after the
                // first group.
                return categories.getExpandableListAdapter().getGroupCount() > 1;
            }
        });
        // Group 1 is the first category from the server; it opens on its "all" entry and children.
        categories.performItemClick(null, 1, 1);
        categories.performItemClick(null, 2, 0);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waiting for a notice from outside the category to disappear shows that the list
                // was refetched.
                return !screen().contains("雨天行车安全");
            }
        });
        assertTrue(screen().contains("新版收派规范上线") && screen().contains("春节值班安排"));
        // The backend's request log must contain this exact path, with the count and the category
        // id.
        assertTrue(server.requests().contains("GET /api/custom/notification/shunfeng/youhuo/learner/usertask/ongoing-plan/?count=6&cat_id=31"));
    }
}
