/*
 * Sleeps 600 ms, a tenth of a second past the guard's window, and keeps the interrupt flag if the
 * sleep is cut short.
 */
package com.ralrano.retain;

/**
 * The library's screens drop a tap that comes within half a second of the one before
 * (GKUtils.isFastDoubleClick, on the real clock); a test taps as a person would, after a pause.
 */
final class Taps {

    private Taps() {
    }

    static void pause() {
        try {
            Thread.sleep(600);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
