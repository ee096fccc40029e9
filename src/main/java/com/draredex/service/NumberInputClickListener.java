/*
 * Sets the selection to the text length, which puts the cursor after the last character; on an
 * empty field it goes to 0.
 */
package com.draredex.service;

import android.view.View;

/**
 * Before SDK 14: a tap on the number field puts the cursor at its end, without the soft keyboard.
 */
class NumberInputClickListener implements View.OnClickListener {
	final CommonCallControl activity;

	NumberInputClickListener(CommonCallControl activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.numberInput.setSelection(activity.numberInput.length());
	}
}
