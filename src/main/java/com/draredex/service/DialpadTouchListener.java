/*
 * Attached to the number EditText: it puts the cursor on the character under the touch point and
 * hides the keyboard through the activity's utils.
 */
package com.draredex.service;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * A touch on the number field moves the cursor there without opening the soft keyboard.
 */
class DialpadTouchListener implements View.OnTouchListener {
	final CommonCallControl activity;

	DialpadTouchListener(CommonCallControl activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes the touch, so the field's own touch handling does not run.
		EditText field = (EditText) v;
		field.setSelection(field.getOffsetForPosition(event.getX(), event.getY()));
		activity.utils.hideKeyboard(field);
		return true;
	}
}
