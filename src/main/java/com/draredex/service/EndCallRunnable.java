/*
 * Works like CallFailedRunnable but waits 2000 ms: on a worker thread it sleeps and reposts
 * itself, and on the main looper it finishes the activity.
 */
package com.draredex.service;

import android.os.Looper;
import android.os.SystemClock;

/**
 * Keeps the end screen about 2 s on its own thread, then closes it on the UI thread.
 */
class EndCallRunnable implements Runnable {
	final CommonCallControl activity;

	EndCallRunnable(CommonCallControl activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			activity.finish();
		} else {
			SystemClock.sleep(2000);
			activity.runOnUiThread(this);
		}
	}
}
