/*
 * On a worker thread it sleeps 1.5 s and reposts itself to the UI thread; that second run sees the
 * main looper and calls finishCall.
 */
package com.draredex.service;

import android.os.Looper;
import android.os.SystemClock;

/**
 * Lets the failure message show a moment on its own thread, then ends the call on the UI thread.
 */
class CallFailedRunnable implements Runnable {
	final CommonCallControl activity;

	CallFailedRunnable(CommonCallControl activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			activity.finishCall();
		} else {
			SystemClock.sleep(1500);
			activity.runOnUiThread(this);
		}
	}
}
