/*
 * Turns accelerometer readings into bumps and stores each one in the shared BumpDataManager
 * singleton. onSensorChanged measures how far each reading's size is from one g, and bumpOccurred
 * writes the time and force records, marks both for sending, and then tells the listener.
 * startListeningForBumps and stopListeningForBumps add and remove this object as a SensorManager
 * listener, and nothing is read until the first call to start.
 */
package com.bumptech.bumpapi;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * @hide
 * Watches the accelerometer for a bump: a jolt whose size, in g beyond gravity, passes the
 * threshold. A bump is recorded for the server (time and force) and reported to the listener;
 * jolts within a second of a bump count as the same bump.
 */
class AndroidAcceloService implements SensorEventListener {
	/**
	 * onSensorChanged needs strictly more than this, so a jolt exactly 1000 ms after the last bump
	 * is still ignored.
	 */
	private static final long SAME_BUMP_MS = 1000;

	private final SensorManager sensorManager;
	private final Sensor accelerometer;
	private final float threshold;
	private BumpAcceloListener listener;
	/**
	 * Holds the result of registerListener, so a failed registration leaves it false and a later
	 * start tries again.
	 */
	private boolean listening = false;
	/**
	 * Zero means no bump yet, so the first jolt always passes the one-second test.
	 */
	private long lastBumpTime = 0;

	public AndroidAcceloService(Context context, float threshold) {
		this.threshold = threshold;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// Null when there is no sensor service or no accelerometer; start then does nothing.
		accelerometer = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
	}

	public void setBumpListener(BumpAcceloListener listener) {
		this.listener = listener;
	}

	public synchronized void startListeningForBumps() {
		if (!listening && accelerometer != null) {
			listening = sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public synchronized void stopListeningForBumps() {
		if (listening) {
			sensorManager.unregisterListener(this);
			listening = false;
		}
	}

	/**
	 * With the time cleared, the next jolt over the threshold counts as a new bump at once.
	 */
	public void resetSensor() {
		lastBumpTime = 0;
	}

	/**
	 * Uses the threshold as the force and skips the one-second test.
	 */
	public void fakeBumpOccured() {
		bumpOccurred(threshold);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		// The size relative to gravity, less one. For example, (0, 0, 9.81) gives 0 at rest, (0,
		// 0, 19.6) gives about 1, and free fall gives 1.
		double jolt = Math.abs(Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH - 1.0);
		if (jolt > threshold && System.currentTimeMillis() - lastBumpTime > SAME_BUMP_MS) {
			bumpOccurred(jolt);
		}
	}

	private void bumpOccurred(double force) {
		lastBumpTime = System.currentTimeMillis();
		BumpDataManager dataManager = BumpDataManager.getInstance();
		// Seconds as a double: 1500 ms since the epoch gives 1.5.
		dataManager.setRecDouble("bumptime", lastBumpTime / 1000.0);
		dataManager.setRecDouble("bumpforce", force);
		dataManager.setRecSendStatus("bumptime", 1);
		dataManager.setRecSendStatus("bumpforce", 1);
		// The records are stored even when no listener is set.
		if (listener != null)
			listener.acceloServiceBumpOccurred();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
