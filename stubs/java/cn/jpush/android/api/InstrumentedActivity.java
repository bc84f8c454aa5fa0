package cn.jpush.android.api;

import android.app.Activity;

/**
 * Stand-in for the JPush Android SDK's InstrumentedActivity: an Activity base class that reports
 * its own resume and pause to {@link JPushInterface} (the local stand-in; there is no push or
 * statistics server here).
 */
public class InstrumentedActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        JPushInterface.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }
}
