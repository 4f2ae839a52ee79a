package com.meldetec.musikinstrumenindia;

import android.app.Activity;
import android.content.Intent;

/** The ways of setting a wallpaper besides the ATTACH_DATA chooser. */
public final class WallpaperHelper {

	/** Old platforms stream the photo straight to the WallpaperManager rather than use the chooser. */
	public static boolean prefersChooser() {
		return false;
	}

	/**
	 * The only other picker, the system's ACTION_SET_WALLPAPER, cannot take the photo, so when no
	 * app takes ATTACH_DATA the caller sets the photo itself.
	 */
	public static boolean isFallbackAvailable() {
		return false;
	}

	/** Opens the system's wallpaper picker. */
	public static void startFallback(Activity activity) {
		activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER),
				activity.getString(R.string.set_as_chooser_title)));
	}
}
