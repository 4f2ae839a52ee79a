package com.meldetec.musikinstrumenindia;

/**
 * The app's configuration singleton, created at start-up.
 */
public class ConfigHolder {

	public static class Holder {
		public static final ConfigHolder INSTANCE = new ConfigHolder();
	}
}
