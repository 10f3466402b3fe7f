package com.quamera.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Host helper: waits for work done on real background threads (Picasso, AsyncTask). In PAUSED looper
 * mode the clock is fake: delayed messages only run when it advances, so advance it while polling.
 */
public final class Waits {
    private Waits() {}

    public static void until(String what, BooleanSupplier condition, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for: " + what);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Advance the fake clock by {@code millis} (running due main-looper work) and give real threads a moment. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
}
