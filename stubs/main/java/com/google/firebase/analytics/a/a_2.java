// Stand-in for the Firebase analytics connector interface, which b_2 implements.
package com.google.firebase.analytics.a;

import android.os.Bundle;

/**
 * Lets other components register an analytics listener and log events under their origin.
 */
public interface a_2 {
    /**
     * Registers the listener of a component ("fiam" or "crash"); null when refused.
     */
    a_3 a(String name, b_2 listener);

    /**
     * Logs an event for an origin once the origin, name and parameter checks pass.
     */
    void a(String origin, String name, Bundle params);

    /**
     * Handle of a registered listener.
     */
    interface a_3 {
    }

    /**
     * A component's analytics listener.
     */
    interface b_2 {
    }
}
