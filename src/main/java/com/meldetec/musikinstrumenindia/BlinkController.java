package com.meldetec.musikinstrumenindia;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start() and stop(). */
public class BlinkController {

	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkController(Runnable tick) {
		this.tick = tick;
	}

	/** Begins blinking (restarts it when already running). */
	public void start() {
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, INTERVAL_MS);
	}

	/** Ends blinking. */
	public void stop() {
		handler.removeCallbacks(loop);
	}
}
