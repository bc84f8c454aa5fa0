package com.ralrano.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The stack of open activities: each base activity pushes itself when it is created and is taken
 * off when it is destroyed, so that a logout can close every open screen at once.
 */
public class AppManager {

    private static AppManager instance = new AppManager();

    private final List<Activity> mActivityStack = new ArrayList<Activity>();

    private AppManager() {
    }

    public static AppManager getAppManager() {
        return instance;
    }

    public synchronized void pushActivity(Activity activity) {
        if (activity != null && !mActivityStack.contains(activity)) {
            mActivityStack.add(activity);
        }
    }

    /**
     * Takes the activity off the stack. The base activities call it from onDestroy, where the
     * activity is either finishing already or destroyed by the system to be recreated, so it is
     * not finished here.
     */
    public synchronized void finishActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        mActivityStack.remove(activity);
    }

    /**
     * Finishes every activity on the stack, the newest first, and empties it.
     */
    public synchronized void finishAllActivity() {
        List<Activity> activities = new ArrayList<Activity>(mActivityStack);
        mActivityStack.clear();
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
