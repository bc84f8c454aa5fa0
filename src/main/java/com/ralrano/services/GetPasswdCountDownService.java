/*
 * Gives CountDownService a static flag and an observable of its own, so this countdown never
 * shares state with the other subclass. Screens register through the static addObserver and
 * deleteObserver, which work whether or not the service is running. An observer stays registered,
 * and keeps getting notices, until it is deleted.
 */
package com.ralrano.services;

import java.util.Observer;

/**
 * Counts down the wait before another password-reset code may be asked for (see
 * CountDownService for the commands and what observers get).
 */
public class GetPasswdCountDownService extends CountDownService {

    /**
     * True from the start of a countdown until it ends or is stopped.
     */
    public static boolean isCountDowning = false;

    /**
     * Static, so the same observable outlives each service instance and can be reached before one
     * exists.
     */
    private static final CountDownObservable sObservable = new CountDownObservable();

    /**
     * The observable this countdown is published through.
     */
    public static class CountDownObservable extends PublishingObservable {
    }

    public static void addObserver(Observer observer) {
        sObservable.addObserver(observer);
    }

    /**
     * Deleting an observer that was never added does nothing.
     */
    public static void deleteObserver(Observer observer) {
        sObservable.deleteObserver(observer);
    }

    @Override
    protected PublishingObservable getObservable() {
        return sObservable;
    }

    @Override
    protected boolean isCounting() {
        return isCountDowning;
    }

    @Override
    protected void setCounting(boolean counting) {
        isCountDowning = counting;
    }
}
