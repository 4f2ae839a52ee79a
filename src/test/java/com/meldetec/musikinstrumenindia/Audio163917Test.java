package com.meldetec.musikinstrumenindia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Audio163917Test.ManagedDialogs.class)
public class Audio163917Test {
	/**
	 * Robolectric's ShadowActivity keeps dialogs in a map of its own: its removeDialog does not
	 * dismiss, onPrepareDialog runs only once, and nothing is saved with the instance state. The
	 * screen's dialogs rest on the framework's managed dialogs, so these calls go to its code.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			return reflector(Framework.class, realActivity).showDialog(id, args);
		}

		@Implementation
		protected void removeDialog(int id) {
			reflector(Framework.class, realActivity).removeDialog(id);
		}

		@ForType(Activity.class)
		interface Framework {
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void removeDialog(int id);
		}
	}

	private static final String FOLDER = "Audio163917/playlist_635536_417767_163917/";

	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;
	private ActivityController<Audio163917> controller;
	private Audio163917 screen;

	@Before
	public void setUp() {
		// The system's part: the real AudioService, bound by the screen, and the host's media stand-in.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(75000, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		start();
	}

	private void start() {
		controller = Robolectric.buildActivity(Audio163917.class).setup();
		screen = controller.get();
		shadowOf(getMainLooper()).idle();
		// The host records the screen's bind as a start too; it is no request.
		shadowOf(app).clearStartedServices();
	}

	/** Hands the recorded requests for the AudioService to it, as the system would. */
	private void runAudioService() {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			service.onStartCommand(intent, 0, 1);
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

	private SharedPreferences modes() {
		return app.getSharedPreferences("com.meldetec.musikinstrumenindia.AudioActivity", Context.MODE_PRIVATE);
	}

	@Test
	public void listsTracksTapPlaysAndTheControlsWork() {
		assertEquals("Gamelan India 2", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
		row(0).performClick();
		runAudioService();
		assertTrue(service.isPlaying());
		assertEquals("Gamelan India 1", text(R.id.track_title));
		assertEquals("1:15", text(R.id.time_total));
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_current).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals("0:02", text(R.id.time_current));
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		shadowOf(getMainLooper()).idle();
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
		Object sequential = shuffle.getColorFilter();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertNotEquals(sequential, shuffle.getColorFilter());

		ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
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

		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
		controller.pause().stop().destroy();
		start();
		repeat = screen.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void optionsMenuSharesStopsGoesToTheTrackSetsModesAndOpensAbout() {
		row(1).performClick();
		runAudioService();
		assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Gamelan India 2", share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(screen).clickMenuItem(R.id.stop);
		runAudioService();
		assertTrue(service.isStopped());
		assertEquals("0:00", text(R.id.time_current));

		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		Menu menu = new PopupMenu(screen, row(0)).getMenu();
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());

		shadowOf(screen).clickMenuItem(R.id.menu_about);
		assertEquals(AndromoAboutActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	private AssetFileDescriptor asset(String name) throws Exception {
		return app.getAssets().openFd(FOLDER + name);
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

	/** Hands the screen a list of those tracks, as its playlist manager does. */
	private void load(String[] files, String type) {
		String[] types = new String[files.length];
		Arrays.fill(types, type);
		Audio163917_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(FOLDER.substring(0, FOLDER.length() - 1), "x")
				.addTracks(files, files, new String[files.length], types).build());
		app.sendBroadcast(new Intent("com.meldetec.musikinstrumenindia.Audio163917.PlaylistManager.broadcast.PLAYLIST_LOADED")
				.addCategory(Intent.CATEGORY_DEFAULT));
		shadowOf(getMainLooper()).idle();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	@Test
	public void trackInfoShowsTitleDescriptionAndTheFilesTagsOrSaysItCannot() throws Exception {
		AssetFileDescriptor file = asset("gamelan_1.mp3");
		DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artis");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");

		Dialog info = trackInfo(0);
		assertTrue(info.isShowing());
		assertEquals("Gamelan India 1", text(info, R.id.title_text));
		assertEquals("Contoh suara gamelan India 1", text(info, R.id.description_text));
		assertEquals("Artis Album 2017", text(info, R.id.artist_text) + " " + text(info, R.id.album_text) + " " + text(info, R.id.year_text));
		assertEquals("", text(info, R.id.shoutcast_text));

		load(new String[] { "missing.mp3" }, "ASSET");
		trackInfo(0);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}

	/** A stream server answering 7.html with that body; counts the requests. */
	private static HttpServer server(String body, int[] hits) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			hits[0]++;
			byte[] bytes = body.getBytes("UTF-8");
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
		HttpServer good = server("<html><body>3,1,10,100,7,128,Raga</body></html>", new int[1]);
		HttpServer bad = server("<html><body>busy</body></html>", badHits);
		try {
			String goodUrl = "http://127.0.0.1:" + good.getAddress().getPort() + "/stream";
			String badUrl = "http://127.0.0.1:" + bad.getAddress().getPort() + "/stream";
			load(new String[] { goodUrl, badUrl }, "LIVE");
			Dialog info = trackInfo(0);
			String lines = System.getProperty("line.separator");
			assertEquals(goodUrl + lines + lines + "Raga", text(info, R.id.title_text));
			assertEquals(String.join(lines, "Online", "Listeners: 3 of 7", "Peak listeners: 10", "Max listeners: 100", "Bitrate: 128 kbps"),
					text(info, R.id.shoutcast_text));

			info = trackInfo(1);
			assertEquals(badUrl, text(info, R.id.title_text));
			assertEquals("", text(info, R.id.shoutcast_text));
			info = trackInfo(1);
			assertTrue(info.isShowing());
			assertEquals(badUrl, text(info, R.id.title_text));
			assertEquals(1, badHits[0]);
		} finally {
			good.stop(0);
			bad.stop(0);
		}
	}

	@Test
	public void setsTheSoundThroughThePermissionStepsAndSharesATrack() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
		appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		contextMenu(1, "Set as ringtone");
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });

		Intent set = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		Robolectric.buildService(SetRingtoneService.class, set).create().get().onStartCommand(set, 0, 1);
		shadowOf(getMainLooper()).idle();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertEquals("Gamelan India 2 is now your ringtone", ShadowToast.getTextOfLatestToast());

		contextMenu(0, "Share");
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Gamelan India 1", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	@Config(qualifiers = "h320dp")
	public void recreationBringsBackTheTrackInfoDialogAndTheListPosition() throws Exception {
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.scrollTo(0, row(1).getTop());
		int top = list.getScrollY();
		assertTrue(top > 0);
		trackInfo(0);
		controller.recreate();
		screen = controller.get();
		shadowOf(getMainLooper()).idle();

		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Gamelan India 1", text(info, R.id.title_text));
		assertEquals("Contoh suara gamelan India 1", text(info, R.id.description_text));
		list = screen.findViewById(R.id.recycler);
		assertEquals(top, list.getScrollY());
	}
}
