// Stand-in for the Firebase crash reporter: writes to the Android log instead of a crash service.
package com.google.firebase.crash;

import android.util.Log;

/**
 * Crash-report messages and caught exceptions, written to the log under the tag FirebaseCrash.
 */
public final class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    private FirebaseCrash() {
    }

    /**
     * Logs a diagnostic message that would go with the next report.
     */
    public static void log(String message) {
        Log.i(TAG, message);
    }

    /**
     * Logs a caught exception with its stack trace.
     */
    public static void report(Throwable throwable) {
        Log.e(TAG, "Reported: " + throwable, throwable);
    }
}
