/*
 * Runs a learner's exam and survey from the exam tile's task list against a local backend. setUp
 * logs in, opens the list and waits for the first group. openItem expands a group and taps an
 * item, and startExam confirms the start dialog and returns the exam page. examItem reads the
 * exam's stored record, so results are checked in the backend's data as well as in the dialogs.
 */
package com.ralrano.model.exam;

import static com.ralrano.testing.AppTestSupport.waitUntil;
import static com.ralrano.testing.LearningTesting.alert;
import static com.ralrano.testing.LearningTesting.click;
import static com.ralrano.testing.LearningTesting.find;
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
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.EditText;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.google.gson.JsonObject;
import com.ralrano.model.media.ActivityVideoPlayer;

import gikoomlp.core.pulltorefresh.library.PullToRefreshExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Exams and surveys opened from the exam tile's task list. */
@RunWith(RobolectricTestRunner.class)
public class MPSExamAndSurveyPagerTest {

    private BackendServer server;
    /**
     * The task list activity stays open for the whole test. Pages started from it are reached with
     * follow, and it shows the updated progress after an exam is handed in.
     */
    private Activity tasks;

    @Before
    public void setUp() {
        server = logIn();
        tasks = tile(home(), R.id.midh_exam_btn);
        waitForText(tasks, "Safety week");
    }

    private void openItem(String task, String item) {
        tapRow(((PullToRefreshExpandableListView) tasks.findViewById(R.id.refreshExpandList)).getRefreshableView(), task);
        // Expanded child rows can only be tapped after a relayout has created their views.
        relayout(tasks);
        tap(tasks.getWindow().getDecorView(), item);
    }

    private static void choose(Activity page, String option) {
        // Options are found by their full visible text, letter included, and must be
        // CompoundButtons for the cast to succeed.
        click((CompoundButton) find(page.getWindow().getDecorView(), option));
    }

    /**
     * Taps the exam item, which must already be visible in an expanded group, and checks that the
     * start dialog contains the expected tip. It then waits for the first question before
     * returning the exam page.
     */
    private MPSExamAndSurveyPager startExam(String expectedTip) {
        tap(tasks.getWindow().getDecorView(), "Workshop safety exam");
        Dialog start = alert();
        assertTrue(text(start), text(start).contains(expectedTip));
        positive(start);
        MPSExamAndSurveyPager exam = follow(tasks);
        waitForText(exam, "Which warning lamp shows low tyre pressure?");
        return exam;
    }

    private JsonObject examItem() {
        // Reads the first content item of the stored task at index 1, the record from which the
        // attempts and the ratio are checked.
        return server.data().getAsJsonArray("learning_tasks").get(1).getAsJsonObject()
                .getAsJsonArray("content").get(0).getAsJsonObject();
    }

    @Test
    public void wrongAnswersFailTheExamAndRightOnesPassIt() {
        tapRow(((PullToRefreshExpandableListView) tasks.findViewById(R.id.refreshExpandList)).getRefreshableView(),
                "Safety week");
        relayout(tasks);
        // Only one question is answered, and wrongly. Handing in therefore first warns that one
        // question is unanswered, and then reports failure.
        MPSExamAndSurveyPager exam = startExam("You have 3 attempts");
        choose(exam, "B. The oil can");
        click(exam.findViewById(R.id.exam_survey_submit));
        Dialog unanswered = alert();
        assertTrue(text(unanswered).contains("1 question(s) are not answered yet. Hand in anyway?"));
        positive(unanswered);
        Dialog failed = alert();
        assertTrue(text(failed), text(failed).contains("Not passed"));
        assertTrue(text(failed).contains("Your score: 0"));
        assertTrue(text(failed).contains("Attempts left: 2"));
        positive(failed);
        // Three attempts minus the one used leaves left_spent_time at 2 in the stored exam,
        // matching the dialog.
        assertEquals(2, examItem().getAsJsonObject("content").get("left_spent_time").getAsInt());

        // The task list re-reads the task: one attempt used, half done.
        waitForText(tasks, "50%");
        relayout(tasks);
        // The second start dialog only needs to mention attempts left, because the count in it has
        // changed.
        exam = startExam("Attempts left");
        // One correct option for each question gives a score of 100, which is also stored as the
        // item's ratio.
        choose(exam, "A. The tyre symbol");
        choose(exam, "A. Brakes");
        choose(exam, "B. Lights");
        click(exam.findViewById(R.id.exam_survey_submit));
        Dialog passed = alert();
        assertTrue(text(passed), text(passed).contains("Passed"));
        assertTrue(text(passed).contains("Your score: 100"));
        assertEquals(100, examItem().get("ratio").getAsInt());
    }

    @Test
    public void surveyAnswersAreHandedIn() {
        openItem("Customer visits", "Customer visit survey");
        final MPSExamAndSurveyPager survey = follow(tasks);
        waitForText(survey, "How did the customer hear of us?");
        // The question's video plays in the player.
        GridView materials = (GridView) survey.findViewById(R.id.exam_choice_material_grid);
        relayout(survey);
        materials.performItemClick(materials.getChildAt(0), 0, 0);
        Intent video = shadowOf(survey).getNextStartedActivity();
        assertEquals(ActivityVideoPlayer.class.getName(), video.getComponent().getClassName());
        // endsWith keeps the check independent of the backend's host and port.
        assertTrue(video.getStringExtra("video_url").endsWith("/api/v1/learning/files/customer-visit.mp4"));

        choose(survey, "B. Online");
        ((EditText) survey.findViewById(R.id.answer_content)).setText("More test drive slots");
        click(survey.findViewById(R.id.exam_survey_submit));
        // Submitting closes the page, so the test waits for it to finish before reading the toast
        // and the stored answers.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return survey.isFinishing();
            }
        });
        assertEquals("Thank you, the survey is handed in", ShadowToast.getTextOfLatestToast());
        // Answers are stored under the survey's key, and the free-text answer must appear
        // somewhere in their JSON.
        JsonObject answers = server.data().getAsJsonObject("learning_survey_answers").getAsJsonObject("s-8031");
        assertTrue(answers.toString(), answers.toString().contains("More test drive slots"));
    }
}
