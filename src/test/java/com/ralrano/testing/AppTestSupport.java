package com.ralrano.testing;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;

import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.controller.BaseConfig;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/**
 * What the tests share: one backend stand-in per JVM on a free port of 127.0.0.1, the config's
 * hosts pointed at it, and waiting for answers while the main looper runs.
 */
public final class AppTestSupport {

    private static BackendServer server;

    private AppTestSupport() {
    }

    /** Starts the backend once, resets its data, and points this run's config at it. */
    public static synchronized BackendServer backend() {
        try {
            if (server == null) {
                server = new BackendServer();
                server.start(0);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        server.reset();
        clearMessageBars();
        resetDoubleClickGuard();
        cancelEarlierRequests();
        forgetEarlierScreens();
        BaseConfig config = AppConfig.getConfig();
        config.setAppHost(server.host("v1"));
        config.setAppHostV2(server.host("v2"));
        config.setAppHostV3(server.host("v3"));
        config.setAppCustomHost(server.host("custom"));
        return server;
    }

    /**
     * AppMsg queues its bars in a static list and drops each with a delayed task; a test that ends
     * before that task runs would leave its bar blocking every later one in this JVM.
     */
    private static void clearMessageBars() {
        try {
            java.lang.reflect.Field queue = ralrano.core.appmsg.AppMsg.class.getDeclaredField("sQueue");
            queue.setAccessible(true);
            ((java.util.List<?>) queue.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The screens ignore a tap that follows the last one within half a second of real time; a
     * new test starts with no last tap, as a fresh program would.
     */
    private static void resetDoubleClickGuard() {
        try {
            java.lang.reflect.Field last = com.ralrano.utils.GKUtils.class.getDeclaredField("sLastClickTime");
            last.setAccessible(true);
            last.setLong(null, 0L);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The application keeps one Volley queue for the whole JVM; answers to an earlier test's
     * requests must not reach this test's screens (a late 401 would log this test's user out).
     */
    static void cancelEarlierRequests() {
        try {
            java.lang.reflect.Field queue = com.ralrano.app.MPSApplication.class.getDeclaredField("volleyRequestQueue");
            queue.setAccessible(true);
            com.android.volley.RequestQueue q = (com.android.volley.RequestQueue) queue.get(null);
            if (q != null) {
                q.cancelAll(new com.android.volley.RequestQueue.RequestFilter() {
                    @Override
                    public boolean apply(com.android.volley.Request<?> request) {
                        return true;
                    }
                });
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Screens of earlier tests are never destroyed, so they stay in the static listener lists that
     * a task's progress is reported to; a search page among them would cancel this test's requests.
     */
    private static void forgetEarlierScreens() {
        com.ralrano.model.home.MPSHomeSearchPager.listeners.removeAllListeners();
        com.ralrano.model.task.MPSTaskFragment.listeners.removeAllListeners();
    }

    /** Runs the main looper until the condition holds; fails after twenty seconds. */
    public static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!Boolean.TRUE.equals(condition.call())) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out; backend saw " + server.requests());
                }
                ShadowLooper.idleMainLooper();
                Thread.sleep(5);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Every visible text of a view tree, one per line, as a person would read the screen. */
    public static String screenText(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (v instanceof EditText && (t == null || t.length() == 0)) {
                t = ((EditText) v).getHint();
            }
            if (t != null && t.length() > 0) {
                sb.append(t).append('\n');
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), sb);
            }
        }
    }

    static boolean onMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
