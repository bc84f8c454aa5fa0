package com.umeng.socialize.sso;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Stand-in for the Umeng social SDK's SinaSsoHandler: the Sina Weibo sign-in handler. No sign-in
 * service here (see UMSsoHandler).
 */
public class SinaSsoHandler extends UMSsoHandler {

    public SinaSsoHandler() {
    }

    @Override
    protected SHARE_MEDIA getPlatform() {
        return SHARE_MEDIA.SINA;
    }
}
