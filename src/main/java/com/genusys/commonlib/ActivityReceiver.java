/*
 * Holds its BaseActivity and forwards every intent it receives to dispatchBroadcast, which decides
 * by action; the context argument is not used.
 */
package com.genusys.commonlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The one receiver of a BaseActivity, for every action it listens for.
 */
class ActivityReceiver extends BroadcastReceiver {
	final BaseActivity activity;

	ActivityReceiver(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.dispatchBroadcast(intent);
	}
}
