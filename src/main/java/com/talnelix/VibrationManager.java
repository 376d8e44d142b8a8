/*
 * Fetches the system vibrator once from the app context and runs a fixed 500 ms vibration whenever
 * one is available.
 */
package com.talnelix;

import android.content.Context;
import android.os.Vibrator;

public class VibrationManager {
	
	private Vibrator mVibrator = null;
	
	public VibrationManager() {
		mVibrator = (Vibrator)SceneGraph.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
	}
	public void vibrate() {
		if (mVibrator != null) {
			mVibrator.vibrate(500);
		}
	}

}
