/*
 * Stand-in for the Firebase JobDispatcher library's GooglePlayDriver (no registry serves that
 * library). The real driver hands jobs to Google Play services; this device has none, so the
 * driver is never available.
 */
package com.firebase.jobdispatcher;

import android.content.Context;

/**
 * Hands jobs to Google Play services' scheduler.
 */
public class GooglePlayDriver {

    public GooglePlayDriver(Context context) {
    }

    /**
     * Whether Google Play services can take jobs: never on this device.
     */
    boolean isAvailable() {
        return false;
    }
}
