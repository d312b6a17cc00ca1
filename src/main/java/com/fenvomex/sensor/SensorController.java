/*
 * Listens for orientation events between onResume and onPause. Each event's three raw values are
 * stored, and their difference from the zero pose is passed on. calibrate() copies the latest raw
 * values into the zero. Until it is called, or if it runs before any event, readings pass through
 * unchanged.
 */
package com.fenvomex.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reads the phone's orientation in degrees and hands each reading, taken relative to the pose
 * saved by calibrate(), to the OrientationLisener.
 */
public class SensorController implements SensorEventListener {

	private final SensorManager mSensorManager;
	private final Sensor mOrientation;
	private OrientationLisener mLisener;
	private final float[] mLast = new float[3];
	private final float[] mZero = new float[3];

	@SuppressWarnings("deprecation")
	public SensorController(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mOrientation = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
	}

	public void setOrientationLisener(OrientationLisener lisener) {
		mLisener = lisener;
	}

	/** Starts listening. */
	public void onResume() {
		mSensorManager.registerListener(this, mOrientation, SensorManager.SENSOR_DELAY_GAME);
	}

	/** Stops listening. */
	public void onPause() {
		mSensorManager.unregisterListener(this);
	}

	/** The last reading becomes the zero of the readings that follow. */
	public void calibrate() {
		// Copies, rather than shares, the array, so later events leave the zero as it was taken.
		System.arraycopy(mLast, 0, mZero, 0, mZero.length);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// A new array for each event, so the listener may keep it. For example, with the zero
		// taken at 30, a raw 150 arrives as 120 and a raw 21 as -9.
		float[] values = new float[mZero.length];
		for (int i = 0; i < values.length; i++) {
			mLast[i] = event.values[i];
			values[i] = mLast[i] - mZero[i];
		}
		if (mLisener != null)
			mLisener.onRotationChange(values);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
