package com.quamera.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Host launcher (not app code): main() runs the app's launcher activity in Robolectric (see LaunchScreen). */
public final class AppLauncher {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(LaunchScreen.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        // Robolectric's main thread and Picasso's threads are non-daemon: exit explicitly,
        // otherwise exec:java waits for them forever.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
