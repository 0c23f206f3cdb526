/*
 * Stand-in for the Huawei DRM SDK's TransparentState (a vendor SDK no registry serves): the state
 * a DRM check leaves for TransparentActivity, that is the activity that asked and the app-market
 * package to hand over to. Nothing in this app starts a DRM check, so no state is ever set and
 * TransparentActivity finds none.
 */
package com.huawei.android.sdk.drm;

import android.app.Activity;

final class TransparentState {

    private static Activity activity;
    private static String targetPackage;
    private static boolean waiting;

    private TransparentState() {
    }

    static Activity getActivity() {
        return activity;
    }

    static String getTargetPackage() {
        return targetPackage;
    }

    static void setWaiting(boolean waiting) {
        TransparentState.waiting = waiting;
    }

    /**
     * Forgets the pending check.
     */
    static void reset() {
        activity = null;
        targetPackage = null;
        waiting = false;
    }
}
