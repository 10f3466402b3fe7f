// Stand-in for the Google measurement service behind the analytics connector: keeps the logged events in memory.
package com.google.android.gms.measurement;

import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Collects the events the connector logs while data collection is on.
 */
public class AppMeasurement {
    /** Whether events are collected; starts from "dataCollectionDefaultEnabled" (true when absent). */
    public volatile boolean collectionEnabled;
    /** Logged events, oldest first, each a Bundle with "origin", "name" and "params". */
    public final List<Bundle> events = new CopyOnWriteArrayList<>();

    private AppMeasurement(boolean collectionEnabled) {
        this.collectionEnabled = collectionEnabled;
    }

    /**
     * A new measurement service set up by the start Bundle.
     */
    public static AppMeasurement a(Context context, Bundle settings) {
        return new AppMeasurement(settings.getBoolean("dataCollectionDefaultEnabled", true));
    }

    /**
     * Switches data collection on or off.
     */
    public void a(boolean enabled) {
        this.collectionEnabled = enabled;
    }

    /**
     * Keeps the event, with a copy of its parameters, while data collection is on.
     */
    public void logEventInternal(String origin, String name, Bundle params) {
        if (!collectionEnabled) {
            return;
        }
        Bundle event = new Bundle();
        event.putString("origin", origin);
        event.putString("name", name);
        event.putBundle("params", new Bundle(params));
        events.add(event);
    }
}
