// Stand-in for the Google Play services precondition checks.
package com.google.android.gms.common.internal;

/**
 * Argument checks.
 */
public final class p {
    private p() {
    }

    /**
     * Returns reference, or throws NullPointerException when it is null.
     */
    public static <T> T a(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
