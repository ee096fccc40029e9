/*
 * Flips the shared isBluetoothOn flag on the voip client, then lets checkAndStartBluetooth apply
 * it; the route stays off when Bluetooth is unavailable.
 */
package com.draredex.service;

import android.view.View;

/**
 * Turns the Bluetooth headset route on or off.
 */
class BluetoothClickListener implements View.OnClickListener {
	final CommonCallControl activity;

	BluetoothClickListener(CommonCallControl activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.voip.isBluetoothOn = !activity.voip.isBluetoothOn;
		activity.voip.checkAndStartBluetooth();
	}
}
