/*
 * Registered by CommonCallControl for proximity events. A reading below the sensor's maximum range
 * counts as near, for example 0 against a range of 5, and the maximum itself counts as far.
 * Accuracy changes are ignored.
 */
package com.draredex.service;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Near the face the call controls are hidden, and with them the keys; away they come back.
 */
class ProximitySensorListener implements SensorEventListener {
	final CommonCallControl activity;

	ProximitySensorListener(CommonCallControl activity) {
		this.activity = activity;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		try {
			if (event.values[0] < event.sensor.getMaximumRange())
				activity.hideCallControls();
			else
				activity.showCallControls();
		} catch (Exception e) {
			// the ringing and calling screens have no controls to hide
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
