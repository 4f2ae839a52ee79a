/*
 * Drives the real AudioService and SetRingtoneService through the intents the screens send, and
 * watches the broadcasts they emit. setUp makes every media source last 1000 ms, records each
 * source the shadow player is asked to open and keeps the newest shadow player. It also registers
 * a receiver that flattens each broadcast into a line of events, and binds the service to reach it
 * through its ServiceBinder. The playback tests hand requests to onStartCommand and move the main
 * looper's clock forward to end tracks. The ringtone tests then check the default-sound row in the
 * media store, its bytes, the toast and the broadcast.
 */
package com.meldetec.musikinstrumenindia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Asset folder of the playlist; it also serves as playlist key and ringtone folder, so each
	 * asset path is KEY + "/" + file.
	 */
	private static final String KEY = "Audio163913/playlist_635536_417767_163913";
	private static final String P = "com.meldetec.musikinstrumenindia.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<>();
	private final List<DataSource> sources = new ArrayList<>();
	private ShadowMediaPlayer player;
	private AudioService service;

	@Before
	public void setUp() {
		// Turns an asset descriptor into a string by its start offset, so asset() can build an
		// equal DataSource and sources compare by equality.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			// Every track lasts 1000 ms; finishTrack relies on that length.
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		// Keeps the shadow of the newest MediaPlayer, so player is the one the service created
		// last.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "broadcast.STATE_CHANGED", "broadcast.TRACK_CHANGED", "broadcast.POSITION_CHANGED",
				"broadcast.NOW_PLAYING_TEXT_CHANGED", "broadcast.ERROR", "SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR" }) {
			filter.addAction(P + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Joins all four extras; a missing string gives "null" and a missing position
				// gives -1, and both are stripped below. A STATE of Playing becomes "STATE_CHANGED
				// Playing", and a broadcast with no extras leaves a trailing space, as in
				// "TRACK_CHANGED ".
				String extra = intent.getStringExtra(P + "extra.STATE") + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT")
						+ intent.getStringExtra(P + "extra.ERROR_MESSAGE") + intent.getIntExtra(P + "extra.SEEK_POSITION", -1);
				// The event name is the action after its last dot, so the full STATE_CHANGED
				// action becomes STATE_CHANGED.
				events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " "
						+ extra.replace("null", "").replace("-1", ""));
			}
		}, filter);

		// The screens bind the service and read it from the ServiceBinder.
		AudioService created = Robolectric.buildService(AudioService.class).create().get();
		// Makes bindService below connect to this already created instance rather than a new one.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), created.onBind(null));
		app.bindService(new Intent(P + "audio.action.START", null, app, AudioService.class), new ServiceConnection() {
			@Override
			@SuppressWarnings("unchecked")
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// Reads the service out of the binder's service field so the tests can call it
				// directly.
				service = ((ServiceBinder<AudioService>) binder).service.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Idling delivers onServiceConnected, so service is set when setUp returns.
		shadowOf(getMainLooper()).idle();
		// The host records the bind as a start too; it is no request.
		shadowOf(app).clearStartedServices();
	}

	/**
	 * Titles A to D over two alternating files; the assertions tell tracks apart by title, not by
	 * file.
	 */
	private Playlist fourTracks() {
		String[] files = { "tabla_1.mp3", "tabla_2.mp3", "tabla_1.mp3", "tabla_2.mp3" };
		Playlist playlist = new Playlist.PlaylistExpander(KEY, "Tabla").addTracks(files, new String[] { "A", "B", "C", "D" },
				new String[4], new String[] { "ASSET", "ASSET", "ASSET", "ASSET" }).build();
		service.setPlaylist(playlist);
		return playlist;
	}

	/** Sends the request the way the screens do and hands it to the service. */
	private void request(String action, int index) {
		// Addressed to the service class, as the screens address it.
		Intent intent = new Intent(action, null, app, service.getClass());
		if (index >= 0) {
			// A negative index sends no TRACK_INDEX extra, for requests such as pause that act on
			// the current track.
			intent.putExtra(P + "extra.TRACK_INDEX", index);
		}
		app.startService(intent);
		// The host only records started services, so the recorded intent is passed to
		// onStartCommand by hand; idling then delivers the posted broadcasts.
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		shadowOf(getMainLooper()).idle();
	}

	private DataSource asset(String name) throws IOException {
		try (AssetFileDescriptor fd = app.getAssets().openFd(KEY + "/" + name)) {
			// Builds the same string as the descriptor transform, so it equals the source the
			// player saw for that file.
			return DataSource.toDataSource("asset@" + fd.getStartOffset());
		}
	}

	private void finishTrack() {
		// Moving the clock by the full 1000 ms lets the shadow player reach the end of the track
		// and report completion.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	@Test
	public void playPlaysTheChosenAssetAndAnnouncesIt() throws IOException {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app).withResources(app, R.array.Audio163913_track_files,
				R.array.Audio163913_track_titles, R.array.Audio163913_track_descriptions, R.array.Audio163913_track_types);
		// The key is set after the resources are read, so the tracks resolve under KEY.
		expander.key = KEY;
		service.setPlaylist(expander.build());

		request(service.getPlayAction(), 1);

		// Fixed order: track change, now-playing text, then Preparing before Playing.
		assertEquals(List.of("TRACK_CHANGED ", "NOW_PLAYING_TEXT_CHANGED Tabla 2", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), events);
		// Exactly one source was opened, and it is tabla_2.mp3.
		assertEquals(List.of(asset("tabla_2.mp3")), sources);
		assertTrue(player.isReallyPlaying());
		assertEquals("Tabla 2", service.getTrackTitle());
		assertEquals(1000, service.getDuration());
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaylist().playbackState);
	}

	@Test
	public void pauseResumeSeekNextPreviousAndStop() {
		Playlist playlist = fourTracks();
		request(service.getPlayAction(), 0);
		request(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		assertFalse(player.isReallyPlaying());
		events.clear();
		request(service.getPlayAction(), 0);
		// Playing the same index while paused resumes it: only a Playing state change, with no
		// track change and no Preparing.
		assertEquals(List.of("STATE_CHANGED Playing"), events);
		service.seekTo(500);
		shadowOf(getMainLooper()).idle();
		assertEquals(500, service.getPosition());
		// The seek's POSITION_CHANGED comes right after the Playing event of the resume.
		assertEquals("POSITION_CHANGED 500", events.get(1));

		request(service.getPauseAction(), -1);
		request(service.getNextAction(), -1);
		assertEquals("B", service.getTrackTitle());
		// Next and previous work while paused; after previous, track A is playing.
		request(service.getPreviousAction(), -1);
		assertEquals("A", service.getTrackTitle());
		assertTrue(service.isPlaying());
		request(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
		// Stop drops the track but leaves the playlist's current index at 0.
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void endOfTrackGoesOnByRepeatModeAndShuffle() {
		Playlist playlist = fourTracks();
		request(service.getPlayAction(), 2);
		// From C, index 2, the end of the track moves on to D; at D, with repeat off, the end
		// stops playback.
		finishTrack();
		assertEquals("D", service.getTrackTitle());
		finishTrack();
		assertTrue("repeat off stops after the last", service.isStopped());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		request(service.getPlayAction(), 1);
		// ONE_TRACK replays B instead of moving on.
		finishTrack();
		assertEquals("B", service.getTrackTitle());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		request(service.getPlayAction(), 3);
		// ALL_TRACKS wraps from D, the last track, back to A.
		finishTrack();
		assertEquals("A", service.getTrackTitle());

		// Shuffled, repeat off: from the third track every track plays once, then it stops.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(2);
		playlist.shuffle();
		request(service.getPlayAction(), 2);
		HashSet<String> played = new HashSet<>();
		while (service.isPlaying()) {
			// add returns false for a title already seen, so each track may play only once; the
			// loop ends when the service stops.
			assertTrue(played.add(service.getTrackTitle()));
			finishTrack();
		}
		// All four titles played, so shuffling skipped none.
		assertEquals(4, played.size());
	}

	@Test
	public void aSourceThatFailsGivesError() throws IOException {
		// The shadow player throws for this exact source, so opening A fails before playback.
		ShadowMediaPlayer.addException(asset("tabla_1.mp3"), new IOException("unreadable"));
		fourTracks();
		request(service.getPlayAction(), 0);
		assertEquals("ERROR Unable to play A", events.get(events.size() - 1));
		assertTrue(service.isStopped());

		request(service.getPlayAction(), 1);
		// An error reported by the player after B started must also be broadcast and stop the
		// service.
		player.invokeErrorListener(1, 0);
		shadowOf(getMainLooper()).idle();
		assertEquals("ERROR Unable to play B", events.get(events.size() - 1));
		assertTrue(service.isStopped());
	}

	private void startSetRingtone(AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(P + "SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra(P + "SetRingtoneService.AUDIO_FOLDER", KEY);
		// The extras name the item, its asset folder and which default sound to set.
		intent.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", type);
		app.startService(intent);
		// The service is handed the recorded intent; its work is then awaited through AsyncTask's
		// serial executor, with the main looper idled.
		Robolectric.buildService(SetRingtoneService.class).create().get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		AudioScreenHost.awaitBackgroundTasks();
	}

	/** The default sound of that type is a media-store row in that folder, flagged so, named so, holding those bytes. */
	private void assertDefaultSound(int type, String folder, String flag, String name, byte[] bytes) throws IOException {
		// The default URI for that type points at the media-store row the service wrote; the query
		// reads its metadata and the stream its contents.
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		try (Cursor row = app.getContentResolver().query(sound, null, null, null, null);
				InputStream copy = app.getContentResolver().openInputStream(sound)) {
			assertTrue(row.moveToFirst());
			assertEquals(folder, row.getString(row.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)));
			assertEquals(name, row.getString(row.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
			assertEquals("audio/mpeg", row.getString(row.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
			// The flag column for that type must be 1.
			assertEquals(1, row.getInt(row.getColumnIndex(flag)));
			assertArrayEquals(bytes, copy.readAllBytes());
		}
	}

	@Test
	public void anAssetBecomesTheRingtoneNotificationOrAlarmSound() throws IOException {
		AudioItem item = new AudioItem("tabla_2.mp3", "Tabla 2", "", AudioItem.Kind.ASSET);
		byte[] asset;
		try (InputStream in = app.getAssets().open(KEY + "/tabla_2.mp3")) {
			asset = in.readAllBytes();
		}
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
		String[] toasts = { "Tabla 2 is now your ringtone", "Tabla 2 is now your notification sound", "Tabla 2 is now your alarm sound" };
		// The three types run in turn on the same item; each must become its own default, with its
		// own folder, flag and toast.
		for (int i = 0; i < 3; i++) {
			startSetRingtone(item, types[i]);
			assertDefaultSound(types[i], folders[i], flags[i], "tabla_2.mp3", asset);
			assertEquals("RINGTONE_SET ", events.get(events.size() - 1));
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void aRemoteTrackNotInTheCacheIsReadFromItsUrl() throws IOException {
		// Arbitrary bytes; the stored copy must match them exactly.
		byte[] served = { 'I', 'D', '3', 4, 0, 0, 1, 2, 3 };
		// Port 0 lets the system pick a free port, which is read back for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/sitar.mp3", exchange -> {
			exchange.sendResponseHeaders(200, served.length);
			exchange.getResponseBody().write(served);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/sitar.mp3";
		try {
			startSetRingtone(new AudioItem(url, "Sitar", "", AudioItem.Kind.REMOTE), RingtoneManager.TYPE_RINGTONE);
		} finally {
			// The server is stopped once the service's work has been awaited, even if that throws.
			server.stop(0);
		}

		assertDefaultSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE,
				Integer.toHexString(url.hashCode()) + ".mp3", served);
		// Only RINGTONE_SET was broadcast, and no error.
		assertEquals(List.of("RINGTONE_SET "), events);
		assertEquals("Sitar is now your ringtone", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aMissingAssetGivesError() {
		startSetRingtone(new AudioItem("none.mp3", "None", "", AudioItem.Kind.ASSET), RingtoneManager.TYPE_RINGTONE);
		// ERROR carries no message; the toast names the track, and no default ringtone is set.
		assertEquals(List.of("ERROR "), events);
		assertEquals("Unable to set None", ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}
