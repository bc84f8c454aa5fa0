/*
 * Tests the page-picture viewer opened from a notice's attachment. A shared helper opens the
 * notice from a home tile, starts the viewer, turns to the second of two pages and pauses it. One
 * test opens from the history tile and checks that the notice has no edit button and that the
 * backend saw no request containing "user-task". The other marks task 8043 as partly read, drops
 * the document's manlist, and waits for the backend to record the task at 100.
 */
package com.ralrano.model.media;

import static com.ralrano.testing.AppTestSupport.waitUntil;
import static com.ralrano.testing.LearningTesting.logIn;
import static com.ralrano.testing.LearningTesting.openAttachment;
import static com.ralrano.testing.LearningTesting.taskItem;
import static com.ralrano.testing.LearningTesting.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.google.gson.JsonObject;
import com.ralrano.model.notice.ActionNoticePager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/** A document kept only as page pictures, opened from a notice. */
@RunWith(RobolectricTestRunner.class)
public class MPSPDFImgPagerTest {

    /** Opens the notice's pictures, reads both pages and leaves them. */
    private static ActionNoticePager readPictures(String group, String name, int tileId) {
        ActionNoticePager notice = openAttachment(tileId, group, name);
        // Robolectric only records the started intent, so the viewer is built from it here; setup
        // runs it through create, start and resume.
        ActivityController<MPSPDFImgPager> pages = Robolectric.buildActivity(MPSPDFImgPager.class,
                shadowOf(notice).getNextStartedActivity()).setup();
        waitForText(pages.get(), "1 / 2");
        ((ViewPager) pages.get().findViewById(R.id.pdf_img_viewpager)).setCurrentItem(1);
        // The pager's index is zero-based, so item 1 set above is the second page, shown as "2 /
        // 2".
        waitForText(pages.get(), "2 / 2");
        pages.pause();
        // The notice screen is returned rather than the viewer, so callers can check the notice's
        // own buttons.
        return notice;
    }

    @Test
    public void documentFromTheHistoryOpensAsPagePicturesAndReportsNothing() {
        BackendServer server = logIn();
        ActionNoticePager notice = readPictures("Dealer news", "Dealer meeting minutes", R.id.midh_history_btn);
        // A notice from the history is only read: nothing to write or praise, and no progress.
        assertEquals(View.GONE, notice.findViewById(R.id.act_notice_edit_btn).getVisibility());
        // The whole request log is the failure message, so a failing run shows which request
        // mentioned "user-task".
        assertFalse(server.requests().toString(), server.requests().toString().contains("user-task"));
    }

    @Test
    public void readingAnActiveNoticesPicturesToTheLastPageCompletesTheNoticesUserTask() {
        BackendServer server = logIn();
        // The item is changed here and read again at the end, so it must be the object the backend
        // keeps and updates.
        final JsonObject item = taskItem(server, 8043);
        // Read in part before, so opening the notice reports nothing of itself; pictures only.
        item.addProperty("ratio", 40);
        server.data().getAsJsonObject("learning_documents").getAsJsonObject("service-handbook").remove("manlist");
        readPictures("Showroom notices", "Service handbook", R.id.midh_notice_btn);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return item.get("ratio").getAsInt() == 100;
            }
        });
    }
}
