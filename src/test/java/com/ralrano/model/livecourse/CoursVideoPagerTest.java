package com.ralrano.model.livecourse;

import static com.ralrano.testing.AppTestSupport.waitUntil;
import static com.ralrano.testing.LearningTesting.follow;
import static com.ralrano.testing.LearningTesting.home;
import static com.ralrano.testing.LearningTesting.logIn;
import static com.ralrano.testing.LearningTesting.relayout;
import static com.ralrano.testing.LearningTesting.tap;
import static com.ralrano.testing.LearningTesting.tapRow;
import static com.ralrano.testing.LearningTesting.text;
import static com.ralrano.testing.LearningTesting.tile;
import static com.ralrano.testing.LearningTesting.waitForText;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;

import gikoomlp.core.pulltorefresh.library.PullToRefreshExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** A live course opened from the course tile's task list. */
@RunWith(RobolectricTestRunner.class)
public class CoursVideoPagerTest {

    @Test
    public void liveCourseShowsItsDetailsAndCountsAsDone() {
        final BackendServer server = logIn();
        final Activity tasks = tile(home(), R.id.midh_course_btn);
        waitForText(tasks, "Model X launch");
        // The task group is expanded and laid out again before its live-course row can be tapped.
        tapRow(((PullToRefreshExpandableListView) tasks.findViewById(R.id.refreshExpandList)).getRefreshableView(),
                "Model X launch");
        relayout(tasks);
        tap(tasks.getWindow().getDecorView(), "Live Q&A: Model X");

        CoursVideoPager live = follow(tasks);
        // The page text fills once its details load, and the room link appearing shows they
        // arrived.
        waitForText(live, "http://live.midh.example/room/681");
        assertTrue(text(live).contains("2031-01-10 19:00"));
        assertTrue(text(live).contains("Ask the product team about Model X."));

        // The opened live course is reported as done; the task list re-reads the task.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.requests().contains("GET /api/v2/notification/learner/usertask/ongoing-plan/801/");
            }
        });
        // After the re-read, the list is laid out again so that the new progress of 50% can be
        // found in its text.
        relayout(tasks);
        waitForText(tasks, "50%");
    }
}
