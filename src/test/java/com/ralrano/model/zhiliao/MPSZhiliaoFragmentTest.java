/*
 * Covers the question-and-answer pages of the midh build: the lists on MidhDetailPager, the search
 * page, and MPSSendQuestionPager, which serves both to ask and to answer. setUp gives each test a
 * fresh BackendServer and stores the first user's token and ue_id 1001 in Preferences, so every
 * page is built already logged in. Robolectric does not start activities on its own: a test takes
 * the intent a page started and builds the next activity from it with open(). For result flows it
 * hands the sender's result intent back with receiveResult so the caller reloads.
 */
package com.ralrano.model.zhiliao;

import static com.ralrano.model.news.NewsTestScreens.rowShowing;
import static com.ralrano.model.news.NewsTestScreens.tap;
import static com.ralrano.model.news.NewsTestScreens.tapRow;
import static com.ralrano.model.news.NewsTestScreens.waitForText;
import static com.ralrano.testing.AppTestSupport.backend;
import static com.ralrano.testing.AppTestSupport.screenText;
import static com.ralrano.testing.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.midh.MidhDetailPager;
import com.ralrano.oem.midh.MidhMainFragment;
import com.ralrano.utils.Preferences;

import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Zhiliao (questions and answers) of midh: the lists, search, asking and answering. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class MPSZhiliaoFragmentTest {

    private BackendServer server;

    @Before
    public void setUp() {
        server = backend();
        Preferences.putString("token", server.issueToken(server.data().getAsJsonArray("users").get(0).getAsJsonObject()));
        Preferences.putString("ue_id", "1001");
    }

    /** The Zhiliao page as the home screen's "ask an engineer" tile opens it. */
    private static MidhDetailPager openZhiliao() {
        // Builds the same intent the tile would send, with the mine open type, so a test can skip
        // the main pager.
        Intent intent = new Intent().putExtra(MidhMainFragment.OPEN_TYPE_KEY, MidhMainFragment.TYPE_ZHILIAO_MINE);
        intent.setClassName("com.gikoomlp.phone.midh", MidhDetailPager.class.getName());
        return Robolectric.buildActivity(MidhDetailPager.class, intent).setup().get();
    }

    private static ListView list(Activity page, int id) {
        return ((PullToRefreshListView) page.findViewById(id)).getRefreshableView();
    }

    /**
     * Runs the activity through create, start and resume with the given intent and returns it.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void tileOpensTheFollowedQuestionsAndTheSquareShowsAll() {
        MPSMainPager main = Robolectric.buildActivity(MPSMainPager.class).setup().get();
        waitForText(main, "Spring service campaign starts");
        main.findViewById(R.id.midh_zhiliao_mine_btn).performClick();
        // The activity is built from the intent the tile really started.
        MidhDetailPager page = open(MidhDetailPager.class, shadowOf(main).getNextStartedActivity());

        // Mine: the questions alice follows; her own has an unread answer.
        waitForText(page, "Where do I find the service schedule?");
        ListView mine = list(page, R.id.mine_refresh_listview);
        String screen = screenText(mine);
        // The mine list holds followed questions only, so a question seen only in the square is
        // absent.
        assertTrue(screen, screen.contains("How often should brake fluid be changed?") && !screen.contains("Which oil grade"));
        int own = rowShowing(mine, "Where do I find the service schedule?");
        // The user's own question has an unread answer, so its row shows the new-reply indicator.
        assertEquals(View.VISIBLE, mine.getChildAt(own - mine.getFirstVisiblePosition())
                .findViewById(R.id.new_reply_indicator).getVisibility());

        // The square: every question, newest first.
        page.findViewById(R.id.find_switch_btn).performClick();
        waitForText(page, "Which oil grade for the hybrid?");
        assertTrue(screenText(list(page, R.id.find_refresh_listview)).contains("Bob Li"));
    }

    @Test
    public void questionAskedFromTheSearchIsFoundAgain() {
        MidhDetailPager page = openZhiliao();
        waitForText(page, "How often should brake fluid be changed?");
        // The title bar's right button starts the search page.
        tap(page.findViewById(R.id.titlebar_right_btn));
        MPSZhiLiaoSearchPager search = open(MPSZhiLiaoSearchPager.class, shadowOf(page).getNextStartedActivity());
        ((EditText) search.findViewById(R.id.zhiliao_search_input)).setText("oil");
        waitForText(search, "Which oil grade for the hybrid?");

        // Asking from the search page starts the send page for a result, with the search term
        // filled in as its subject.
        search.findViewById(R.id.zhiliao_search_ask_layout).performClick();
        Intent ask = shadowOf(search).getNextStartedActivityForResult().intent;
        MPSSendQuestionPager send = open(MPSSendQuestionPager.class, ask);
        EditText subject = (EditText) send.findViewById(R.id.send_question_subject);
        assertEquals("oil", subject.getText().toString());
        subject.setText("Which oil filter fits the hybrid?");
        ((EditText) send.findViewById(R.id.send_question_content)).setText("I need the part number.");
        tap(send.findViewById(R.id.send_question_send));
        // Sending finishes the page with RESULT_OK; only after that can the result go back so the
        // search reloads and finds the new question.
        waitUntil(isFinishing(send));
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());

        shadowOf(search).receiveResult(ask, Activity.RESULT_OK, shadowOf(send).getResultIntent());
        waitForText(search, "Which oil filter fits the hybrid?");
        assertTrue(screenText(search.findViewById(R.id.zhiliao_search_list)).contains("Alice Wang"));
    }

    @Test
    public void questionWithoutTitleIsNotSent() {
        // A bare intent with no extras opens the send page for a new question.
        Intent intent = new Intent();
        intent.setClassName("com.gikoomlp.phone.midh", MPSSendQuestionPager.class.getName());
        MPSSendQuestionPager send = open(MPSSendQuestionPager.class, intent);
        ((EditText) send.findViewById(R.id.send_question_content)).setText("Only a description");
        tap(send.findViewById(R.id.send_question_send));
        // With no title, the send is refused with a toast and the page stays open.
        assertEquals(send.getString(R.string.model_send_question_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(send.isFinishing());
        // The server still holds three questions, so nothing was posted.
        assertEquals(3, server.data().getAsJsonArray("zhiliao_planes").size());
    }

    @Test
    public void answerIsPostedShownUnderTheQuestionAndOpensInFull() {
        MidhDetailPager page = openZhiliao();
        waitForText(page, "How often should brake fluid be changed?");
        page.findViewById(R.id.find_switch_btn).performClick();
        waitForText(page, "Which oil grade for the hybrid?");
        MPSZhiLiaoDetailPager detail = open(MPSZhiLiaoDetailPager.class,
                tapRow(page, list(page, R.id.find_refresh_listview), "Which oil grade for the hybrid?"));
        // A question with no answers shows the no-answer text and a count of 0.
        waitForText(detail, detail.getString(R.string.news_zhiliao_no_answer));
        assertTrue(screenText(detail.getWindow().getDecorView()).contains("0 answer"));

        // The bottom bar opens the same send page, this time to answer the question.
        tap(detail.findViewById(R.id.bottomLayout));
        Intent reply = shadowOf(detail).getNextStartedActivityForResult().intent;
        MPSSendQuestionPager send = open(MPSSendQuestionPager.class, reply);
        ((EditText) send.findViewById(R.id.send_question_content)).setText("Use 0W-20.");
        tap(send.findViewById(R.id.send_question_send));
        waitUntil(isFinishing(send));
        // Passing the answer's result back makes the detail page reload, showing the answer and a
        // count of 1.
        shadowOf(detail).receiveResult(reply, Activity.RESULT_OK, shadowOf(send).getResultIntent());
        waitForText(detail, "Use 0W-20.");
        assertTrue(screenText(detail.getWindow().getDecorView()).contains("1 answer"));

        ListView answers = ((PullToRefreshListView) detail.findViewById(R.id.refresh_listview)).getRefreshableView();
        // Tapping the answer row returns the intent that opens the full answer page.
        MPSAnswerDetailPager full = open(MPSAnswerDetailPager.class, tapRow(detail, answers, "Use 0W-20."));
        waitForText(full, "Use 0W-20.");
        assertTrue(screenText(full.getWindow().getDecorView()).contains("Alice Wang"));
    }

    /**
     * Wraps isFinishing as a Callable so waitUntil can poll it until the send page closes.
     */
    private static Callable<Boolean> isFinishing(final Activity page) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.isFinishing();
            }
        };
    }
}
