/*
 * Passes the p1 view found in the activity to onBtnClicked, so whatever onBtnClicked does for p1
 * also happens here.
 */
package com.draredex.service;

import android.view.View;

import com.genusys.commonlib.R;

/**
 * The px1 key types "1" as the 1 key does.
 */
class OnePlusClickListener implements View.OnClickListener {
	final CommonCallControl activity;

	OnePlusClickListener(CommonCallControl activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.onBtnClicked(activity.findViewById(R.id.p1));
	}
}
