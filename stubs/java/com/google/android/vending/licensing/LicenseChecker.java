/*
 * Stand-in for the Play licensing library's LicenseChecker (no registry serves that library).
 * There is no licence server to ask: every check is refused with Policy.NOT_LICENSED.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Asks for the app's licence and answers the callback on the main thread, after the caller's
 * current step, as a server answer would arrive.
 */
public class LicenseChecker {

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.dontAllow(Policy.NOT_LICENSED));
    }
}
