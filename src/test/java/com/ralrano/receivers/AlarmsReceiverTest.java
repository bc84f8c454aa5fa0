/*
 * Tests the receiver behind the daily study reminder. A boot broadcast makes the app read the
 * stored time from Preferences and schedule an alarm. Firing that alarm must schedule the next one
 * and post a notification naming the user's open tasks. setUp signs in the first fixture user so
 * the task lookup can reach the backend, and boot idles the main looper so the receiver has run
 * before any assertion. The expected notification text is recomputed from the fixture data rather
 * than written out.
 */
package com.ralrano.receivers;

import static com.ralrano.testing.AppTestSupport.backend;
import static com.ralrano.testing.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import backend.BackendServer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralrano.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.concurrent.Callable;

/** The daily study reminder: set again on boot and each time it rings, with the open tasks. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsReceiverTest {

    private BackendServer server;
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        server = backend();
        app = RuntimeEnvironment.getApplication();
        // The shadow records alarms set through the real AlarmManager, so tests can peek at them
        // and fire them without waiting.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Preferences.putString("token", server.issueToken(server.data().getAsJsonArray("users").get(0).getAsJsonObject()));
    }

    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts are delivered on the main looper; without idling, the receiver would not yet
        // have scheduled anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next alarm rings at the stored 08:30, within the coming day. */
    private ShadowAlarmManager.ScheduledAlarm assertNextAtHalfPastEight() {
        // This is null when no alarm is set, in which case the next line throws and the test
        // fails.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // The trigger must not be in the past and must be at most 86,400,000 ms (24 hours) ahead,
        // so it is the next 08:30 and not a later one.
        long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(ahead >= 0 && ahead <= 24 * 3600 * 1000L);
        return alarm;
    }

    @Test
    public void ringingReminderShowsTheOpenTasksAndSetsTheNextOne() {
        // The value is minutes since midnight: 8 * 60 + 30 = 510, which is the 08:30 the helper
        // expects.
        Preferences.putInt("my_alarm_id", 8 * 60 + 30);
        boot();
        // Firing the alarm delivers its intent; the same check afterwards proves that a new alarm
        // took the fired one's place.
        alarms.fireAlarm(assertNextAtHalfPastEight());
        shadowOf(Looper.getMainLooper()).idle();
        assertNextAtHalfPastEight();

        final ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The tasks are fetched asynchronously, so the test polls until exactly one notification
        // exists.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return notifications.size() == 1;
            }
        });
        // The first of alice's open tasks and how many there are, as the task list has them.
        String first = null;
        int open = 0;
        for (JsonElement e : server.data().getAsJsonArray("learning_tasks")) {
            JsonObject task = e.getAsJsonObject();
            int status = task.get("status").getAsInt();
            // Only the signed-in user's tasks with a status other than 3 or 4 count; first keeps
            // the earliest match in fixture order, and open counts all matches.
            if ("alice".equals(task.get("user").getAsString()) && status != 3 && status != 4) {
                first = first == null ? task.get("title").getAsString() : first;
                open++;
            }
        }
        Notification shown = notifications.getAllNotifications().get(0);
        // The format takes the first title and then the count; for example, three open tasks give
        // the first title and 3.
        assertEquals(String.format(app.getString(ralrano.core.R.string.alarm_clock_worn), first, open),
                shown.tickerText.toString());
    }

    @Test
    public void withoutAStoredTimeBootSetsNoReminder() {
        // my_alarm_id is never stored in this test, so boot must leave the alarm queue empty.
        boot();
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
