package com.umeng.socialize.utils;

/**
 * Stand-in for the Umeng social SDK's Log helper: passes the program's messages to Android's log.
 */
public class Log {
    private Log() {
    }

    public static void v(String tag, String message) {
        android.util.Log.v(tag, message);
    }
}
