/*
 * Base class for the app's activities. On creation it drops the title bar, gets a request helper
 * tagged with this class name and registers the activity with AppManager, which is told again in
 * onDestroy. Subclasses can opt in to a gesture-close wrapper around their layout by overriding
 * isUseGestureView and getAsGestureViewScale. On resume it may send a one-off login report.
 */
package com.ralrano.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.VolleyRequestHelper;

import org.json.JSONObject;

public abstract class BaseActivity extends FragmentActivity {
    public static final String TAG = BaseActivity.class.getSimpleName();
    private VolleyRequestHelper mRequestHelper;
    private GestureCloseView myGestureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        AppManager.getAppManager().pushActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The shared flag is cleared on every resume, so the report is sent at most once each time
        // the flag is set, and only for the MIDH package.
        if (MPSMainPager.mShouldReportLogin && AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage())) {
            loginCountReport();
        }
        MPSMainPager.mShouldReportLogin = false;
    }

    @Override
    public void setContentView(int layoutResID) {
        // The wrapped layout goes to the View overload of setContentView, which does not re-enter
        // this method. Closing by gesture runs close(), so prepareDestroy still runs.
        if (isUseGestureView()) {
            myGestureView = new GestureCloseView(this);
            myGestureView.setMyGestureViewChanged(new GestureCloseView.MyGestureViewChanged() {
                @Override
                public void onClosed() {
                    close();
                }
            });
            myGestureView.addOneView(LayoutInflater.from(this).inflate(layoutResID, null));
            myGestureView.setAsGestureViewScale(getAsGestureViewScale());
            setContentView(myGestureView);
        } else {
            super.setContentView(layoutResID);
        }
    }

    /**
     * This takes effect only after setContentView has built the gesture wrapper; otherwise it does
     * nothing.
     */
    public void setIsGestureViewEnable(boolean isEnable) {
        if (myGestureView != null) {
            myGestureView.setGestureViewEnable(isEnable);
        }
    }

    public boolean isUseGestureView() {
        return false;
    }

    public boolean isGotoSlideGuide() {
        return true;
    }

    public int getAsGestureViewScale() {
        return 1;
    }

    public void setWindowShowWhenLocked() {
        Window win = getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
    }

    protected void prepareDestroy() {
    }

    /**
     * Subclasses override prepareDestroy to release resources before finish() is called.
     */
    protected void close() {
        prepareDestroy();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
    }

    /**
     * Sends a GET to the login_record endpoint and ignores both the response and any error.
     */
    public void loginCountReport() {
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
        String httpUrl = AppConfig.getHost() + "active-users/login_record/";
        mRequestHelper.getJSONObject4Get(httpUrl, AppConfig.HTTP_TIMEOUT, true, success, error);
    }
}
