// Stand-in for the Firebase analytics connector's holder of the crash reporter ("crash") listener.
package com.google.firebase.analytics.connector.internal;

import com.google.android.gms.measurement.AppMeasurement;

/**
 * The "crash" listener holder.
 */
public class e_2 extends a_2 {
    public e_2(AppMeasurement measurement, com.google.firebase.analytics.a.a_2.b_2 listener) {
        super(measurement, listener);
    }
}
