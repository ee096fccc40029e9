/*
 * Edits the field text directly instead of going through onBtnClicked, and returns true so the
 * long press is consumed.
 */
package com.draredex.service;

import android.view.View;

/**
 * A long press on the px1 key puts "+" at the cursor, with no tone.
 */
class OnePlusLongClickListener implements View.OnLongClickListener {
	final CommonCallControl activity;

	OnePlusLongClickListener(CommonCallControl activity) {
		this.activity = activity;
	}

	@Override
	public boolean onLongClick(View v) {
		// getSelectionStart is -1 when the field has no selection, and Math.max then puts the "+"
		// at the start.
		int cursor = Math.max(0, activity.numberInput.getSelectionStart());
		activity.numberInput.getText().insert(cursor, "+");
		return true;
	}
}
