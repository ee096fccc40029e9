package com.draredex.service;

import java.util.TimerTask;

/**
 * When the screen comes back after the call ended meanwhile, the screen closes.
 */
class RestartTimerTask extends TimerTask {
	final CommonCallControl activity;

	RestartTimerTask(CommonCallControl activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.voip == null || !activity.voip.isCallRunning())
			activity.finish();
	}
}
