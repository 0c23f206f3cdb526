/*
 * Stand-in for the Play licensing library's LicenseCheckerCallback (no registry serves that
 * library). Holds only what the app calls: the three answers and the application error codes.
 */
package com.google.android.vending.licensing;

/**
 * Receives the answer of a LicenseChecker.checkAccess call.
 */
public interface LicenseCheckerCallback {

    int ERROR_INVALID_PACKAGE_NAME = 1;
    int ERROR_NON_MATCHING_UID = 2;
    int ERROR_NOT_MARKET_MANAGED = 3;
    int ERROR_CHECK_IN_PROGRESS = 4;
    int ERROR_INVALID_PUBLIC_KEY = 5;
    int ERROR_MISSING_PERMISSION = 6;

    /**
     * The licence is valid; reason is a Policy code.
     */
    void allow(int reason);

    /**
     * The licence is refused; reason is a Policy code.
     */
    void dontAllow(int reason);

    /**
     * The check could not be run; errorCode is one of the ERROR_ codes above.
     */
    void applicationError(int errorCode);
}
