/*
 * Stand-in for the Firebase JobDispatcher library's Lifetime (no registry serves that library).
 */
package com.firebase.jobdispatcher;

/**
 * How long a scheduled job is kept.
 */
public final class Lifetime {

    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
