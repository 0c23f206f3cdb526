/*
 * Stand-in for the Firebase JobDispatcher library's RetryStrategy (no registry serves that
 * library).
 */
package com.firebase.jobdispatcher;

/**
 * How a failed job is retried.
 */
public final class RetryStrategy {

    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy();

    private RetryStrategy() {
    }
}
