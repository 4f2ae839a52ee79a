package com.meldetec.musikinstrumenindia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Audio163917Test.ManagedDialogs.class)
public class Audio163913Test {
	private static final String KEY = "Audio163913/playlist_635536_417767_163913";

	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;
	private ActivityController<Audio163913> controller;
	private Audio163913 screen;

	@Before
	public void setUp() {
		// The system's part: the real AudioService, bound by the screen, and the host's media stand-in.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(95000, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		start();
	}

	private void start() {
		controller = Robolectric.buildActivity(Audio163913.class).setup();
		screen = controller.get();
		shadowOf(getMainLooper()).idle();
		// The host records the screen's bind as a start too; it is no request.
		shadowOf(app).clearStartedServices();
	}

	/** Hands the recorded requests for the AudioService to it, as the system would. */
	private void runAudioService() {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
				service.onStartCommand(intent, 0, 1);
			}
		}
		shadowOf(getMainLooper()).idle();
	}

	private View row(int position) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		return ((ViewGroup) list.getChildAt(0)).getChildAt(position);
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		runAudioService();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Long-presses a row and taps the context-menu entry with that title. */
	private void contextMenu(int position, String entry) {
		assertTrue(row(position).performLongClick());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++) {
			if (entry.contentEquals(((MenuItem) shadowOf(menu).getAdapter().getItem(i)).getTitle())) {
				shadowOf(menu).clickOnItem(i);
				shadowOf(getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError(entry + " not in the context menu");
	}

	/** Hands the screen a playlist as its playlist manager does. */
	private void load(String file, String type) {
		Audio163913_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(KEY, "Tabla")
				.addTracks(new String[] { file }, new String[] { "Tabla Live" }, new String[] { "Siaran" }, new String[] { type }).build());
		app.sendBroadcast(new Intent("com.meldetec.musikinstrumenindia.Audio163913.PlaylistManager.broadcast.PLAYLIST_LOADED")
				.addCategory(Intent.CATEGORY_DEFAULT));
		shadowOf(getMainLooper()).idle();
	}

	/** Long press, Track info: the progress dialog shows while the lookup runs; returns the latest dialog after it. */
	private Dialog trackInfo(int position) throws Exception {
		int shown = ShadowDialog.getShownDialogs().size();
		contextMenu(position, "Track info");
		Dialog progress = ShadowDialog.getShownDialogs().get(shown + 1);
		assertTrue(progress instanceof ProgressDialog);
		// The lookup runs on a background thread; the first connection in the sandbox takes seconds.
		for (int i = 0; i < 1000 && progress.isShowing(); i++) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
		}
		assertFalse(progress.isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	@Test
	public void listsItsTracksTapPlaysAndTheControlsWork() {
		assertEquals("Tabla 1", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("Contoh suara tabla 2", ((TextView) row(1).findViewById(R.id.row_description)).getText().toString());
		row(1).performClick();
		runAudioService();
		assertTrue(service.isPlaying());
		assertEquals("Tabla 2", text(R.id.track_title));
		assertEquals("1:35", text(R.id.time_total));
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_current).getVisibility());

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
		shadowOf(getMainLooper()).idle();
		assertEquals(61000, service.getPosition());
		assertEquals("1:01", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(service.isPaused());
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
		Object off = shuffle.getColorFilter();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertNotEquals(off, shuffle.getColorFilter());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		controller.pause().stop().destroy();
		start();
		ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertNotEquals(off, repeat.getColorFilter());
		assertNotEquals(off, ((ImageButton) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void optionsMenuSharesStopsGoesToTheTrackHasNoRefreshAndOpensAbout() {
		row(0).performClick();
		runAudioService();
		assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Tabla 1", share.getStringExtra(Intent.EXTRA_TEXT));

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

		shadowOf(screen).clickMenuItem(R.id.menu_about);
		assertEquals(AndromoAboutActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void trackInfoShowsTheFilesTagsOrSaysItCannot() throws Exception {
		AssetFileDescriptor file = app.getAssets().openFd(KEY + "/tabla_2.mp3");
		DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		file.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ustad");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

		Dialog info = trackInfo(1);
		assertTrue(info.isShowing());
		assertEquals("Tabla 2", text(info, R.id.title_text));
		assertEquals("Contoh suara tabla 2", text(info, R.id.description_text));
		assertEquals("Ustad||1999", text(info, R.id.artist_text) + "|" + text(info, R.id.album_text) + "|" + text(info, R.id.year_text));

		load("missing.mp3", "ASSET");
		trackInfo(0);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLiveStreamWithoutStatisticsIsRememberedAndNotAskedAgain() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		int[] asked = { 0 };
		server.createContext("/", exchange -> {
			asked[0]++;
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
			assertEquals(1, asked[0]);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void setsAnAlarmSoundAfterExplainingTheStoragePermissionAndSharesATrack() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		contextMenu(0, "Set as alarm sound");
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.file_save_permission_request), shadowOf(ask).getMessage());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });

		Intent set = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		Robolectric.buildService(SetRingtoneService.class, set).create().get().onStartCommand(set, 0, 1);
		shadowOf(getMainLooper()).idle();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		assertEquals("Tabla 1 is now your alarm sound", ShadowToast.getTextOfLatestToast());

		contextMenu(1, "Share");
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Tabla 2", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	@Config(qualifiers = "h320dp")
	public void recreationBringsBackTheTrackInfoDialogAndTheListPosition() throws Exception {
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.scrollTo(0, row(1).getTop());
		int top = list.getScrollY();
		assertTrue(top > 0);
		trackInfo(1);
		controller.recreate();
		screen = controller.get();
		shadowOf(getMainLooper()).idle();

		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Tabla 2", text(info, R.id.title_text));
		assertEquals("Contoh suara tabla 2", text(info, R.id.description_text));
		list = screen.findViewById(R.id.recycler);
		assertEquals(top, list.getScrollY());
	}
}
