/*
 * Implemented by the hosting screen so that fragments can open other fragments, show messages, run
 * code on the UI thread, launch intents or URIs, and reach their activity.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

public interface ControlCallback {
	void openFragment(Fragment f);
	void displayMessage(String message);
	void runOnUiThread(Runnable r);
	void launchActivity(Intent i, boolean popThisFragment);
	void launchUri(Uri uri, Callback callback, boolean allowDefaultLaunch);
	Activity parentActivity();
}
