// Stand-in for the Firebase analytics connector's listener holder, one for each registered component.
package com.google.firebase.analytics.connector.internal;

import com.google.android.gms.measurement.AppMeasurement;

/**
 * Holds a component's listener with the measurement service it listens to.
 */
public abstract class a_2 {
    public final AppMeasurement a;
    public final com.google.firebase.analytics.a.a_2.b_2 b;

    a_2(AppMeasurement measurement, com.google.firebase.analytics.a.a_2.b_2 listener) {
        this.a = measurement;
        this.b = listener;
    }
}
