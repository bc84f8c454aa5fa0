/*
 * Tests a mobile task opened from the all-tasks tile. Before each test the backend is logged into
 * and the task list waits for "Showroom photo task". openTask then taps that row, follows the
 * screen it starts and waits for the works list. One test opens another learner's good work in the
 * preview, where the upload button is hidden. The other puts a picture in the phone's DCIM/Camera
 * folder and walks it through the edit, chooser and preview screens, handing each result back by
 * hand, then checks the backend's stored work and task progress.
 */
package com.ralrano.model.mobiletask;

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
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import gikoomlp.core.pulltorefresh.library.PullToRefreshExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** A mobile task from the task list: the good works, and handing in the learner's own work. */
@RunWith(RobolectricTestRunner.class)
public class MPSMobileTaskDetailPagerTest {

    private BackendServer server;
    /**
     * The task list screen, built again in setUp for each test; openTask always starts from it.
     */
    private Activity tasks;

    @Before
    public void setUp() {
        server = logIn();
        tasks = tile(home(), R.id.midh_all_task_btn);
        waitForText(tasks, "Showroom photo task");
    }

    private MPSMobileTaskDetailPager openTask() {
        tapRow(((PullToRefreshExpandableListView) tasks.findViewById(R.id.refreshExpandList)).getRefreshableView(),
                "Showroom photo task");
        // The row tap may start the detail screen only after the main looper runs, so this waits
        // until an activity start is recorded before following it.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(tasks).peekNextStartedActivity() != null;
            }
        });
        MPSMobileTaskDetailPager detail = follow(tasks);
        waitForText(detail, "Good works(1)");
        return detail;
    }

    @Test
    public void goodWorkOfAnotherLearnerOpensInThePreview() {
        final MPSMobileTaskDetailPager detail = openTask();
        assertTrue(text(detail).contains("Photograph the winter display from the entrance."));
        assertTrue(text(detail).contains("Great lighting"));

        // Tapping the listed work's author name is what opens that work in the preview.
        tap(detail.getWindow().getDecorView(), "Carol Sun");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(detail).peekNextStartedActivity() != null;
            }
        });
        MPSMobileTaskPreviewPager preview = follow(detail);
        // The preview receives the work through the "net_conf" extra, and the work's title appears
        // in that string.
        assertTrue(preview.getIntent().getStringExtra("net_conf").contains("Entrance view"));
        assertEquals(View.GONE, preview.findViewById(R.id.plan_upload_btn).getVisibility());
    }

    @Test
    public void picturesPickedFromThePhoneAreUploadedAndHandedIn() throws Exception {
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        // A blank 64 by 48 PNG written with desktop ImageIO gives the chooser a real image file to
        // list.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", new File(camera, "display.png"));

        MPSMobileTaskDetailPager detail = openTask();
        click(detail.findViewById(R.id.rl_bottom));
        // The intent is kept so that, at the end, the edit screen's result can be delivered to the
        // detail screen.
        Intent toEdit = shadowOf(detail).peekNextStartedActivity();
        MobileTaskEditPager edit = follow(detail);

        click(edit.findViewById(R.id.mobiletask_edit_pick));
        Intent toChoose = shadowOf(edit).peekNextStartedActivity();
        SDCardFileChoosePager choose = follow(edit);
        // The chooser is laid out first so that its rows exist before the image view is looked up
        // and clicked.
        relayout(choose);
        click(choose.findViewById(R.id.sdcard_child_image));
        click(choose.findViewById(R.id.sdcard_choose_done));
        // Robolectric does not pass a finished screen's result back by itself, so the chooser's
        // result code and intent go to the edit screen with the intent that started the chooser.
        shadowOf(edit).receiveResult(toChoose, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        assertTrue(text(edit).contains("Pictures: 1 / 9"));

        click(edit.findViewById(R.id.mobiletask_edit_next));
        Intent toPreview = shadowOf(edit).peekNextStartedActivity();
        // The preview is built through a controller instead of being followed, so the test can
        // pause and resume it later.
        ActivityController<MPSMobileTaskPreviewPager> previewScreen = Robolectric.buildActivity(
                MPSMobileTaskPreviewPager.class, toPreview).setup();
        final MPSMobileTaskPreviewPager preview = previewScreen.get();

        // Upload before the page has shown the work: the preview asks to wait.
        click(preview.findViewById(R.id.plan_upload_btn));
        positive(alert());
        assertEquals("Please wait until the preview has loaded", ShadowToast.getTextOfLatestToast());

        // The page is the container's first child; once its asset URL is confirmed, onPageFinished
        // is called by hand so the preview learns that the page has loaded.
        WebView page = (WebView) ((ViewGroup) preview.findViewById(R.id.webview_container)).getChildAt(0);
        assertEquals("file:///android_asset/mobiletask_preview/index.html", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        // The picture data reaches the page as a javascript: URL, so the last loaded URL shows
        // when the chosen picture has been passed in; String.valueOf keeps a null URL from
        // throwing.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return String.valueOf(shadowOf(page).getLastLoadedUrl()).startsWith("javascript:window.app_load_picture_data(");
            }
        });

        click(preview.findViewById(R.id.plan_upload_btn));
        // The screen turns off during the upload (the backend answers nothing meanwhile), and the
        // user comes back.
        synchronized (server) {
            // Confirming starts the upload, and the pause and resume both happen before any answer
            // can arrive.
            positive(alert());
            previewScreen.pause().resume();
        }
        Dialog done = alert();
        waitForText(done.getWindow().getDecorView(), "Uploaded successfully");
        positive(done);
        // Accepting the success dialog must close the preview.
        assertTrue(preview.isFinishing());

        JsonObject work = null;
        // Searches the first mobile task's works for the one by user "alice"; if several match,
        // the last one is kept.
        for (JsonElement e : server.data().getAsJsonArray("learning_mobiletasks").get(0).getAsJsonObject()
                .getAsJsonArray("works")) {
            if ("alice".equals(e.getAsJsonObject().get("user").getAsString())) {
                work = e.getAsJsonObject();
            }
        }
        // String.valueOf prints the found work, or "null" when none matched, as the failure
        // message.
        assertTrue(String.valueOf(work), work != null && work.get("conf_url").getAsString().contains("/util/media/"));
        // The upload must also set the first content item of the sixth task to a ratio of 100.
        assertEquals(100, server.data().getAsJsonArray("learning_tasks").get(5).getAsJsonObject()
                .getAsJsonArray("content").get(0).getAsJsonObject().get("ratio").getAsInt());

        // Results go back innermost first, preview to edit and then edit to detail, each paired
        // with the intent that started that screen.
        shadowOf(edit).receiveResult(toPreview, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        shadowOf(detail).receiveResult(toEdit, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // Once the detail screen has the edit result, the handed-in work's author must appear in
        // its works container.
        waitForText(detail.findViewById(R.id.ll_contain), "Alice Wang");
    }
}
