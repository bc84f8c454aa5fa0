/*
 * Reports whether external storage can take downloads, by comparing its current state with
 * MEDIA_MOUNTED.
 */
package com.ralrano.common;

import android.os.Environment;

/**
 * Checks on the device's external storage (the "SD card") where downloads are saved.
 */
public final class SDCardTools {

    private SDCardTools() {
    }

    /** Whether the external storage is mounted and writable. */
    public static boolean isSDCardAvailable() {
        // A read-only mount reports another state and so counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
