package com.meldetec.musikinstrumenindia;

public final class TimeFormatter {

	/** A time in milliseconds as "m:ss", e.g. 75000 gives "1:15". */
	public static String format(int ms) {
		int seconds = ms / 1000;
		return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
	}
}
