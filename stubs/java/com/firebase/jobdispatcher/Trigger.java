/*
 * Stand-in for the Firebase JobDispatcher library's Trigger (no registry serves that library).
 */
package com.firebase.jobdispatcher;

/**
 * When a job may run: within a window of seconds from now.
 */
public final class Trigger {

    private Trigger() {
    }

    public static Trigger executionWindow(int windowStart, int windowEnd) {
        return new Trigger();
    }
}
