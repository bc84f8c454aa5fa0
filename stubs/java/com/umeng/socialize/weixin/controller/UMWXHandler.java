package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

/**
 * Stand-in for the Umeng social SDK's WeChat handler of the weixin.controller package (the newer
 * form, built by the program and added with addToSocialSDK): keeps the app id and secret of a
 * WeChat friend or moments (circle) share. No WeChat sign-in service here (see UMSsoHandler).
 */
public class UMWXHandler extends UMSsoHandler {
    private final String mPackage;
    private final String mAppId;
    private final String mAppSecret;
    private boolean mToCircle;

    public UMWXHandler(Context context, String appId, String appSecret) {
        mPackage = context.getPackageName();
        mAppId = appId;
        mAppSecret = appSecret;
    }

    /** Makes this the handler of shares to the WeChat moments instead of to a friend. */
    public void setToCircle(boolean toCircle) {
        mToCircle = toCircle;
    }

    @Override
    protected SHARE_MEDIA getPlatform() {
        return mToCircle ? SHARE_MEDIA.WEIXIN_CIRCLE : SHARE_MEDIA.WEIXIN;
    }

    @Override
    public String toString() {
        return "UMWXHandler[" + getPlatform() + ", app=" + mAppId + " for " + mPackage
                + (mAppSecret == null || mAppSecret.length() == 0 ? ", no secret" : ", secret set") + "]";
    }
}
