/*
 * Robolectric tests that drive the Audio163915 screen through its host base class. Each test
 * starts the screen, then taps rows, buttons, options-menu items and context-menu entries, and
 * checks the views, toasts, dialogs and the bound service. Tracks come from bundled asset files
 * under KEY. tagAsset gives a file fake tags through ShadowMediaMetadataRetriever, so it must run
 * before the track info dialog reads that file. trackInfo overrides the host's version: it waits
 * on the screen's pendingTask before idling the main looper, because this screen shows no progress
 * while the tags load.
 */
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

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio163915Test extends AudioScreenHost<Audio163915> {
	/**
	 * Package prefix that the SetRingtoneService extra names are built on, as in P +
	 * "SetRingtoneService.AUDIO_ITEM".
	 */
	private static final String P = "com.meldetec.musikinstrumenindia.";
	/**
	 * Asset folder of this screen's tracks; the ringtone intents carry it as their AUDIO_FOLDER
	 * extra, and it keys the hand-built playlist in the track info test.
	 */
	private static final String KEY = "Audio163915/playlist_635536_417767_163915";

	public Audio163915Test() {
		// As milliseconds, 90000 is the 1:30 total that the playback test expects in time_total.
		super(Audio163915.class, 90000);
	}

	/**
	 * Registers artist, a fixed album and a fixed year for the asset's DataSource, so a retriever
	 * opened on that file returns them.
	 */
	private void tagAsset(String file, String artist) throws IOException {
		DataSource source = asset(KEY + "/" + file);
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Suara Bambu");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2016");
	}

	/** Opens the track info of the track and waits for its tags to be read (this screen shows no progress). */
	@Override
	Dialog trackInfo(int position) throws Exception {
		contextMenu(position, R.string.audio_context_menu_track_info);
		// pendingTask may be null when no background read was started; the 10-second limit turns a
		// stuck read into a TimeoutException instead of a hang.
		if (screen.pendingTask != null) {
			screen.pendingTask.get(10, TimeUnit.SECONDS);
		}
		// Idling after the task finishes runs whatever it posted to the main thread, so the dialog
		// is up before getLatestDialog is read.
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void recreatedWhileItsManagerLoadsTheScreenShowsTheManagersListAndAnEarlyStopUnbinds() {
		start();
		// Hands the host this screen's own manager setter, so the recreation check runs against
		// Audio163915_PlaylistManager.
		assertEquals("Kendang", recreateWhileItsManagerLoads(Audio163915_PlaylistManager::setCurrentPlaylist));
		assertAStopBeforeTheConnectionUnbinds();
	}

	@Test
	public void listsItsTracksTapPlaysAndTheControlsAndSeekBarDrivePlayback() {
		start();
		// The folder has two tracks, so row(1) is the second and last one.
		assertEquals(2, rows().getChildCount());
		assertEquals("Seruling 2", ((TextView) row(1).findViewById(R.id.row_title)).getText());

		row(1).performClick();
		// Runs between the click and the checks so the service has handled the click's request
		// before isPlaying is asserted.
		runAudioService();
		assertTrue(service.isPlaying());
		assertEquals("Seruling 2", text(R.id.track_title));
		// 90000 ms from the constructor shows as 1:30.
		assertEquals("1:30", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_current).getVisibility());

		// From track 2, prev goes to track 1 and keeps playing; next then returns to track 2.
		click(R.id.prev);
		assertEquals("Seruling 1", service.getTrackTitle());
		assertTrue(service.isPlaying());
		click(R.id.next);
		assertEquals("Seruling 2", text(R.id.track_title));
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		// 45000 ms is shown as 0:45 in time_current.
		seekTo(45000);
		assertEquals(45000, service.getPosition());
		assertEquals("0:45", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatAreToastedShownAndRemembered() {
		start();
		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// The first repeat click selects the current song and the second selects all songs, so the
		// service ends on ALL_TRACKS.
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
		start();
		// The menu is built by hand and both create and prepare are called, because the check
		// marks are read only after prepare.
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void optionsMenuSharesWhatIsPlayingStopsGoesToTheTrackAndOpensAbout() {
		start();
		row(0).performClick();
		runAudioService();
		ShadowActivity shadow = shadowOf(screen);
		shadow.clickMenuItem(R.id.share);
		assertShared("Listening to Seruling 1");

		shadow.clickMenuItem(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		shadow.clickMenuItem(R.id.stop);
		// Stop only takes effect once the service runs, so isStopped and the play button are
		// checked after this call.
		runAudioService();
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		// This screen's tracks are bundled files: no feed to refresh.
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		// A null refresh item shows the menu leaves it out for this screen.
		assertNull(menu.findItem(R.id.refresh));
		assertMenuOpensAbout();
	}

	@Test
	public void trackInfoShowsTheFilesTagsOrToastsWhenTheFileCannotBeOpened() throws Exception {
		// Only seruling_1 gets tags; hilang.mp3 below has no asset behind it.
		tagAsset("seruling_1.mp3", "Pak Suling");
		// A list the service still plays from before its second file went missing.
		service.setPlaylist(new Playlist.PlaylistExpander(KEY, null).addTracks(new String[] {"seruling_1.mp3", "hilang.mp3"},
				new String[] {"Seruling 1", "Hilang"}, new String[] {"Contoh suara seruling 1", ""}, new String[] {"ASSET", "ASSET"}).build());
		// Started after setPlaylist, the screen lists the service's two entries, so row 1 is the
		// missing file.
		start();

		Dialog info = trackInfo(0);
		assertTrue(info.isShowing());
		assertEquals("Seruling 1", text(info.findViewById(R.id.title_text)));
		assertEquals("Pak Suling", text(info.findViewById(R.id.artist_text)));
		assertEquals("Suara Bambu", text(info.findViewById(R.id.album_text)));
		assertEquals("2016", text(info.findViewById(R.id.year_text)));
		assertEquals("Contoh suara seruling 1", text(info.findViewById(R.id.description_text)));
		// The stream-server heading is hidden for an asset track.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
		((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Uses contextMenu rather than trackInfo, because no dialog opens for a file that cannot
		// be read; the latest dialog is still the first one, now closed.
		contextMenu(1, R.string.audio_context_menu_track_info);
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void soundsAreSetAfterThePermissionStepsAndATrackIsShared() {
		// An errored write-settings op and a denied storage permission force both permission steps
		// before a ringtone can be set.
		canWriteSettings(AppOpsManager.MODE_ERRORED);
		shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start();
		contextMenu(1, R.string.audio_context_menu_ringtone);

		// The settings request uses code 1, and grantStorage answers the storage request with the
		// same code.
		assertEquals(1, allowWriteSettings().requestCode);
		grantStorage(1);

		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		// Entry 0 is unused: the first pass runs off the ringtone entry picked above, so no menu
		// pick is made when i is 0.
		int[] entries = {0, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
		for (int i = 0; i < 3; i++) {
			if (i > 0) {
				contextMenu(1, entries[i]);
			}
			// Each pass returns the SetRingtoneService intent, which carries row 1's item, the
			// folder and one of the three sound types in order.
			Intent set = runAudioService();
			assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
			assertEquals("Seruling 2", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
			assertEquals(KEY, set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
			assertEquals(types[i], set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
		}

		contextMenu(0, R.string.audio_context_menu_share);
		// Share works from the context menu on a row that is not playing.
		assertShared("Listening to Seruling 1");
	}

	@Test
	@Config(qualifiers = "w320dp-h300dp")
	public void recreationKeepsTheOpenTrackInfoAndTheListPosition() throws Exception {
		tagAsset("seruling_2.mp3", "Ibu Suling");
		start();
		trackInfo(1);
		// On the 300dp-high screen set by @Config the list can scroll, so scrolling by row 1's top
		// makes it the first fully visible row.
		screen.recyclerView.scrollTo(0, row(1).getTop());

		// After recreation the dialog is owned by the new screen instance and still shows the tags
		// of seruling_2.
		recreate();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals(screen, info.getOwnerActivity());
		assertEquals("Seruling 2", text(info.findViewById(R.id.title_text)));
		assertEquals("Ibu Suling", text(info.findViewById(R.id.artist_text)));
		assertEquals(1, screen.layoutManager.findFirstCompletelyVisibleItemPosition());
	}
}
