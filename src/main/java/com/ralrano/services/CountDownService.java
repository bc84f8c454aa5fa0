/*
 * Turns each start command into a start or a stop of a CountDownTimer, and sends every tick and
 * the end through the subclass's observable. The subclass's static flag, not mTimer, decides
 * whether a start is ignored, so it holds across service instances. endCountDown is the one path
 * that clears the flag on cancel; both a stop command and onDestroy use it. It publishes the end
 * notice only while the flag is set, so each countdown ends with a single notice.
 */
package com.ralrano.services;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;

import java.util.Observable;

/**
 * A one-minute countdown run as a service. Started with intent flags 5 it starts the countdown
 * (unless one is running), with flags 0 it stops it. While it runs, observers get the remaining
 * milliseconds as a String every second, and the Integer 4 when the countdown has ended or was
 * stopped. Each subclass keeps its own static state (its isCountDowning flag and its observable),
 * reached through the abstract methods, so the countdowns run independently.
 */
public abstract class CountDownService extends Service {

    /**
     * Commands are read from the intent's flags value, not from an extra.
     */
    private static final int COMMAND_START = 5;
    private static final int COMMAND_STOP = 0;
    private static final int NOTIFY_FINISHED = 4;
    /**
     * 60 s with a 1 s tick: each tick reports the milliseconds left as text, a little under 60000
     * at first and falling by about 1000 each time.
     */
    private static final long COUNT_DOWN_MILLIS = 60 * 1000;
    private static final long TICK_MILLIS = 1000;

    private CountDownTimer mTimer;

    /**
     * An observable that the service can publish through.
     */
    public static class PublishingObservable extends Observable {
        void publish(Object data) {
            setChanged();
            notifyObservers(data);
        }
    }

    /**
     * The subclass's own observable.
     */
    protected abstract PublishingObservable getObservable();

    /**
     * The subclass's own isCountDowning flag.
     */
    protected abstract boolean isCounting();

    protected abstract void setCounting(boolean counting);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as a stop. Flags other than 5 or 0 do nothing, and START_NOT_STICKY
        // is still returned.
        int command = intent == null ? COMMAND_STOP : intent.getFlags();
        if (command == COMMAND_START) {
            // A second start while counting keeps the running timer rather than restarting it.
            if (!isCounting()) {
                startCountDown();
            }
        } else if (command == COMMAND_STOP) {
            stopCountDown();
        }
        return START_NOT_STICKY;
    }

    private void startCountDown() {
        // The flag is set before the timer starts, so a start command that follows at once sees
        // it.
        setCounting(true);
        mTimer = new CountDownTimer(COUNT_DOWN_MILLIS, TICK_MILLIS) {
            @Override
            public void onTick(long millisUntilFinished) {
                getObservable().publish(String.valueOf(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                // Cleared before the end notice, so the endCountDown in the onDestroy that
                // stopSelf leads to finds no timer; with the flag already false, it sends no
                // second notice.
                mTimer = null;
                setCounting(false);
                getObservable().publish(NOTIFY_FINISHED);
                stopSelf();
            }
        };
        mTimer.start();
    }

    private void stopCountDown() {
        // endCountDown runs first so observers hear the end before the service stops; onDestroy
        // then calls it again with nothing left to do.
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
        if (isCounting()) {
            setCounting(false);
            getObservable().publish(NOTIFY_FINISHED);
        }
    }

    @Override
    public void onDestroy() {
        // Also covers a service destroyed without a stop command.
        endCountDown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
