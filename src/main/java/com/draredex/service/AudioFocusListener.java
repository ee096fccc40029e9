/*
 * Registered with an AudioManager for one CommonCallControl; only AUDIOFOCUS_LOSS hangs up, so
 * transient losses and ducking leave the call running.
 */
package com.draredex.service;

import android.media.AudioManager;

/**
 * A lasting loss of the audio focus ends the call.
 */
class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
	final CommonCallControl activity;

	AudioFocusListener(CommonCallControl activity) {
		this.activity = activity;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
			activity.hangup();
	}
}
