/*
 * Reads the tags of the first descriptor passed in the background, using UrlInfoTask.readTags, and
 * hands the result or null to the callback in onPostExecute.
 */
package com.meldetec.musikinstrumenindia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year of a bundled file, by its asset file descriptor (closed when read).
 */
public class AssetInfoTask extends TrackLoadTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;

	public AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The start offset and length limit reading to this asset's bytes inside the shared
			// file descriptor.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return UrlInfoTask.readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			UrlInfoTask.release(retriever);
			// The descriptor is closed on every path, and a failure to close is only printed.
			try {
				files[0].close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		callback.onTrackInfo(trackInfo);
	}
}
