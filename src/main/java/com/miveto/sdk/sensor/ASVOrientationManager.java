/*
 * Turns orientation-sensor readings into callbacks on one static ASVOrientationListener: every
 * reading is passed on as it comes, and then a side-up callback fires only when the side that
 * points up changes. All state is static and shared by every caller. startListening registers with
 * the sensor service once and afterwards only swaps the listener. stopListening unregisters and
 * drops both the service and the listener.
 */
package com.miveto.sdk.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.miveto.sdk.videoview.ASVFSVideoView;

/**
 * Listens to the device's orientation sensor and passes each reading, and each change of the side
 * that points up, to one ASVOrientationListener.
 */
public class ASVOrientationManager {

	private enum Side { TOP, BOTTOM, LEFT, RIGHT }

	private static SensorManager sensorManager;
	private static ASVOrientationListener listener;
	private static boolean running;
	private static Side currentSide;

	/**
	 * Refreshes the cached manager from the video screen's context when that context is not null;
	 * otherwise it returns whatever was cached before, which may be null.
	 */
	private static SensorManager getSensorManager() {
		Context context = ASVFSVideoView.getContext();
		if (context != null) {
			sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		}
		return sensorManager;
	}

	public static boolean isSupported() {
		SensorManager manager = getSensorManager();
		return manager != null && manager.getDefaultSensor(Sensor.TYPE_ORIENTATION) != null;
	}

	/**
	 * A second call while running only replaces the listener, so one sensor registration serves
	 * both. currentSide is reset so the first clear side after a start always fires.
	 */
	public static void startListening(ASVOrientationListener orientationListener) {
		listener = orientationListener;
		if (!running) {
			SensorManager manager = getSensorManager();
			currentSide = null;
			// registerListener returns false when registration fails, which leaves running false
			// so that a later call tries again.
			running = manager.registerListener(sensorEventListener,
					manager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
		}
	}

	public static void stopListening() {
		running = false;
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorEventListener);
		}
		// let go of the ad screen that both belong to
		sensorManager = null;
		listener = null;
	}

	private static final SensorEventListener sensorEventListener = new SensorEventListener() {

		public void onSensorChanged(SensorEvent event) {
			// values: azimuth, pitch and roll in degrees
			float pitch = event.values[1];
			float roll = event.values[2];
			listener.onOrientationChanged(event.values[0], pitch, roll);

			// Pitch is tested before roll, so pitch -90 with roll 60 gives TOP. A reading within
			// 45 degrees of flat on both axes gives null, which keeps the last side: TOP, then
			// flat, then TOP again fires onTopUp only once.
			Side side = null;
			if (pitch < -45 && pitch > -135) {
				side = Side.TOP;
			} else if (pitch > 45 && pitch < 135) {
				side = Side.BOTTOM;
			} else if (roll > 45) {
				side = Side.RIGHT;
			} else if (roll < -45) {
				side = Side.LEFT;
			}
			// Repeats are dropped. For example, pitch -90 and then -80 are both TOP, so only the
			// first of the two reaches onTopUp.
			if (side == null || side == currentSide) {
				return;
			}
			currentSide = side;
			switch (side) {
			case TOP:
				listener.onTopUp();
				break;
			case BOTTOM:
				listener.onBottomUp();
				break;
			case LEFT:
				listener.onLeftUp();
				break;
			case RIGHT:
				listener.onRightUp();
				break;
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
}
