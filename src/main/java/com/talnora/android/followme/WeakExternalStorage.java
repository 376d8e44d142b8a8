/*
 * Returns the app-specific external files directory, or null when external storage is unavailable.
 */
package com.talnora.android.followme;

import android.content.Context;

import java.io.File;

public class WeakExternalStorage {
    public static File getExternalStorage(Context context) {
        return context.getExternalFilesDir(null);
    }
}
