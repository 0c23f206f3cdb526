/*
 * Stand-in for the Firebase JobDispatcher library's FirebaseJobDispatcher (no registry serves
 * that library). It schedules through its driver; the GooglePlayDriver stand-in is never
 * available (no Google Play services here), so nothing is scheduled or cancelled.
 */
package com.firebase.jobdispatcher;

/**
 * Schedules and cancels jobs through a driver.
 */
public class FirebaseJobDispatcher {

    public static final int SCHEDULE_RESULT_NO_DRIVER_AVAILABLE = 2;

    public static final int CANCEL_RESULT_SUCCESS = 0;
    public static final int CANCEL_RESULT_NO_DRIVER_AVAILABLE = 2;

    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /**
     * Schedules the job, or throws ScheduleFailedException when the driver can't take it.
     */
    public void mustSchedule(Job job) {
        if (!driver.isAvailable()) {
            throw new ScheduleFailedException("schedule failed: " + SCHEDULE_RESULT_NO_DRIVER_AVAILABLE + " (no driver available), tag = " + job.tag);
        }
    }

    /**
     * Cancels the job with the tag; returns a CANCEL_RESULT_ code.
     */
    public int cancel(String tag) {
        return driver.isAvailable() ? CANCEL_RESULT_SUCCESS : CANCEL_RESULT_NO_DRIVER_AVAILABLE;
    }

    /**
     * Thrown by mustSchedule when a job could not be scheduled.
     */
    public static final class ScheduleFailedException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        public ScheduleFailedException(String message) {
            super(message);
        }
    }
}
