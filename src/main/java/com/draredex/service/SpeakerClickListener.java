/*
 * Only forwards the tap to CommonCallControl.toggleSpeaker; the listener keeps no state of its
 * own.
 */
package com.draredex.service;

import android.view.View;

/**
 * Turns the speaker on or off.
 */
class SpeakerClickListener implements View.OnClickListener {
	final CommonCallControl activity;

	SpeakerClickListener(CommonCallControl activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.toggleSpeaker();
	}
}
