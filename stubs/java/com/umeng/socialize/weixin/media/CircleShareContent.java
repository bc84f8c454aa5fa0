package com.umeng.socialize.weixin.media;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseShareContent;

/**
 * Stand-in for the Umeng social SDK's CircleShareContent: the content prepared for a share to the
 * WeChat moments (circle). Only recorded; there is no share service here.
 */
public class CircleShareContent extends BaseShareContent {

    @Override
    public SHARE_MEDIA getTargetPlatform() {
        return SHARE_MEDIA.WEIXIN_CIRCLE;
    }
}
