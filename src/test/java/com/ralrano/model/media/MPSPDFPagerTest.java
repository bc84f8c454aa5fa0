/*
 * Tests the PDF viewer opened from a notice's attachment, which reports its current page as a
 * toast such as "1/5". One test follows the notice to the viewer and checks that the first segment
 * is stored on external storage only under its "encrypt-" name. The other cuts the backend's
 * document down to one segment of three pages, moves the viewer to the last page, pauses it, and
 * waits for task 8043 to reach 100.
 */
package com.ralrano.model.media;

import static com.ralrano.testing.AppTestSupport.waitUntil;
import static com.ralrano.testing.LearningTesting.follow;
import static com.ralrano.testing.LearningTesting.logIn;
import static com.ralrano.testing.LearningTesting.openAttachment;
import static com.ralrano.testing.LearningTesting.taskItem;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.google.gson.JsonObject;
import com.ralrano.model.notice.ActionNoticePager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

/** A notice's PDF attachment: downloaded in segments, kept encrypted, opened in the viewer. */
@RunWith(RobolectricTestRunner.class)
public class MPSPDFPagerTest {

    /**
     * The latest toast is compared whole, so "1/5" does not match "1/50"; with no toast yet the
     * text is null, which never equals the page, so the wait goes on.
     */
    private static void waitForPage(final String page) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void noticeAttachmentDownloadsTheFirstSegmentAndOpensIt() {
        logIn();
        follow(openAttachment(R.id.midh_notice_btn, "Showroom notices", "Service handbook"));
        // The number after the slash follows the backend's total_pages: the second test sets it to
        // 3 and then waits for "1/3".
        waitForPage("1/5");

        File pdfDir = new File(Environment.getExternalStorageDirectory(), PDFOpenHelper.PDF_SAVE_PATH);
        // Segment 1 may exist only as its encrypted copy; a plain "service-handbook-1.pdf" next to
        // it fails the following check.
        assertTrue(new File(pdfDir, "encrypt-service-handbook-1.pdf").isFile());
        assertFalse(new File(pdfDir, "service-handbook-1.pdf").exists());
    }

    @Test
    public void readingAnActiveNoticesPdfToItsLastPageCompletesTheNoticesUserTask() {
        BackendServer server = logIn();
        final JsonObject item = taskItem(server, 8043);
        // Read in part before, so opening the notice reports nothing of itself; one segment of 3 pages.
        item.addProperty("ratio", 40);
        JsonObject manlist = server.data().getAsJsonObject("learning_documents")
                .getAsJsonObject("service-handbook").getAsJsonObject("manlist");
        // Removing the second detail entry leaves one segment; pdf_count and total_pages are then
        // set to match that single segment.
        manlist.getAsJsonArray("detail").remove(1);
        manlist.addProperty("pdf_count", 1);
        manlist.addProperty("total_pages", 3);
        ActionNoticePager notice = openAttachment(R.id.midh_notice_btn, "Showroom notices", "Service handbook");
        ActivityController<MPSPDFPager> viewer = Robolectric.buildActivity(MPSPDFPager.class,
                shadowOf(notice).getNextStartedActivity()).setup();
        waitForPage("1/3");
        // The page index is zero-based, so 2 selects the third page, which the toast shows as
        // "3/3".
        viewer.get().getController().setCachePage(2);
        waitForPage("3/3");
        viewer.pause();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return item.get("ratio").getAsInt() == 100;
            }
        });
    }
}
