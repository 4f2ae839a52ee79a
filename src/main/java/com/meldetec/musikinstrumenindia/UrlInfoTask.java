/*
 * doInBackground points a MediaMetadataRetriever at the URL, reads three tags through readTags and
 * releases the retriever in every case. A RuntimeException from setDataSource or from reading
 * turns into a null result. onPostExecute hands that result to the callback on the main thread
 * exactly as it hands a file that has no tags.
 */
package com.meldetec.musikinstrumenindia;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads artist, album and year of a remote file by its URL.
 */
public class UrlInfoTask extends TrackLoadTask<String, TrackInfo> {
	private final TrackInfoCallback callback;

	public UrlInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The overload with a header map is the one for network URLs; the map is empty, so no
			// extra headers are sent.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		callback.onTrackInfo(trackInfo);
	}

	/** The tags of the retriever's file, or null when it has none. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// Missing tags stay null one by one, and the whole result is null only when all three are
		// missing: an artist alone gives a TrackInfo whose album and year are null.
		return info.artist == null && info.album == null && info.year == null ? null : info;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			// release is declared to throw IOException; catching it here spares the callers'
			// finally blocks from handling it.
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
