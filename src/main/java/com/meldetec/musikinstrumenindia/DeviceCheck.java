package com.meldetec.musikinstrumenindia;

import android.os.Build;

/** What the device cannot do. */
public final class DeviceCheck {

	/** True on platforms older than Eclair (API 5), which have no WallpaperManager. */
	public static boolean isWallpaperUnsupported() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR;
	}
}
