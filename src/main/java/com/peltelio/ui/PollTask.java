package com.peltelio.ui;

import java.util.TimerTask;

/**
 * Dismisses the parent progress screen when the timer fires.
 */
class PollTask extends TimerTask {
	private ProgressScreen parent;

	PollTask(ProgressScreen parent) {
		this.parent = parent;
	}

	public void run() {
		parent.dismiss();
	}
}
