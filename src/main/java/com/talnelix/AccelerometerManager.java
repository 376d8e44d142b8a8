package com.talnelix;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

/**
 * Thin wrapper around the Android accelerometer and gyroscope.
 */
public class AccelerometerManager implements SensorEventListener {

    private Context mContext = null;
    private SensorManager mSensorManager = null;
    private boolean mRotateValues = false;
    private Sensor mAccelerometer = null;
    private Sensor mGyro = null;
    private long mCObject = 0;
    private float[] mRotationMatrix = new float[9];


    AccelerometerManager(long cObject, Activity context) {
        mCObject = cObject;
        mContext = context;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void startAccelerometer() {
        if (mAccelerometer != null) {
            return;
        }

        // Repeat calls while the accelerometer is registered return here, so the listener is never
        // registered twice for it.
        Log.e("ASG", "STARTING ACCELEROMETER");

        // Get accelerometer sensor
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // If the device has no accelerometer, mAccelerometer stays null, so a later call tries
        // again and stopAccelerometer does nothing.
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stopAccelerometer() {
        if (mAccelerometer == null) {
            return;
        }

        Log.e("ASG", "STOPPING ACCELEROMETER");
        mSensorManager.unregisterListener(this, mAccelerometer);
        mAccelerometer = null;
    }

    /**
     * Returns false only when the device has no gyroscope; mGyro then stays null, so
     * onSensorChanged never forwards gyro events.
     */
    public boolean startGyro() {
        if (mGyro != null) {
            return true;
        }

        Log.e("ASG", "STARTING GYRO");

        // Get gyroscope sensor
        mGyro = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (mGyro == null)
            return false;

        mSensorManager.registerListener(this, mGyro, SensorManager.SENSOR_DELAY_FASTEST);
        return true;
    }

    public void stopGyro() {
        if (mGyro == null) {
            return;
        }

        Log.e("ASG", "STOPPING GYRO");
        mSensorManager.unregisterListener(this, mGyro);
        mGyro = null;
    }

    /**
     * Should be called from the activity's onResume() so that sensor updates are delivered again.
     */
    public void resume()
    {
        // Only sensors started before pause() are registered again, each at the rate used when it
        // was started.
        if (mAccelerometer != null) {
            // Register for device acceleration events
            mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        }

        if (mGyro != null) {
            // Register for device rotation rate events
            mSensorManager.registerListener(this, mGyro, SensorManager.SENSOR_DELAY_FASTEST);
        }
        final Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // On API 8 and above only ROTATION_90 and ROTATION_270 swap axes. Older devices treat a
        // display at least as wide as it is tall as rotated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            mRotateValues = display.getRotation() == Surface.ROTATION_90 || display.getRotation() == Surface.ROTATION_270;
        else
            mRotateValues = !(display.getHeight() > display.getWidth());

    }

    /**
     * Should be called from the activity's onPause() to stop receiving sensor updates.
     */
    public void pause()
    {
        // Drops every sensor registration but leaves mAccelerometer and mGyro set, so resume() can
        // restore them and the start methods still return early.
        mSensorManager.unregisterListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        // Both sensors share this listener, so the event's sensor picks the native callback. When
        // rotated, X and Y swap and the new Y keeps its sign; otherwise all three axes are
        // negated.
        if (event.sensor == mAccelerometer) {
            if (mRotateValues) {
                supplyAcceleration(mCObject, event.values[1] * -1.0f, event.values[0] * 1.0f, event.values[2] * -1.0f);
            }
            else {
                supplyAcceleration(mCObject, event.values[0] * -1.0f, event.values[1] * -1.0f, event.values[2] * -1.0f);
            }
        } else if (event.sensor == mGyro) {
            if (mRotateValues) {
                supplyGyro(mCObject, event.values[1] * -1.0f, event.values[0] * 1.0f, event.values[2] * -1.0f, event.timestamp);
            }
            else {
                supplyGyro(mCObject, event.values[0] * -1.0f, event.values[1] * -1.0f, event.values[2] * -1.0f, event.timestamp);
            }
        }
    }

    public boolean hasGyro()
    {
        // Lists all gyroscopes without registering one, so the answer holds whether or not
        // startGyro has been called.
        List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_GYROSCOPE);
        if(sensors.size() > 0)
        {
            return true;
        }
        return false;
    }


    /**
     * Supplies native code with acceleration readings.
     *
     * @param pCObject the C++ counterpart of this class.
     * @param pX acceleration of X axis.
     * @param pY acceleration of Y axis.
     * @param pZ acceleration of Z axis.
     */
    public native void supplyAcceleration(long pCObject, float pX, float pY, float pZ);

    public native void supplyGyro(long pCObject, float pPitch, float pYaw, float pRoll, long pTime);
}
