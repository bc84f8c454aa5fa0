package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

/**
 * Stand-in for the Umeng social SDK's SocializeListeners: the listener interfaces the program
 * implements. The local UMSocialService calls them back (no share service here).
 */
public class SocializeListeners {
    private SocializeListeners() {
    }

    /** Told when a share request starts and when it ends, with a status code (200 is done). */
    public interface SnsPostListener {
        void onStart();

        void onComplete(SHARE_MEDIA platform, int statusCode, SocializeEntity entity);
    }
}
