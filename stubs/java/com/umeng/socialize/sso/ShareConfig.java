package com.umeng.socialize.sso;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumMap;
import java.util.Map;

/**
 * Part of the stand-in for the Umeng social SDK: the settings of a share service
 * (UMSocialService.getConfig()): whether it shows a toast with the outcome of a share, and the
 * sign-in handlers registered with the SDK, one per share target. No sign-in service here.
 */
public class ShareConfig {
    /** Handlers registered with the SDK, shared by every service. */
    private static final Map<SHARE_MEDIA, UMSsoHandler> sHandlers = new EnumMap<SHARE_MEDIA, UMSsoHandler>(SHARE_MEDIA.class);

    private boolean mShowToast = true;

    static void register(UMSsoHandler handler) {
        synchronized (sHandlers) {
            sHandlers.put(handler.getPlatform(), handler);
        }
    }

    /** Shows no toast with the outcome of a share. */
    public void closeToast() {
        mShowToast = false;
    }

    /** Whether the outcome of a share is shown in a toast. */
    public boolean isToastShown() {
        return mShowToast;
    }

    /** Registers a sign-in handler with the SDK. */
    public void setSsoHandler(UMSsoHandler handler) {
        register(handler);
    }

    /** The registered handler whose sign-in screen answers with this request code, or null. */
    public UMSsoHandler getSsoHandler(int requestCode) {
        synchronized (sHandlers) {
            for (UMSsoHandler handler : sHandlers.values()) {
                if (handler.requestCode() == requestCode) {
                    return handler;
                }
            }
        }
        return null;
    }

    /** Registers and returns the handler of shares to a WeChat friend. */
    public UMWXHandler supportWXPlatform(Context context, String appId, String targetUrl) {
        UMWXHandler handler = new UMWXHandler(context, appId, targetUrl, false);
        register(handler);
        return handler;
    }

    /** Registers and returns the handler of shares to the WeChat moments. */
    public UMWXHandler supportWXCirclePlatform(Context context, String appId, String targetUrl) {
        UMWXHandler handler = new UMWXHandler(context, appId, targetUrl, true);
        register(handler);
        return handler;
    }
}
