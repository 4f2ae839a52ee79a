/*
 * Robolectric tests for the Audio163917 screen through the shared host base class; setUp starts
 * the screen, so every test begins on a running screen. They cover the playback controls, the
 * shuffle and repeat modes stored in a SharedPreferences file, the options menu and ringtone
 * permission steps. They also cover track info for asset files and for live streams, which two
 * local HttpServer instances answer, and recreation. load swaps in a new list through the playlist
 * manager and then calls playlistLoaded, so the screen picks it up.
 */
package com.meldetec.musikinstrumenindia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;

public class Audio163917Test extends AudioScreenHost<Audio163917> {
	/**
	 * The trailing slash lets asset file names be appended directly; load strips it to get the
	 * playlist key.
	 */
	private static final String FOLDER = "Audio163917/playlist_635536_417767_163917/";

	public Audio163917Test() {
		// As milliseconds, 75000 is the 1:15 total that the playback test expects.
		super(Audio163917.class, 75000);
	}

	@Before
	public void setUp() {
		start();
	}

	/**
	 * Reads the preferences file where the screen stores its modes as enum names, so tests can
	 * check what persists.
	 */
	private SharedPreferences modes() {
		return app.getSharedPreferences("com.meldetec.musikinstrumenindia.AudioActivity", Context.MODE_PRIVATE);
	}

	@Test
	public void listsTracksTapPlaysAndTheControlsWork() {
		assertEquals("Gamelan India 2", text(row(1).findViewById(R.id.row_title)));
		row(0).performClick();
		runAudioService();
		assertTrue(service.isPlaying());
		assertEquals("Gamelan India 1", text(R.id.track_title));
		assertEquals("1:15", text(R.id.time_total));
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_current).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		// Advancing the main looper by 2500 ms shows 0:02: only whole seconds are displayed, so
		// the extra 500 ms is dropped.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals("0:02", text(R.id.time_current));
		seekTo(30000);
		assertEquals(30000, service.getPosition());
		assertEquals("0:30", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(service.isPlaying());
		click(R.id.next);
		assertEquals("Gamelan India 2", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Gamelan India 1", text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatAreToastedShownAndKeptForTheNextStart() {
		ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
		// Shuffle has no separate icon, so the state is compared through the button's color filter
		// before and after the click.
		Object sequential = shuffle.getColorFilter();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertNotEquals(sequential, shuffle.getColorFilter());

		ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
		// Repeat cycles one track, all tracks, off and back to one track, so the four clicks here
		// leave ONE_TRACK.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		Object all = repeat.getColorFilter();
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertNotEquals(all, repeat.getColorFilter());
		click(R.id.indicator_repeat);

		// Both modes are stored by enum name under PLAYLIST_MODE and REPEAT_MODE.
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
		// Ends the first screen's lifecycle fully, so the fresh start has to restore the repeat
		// icon from the stored mode.
		controller.pause().stop().destroy();
		start();
		repeat = screen.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void optionsMenuSharesStopsGoesToTheTrackSetsModesAndOpensAbout() {
		row(1).performClick();
		runAudioService();
		// clickMenuItem returns true only when an item with that id was found and clicked.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
		assertShared("Listening to Gamelan India 2");

		shadowOf(screen).clickMenuItem(R.id.stop);
		runAudioService();
		assertTrue(service.isStopped());
		// After a stop the elapsed time is back at 0:00.
		assertEquals("0:00", text(R.id.time_current));

		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		// PopupMenu supplies a real Menu for the screen to inflate into, so checked states can be
		// read after prepare.
		Menu menu = new PopupMenu(screen, row(0)).getMenu();
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());

		assertMenuOpensAbout();
	}

	/** Hands the screen a list of those tracks, as its playlist manager does. */
	private void load(String[] files, String type) {
		// Every file gets the same type; file names serve as titles, and the descriptions array
		// holds only nulls.
		String[] types = new String[files.length];
		Arrays.fill(types, type);
		Audio163917_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(FOLDER.substring(0, FOLDER.length() - 1), "x")
				.addTracks(files, files, new String[files.length], types).build());
		// Tells the screen its list is ready, as the manager would after loading.
		playlistLoaded();
	}

	@Test
	public void recreatedWhileItsManagerLoadsTheScreenShowsTheManagersListAndAnEarlyStopUnbinds() {
		// Passes Audio163917_PlaylistManager's setter, so the recreation check uses this screen's
		// manager.
		assertEquals("Kendang", recreateWhileItsManagerLoads(Audio163917_PlaylistManager::setCurrentPlaylist));
		assertAStopBeforeTheConnectionUnbinds();
	}

	@Test
	public void trackInfoShowsTitleDescriptionAndTheFilesTagsOrSaysItCannot() throws Exception {
		// Tags are registered before the dialog opens, because the screen reads them from the file
		// when it does.
		DataSource source = asset(FOLDER + "gamelan_1.mp3");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artis");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");

		Dialog info = trackInfo(0);
		assertTrue(info.isShowing());
		assertEquals("Gamelan India 1", text(info, R.id.title_text));
		assertEquals("Contoh suara gamelan India 1", text(info, R.id.description_text));
		// Joins three fields with spaces so artist, album and year are checked in one comparison.
		assertEquals("Artis Album 2017", text(info, R.id.artist_text) + " " + text(info, R.id.album_text) + " " + text(info, R.id.year_text));
		assertEquals("", text(info, R.id.shoutcast_text));

		// No asset named missing.mp3 is in the folder, so the next track info attempt only toasts.
		load(new String[] { "missing.mp3" }, "ASSET");
		trackInfo(0);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}

	/** A stream server answering 7.html with that body; counts the requests. */
	private static HttpServer server(String body, int[] hits) throws Exception {
		// Port 0 makes the system pick a free port, which callers read back through
		// getAddress().getPort().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			// Counts every request, so a test can prove a stream was asked only once.
			hits[0]++;
			byte[] bytes = body.getBytes("UTF-8");
			// The known length gives a fixed-length response rather than a chunked one.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return server;
	}

	@Test
	public void streamInfoShowsTheServersFiguresAndABadStreamIsNotAskedAgain() throws Exception {
		int[] badHits = new int[1];
		// Traced by the assertions below: 3 is the listener count, 1 shows as Online, 10 is the
		// peak, 100 is the maximum, 7 is the "of 7" figure, 128 is the bitrate in kbps and Raga is
		// the stream title.
		HttpServer good = server("<html><body>3,1,10,100,7,128,Raga</body></html>", new int[1]);
		HttpServer bad = server("<html><body>busy</body></html>", badHits);
		try {
			// The URLs end in /stream, but badHits shows the info request reaches /7.html on the
			// same host and port.
			String goodUrl = "http://127.0.0.1:" + good.getAddress().getPort() + "/stream";
			String badUrl = "http://127.0.0.1:" + bad.getAddress().getPort() + "/stream";
			load(new String[] { goodUrl, badUrl }, "LIVE");
			Dialog info = trackInfo(0);
			String lines = System.getProperty("line.separator");
			// The title line is the URL, then a blank line, then the server's title.
			assertEquals(goodUrl + lines + lines + "Raga", text(info, R.id.title_text));
			assertEquals(String.join(lines, "Online", "Listeners: 3 of 7", "Peak listeners: 10", "Max listeners: 100", "Bitrate: 128 kbps"),
					text(info, R.id.shoutcast_text));

			info = trackInfo(1);
			assertEquals(badUrl, text(info, R.id.title_text));
			assertEquals("", text(info, R.id.shoutcast_text));
			// A second look at the bad stream still shows the dialog, while badHits stays at 1, so
			// that stream is not asked again.
			info = trackInfo(1);
			assertTrue(info.isShowing());
			assertEquals(badUrl, text(info, R.id.title_text));
			assertEquals(1, badHits[0]);
		} finally {
			// Stopping in finally frees both ports even when an assertion fails.
			good.stop(0);
			bad.stop(0);
		}
	}

	@Test
	public void setsTheSoundThroughThePermissionStepsAndSharesATrack() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		canWriteSettings(AppOpsManager.MODE_ERRORED);
		contextMenu(1, "Set as ringtone");
		// requestedPermissions[0] confirms that the write-settings step comes first and that the
		// storage request follows it.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, allowWriteSettings().requestedPermissions[0]);
		grantStorage(1);

		// After the grant, the next recorded start is for SetRingtoneService; running it sets the
		// default ringtone and shows the toast.
		Intent set = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		runSetRingtoneService(set);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertEquals("Gamelan India 2 is now your ringtone", ShadowToast.getTextOfLatestToast());

		contextMenu(0, "Share");
		assertShared("Listening to Gamelan India 1");
	}

	@Test
	@Config(qualifiers = "h320dp")
	public void recreationBringsBackTheTrackInfoDialogAndTheListPosition() throws Exception {
		// The host helper recreates the scrolled screen with row 0's dialog open; the 320dp height
		// from @Config makes the list scrollable.
		Dialog info = recreateScrolledWithTrackInfo(0);
		assertEquals("Gamelan India 1", text(info, R.id.title_text));
		assertEquals("Contoh suara gamelan India 1", text(info, R.id.description_text));
	}
}
