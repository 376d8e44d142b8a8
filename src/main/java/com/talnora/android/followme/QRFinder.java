/*
 * Holds a process-wide QRFinder with a Context: init creates it only on the first call, later
 * calls are ignored, and get returns null until init has run.
 */
package com.talnora.android.followme;

import android.content.Context;

public class QRFinder {

    private static QRFinder qrFinder;
    private final Context context;

    public static void init(Context context) {
        if (qrFinder == null) {
            qrFinder = new QRFinder(context);
        }
    }

    private QRFinder(Context context) {
        this.context = context;
    }

    public static QRFinder get() {
        return qrFinder;
    }
}
