// Stand-in for the Google Play services object wrapper that the ad image interface l1 returns.
package c.a.b.a.c;

/**
 * An object handed across the ad service boundary in a wrapper.
 */
public interface a_2 {
}
