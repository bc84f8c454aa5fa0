/*
 * Gives every sliding-menu screen the shared window setup and AppManager bookkeeping, and offers
 * loginCountReport, which sends one GET to the server's active-users login record.
 */
package com.ralrano.app;

import android.os.Bundle;
import android.view.Window;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.oem.controller.AppConfig;

import org.json.JSONObject;

import ralrano.core.slidingmenu.app.SlidingFragmentActivity;

/**
 * Base for screens with a sliding menu. Like BaseActivity it hides the title bar and keeps the
 * screen on the AppManager stack while it lives, so that a logout closes it with the others.
 */
public abstract class BaseSlidingActivity extends SlidingFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Before the subclass sets its content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Listed after the sliding menu's own setup, so finishAllActivity can close this screen;
        // onDestroy takes it off again.
        AppManager.getAppManager().pushActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
    }

    /**
     * The MIDH login-count report, as BaseActivity sends it; the main screen calls it on open.
     */
    public void loginCountReport() {
        // Neither listener does anything, so the answer and any error leave the screen unchanged.
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
        // The URL is AppConfig's host followed by the fixed path, and the request helper runs it
        // with the app's HTTP timeout.
        AppConfig.getRequestHelper().getJSONObject4Get(AppConfig.getHost() + "active-users/login_record/",
                AppConfig.HTTP_TIMEOUT, true, success, error);
    }
}
