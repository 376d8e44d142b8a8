/*
 * Keeps the screen on while this activity is shown and sets up the QRFinder singleton once. Later
 * creations leave the singleton as it is.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

public class QRActivity extends Activity {
    private View resultView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The application context is passed, so the singleton holds no reference to this activity.
        QRFinder.init(getApplication());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
