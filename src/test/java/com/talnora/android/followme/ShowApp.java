package com.talnora.android.followme;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The start: mvn -q test-compile exec:java [-Duri=<scheme>://<host>?...] (see README). */
public class ShowApp {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppViewer.class);
        for (Failure f : result.getFailures()) System.out.println(f.getTrace());
        // Robolectric leaves a non-daemon main thread behind; exit so exec:java does not wait for it
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
