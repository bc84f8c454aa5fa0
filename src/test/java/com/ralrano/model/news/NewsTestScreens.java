/*
 * Provides static screen helpers for the news and Zhiliao tests, all driven through Robolectric's
 * main looper. waitForText advances the looper until text appears. tap and tapRow first sleep past
 * the screens' double-tap guard. rowShowing turns a visible row's text into its adapter position
 * for tapRow. dialogText reads the latest dialog and is safe to poll.
 */
package com.ralrano.model.news;

import static com.ralrano.testing.AppTestSupport.screenText;
import static com.ralrano.testing.AppTestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

/** What the news and Zhiliao tests do on screens: wait for a text, tap as a person does. */
public final class NewsTestScreens {

    /**
     * Only static helpers; no instances.
     */
    private NewsTestScreens() {
    }

    /** Runs frames (layout included) until the screen shows the text. */
    public static void waitForText(final Activity page, final String text) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Advancing the looper clock 20 ms runs posted work and layout before each check.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                return screenText(page.getWindow().getDecorView()).contains(text);
            }
        });
    }

    /** Taps like a person: the screens drop a second tap within half a second. */
    public static void tap(View v) {
        pastDoubleTap();
        v.performClick();
    }

    private static void pastDoubleTap() {
        try {
            // 550 ms is just past the half second in which a second tap is dropped. The sleep is
            // real time, paid on every tap.
            Thread.sleep(550);
        } catch (InterruptedException e) {
            // Rethrown unchecked so callers need not declare InterruptedException.
            throw new IllegalStateException(e);
        }
    }

    /** The list row showing the text (rows without an item, like headers, are skipped). */
    public static int rowShowing(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only on-screen children are searched. Child i is adapter position firstVisible + i,
            // so with position 3 first, child 2 is position 5. A row scrolled away ends in the
            // AssertionError.
            int position = list.getFirstVisiblePosition() + i;
            // Header and footer rows have a null item, so they never match.
            if (list.getItemAtPosition(position) != null && screenText(list.getChildAt(i)).contains(text)) {
                return position;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Taps the list row showing the text; returns the screen it starts. */
    public static Intent tapRow(Activity page, ListView list, String text) {
        int position = rowShowing(list, text);
        pastDoubleTap();
        // The child view is found again by subtracting the first visible position.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
        // Takes the started intent off the queue; null if the tap started nothing.
        return shadowOf(page).getNextStartedActivity();
    }

    /** What the dialog on top shows. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty string for a missing or hidden dialog keeps polled contains checks false rather
        // than failing.
        return dialog == null || !dialog.isShowing() ? "" : screenText(dialog.getWindow().getDecorView());
    }
}
