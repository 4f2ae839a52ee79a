package com.meldetec.musikinstrumenindia;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** The host's part for an audio screen test: the real AudioService bound by the screen, and the user's moves on the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioScreenHost.ManagedDialogs.class)
public abstract class AudioScreenHost<A extends Activity> {
	/**
	 * Robolectric's ShadowActivity keeps dialogs in a map of its own: its removeDialog does not
	 * dismiss, onPrepareDialog runs only once, and nothing is saved with the instance state. The
	 * screens' dialogs rest on the framework's managed dialogs, so these calls go to its code.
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

	final Application app = RuntimeEnvironment.getApplication();
	private final Class<A> type;
	private final int trackMillis;
	AudioService service;
	ActivityController<A> controller;
	A screen;

	AudioScreenHost(Class<A> type, int trackMillis) {
		this.type = type;
		this.trackMillis = trackMillis;
	}

	/** The system's part: the real AudioService, bound by the screen, and the host's media stand-in (tracks that long). */
	static AudioService bindAudioService(int trackMillis) {
		Application app = RuntimeEnvironment.getApplication();
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(trackMillis, 0));
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		return service;
	}

	@Before
	public void setUpHost() {
		service = bindAudioService(trackMillis);
	}

	void start() {
		controller = Robolectric.buildActivity(type).setup();
		screen = controller.get();
		shadowOf(getMainLooper()).idle();
		// The host records the screen's bind as a start too; it is no request.
		shadowOf(app).clearStartedServices();
	}

	void recreate() {
		controller.recreate();
		screen = controller.get();
		shadowOf(getMainLooper()).idle();
	}

	/** Hands the recorded requests for the AudioService to it, as the system would; returns the last request for another service. */
	Intent runAudioService() {
		Intent other = null;
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
				service.onStartCommand(intent, 0, 1);
			} else {
				other = intent;
			}
		}
		shadowOf(getMainLooper()).idle();
		return other;
	}

	void runSetRingtoneService(Intent set) {
		Robolectric.buildService(SetRingtoneService.class, set).create().get().onStartCommand(set, 0, 1);
		awaitBackgroundTasks();
	}

	/** Waits for the tasks queued on AsyncTask's serial executor, then lets the main thread take their results. */
	static void awaitBackgroundTasks() {
		FutureTask<Void> last = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(last);
		try {
			last.get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		shadowOf(getMainLooper()).idle();
	}

	ViewGroup rows() {
		return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
	}

	View row(int position) {
		return rows().getChildAt(position);
	}

	void click(int id) {
		screen.findViewById(id).performClick();
		runAudioService();
	}

	void seekTo(int millis) {
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, millis, true);
		shadowOf(getMainLooper()).idle();
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	String text(int id) {
		return text(screen.findViewById(id));
	}

	/** The dialog's text there; "" while it is hidden. */
	static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	/** Long-presses a row and taps the context-menu entry with that title. */
	void contextMenu(int position, String entry) {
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

	void contextMenu(int position, int titleRes) {
		contextMenu(position, app.getString(titleRes));
	}

	/** Long press, Track info: the progress dialog shows while the lookup runs; returns the latest dialog after it. */
	Dialog trackInfo(int position) throws Exception {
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

	/**
	 * Scrolls the list to its second row, opens the track info of the row at position and
	 * recreates the screen: the list comes back where it was; returns the dialog shown then.
	 */
	Dialog recreateScrolledWithTrackInfo(int position) throws Exception {
		View list = screen.findViewById(R.id.recycler);
		list.scrollTo(0, row(1).getTop());
		int top = list.getScrollY();
		assertTrue(top > 0);
		trackInfo(position);
		recreate();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals(top, screen.findViewById(R.id.recycler).getScrollY());
		return info;
	}

	/** The source the host's player and tag reader see for that bundled file. */
	DataSource asset(String path) throws IOException {
		try (AssetFileDescriptor file = app.getAssets().openFd(path)) {
			return DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		}
	}

	/** Tells the screen, as its playlist manager does, that the current playlist is loaded. */
	void playlistLoaded() {
		app.sendBroadcast(new Intent("com.meldetec.musikinstrumenindia." + type.getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED")
				.addCategory(Intent.CATEGORY_DEFAULT));
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * The screen's playlist manager holds a list, handed to it there, whose one track is titled
	 * Kendang, and still loads (the status it stores then) while the screen is recreated; returns
	 * the first row's title.
	 */
	String recreateWhileItsManagerLoads(Consumer<Playlist> setCurrentPlaylist) {
		setCurrentPlaylist.accept(new Playlist.PlaylistExpander("x", "x")
				.addTracks(new String[] { "a.mp3" }, new String[] { "Kendang" }, new String[1], new String[] { "ASSET" }).build());
		app.getSharedPreferences("com.meldetec.musikinstrumenindia." + type.getSimpleName() + ".PlaylistManager", Context.MODE_PRIVATE)
				.edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
		recreate();
		return text(row(0).findViewById(R.id.row_title));
	}

	/** A screen that stops before its AudioService connection arrives undoes the bind all the same. */
	void assertAStopBeforeTheConnectionUnbinds() {
		int bound = shadowOf(app).getBoundServiceConnections().size();
		Robolectric.buildActivity(type).create().start().stop();
		assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
	}

	/** The user's choice on the system's "modify system settings" page. */
	void canWriteSettings(int mode) {
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	/** The latest dialog asks that; the user says yes. */
	void accept(int messageRes) {
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(messageRes), shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/** The user lets the screen modify system settings, on its question and then on the system's page; returns the storage request that follows. */
	ShadowActivity.PermissionsRequest allowWriteSettings() {
		accept(R.string.write_settings_permission_request);
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		canWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		return shadowOf(screen).getLastRequestedPermission();
	}

	/** The user grants the storage permission the screen asked for with that request code. */
	void grantStorage(int requestCode) {
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(requestCode, new String[] { WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
	}

	/** The screen has just shared that text. */
	void assertShared(String text) {
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	void assertMenuOpensAbout() {
		shadowOf(screen).clickMenuItem(R.id.menu_about);
		assertEquals(AndromoAboutActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
