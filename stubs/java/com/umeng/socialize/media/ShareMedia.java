package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Part of the stand-in for the Umeng social SDK: what UMSocialService.setShareMedia accepts (an
 * image, or the content prepared for one share target).
 */
public interface ShareMedia {
    /** The target this media is prepared for, or null when it serves every target. */
    SHARE_MEDIA getTargetPlatform();
}
