package com.ralrano.model.admin;

import static com.ralrano.testing.AppTestSupport.screenText;
import static com.ralrano.testing.AppTestSupport.waitUntil;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrano.model.admin.create.SuperCreateAddMemberPager;
import com.ralrano.model.admin.create.SuperCreateAddTypePager;
import com.ralrano.model.admin.main.MPSSuperPager;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.Preferences;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/** What the admin tests share: the manager's login, the pickers, and the app's dialogs. */
public final class AdminTestSupport {

    private AdminTestSupport() {
    }

    /** Logs the manager in as the login page leaves it: a token and the user fields read later. */
    public static JsonObject logInManager(BackendServer server) {
        JsonObject bob = user(server, "bob");
        Preferences.putString("token", server.issueToken(bob));
        Preferences.putString("u_id", bob.get("u_id").getAsString());
        Preferences.putString("company_name", bob.get("company_name").getAsString());
        Preferences.putBoolean("admin_permisson", true);
        return bob;
    }

    public static JsonObject user(BackendServer server, String username) {
        for (JsonElement e : server.data().getAsJsonArray("users")) {
            if (username.equals(e.getAsJsonObject().get("username").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        // An AssertionError is thrown, so a missing fixture user fails the test like any
        // assertion.
        throw new AssertionError("no user " + username);
    }

    /** The next activity started (app-wide, in order) of the expected class. */
    public static Intent started(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Intents of other classes are taken off the queue and dropped, so a later call cannot
        // find them.
        while (intent != null && !expected.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        assertNotNull("no " + expected.getSimpleName() + " started from " + from, intent);
        return intent;
    }

    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Opens the activity the given one started for a result, as the system would. */
    public static <T extends Activity> T openStarted(Activity from, Class<T> expected) {
        // The picker is built with the very Intent the host started, and deliverResult later hands
        // that Intent back to identify the host's request.
        return open(expected, started(from, expected));
    }

    /** Hands the result the picker finished with back to host, which started it. */
    public static void deliverResult(Activity host, Activity picker) {
        ShadowActivity picked = shadowOf(picker);
        // receiveResult uses the request Intent to find the request code the host used. The picker
        // must have set its result before this call.
        shadowOf(host).receiveResult(picker.getIntent(), picked.getResultCode(), picked.getResultIntent());
    }

    /** Waits for a list row showing text and clicks it. */
    public static void clickRow(final AdapterView<? extends ListAdapter> list, final String text) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Rows come from asynchronous requests, so the lookup is retried until the text
                // appears.
                return rowOf(list, text) >= 0;
            }
        });
        int position = rowOf(list, text);
        // The item click goes through the same fast-tap check, so the last tap time is cleared
        // first.
        forgetLastTap();
        // The row view is built fresh from the adapter, and the position also serves as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static int rowOf(AdapterView<? extends ListAdapter> list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Null items are skipped, and each row view is built to read its text. The first row
            // containing the text wins, so "Li" would match "Bob Li" before any later row.
            if (adapter.getItem(i) != null
                    && screenText(adapter.getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** Picks one member in the member picker host started, and hands it back. */
    public static void pickMember(Activity host, String name) {
        // Tab id 0 stands for staying on the picker's first tab.
        pick(host, 0, name);
    }

    /** Picks one group (the picker's second tab) and hands it back. */
    public static void pickGroup(Activity host, String name) {
        pick(host, R.id.member_tab_groups, name);
    }

    private static void pick(Activity host, int tabId, String name) {
        SuperCreateAddMemberPager picker = openStarted(host, SuperCreateAddMemberPager.class);
        if (tabId != 0) {
            tap(picker, tabId);
        }
        clickRow((ListView) picker.findViewById(R.id.member_list), name);
        // The member picker returns its choice only after the title bar's right button confirms
        // it.
        tap(picker, R.id.titlebar_right_btn);
        deliverResult(host, picker);
    }

    /** Picks a category in the type picker host started, and hands it back. */
    public static void pickType(Activity host, String name) {
        SuperCreateAddTypePager picker = openStarted(host, SuperCreateAddTypePager.class);
        // The type picker has no confirm step; the row click alone sets the result that is handed
        // back.
        clickRow((ListView) picker.findViewById(R.id.type_list), name);
        deliverResult(host, picker);
    }

    /** Waits for a shown dialog whose text contains message. */
    public static Dialog dialogWith(final String message) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Dismissed dialogs are skipped, so an old dialog with the same text does not
                // satisfy the wait.
                return findDialog(message) != null;
            }
        });
        return findDialog(message);
    }

    private static Dialog findDialog(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && screenText(d.getWindow().getDecorView()).contains(message)) {
                return d;
            }
        }
        return null;
    }

    /**
     * A tap as a person makes it, well after the last one: the screens drop a tap that comes
     * within half a second of the one before (GKUtils.isFastDoubleClick, on the real clock).
     */
    public static void tap(View view) {
        forgetLastTap();
        view.performClick();
    }

    private static void forgetLastTap() {
        try {
            Field last = GKUtils.class.getDeclaredField("sLastClickTime");
            last.setAccessible(true);
            // The field is static, so null stands for the instance. Zero makes the next tap look
            // far from any earlier one.
            last.setLong(null, 0L);
        } catch (Exception e) {
            // If the field is renamed or retyped, every tap fails here instead of being dropped
            // silently.
            throw new IllegalStateException(e);
        }
    }

    public static void tap(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    public static void clickPositive(Dialog dialog) {
        // These ids belong to the app's own dialog layout, so findViewById finds no button on
        // other dialogs.
        tap(dialog.findViewById(R.id.mps_dialog_positive_btn));
    }

    public static void clickNegative(Dialog dialog) {
        tap(dialog.findViewById(R.id.mps_dialog_negative_btn));
    }

    /**
     * Sets the text directly, with no key events; text listeners on the field still see the
     * change.
     */
    public static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** The task the stand-in keeps as published under this name, or null. */
    public static JsonObject publishedTask(BackendServer server, String name) {
        // The first task with this name wins. Null lets a test assert that nothing was published.
        for (JsonElement e : server.data().getAsJsonArray("admin_tasks")) {
            if (name.equals(e.getAsJsonObject().get("name").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The view of the step (fragment) of this class that the activity shows. */
    public static View step(FragmentActivity activity, Class<? extends Fragment> cls) {
        return step(activity, cls, 0);
    }

    /** The view of the index-th step of this class (questions are one step each). */
    public static View step(FragmentActivity activity, Class<? extends Fragment> cls, int index) {
        // Pending main-thread work runs first, so fragment transactions commit and their views
        // exist.
        ShadowLooper.idleMainLooper();
        int found = 0;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Only fragments of cls are counted, in the manager's order, so index 1 is the second
            // such step, for example the second question.
            if (cls.isInstance(f) && found++ == index) {
                return f.getView();
            }
        }
        throw new AssertionError("no " + cls.getSimpleName() + " " + index + " in " + activity);
    }

    /** The text field of the index-th option row in a container of options. */
    public static void typeOption(View step, int containerId, int index, String text) {
        ViewGroup options = (ViewGroup) step.findViewById(containerId);
        // Each child of the container is taken to be one option row holding an option_edit field.
        type(options.getChildAt(index), R.id.option_edit, text);
    }

    /** The admin home's publish tab, then one of its create entries. */
    public static <T extends Activity> T createFromAdminHome(int entryId, Class<T> pager) {
        // A fresh admin home is built on each call. Both taps go through tap(), so the second is
        // not dropped as a double tap.
        MPSSuperPager admin = Robolectric.buildActivity(MPSSuperPager.class).setup().get();
        tap(admin, R.id.super_tab_create);
        tap(admin, entryId);
        return openStarted(admin, pager);
    }

    /** The task titles a learner's task list shows, as the learner's app asks for them. */
    public static String learnerTaskTitles(BackendServer server, String username) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.host("v2")
                + "notification/learner/usertask/ongoing-plan/?count=50").openConnection();
        c.setRequestProperty("Authorization", "Token " + server.issueToken(user(server, username)));
        // getInputStream throws an IOException on an error status, which fails the calling test.
        InputStream in = c.getInputStream();
        JsonObject page = JsonParser.parseReader(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
        in.close();
        StringBuilder titles = new StringBuilder();
        for (JsonElement e : page.getAsJsonArray("results")) {
            // Each title is on its own line, ending in a newline, so tests check the result with
            // contains.
            titles.append(e.getAsJsonObject().get("title").getAsString()).append('\n');
        }
        return titles.toString();
    }
}
