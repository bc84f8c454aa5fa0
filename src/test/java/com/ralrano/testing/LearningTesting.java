/*
 * Builds on AppTestSupport to give the learning tests a logged-in user and a person's way through
 * the app. logIn resets the backend and saves the user as a successful login would. home then
 * builds the main screen and creates the service it asked for. tile and follow turn a tap plus its
 * started intent into the next built activity. The finding and tapping helpers match visible views
 * by exact text and pace each tap at least 600 ms after the last one. sLastTap is shared by all
 * tests in the JVM, so taps are not lost to the screens' double-tap guard.
 */
package com.ralrano.testing;

import static com.ralrano.testing.AppTestSupport.backend;
import static com.ralrano.testing.AppTestSupport.screenText;
import static com.ralrano.testing.AppTestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import backend.BackendServer;

import com.google.gson.JsonElement;
import com.gikoomlp.phone.midh.R;
import com.google.gson.JsonObject;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.model.notice.ActionNoticePager;
import com.ralrano.services.NetStateService;
import com.ralrano.utils.LoginTools;

import gikoomlp.core.pulltorefresh.library.PullToRefreshExpandableListView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * What the learning tests share: alice logged in against the stand-in, the way from the home
 * screen's tiles to a screen, and reading and tapping what a person sees (rows, dialogs).
 */
public final class LearningTesting {

    private LearningTesting() {
    }

    /** Resets the stand-in and stores alice as a successful login does: token and user fields. */
    public static BackendServer logIn() {
        // backend() runs first, so the reset data and static state are in place before the user is
        // saved.
        BackendServer server = backend();
        for (JsonElement e : server.data().getAsJsonArray("users")) {
            // The token is added to a deep copy, which leaves the backend's own user record
            // unchanged.
            JsonObject user = e.getAsJsonObject().deepCopy();
            // Only the user with this username is saved. If none matches, nothing is saved and the
            // server is still returned.
            if ("alice".equals(user.get("username").getAsString())) {
                // The token is issued for the backend's record, not for the copy.
                user.addProperty("token", server.issueToken(e.getAsJsonObject()));
                try {
                    // The method takes an org.json JSONObject, so the Gson object is converted
                    // through its text.
                    LoginTools.saveUserInfoOnLoginSuccessed(new JSONObject(user.toString()), "alice",
                            "alice-pass-1", "midh");
                } catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
        return server;
    }

    /**
     * The program's start for a logged-in user: the main screen with the MIDH home, and the
     * service it starts (the network watcher), created as the system would. The device has its
     * storage mounted.
     */
    public static MPSMainPager home() {
        // Set before setup(), so anything the screen checks at creation sees mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MPSMainPager main = Robolectric.buildActivity(MPSMainPager.class).setup().get();
        Intent service = shadowOf(main).getNextStartedService();
        // Only the first service the screen started is looked at, and it is created only if it is
        // NetStateService.
        if (service != null && NetStateService.class.getName().equals(service.getComponent().getClassName())) {
            // create followed by startCommand with flags 0 and start id 1 runs the service as a
            // first start by the system.
            Robolectric.buildService(NetStateService.class, service).create().startCommand(0, 1);
        }
        return main;
    }

    /** The stand-in's item (user task) of a task with this id. */
    public static JsonObject taskItem(BackendServer server, int itemId) {
        // Searches every task's content array by item id and returns the first match. An unknown
        // id fails the test.
        for (JsonElement t : server.data().getAsJsonArray("learning_tasks")) {
            for (JsonElement i : t.getAsJsonObject().getAsJsonArray("content")) {
                if (i.getAsJsonObject().get("id").getAsInt() == itemId) {
                    return i.getAsJsonObject();
                }
            }
        }
        throw new AssertionError("no task item " + itemId);
    }

    /**
     * Opens a notice of a task group from a home tile and taps its attachment: the notice, once it
     * has started its viewer (left to be opened).
     */
    public static ActionNoticePager openAttachment(int tileId, String group, String name) {
        // Builds a new home screen on each call.
        Activity list = tile(home(), tileId);
        waitForText(list, group);
        tapRow(((PullToRefreshExpandableListView) list.findViewById(R.id.refreshExpandList)).getRefreshableView(), group);
        // The relayout after expanding lays out the group's notices before tap looks for the name.
        relayout(list);
        tap(list.getWindow().getDecorView(), name);
        // The intent is polled for before follow reads it, because the row tap may start the
        // notice later than the tap itself.
        waitForStart(list);
        ActionNoticePager notice = follow(list);
        click(notice.findViewById(R.id.act_notice_see_attachment_btn));
        // The viewer's intent stays queued on the notice's shadow, so the caller can read it or
        // open it.
        waitForStart(notice);
        return notice;
    }

    private static void waitForStart(final Activity from) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the intent queued, so follow can still take it afterwards.
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
    }

    /** Taps a home tile and opens the screen it starts. */
    public static <T extends Activity> T tile(Activity home, int tileId) {
        // Unlike click, this tap is not paced. follow throws if the tap started nothing.
        home.findViewById(tileId).performClick();
        return follow(home);
    }

    /** Opens the screen the activity started last (as the system would). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // screen is followed once.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("nothing was started from " + from.getClass().getSimpleName());
        }
        try {
            // The caller's type T is not checked here. A mismatch throws ClassCastException where
            // the result is assigned.
            Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
            // setup() runs the full create-to-resume sequence, with the started intent as the
            // activity's intent.
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the text shows in the activity's window. */
    public static void waitForText(final Activity activity, final String text) {
        waitForText(activity.getWindow().getDecorView(), text);
    }

    /**
     * Polls the text of this view tree rather than a window, so dialogs and popups can be waited
     * on too.
     */
    public static void waitForText(final View root, final String text) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screenText(root).contains(text);
            }
        });
    }

    /**
     * The current window text, read once without waiting.
     */
    public static String text(Activity activity) {
        return screenText(activity.getWindow().getDecorView());
    }

    /** The alert dialog (title, message, buttons) shown last, once one shows. */
    public static Dialog alert() {
        // A one-element array carries the dialog out of the anonymous Callable, which can only
        // capture final locals.
        final Dialog[] found = new Dialog[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<Dialog> shown = ShadowDialog.getShownDialogs();
                // Searches from the newest shown dialog backwards, so the latest alert wins when
                // several are open.
                for (int i = shown.size() - 1; i >= 0; i--) {
                    Dialog d = shown.get(i);
                    // Only a showing dialog with the positive-button id counts; dialogs built
                    // without that button are skipped.
                    if (d.isShowing() && d.findViewById(ralrano.core.R.id.mps_dialog_positive_btn) != null) {
                        found[0] = d;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    public static String text(Dialog dialog) {
        return screenText(dialog.getWindow().getDecorView());
    }

    /**
     * Not paced like click. The looper is idled so whatever the button posts has run before the
     * caller continues.
     */
    public static void positive(Dialog dialog) {
        dialog.findViewById(ralrano.core.R.id.mps_dialog_positive_btn).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Same as positive, for the other button id.
     */
    public static void negative(Dialog dialog) {
        dialog.findViewById(ralrano.core.R.id.mps_dialog_negative_btn).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The shown text view with exactly this text, or null. */
    public static View find(View root, String text) {
        // A hidden view and everything under it are never matched, the same as in screenText.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The whole text must match exactly, so a TextView with extra words around the text is not
        // found.
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                // Depth-first in child order, so the first match in that order wins.
                View v = find(g.getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /**
     * Wall-clock time of the last paced tap. It is static, so the spacing also holds across tests
     * in the same JVM.
     */
    private static long sLastTap;

    /**
     * Taps come at a person's pace: screens drop a second tap within half a second (a double
     * tap), so taps here are at least 0.6 s apart.
     */
    private static void pace() {
        // Example: a last tap at 10000 ms and a current time of 10250 ms give a wait of 350 ms.
        // Zero or less means enough time has passed.
        long wait = sLastTap + 600 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so a caller can still see it.
                Thread.currentThread().interrupt();
            }
        }
        // Taken after the sleep, so the next tap is spaced from when this one actually happened.
        sLastTap = System.currentTimeMillis();
    }

    /** Taps a view. */
    public static void click(View v) {
        pace();
        v.performClick();
        // Idles after the tap so the work it posted has run before the next step.
        ShadowLooper.idleMainLooper();
    }

    /** Taps the text, or the nearest view around it that reacts to taps. */
    public static void tap(View root, String text) {
        View v = find(root, text);
        if (v == null) {
            throw new AssertionError("\"" + text + "\" is not shown in:\n" + screenText(root));
        }
        // Climbs to the first ancestor with a click listener. If none has one, the climb stops at
        // the root view, which is then clicked.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        click(v);
    }

    /** Taps the row of a list that shows the text (as a finger on the row would). */
    public static void tapRow(AdapterView<?> list, String text) {
        View v = find(list, text);
        if (v == null) {
            throw new AssertionError("no row \"" + text + "\" in:\n" + screenText(list));
        }
        // Climbs to the list's direct child, the row view that getPositionForView expects.
        while (v.getParent() != list) {
            v = (View) v.getParent();
        }
        // For an ExpandableListView this is the flat position, and the id is looked up at that
        // same position.
        int position = list.getPositionForView(v);
        pace();
        // Paced like click, then delivered through the list's item-click handling with the row
        // view, its position and its id.
        list.performItemClick(v, position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    /** Lays out the window again, so lists show rows that changed. */
    public static void relayout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // A fixed 720 by 1280 pixel size with EXACTLY specs, so lists measure as on a real screen
        // and bind the rows that now fit.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        // Idles so anything posted during the layout has run before the caller searches for text.
        ShadowLooper.idleMainLooper();
    }
}
