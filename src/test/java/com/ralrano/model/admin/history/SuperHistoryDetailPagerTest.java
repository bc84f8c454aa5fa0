/*
 * Robolectric tests of the admin history screens, run against the BackendServer from backend()
 * with a manager logged in before each test. openTask opens the admin home, switches to its
 * history tab, taps the row with the given title and returns the detail screen that this starts.
 * The tests read screen text for exam learners and survey statistics, drive the review and
 * re-publish screens, and then check the records the server holds. waitForText wraps waitUntil, so
 * content that arrives after a load can be awaited.
 */
package com.ralrano.model.admin.history;

import static com.ralrano.model.admin.AdminTestSupport.clickPositive;
import static com.ralrano.model.admin.AdminTestSupport.clickRow;
import static com.ralrano.model.admin.AdminTestSupport.deliverResult;
import static com.ralrano.model.admin.AdminTestSupport.dialogWith;
import static com.ralrano.model.admin.AdminTestSupport.logInManager;
import static com.ralrano.model.admin.AdminTestSupport.open;
import static com.ralrano.model.admin.AdminTestSupport.learnerTaskTitles;
import static com.ralrano.model.admin.AdminTestSupport.openStarted;
import static com.ralrano.model.admin.AdminTestSupport.pickMember;
import static com.ralrano.model.admin.AdminTestSupport.publishedTask;
import static com.ralrano.model.admin.AdminTestSupport.step;
import static com.ralrano.model.admin.AdminTestSupport.tap;
import static com.ralrano.model.admin.AdminTestSupport.type;
import static com.ralrano.testing.AppTestSupport.backend;
import static com.ralrano.testing.AppTestSupport.screenText;
import static com.ralrano.testing.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.google.gson.JsonObject;
import com.ralrano.model.admin.create.SuperCreateSurveyPushPager;
import com.ralrano.model.admin.main.MPSSuperPager;

import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** The admin history: a published task's learners, works and answers, from the admin home. */
@RunWith(RobolectricTestRunner.class)
public class SuperHistoryDetailPagerTest {

    private BackendServer server;

    @Before
    public void setUp() {
        server = backend();
        logInManager(server);
    }

    /** The admin home's history tab, then one of the published tasks. */
    private SuperHistoryDetailPager openTask(String title) {
        // Each call builds a fresh admin home, so tests do not share screens.
        MPSSuperPager admin = Robolectric.buildActivity(MPSSuperPager.class).setup().get();
        tap(admin, R.id.super_tab_history);
        // The history list is a pull-to-refresh wrapper; listIn unwraps it to the ListView whose
        // rows clickRow searches.
        clickRow(listIn(admin.getWindow().getDecorView(), R.id.super_history_refreshlist), title);
        return openStarted(admin, SuperHistoryDetailPager.class);
    }

    /**
     * Assumes the id names a PullToRefreshListView; getRefreshableView returns the inner ListView.
     */
    private static ListView listIn(View root, int id) {
        return ((PullToRefreshListView) root.findViewById(id)).getRefreshableView();
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given text; it returns the
     * first match in child order, or null.
     */
    private static TextView textView(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Polls until screenText of root contains the text, so content set after a load or a tab
     * switch is waited for, not read too early.
     */
    private static void waitForText(final View root, final String text) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screenText(root).contains(text);
            }
        });
    }

    @Test
    public void anExamListsItsLearnersByStatusWithTheirScores() {
        SuperHistoryDetailPager detail = openTask("Product knowledge quiz");
        View root = detail.getWindow().getDecorView();
        String finished = detail.getString(R.string.admin_history_tab_finished);
        // The tab label carries its count in parentheses, so waiting on "(2)" means the finished
        // learners have loaded.
        waitForText(root, finished + "(2)");
        String screen = screenText(step(detail, SuperHistoryTabFragment.class, 0));
        // The expected strings assume screenText puts a newline between a row's name, store and
        // score; a score of 0 must still show.
        assertTrue(screen, screen.contains("Frank Chen\nShanghai North Store\n100"));
        assertTrue(screen, screen.contains("Grace Zhou\nBeijing East Store\n0"));

        String underway = detail.getString(R.string.admin_history_tab_underway) + "(1)";
        waitForText(root, underway);
        // The tab is found by its full label with count and tapped, and the second list fragment
        // (index 1) must then be shown.
        tap(textView(root, underway));
        View underwayList = step(detail, SuperHistoryTabFragment.class, 1);
        assertTrue(underwayList.isShown());
        assertTrue(screenText(underwayList).contains("henry"));
    }

    @Test
    public void theManagerReviewsAWorkAndTheWorksListShowsTheReview() {
        SuperHistoryDetailPager detail = openTask("Photograph your shop window");
        View works = step(detail, SuperHistoryTabFragment.class, 0);
        clickRow(listIn(works, R.id.super_history_tab_refreshlist), "Frank Chen");
        SuperRecordMobileTaskDetailPager review = openStarted(detail, SuperRecordMobileTaskDetailPager.class);
        ((RatingBar) review.findViewById(R.id.plan_ratingbar)).setRating(4);
        type(review.getWindow().getDecorView(), R.id.plan_comment_edit, "Good use of light.");
        tap(review, R.id.plan_add_good_layout);
        tap(review, R.id.plan_complete_btn);
        clickPositive(dialogWith(review.getString(ralrano.core.R.string.plantask_comment_success)));
        // The review screen's result is handed back to the detail screen, after which the works
        // list is expected to show the new comment.
        deliverResult(detail, review);

        waitForText(works, "Good use of light.");
        // The first entry of admin_mobiletask_works is the work that was reviewed; the later
        // pushed-work tests read the same entry.
        JsonObject work = server.data().getAsJsonArray("admin_mobiletask_works").get(0).getAsJsonObject();
        assertEquals(4, work.get("scored").getAsInt());
        assertEquals(1, work.get("is_standout").getAsInt());
    }

    @Test
    public void aPushedWorkWithoutReviewsCanBeReviewed() {
        // Opened as if from a push: the "isFromeJpush" flag plus the work as a JSON string with no
        // its_reviews, so the screen starts a new review.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuperRecordMobileTaskDetailPager.class);
        intent.putExtra("isFromeJpush", true);
        intent.putExtra("mobiletask_detail", "{\"id\":601,\"user_info\":{\"real_name\":\"Frank Chen\","
                + "\"account_name\":\"frank\"},\"conf_url\":\"http://media.midh.example/works/601.conf\",\"big_cover\":\"\"}");
        SuperRecordMobileTaskDetailPager review = open(SuperRecordMobileTaskDetailPager.class, intent);
        ((RatingBar) review.findViewById(R.id.plan_ratingbar)).setRating(3);
        type(review.getWindow().getDecorView(), R.id.plan_comment_edit, "Nice window.");
        tap(review, R.id.plan_complete_btn);
        clickPositive(dialogWith(review.getString(ralrano.core.R.string.plantask_comment_success)));
        JsonObject work = server.data().getAsJsonArray("admin_mobiletask_works").get(0).getAsJsonObject();
        assertEquals(3, work.get("scored").getAsInt());
        assertEquals("Nice window.", work.get("comment").getAsString());
    }

    @Test
    public void aPushedWorkWithAReviewChangesThatReview() {
        // The work is held before the screen opens and checked afterwards; review_id 7 matches the
        // id of the review in the pushed JSON.
        JsonObject work = server.data().getAsJsonArray("admin_mobiletask_works").get(0).getAsJsonObject();
        work.addProperty("review_id", 7);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuperRecordMobileTaskDetailPager.class);
        intent.putExtra("isFromeJpush", true);
        intent.putExtra("mobiletask_detail", "{\"id\":601,\"user_info\":{\"real_name\":\"Frank Chen\"},\"big_cover\":\"\","
                + "\"its_reviews\":[{\"id\":7,\"reviewer_id\":3,\"score\":2,\"comments\":\"Too dark.\",\"is_standout\":0}]}");
        SuperRecordMobileTaskDetailPager review = open(SuperRecordMobileTaskDetailPager.class, intent);
        ((RatingBar) review.findViewById(R.id.plan_ratingbar)).setRating(4);
        // Only the rating changes here, so the server is expected to keep the old comment and take
        // the new score of 4.
        tap(review, R.id.plan_complete_btn);
        clickPositive(dialogWith(review.getString(ralrano.core.R.string.plantask_comment_success)));
        assertEquals(4, work.get("scored").getAsInt());
        assertEquals("Too dark.", work.get("comment").getAsString());
    }

    @Test
    public void aSurveyShowsItsAnswersCountedAndEveryOpenAnswer() {
        SuperHistoryDetailPager detail = openTask("Store satisfaction survey");
        View statistics = step(detail, SuperHistorySurveyFragment.class);
        waitForText(statistics, "How do customers rate the waiting area?");
        String screen = screenText(statistics);
        // Good 2, Fair 1, Poor 1 of 4 answers.
        assertTrue(screen, screen.contains("A.\nGood\n50.0%"));
        assertTrue(screen, screen.contains("C.\nPoor\n25.0%"));
        assertTrue(screen, screen.contains("More seats near the window."));

        // Four open answers: three shown, all four behind "see all".
        tap(statistics.findViewById(R.id.record_option_more_layout));
        // The "see all" dialog is found by one of its answers, which is not among those shown
        // before it opens.
        Dialog all = dialogWith("Quieter music.");
        // The answer list is expected as the first child of the dialog's custom layout; tapping a
        // row opens that answer's detail.
        clickRow((ListView) ((ViewGroup) all.findViewById(R.id.mps_dialog_custom_layout)).getChildAt(0),
                "Quieter music.");
        MPSSurveyAnswerDetailPager answer = openStarted(detail, MPSSurveyAnswerDetailPager.class);
        String shown = screenText(answer.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Ivy Wu") && shown.contains("Quieter music."));
    }

    @Test
    public void aSurveyIsPublishedAgainFromItsStatistics() throws Exception {
        SuperHistoryDetailPager detail = openTask("Store satisfaction survey");
        View statistics = step(detail, SuperHistorySurveyFragment.class);
        waitForText(statistics, "How do customers rate the waiting area?");
        tap(statistics.findViewById(R.id.survey_push_again_btn));
        SuperCreateSurveyPushPager push = openStarted(detail, SuperCreateSurveyPushPager.class);
        type(push.getWindow().getDecorView(), R.id.survey_title_edit, "Satisfaction survey, round two");
        tap(push, R.id.survey_sendto_btn);
        pickMember(push, "Alice Wang");
        tap(push, R.id.survey_submit_btn);
        clickPositive(dialogWith(push.getString(ralrano.core.R.string.super_send_survey_success)));

        JsonObject again = publishedTask(server, "Satisfaction survey, round two");
        // Question index 1 is the survey's second question, which must be copied into the
        // re-published task.
        assertEquals("What should we improve first?", again.getAsJsonObject("content")
                .getAsJsonArray("questions").get(1).getAsJsonObject().get("text").getAsString());
        // The new receiver must see the re-published survey under its new title.
        assertTrue(learnerTaskTitles(server, "alice").contains("Satisfaction survey, round two"));
    }
}
