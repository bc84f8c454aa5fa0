package com.umeng.socialize.controller;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.ShareMedia;
import com.umeng.socialize.sso.ShareConfig;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Umeng social SDK's UMSocialService, the share controller. Sharing goes through
 * the targets' (WeChat, Sina Weibo) sign-in services, and there are none here: this stand-in
 * keeps the text and media the program sets, and on postShare records the request in a
 * SocializeEntity, logs it, and calls the listeners back with onStart and then onComplete with
 * status -101 (not signed in; the program's listeners read 200 as done and -101 as "not
 * authorized"). A toast tells the outcome unless the config's toast was closed.
 */
public class UMSocialService {
    private static final String TAG = "UMSocialService";
    /** Status of a share whose target could not be signed in to. */
    private static final int STATUS_NOT_AUTHORIZED = -101;

    private final String mDescriptor;
    private final ShareConfig mConfig = new ShareConfig();
    private final List<SocializeListeners.SnsPostListener> mListeners = new ArrayList<SocializeListeners.SnsPostListener>();
    private final Map<SHARE_MEDIA, ShareMedia> mTargetMedia = new EnumMap<SHARE_MEDIA, ShareMedia>(SHARE_MEDIA.class);
    private String mContent;
    private ShareMedia mMedia;

    UMSocialService(String descriptor) {
        mDescriptor = descriptor;
    }

    public ShareConfig getConfig() {
        return mConfig;
    }

    /** The text shared to a target that has no content of its own. */
    public void setShareContent(CharSequence content) {
        mContent = content == null ? null : content.toString();
    }

    /** An image for every target, or the content prepared for one target. */
    public void setShareMedia(ShareMedia media) {
        if (media == null) {
            return;
        }
        SHARE_MEDIA target = media.getTargetPlatform();
        if (target == null) {
            mMedia = media;
        } else {
            mTargetMedia.put(target, media);
        }
    }

    /** Adds a listener told about every later share. */
    public void registerListener(SocializeListeners.SnsPostListener listener) {
        if (listener != null) {
            synchronized (mListeners) {
                mListeners.add(listener);
            }
        }
    }

    /** Shares the content set for this target; the registered listeners and this one are told. */
    public void postShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
        List<SocializeListeners.SnsPostListener> listeners;
        synchronized (mListeners) {
            listeners = new ArrayList<SocializeListeners.SnsPostListener>(mListeners);
        }
        if (listener != null) {
            listeners.add(listener);
        }
        // onStart and onComplete both run on the caller's thread before postShare returns, whereas
        // the SDK reports completion only after its share request ends.
        for (SocializeListeners.SnsPostListener l : listeners) {
            l.onStart();
        }

        ShareMedia media = mTargetMedia.get(platform);
        SocializeEntity entity = new SocializeEntity(mDescriptor, mContent, media != null ? media : mMedia);
        Log.i(TAG, "share to " + platform + " not sent, no " + platform + " sign-in here: " + entity);
        if (mConfig.isToastShown() && context != null) {
            Toast.makeText(context, "Share to " + platform + " failed [" + STATUS_NOT_AUTHORIZED + "]",
                    Toast.LENGTH_SHORT).show();
        }

        for (SocializeListeners.SnsPostListener l : listeners) {
            l.onComplete(platform, STATUS_NOT_AUTHORIZED, entity);
        }
    }
}
