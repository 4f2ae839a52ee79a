package com.meldetec.musikinstrumenindia;

/**
 * Receives the tags AssetInfoTask or UrlInfoTask read, on the main thread; null when the file has
 * none or cannot be read.
 */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
