/*
 * Only forwards the tap; sendHoldRequest in CommonCallControl decides whether to hold or resume.
 */
package com.draredex.service;

import android.view.View;

/**
 * Asks the server to hold the call, or to take it off hold.
 */
class HoldClickListener implements View.OnClickListener {
	final CommonCallControl activity;

	HoldClickListener(CommonCallControl activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.sendHoldRequest();
	}
}
