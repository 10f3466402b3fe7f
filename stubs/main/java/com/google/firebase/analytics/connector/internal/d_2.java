// Stand-in for the Firebase analytics connector's origin, event-name and parameter checks.
package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Decides which origins may use the connector and which events they may log.
 */
public final class d_2 {
    /** Components that may register a listener or log through the connector. */
    private static final Set<String> ORIGINS = new HashSet<>(Arrays.asList("fcm", "fiam", "crash"));
    /** Events the measurement logs on its own; only "crash" may log app_exception. */
    private static final Set<String> AUTOMATIC = new HashSet<>(Arrays.asList(
            "app_open", "first_open", "session_start", "user_engagement", "app_update", "app_remove",
            "app_exception"));
    /** Event and parameter names: a letter, then letters, digits or '_', 40 at most. */
    private static final Pattern NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_]{0,39}");
    private static final int MAX_PARAMS = 25;

    private d_2() {
    }

    /**
     * True for a known origin.
     */
    public static boolean a(String origin) {
        return origin != null && ORIGINS.contains(origin);
    }

    /**
     * True for a well-formed event name with at most 25 well-formed parameter names; names starting
     * "firebase_", "google_" or "ga_" are reserved.
     */
    public static boolean a(String name, Bundle params) {
        if (!isName(name) || params.size() > MAX_PARAMS) {
            return false;
        }
        for (String key : params.keySet()) {
            if (!isName(key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True unless the origin logs an event the measurement logs on its own.
     */
    public static boolean a(String origin, String name, Bundle params) {
        return !AUTOMATIC.contains(name) || ("crash".equals(origin) && "app_exception".equals(name));
    }

    private static boolean isName(String name) {
        return name != null && NAME.matcher(name).matches() && !name.startsWith("firebase_")
                && !name.startsWith("google_") && !name.startsWith("ga_");
    }
}
