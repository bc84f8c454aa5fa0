/*
 * Exercises the manifest's JPush receiver by broadcasting ACTION_NOTIFICATION_OPENED with a JSON
 * extra and then idling the main looper. The extra's type chooses the route: task, planesubject
 * and mobiletaskworkreview lead to MPSMainPager showing the task, zhiliao or history content, and
 * user signs the user out. When the ActivityManager reports one of the app's activities in front,
 * the receiver starts GikooJPushAlert instead, and its confirm button sets a static MPSMainPager
 * flag. contentShown builds the main screen from the started intent so that a route can be checked
 * by fragment tag.
 */
package com.ralrano.receivers;

import static com.ralrano.testing.AppTestSupport.backend;
import static com.ralrano.testing.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import backend.BackendServer;

import cn.jpush.android.api.JPushInterface;

import com.ralrano.model.history.MPSHistoryPager;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.model.zhiliao.MPSZhiliaoFragment;
import com.ralrano.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.concurrent.Callable;

/** Opening a push notification, delivered as JPush's broadcast to the manifest's receiver. */
@RunWith(RobolectricTestRunner.class)
public class GikooJPushReceiverTest {

    private BackendServer server;
    private Application app;

    @Before
    public void setUp() {
        server = backend();
        app = RuntimeEnvironment.getApplication();
        Preferences.putString("token", server.issueToken(server.data().getAsJsonArray("users").get(0).getAsJsonObject()));
        // The flags are static: a route a test confirmed but never opened would leak into the next.
        MPSMainPager.jpushOpenTask = false;
        MPSMainPager.jpushOpenZhiliao = false;
        MPSMainPager.jpushOpenHistory = false;
    }

    private void open(String extra) {
        // EXTRA_EXTRA carries the push's custom JSON as a string, which the receiver parses to
        // choose a route.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED)
                .putExtra(JPushInterface.EXTRA_EXTRA, extra));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system's answer to "which activity is in front": one of this app's. */
    private void appInFront(Class<?> activity) {
        // With no tasks set, the receiver behaves as if the app were in the background; setting
        // one task whose top activity is the given class makes it count as in front.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, activity);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    private Fragment contentShown(Intent intent, String tag) {
        // The intent carries the route; setup runs the activity through create to resume so it
        // acts on the route, and the looper idle commits the resulting fragment switch.
        MPSMainPager main = Robolectric.buildActivity(MPSMainPager.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void taskPushInTheBackgroundCountsALoginAndOpensTheTaskList() {
        open("{\"type\":\"task\",\"id\":801}");
        // The midh build reports the opened push as a login, before any screen opens.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.requests().contains("GET /api/v1/active-users/login_record/");
            }
        });
        // The receiver starts the activity from the application context, so the intent is on the
        // application's shadow, and Android requires NEW_TASK there, as checked next.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MPSMainPager.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(contentShown(next, MPSTaskFragment.TAG).isVisible());
        // With no alert in between, the route travels in the intent, so the static flag stays
        // unset.
        assertFalse(MPSMainPager.jpushOpenTask);
    }

    @Test
    public void pushWithAnExtraThatIsNotJsonOpensNothing() {
        // An empty extra cannot be parsed as JSON, so no activity may start and no flag may be
        // set.
        open("");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(MPSMainPager.jpushOpenTask);
    }

    @Test
    public void planPushOpensZhiliaoAndReviewPushOpensTheHistory() {
        // Each getNextStartedActivity consumes the intent it returns, so the second open is
        // checked against only its own intent.
        open("{\"type\":\"planesubject\",\"id\":5}");
        assertTrue(contentShown(shadowOf(app).getNextStartedActivity(), MPSZhiliaoFragment.TAG).isVisible());

        open("{\"type\":\"mobiletaskworkreview\",\"id\":6}");
        MPSMainPager main = Robolectric.buildActivity(MPSMainPager.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The history is a separate activity that the main screen starts, not a content fragment,
        // so it is read from the main screen's shadow.
        assertEquals(MPSHistoryPager.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushWhileTheAppIsInFrontAsksFirstAndConfirmingOpensTheTaskList() {
        appInFront(MPSMainPager.class);
        open("{\"type\":\"task\",\"id\":801}");
        // running_name is the simple class name of the activity reported in front.
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(GikooJPushAlert.class.getName(), ask.getComponent().getClassName());
        assertEquals("MPSMainPager", ask.getStringExtra("running_name"));

        GikooJPushAlert alert = Robolectric.buildActivity(GikooJPushAlert.class, ask).setup().get();
        // The alert asks its question in a dialog whose message is the core string for the push
        // type.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(alert.getString(ralrano.core.R.string.jpush_type_task),
                ((TextView) dialog.findViewById(ralrano.core.R.id.mps_dialog_message)).getText().toString());
        dialog.findViewById(ralrano.core.R.id.mps_dialog_positive_btn).performClick();
        Intent main = shadowOf(alert).getNextStartedActivity();
        assertEquals(MPSMainPager.class.getName(), main.getComponent().getClassName());
        // CLEAR_TOP returns to the existing main screen, and the route is carried by the static
        // jpushOpenTask flag, which is asserted true here.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(MPSMainPager.jpushOpenTask);
        assertTrue(alert.isFinishing());
    }

    @Test
    public void signOutPushInFrontDeclinedLeavesTheUserSignedOut() {
        appInFront(MPSMainPager.class);
        // A user push needs no id.
        open("{\"type\":\"user\"}");
        GikooJPushAlert alert = Robolectric.buildActivity(GikooJPushAlert.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowDialog.getLatestDialog().findViewById(ralrano.core.R.id.mps_dialog_negative_btn).performClick();
        // The token is gone and nothing is started even though the dialog was declined; either
        // button finishes the alert.
        assertEquals("", Preferences.getString("token", ""));
        assertNull(shadowOf(alert).getNextStartedActivity());
        assertTrue(alert.isFinishing());
    }

    @Test
    public void aNotificationThatIsOnlyShownChangesNothing() {
        // ACTION_NOTIFICATION_RECEIVED is sent when a push is only displayed; the receiver must
        // act only on opened pushes.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED)
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"type\":\"task\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(MPSMainPager.jpushOpenTask);
    }
}
