/*
 * Drives the Audio163913 screen through the helpers of AudioScreenHost: each test starts the
 * screen, then taps rows, buttons and menu items and checks the player service, toasts, dialogs
 * and views. Most tests use the screen's own playlist of tabla tracks; load swaps in a one-track
 * list for the tests that need a missing asset or a live stream. Two of the tests rely on state
 * that survives a restart of the screen.
 */
package com.meldetec.musikinstrumenindia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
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
import java.nio.charset.StandardCharsets;

public class Audio163913Test extends AudioScreenHost<Audio163913> {
	/**
	 * The playlist key also serves as the asset folder, so asset(KEY + "/tabla_2.mp3") names the
	 * file behind the second row.
	 */
	private static final String KEY = "Audio163913/playlist_635536_417767_163913";

	public Audio163913Test() {
		// 95000 ms is what TimeFormatter shows as 1:35, the total time the list test expects.
		super(Audio163913.class, 95000);
	}

	@Before
	public void setUp() {
		start();
	}

	/** Hands the screen a playlist as its playlist manager does. */
	private void load(String file, String type) {
		// The one track is titled "Tabla Live" with description "Siaran"; the type, "ASSET" or
		// "LIVE", decides whether track info reads file tags or asks the stream's server.
		Audio163913_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(KEY, "Tabla")
				.addTracks(new String[] { file }, new String[] { "Tabla Live" }, new String[] { "Siaran" }, new String[] { type }).build());
		playlistLoaded();
	}

	@Test
	public void recreatedWhileItsManagerLoadsTheScreenShowsTheManagersListAndAnEarlyStopUnbinds() {
		// The manager's own setter is handed to the host helper, so the list expected after
		// recreation is the one this screen's manager would publish.
		assertEquals("Kendang", recreateWhileItsManagerLoads(Audio163913_PlaylistManager::setCurrentPlaylist));
		assertAStopBeforeTheConnectionUnbinds();
	}

	@Test
	public void listsItsTracksTapPlaysAndTheControlsWork() {
		assertEquals("Tabla 1", text(row(0).findViewById(R.id.row_title)));
		assertEquals("Contoh suara tabla 2", text(row(1).findViewById(R.id.row_description)));
		row(1).performClick();
		runAudioService();
		assertTrue(service.isPlaying());
		assertEquals("Tabla 2", text(R.id.track_title));
		// The total is the 95000 ms given to the constructor, formatted as m:ss.
		assertEquals("1:35", text(R.id.time_total));
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_current).getVisibility());

		// 61000 ms is 61 seconds, shown as 1:01.
		seekTo(61000);
		assertEquals(61000, service.getPosition());
		assertEquals("1:01", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(service.isPaused());
		// While paused, the pause button is GONE, and play is the button offered.
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		click(R.id.play);
		assertTrue(service.isPlaying());
		click(R.id.prev);
		assertEquals("Tabla 1", text(R.id.track_title));
		click(R.id.next);
		assertEquals("Tabla 2", text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatAreToastedShownAndKeptForTheNextStart() {
		ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
		// The shuffle indicator's filter while shuffle is off, kept so later states can be told
		// apart from it.
		Object off = shuffle.getColorFilter();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertNotEquals(off, shuffle.getColorFilter());
		click(R.id.indicator_repeat);
		// Repeat cycles through three states: off, then the current track, then all tracks, then
		// off again, as the second start shows.
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		// The screen is fully torn down and started again, so the indicators below must come from
		// modes the service or settings kept.
		controller.pause().stop().destroy();
		start();
		ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
		// All-tracks mode shows the plain repeat icon; the current-track mode uses the repeat-one
		// icon instead.
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertNotEquals(off, repeat.getColorFilter());
		assertNotEquals(off, ((ImageButton) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
		click(R.id.indicator_shuffle);
		// A single tap on each brings the kept modes to off: shuffle from on, and repeat from all
		// tracks.
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void optionsMenuSharesStopsGoesToTheTrackHasNoRefreshAndOpensAbout() {
		row(0).performClick();
		runAudioService();
		assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
		assertShared("Listening to Tabla 1");

		shadowOf(screen).clickMenuItem(R.id.stop);
		runAudioService();
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

		// Its tracks are all bundled files: the list cannot be expanded, so there is no Refresh.
		Menu menu = new PopupMenu(screen, row(0)).getMenu();
		screen.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(R.id.refresh));
		assertNotNull(menu.findItem(R.id.share));

		assertMenuOpensAbout();
	}

	@Test
	public void trackInfoShowsTheFilesTagsOrSaysItCannot() throws Exception {
		DataSource source = asset(KEY + "/tabla_2.mp3");
		// Only artist and year are set, so the album field is empty, hence "Ustad||1999".
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ustad");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

		Dialog info = trackInfo(1);
		assertTrue(info.isShowing());
		assertEquals("Tabla 2", text(info, R.id.title_text));
		assertEquals("Contoh suara tabla 2", text(info, R.id.description_text));
		assertEquals("Ustad||1999", text(info, R.id.artist_text) + "|" + text(info, R.id.album_text) + "|" + text(info, R.id.year_text));

		// An asset that does not exist makes track info fail with a toast instead of a dialog.
		load("missing.mp3", "ASSET");
		trackInfo(0);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLiveStreamWithoutStatisticsIsRememberedAndNotAskedAgain() throws Exception {
		// Port 0 takes any free port. The handler serves every path, including the /7.html that
		// StreamInfoTask asks for, and counts requests in asked.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		int[] asked = { 0 };
		server.createContext("/", exchange -> {
			asked[0]++;
			// The body has no status line, so StreamInfoTask reports no statistics, and the
			// shoutcast field stays empty.
			byte[] page = "<html><body>no statistics here</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			load("http://127.0.0.1:" + server.getAddress().getPort() + "/live", "LIVE");
			Dialog info = trackInfo(0);
			assertEquals("Tabla Live|Siaran|", text(info, R.id.title_text) + "|" + text(info, R.id.description_text) + "|"
					+ text(info, R.id.shoutcast_text));
			info.dismiss();

			// The second time the screen knows the stream has no statistics: no lookup, same dialog.
			info = trackInfo(0);
			assertTrue(info.isShowing());
			assertEquals("Tabla Live", text(info, R.id.title_text));
			// A count of 1 after two dialogs shows that the second one made no request.
			assertEquals(1, asked[0]);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void setsAnAlarmSoundAfterExplainingTheStoragePermissionAndSharesATrack() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With a rationale due, the screen first shows its explanation, which accept confirms
		// before the permission is requested.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		contextMenu(0, "Set as alarm sound");
		accept(R.string.file_save_permission_request);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		// Request code 3 belongs to the alarm-sound request; grantStorage must answer with the
		// same code.
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
		grantStorage(3);

		// Granting starts SetRingtoneService, whose intent is run by hand here.
		Intent set = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		runSetRingtoneService(set);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		assertEquals("Tabla 1 is now your alarm sound", ShadowToast.getTextOfLatestToast());

		contextMenu(1, "Share");
		assertShared("Listening to Tabla 2");
	}

	@Test
	@Config(qualifiers = "h320dp")
	public void recreationBringsBackTheTrackInfoDialogAndTheListPosition() throws Exception {
		Dialog info = recreateScrolledWithTrackInfo(1);
		assertEquals("Tabla 2", text(info, R.id.title_text));
		assertEquals("Contoh suara tabla 2", text(info, R.id.description_text));
	}
}
