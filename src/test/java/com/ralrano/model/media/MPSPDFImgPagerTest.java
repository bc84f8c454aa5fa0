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
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.gikoomlp.phone.midh.R;
import com.ralrano.model.notice.ActionNoticePager;

import gikoomlp.core.pulltorefresh.library.PullToRefreshExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** A document kept only as page pictures, opened from a notice in the history. */
@RunWith(RobolectricTestRunner.class)
public class MPSPDFImgPagerTest {

    @Test
    public void documentWithoutSegmentsOpensAsPagePictures() {
        logIn();
        final Activity history = tile(home(), R.id.midh_history_btn);
        waitForText(history, "Dealer news");
        tapRow(((PullToRefreshExpandableListView) history.findViewById(R.id.refreshExpandList)).getRefreshableView(),
                "Dealer news");
        relayout(history);
        tap(history.getWindow().getDecorView(), "Dealer meeting minutes");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(history).peekNextStartedActivity() != null;
            }
        });
        final ActionNoticePager notice = follow(history);
        // A notice from the history is only read: nothing to write or praise.
        assertEquals(View.GONE, notice.findViewById(R.id.act_notice_edit_btn).getVisibility());

        click(notice.findViewById(R.id.act_notice_see_attachment_btn));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(notice).peekNextStartedActivity() != null;
            }
        });
        MPSPDFImgPager pages = follow(notice);
        waitForText(pages, "1 / 2");
        ((ViewPager) pages.findViewById(R.id.pdf_img_viewpager)).setCurrentItem(1);
        waitForText(pages, "2 / 2");
    }
}
