package com.meldetec.musikinstrumenindia;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled file (uri relative to the playlist's asset folder), a remote
 * file or a live stream (uri = its URL).
 */
public class AudioItem implements Parcelable {

	/**
	 * The track types, as the screens' track_types arrays write them. A FEED entry (podcast RSS)
	 * is expanded into its episodes, so no item is ever of that kind.
	 */
	public enum Kind {
		ASSET, REMOTE, LIVE, FEED;

		public boolean isLive() {
			return this == LIVE;
		}
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					Kind.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	private static final AudioItem EMPTY = new AudioItem(null, null, null, Kind.REMOTE);

	public final String uri;
	public final String title;
	public final String description;
	public final Kind stream;
	public String artist;
	public String album;
	public String year;

	public AudioItem(String uri, String title, String description, Kind stream) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.stream = stream;
	}

	/** A placeholder that is the same as no item, itself included. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean isSameItem(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.isSameAs(b);
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri) && stream == other.stream;
	}

	public boolean isAsset() {
		return stream == Kind.ASSET;
	}

	/** The path of a bundled file in the assets, inside its playlist's folder (if any). */
	String assetPath(String folder) {
		return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
	}

	/** A remote file can be downloaded into the cache; a live stream has no end to download. */
	public boolean isCacheable() {
		return stream == Kind.REMOTE;
	}

	/** A remote file or stream has a URL worth sharing; a bundled file has none. */
	public boolean hasShareableUrl() {
		return stream != Kind.ASSET;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(stream.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}
}
