package com.meldetec.musikinstrumenindia;

import android.content.Context;

public final class AppThemeHelper {

	/** The app's theme (the manifest's application theme). */
	public static int getThemeId(Context context) {
		return context.getApplicationInfo().theme;
	}
}
