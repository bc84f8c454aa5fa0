/*
 * Exercises a single news item against a BackendServer. A token issued for the backend's first
 * user and a fixed ue_id are stored in Preferences before each test. Screens are built with
 * Robolectric from the intent the previous screen started, with openNews and newsList borrowed
 * from MPSNewsFragmentTest. Taps go through NewsTestScreens, which waits past the double-tap guard
 * first. Outcomes are checked both on screen and in the backend's recorded data and requests.
 */
package com.ralrano.model.news;

import static com.ralrano.model.news.MPSNewsFragmentTest.newsList;
import static com.ralrano.model.news.MPSNewsFragmentTest.openNews;
import static com.ralrano.model.news.NewsTestScreens.dialogText;
import static com.ralrano.model.news.NewsTestScreens.tap;
import static com.ralrano.model.news.NewsTestScreens.tapRow;
import static com.ralrano.model.news.NewsTestScreens.waitForText;
import static com.ralrano.testing.AppTestSupport.backend;
import static com.ralrano.testing.AppTestSupport.screenText;
import static com.ralrano.testing.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.google.gson.JsonObject;
import com.ralrano.oem.midh.MidhDetailPager;
import com.ralrano.utils.Preferences;
import com.ralrano.views.SharedDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** One news item: comments (with emoji), favourites and sharing, from the news list on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class MPSNewsDetailPagerTest {

    /**
     * Fresh backend per test; its data and request log back the server-side assertions.
     */
    private BackendServer server;

    @Before
    public void setUp() {
        server = backend();
        // The screens' requests then carry a token the backend issued for its first user.
        Preferences.putString("token", server.issueToken(server.data().getAsJsonArray("users").get(0).getAsJsonObject()));
        Preferences.putString("ue_id", "1001");
    }

    /**
     * Opens the news list, waits for the title, and builds the detail screen from the intent its
     * row tap started. It waits for the title a second time because the detail content loads
     * asynchronously.
     */
    private MPSNewsDetailPager openDetail(String title) {
        MidhDetailPager news = openNews().get();
        waitForText(news, title);
        Intent detail = tapRow(news, newsList(news), title);
        MPSNewsDetailPager page = Robolectric.buildActivity(MPSNewsDetailPager.class, detail).setup().get();
        waitForText(page, title);
        return page;
    }

    @Test
    public void commentWithAnEmojiIsPostedAndShownInTheComments() {
        final MPSNewsDetailPager page = openDetail("Spring service campaign starts");
        // The backend starts the item with two comments.
        assertEquals("2", ((android.widget.TextView) page.findViewById(R.id.news_comment_count)).getText().toString());

        // The bar opens the inline input; the face button opens the emoji grid.
        tap(page.findViewById(R.id.news_edit_bottom_layout));
        EditText input = (EditText) page.findViewById(R.id.et_sendmessage);
        input.setText("Count me in ");
        // The cursor is put at the end so the emoji is appended there. "Count me in " plus face 0
        // gives "Count me in [smile]".
        input.setSelection(input.length());
        page.findViewById(R.id.btn_face).performClick();
        GridView faces = (GridView) page.findViewById(R.id.face_grid);
        // The grid's adapter supplies the view for position 0, so the click carries a real face
        // cell.
        faces.performItemClick(faces.getAdapter().getView(0, null, faces), 0, 0);
        assertEquals("Count me in [smile]", input.getText().toString());
        tap(page.findViewById(R.id.btn_send));
        // The success notice appears in a dialog once the post completes, so the check polls
        // dialogText.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialogText().contains(page.getString(ralrano.core.R.string.act_notice_midh_comment_success));
            }
        });
        // The counter on the detail screen rises from 2 to 3 without reopening it.
        assertEquals("3", ((android.widget.TextView) page.findViewById(R.id.news_comment_count)).getText().toString());

        // The comments page lists it with the earlier ones.
        ShadowDialog.getLatestDialog().dismiss();
        tap(page.findViewById(R.id.news_comment_btn));
        // getNextStartedActivity removes the intent from the queue while returning it.
        Intent next = shadowOf(page).getNextStartedActivity();
        MPSNewsCommentPager comments = Robolectric.buildActivity(MPSNewsCommentPager.class, next).setup().get();
        waitForText(comments, "Count me in [smile]");
        String screen = screenText(comments.getWindow().getDecorView());
        assertTrue(screen, screen.contains("3 comments") && screen.contains("Our dealer is ready.")
                && screen.contains("Alice Wang"));
    }

    @Test
    public void emptyCommentIsNotSentAndABlockedWordIsRefused() {
        // Opens the comment page directly for news 501. The class name makes the intent target
        // that screen.
        Intent intent = new Intent().putExtra("news_id", 501);
        intent.setClassName("com.gikoomlp.phone.midh", MPSNewsCommentPager.class.getName());
        final MPSNewsCommentPager page = Robolectric.buildActivity(MPSNewsCommentPager.class, intent).setup().get();
        waitForText(page, "Our dealer is ready.");
        tap(page.findViewById(R.id.news_comment_quickreturn_view));
        EditText input = (EditText) page.findViewById(R.id.et_sendmessage);

        // A blank comment is not sent: the emoji input stays open, and the request count below has
        // no post for it.
        input.setText("   ");
        tap(page.findViewById(R.id.btn_send));
        assertEquals(View.VISIBLE, page.findViewById(R.id.news_edit_emoji_layout).getVisibility());

        // This text does reach the server, which refuses it, and the app shows its input error in
        // a dialog.
        input.setText("This is a badword");
        tap(page.findViewById(R.id.btn_send));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialogText().contains(page.getString(ralrano.core.R.string.send_question_input_error));
            }
        });
        // The backend still holds only its two original comments.
        assertEquals(2, server.data().getAsJsonArray("news_comments").size());
        int posts = 0;
        for (String r : server.requests()) {
            posts += r.startsWith("POST /api/v1/news/comment/") ? 1 : 0;
        }
        // Exactly one comment POST, the blocked text, proves the blank one never went out.
        assertEquals(1, posts);
    }

    @Test
    public void favouriteIsListedOnTheFavouritesPage() {
        final MPSNewsDetailPager page = openDetail("Spring service campaign starts");
        // Favouriting reports success in a dialog, checked through dialogText.
        tap(page.findViewById(R.id.news_favorite_btn));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialogText().contains(page.getString(ralrano.core.R.string.news_add_favorite_success));
            }
        });

        // The favourites page is reached from a freshly opened news list, through its favourites
        // button.
        MidhDetailPager news = openNews().get();
        waitForText(news, "Spring service campaign starts");
        tap(news.findViewById(R.id.news_title_favorite_btn));
        Intent next = shadowOf(news).getNextStartedActivity();
        MPSNewsFavoritePager favourites = Robolectric.buildActivity(MPSNewsFavoritePager.class, next).setup().get();
        waitForText(favourites, "Spring service campaign starts");
        String screen = screenText(favourites.getWindow().getDecorView());
        // The new favourite joins those already in the backend data, and a news item that was
        // never favourited stays off the page.
        assertTrue(screen, screen.contains("New hybrid model arrives") && screen.contains("Workshop safety rules updated")
                && !screen.contains("Tyre pressure check guide"));
    }

    @Test
    public void shareToWeChatIsReportedToTheServer() {
        MPSNewsDetailPager page = openDetail("New hybrid model arrives");
        // The share button opens a SharedDialog that shows the item's title.
        tap(page.findViewById(R.id.news_share_btn));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SharedDialog);
        assertTrue(screenText(dialog.getWindow().getDecorView()).contains("New hybrid model arrives"));
        dialog.findViewById(ralrano.core.R.id.shareToWeixin).performClick();
        // The report reaches the backend asynchronously, so the test waits for exactly one entry.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.data().getAsJsonArray("share_reports").size() == 1;
            }
        });
        JsonObject report = server.data().getAsJsonArray("share_reports").get(0).getAsJsonObject();
        assertEquals("502", report.get("object_id").getAsString());
        assertEquals("news", report.get("content_type").getAsString());
        // The platform is stored as the enum's string form.
        assertEquals(String.valueOf(SharedDialog.Platform.TENCENT_WEIXIN), report.get("platform").getAsString());
    }
}
