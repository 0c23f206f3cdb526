package de.galdeto.boxtogo.utils;

import android.widget.Toast;

/**
 * Class for expanding the duration of a toast.  This way an arbitrary amount of time
 * can be set for the Toast duration.
 */
public class ToastExpander {

    /**
     * Show the toast for the given duration.
     */
    public static void showFor(final Toast aToast, final long durationInMilliseconds) {
        // Use the short duration; the toast is shown repeatedly below.
        aToast.setDuration(Toast.LENGTH_SHORT);

        // Create a thread to show the toast for the required amount of time
        Thread toastThread = new Thread() {
            // How long the Toast has been shown so far
            long timeElapsed = 0L;

            // The condition is <=, so the toast is shown at least once, even for a duration of 0.
            // A duration of 4000 ms shows it about three times, ending near 5250 ms.
            public void run() {
                try {
                    // Elapsed time is measured on the clock per iteration, so the total can
                    // overrun the requested duration by up to one cycle.
                    while (timeElapsed <= durationInMilliseconds) {
                        // Take note of when we started showing the Toast
                        long startTime = System.currentTimeMillis();

                        aToast.show();

                        // Sleep for a bit, just short of how long a short Toast
                        // is actually shown for.
                        sleep(1750);

                        // Take note of when we finished showing the Toast
                        long endTime = System.currentTimeMillis();

                        // Add the length of time we showed the Toast for to
                        // the total time elapsed.
                        timeElapsed += (endTime - startTime);
                    }
                }

                catch (InterruptedException e) {}
            }
        };

        // An interrupt of this thread ends the repetition early.
        toastThread.start();
    }
}
