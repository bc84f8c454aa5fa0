package com.ralrano.services;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;

import java.util.Observable;
import java.util.Observer;

/**
 * Counts down the wait before another password-reset code may be asked for. Started with intent
 * flags 5 it starts the countdown (unless one is running), with flags 0 it stops it. While it
 * runs, observers get the remaining milliseconds as a String every second, and the Integer 4 when
 * the countdown has ended or was stopped.
 */
public class GetPasswdCountDownService extends Service {

    private static final int COMMAND_START = 5;
    private static final int COMMAND_STOP = 0;
    private static final int NOTIFY_FINISHED = 4;
    private static final long COUNT_DOWN_MILLIS = 60 * 1000;
    private static final long TICK_MILLIS = 1000;

    /**
     * True from the start of a countdown until it ends or is stopped.
     */
    public static boolean isCountDowning = false;

    private static final CountDownObservable sObservable = new CountDownObservable();

    private CountDownTimer mTimer;

    /**
     * The observable the countdown is published through.
     */
    public static class CountDownObservable extends Observable {
        void publish(Object data) {
            setChanged();
            notifyObservers(data);
        }
    }

    public static void addObserver(Observer observer) {
        sObservable.addObserver(observer);
    }

    public static void deleteObserver(Observer observer) {
        sObservable.deleteObserver(observer);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int command = intent == null ? COMMAND_STOP : intent.getFlags();
        if (command == COMMAND_START) {
            if (!isCountDowning) {
                startCountDown();
            }
        } else if (command == COMMAND_STOP) {
            stopCountDown();
        }
        return START_NOT_STICKY;
    }

    private void startCountDown() {
        isCountDowning = true;
        mTimer = new CountDownTimer(COUNT_DOWN_MILLIS, TICK_MILLIS) {
            @Override
            public void onTick(long millisUntilFinished) {
                sObservable.publish(String.valueOf(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                mTimer = null;
                isCountDowning = false;
                sObservable.publish(NOTIFY_FINISHED);
                stopSelf();
            }
        };
        mTimer.start();
    }

    private void stopCountDown() {
        endCountDown();
        stopSelf();
    }

    /**
     * Cancels a running countdown and tells the observers it is over.
     */
    private void endCountDown() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (isCountDowning) {
            isCountDowning = false;
            sObservable.publish(NOTIFY_FINISHED);
        }
    }

    @Override
    public void onDestroy() {
        endCountDown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
