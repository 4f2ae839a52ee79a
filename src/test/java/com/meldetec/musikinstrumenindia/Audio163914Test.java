package com.meldetec.musikinstrumenindia;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
import android.widget.Toolbar;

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

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Audio163917Test.ManagedDialogs.class)
public class Audio163914Test {
	private static final String FOLDER = "Audio163914/playlist_635536_417767_163914/";

	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;
	private ActivityController<Audio163914> controller;
	private Audio163914 screen;

	@Before
	public void setUp() {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(75000, 0));
		// The system's part: the screen's bind reaches the real service.
		service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		controller = Robolectric.buildActivity(Audio163914.class).setup();
		screen = controller.get();
		ShadowLooper.idleMainLooper();
	}

	/** Hands the requests the screen started to the real services. */
	private void deliver() {
		for (Intent request; (request = shadowOf(app).getNextStartedService()) != null; ) {
			String name = request.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				service.onStartCommand(request, 0, 1);
			} else if (name.equals(SetRingtoneService.class.getName())) {
				Robolectric.buildService(SetRingtoneService.class).create().get().onStartCommand(request, 0, 1);
			}
			ShadowLooper.idleMainLooper();
		}
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		deliver();
	}

	private ViewGroup rows() {
		return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
	}

	/** Long-presses the track, picks the context-menu entry titled titleRes and awaits a lookup it starts. */
	private void choose(int position, int titleRes) throws Exception {
		assertTrue(rows().getChildAt(position).performLongClick());
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (((MenuItem) menu.getAdapter().getItem(i)).getTitle().equals(app.getString(titleRes))) {
				menu.clickOnItem(i);
			}
		}
		if (screen.trackInfoTask != null) {
			screen.trackInfoTask.get(10, TimeUnit.SECONDS);
		}
		ShadowLooper.idleMainLooper();
	}

	/** The user's choice on the system's "modify system settings" page. */
	private void canWriteSettings(int mode) {
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	@Test
	public void listsItsTracksTapPlaysAndTheControlsDriveThePlayer() {
		assertEquals(2, rows().getChildCount());
		assertEquals("Sitar 2", text(rows().getChildAt(1).findViewById(R.id.row_title)));
		assertEquals("Contoh suara sitar 2", text(rows().getChildAt(1).findViewById(R.id.row_description)));

		rows().getChildAt(0).performClick();
		deliver();
		assertTrue(service.isPlaying());
		assertEquals("Sitar 1", text(screen.findViewById(R.id.track_title)));
		assertEquals("1:15", text(screen.findViewById(R.id.time_total)));
		assertEquals(View.VISIBLE, rows().getChildAt(0).findViewById(R.id.row_current).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(service.isPlaying());
		click(R.id.next);
		assertEquals("Sitar 2", text(screen.findViewById(R.id.track_title)));
		click(R.id.prev);
		assertEquals("Sitar 1", text(screen.findViewById(R.id.track_title)));

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
		ShadowLooper.idleMainLooper();
		assertEquals(61000, service.getPosition());
		assertEquals("1:01", text(screen.findViewById(R.id.time_current)));
	}

	@Test
	public void shuffleAndRepeatAreToastedShownAndRemembered() {
		ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
		ImageView repeat = screen.findViewById(R.id.indicator_repeat);
		ImageView play = screen.findViewById(R.id.play);
		assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(play.getColorFilter(), shuffle.getColorFilter());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		Audio163914 later = Robolectric.buildActivity(Audio163914.class).setup().get();
		ShadowLooper.idleMainLooper();
		Menu menu = ((Toolbar) later.findViewById(R.id.toolbar)).getMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(play.getColorFilter(), ((ImageView) later.findViewById(R.id.indicator_shuffle)).getColorFilter());
	}

	@Test
	public void optionsMenuSharesWhatPlaysStopsGoesToTheTrackAndOpensAbout() {
		assertNull("the list holds no feed", ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
		rows().getChildAt(1).performClick();
		deliver();
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Sitar 2", share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(screen).clickMenuItem(R.id.stop);
		deliver();
		assertTrue(service.isStopped());
		assertEquals("", text(screen.findViewById(R.id.track_title)));
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
		shadowOf(screen).clickMenuItem(R.id.menu_about);
		assertEquals(AndromoAboutActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void trackInfoShowsTheFileTagsOrToastsWhenTheFileCannotBeOpened() throws Exception {
		AssetFileDescriptor file = app.getAssets().openFd(FOLDER + "sitar_2.mp3");
		DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Ravi Shankar");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1967");
		choose(1, R.string.audio_context_menu_track_info);

		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Sitar 2", text(info.findViewById(R.id.title_text)));
		assertEquals("Ravi Shankar", text(info.findViewById(R.id.artist_text)));
		assertEquals("1967", text(info.findViewById(R.id.year_text)));
		assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
		assertEquals("Contoh suara sitar 2", text(info.findViewById(R.id.description_text)));
		info.cancel();

		service.getPlaylist().folder = "missing";
		choose(0, R.string.audio_context_menu_track_info);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		assertNull(screen.trackInfoTask);
	}

	@Test
	public void setAsRingtoneAsksForSettingsThenStorageThenSetsTheSound() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		canWriteSettings(AppOpsManager.MODE_ERRORED);
		shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
		choose(1, R.string.audio_context_menu_ringtone);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

		canWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(1, request.requestCode);
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		deliver();
		assertEquals("Sitar 2 is now your ringtone", ShadowToast.getTextOfLatestToast());

		// With both permissions held, the sound is set at once.
		choose(0, R.string.audio_context_menu_notification_sound);
		deliver();
		assertEquals("Sitar 1 is now your notification sound", ShadowToast.getTextOfLatestToast());
		choose(0, R.string.audio_context_menu_alarm_sound);
		deliver();
		assertEquals("Sitar 1 is now your alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareATrackSendsItsTitle() throws Exception {
		choose(0, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Sitar 1", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	@Config(qualifiers = "h350dp")
	public void recreationKeepsTheOpenTrackInfoAndTheListPosition() throws Exception {
		// The list is one and a half rows high: scrolled down, the second row is the first one wholly seen.
		screen.findViewById(R.id.recycler).scrollTo(0, 1000);
		choose(1, R.string.audio_context_menu_track_info);

		Audio163914 again = controller.recreate().get();
		ShadowLooper.idleMainLooper();
		Dialog info = ShadowDialog.getLatestDialog();
		assertSame(again, info.getOwnerActivity());
		assertTrue(info.isShowing());
		assertEquals("Sitar 2", text(info.findViewById(R.id.title_text)));
		assertEquals("Contoh suara sitar 2", text(info.findViewById(R.id.description_text)));
		assertEquals(1, again.layoutManager.findFirstCompletelyVisibleItemPosition());
	}
}
