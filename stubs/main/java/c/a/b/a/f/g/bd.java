// Stand-in for the Google measurement client behind the measurement wrapper a_2: keeps everything in memory.
package c.a.b.a.f.g;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.measurement.a.a_2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * One client a process, made by the first factory call. Events and conditional user properties are
 * Bundles ("origin", "name", "params" for an event; a conditional property is the Bundle it was set with,
 * "name" naming it); user properties map name to value.
 */
public class bd {
    private static bd instance;

    /** Logged events, oldest first. */
    public final List<Bundle> events = new ArrayList<>();
    public final Map<String, Object> userProperties = new LinkedHashMap<>();
    public final List<Bundle> conditionalProperties = new ArrayList<>();
    /** Ad units whose exposure has begun and not yet ended. */
    public final Set<String> adUnits = new HashSet<>();
    private final String first;
    private final String second;
    /**
     * This stub makes a fresh random id for each process, whereas the measurement service keeps an
     * app's instance id across launches.
     */
    private final String instanceId = UUID.randomUUID().toString();
    private String screenName;
    private String screenClass;
    private long eventId;
    private a_2 wrapper;

    private bd(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public static bd a(Context context) {
        return a(context, null, null, null, null);
    }

    /**
     * The process's client; the first call's first two strings are kept (f() and g()), the rest unused.
     */
    public static synchronized bd a(Context context, String first, String second, String third,
            Bundle bundle) {
        if (instance == null) {
            instance = new bd(first, second);
        }
        return instance;
    }

    /**
     * The wrapper that forwards to this client.
     */
    public synchronized a_2 a() {
        if (wrapper == null) {
            wrapper = new a_2(this);
        }
        return wrapper;
    }

    /**
     * A new event id, counting from 1.
     */
    public synchronized long d() {
        return ++eventId;
    }

    /**
     * Conditional user properties of an origin (null: any) whose name starts with prefix (null: any).
     */
    public synchronized List<Bundle> a(String origin, String prefix) {
        List<Bundle> found = new ArrayList<>();
        for (Bundle property : conditionalProperties) {
            if ((origin == null || origin.equals(property.getString("origin")))
                    && (prefix == null || String.valueOf(property.getString("name")).startsWith(prefix))) {
                found.add(new Bundle(property));
            }
        }
        return found;
    }

    /**
     * User properties whose name starts with prefix (null: any); internal ones, named "_...", only when
     * asked for. The origin is not kept with a property.
     */
    public synchronized Map<String, Object> a(String origin, String prefix, boolean includeInternal) {
        Map<String, Object> found = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : userProperties.entrySet()) {
            String name = e.getKey();
            if ((prefix == null || name.startsWith(prefix)) && (includeInternal || !name.startsWith("_"))) {
                found.put(name, e.getValue());
            }
        }
        return found;
    }

    /**
     * Runs an action request; no action is known, so a wanted reply is an empty Bundle, else null.
     */
    public Bundle a(Bundle action, boolean wantReply) {
        return wantReply ? new Bundle() : null;
    }

    public synchronized void a(Activity activity, String name, String className) {
        this.screenName = name;
        this.screenClass = className;
    }

    /**
     * Begins the exposure of an ad unit.
     */
    public synchronized void a(String adUnit) {
        adUnits.add(adUnit);
    }

    /**
     * Ends the exposure of an ad unit.
     */
    public synchronized void b(String adUnit) {
        adUnits.remove(adUnit);
    }

    /**
     * Logs an event.
     */
    public synchronized void b(String origin, String name, Bundle params) {
        Bundle event = new Bundle();
        event.putString("origin", origin);
        event.putString("name", name);
        event.putBundle("params", params == null ? new Bundle() : new Bundle(params));
        events.add(event);
    }

    /**
     * Sets a user property; a null value removes it.
     */
    public synchronized void a(String origin, String name, Object value) {
        if (value == null) {
            userProperties.remove(name);
        } else {
            userProperties.put(name, value);
        }
    }

    /**
     * Clears the conditional user property named name.
     */
    public synchronized void a(String name, String clearEventName, Bundle clearEventParams) {
        for (int i = conditionalProperties.size() - 1; i >= 0; i--) {
            if (name.equals(conditionalProperties.get(i).getString("name"))) {
                conditionalProperties.remove(i);
            }
        }
    }

    /**
     * Sets a conditional user property, replacing one of the same name.
     */
    public synchronized void a(Bundle property) {
        a(String.valueOf(property.getString("name")), null, null);
        conditionalProperties.add(new Bundle(property));
    }

    /**
     * At most 25 user properties for any origin.
     */
    public int c(String origin) {
        return 25;
    }

    /** App instance id, made once a client. */
    public String b() {
        return instanceId;
    }

    /** Current screen name. */
    public synchronized String c() {
        return screenName;
    }

    /** Current screen class. */
    public synchronized String e() {
        return screenClass;
    }

    /** First string given at start. */
    public String f() {
        return first;
    }

    /** Second string given at start. */
    public String g() {
        return second;
    }
}
