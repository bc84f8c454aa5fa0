/*
 * Opens home tiles as a logged-in user and checks the task lists they lead to, using
 * LearningTesting helpers to tap, relayout and read screen text. setUp logs in and keeps the
 * BackendServer, so a test can change its data before the page loads and can check the requests it
 * received. The lists are PullToRefreshExpandableListView wrappers, and list() unwraps the inner
 * ExpandableListView that rows and flings act on. A tap that changes a list is followed by
 * relayout before its text is read or its rows are tapped.
 */
package com.ralrano.model.task;

import static com.ralrano.testing.LearningTesting.alert;
import static com.ralrano.testing.LearningTesting.home;
import static com.ralrano.testing.LearningTesting.logIn;
import static com.ralrano.testing.LearningTesting.positive;
import static com.ralrano.testing.LearningTesting.relayout;
import static com.ralrano.testing.LearningTesting.tap;
import static com.ralrano.testing.LearningTesting.tapRow;
import static com.ralrano.testing.LearningTesting.taskItem;
import static com.ralrano.testing.LearningTesting.text;
import static com.ralrano.testing.LearningTesting.tile;
import static com.ralrano.testing.LearningTesting.waitForText;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ExpandableListView;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import gikoomlp.core.pulltorefresh.library.PullToRefreshExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The learner's task list from the home tiles, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MPSTaskFragmentTest {

    private BackendServer server;

    @Before
    public void setUp() {
        server = logIn();
    }

    /**
     * Casts to the pull-to-refresh wrapper and returns its inner list; the id must belong to such
     * a wrapper or the cast fails.
     */
    private static ExpandableListView list(Activity page, int id) {
        return ((PullToRefreshExpandableListView) page.findViewById(id)).getRefreshableView();
    }

    @Test
    public void allTasksTileListsTheTasksAndACategoryNarrowsThem() {
        Activity page = tile(home(), R.id.midh_all_task_btn);
        waitForText(page, "Model X launch");
        assertTrue(text(page).contains("Showroom photo task"));
        assertTrue(text(page).contains("Safety week"));
        assertFalse(text(page).contains("Sales certification"));

        // The seventh task is on the next page, loaded once the list is scrolled to its end.
        relayout(page);
        // The logged request carries count=6, page=2 and an empty cat_id: six tasks fill a page,
        // so the seventh needs page 2, and no category is chosen yet.
        list(page, R.id.refreshExpandList).fling(3000);
        waitForText(page, "Sales certification");
        assertTrue(server.requests().contains(
                "GET /api/v2/notification/learner/usertask/ongoing-plan/?count=6&cat_id=&page=2"));

        // Tapping the tab text switches to the category list.
        tap(page.getWindow().getDecorView(), "任务");
        relayout(page);
        ExpandableListView categories = list(page, R.id.refreshCategoryList);
        // The parent category is expanded first; its child row only becomes tappable after the
        // relayout that follows.
        tapRow(categories, "Product training");
        relayout(page);
        tapRow(categories, "New models");

        waitForText(page, "New models");
        relayout(page);
        // After choosing the child category, only tasks in it remain.
        assertTrue(text(page).contains("Model X launch"));
        assertFalse(text(page).contains("Safety week"));
    }

    @Test
    public void courseItemShowsTheCourseOutline() {
        Activity page = tile(home(), R.id.midh_course_btn);
        waitForText(page, "Model X launch");
        tapRow(list(page, R.id.refreshExpandList), "Model X launch");
        relayout(page);
        tap(page.getWindow().getDecorView(), "Model X walkthrough");

        Dialog outline = alert();
        waitForText(outline.getWindow().getDecorView(), "Cockpit");
        assertTrue(text(outline).contains("The new Model X from bumper to bumper."));
        assertTrue(text(outline).contains("Chapter 1 : Exterior"));
    }

    @Test
    public void unlimitedExamWithoutAScoreYetOffersToStart() {
        // Clears the score of task item 8071 and empties the depends list of task 807, so the exam
        // is neither blocked nor scored and its start dialog appears.
        taskItem(server, 8071).getAsJsonObject("content").add("score", JsonNull.INSTANCE);
        for (JsonElement t : server.data().getAsJsonArray("learning_tasks")) {
            if (t.getAsJsonObject().get("id").getAsInt() == 807) {
                t.getAsJsonObject().add("depends", new JsonArray());
            }
        }
        Activity page = tile(home(), R.id.midh_exam_btn);
        waitForText(page, "Sales certification");
        tapRow(list(page, R.id.refreshExpandList), "Sales certification");
        relayout(page);
        tap(page.getWindow().getDecorView(), "Advanced sales exam");

        Dialog start = alert();
        // The start dialog shows the pass score and the unlimited attempts.
        assertTrue(text(start), text(start).contains("Pass score: 60") && text(start).contains("Unlimited attempts."));
    }

    @Test
    public void taskWithAnUnfinishedPrerequisiteAsksToOpenThePrerequisiteFirst() {
        // Here task 807 keeps its prerequisite, so tapping it asks to go to that task first.
        Activity page = tile(home(), R.id.midh_exam_btn);
        waitForText(page, "Sales certification");
        tapRow(list(page, R.id.refreshExpandList), "Sales certification");

        Dialog dialog = alert();
        assertTrue(text(dialog), text(dialog).contains(
                "Finish the Exam \"Workshop safety exam\" before \"Sales certification\". Go to it now?"));
        // Confirming shows the prerequisite in the list with group 0 expanded.
        positive(dialog);
        relayout(page);
        assertTrue(text(page).contains("Workshop safety exam"));
        assertTrue(list(page, R.id.refreshExpandList).isGroupExpanded(0));
    }
}
