// Stand-in for the Firebase analytics connector's holder of the in-app messaging ("fiam") listener.
package com.google.firebase.analytics.connector.internal;

import com.google.android.gms.measurement.AppMeasurement;

/**
 * The "fiam" listener holder.
 */
public class c_2 extends a_2 {
    public c_2(AppMeasurement measurement, com.google.firebase.analytics.a.a_2.b_2 listener) {
        super(measurement, listener);
    }
}
