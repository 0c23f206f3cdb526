/*
 * Provides static logging that sends each message to the Android log under one fixed tag and also
 * writes it as a tab-separated line to a debug file named by a string resource. init must run
 * first to store the context. Until then both outputs are skipped, because every level method and
 * log check the context. Each level method passes a one-letter level code to log for the file
 * line.
 */
package de.galdeto.boxtogo.utils;

import android.content.Context;
import android.text.format.DateFormat;

import de.galdeto.boxtogo.R;

import java.util.GregorianCalendar;

public class Log {

    private static Context context;

    public Log() {
    }

    public static void init(Context context) {
        Log.context = context;
    }

    private static void log(char level, String message) {
        if (context != null) {
            int processId = android.os.Process.myPid();
            // The pattern kk gives hours from 1 to 24; the line is timestamp, process id, level
            // letter and message, separated by tabs and ended by a newline.
            CharSequence timestamp = DateFormat.format("dd.MM kk:mm:ss", new GregorianCalendar().getTime());
            Tools.writeStringToSD(context, context.getString(R.string.debugFilename), timestamp + "\t" + processId + "\t" + level + "\t" + message + "\n", true);
        }
    }

    public static void d(String message) {
        if (context != null) {
            android.util.Log.d("de.galdeto.boxtogo", message);
        }
        log('D', message);
    }

    public static void w(String message) {
        if (context != null) {
            android.util.Log.w("de.galdeto.boxtogo", message);
        }
        log('W', message);
    }

    /**
     * Only the plain message reaches the file; the exception text and its stack trace go to the
     * Android log alone.
     */
    public static void w(String message, Exception e) {
        if (context != null) {
            android.util.Log.w("de.galdeto.boxtogo", message + "." + e + ": " + e.getMessage() + "\"" + Tools.stackTraceToString(e));
        }
        log('W', message);
    }

    public static void e(String message) {
        if (context != null) {
            android.util.Log.e("de.galdeto.boxtogo", message);
        }
        log('E', message);
    }

    public static void v(String message) {
        if (context != null) {
            android.util.Log.v("de.galdeto.boxtogo", message);
        }
        log('V', message);
    }

}
