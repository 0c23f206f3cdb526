/*
 * Stand-in for the Samsung Zirconia licence library's LicenseCheckListener (no registry serves
 * that library).
 */
package com.samsung.zirconia;

/**
 * Receives the answer of Zirconia.checkLicense.
 */
public interface LicenseCheckListener {

    void licenseCheckedAsValid();

    void licenseCheckedAsInvalid();
}
