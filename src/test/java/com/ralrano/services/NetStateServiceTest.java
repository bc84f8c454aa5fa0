/*
 * Runs an offline-then-online scenario end to end. A user logs in and the home screen starts the
 * network watcher service. An exam is answered and handed in, and a live course is opened, while
 * the v1 host points away from the backend. The host is then restored and a connectivity broadcast
 * is sent. The test passes when the backend's own data shows both items at ratio 100 and the exam
 * content passed, so it checks what reached the server, not what the screens show.
 */
package com.ralrano.services;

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
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CompoundButton;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.google.gson.JsonObject;
import com.ralrano.model.exam.MPSExamAndSurveyPager;
import com.ralrano.oem.controller.AppConfig;

import gikoomlp.core.pulltorefresh.library.PullToRefreshExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** What could not be sent while the network was gone is sent when it comes back. */
@RunWith(RobolectricTestRunner.class)
public class NetStateServiceTest {

    private BackendServer server;

    /**
     * Reads the backend's learning_tasks by array position, not by id: the task's index, then the
     * item's index in its content array.
     */
    private JsonObject item(int task, int item) {
        return server.data().getAsJsonArray("learning_tasks").get(task).getAsJsonObject()
                .getAsJsonArray("content").get(item).getAsJsonObject();
    }

    /**
     * A relayout follows the group tap so the revealed children are laid out and can be found by
     * text.
     */
    private static void expand(Activity tasks, String task) {
        tapRow(((PullToRefreshExpandableListView) tasks.findViewById(R.id.refreshExpandList)).getRefreshableView(), task);
        relayout(tasks);
    }

    @Test
    public void answersAndProgressKeptOfflineAreSentWhenTheNetworkReturns() {
        server = logIn();
        // Kept so the working v1 host can be put back later.
        final String online = AppConfig.getHost();
        Activity home = home();

        // An exam handed in while the network is gone is kept.
        Activity exams = tile(home, R.id.midh_exam_btn);
        waitForText(exams, "Safety week");
        expand(exams, "Safety week");
        tap(exams.getWindow().getDecorView(), "Workshop safety exam");
        // The exam asks for confirmation before it opens; the positive button accepts.
        positive(alert());
        MPSExamAndSurveyPager exam = follow(exams);
        waitForText(exam, "Which warning lamp shows low tyre pressure?");
        // Three answers across the exam's questions. click paces them, so none is dropped as a
        // double tap.
        click((CompoundButton) find(exam.getWindow().getDecorView(), "A. The tyre symbol"));
        click((CompoundButton) find(exam.getWindow().getDecorView(), "A. Brakes"));
        click((CompoundButton) find(exam.getWindow().getDecorView(), "B. Lights"));
        // Only the v1 host is moved, just before hand-in. The questions were loaded online, and
        // only the hand-in fails to reach the backend.
        AppConfig.getConfig().setAppHost("http://127.0.0.1:9/api/v1/");
        click(exam.findViewById(R.id.exam_survey_submit));
        Dialog kept = alert();
        // The dialog's text is the assertion message, so a failure shows what appeared instead.
        assertTrue(text(kept), text(kept).contains("Your answers are kept"));

        // So is the progress of a live course opened while the network is gone.
        final Activity courses = tile(home, R.id.midh_course_btn);
        waitForText(courses, "Model X launch");
        expand(courses, "Model X launch");
        tap(courses.getWindow().getDecorView(), "Live Q&A: Model X");
        // Opening the course is enough; its progress is expected under key 8012 of the ratio_cache
        // preferences.
        follow(courses);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls the preferences file directly, since no screen here shows the cached
                // progress.
                return RuntimeEnvironment.getApplication().getSharedPreferences("ratio_cache", 0).contains("8012");
            }
        });

        AppConfig.getConfig().setAppHost(online);
        // Sent only after the host is restored, so whatever the broadcast sets off reaches the
        // backend.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waiting on both ratios covers the two kept uploads arriving in either order.
                return item(1, 0).get("ratio").getAsInt() == 100 && item(0, 1).get("ratio").getAsInt() == 100;
            }
        });
        // The answers chosen offline must have been graded as passing, not only counted as done.
        assertTrue(item(1, 0).getAsJsonObject("content").get("is_passed").getAsBoolean());
    }
}
