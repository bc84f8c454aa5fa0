package com.umeng.socialize.media;

/**
 * Part of the stand-in for the Umeng social SDK: the text, title, link and image prepared for one
 * share target. Kept only to be recorded with the share request; no share service here.
 */
public abstract class BaseShareContent implements ShareMedia {
    private String mContent;
    private String mTitle;
    private String mTargetUrl;
    private UMImage mImage;

    public void setShareContent(String content) {
        mContent = content;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setTargetUrl(String targetUrl) {
        mTargetUrl = targetUrl;
    }

    public void setShareMedia(UMImage image) {
        mImage = image;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[title=" + mTitle + ", content=" + mContent
                + ", url=" + mTargetUrl + ", image=" + mImage + "]";
    }
}
