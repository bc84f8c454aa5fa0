package com.ralrano.model.media;

import static com.ralrano.testing.AppTestSupport.waitUntil;
import static com.ralrano.testing.LearningTesting.click;
import static com.ralrano.testing.LearningTesting.follow;
import static com.ralrano.testing.LearningTesting.home;
import static com.ralrano.testing.LearningTesting.logIn;
import static com.ralrano.testing.LearningTesting.relayout;
import static com.ralrano.testing.LearningTesting.tap;
import static com.ralrano.testing.LearningTesting.tapRow;
import static com.ralrano.testing.LearningTesting.tile;
import static com.ralrano.testing.LearningTesting.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;

import com.gikoomlp.phone.midh.R;
import com.ralrano.model.notice.ActionNoticePager;

import gikoomlp.core.pulltorefresh.library.PullToRefreshExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

/** A notice's PDF attachment: downloaded in segments, kept encrypted, opened in the viewer. */
@RunWith(RobolectricTestRunner.class)
public class MPSPDFPagerTest {

    @Test
    public void noticeAttachmentDownloadsTheFirstSegmentAndOpensIt() {
        logIn();
        final Activity tasks = tile(home(), R.id.midh_notice_btn);
        waitForText(tasks, "Showroom notices");
        tapRow(((PullToRefreshExpandableListView) tasks.findViewById(R.id.refreshExpandList)).getRefreshableView(),
                "Showroom notices");
        relayout(tasks);
        tap(tasks.getWindow().getDecorView(), "Service handbook");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(tasks).peekNextStartedActivity() != null;
            }
        });
        final ActionNoticePager notice = follow(tasks);

        click(notice.findViewById(R.id.act_notice_see_attachment_btn));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(notice).peekNextStartedActivity() != null;
            }
        });
        MPSPDFPager viewer = follow(notice);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "1/5".equals(ShadowToast.getTextOfLatestToast());
            }
        });

        File pdfDir = new File(Environment.getExternalStorageDirectory(), PDFOpenHelper.PDF_SAVE_PATH);
        assertTrue(new File(pdfDir, "encrypt-service-handbook-1.pdf").isFile());
        assertFalse(new File(pdfDir, "service-handbook-1.pdf").exists());
        assertEquals("483", viewer.getIntent().getSerializableExtra("pdf_params") == null ? null
                : ((PDFParams) viewer.getIntent().getSerializableExtra("pdf_params")).getPdfId());
    }
}
