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
        BaseConfig config = AppConfig.getConfig();
        config.setAppHost(server.host("v1"));
        config.setAppHostV2(server.host("v2"));
        config.setAppHostV3(server.host("v3"));
        config.setAppCustomHost(server.host("custom"));
        return server;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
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
