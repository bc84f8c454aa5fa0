/*
 * Drives the class detail screen against the shared backend. setUp resets the backend, stores a
 * token for its first user and starts SBCourseDetailPager with a class row in the intent. Each
 * test then polls the screen until the backend's answers have been drawn. The catalog helpers read
 * only the chapter list layout, so chapter lines are not mixed with the introduction's text. The
 * collection test reads the backend's data directly to check what the tap changed.
 */
package com.ralrano.retain;

import static com.ralrano.testing.AppTestSupport.backend;
import static com.ralrano.testing.AppTestSupport.screenText;
import static com.ralrano.testing.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.google.gson.JsonElement;
import com.ralrano.model.mobiletask.MPSMobileTaskPreviewPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** A class of the course library: its introduction, its chapters with progress, collecting it. */
@RunWith(RobolectricTestRunner.class)
public class SBCourseDetailPagerTest {

    private BackendServer server;
    private SBCourseDetailPager detail;

    @Before
    public void setUp() {
        server = backend();
        AppConfig.getConfig().setAppPackageName(AppConfig.PKG_STARBUCKS);
        // The token is stored before the activity is built, so that any request made during
        // setup() can already find it.
        Preferences.putString("token", server.issueToken(server.data().getAsJsonArray("users").get(0).getAsJsonObject()));
        // The row of the class list as SBCourseFragment hands it over.
        Intent intent = new Intent().putExtra("data", "{\"id\":502,\"name\":\"奶泡的艺术\",\"big_cover\":null,\"is_collect\":1}");
        // setup() takes the activity through create, start and resume; its answers may not have
        // arrived when this returns, so the tests wait for them.
        detail = Robolectric.buildActivity(SBCourseDetailPager.class, intent).setup().get();
    }

    private String catalogText() {
        return screenText(detail.findViewById(R.id.sb_catalog_layout));
    }

    private void waitForCatalog(final String text) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return catalogText().contains(text);
            }
        });
    }

    @Test
    public void introductionAndCatalogShowTheChaptersAndTheLearnersProgress() {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // This searches the whole window, because the heading form with three spaces
                // differs from the single-space catalog lines checked below.
                return screenText(detail.getWindow().getDecorView()).contains("第3章   拉花示范");
            }
        });
        String screen = screenText(detail.getWindow().getDecorView());
        assertTrue(screen.contains("打发牛奶，做出细腻的奶泡。"));
        assertTrue(screen.contains("章节介绍:  温度与脂肪含量。"));
        waitForCatalog("拉花示范");
        // Each chapter is followed by its percentage line. The exact newlines make this fail if a
        // chapter or its progress line is missing or out of order.
        assertTrue(catalogText().contains("第1章 牛奶的选择\n已学习 50%\n第2章 拉花\n已学习 0%"));
    }

    @Test
    public void readingAChapterRecordsItsRatioAndTheCatalogShowsIt() {
        waitForCatalog("拉花示范");
        LinearLayout chapters = (LinearLayout) detail.findViewById(R.id.sb_catalog_layout);
        // Keeps this tap more than half a second after any earlier one, so the double-tap guard
        // does not drop it.
        Taps.pause();
        chapters.getChildAt(1).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(detail).peekNextStartedActivity() != null;
            }
        });
        // getNextStartedActivity consumes the intent that peekNextStartedActivity only looked at.
        Intent preview = shadowOf(detail).getNextStartedActivity();
        assertEquals(MPSMobileTaskPreviewPager.class.getName(), preview.getComponent().getClassName());
        assertTrue(preview.getStringExtra("net_conf").contains("心形拉花"));

        // Opening the chapter's two pages counts as reading half of it.
        Robolectric.buildActivity(MPSMobileTaskPreviewPager.class, preview).setup();
        // Polling keeps the main looper running until the new ratio has been drawn into the
        // catalog, with no further tap on the detail screen.
        waitForCatalog("第2章 拉花\n已学习 50%");
        // The record must have reached the server as a POST, not only have changed the screen.
        assertTrue(server.requests().contains("POST /api/custom/course/starbucks/class/record/"));
    }

    @Test
    public void collectButtonTakesTheClassOutOfTheCollection() {
        Taps.pause();
        // Class 502 starts collected (is_collect 1 in the intent extra), so this tap removes it.
        detail.findViewById(R.id.sb_detail_collect).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits on the backend's data rather than the screen, so the change is checked
                // where it is stored.
                return !collected(502);
            }
        });
        // Class 505 must still be collected, which shows that the tap removed only this class.
        assertTrue(collected(505));
    }

    /**
     * True when any entry of the backend's sb_collects array has this course id. An empty array
     * gives false.
     */
    private boolean collected(int course) {
        for (JsonElement e : server.data().getAsJsonArray("sb_collects")) {
            if (e.getAsJsonObject().get("course").getAsInt() == course) {
                return true;
            }
        }
        return false;
    }
}
