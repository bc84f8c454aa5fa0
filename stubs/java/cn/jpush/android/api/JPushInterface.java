package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the JPush Android SDK's JPushInterface, written from this program's calls. A push
 * service needs its server, and there is no push server here: this class keeps the local state
 * the program changes (started, debug logging, stopped or resumed, the activity in front) and
 * logs it when debug mode is on. The ACTION_* and EXTRA_* names are distinct strings, so a test
 * can deliver a push broadcast to the program's receiver itself.
 */
public class JPushInterface {
    private static final String TAG = "JPushInterface";

    /** Broadcast action: the device got its registration id. */
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.api.action.REGISTRATION_ID";
    /** Broadcast action: a custom (silent) message arrived. */
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.api.action.MESSAGE_RECEIVED";
    /** Broadcast action: a notification was shown. */
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.api.action.NOTIFICATION_RECEIVED";
    /** Broadcast action: the user opened a notification. */
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.api.action.NOTIFICATION_OPENED";
    /** Broadcast action: a rich push page called back. */
    public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.api.action.RICHPUSH_CALLBACK";
    /** Extra of a push broadcast: the sender's extra fields, as a JSON string. */
    public static final String EXTRA_EXTRA = "cn.jpush.android.api.extra.EXTRA";

    private static Context sAppContext;
    private static boolean sDebug;
    private static boolean sStopped;
    private static String sResumedActivity;

    private JPushInterface() {
    }

    /** Starts the push client for this application. */
    public static synchronized void init(Context context) {
        sAppContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        log("init for " + sAppContext.getPackageName() + " (no push server: nothing will arrive)");
    }

    /** Turns the client's debug logging on or off. */
    public static synchronized void setDebugMode(boolean debug) {
        sDebug = debug;
        log("debug mode on");
    }

    /** Stops receiving pushes until {@link #resumePush} is called. */
    public static synchronized void stopPush(Context context) {
        checkInit(context);
        sStopped = true;
        log("push stopped");
    }

    /** Receives pushes again after {@link #stopPush}. */
    public static synchronized void resumePush(Context context) {
        checkInit(context);
        sStopped = false;
        log("push resumed");
    }

    /** Notes that an activity came to the front (usage statistics). */
    public static synchronized void onResume(Context context) {
        // Only the class name is kept in memory, whereas JPush's own onResume reports the session
        // for its usage statistics.
        sResumedActivity = context.getClass().getName();
        log("resumed " + sResumedActivity);
    }

    /** Notes that the activity in front went to the back (usage statistics). */
    public static synchronized void onPause(Context context) {
        String name = context.getClass().getName();
        if (name.equals(sResumedActivity)) {
            sResumedActivity = null;
        }
        log("paused " + name);
    }

    private static void checkInit(Context context) {
        if (sAppContext == null) {
            Log.w(TAG, "called before init: initialising with " + context);
            init(context);
        }
    }

    private static void log(String message) {
        if (sDebug) {
            Log.d(TAG, message + (sStopped ? " [stopped]" : ""));
        }
    }
}
