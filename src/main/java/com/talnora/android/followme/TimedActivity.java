package com.talnora.android.followme;

import android.app.Activity;

/**
 * A plain show activity that tells the application when it comes to the front and leaves it.
 */
public class TimedActivity extends Activity {

    @Override
    protected void onPostResume() {
        super.onPostResume();
        FMApplication.activityResumed(this, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        FMApplication.activityPaused();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FMApplication.activityStopped(this);
    }
}
