/*
 * Process-wide singleton that holds at most one DialogListener and forwards closeDialog calls to
 * it, while a flag records whether a listener is currently registered.
 */
package com.huawei.android.sdk.drm;

import android.util.Log;

public final class DialogTrigger {
    private static final String TAG = "DrmSDK.DialogTrigger";
    private static final Object lock = new Object();

    private static DialogTrigger instance;

    private DialogListener listener;

    private boolean listening = false;

    /**
     * Creates the single instance lazily under a lock, so concurrent first callers all get the
     * same object.
     */
    public static DialogTrigger getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new DialogTrigger();
            }
            return instance;
        }
    }

    private DialogTrigger() {
    }

    public void closeDialog() {
        if (listener != null) {
            listener.close();
        }
        Log.d(TAG, "closeDialog");
    }

    /**
     * A new listener replaces any earlier one, and passing null unregisters it and clears the
     * listening flag.
     */
    public void setListener(DialogListener listener) {
        this.listener = listener;

        if (listener == null) {
            listening = false;
        } else {
            listening = true;
        }
    }

    public boolean isListening() {
        return listening;
    }
}
