// Stand-in for Firebase Crash Reporting (not served by any registry): accepts the calls and logs them.
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    private FirebaseCrash() {
    }

    /** Adds a line to the (here: logcat only) crash log. */
    public static void log(String message) {
        Log.i(TAG, "log: " + message);
    }

    /** Writes to logcat at the given priority and adds the line to the crash log. */
    public static void logcat(int priority, String tag, String message) {
        Log.println(priority, tag, message);
        Log.i(TAG, "logcat: " + tag + ": " + message);
    }

    /** Reports a non-fatal exception; here it is only written to logcat. */
    public static void report(Throwable throwable) {
        Log.w(TAG, "report", throwable);
    }
}
