// Stand-in for libGDX's AndroidXFragmentApplication (in no release): the served AndroidFragmentApplication does the work.
// Beside the activity, parent or target fragment, the fragment itself may take the Callbacks (as the map does).
package com.badlogic.gdx.backends.android;

import android.app.Activity;

public class AndroidXFragmentApplication extends AndroidFragmentApplication {

    @Override
    public void onAttach(Activity activity) {
        if (this instanceof Callbacks && !(activity instanceof Callbacks) && !(getParentFragment() instanceof Callbacks)
                && !(getTargetFragment() instanceof Callbacks)) {
            activity = new SelfCallbacks();
        }
        super.onAttach(activity);
    }

    /** Carries the fragment's own Callbacks to the base class; exit() posts to them, so they end there. */
    private static class SelfCallbacks extends Activity implements Callbacks {
        @Override
        public void exit() {
        }
    }
}
