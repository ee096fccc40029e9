/*
 * Keeps the views it toggles and takes its animation from CommonCallControl's slideUpAnimation;
 * HideDialpadClickListener reverses these visibility changes.
 */
package com.draredex.service;

import android.view.View;

/**
 * Hides the call details and slides the dialpad up, with its hide button and the px1 key.
 */
class ShowDialpadClickListener implements View.OnClickListener {
	final CommonCallControl activity;
	final View onePlusBtn, linDetails, btnHide, linDialpad;

	ShowDialpadClickListener(CommonCallControl activity, View onePlusBtn, View linDetails, View btnHide, View linDialpad) {
		this.activity = activity;
		this.onePlusBtn = onePlusBtn;
		this.linDetails = linDetails;
		this.btnHide = btnHide;
		this.linDialpad = linDialpad;
	}

	@Override
	public void onClick(View v) {
		linDetails.setVisibility(View.GONE);
		// The dialpad is made visible before its animation starts, so the slide can be seen.
		linDialpad.setVisibility(View.VISIBLE);
		linDialpad.startAnimation(activity.slideUpAnimation);
		btnHide.setVisibility(View.VISIBLE);
		onePlusBtn.setVisibility(View.VISIBLE);
	}
}
