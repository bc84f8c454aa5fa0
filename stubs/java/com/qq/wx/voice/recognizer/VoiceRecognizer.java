package com.qq.wx.voice.recognizer;

import android.util.Log;

/**
 * Stand-in for the Tencent (WeChat) voice recognition SDK's VoiceRecognizer. Recognition is done
 * by Tencent's service, which is not here, so no recording is ever under way: the program only
 * cancels, and cancel logs that there was nothing to stop.
 */
public class VoiceRecognizer {
    private static final String TAG = "VoiceRecognizer";
    private static VoiceRecognizer sInstance;

    private VoiceRecognizer() {
    }

    public static synchronized VoiceRecognizer shareInstance() {
        if (sInstance == null) {
            sInstance = new VoiceRecognizer();
        }
        return sInstance;
    }

    /** Stops the recording under way, if any. */
    public void cancel() {
        Log.i(TAG, "cancel: no recording under way (no voice recognition service here)");
    }
}
