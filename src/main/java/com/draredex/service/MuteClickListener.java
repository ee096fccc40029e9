/*
 * Only forwards the tap to CommonCallControl.toggleMute; the listener keeps no state of its own.
 */
package com.draredex.service;

import android.view.View;

/**
 * Mutes or unmutes the microphone.
 */
class MuteClickListener implements View.OnClickListener {
	final CommonCallControl activity;

	MuteClickListener(CommonCallControl activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.toggleMute();
	}
}
