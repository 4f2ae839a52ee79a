package com.meldetec.musikinstrumenindia;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Audio163917Test.ManagedDialogs.class)
public class Audio163915Test {
	private static final String P = "com.meldetec.musikinstrumenindia.";
	private static final String KEY = "Audio163915/playlist_635536_417767_163915";

	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;
	private ActivityController<Audio163915> controller;
	private Audio163915 screen;

	@Before
	public void setUp() {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
		// The system's part: the screen binds the real service.
		service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
	}

	private void open() {
		controller = Robolectric.buildActivity(Audio163915.class).setup();
		screen = controller.get();
		ShadowLooper.idleMainLooper();
	}

	/** Hands the requests the screen started to the audio service; returns the last other one. */
	private Intent serve() {
		Intent other = null;
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
				service.onStartCommand(intent, 0, 1);
			} else {
				other = intent;
			}
		}
		ShadowLooper.idleMainLooper();
		return other;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		serve();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private ViewGroup rows() {
		return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
	}

	/** Long-presses the track and picks the context-menu entry titled titleRes. */
	private void choose(int position, int titleRes) {
		assertTrue(rows().getChildAt(position).performLongClick());
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (((MenuItem) menu.getAdapter().getItem(i)).getTitle().equals(app.getString(titleRes))) {
				menu.clickOnItem(i);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	private void tagAsset(String file, String artist) throws IOException {
		try (AssetFileDescriptor fd = app.getAssets().openFd(KEY + "/" + file)) {
			DataSource source = DataSource.toDataSource("asset@" + fd.getStartOffset());
			ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
			ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Suara Bambu");
			ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2016");
		}
	}

	/** Opens the track info of the track and waits for its tags to be read. */
	private Dialog trackInfo(int position) throws Exception {
		choose(position, R.string.audio_context_menu_track_info);
		if (screen.pendingTask != null) {
			screen.pendingTask.get(10, TimeUnit.SECONDS);
		}
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void listsItsTracksTapPlaysAndTheControlsAndSeekBarDrivePlayback() {
		open();
		assertEquals(2, rows().getChildCount());
		assertEquals("Seruling 2", ((TextView) rows().getChildAt(1).findViewById(R.id.row_title)).getText());

		rows().getChildAt(1).performClick();
		serve();
		assertTrue(service.isPlaying());
		assertEquals("Seruling 2", text(R.id.track_title));
		assertEquals("1:30", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, rows().getChildAt(1).findViewById(R.id.row_current).getVisibility());

		click(R.id.prev);
		assertEquals("Seruling 1", service.getTrackTitle());
		assertTrue(service.isPlaying());
		click(R.id.next);
		assertEquals("Seruling 2", text(R.id.track_title));
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 45000, true);
		ShadowLooper.idleMainLooper();
		assertEquals(45000, service.getPosition());
		assertEquals("0:45", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatAreToastedShownAndRemembered() {
		open();
		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		ImageView repeat = screen.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

		// A screen opened later shows the same modes.
		open();
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void optionsMenuSharesWhatIsPlayingStopsGoesToTheTrackAndOpensAbout() {
		open();
		rows().getChildAt(0).performClick();
		serve();
		ShadowActivity shadow = shadowOf(screen);
		shadow.clickMenuItem(R.id.share);
		Intent share = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Seruling 1", share.getStringExtra(Intent.EXTRA_TEXT));

		shadow.clickMenuItem(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		shadow.clickMenuItem(R.id.stop);
		serve();
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		// This screen's tracks are bundled files: no feed to refresh.
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(R.id.refresh));
		shadow.clickMenuItem(R.id.menu_about);
		assertEquals(AndromoAboutActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void trackInfoShowsTheFilesTagsOrToastsWhenTheFileCannotBeOpened() throws Exception {
		tagAsset("seruling_1.mp3", "Pak Suling");
		// A list the service still plays from before its second file went missing.
		service.setPlaylist(new Playlist.PlaylistExpander(KEY, null).addTracks(new String[] {"seruling_1.mp3", "hilang.mp3"},
				new String[] {"Seruling 1", "Hilang"}, new String[] {"Contoh suara seruling 1", ""}, new String[] {"ASSET", "ASSET"}).build());
		open();

		Dialog info = trackInfo(0);
		assertTrue(info.isShowing());
		assertEquals("Seruling 1", text(info, R.id.title_text));
		assertEquals("Pak Suling", text(info, R.id.artist_text));
		assertEquals("Suara Bambu", text(info, R.id.album_text));
		assertEquals("2016", text(info, R.id.year_text));
		assertEquals("Contoh suara seruling 1", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
		((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		choose(1, R.string.audio_context_menu_track_info);
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void soundsAreSetAfterThePermissionStepsAndATrackIsShared() {
		AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open();
		choose(1, R.string.audio_context_menu_ringtone);

		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(1, request.requestCode);
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		int[] entries = {0, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
		for (int i = 0; i < 3; i++) {
			if (i > 0) {
				choose(1, entries[i]);
			}
			Intent set = serve();
			assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
			assertEquals("Seruling 2", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
			assertEquals(KEY, set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
			assertEquals(types[i], set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
		}

		choose(0, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Seruling 1", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	@Config(qualifiers = "w320dp-h300dp")
	public void recreationKeepsTheOpenTrackInfoAndTheListPosition() throws Exception {
		tagAsset("seruling_2.mp3", "Ibu Suling");
		open();
		trackInfo(1);
		screen.recyclerView.scrollTo(0, rows().getChildAt(1).getTop());

		controller.recreate();
		screen = controller.get();
		ShadowLooper.idleMainLooper();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals(screen, info.getOwnerActivity());
		assertEquals("Seruling 2", text(info, R.id.title_text));
		assertEquals("Ibu Suling", text(info, R.id.artist_text));
		assertEquals(1, screen.layoutManager.findFirstCompletelyVisibleItemPosition());
	}
}
