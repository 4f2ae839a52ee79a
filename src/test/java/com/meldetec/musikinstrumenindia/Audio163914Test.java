/*
 * Drives the Audio163914 screen with the AudioScreenHost helpers, working on its sitar playlist:
 * listing, playback controls, shuffle and repeat, the options menu, track info, setting sounds and
 * recreation. choose and deliver let a test finish background work on the spot: choose waits for a
 * track-info lookup and runs the main looper, and deliver passes the service requests the screen
 * started on to the real services.
 */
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

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

public class Audio163914Test extends AudioScreenHost<Audio163914> {
	private static final String FOLDER = "Audio163914/playlist_635536_417767_163914/";

	public Audio163914Test() {
		super(Audio163914.class, 75000);
	}

	@Before
	public void setUp() {
		start();
	}

	/** Hands the requests the screen started to the real services. */
	private void deliver() {
		// runAudioService returns an intent when a SetRingtoneService start is pending; only then
		// is that service run too.
		Intent set = runAudioService();
		if (set != null) {
			runSetRingtoneService(set);
		}
	}

	/** Long-presses the track, picks the context-menu entry titled titleRes and awaits a lookup it starts. */
	private void choose(int position, int titleRes) throws Exception {
		contextMenu(position, titleRes);
		// get waits for doInBackground with a 10-second limit, but onPostExecute is posted to the
		// main looper, so idling that looper is what delivers the result.
		if (screen.trackInfoTask != null) {
			screen.trackInfoTask.get(10, TimeUnit.SECONDS);
		}
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void recreatedWhileItsManagerLoadsTheScreenShowsTheManagersListAndAnEarlyStopUnbinds() {
		assertEquals("Kendang", recreateWhileItsManagerLoads(Audio163914_PlaylistManager::setCurrentPlaylist));
		assertAStopBeforeTheConnectionUnbinds();
	}

	@Test
	public void listsItsTracksTapPlaysAndTheControlsDriveThePlayer() {
		// The sitar playlist has two tracks.
		assertEquals(2, rows().getChildCount());
		assertEquals("Sitar 2", text(row(1).findViewById(R.id.row_title)));
		assertEquals("Contoh suara sitar 2", text(row(1).findViewById(R.id.row_description)));

		row(0).performClick();
		deliver();
		assertTrue(service.isPlaying());
		assertEquals("Sitar 1", text(R.id.track_title));
		// 75000 ms, the constructor's value, formats as 1:15.
		assertEquals("1:15", text(R.id.time_total));
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_current).getVisibility());
		// While playing, play is GONE and pause is shown.
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(service.isPlaying());
		click(R.id.next);
		assertEquals("Sitar 2", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Sitar 1", text(R.id.track_title));

		seekTo(61000);
		assertEquals(61000, service.getPosition());
		assertEquals("1:01", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatAreToastedShownAndRemembered() {
		ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
		ImageView repeat = screen.findViewById(R.id.indicator_repeat);
		ImageView play = screen.findViewById(R.id.play);
		// With shuffle off its filter differs from the play button's; turned on, it takes the same
		// filter as the play button.
		assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(play.getColorFilter(), shuffle.getColorFilter());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		// The current-track mode shows the repeat-one icon.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		// A second, separate activity reads the kept modes: its toolbar items for shuffle on and
		// repeat all come up checked.
		Audio163914 later = Robolectric.buildActivity(Audio163914.class).setup().get();
		ShadowLooper.idleMainLooper();
		Menu menu = ((Toolbar) later.findViewById(R.id.toolbar)).getMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(play.getColorFilter(), ((ImageView) later.findViewById(R.id.indicator_shuffle)).getColorFilter());
	}

	@Test
	public void optionsMenuSharesWhatPlaysStopsGoesToTheTrackAndOpensAbout() {
		// No Refresh item, because the list holds no feed.
		assertNull("the list holds no feed", ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
		row(1).performClick();
		deliver();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertShared("Listening to Sitar 2");

		shadowOf(screen).clickMenuItem(R.id.stop);
		deliver();
		assertTrue(service.isStopped());
		// Stopping clears the shown track title.
		assertEquals("", text(R.id.track_title));
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
		assertMenuOpensAbout();
	}

	@Test
	public void trackInfoShowsTheFileTagsOrToastsWhenTheFileCannotBeOpened() throws Exception {
		DataSource source = asset(FOLDER + "sitar_2.mp3");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Ravi Shankar");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1967");
		choose(1, R.string.audio_context_menu_track_info);

		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Sitar 2", text(info.findViewById(R.id.title_text)));
		assertEquals("Ravi Shankar", text(info.findViewById(R.id.artist_text)));
		assertEquals("1967", text(info.findViewById(R.id.year_text)));
		// With no album tag the album heading is hidden, not shown with empty text.
		assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
		assertEquals("Contoh suara sitar 2", text(info.findViewById(R.id.description_text)));
		info.cancel();

		// Pointing the playlist at a folder that does not exist makes the asset fail to open.
		service.getPlaylist().folder = "missing";
		choose(0, R.string.audio_context_menu_track_info);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		// A failed lookup leaves no running task held by the screen.
		assertNull(screen.trackInfoTask);
	}

	@Test
	public void setAsRingtoneAsksForSettingsThenStorageThenSetsTheSound() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// MODE_ERRORED for the settings op means the app may not write system settings, so that
		// permission is asked for first, with storage denied as well.
		canWriteSettings(AppOpsManager.MODE_ERRORED);
		shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
		choose(1, R.string.audio_context_menu_ringtone);
		// Request code 1 belongs to the ringtone request; the storage grant answers with the same
		// code.
		assertEquals(1, allowWriteSettings().requestCode);
		grantStorage(1);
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
		assertShared("Listening to Sitar 1");
	}

	@Test
	@Config(qualifiers = "h350dp")
	public void recreationKeepsTheOpenTrackInfoAndTheListPosition() throws Exception {
		// The list is one and a half rows high: scrolled down, the second row is the first one wholly seen.
		screen.findViewById(R.id.recycler).scrollTo(0, 1000);
		choose(1, R.string.audio_context_menu_track_info);

		recreate();
		Dialog info = ShadowDialog.getLatestDialog();
		// After recreation the dialog belongs to the new screen, not to the one destroyed.
		assertSame(screen, info.getOwnerActivity());
		assertTrue(info.isShowing());
		assertEquals("Sitar 2", text(info.findViewById(R.id.title_text)));
		assertEquals("Contoh suara sitar 2", text(info.findViewById(R.id.description_text)));
		// The list position is restored as well as the dialog: row 1 is the first row wholly in
		// view.
		assertEquals(1, screen.layoutManager.findFirstCompletelyVisibleItemPosition());
	}
}
