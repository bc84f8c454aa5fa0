package com.umeng.socialize.bean;

/**
 * Stand-in for the Umeng social SDK's SHARE_MEDIA: the share targets this program names.
 * Sharing needs the targets' sign-in services, which are not here (see UMSocialService).
 */
public enum SHARE_MEDIA {
    WEIXIN,
    WEIXIN_CIRCLE,
    SINA
}
