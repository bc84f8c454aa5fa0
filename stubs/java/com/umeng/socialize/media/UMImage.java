package com.umeng.socialize.media;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Stand-in for the Umeng social SDK's UMImage: an image to share, given by URL or by drawable
 * resource. It is only recorded with the share request; there is no share service here.
 */
public class UMImage implements ShareMedia {
    private final String mUrl;
    private final int mResId;
    private final String mPackage;

    public UMImage(Context context, String url) {
        mUrl = url;
        mResId = 0;
        mPackage = context.getPackageName();
    }

    public UMImage(Context context, int resId) {
        mUrl = null;
        mResId = resId;
        mPackage = context.getPackageName();
    }

    @Override
    public SHARE_MEDIA getTargetPlatform() {
        return null;
    }

    @Override
    public String toString() {
        return mUrl != null ? "UMImage[" + mUrl + "]" : "UMImage[" + mPackage + ":0x" + Integer.toHexString(mResId) + "]";
    }
}
