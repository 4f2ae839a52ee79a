/*
 * Application class that installs MultiDex before anything else runs and keeps the application
 * Resources and Context in static fields for code without its own Context. On creation it disables
 * leak watching, touches the config and service singletons so they are created early, and
 * initialises the ad loader.
 */
package com.meldetec.musikinstrumenindia;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {
	private RefWatcher watcher;
	private static Context appContext;
	private static Resources resources;

	/**
	 * Returns null until onCreate has run.
	 */
	public static Resources getAppResources() {
		return resources;
	}

	public static Context getAppContext() { return appContext; }

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installing here, before onCreate, lets classes in secondary dex files load during
		// startup.
		android.support.multidex.MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		watcher = RefWatcher.DISABLED;

		// save app resources
		resources = this.getResources();

		// save app context
		appContext = this.getApplicationContext();

		// make sure the config singleton is created
		ConfigHolder configManager = ConfigHolder.Holder.INSTANCE;
		// Reading Holder.INSTANCE forces the holder class to initialise; the repeated reads all
		// yield that same instance.
		ConfigHolder freemiumConfig = ConfigHolder.Holder.INSTANCE;
		ConfigHolder brandingConfig = ConfigHolder.Holder.INSTANCE;
		ConfigHolder adUnitConfig = ConfigHolder.Holder.INSTANCE;

		// Runs after the config singleton exists and before the services singleton is created.
		AdLoader.init();

		// make sure the services singleton is created
		ServiceHolder services = ServiceHolder.Holder.INSTANCE;
		ServiceHolder serviceHolder = ServiceHolder.Holder.INSTANCE;
	}
}
