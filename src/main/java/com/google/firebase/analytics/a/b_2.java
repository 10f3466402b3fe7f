/*
 * Provides one process-wide connector over AppMeasurement. The static factory builds it on the
 * first call and hands back the same instance on later calls. The instance routes event logging
 * and named listener registration to that AppMeasurement. Registered listener wrappers are kept in
 * the concurrent map b, keyed by name, and a name is refused while it already has an entry there.
 */
package com.google.firebase.analytics.a;

import android.content.Context;
import android.os.Bundle;

import c.a.c.c_2;
import c.a.c.e.d_2;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.AppMeasurement;
import com.google.firebase.analytics.connector.internal.e_2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class b_2 implements a_2 {
    /**
     * Volatile so the double-checked setup below publishes a fully built instance to other
     * threads.
     */
    private static volatile a_2 c;
    private final AppMeasurement a;
    final Map<String, com.google.firebase.analytics.connector.internal.a_2> b;

    private b_2(AppMeasurement appMeasurement) {
        Preconditions.checkNotNull(appMeasurement);
        this.a = appMeasurement;
        this.b = new ConcurrentHashMap();
    }

    public static a_2 a(c_2 app, Context context, d_2 subscriber) {
        Preconditions.checkNotNull(app);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(subscriber);
        Preconditions.checkNotNull(context.getApplicationContext());
        // The outer test skips locking once c is set, and the inner test under the lock stops two
        // racing callers from both constructing.
        if (c == null) {
            synchronized (b_2.class) {
                if (c == null) {
                    Bundle bundle = new Bundle(1);
                    // Only when app.f() holds does the connector subscribe to c.a.c.a_2 events and
                    // pass app.e() as dataCollectionDefaultEnabled; otherwise the bundle stays
                    // empty.
                    if (app.f()) {
                        // Runnable::run delivers each event on the publishing thread; the handler
                        // takes the event's boolean a and applies it to the singleton's
                        // AppMeasurement under the class lock.
                        subscriber.a(c.a.c.a_2.class, Runnable::run, event -> {
                            boolean enabled = ((c.a.c.a_2) event.a()).a;
                            synchronized (b_2.class) {
                                ((com.google.firebase.analytics.a.b_2) c).a.a(enabled);
                            }
                        });
                        bundle.putBoolean("dataCollectionDefaultEnabled", app.e());
                    }
                    c = new com.google.firebase.analytics.a.b_2(AppMeasurement.a(context, bundle));
                }
            }
        }
        return c;
    }

    /**
     * True only for a non-empty name whose map entry exists and is non-null.
     */
    private final boolean a(String name) {
        return !name.isEmpty() && this.b.containsKey(name) && this.b.get(name) != null;
    }

    /**
     * Returns null when the name fails the d_2 check, is already registered, or is neither "fiam"
     * nor "crash"; "fiam" wraps the listener in c_2 and "crash" wraps it in e_2.
     */
    @Override
    public a_2.a_3 a(String name, a_2.b_2 listener) {
        Preconditions.checkNotNull(listener);
        if (!com.google.firebase.analytics.connector.internal.d_2.a(name)) {
            return null;
        }
        if (a(name)) {
            return null;
        }
        AppMeasurement appMeasurement = this.a;
        Object obj = "fiam".equals(name)
                ? new com.google.firebase.analytics.connector.internal.c_2(appMeasurement, listener)
                : "crash".equals(name) ? new e_2(appMeasurement, listener) : null;
        if (obj == null) {
            return null;
        }
        ((Map) this.b).put(name, obj);
        // The handle is an empty anonymous a_2.a_3; success is shown only by its being non-null.
        return new a_2.a_3() {};
    }

    @Override
    public void a(String origin, String name, Bundle bundle) {
        // A null bundle becomes an empty one so the checks can read it; the event reaches
        // AppMeasurement only if origin, name with bundle, and all three together pass d_2.
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (com.google.firebase.analytics.connector.internal.d_2.a(origin)) {
            if (com.google.firebase.analytics.connector.internal.d_2.a(name, bundle)) {
                if (com.google.firebase.analytics.connector.internal.d_2.a(origin, name, bundle)) {
                    this.a.logEventInternal(origin, name, bundle);
                }
            }
        }
    }
}
