/*
 * Writes info and error lines to the Android log; the one-argument forms pass a fixed tag to the
 * two-argument forms. A null message is logged as the text "null" through String.valueOf.
 */
package ralrano.core.utils;

import android.util.Log;

/**
 * Thin logging helper. The one-argument forms log under the default tag.
 */
public final class Trace {

    private static final String DEFAULT_TAG = "Trace";

    private Trace() {
    }

    public static void i(String msg) {
        i(DEFAULT_TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(DEFAULT_TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
