// Stand-in for the Firebase event envelope that a subscriber's handler receives.
package c.a.c.e;

/**
 * One published event; a() is its payload.
 */
public class a_2<T> {
    private final T payload;

    /**
     * Keeps no event type, unlike Firebase's Event.
     */
    public a_2(T payload) {
        this.payload = payload;
    }

    public T a() {
        return payload;
    }
}
