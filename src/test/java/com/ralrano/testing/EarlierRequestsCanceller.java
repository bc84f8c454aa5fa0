package com.ralrano.testing;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Robolectric runs the main looper once while it sets up the next test, before that test has an
 * application. An answer to the test before, arriving just then, would reach that test's screens
 * and fail there; cancelled requests are not delivered, so every request still queued is
 * cancelled first.
 */
public class EarlierRequestsCanceller implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        AppTestSupport.cancelEarlierRequests();
    }
}
