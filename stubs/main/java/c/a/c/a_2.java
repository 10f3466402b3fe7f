// Stand-in for the Firebase event that data collection was switched on or off.
package c.a.c;

/**
 * Data-collection change: a is the new setting.
 */
public class a_2 {
    public final boolean a;

    public a_2(boolean enabled) {
        this.a = enabled;
    }
}
