/*
 * Walks a learner through signing up for a training: the sign-up tile opens a task list, a group
 * row expands, and the item opens the sign-up page. Confirming the dialog there takes a place. The
 * test then checks the page's count and button, and polls the backend's stored task status.
 */
package com.ralrano.model.applysystem;

import static com.ralrano.testing.AppTestSupport.waitUntil;
import static com.ralrano.testing.LearningTesting.alert;
import static com.ralrano.testing.LearningTesting.click;
import static com.ralrano.testing.LearningTesting.follow;
import static com.ralrano.testing.LearningTesting.home;
import static com.ralrano.testing.LearningTesting.logIn;
import static com.ralrano.testing.LearningTesting.positive;
import static com.ralrano.testing.LearningTesting.relayout;
import static com.ralrano.testing.LearningTesting.tap;
import static com.ralrano.testing.LearningTesting.tapRow;
import static com.ralrano.testing.LearningTesting.text;
import static com.ralrano.testing.LearningTesting.tile;
import static com.ralrano.testing.LearningTesting.waitForText;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;

import gikoomlp.core.pulltorefresh.library.PullToRefreshExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** Signing up for a training from the sign-up tile's task list. */
@RunWith(RobolectricTestRunner.class)
public class TaskAttendPagerTest {

    @Test
    public void signingUpTakesThePlaceAndFinishesTheTask() {
        // logIn returns the backend it logged into. It is kept final so the polling callable below
        // can read its data.
        final BackendServer server = logIn();
        Activity tasks = tile(home(), R.id.midh_attend_btn);
        waitForText(tasks, "Spring training sign-up");
        tapRow(((PullToRefreshExpandableListView) tasks.findViewById(R.id.refreshExpandList)).getRefreshableView(),
                "Spring training sign-up");
        // Relayout after expanding the group, so the newly shown child rows exist as views before
        // the item is tapped by its text.
        relayout(tasks);
        tap(tasks.getWindow().getDecorView(), "Spring product training");

        TaskAttendPager attend = follow(tasks);
        // The count reads taken / total. It goes from 1 / 2 before signing up to 2 / 2 afterwards,
        // which fills the training.
        waitForText(attend, "Signed up: 1 / 2");
        assertTrue(text(attend).contains("Place: Midh Academy, Hall 2"));
        click(attend.findViewById(R.id.task_attend_apply_btn));
        Dialog confirm = alert();
        assertTrue(text(confirm).contains("Sign up for Spring product training?"));
        positive(confirm);

        waitForText(attend, "Signed up: 2 / 2");
        // With the training full and the learner signed up, the apply button must be disabled.
        assertFalse(attend.findViewById(R.id.task_attend_apply_btn).isEnabled());
        // The sign-up finishes the item; the finished task leaves the list of ongoing tasks.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The task at index 4 of the stored learning tasks must reach status 3. The check
                // polls because the stored change may land after the page already shows the new
                // count.
                return server.data().getAsJsonArray("learning_tasks").get(4).getAsJsonObject()
                        .get("status").getAsInt() == 3;
            }
        });
    }
}
