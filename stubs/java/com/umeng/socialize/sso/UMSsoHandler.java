package com.umeng.socialize.sso;

import android.content.Intent;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Stand-in for the Umeng social SDK's UMSsoHandler: the sign-in (single sign-on) handler of one
 * share target, registered with the share SDK and handed the sign-in screen's result. There is no
 * sign-in service here, so no sign-in is ever started and the result is only logged.
 */
public abstract class UMSsoHandler {
    private static final String TAG = "UMSsoHandler";
    /** Request codes of the sign-in screens: this base plus the target's ordinal. */
    private static final int REQUEST_CODE_BASE = 0x5A00;

    /** The share target this handler signs in to. */
    protected abstract SHARE_MEDIA getPlatform();

    final int requestCode() {
        return REQUEST_CODE_BASE + getPlatform().ordinal();
    }

    /** Registers this handler with the share SDK (it then answers getSsoHandler). */
    public void addToSocialSDK() {
        ShareConfig.register(this);
    }

    /** Hands the sign-in screen's result to this handler. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != requestCode()) {
            return;
        }
        Log.i(TAG, getPlatform() + ": sign-in result " + resultCode + " ignored, no sign-in service here");
    }
}
