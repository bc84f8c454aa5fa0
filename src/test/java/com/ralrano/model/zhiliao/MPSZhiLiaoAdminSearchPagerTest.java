/*
 * Starts the admin search page directly, with the second user's token and ue_id 1002 stored in
 * Preferences, searches for a term and follows the hit into its detail page. The detail page is
 * built from the intent that tapping the search row returns, which is how the question passes
 * between the pages. A long press on an answer brings a delete confirmation; once it is confirmed,
 * the test waits for the answer count to drop and checks the server's stored discussions.
 */
package com.ralrano.model.zhiliao;

import static com.ralrano.model.news.NewsTestScreens.dialogText;
import static com.ralrano.model.news.NewsTestScreens.rowShowing;
import static com.ralrano.model.news.NewsTestScreens.tapRow;
import static com.ralrano.model.news.NewsTestScreens.waitForText;
import static com.ralrano.testing.AppTestSupport.backend;
import static com.ralrano.testing.AppTestSupport.screenText;
import static com.ralrano.testing.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.ralrano.utils.Preferences;

import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/**
 * A manager's question search: found questions open as admin, where a long press deletes an
 * answer. (No screen of this build starts this page; it is opened directly.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class MPSZhiLiaoAdminSearchPagerTest {

    @Test
    public void managerFindsAQuestionAndDeletesAnAnswer() {
        final BackendServer server = backend();
        // Token and ue_id go into Preferences before the activity is built, so the page starts as
        // that user.
        Preferences.putString("token", server.issueToken(server.data().getAsJsonArray("users").get(1).getAsJsonObject()));
        Preferences.putString("ue_id", "1002");
        MPSZhiLiaoAdminSearchPager search = Robolectric.buildActivity(MPSZhiLiaoAdminSearchPager.class).setup().get();
        ((EditText) search.findViewById(R.id.zhiliao_search_input)).setText("brake");
        waitForText(search, "How often should brake fluid be changed?");
        // For this user the ask button shows once results are listed.
        assertEquals(View.VISIBLE, search.findViewById(R.id.zhiliao_search_ask_btn).getVisibility());

        final MPSZhiLiaoDetailPager detail = Robolectric.buildActivity(MPSZhiLiaoDetailPager.class,
                tapRow(search, (ListView) search.findViewById(R.id.zhiliao_search_list), "How often should brake fluid")).setup().get();
        waitForText(detail, "Or every 40000 km.");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.airplane_attention_img).getVisibility());

        ListView answers = ((PullToRefreshListView) detail.findViewById(R.id.refresh_listview)).getRefreshableView();
        // rowShowing returns an adapter position, while getChildAt wants an index among the
        // visible rows, hence subtracting the first visible position.
        int position = rowShowing(answers, "Every two years.");
        // The long-click listener is called directly with the row's view, position and id.
        answers.getOnItemLongClickListener().onItemLongClick(answers,
                answers.getChildAt(position - answers.getFirstVisiblePosition()), position, answers.getItemIdAtPosition(position));
        assertTrue(dialogText().contains(detail.getString(R.string.zhiliao_delete_answer)));
        ShadowDialog.getLatestDialog().findViewById(ralrano.core.R.id.mps_dialog_positive_btn).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waiting first for the count line, then for the remaining answer, makes sure the
                // list has reloaded before checking that the deleted one is gone.
                return screenText(detail.getWindow().getDecorView()).contains("1 answer");
            }
        });
        waitForText(detail, "Or every 40000 km.");
        assertFalse(screenText(detail.getWindow().getDecorView()).contains("Every two years."));
        // Two discussions remain in the server data after the deletion.
        assertEquals(2, server.data().getAsJsonArray("zhiliao_discusses").size());
    }
}
