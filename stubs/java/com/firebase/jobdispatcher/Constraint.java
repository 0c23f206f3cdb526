/*
 * Stand-in for the Firebase JobDispatcher library's Constraint (no registry serves that library).
 */
package com.firebase.jobdispatcher;

/**
 * Conditions a job waits for.
 */
public final class Constraint {

    public static final int ON_ANY_NETWORK = 2;

    private Constraint() {
    }
}
