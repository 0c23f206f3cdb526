/*
 * Stand-in for the Play licensing library's Policy (no registry serves that library): decides
 * from the licence server's answers whether the app may run. Holds only the answer code the
 * stand-in checker gives.
 */
package com.google.android.vending.licensing;

public interface Policy {

    /**
     * The licence is refused (LicenceCheckerGoogle shows its licence error dialog for it).
     */
    int NOT_LICENSED = 561;
}
