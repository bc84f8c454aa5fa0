/*
 * Keeps at most one platform MediaRecorder at a time. start builds, prepares and starts it and
 * stores it in mRecorder; stop stops, releases and clears it. Both are synchronized on the
 * instance, so calls from several threads cannot interleave. Each outcome is an empty message sent
 * to the handler and handled on that handler's thread.
 */
package com.ralrano.utils;

import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import java.io.File;

/**
 * Records the microphone into a file with the platform's MediaRecorder (AAC audio in an MPEG-4
 * container, one channel, the given sample rate). The handler set with setHandle hears what
 * happens: message 0 when recording has started, 1 when it has stopped and the file is complete,
 * 2 when recording could not start or produced nothing.
 */
public class RecMicToMp3 {

    private static final String TAG = "RecMicToMp3";

    private static final int MSG_STARTED = 0;
    private static final int MSG_STOPPED = 1;
    private static final int MSG_FAILED = 2;

    private final String mFilePath;
    private final int mSampleRate;
    private Handler mHandler;
    /**
     * Non-null exactly while a recording runs, so it doubles as the running flag for start and
     * stop.
     */
    private MediaRecorder mRecorder;

    public RecMicToMp3(String filePath, int sampleRate) {
        mFilePath = filePath;
        mSampleRate = sampleRate;
    }

    public void setHandle(Handler handler) {
        mHandler = handler;
    }

    /** Starts recording, replacing the file; does nothing while a recording runs. */
    public synchronized void start() {
        if (mRecorder != null) {
            return;
        }
        File file = new File(mFilePath);
        // The parent directory is made first, so that a path in a new directory can still be
        // opened when the recorder prepares.
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory()) {
            dir.mkdirs();
        }
        MediaRecorder recorder = new MediaRecorder();
        try {
            // These calls follow the order MediaRecorder requires: source, format, encoder and its
            // settings, output file, prepare, start. An exception at any step counts as a failed
            // start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioSamplingRate(mSampleRate);
            recorder.setAudioChannels(1);
            recorder.setOutputFile(mFilePath);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.w(TAG, "cannot start recording: " + e);
            // The failed recorder is released and mRecorder stays null, so a later start begins
            // again from scratch.
            recorder.release();
            send(MSG_FAILED);
            return;
        }
        mRecorder = recorder;
        send(MSG_STARTED);
    }

    /** Stops the recording and completes the file; does nothing when none runs. */
    public synchronized void stop() {
        MediaRecorder recorder = mRecorder;
        if (recorder == null) {
            return;
        }
        // Cleared before stopping, so even when stop throws, a second call returns at once instead
        // of touching the released recorder.
        mRecorder = null;
        boolean complete = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // Stopping right after starting leaves no valid audio.
            Log.w(TAG, "recording produced no audio: " + e);
            complete = false;
            // The unusable file is deleted before MSG_FAILED is sent.
            new File(mFilePath).delete();
        } finally {
            recorder.release();
        }
        send(complete ? MSG_STOPPED : MSG_FAILED);
    }

    private void send(int what) {
        // With no handler set the message is dropped, so setHandle must come before start to hear
        // the started message.
        if (mHandler != null) {
            mHandler.sendEmptyMessage(what);
        }
    }
}
