package com.meldetec.musikinstrumenindia;

/**
 * The app's services singleton, created at start-up.
 */
public class ServiceHolder {

	public static class Holder {
		public static final ServiceHolder INSTANCE = new ServiceHolder();
	}
}
