package com.talnora.android.followme;

import android.content.Context;
import android.util.Log;

/**
 * App trace log: lines go to the Android log under the app's label, set once from the first
 * activity that starts.
 */
public class FMLog {

    private static String tag = "FMLog";

    public static void init(Context context) {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        if (label != null && label.length() > 0) {
            tag = label.toString();
        }
    }

    public static void out(String message) {
        Log.i(tag, message);
    }
}
