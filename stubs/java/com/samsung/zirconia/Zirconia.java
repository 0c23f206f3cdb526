/*
 * Stand-in for the Samsung Zirconia licence library's Zirconia class (no registry serves that
 * library). There is no store licence to find here: every check is refused.
 */
package com.samsung.zirconia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Checks the app's store licence and tells the listener; getError gives the last result code
 * (0 success, 11 not purchased).
 */
public class Zirconia {

    private static final int EZIRCONIA_SUCCESS = 0;
    private static final int EZIRCONIA_NOT_PURCHASED = 11;

    private LicenseCheckListener listener;
    private int error = EZIRCONIA_SUCCESS;

    public Zirconia(Context context) {
    }

    public void setLicenseCheckListener(LicenseCheckListener listener) {
        this.listener = listener;
    }

    /**
     * The answer comes on the main thread after the caller's current step.
     */
    public void checkLicense(boolean checkOnline, boolean useCache) {
        error = EZIRCONIA_NOT_PURCHASED;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.licenseCheckedAsInvalid();
            }
        });
    }

    public int getError() {
        return error;
    }

    /**
     * Self-test of the library's internal values; the stand-in has none to test.
     */
    public void doVariablesTest() {
    }
}
