/*
 * Only call-state changes are handled: OFFHOOK, when a cellular call is dialled or answered, hangs
 * up through CommonCallControl, while RINGING and IDLE are ignored.
 */
package com.draredex.service;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * A phone call going off-hook ends the VoIP call.
 */
class SignalStrengthListener extends PhoneStateListener {
	final CommonCallControl activity;

	SignalStrengthListener(CommonCallControl activity) {
		this.activity = activity;
	}

	@Override
	public void onCallStateChanged(int state, String phoneNumber) {
		if (state == TelephonyManager.CALL_STATE_OFFHOOK)
			activity.hangup();
	}
}
