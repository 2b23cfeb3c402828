package com.ixnerio.pavdharia;

import android.os.Handler;

/**
 * Runs an action every interval while running; the task reposts itself.
 */
public class BlinkTimer {
	final Handler handler = new Handler();
	/**
	 * Milliseconds between runs.
	 */
	final int interval = 500;
	boolean running;
	final Runnable task;

	public BlinkTimer(final Runnable action) {
		task = new Runnable() {
			@Override
			public void run() {
				action.run();
				// Checked after each run, so clearing running ends the chain after the current
				// tick.
				if (running) {
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
