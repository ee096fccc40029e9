/*
 * Reverses ShowDialpadClickListener by setting the same views back, and also shows imgDial, which
 * ShowDialpadClickListener does not touch.
 */
package com.draredex.service;

import android.view.View;

/**
 * Hides the dialpad, its hide button and the px1 key, and shows the call details again.
 */
class HideDialpadClickListener implements View.OnClickListener {
	final CommonCallControl activity;
	final View linDetails, btnHide, linDialpad, imgDial, onePlusBtn;

	HideDialpadClickListener(CommonCallControl activity, View linDetails, View btnHide, View linDialpad, View imgDial, View onePlusBtn) {
		this.activity = activity;
		this.linDetails = linDetails;
		this.btnHide = btnHide;
		this.linDialpad = linDialpad;
		this.imgDial = imgDial;
		this.onePlusBtn = onePlusBtn;
	}

	@Override
	public void onClick(View v) {
		// GONE rather than INVISIBLE, so the dialpad gives up its space to the details.
		linDialpad.setVisibility(View.GONE);
		btnHide.setVisibility(View.GONE);
		onePlusBtn.setVisibility(View.GONE);
		linDetails.setVisibility(View.VISIBLE);
		imgDial.setVisibility(View.VISIBLE);
	}
}
