package com.meldetec.musikinstrumenindia;

import android.content.Context;

public final class AppThemeHelper {

	/** The app's theme (the manifest's application theme). */
	public static int getThemeId(Context context) {
		return context.getApplicationInfo().theme;
	}

	/** The name the app goes by under that theme (its label), as in "Listening to %s". */
	public static String getThemeName(Context context, int themeId) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
