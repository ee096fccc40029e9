/*
 * Scheduled on its own Timer by CommonCallControl; its single run checks the shared voip client
 * and finishes the activity when there is no client or no running call.
 */
package com.draredex.service;

import java.util.Timer;
import java.util.TimerTask;

/**
 * When the screen comes back after the call ended meanwhile, the screen closes.
 */
class RestartTimerTask extends TimerTask {
	final CommonCallControl activity;
	final Timer timer;

	RestartTimerTask(CommonCallControl activity, Timer timer) {
		this.activity = activity;
		this.timer = timer;
	}

	@Override
	public void run() {
		if (activity.voip == null || !activity.voip.isCallRunning())
			activity.finish();
		// The timer runs this task alone; cancelling it ends its thread.
		timer.cancel();
	}
}
