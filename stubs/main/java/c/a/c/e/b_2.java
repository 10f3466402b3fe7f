// Stand-in for the Firebase event handler that a subscriber calls.
package c.a.c.e;

/**
 * Handles one published event of type T.
 */
public interface b_2<T> {
    void a(a_2<T> event);
}
