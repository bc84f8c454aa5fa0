package org.ebookdroid;

import android.app.Application;

/**
 * Stand-in for the EBookDroid PDF viewer's EBookDroidApp, the application base class of this
 * program. The viewer stand-in (org.ebookdroid.ui.viewer.ViewerActivity) needs no set-up, so this
 * is a plain Application.
 */
public class EBookDroidApp extends Application {
}
