package com.umeng.socialize.sso;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Stand-in for the Umeng social SDK's WeChat handler of the sso package (the older form, handed
 * out by ShareConfig.supportWXPlatform and supportWXCirclePlatform): keeps the app id, link and
 * title of a WeChat share. No WeChat sign-in service here (see UMSsoHandler).
 */
public class UMWXHandler extends UMSsoHandler {
    private final String mPackage;
    private final String mAppId;
    private final String mTargetUrl;
    private final boolean mCircle;
    private String mTitle;

    UMWXHandler(Context context, String appId, String targetUrl, boolean circle) {
        mPackage = context.getPackageName();
        mAppId = appId;
        mTargetUrl = targetUrl;
        mCircle = circle;
    }

    /** Title of a share to a WeChat friend. */
    public void setWXTitle(String title) {
        mTitle = title;
    }

    /** Title of a share to the WeChat moments. */
    public void setCircleTitle(String title) {
        mTitle = title;
    }

    @Override
    protected SHARE_MEDIA getPlatform() {
        return mCircle ? SHARE_MEDIA.WEIXIN_CIRCLE : SHARE_MEDIA.WEIXIN;
    }

    @Override
    public String toString() {
        return "UMWXHandler[" + getPlatform() + ", app=" + mAppId + " for " + mPackage
                + ", title=" + mTitle + ", url=" + mTargetUrl + "]";
    }
}
