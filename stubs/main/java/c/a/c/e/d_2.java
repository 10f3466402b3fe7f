// Stand-in for the Firebase event subscriber that the analytics connector b_2 subscribes through.
package c.a.c.e;

import java.util.concurrent.Executor;

/**
 * Subscribes a handler to events of one type; the handler runs on the given executor.
 */
public interface d_2 {
    <T> void a(Class<T> type, Executor executor, b_2<? super T> handler);
}
