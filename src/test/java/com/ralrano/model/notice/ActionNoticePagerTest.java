/*
 * Exercises notices against a BackendServer, starting from the notice tile's task list. setUp
 * opens the "Showroom notices" group and lays the list out again so its notices can be tapped.
 * open taps a notice by its text and follows the screen it starts. ratioOf reads an item's
 * progress from the backend's learning_tasks, so tests can wait on server-side progress. Results
 * from the survey screen are handed back with receiveResult, because the followed screens never
 * return them on their own.
 */
package com.ralrano.model.notice;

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
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import gikoomlp.core.pulltorefresh.library.PullToRefreshExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Notices opened from the notice tile's task list: comments and the notice's survey. */
@RunWith(RobolectricTestRunner.class)
public class ActionNoticePagerTest {

    private BackendServer server;
    /**
     * Notice list screen from setUp; open taps notices in it.
     */
    private Activity tasks;

    @Before
    public void setUp() {
        server = logIn();
        tasks = tile(home(), R.id.midh_notice_btn);
        waitForText(tasks, "Showroom notices");
        tapRow(((PullToRefreshExpandableListView) tasks.findViewById(R.id.refreshExpandList)).getRefreshableView(),
                "Showroom notices");
        // The tapped group shows its notices; the list is laid out again so they exist as views.
        relayout(tasks);
    }

    /**
     * Waits until a start is queued, using peek so follow still finds the intent.
     */
    private ActionNoticePager open(String notice) {
        tap(tasks.getWindow().getDecorView(), notice);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(tasks).peekNextStartedActivity() != null;
            }
        });
        return follow(tasks);
    }

    /**
     * Scans every task's content items for the id and returns the first match's ratio. It returns
     * -1 when absent, so waits keep polling and asserts fail visibly.
     */
    private int ratioOf(int itemId) {
        for (JsonElement t : server.data().getAsJsonArray("learning_tasks")) {
            for (JsonElement i : t.getAsJsonObject().getAsJsonArray("content")) {
                JsonObject item = i.getAsJsonObject();
                if (item.get("id").getAsInt() == itemId) {
                    return item.get("ratio").getAsInt();
                }
            }
        }
        return -1;
    }

    @Test
    public void commentOnAFreeCommentNoticeShowsInItsComments() {
        ActionNoticePager notice = open("Winter opening hours");
        waitForText(notice, "Winter opening hours");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the backend holds a ratio of 50 for this item after opening, so the
                // comment steps do not race that update.
                return ratioOf(8041) == 50;
            }
        });
        waitForText(notice.findViewById(R.id.act_notice_comment_count), "2");

        tap(notice.getWindow().getDecorView(), "Write a comment");
        Dialog write = ShadowDialog.getLatestDialog();
        ((EditText) write.findViewById(R.id.write_dialog_input)).setText("Is the workshop open too?");
        // Posting closes the write dialog and raises a notice whose positive button dismisses it.
        click(write.findViewById(R.id.write_dialog_done));
        Dialog done = alert();
        assertTrue(text(done).contains("Comment posted"));
        positive(done);
        waitForText(notice.findViewById(R.id.act_notice_comment_count), "3");

        click(notice.findViewById(R.id.act_notice_see_comment_btn));
        ActionNoticeCommentPager comments = follow(notice);
        waitForText(comments, "Is the workshop open too?");
        assertTrue(text(comments).contains("3 comments"));
        assertTrue(text(comments).contains("Saturday too?"));
    }

    @Test
    public void surveyNoticeWantsEveryAnswerThenCountsAsDone() {
        ActionNoticePager notice = open("Uniform poll");
        waitForText(notice, "Give feedback");
        tap(notice.getWindow().getDecorView(), "Give feedback");
        // Kept so the survey's result can later be delivered against the same intent.
        Intent toSurvey = shadowOf(notice).peekNextStartedActivity();
        NoticeSurveyActivity survey = follow(notice);
        waitForText(survey, "Which colour do you prefer?");

        ((RadioButton) find(survey, "Navy")).setChecked(true);
        click(survey.findViewById(R.id.notice_survey_submit));
        assertEquals("请回答第 2 题", ShadowToast.getTextOfLatestToast());

        // The first EditText under the question container is the open question's field.
        EditText open = findEdit(survey.findViewById(R.id.notice_survey_questions));
        open.setText("Warmer jackets");
        click(survey.findViewById(R.id.notice_survey_submit));
        // The survey finishes only after the backend accepts the answers, so the test waits.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return survey.isFinishing();
            }
        });
        assertEquals(100, ratioOf(8042));

        // Handing the result back makes the notice hide its edit button, since the survey is now
        // done.
        shadowOf(notice).receiveResult(toSurvey, shadowOf(survey).getResultCode(), shadowOf(survey).getResultIntent());
        assertEquals(View.GONE, notice.findViewById(R.id.act_notice_edit_btn).getVisibility());
    }

    /**
     * Searches the whole window for the view showing the text, via LearningTesting.find.
     */
    private static View find(Activity activity, String text) {
        return com.ralrano.testing.LearningTesting.find(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first in child order. It returns the first EditText found, or null when the tree has
     * none.
     */
    private static EditText findEdit(View root) {
        if (root instanceof EditText) {
            return (EditText) root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEdit(g.getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }
}
