/*
 * Lazily builds one DownloadManager on the first call and returns that same instance afterwards;
 * the class lock keeps two threads from each building one, and the Context argument goes unused.
 */
package com.ralrano.common.dl;

import android.content.Context;

/**
 * Holds the one DownloadManager of the process, so every screen's downloads share its threads.
 */
public final class DownloadService {

    private static DownloadManager sDownloadManager;

    private DownloadService() {
    }

    public static synchronized DownloadManager getDownloadManager(Context context) {
        if (sDownloadManager == null) {
            sDownloadManager = new DownloadManager();
        }
        return sDownloadManager;
    }
}
