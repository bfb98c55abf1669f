/*
 * A TimerTask that, when its timer fires, calls dismiss on the ProgressScreen it was built with.
 */
package com.peltelio.ui;

import java.util.TimerTask;

/**
 * Dismisses the parent progress screen when the timer fires.
 */
class DismissTask extends TimerTask {
	private ProgressScreen parent;

	DismissTask(ProgressScreen parent) {
		this.parent = parent;
	}

	public void run() {
		parent.dismiss();
	}
}
