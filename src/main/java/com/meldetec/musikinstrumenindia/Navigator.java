/*
 * Starts the given intent from the given activity, adding no flags or checks.
 */
package com.meldetec.musikinstrumenindia;

import android.app.Activity;
import android.content.Intent;

/** Opens the app's screens. */
public final class Navigator {

	public static void start(Activity activity, Intent intent) {
		activity.startActivity(intent);
	}
}
