/*
 * Adds the app's window setup and activity-stack handling to the PDF viewer screen.
 */
package com.ralrano.app;

import android.os.Bundle;
import android.view.Window;

import org.ebookdroid.ui.viewer.ViewerActivity;

/**
 * Base for the PDF screens. Like BaseActivity it hides the title bar and keeps the screen on the
 * AppManager stack while it lives, so that a logout closes it with the others.
 */
public abstract class BasePDFActivity extends ViewerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The viewer sets its content inside onCreate, so the title bar goes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Pushed only after the viewer's own onCreate has run, and onDestroy removes it again.
        AppManager.getAppManager().pushActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Called from onDestroy, this mainly takes the screen off the stack.
        AppManager.getAppManager().finishActivity(this);
    }
}
