package com.meldetec.musikinstrumenindia;

import android.os.Handler;
import android.os.Looper;

/**
 * Blinks a paused screen's time: startBlinking() runs the tick on the main thread every half
 * second, stopBlinking() ends it.
 */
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

	/** Ends blinking. */
	public void stopBlinking() {
		handler.removeCallbacks(loop);
	}

	/** Begins blinking (restarts it when already running). */
	public void startBlinking() {
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, INTERVAL_MS);
	}
}
