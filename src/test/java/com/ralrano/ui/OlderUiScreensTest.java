package com.ralrano.ui;

import static com.ralrano.model.login.AccountTesting.settle;
import static com.ralrano.testing.AppTestSupport.backend;
import static com.ralrano.testing.AppTestSupport.screenText;
import static com.ralrano.testing.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.model.media.PDFManlist;
import com.ralrano.model.media.PDFParams;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.ui.PYCF_MainPager;
import com.ralrano.utils.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import ralrano.core.component.LoginItemEditor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/** The older pages of com.ralrano.ui, each opened from an Intent against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OlderUiScreensTest {

    private BackendServer server;

    @Before
    public void setUp() {
        server = backend();
        // MPSLoginPager.listeners is static, so listeners left by an earlier test's login page are
        // cleared before each test.
        MPSLoginPager.listeners.removeAllListeners();
    }

    @After
    public void restorePackage() {
        // The package is set through a static config, so a test that switches to the PYCF package
        // would otherwise leak it into the next test.
        AppConfig.getConfig().setAppPackageName(AppConfig.MIDH_PACKAGE);
    }

    /** Stores a user as the login page does: the token and the fields the pages read. */
    private JsonObject logIn(String username) {
        for (JsonElement e : server.data().getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            if (username.equals(user.get("username").getAsString())) {
                // Unlike MainTestSupport.logIn, this writes only the token and four profile fields
                // and bypasses LoginTools.
                Preferences.putString("token", server.issueToken(user));
                for (String field : new String[] {"username", "real_name", "account_name", "ue_id"}) {
                    // Each of these fields must exist on the stored user; a missing one makes
                    // get() return null and getAsString throw.
                    Preferences.putString(field, user.get(field).getAsString());
                }
                return user;
            }
        }
        throw new IllegalArgumentException(username);
    }

    /**
     * Matches by substring over the text of the whole decor view, so the text may appear anywhere
     * on the page.
     */
    private static void waitForText(final Activity page, final String text) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screenText(page.getWindow().getDecorView()).contains(text);
            }
        });
    }

    /**
     * Returns right after the click, before the login request is answered, so callers must poll
     * for the page finishing or for a message.
     */
    private static MPSLoginPager logInOn(String username, String password) {
        MPSLoginPager page = Robolectric.buildActivity(MPSLoginPager.class).setup().get();
        ((LoginItemEditor) page.findViewById(R.id.login_username_editor)).setContent(username);
        ((LoginItemEditor) page.findViewById(R.id.login_password_editor)).setContent(password);
        page.findViewById(R.id.login_btn).performClick();
        return page;
    }

    @Test
    public void loginPageLogsInAndOpensTheMainScreen() {
        final MPSLoginPager page = logInOn("alice", "alice-pass-1");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The page finishing is the sign that the login round trip succeeded and the next
                // screen was started.
                return page.isFinishing();
            }
        });
        // shadowOf records the Intent the page started; its component tells which main screen was
        // chosen.
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(MPSMainPager.class.getName(), next.getComponent().getClassName());
        assertTrue(Preferences.getString("token", "").length() > 0);
        // The company name comes from Preferences, so a successful login must store more reply
        // fields than the token.
        assertEquals("Midh Motors", Preferences.getString("company_name", ""));
    }

    @Test
    public void loginPageOfThePycfBuildOpensItsOwnMainScreen() {
        // Set before the page is built so that it routes to PYCF_MainPager; restorePackage resets
        // it.
        AppConfig.getConfig().setAppPackageName(AppConfig.PYCF_PACKAGE);
        final MPSLoginPager page = logInOn("bob", "bob-pass-2");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.isFinishing();
            }
        });
        assertEquals(PYCF_MainPager.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginPageShowsTheFailureOnAWrongPassword() {
        MPSLoginPager page = logInOn("alice", "wrong");
        waitForText(page, page.getString(ralrano.core.R.string.login_failed));
        assertFalse(page.isFinishing());
        // The empty default proves a failed login stored no token.
        assertEquals("", Preferences.getString("token", ""));
    }

    @Test
    public void huaweiLoginPageAsksForThePasswordThenLogsIn() {
        // The page prefills its username editor from this stored value.
        Preferences.putString("username", "alice");
        final MPSHuaWeiLoginPager page = Robolectric.buildActivity(MPSHuaWeiLoginPager.class).setup().get();
        assertEquals("alice", ((LoginItemEditor) page.findViewById(R.id.login_username_editor)).getContent());
        page.findViewById(R.id.login_btn).performClick();
        // An empty password only shows the empty-field message, and the request log stays empty:
        // nothing reaches the backend.
        waitForText(page, page.getString(ralrano.core.R.string.login_editor_null));
        assertTrue(server.requests().isEmpty());
        settle();

        LoginItemEditor password = (LoginItemEditor) page.findViewById(R.id.login_password_editor);
        // The same page and editor take three tries in turn: empty, wrong, right.
        password.setContent("wrong");
        page.findViewById(R.id.login_btn).performClick();
        waitForText(page, page.getString(ralrano.core.R.string.login_failed));
        assertFalse(page.isFinishing());

        password.setContent("alice-pass-1");
        page.findViewById(R.id.login_btn).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.isFinishing();
            }
        });
        assertEquals(MPSMainPager.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Preferences.getString("token", "").length() > 0);
    }

    @Test
    public void newsDetailShowsTheArticleAndPraisesIt() {
        logIn("alice");
        // The extras give the id, the comment count and the comment switch; the comment button
        // must show the count extra, 2.
        Intent intent = new Intent().putExtra("news_id", 501).putExtra("news_comment_count", 2)
                .putExtra("news_comment_able", true).putExtra("news_title", "Spring service campaign starts");
        NewsDetailPager page = Robolectric.buildActivity(NewsDetailPager.class, intent).setup().get();
        // The WebView is the container's first child; its shadow's last loadDataWithBaseURL stays
        // null until the article has been loaded.
        final ShadowWebView web = shadowOf((WebView) ((ViewGroup) page.findViewById(R.id.news_webview_container)).getChildAt(0));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return web.getLastLoadDataWithBaseURL() != null;
            }
        });
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("spring service campaign starts on Monday"));
        assertEquals("2", ((TextView) page.findViewById(R.id.news_comment_btn)).getText().toString());

        page.findViewById(R.id.news_praise_btn).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return praiseOf("alice", 501);
            }
        });
    }

    /**
     * Returns the praise flag of the first entry for this news and user; false when none matches,
     * so no entry and an unpraised one look alike.
     */
    private boolean praiseOf(String user, int news) {
        for (JsonElement e : server.data().getAsJsonArray("news_praises")) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("news").getAsInt() == news && user.equals(p.get("user").getAsString())) {
                return p.get("praise").getAsBoolean();
            }
        }
        return false;
    }

    @Test
    public void newsCommentsListThemAndPostANewOne() {
        logIn("alice");
        Intent intent = new Intent().putExtra("news_id", 501);
        final NewsCommentPager page = Robolectric.buildActivity(NewsCommentPager.class, intent).setup().get();
        waitForText(page, "Our dealer is ready.");
        assertTrue(screenText(page.getWindow().getDecorView()).contains("Looking forward to it."));
        assertEquals(page.getString(ralrano.core.R.string.act_notice_midh_feedbacks, 2),
                ((TextView) page.findViewById(R.id.news_comment_title)).getText().toString());

        // The write button opens the input bar; sending must hide rl_bottom again and add the new
        // text to the list.
        page.findViewById(R.id.news_write_comment).performClick();
        ((EditText) page.findViewById(R.id.et_sendmessage)).setText("We start on Monday too.");
        page.findViewById(R.id.btn_send).performClick();
        waitForText(page, page.getString(ralrano.core.R.string.act_notice_midh_feedbacks, 3));
        assertEquals(View.GONE, page.findViewById(R.id.rl_bottom).getVisibility());
        assertTrue(screenText(page.getWindow().getDecorView()).contains("We start on Monday too."));
    }

    /** The progress the learning stand-in keeps for one item of the user's tasks. */
    private int ratioOf(String itemId) {
        // Scans every task's content array; -1 for an unknown id can never equal 100, so a wait on
        // it keeps polling.
        for (JsonElement t : server.data().getAsJsonArray("learning_tasks")) {
            for (JsonElement i : t.getAsJsonObject().getAsJsonArray("content")) {
                if (itemId.equals(i.getAsJsonObject().get("id").getAsString())) {
                    return i.getAsJsonObject().get("ratio").getAsInt();
                }
            }
        }
        return -1;
    }

    /** A PDF file of the given number of pages, as far as the viewer reads one. */
    private static File pdfFile(String name, int pages) throws Exception {
        // Object 2 is the Pages node with /Count pages, and objects 3 upward are the Page objects,
        // so 3 pages become objects 3, 4 and 5. No cross-reference table is written.
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        for (int i = 0; i < pages; i++) {
            pdf.append(i + 3).append(" 0 obj << /Type /Page /Parent 2 0 R >> endobj\n");
        }
        pdf.append("2 0 obj << /Type /Pages /Count ").append(pages).append(" >> endobj\n%%EOF\n");
        // Written to the app cache dir in US-ASCII; an existing file of that name is overwritten.
        File file = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(pdf.toString().getBytes(StandardCharsets.US_ASCII));
        out.close();
        return file;
    }

    @Test
    public void pdfPagerShowsTheDocumentWithTheReadersNameAndReportsTheRatio() throws Exception {
        logIn("alice");
        File file = pdfFile("guide-1.pdf", 3);
        PDFManlist manlist = new Gson().fromJson("{\"pre\": \"" + server.host("v1") + "pdf\","
                + " \"detail\": [\"guide-1.pdf\"], \"pdf_count\": 1, \"total_pages\": 3}", PDFManlist.class);
        // The service handbook, a notice of alice's tasks.
        PDFParams params = new PDFParams(server.host("v1") + "pdf/guide", manlist, "8043", true, false);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).putExtra("pdf_params.pref", params);
        ActivityController<MPSPDFPager> controller = Robolectric.buildActivity(MPSPDFPager.class, intent).setup();
        final MPSPDFPager page = controller.get();
        // 1/3 is the page indicator for the first of three pages; the reader's name must also be
        // on screen.
        waitForText(page, "1/3");
        assertTrue(screenText(page.getWindow().getDecorView()).contains("Alice Wang"));

        // Cache page 2 is shown as 3/3, so the index counts from zero.
        page.getController().setCachePage(2);
        waitForText(page, "3/3");
        // The wait for a ratio of 100 starts only after pause, once all three pages have been
        // shown.
        controller.pause();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ratioOf("8043") == 100;
            }
        });
    }
}
