package com.ralrano.model.login;

import static com.ralrano.testing.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import backend.BackendServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralrano.model.flow.MPSFlowPager;

import org.robolectric.Robolectric;

import ralrano.core.appmsg.AppMsg;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/** What the account tests share: starting the program and following the screens it opens. */
public final class AccountTesting {

    /**
     * Holds only static helpers, so it is never created.
     */
    private AccountTesting() {
    }

    /** Starts the launcher (past its splash, if the build shows one) and opens the page it routes to. */
    public static <T extends Activity> T launch(Class<T> expected) {
        clearMessageBars();
        MPSFlowPager flow = Robolectric.buildActivity(MPSFlowPager.class).setup().get();
        // Three seconds of main-looper time let the flow pager's delayed routing fire before its
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return follow(flow, expected);
    }

    /** Opens the activity that {@code from} started, which must be of the given class. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // Takes the intent off the queue, so a second call sees the next one; a class mismatch
        // fails the test with both names shown.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Runs the looper until {@code from} has started another activity (left to be read). */
    public static void waitForStart(final Activity from) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only peeks, leaving the intent for follow to take.
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
    }

    /**
     * Lets the screen's message bars (AppMsg, which queues them in a static list) run out, so
     * that no bar of one test is left waiting in the queue of the next.
     */
    public static void settle() {
        // Six seconds of main-looper time are allowed for the queued bars to show and be removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    /**
     * AppMsg queues its bars in a static list, each removed by a delayed task. A test that ended
     * while a bar showed (the runner drops its pending tasks) leaves that bar queued for good,
     * and every later bar would wait behind it: start with an empty queue.
     */
    private static void clearMessageBars() {
        try {
            // The field is private and static, so reflection with a null instance reaches it.
            Field queue = AppMsg.class.getDeclaredField("sQueue");
            queue.setAccessible(true);
            ((List<?>) queue.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test at once rather than leaving stale bars queued.
            throw new IllegalStateException(e);
        }
    }

    /** The last message the backend "sent" by SMS or mail. */
    public static JsonObject lastMessage(BackendServer server) {
        // Expects at least one message; the newest is the last element of the array.
        JsonArray outbox = server.data().getAsJsonArray("account_outbox");
        return outbox.get(outbox.size() - 1).getAsJsonObject();
    }

    public static JsonObject user(BackendServer server, String username) {
        // Scans the users array in order and returns the first record whose username matches, or
        // null when none does.
        for (int i = 0; i < server.data().getAsJsonArray("users").size(); i++) {
            JsonObject u = server.data().getAsJsonArray("users").get(i).getAsJsonObject();
            if (username.equals(u.get("username").getAsString())) {
                return u;
            }
        }
        return null;
    }
}
