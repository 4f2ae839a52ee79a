package com.meldetec.musikinstrumenindia;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A screen's track list with its current track and play order. PlaylistExpander builds it from
 * the screen's four string arrays (files, titles, descriptions, track types), PlaylistFile keeps
 * it as JSON in the app's files folder. Its id is the asset folder of its bundled files.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum AdvanceReason { MANUAL }

	public enum PlaylistSource { AUTOMATIC }

	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public String id;
	public String name;
	public String folder;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	// Handed from a playlist to its next expansion by the playlist managers.
	public String baseUrl, fallbackUrl, mirrorUrl, version, parentFolder, defaultTrackType;
	public String creator, info, annotation, image, description, category, author, coverImage;
	public boolean appendBlankTrack;
	public int iconId;

	private final List<AudioItem> items = new ArrayList<>();
	// The play order (item indexes); shuffle() reorders it, SEQUENTIAL ignores it.
	private final List<Integer> order = new ArrayList<>();
	private int currentIndex = -1;

	/** Nothing to prepare: a playlist is built or loaded whole. */
	public static void ensureLoaded() {
	}

	/** True when the list holds a podcast feed, which only a playlist manager may expand. */
	public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
		return Arrays.asList(context.getResources().getStringArray(trackTypesRes))
				.contains(AudioItem.Kind.FEED.name());
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem get(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemKey(int index) {
		return get(index).uri;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem currentItem() {
		return get(currentIndex);
	}

	public boolean isCurrent(int index) {
		return index != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Steps to the next track of the play order. Past the end it wraps to the start unless repeat
	 * is off; a manual step moves on even when one track repeats.
	 */
	public void advance(AdvanceReason reason) {
		step(1);
	}

	/** Steps back, the same way. */
	public void previous() {
		step(-1);
	}

	private void step(int delta) {
		int n = items.size();
		boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
		int position = currentIndex == -1 ? (delta > 0 ? -1 : n)
				: shuffled ? order.indexOf(currentIndex) : currentIndex;
		position += delta;
		if (n == 0 || ((position < 0 || position >= n) && repeatMode == RepeatMode.OFF)) {
			return;
		}
		position = (position + n) % n;
		currentIndex = shuffled ? order.get(position) : position;
	}

	/** A new random play order that starts at the current track. */
	public void shuffle() {
		Collections.shuffle(order);
		if (currentIndex != -1) {
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
	}

	/** The same playlist (id, name and size), whatever its current track. */
	public boolean matches(Playlist other) {
		return other != null && Objects.equals(id, other.id) && Objects.equals(name, other.name)
				&& size() == other.size();
	}

	/** The same object, or the same tracks with the same current track. */
	public boolean isEqualTo(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Playlist) || !matches((Playlist) o) || currentIndex != ((Playlist) o).currentIndex) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(((Playlist) o).items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** The same list object. */
	public boolean isSameList(Playlist other) {
		return this == other;
	}

	/**
	 * Builds a playlist: its key becomes the playlist's id and folder. addTracks may fetch podcast
	 * feeds, so a playlist manager runs it on its worker thread and may cancel it from another.
	 */
	public static class PlaylistExpander {
		public String key;
		public PlaylistSource source;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		public String ownerName;
		public String baseUrl, fallbackUrl, mirrorUrl, version, parentFolder, defaultTrackType;
		public String creator, info, annotation, image, description, category, author, coverImage;
		public boolean appendBlankTrack;
		public int iconId;

		private final String name;
		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean cancelled;
		private boolean failed;

		public PlaylistExpander(Context context) {
			this(null, null);
		}

		public PlaylistExpander(String id, String name) {
			this.key = id;
			this.name = name;
		}

		public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
				int typesRes) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		/** One track per entry; a FEED entry is fetched and adds its episodes as remote files. */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			started = true;
			for (int i = 0; i < files.length && !cancelled && !failed; i++) {
				AudioItem.Kind kind = AudioItem.Kind.valueOf(trackTypes[i]);
				if (kind != AudioItem.Kind.FEED) {
					items.add(new AudioItem(files[i], titles[i], descriptions[i], kind));
					continue;
				}
				try {
					addEpisodes(files[i]);
				} catch (IOException | XmlPullParserException e) {
					e.printStackTrace();
					failed = true;
				}
			}
			finished = true;
			return this;
		}

		private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			try (InputStream in = connection.getInputStream()) {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				String title = null, description = null, url = null;
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					String tag = parser.getName();
					if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
						title = description = url = null;
					} else if (event == XmlPullParser.START_TAG && "title".equals(tag)) {
						title = parser.nextText();
					} else if (event == XmlPullParser.START_TAG && "description".equals(tag)) {
						description = parser.nextText();
					} else if (event == XmlPullParser.START_TAG && "enclosure".equals(tag)) {
						url = parser.getAttributeValue(null, "url");
					} else if (event == XmlPullParser.END_TAG && "item".equals(tag) && url != null) {
						items.add(new AudioItem(url, title, description, AudioItem.Kind.REMOTE));
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		/** The playlist, or null when a feed could not be read or the expansion was cancelled. */
		public Playlist build() {
			if (cancelled || failed) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = key;
			playlist.folder = key;
			playlist.name = name;
			playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
			playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
			playlist.baseUrl = baseUrl; playlist.fallbackUrl = fallbackUrl; playlist.mirrorUrl = mirrorUrl;
			playlist.version = version; playlist.parentFolder = parentFolder; playlist.defaultTrackType = defaultTrackType;
			playlist.creator = creator; playlist.info = info; playlist.annotation = annotation; playlist.image = image;
			playlist.description = description; playlist.category = category; playlist.author = author;
			playlist.coverImage = coverImage; playlist.appendBlankTrack = appendBlankTrack; playlist.iconId = iconId;
			for (AudioItem item : items) {
				playlist.order.add(playlist.items.size());
				playlist.items.add(item);
			}
			if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		public boolean isPending() {
			return !started;
		}

		public boolean isRunning() {
			return started && !finished;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public void cancel() {
			cancelled = true;
		}
	}

	/**
	 * A playlist saved as JSON in the app's files folder, with the time it was saved.
	 */
	public static class PlaylistFile {
		public enum FileCancelMode { CANCEL }

		public volatile FileCancelMode cancelMode;
		public long timestamp;

		private Playlist playlist;
		private volatile boolean started;
		private volatile boolean finished;
		private boolean failed;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/** FileNotFoundException when there is no such file; a file that is no playlist fails. */
		public void load(Context context, String fileName) throws IOException {
			started = true;
			try (InputStream in = context.openFileInput(fileName)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
					bytes.write(buffer, 0, n);
				}
				if (!isCancelled()) {
					JSONObject json = new JSONObject(bytes.toString("UTF-8"));
					PlaylistExpander expander = new PlaylistExpander(json.optString("id", null),
							json.optString("name", null));
					JSONArray tracks = json.getJSONArray("items");
					for (int i = 0; i < tracks.length(); i++) {
						JSONObject track = tracks.getJSONObject(i);
						expander.items.add(new AudioItem(track.getString("uri"), track.optString("title", null),
								track.optString("description", null), AudioItem.Kind.valueOf(track.getString("kind"))));
					}
					timestamp = json.getLong("saved");
					playlist = expander.build();
				}
			} catch (JSONException e) {
				failed = true;
			} finally {
				finished = true;
			}
		}

		public void save(Context context, String fileName) throws IOException {
			started = true;
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("kind", item.stream.name()));
				}
				timestamp = System.currentTimeMillis();
				out.write(new JSONObject().put("saved", timestamp).put("id", playlist.id).put("name", playlist.name)
						.put("items", tracks).toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				finished = true;
			}
		}

		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public boolean hasFailed() {
			return failed;
		}

		public boolean isCancelled() {
			return cancelMode == FileCancelMode.CANCEL;
		}

		public boolean isPending() {
			return !started;
		}

		public boolean isRunning() {
			return started && !finished;
		}
	}
}
