package com.umeng.socialize.bean;

import com.umeng.socialize.media.ShareMedia;

/**
 * Stand-in for the Umeng social SDK's SocializeEntity: the record of one share request (which
 * service descriptor posted it, the text and the media), handed to the post listeners. Nothing
 * is sent anywhere: there is no share service here.
 */
public class SocializeEntity {
    private final String mDescriptor;
    private final String mContent;
    private final ShareMedia mMedia;

    public SocializeEntity(String descriptor, String content, ShareMedia media) {
        mDescriptor = descriptor;
        mContent = content;
        mMedia = media;
    }

    @Override
    public String toString() {
        return "SocializeEntity[" + mDescriptor + ", content=" + mContent + ", media=" + mMedia + "]";
    }
}
