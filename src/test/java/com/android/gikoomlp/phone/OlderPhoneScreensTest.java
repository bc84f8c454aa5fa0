package com.android.gikoomlp.phone;

import static com.ralrano.testing.AppTestSupport.backend;
import static com.ralrano.testing.AppTestSupport.screenText;
import static com.ralrano.testing.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralrano.model.exam.MPSExamAndSurveyPager;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.Preferences;

import gikoomlp.core.pdf.PDFGkp;
import gikoomlp.core.pdf.PDFTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import ralrano.core.share.ShareModel;

import java.io.File;
import java.util.concurrent.Callable;

/** The older pages of com.android.gikoomlp.phone, each opened from an Intent. */
@RunWith(RobolectricTestRunner.class)
public class OlderPhoneScreensTest {

    private BackendServer server;

    @Before
    public void setUp() {
        server = backend();
        JsonObject alice = server.data().getAsJsonArray("users").get(0).getAsJsonObject();
        Preferences.putString("token", server.issueToken(alice));
        // These fields are stored as the login page leaves them; the tests later find the user's
        // name on the PDF watermark and on the result page.
        for (String field : new String[] {"username", "real_name", "account_name", "ue_id"}) {
            Preferences.putString(field, alice.get(field).getAsString());
        }
    }

    @After
    public void restorePackage() {
        // The package is reset after each test so that a Huawei switch does not change how later
        // tests' pages are built.
        AppConfig.getConfig().setAppPackageName(AppConfig.MIDH_PACKAGE);
    }

    private static void waitForText(final Activity page, final String text) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screenText(page.getWindow().getDecorView()).contains(text);
            }
        });
    }

    /** The progress the learning stand-in keeps for one item of the user's tasks. */
    private int ratioOf(String itemId) {
        // Walks every task's content items. It returns -1 when the item is absent, so waitUntil
        // keeps waiting rather than matching 100.
        for (JsonElement t : server.data().getAsJsonArray("learning_tasks")) {
            for (JsonElement i : t.getAsJsonObject().getAsJsonArray("content")) {
                if (itemId.equals(i.getAsJsonObject().get("id").getAsString())) {
                    return i.getAsJsonObject().get("ratio").getAsInt();
                }
            }
        }
        return -1;
    }

    @Test
    public void pdfPagesShowWithTheReadersNameAndTheRatioIsReported() {
        PDFGkp gkp = new Gson().fromJson("{\"gkp\": {\"pre\": \"" + server.host("v1") + "pdf/pages/guide\","
                + " \"detail\": [{\"fn\": \"p1.png\"}, {\"fn\": \"p2.png\"}, {\"fn\": \"p3.png\"}]}}", PDFGkp.class);
        // The ratio flag asks the reader to report progress for PDF id 8043, starting from 0.
        Intent intent = new Intent().putExtra(GikooPDFActivity.PDF_ID, "8043").putExtra(GikooPDFActivity.PDF_ENTITY, gkp)
                .putExtra(GikooPDFActivity.PDF_UPDATE_RATIO_FLAG, true).putExtra(GikooPDFActivity.PDF_CURRENT_RATIO, 0);
        ActivityController<GikooPDFActivity> controller = Robolectric.buildActivity(GikooPDFActivity.class, intent).setup();
        GikooPDFActivity page = controller.get();
        // The counter is one-based, so the first of three pages reads "1 of 3".
        assertEquals("1 of 3", ((TextView) page.findViewById(R.id.pdf_page_number)).getText().toString());
        assertEquals("Alice Wang", ((TextView) page.findViewById(R.id.waterText)).getText().toString());
        // The first page's image comes from the document's address and is kept on the card.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The image file is named by the entry's fn under the reader's save directory.
                return new File(PDFTools.SAVE_DIR + "p1.png").exists();
            }
        });

        ((ViewPager) page.findViewById(R.id.view_pager)).setCurrentItem(2);
        assertEquals("3 of 3", ((TextView) page.findViewById(R.id.pdf_page_number)).getText().toString());
        controller.pause();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ratioOf("8043") == 100;
            }
        });
    }

    private static Intent examResult() {
        // A shared result Intent for exam 31, score 85, passed. Tests change single extras on it
        // as needed.
        return new Intent().putExtra("usertask_id", "601").putExtra("exam_id", "31")
                .putExtra("exam_time", "2024-03-05 10:00").putExtra("exam_score", "85")
                .putExtra("exam_result", "{\"answers\": []}").putExtra("left_spend_time", "120")
                .putExtra("exam_if_passed", true);
    }

    @Test
    public void testResultShowsTheScoreAndOpensTheAnswers() {
        TestResultActivity page = Robolectric.buildActivity(TestResultActivity.class, examResult()).setup().get();
        assertEquals("85", ((TextView) page.findViewById(R.id.test_result_point)).getText().toString());
        assertEquals("Alice Wang", ((TextView) page.findViewById(R.id.test_result_name)).getText().toString());
        // The pass line formats the score with a percent sign, giving the string argument "85%".
        assertEquals(page.getString(ralrano.core.R.string.test_result_pass, "85%"),
                ((TextView) page.findViewById(R.id.test_result_worn)).getText().toString());

        // Tapping the bottom bar opens the answer review. The exam id is passed on as data_id,
        // with filter type 2.
        page.findViewById(R.id.bottom_bar).performClick();
        Intent answers = shadowOf(page).getNextStartedActivity();
        assertEquals(MPSExamAndSurveyPager.class.getName(), answers.getComponent().getClassName());
        assertEquals("31", answers.getStringExtra("data_id"));
        assertEquals(2, answers.getIntExtra("exam_filter_type", 0));
    }

    @Test
    public void testResultOfTheHuaweiBuildDrawsTheRadarOfTheResult() {
        // The package is set before the page is built, so the page reads it at creation and shows
        // the radar block.
        AppConfig.getConfig().setAppPackageName(AppConfig.HUA_WEI_PACKAGE);
        TestResultActivity page = Robolectric.buildActivity(TestResultActivity.class, examResult()).setup().get();
        assertEquals(View.VISIBLE, page.findViewById(R.id.result_spider_ll).getVisibility());
        final ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.spider_webview));
        assertTrue(web.getLastLoadedUrl().startsWith("file:///android_asset/armchart/"));
        WebView view = (WebView) page.findViewById(R.id.spider_webview);
        // The shadow WebView loads nothing, so the page-finished callback is called by hand. The
        // page is then expected to fetch the radar data and load a javascript: URL that passes it
        // to the chart.
        web.getWebViewClient().onPageFinished(view, web.getLastLoadedUrl());
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return web.getLastLoadedUrl().startsWith("javascript:window.UserStudyCanvas(");
            }
        });
        // Alice's 90 in product knowledge beside the average 80 of everyone's results.
        String js = web.getLastLoadedUrl();
        // The whole JSON fragment is matched as one substring, so field order and spacing in the
        // page's output matter.
        assertTrue(js, js.contains("\"name\":\"Product knowledge\",\"score\":90,\"average\":80"));
    }

    @Test
    public void testResultWithoutRadarDataKeepsTheChartPage() {
        AppConfig.getConfig().setAppPackageName(AppConfig.HUA_WEI_PACKAGE);
        TestResultActivity page = Robolectric.buildActivity(TestResultActivity.class,
                examResult().putExtra("exam_id", "32")).setup().get();
        WebView view = (WebView) page.findViewById(R.id.spider_webview);
        ShadowWebView web = shadowOf(view);
        String chart = web.getLastLoadedUrl();
        web.getWebViewClient().onPageFinished(view, chart);
        // The server has no radar of exam 32; its wait dialog closes in the step that runs the callback.
        final Dialog wait = ShadowDialog.getLatestDialog();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !wait.isShowing();
            }
        });
        // No javascript: URL was loaded, so the last URL is still the chart page.
        assertEquals(chart, web.getLastLoadedUrl());
    }

    @Test
    public void sharePanelShowsTheNoticeAndReportsTheShare() {
        ShareModel model = new ShareModel();
        model.setTitle("Spring service campaign");
        // The HTML description must show as plain text, without its tags.
        model.setDescription("<p>All dealers join the <b>spring</b> campaign.</p>");
        model.setUrl("http://media.example/v/88.mp4");
        Intent intent = new Intent().putExtra(SharedPanel.Config.SHARE_ENTITY, model)
                .putExtra(SharedPanel.Config.SHARE_NOTICE_ID, "88").putExtra(SharedPanel.Config.SHARE_VIDEO_CURPOS, 30L);
        SharedPanel page = Robolectric.buildActivity(SharedPanel.class, intent).setup().get();
        waitForText(page, "Spring service campaign");
        assertTrue(screenText(page.getWindow().getDecorView()).contains("All dealers join the spring campaign."));

        page.findViewById(R.id.shareToWeixin).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.data().getAsJsonArray("share_reports").size() == 1;
            }
        });
        JsonObject report = server.data().getAsJsonArray("share_reports").get(0).getAsJsonObject();
        assertEquals("88", report.get("object_id").getAsString());
        assertEquals("6", report.get("platform").getAsString());

        // Going back starts the video player again and carries the position 30 from the Intent.
        page.findViewById(R.id.backBtn).performClick();
        Intent back = shadowOf(page).getNextStartedActivity();
        assertEquals(ActivityVideoPlayer.class.getName(), back.getComponent().getClassName());
        assertEquals(30L, back.getLongExtra(SharedPanel.Config.SHARE_VIDEO_CURPOS, 0));
    }
}
