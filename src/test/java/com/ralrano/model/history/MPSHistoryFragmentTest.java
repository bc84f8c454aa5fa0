/*
 * Drives the learning-history screen through the shared learning helpers against the backend
 * fixtures. One path opens it from its home tile, expands a finished task and reopens an exam's
 * answers after its score dialog. The other path reaches it from the all-tasks page and searches
 * it. Each test logs in first, so every screen reads the same fixture data.
 */
package com.ralrano.model.history;

import static com.ralrano.testing.AppTestSupport.waitUntil;
import static com.ralrano.testing.LearningTesting.alert;
import static com.ralrano.testing.LearningTesting.click;
import static com.ralrano.testing.LearningTesting.follow;
import static com.ralrano.testing.LearningTesting.home;
import static com.ralrano.testing.LearningTesting.logIn;
import static com.ralrano.testing.LearningTesting.negative;
import static com.ralrano.testing.LearningTesting.relayout;
import static com.ralrano.testing.LearningTesting.tap;
import static com.ralrano.testing.LearningTesting.tapRow;
import static com.ralrano.testing.LearningTesting.text;
import static com.ralrano.testing.LearningTesting.tile;
import static com.ralrano.testing.LearningTesting.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.gikoomlp.phone.midh.R;
import com.ralrano.model.exam.MPSExamAndSurveyPager;

import gikoomlp.core.pulltorefresh.library.PullToRefreshExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The learning history: finished tasks, reopened and searched. */
@RunWith(RobolectricTestRunner.class)
public class MPSHistoryFragmentTest {

    @Before
    public void setUp() {
        // Runs before each test so that the home screen and its tiles open for a logged-in
        // learner.
        logIn();
    }

    @Test
    public void historyTileListsFinishedTasksAndReopensAnExamsAnswers() {
        // The all-tasks list shows Safety week, yet the history must not: only finished records
        // are listed here.
        final Activity history = tile(home(), R.id.midh_history_btn);
        waitForText(history, "Onboarding");
        assertTrue(text(history).contains("Dealer news"));
        assertTrue(text(history).contains("Autumn display task"));
        assertFalse(text(history).contains("Safety week"));

        // The group must be expanded and the view laid out again before its child rows exist to be
        // tapped.
        tapRow(((PullToRefreshExpandableListView) history.findViewById(R.id.refreshExpandList)).getRefreshableView(),
                "Onboarding");
        relayout(history);
        tap(history.getWindow().getDecorView(), "Welcome exam");
        // Tapping a finished exam first shows its score dialog; dismissing it with the negative
        // button still leads on to the answer page, which the wait below catches.
        Dialog score = alert();
        assertTrue(text(score), text(score).contains("Passed"));
        assertTrue(text(score).contains("Pass score: 60"));
        negative(score);

        // The answer page is started asynchronously, so the looper runs until an intent is queued
        // before follow takes it.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(history).peekNextStartedActivity() != null;
            }
        });
        MPSExamAndSurveyPager answers = follow(history);
        waitForText(answers, "Where is the staff entrance?");
        assertTrue(text(answers).contains("Right answer: A"));
    }

    @Test
    public void searchFromTheTaskListWantsAKeywordAndFindsMatchingRecords() {
        Activity tasks = tile(home(), R.id.midh_all_task_btn);
        waitForText(tasks, "Safety week");
        click(tasks.findViewById(R.id.task_title_right_btn));
        // The right title button of the task list opens the history pager.
        MPSHistoryPager history = follow(tasks);
        waitForText(history, "Onboarding");

        EditText search = (EditText) history.findViewById(R.id.midh_search_input_et);
        // An empty search box is refused with a toast instead of a search.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Please enter a keyword", ShadowToast.getTextOfLatestToast());

        search.setText("display");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Results replace the list asynchronously, and the unmatched group disappearing is the
        // sign the search has answered. The relayout afterwards makes the new rows readable.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !text(history).contains("Onboarding");
            }
        });
        relayout(history);
        assertTrue(text(history).contains("Autumn display task"));
        assertFalse(text(history).contains("Dealer news"));
    }
}
