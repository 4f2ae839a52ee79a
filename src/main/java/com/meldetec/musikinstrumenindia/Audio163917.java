/*
 * Drives one audio playlist screen: it builds or loads a playlist, lists it in a RecyclerView, and
 * sends play, pause, stop, skip and seek requests to an AudioService through start intents. The
 * service reports back by broadcasts, which AudioServiceReceiver turns into seek bar, time, title
 * and button updates. PlaylistManagerReceiver swaps in playlists that the PlaylistManager service
 * loads, expands or saves. Binding and receiver registration happen in onStart and are undone in
 * onStop. Shuffle and repeat modes live in shared preferences and are pushed to both the
 * activity's and the service's playlist, while row context menus set sounds after permission
 * checks, share tracks or show track details.
 */
package com.meldetec.musikinstrumenindia;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own track click and
 * context menu listener for the adapter's rows. The adapter reports rows by playlist position,
 * which is the value every playlist call below takes.
 */
public class Audio163917 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener {
	// Constants
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Dialog ids passed to showDialog. onCreateDialog builds each dialog once, and onPrepareDialog
	 * fills the details dialog or, for the progress dialog, starts the background info fetch on
	 * every show.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen. It differs from the codes 1 to 3 used for
	 * the storage permission request, so onActivityResult and onRequestPermissionsResult cannot
	 * mistake one for the other.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Context menu group ids. Each entry's item id is the playlist position, so
	 * onContextItemSelected dispatches on the group and reads the position back from the item id.
	 * onCreateTrackContextMenu here adds only the details, ringtone, notification, alarm and share
	 * groups.
	 */
	private static final int RINGTONE_MENU_GROUP = 1;
	private static final int NOTIFICATION_MENU_GROUP = 2;
	private static final int ALARM_MENU_GROUP = 3;
	private static final int SHARE_MENU_GROUP = 4;
	private static final int DETAILS_MENU_GROUP = 6;
	private static final int DOWNLOAD_MENU_GROUP = 11;
	private static final int STREAM_MENU_GROUP = 12;
	private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
	private static final int GOTO_ITEM_MENU_GROUP = 14;
	private static final int GOTO_CURRENT_TRACK_MENU_GROUP = 15;
	private static final int PAUSE_MENU_GROUP = 16;
	private static final int STOP_MENU_GROUP = 17;
	private static final int REWIND_MENU_GROUP = 18;
	private static final int DELETE_CACHE_MENU_GROUP = 19;

	/**
	 * Reread from PodcastPreferences in onStart each time the activity becomes visible.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private int swatchColor;
	/**
	 * Tints for the control buttons and indicators. Both start at the same value and are
	 * recomputed in applyToolbarColor from the toolbar theme, or from the toolbar color supplied
	 * with a swatch.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
	 * as bindService is called, so onStart does not issue a second bind while the first is still
	 * connecting. onStop clears both together.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private Playlist playlist;
	private CacheConnection cacheSession;

	/**
	 * When true, track 0 is played once both the list view and the service are ready;
	 * refreshPlaylistView and onServiceConnected each clear it after one attempt. onCreate resets
	 * it to false before choosing the playlist source.
	 */
	private boolean pendingReload;

	private AudioService audioService;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	/**
	 * Details dialog state that is saved in onSaveInstanceState and read back in onCreate:
	 * showingTrackInfo is true while the details dialog is open, and pendingTrackItem is the item
	 * whose info is being fetched.
	 */
	boolean showingTrackInfo;
	AudioItem pendingTrackItem;
	private String statusText;
	/**
	 * The running info task. It is cancelled and dropped when the progress dialog is cancelled or
	 * the activity is destroyed, and resetTrackInfo drops it when a result arrives.
	 */
	TrackLoadTask trackInfoTask;
	/**
	 * Declared volatile for cross-thread visibility. A live stream whose URI equals this value is
	 * not queried again; onPrepareDialog shows its details dialog right away with an empty result.
	 */
	volatile String lastBadStreamUrl;
	private CacheSyncTask cacheSyncTask;
	private boolean blinkVisible = false;

	/**
	 * Each receiver is created and registered in onStart only while its field is null, then
	 * unregistered and nulled in onStop, so each is registered at most once per start.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * -1 until onCreate looks up the theme. The id is used to name the theme in share text when no
	 * track text is available.
	 */
	int themeId = -1;

	/**
	 * Contents of the details dialog. showTrackInfoDialog fills the strings, onPrepareDialog
	 * copies them into trackInfoView, and onSaveInstanceState with onCreate carry them, with the
	 * scroll offset, across recreation so a reopened dialog shows the same text.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * One Toast is reused by showToast, so each new message updates the same toast object instead
	 * of creating another.
	 */
	private Toast toast = null;

	/**
	 * refreshActionNeeded keeps the Refresh menu item in the menu; refreshMenuItem is that item
	 * once the menu exists; progressPending records a progress request made before the menu was
	 * created, which onCreateOptionsMenu then carries out.
	 */
	private boolean refreshActionNeeded;
	private MenuItem refreshMenuItem;
	private boolean progressPending;

	/**
	 * True when the resource arrays describe a playlist that the PlaylistManager has to expand. It
	 * decides whether the list is loaded from file in onCreate, written in onStop and reloaded or
	 * expanded in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;

	/**
	 * Built on the thread that constructs the activity, so runnables posted from task callbacks
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private SeekBar seekBar;

	/**
	 * All start true. onCreateTrackContextMenu and onContextItemSelected both test the first four,
	 * so clearing one removes its entry and ignores any selection of it. shareOptionEnabled
	 * controls the toolbar share action instead.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static boolean firstRun = true;

	/**
	 * Sound request carried through the permission screens: the code (1 ringtone, 2 notification,
	 * 3 alarm) and the playlist position. -1 in either field means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionPosition = -1;

	/**
	 * Rotation of the default display, read once in onCreate.
	 */
	private int displayRotation = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * On connect, takes the service from the binder and reconciles playlists. A service with no
	 * list or an empty list gets this activity's list without autoplay. A service holding a list
	 * that matches this one becomes the shared instance, so the activity, its adapter and the
	 * service all read one current index. A list that does not match is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).service.get();
			serviceBound = true;

			// The seek bar and the paused blink are refreshed first, so the controls reflect the
			// service state even when this activity has no playlist yet.
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.startBlinking();
				}
			}

			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) { // Service playlist is absent or empty; use Activity playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
				} else { // Service playlist is present
					if (playlist.matches(servicePlaylist)) { // The service playlist has the same content; update this Activity's reference
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);

						// The adapter is switched to the same instance the service advances, so
						// row display follows the service's current index.
						final TrackListAdapter trackListAdapter = (TrackListAdapter)recyclerView.getAdapter();
						if (trackListAdapter != null) {
							trackListAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A reload that was waiting for the service starts track 0 now that the service is
				// available.
				if (pendingReload) {
					playTrackAt(0);
					pendingReload = false;
				}
			}

			// The indicators are drawn from the stored preference values, not from either
			// playlist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect, points the cache service at the cache file named for this screen before any item
	 * state is read.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).service.get();
			cacheServiceBound = true;

			// Set cache file name
			audioCacheService.switchCacheFile("Audio163917_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheSession = null;
		}
	};

	// Send a message to the PlaylistManager service to write the playlist to a file
	private void savePlaylistToFile() {
		// The playlist travels through the PlaylistManager's static setCurrentPlaylist, not
		// through the intent, so it has to be set before startService; the intent carries only the
		// action and the file name.
		final Intent serviceIntent = new Intent("com.meldetec.musikinstrumenindia.Audio163917.PlaylistManager.action.SAVE", null, Audio163917.this, Audio163917_PlaylistManager.class);

		// Set the filename
		serviceIntent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILENAME", "Audio163917_playlist.json");

		// Pass the playlist
		Audio163917_PlaylistManager.setCurrentPlaylist(playlist);

		startService(serviceIntent);
	}

	// Send a message to the PlaylistManager service to load the playlist (only load it if it's younger than maxAge)
	private void loadPlaylistWithMaxAge(final long maxAgeMilliSecs) {
		// maxAgeMilliSecs goes in as a long extra: onCreate passes 0 when a details dialog is
		// being restored and 24 hours otherwise, and onRestart passes 24 hours. Replies arrive at
		// PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts
		// an expansion.
		final Intent serviceIntent = new Intent("com.meldetec.musikinstrumenindia.Audio163917.PlaylistManager.action.LOAD", null, this, Audio163917_PlaylistManager.class);
		serviceIntent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILENAME", "Audio163917_playlist.json");
		serviceIntent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(serviceIntent);
	}

	// Send a message to the AudioService to play a track
	private void playTrackAt(final int pos) {
		// The activity's index moves even when no track can be sent below, so a later press of the
		// play button starts from this position.
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}

		final TrackListAdapter trackListAdapter = (TrackListAdapter)recyclerView.getAdapter();
		// With no adapter set there is no item, and nothing is sent to the service.
		final AudioItem item = ( (trackListAdapter != null) ? (AudioItem)trackListAdapter.getItem(pos) : null );
		if (item != null && audioService != null) {
			// The service is given this activity's playlist on every call, replacing whatever list
			// it held, with play-on-load off because the start intent below names the exact track.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayOnLoad(false);

			// Build an Intent to start the service and put in the track index
			final Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startServiceIntent.putExtra("com.meldetec.musikinstrumenindia.extra.TRACK_INDEX", pos);

			// Start the service first so we know it won't go away while we're Bound
			startService(startServiceIntent);
			// Clearing the cached title view makes updateSeekBar look the view up again and write
			// the new track's title into it.
			trackTitleView = null;

			// An unbound activity binds with the same intent; onServiceConnected then refreshes
			// the seek bar, so the direct refresh is only needed when already bound.
			if (!serviceBound) {
				bindRequested = true;
				bindService(startServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Shows exactly one of play and pause. Playing counts only while the service plays this
	 * activity's playlist, so playback started from another list leaves the play button showing
	 * here. Buttons are looked up lazily because the controls come from a ViewStub inflated in
	 * onCreate.
	 */
	private void updatePlayPauseButtons(boolean currentlyPlaying) {
		currentlyPlaying = currentlyPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
		if (playButton != null) { playButton.setVisibility((currentlyPlaying) ? View.GONE : View.VISIBLE); }
		if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
		if (pauseButton != null) { pauseButton.setVisibility((currentlyPlaying) ? View.VISIBLE : View.GONE); }
	}

	private void updateSeekBar() {
		int position = 0;

		// Looked up on every call because onStop nulls the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar stays disabled unless the service is bound and its list matches this
			// screen's list.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The bar's maximum is the duration, so a progress value is also a seek
					// position in the same unit TimeFormatter formats.
					final int duration = audioService.getDuration();
					seekBar.setMax(duration);

					if (trackTitleView == null) {
						setTrackTitleText(audioService.getTrackTitle());
					}

					position = audioService.getPosition();
					// -1 from the service means no position is known, so the bar and the label
					// fall back to zero.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// The same getDuration value as the bar maximum; -1 shows 0:00 as the total.
					int totalDurationSecs = audioService.getDuration();
					if (totalDurationSecs != -1) {
						setTotalTimeText(TimeFormatter.format(totalDurationSecs));
					} else {
						setTotalTimeText("0:00");
					}

					// Starts the one-second poll in progressUpdater, which reposts itself for as
					// long as the service reports playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A fresh listener is installed on each refresh. Only user drags seek, and only
				// while this screen's list is the one playing, but the time label follows the
				// thumb in both cases.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
						if (fromTouch && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Stores the sound request, then explains why the system write-settings screen is needed. OK
	 * opens that screen for this package and onActivityResult resumes the request; Cancel, back or
	 * any other button clears it.
	 */
	private void requestWriteSettingsAndSet(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingPermissionPosition = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				// BUTTON_NEGATIVE and default share one branch placed before the positive case;
				// the positive case is last, so it needs no break.
				switch (which) {
					case Dialog.BUTTON_NEGATIVE:
					default: // do nothing
						pendingRequestCode = -1;
						pendingPermissionPosition = -1;
						break;
					case Dialog.BUTTON_POSITIVE: {
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.meldetec.musikinstrumenindia"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPermissionPosition = -1;
			}
		});
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument;
	 * dismissing with back reaches only the cancel listener.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
		.setPositiveButton(android.R.string.ok, onClickListener)
		.setNegativeButton(android.R.string.cancel, onClickListener)
		.setOnCancelListener(onCancelListener)
		.create()
		.show();
	}

	/**
	 * The request code selects the sound type: 1 is ringtone, 2 is notification, 3 is alarm. The
	 * same code is passed to requestPermissions, so onRequestPermissionsResult maps it back the
	 * same way. The track position is kept in pendingPermissionPosition until a result arrives.
	 */
	private void ensureStorageThenSetSound(final int requestCode, final int position) {
		// Stored first so the rationale dialog, onRequestPermissionsResult and the granted branch
		// below all see the same request.
		pendingRequestCode = requestCode;
		pendingPermissionPosition = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog appears only when the system says an explanation is due. Its OK
			// button issues the same storage request with the stored code, which
			// onRequestPermissionsResult maps back to a sound type.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio163917.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingPermissionPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPermissionPosition = -1;
					}
				});
			} else {
				// Without a rationale the system prompt appears directly, and its answer reaches
				// onRequestPermissionsResult under this same code.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else { // Permission already granted
			// With storage access already present, the sound is set at once. An unknown code sets
			// nothing, and the pending request is cleared in every case.
			switch (requestCode) {
				case 1:
					setSoundFromTrack(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSoundFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSoundFromTrack(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingPermissionPosition = -1;
		}
	}

	/**
	 * Before Android 6.0 (API 23) the write-settings permission is granted at install time, so
	 * only newer versions ask Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
	}

	/**
	 * Background pass over the playlist that brings the cache service's records in line with
	 * playback and disk, returning whether any record changed. The activity field has to be set
	 * before execute. Rows the service is not playing leave playing or streaming state, the
	 * current row is marked playing, streaming or paused, queued rows go to download when the
	 * network allows, and pinned rows lose their flag off Wi-Fi or when their file is gone.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio163917 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			// Set on every record write, so onPostExecute redraws the list only after a real
			// change.
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// Get the current available networks types
				final boolean onWifi = NetworkStatus.isWifi();
				final boolean downloadAllowed = NetworkStatus.isDownloadAllowed();

				// Iterate through the playlist items
				if (activity.audioService != null) {
					// When the service plays another list, rows are compared against
					// AudioItem.empty() instead of the service's current item.
					final boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					final AudioItem currentAudioItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					final int n = activity.playlist.size();
					// isCancelled is tested on each step, so the cancel in onStop ends the scan
					// early.
					for (int i = 0; i < n && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.get(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrentItem = item.isSameAs(currentAudioItem);

							// If the item exists in the cache, check its cached flag
							if (activity.audioCacheService.containsItem(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									// The cached flag stays set only while on Wi-Fi and while the
									// cache file exists on disk. Leaving Wi-Fi therefore also
									// clears it.
									boolean itemIsCached = onWifi && Audio163917.isCachedFile(activity, uri);
									if (!itemIsCached) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								final CacheItem.CacheState cacheState = cacheItem.state;
								// A queued item is handed to the cache service only while
								// downloads are allowed, and only when it is a remote, non-live track.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									// If downloads are allowed and the item is queued for download, wake up the AudioCacheService to make it happen
									if (item.isCacheable() && !item.stream.isLive()) {
										activity.audioCacheService.downloadAudio(item.uri, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
									// A row left in playing or streaming state is reset to stopped
									// when the service plays another list or another row of this
									// list.
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Check if the item is currently playing
							if (isCurrentPlaylist && isCurrentItem) {
								// This runs after the reset above, so the current row's state is
								// rewritten last. A stopped service changes nothing here: a
								// current row already in playing state skipped the reset and keeps
								// it.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only the pinned flags are checked; playback states
					// are left as they are.
					final int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.get(i);
						if (item != null) {
							final String uri = item.uri;
							if (activity.audioCacheService.containsItem(uri) && activity.audioCacheService.getItem(uri).pinned) {
								boolean itemIsCached = onWifi && Audio163917.isCachedFile(activity, uri);
								if (!itemIsCached) {
									activity.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean changed = (Boolean)result;
			// Only a finished, uncancelled pass that changed something redraws the rows.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				// Changed flag is true, cache data was updated; update the display
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Turns the player service's broadcasts into control updates. Every broadcast is ignored
	 * unless the service plays this screen's playlist, so playback from another list leaves these
	 * controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.meldetec.musikinstrumenindia.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.meldetec.musikinstrumenindia.extra.STATE");
				// Enum valueOf throws IllegalArgumentException for a name outside PlaybackState
				// and NullPointerException when the extra is missing.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					// Preparing already counts as playing for the buttons. Blinking stops and the
					// time label is forced visible, since a blink may have left it invisible, and
					// the bar and time restart at zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stopBlinking();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stopBlinking();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// Paused shows the play button and starts blinking the current time label
					// through blinker.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.startBlinking();
						}
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinker != null && currentTimeView != null) {
							blinker.stopBlinking();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// The title is blanked on stop only when it shows something other than the
						// no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;

					default:
						break;
				}

				// Ask the list to reflect stuff like row highlighting
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.meldetec.musikinstrumenindia.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0, and nothing changes until updateSeekBar
					// has found the bar.
					final int seekPosition = intent.getIntExtra("com.meldetec.musikinstrumenindia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.meldetec.musikinstrumenindia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.meldetec.musikinstrumenindia.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the no-track string. Any other text, while the
				// service is stopped and the title is not the no-track text, becomes an empty
				// title, matching the Stopped case above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitleText(text);
			} else if ("com.meldetec.musikinstrumenindia.broadcast.ERROR".equals(action)) {
				final String message = intent.getStringExtra("com.meldetec.musikinstrumenindia.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitleText(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.meldetec.musikinstrumenindia.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.meldetec.musikinstrumenindia.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the PlaylistManager's replies. LOADED and EXPANDED both adopt the manager's static
	 * current playlist, keep the stored shuffle and repeat modes, hand the list to the service and
	 * redraw; LOADED also writes the list back and refreshes the seek bar, while EXPANDED ends the
	 * progress indicator. NOT_LOADED starts an expansion, and an expansion error also ends the
	 * indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			final String localPodcastBroadcastLoaded = "com.meldetec.musikinstrumenindia.Audio163917.PlaylistManager.broadcast.PLAYLIST_LOADED";
			final String localPodcastBroadcastNotLoaded = "com.meldetec.musikinstrumenindia.Audio163917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
			final String localPodcastBroadcastExpanded = "com.meldetec.musikinstrumenindia.Audio163917.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
			final String localPodcastBroadcastSaved = "com.meldetec.musikinstrumenindia.Audio163917.PlaylistManager.broadcast.PLAYLIST_SAVED";

			// isCurrentPlaylist is computed before playlist is replaced. It is true only when a
			// service is bound and its list is null or matches the old list; with no service it is
			// false, so the service is not touched below.
			if (localPodcastBroadcastLoaded.equals(action)) { // ================================================
				// Store the current service state in a boolean
				final boolean isCurrentPlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));

				final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio163917_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The loaded list's own modes are overwritten with the stored preference
					// values, so those modes carry over the reload.
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					setPlaylistState(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Written straight back to the file, now with the modes just applied.
					savePlaylistToFile();

					// If the service is currently playing, restart with the new list
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.startBlinking();
						}
					}
				}
			} else if (localPodcastBroadcastNotLoaded.equals(action)) { // ================================================
				// When no saved list was delivered, the list is expanded from the resource arrays
				// instead.
				startPlaylistExpand();
			} else if (localPodcastBroadcastExpanded.equals(action)) { // ================================================
				// Store the current service state in a boolean
				final boolean isCurrentPlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));

				final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

				final Playlist loadedPlaylist = Audio163917_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					setPlaylistState(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// If the service is currently playing, restart with the new list
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The indicator is hidden even when the manager held no playlist, so the refresh
				// spinner ends with every expansion reply.
				hideProgressIndicator();
			} else if (localPodcastBroadcastSaved.equals(action)) { // ================================================
			} else if ("com.meldetec.musikinstrumenindia.Audio163917.PlaylistManager.broadcast.ERROR".equals(action)) { // ================================================
				final String status = intent.getStringExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a status name outside PlaylistStatus; only
					// ERROR_EXPANDING changes anything on screen.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideProgressIndicator();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Null or empty messages are dropped. The single toast is created lazily with empty text, then
	 * given each new message and shown again.
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio163917.this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Called from CacheSyncTask's background pass. True only when the cache service is connected,
	 * the URI is non-empty and the path the service maps it to exists on disk.
	 */
	private static boolean isCachedFile(final Audio163917 activity, final String uri) {
		return activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(activity.audioCacheService.getItemPath(uri)).exists();
	}

	/**
	 * On return from the write-settings screen, a granted permission continues with the storage
	 * check for the stored sound request, and a refusal clears it. The outcome is read from
	 * canWriteSettings, not from the result code.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS: { // Returning from the system write settings screen
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingPermissionPosition != -1) {
						ensureStorageThenSetSound(pendingRequestCode, pendingPermissionPosition);
					}
				} else {
					pendingRequestCode = -1;
					pendingPermissionPosition = -1;
				}
				break;
			}
		}

		// Every request code, including the handled one, still reaches the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(final View v) {
		if (v != null) {
			switch (v.getId()) {
				// Play hands the service this playlist and starts the track at the activity's
				// current index, or 0 without a playlist, with player type 0 as onStart sends.
				// Pause and stop send only the service's own actions.
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						final Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, Audio163917.this, audioService.getClass());

						final int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
						startServiceIntent.putExtra("com.meldetec.musikinstrumenindia.extra.TRACK_INDEX", trackIndex);
						startServiceIntent.putExtra("com.meldetec.musikinstrumenindia.extra.PLAYER_TYPE", 0);

						startService(startServiceIntent);
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null, Audio163917.this, audioService.getClass()));
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, Audio163917.this, audioService.getClass()));
					}
					break;
				case R.id.prev:
					// Prev and next go through the service when it plays this list. Otherwise only
					// the activity's index moves and the rows redraw, so the next play starts from
					// the new row; with no playlist a toast says so.
					if (isPlayingCurrentPlaylist()) {
						startService(new Intent(audioService.getPreviousAction(), null, Audio163917.this, audioService.getClass()));
					} else
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(Audio163917.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					break;
				case R.id.next:
					if (isPlayingCurrentPlaylist()) {
						startService(new Intent(audioService.getNextAction(), null, Audio163917.this, audioService.getClass()));
					} else
						if (playlist != null) {
							playlist.advance(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(Audio163917.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					break;
				case R.id.indicator_shuffle:
					// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF to
					// ONE_TRACK to ALL_TRACKS and back to OFF. Each step shows its toast.
					final Playlist.ShuffleMode shuffleMode = getShuffleMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					final Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
			}
		}
	}

	/**
	 * statusText keeps the last title, so it survives recreation through onSaveInstanceState and
	 * lets the Stopped handling compare it with the no-track text.
	 */
	private void setTrackTitleText(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the row index that savePlaylistPosition stored. A pending reload plays track 0 only when
	 * the service is stopped, or paused on another list, and is cleared either way.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new TrackListAdapter(this, this, Audio163917.this, playlist, R.layout.audio_list_row_audio163917));
			} else {
				TrackListAdapter trackListAdapter = (TrackListAdapter)recyclerView.getAdapter();
				if (trackListAdapter != null) {
					trackListAdapter.setPlaylist(playlist);
				}
			}

			// getPreferences uses a file private to this activity class, so listIndex does not
			// collide with other screens' values.
			final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				final int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Start playing the first track if a reload is pending
			if (pendingReload && playlist != null && audioService != null) {
				boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
					playTrackAt(0);
				}
				pendingReload = false;
			}
		}
	}

	/**
	 * The stored preference wins, defaulting to OFF when absent, so the playlist and service
	 * fallbacks are reached only when the preferences object is null. valueOf throws if the stored
	 * name is not a RepeatMode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		final SharedPreferences settings = getSharedPreferences("com.meldetec.musikinstrumenindia.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the
	 * default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		final SharedPreferences settings = getSharedPreferences("com.meldetec.musikinstrumenindia.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public final void onTrackClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrackAt(position);
		}
	}

	/**
	 * Each item id is the row position, which onContextItemSelected reads back. The ringtone entry
	 * also needs isCellularDevice to be true. An invalid position or a null playlist adds nothing,
	 * not even a header.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.get(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				// The details entry is added only when the item exists; otherwise the header falls
				// back to a generic title.
				menu.add(DETAILS_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && isCellularDevice()) {
				menu.add(RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(NOTIFICATION_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(ALARM_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			// Share
			if (shareMenuEnabled) {
				menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio163917_activity_title);

		// Replace the media controls view stub with a layout
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id defined in the inflated layout instead of replacing it with
			// another.
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only if not yet cached, and all six controls route to onClick.
		if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
		if (playButton != null) { playButton.setOnClickListener(this); }
		if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
		if (pauseButton != null) { pauseButton.setOnClickListener(this); }

		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The recycler view is dereferenced without a null check, so the layout has to contain it.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(Audio163917.this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the theme id as not yet looked up.
		if (themeId == -1) { themeId = AppThemeHelper.getThemeId(this); }

		boolean showingTrackInfoFromSavedState = false;

		// Restores the details dialog text, the pending info request, the title and the menu
		// flags. When a dialog was showing or a fetch was pending, showingTrackInfoFromSavedState
		// makes the saved playlist load below use a max age of 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			showingTrackInfoFromSavedState = (pendingTrackItem != null || showingTrackInfo);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Choosing the playlist source: a loading or expanding PlaylistManager delivers the list. An
		// expandable list is loaded from the saved file. Otherwise the list is built right away
		// from the resource arrays.
		pendingReload = false;
		if (Audio163917_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// Both flags are computed here only on a fresh start; after recreation they come
				// from the bundle.
				refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio163917_track_types, R.array.Audio163917_track_files);
			}
			// Until its broadcast comes, the list the manager holds is shown.
			playlist = Audio163917_PlaylistManager.getCurrentPlaylist();
			refreshPlaylistView();
			if (Audio163917_PlaylistManager.isExpanding(this)) {
				showProgressIndicator();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio163917_track_types, R.array.Audio163917_track_files);
			if (playlistExpandable) {
				refreshActionNeeded = true;

				long maxAgeMillis = 0;
				if (showingTrackInfoFromSavedState) {
					maxAgeMillis = 0;
				} else {
					// 24 × one hour is 86,400,000 ms; a restored dialog passes 0 instead.
					maxAgeMillis = 24 * DateUtils.HOUR_IN_MILLIS;
				}
				loadPlaylistWithMaxAge(maxAgeMillis);
			} else {
				// A non-expandable list is built on the spot from the four resource arrays with
				// the stored modes and this class as owner, without the PlaylistManager.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio163917/playlist_635536_417767_163917";
				final Playlist.PlaylistExpander playlistExpander = expander.withResources(this, R.array.Audio163917_track_files, R.array.Audio163917_track_titles, R.array.Audio163917_track_descriptions, R.array.Audio163917_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerName = getClass().getName();
				playlist = playlistExpander.build();
				refreshPlaylistView();
			}
		}

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads
		final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.load(this, contentAdLayout);

		// Get the current display rotation
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means no toolbar color yet, so tints come from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyToolbarColor(-1);
	}

	/**
	 * Builds each dialog once per id; onPrepareDialog fills or starts it on each showDialog.
	 * Closing the details dialog by OK or cancel clears showingTrackInfo so it is not restored.
	 * Cancelling the progress dialog cancels the fetch and removes the dialog, so the next request
	 * builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its text
				// views and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						// Only a running task is cancelled. removeDialog discards the cached
						// dialog, so the next showDialog runs onCreateDialog again.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
		}

		return ( (dialog != null) ? dialog : super.onCreateDialog(id) );
	}

	/**
	 * Share is forced into the toolbar or removed. Refresh is kept only while refreshActionNeeded
	 * is true, and a progress request made before the menu existed is carried out now that
	 * refreshMenuItem is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();

		boolean result = true;
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share option
		if (shareOptionEnabled) {
			final MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Refresh option (to reload or expand the playlist)
		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showProgressIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The result is ANDed with the superclass's three-argument variant, so both have to return
		// true for the menu to show.
		result &= super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	/**
	 * Cancels a running info fetch and drops the service reference; the binding itself ended in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// The share text prefers the service's track: the listening-to text with its title
			// unless that is the no-track text, followed by its URI when shareable. Without a
			// service track, the activity's current item is described; an empty result names the
			// theme instead.
			case R.id.share: {
				String message = "";

				if (audioService != null && audioService.hasTrack()) {
					final String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0) {
						if (!title.equals(getString(R.string.no_track))) {
							message = getString(R.string.listening_to, title);
						}
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUrl()) {
						if (message.length() > 0) { message += " "; }
						message += currentItem.uri;
					}
				} else
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						final AudioItem currentItem = playlist.currentItem();
						message = describeTrack(currentItem);
					}

				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppThemeHelper.getThemeName(this, themeId));
				}

				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);

				handled = true;
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			// Shuffle menu choices set the mode without a toast and leave handled false, so the
			// superclass also receives the item.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// Repeat choices need a playlist; without one the item passes on to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The row position is saved first, so refreshPlaylistView can scroll back to it once
			// the expanded list arrives.
			case R.id.refresh:
				savePlaylistPosition();
				startPlaylistExpand();
				handled = true;
				break;
		}

		return ( handled || super.onOptionsItemSelected(item) );
	}

	/**
	 * Applies the mode to the service and to the activity's playlist, redraws the indicator, then
	 * commits it synchronously under REPEAT_MODE, the key getRepeatMode reads first.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message ) {
		if (audioService != null) { audioService.setRepeatMode(repeatMode); }
		if (playlist != null) { playlist.repeatMode = repeatMode; }
		updateRepeatIndicator(repeatMode);

		final SharedPreferences settings = getSharedPreferences("com.meldetec.musikinstrumenindia.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF and unknown modes use the plain icon with the inactive tint. ONE_TRACK switches to the
	 * single-track icon and ALL_TRACKS keeps the plain icon, both ending with the active tint.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		final ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			switch (repeatMode) {
				case OFF:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorRepeat.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					indicatorRepeat.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on both lists. SHUFFLE reshuffles the activity's list, and the service's list
	 * only when it is a different list, so one shared list is not shuffled twice. The mode is then
	 * committed under PLAYLIST_MODE.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) { // Set the shuffle mode for the active playlist
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameList(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		final SharedPreferences settings = getSharedPreferences("com.meldetec.musikinstrumenindia.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * SHUFFLE only changes the tint; the other modes also reset the icon.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		final ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			switch (mode) {
				case SHUFFLE:
					indicatorShuffle.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The row position and playback index are saved on every pause; retainingInstance is reset so
	 * the next configuration change can set it again.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistPosition();

		retainingInstance = false;
	}

	/**
	 * -1 takes the active color from the toolbar theme; any other value is used directly. The
	 * inactive color starts equal and is derived from the theme when one exists. Play, pause,
	 * prev, next and the time labels get the active tint, shuffle and repeat the inactive one.
	 */
	private void applyToolbarColor(final int toolbarColor) {
		if (toolbarColor == -1) {
			final int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				activeColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			activeColor = toolbarColor;
		}

		inactiveColor = activeColor;
		final int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);
		}

		// Play and pause buttons
		ImageView pause = (ImageView)findViewById(R.id.play);
		if (pause != null) { pause.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN); }

		pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) { pause.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN); }

		// TextViews
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null) { text.setTextColor(activeColor); }

		text = (TextView)findViewById(R.id.time_current);
		if (text != null) { text.setTextColor(activeColor); }

		// Prev and next buttons
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) { prev.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN); }
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) { next.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN); }

		// Indicators
		next = (ImageView)findViewById(R.id.indicator_shuffle);
		if (next != null) { next.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN); }
		prev = (ImageView)findViewById(R.id.indicator_repeat);
		if (prev != null) { prev.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN); }

		// Totals
		text = (TextView)findViewById(R.id.time_total);
		if (text != null) { text.setTextColor(activeColor); }
	}

	/**
	 * Checks the submenu entry that matches each stored mode; an unknown repeat mode checks OFF.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Check off the menu items that are relevant
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			final SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final MenuItem shuffleMenuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleMenuItem != null) {
					shuffleMenuItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			final SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				final MenuItem repeatMenuItem = subMenu.findItem(repeatMode == Playlist.RepeatMode.OFF ? R.id.repeat_mode_off : (repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single : (repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off)));
				if (repeatMenuItem != null) {
					repeatMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The item id is the playlist position set in onCreateTrackContextMenu; -1 and unknown groups
	 * go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean handled;
		final int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case RINGTONE_MENU_GROUP:
					if (ringtoneMenuEnabled) {
						// Sound entries need write-settings access first. With it, the storage
						// check follows; without it, the settings screen is requested and
						// onActivityResult resumes. Codes 1, 2 and 3 mean ringtone, notification
						// and alarm here and in every method they pass through.
						if (canWriteSettings()) {
							ensureStorageThenSetSound(1, position);
						} else {
							requestWriteSettingsAndSet(1, position);
						}
					}
					break;
				case NOTIFICATION_MENU_GROUP:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							ensureStorageThenSetSound(2, position);
						} else {
							requestWriteSettingsAndSet(2, position);
						}
					}
					break;
				case ALARM_MENU_GROUP:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							ensureStorageThenSetSound(3, position);
						} else {
							requestWriteSettingsAndSet(3, position);
						}
					}
					break;
				case SHARE_MENU_GROUP: // The user has tapped Share (via the Context Menu)
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							final AudioItem audioItem = playlist.get(position);
							if (audioItem != null) {
								String message = describeTrack(audioItem);

								if (message.length() == 0) {
									message = getString(R.string.listening_to, AppThemeHelper.getThemeName(this, themeId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				case DELETE_CACHE_MENU_GROUP: // The user has asked to delete the item from the cache
					if (playlist != null) {
						AudioItem audioItem = playlist.get(position);
						if (audioItem != null) {
							// A connected cache service deletes the item directly; otherwise an
							// intent starts the cache service to delete it.
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
							} else {
								Intent cacheIntent = new Intent("com.meldetec.musikinstrumenindia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.meldetec.musikinstrumenindia.extra.FROM_URI", audioItem.uri);
								startService(cacheIntent);
							}
						}
					}
					break;

				case DOWNLOAD_MENU_GROUP: // The user has asked to download the item and play it
					if (playlist != null) {
						AudioItem audioItem = playlist.get(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.stream.isLive()) {
							if (audioCacheService != null) {
								// The third argument mirrors the AUTOPLAY extra used when the
								// service is not connected: true here, false for the stream group.
								audioCacheService.downloadAudio(audioItem.uri, false, true);
							} else {
								Intent cacheIntent = new Intent("com.meldetec.musikinstrumenindia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.meldetec.musikinstrumenindia.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.meldetec.musikinstrumenindia.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}
						}
					}
					break;

				case STREAM_MENU_GROUP: // The user has asked to download the item without playing it
					if (playlist != null) {
						AudioItem audioItem = playlist.get(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.stream.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.downloadAudio(audioItem.uri, false, false);
							} else {
								Intent cacheIntent = new Intent("com.meldetec.musikinstrumenindia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.meldetec.musikinstrumenindia.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.meldetec.musikinstrumenindia.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;

				case CANCEL_DOWNLOAD_MENU_GROUP: // The user has asked to cancel an item's download
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.get(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case DETAILS_MENU_GROUP: // The user has asked for the track details
					if (playlist != null) {
						AudioItem audioItem = playlist.get(position);
						if (audioItem != null) {
							pendingTrackItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				case REWIND_MENU_GROUP:
					if (audioService != null && playlist != null) {
						boolean changed;
						// The service is rewound only when this row is its current track of this
						// list; otherwise only the cache record's saved progress returns to 0.
						// Without a cache service and another row, nothing changes and no redraw
						// happens.
						boolean isThisTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position);
						if (isThisTrack) {
							audioService.startIndex = 0;
							audioService.setPlayOnLoad(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
							changed = true;
						} else {
							changed = false;
						}

						if (changed) {
							// Notify the adapter to update its rows
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case STOP_MENU_GROUP:
					if (audioService != null && playlist != null) {
						// Stop and pause act only when this row is the service's current track of
						// this list.
						boolean isThisTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position);
						if (isThisTrack) {
							audioService.startIndex = 0;
							audioService.setPlayOnLoad(false);
							startService(new Intent(audioService.getStopAction(), null, Audio163917.this, audioService.getClass()));
						}
					}
					break;

				case PAUSE_MENU_GROUP:
					if (audioService != null && playlist != null) {
						boolean isThisTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position);
						if (isThisTrack) {
							audioService.startIndex = 0;
							audioService.setPlayOnLoad(false);
							startService(new Intent(audioService.getPauseAction(), null, Audio163917.this, audioService.getClass()));
						}
					}
					break;

				// Both goto groups play the row through playTrackAt.
				case GOTO_CURRENT_TRACK_MENU_GROUP:
					playTrackAt(position);
					break;

				case GOTO_ITEM_MENU_GROUP:
					playTrackAt(position);
					break;

				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
	 * name and current index, in this activity's private preferences; refreshPlaylistView reads
	 * listIndex back.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int topItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topItemIndex == RecyclerView.NO_POSITION) {
				topItemIndex = 0;
			}
			final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", topItemIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * For the details dialog, each optional section (artist, album, year, stream statistics,
	 * description) shows heading, line and text only when its field is non-empty; the title always
	 * shows, with a placeholder when empty. For the progress dialog it starts the info task that
	 * suits the item, and with no pending item it removes itself.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleTextView.setText(trackInfoTitle);
						} else {
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}

					final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.VISIBLE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.VISIBLE);
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.GONE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.GONE);
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					final View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null)
							albumHeadingView.setVisibility(View.VISIBLE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.VISIBLE);
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null)
							albumHeadingView.setVisibility(View.GONE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.GONE);
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					final View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null)
							yearHeadingView.setVisibility(View.VISIBLE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null)
							yearHeadingView.setVisibility(View.GONE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.GONE);
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					final View shoutcastHeadingView  = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.GONE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.GONE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.VISIBLE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.VISIBLE);
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Restore the saved scroll position
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										// Runs after the post, once layout has measured the new
										// description, so the saved offset can apply.
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.GONE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.GONE);
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					// For live streams, stream info is fetched unless the URI equals lastBadStreamUrl.
					// A matching URI shows the dialog at once with an empty result.
					if (item.stream.isLive()) {
						if (isNotLastBadStream(item.uri)) {
							final StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoLoadCallback(this, item));
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(item.uri);
						} else {
							handler.post(new ShowTrackInfoRunnable(this, item));
						}
					} else {
						// Non-live items use a dialog callback. Assets are read from the package
						// through a file descriptor, and any other item is fetched by URL.
						final TrackInfoDialogCallback taskCallback = new TrackInfoDialogCallback(this, item);

						if (item.isAsset()) {
							final AssetInfoTask assetDescriptorTask = new AssetInfoTask(taskCallback);
							trackInfoTask = assetDescriptorTask;
							try {
								String filename = item.uri;
								// Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; a
								// null or empty folder opens "a.mp3".
								if (playlist.folder != null && !"".equals(playlist.folder)) {
									filename = playlist.folder + "/" + filename;
								}
								assetDescriptorTask.execute(getAssets().openFd(filename));
							} catch (IOException e) {
								// If the asset cannot be opened, the request is dropped and a
								// posted runnable reports the failure after this preparation
								// returns.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;

								if (handler != null) {
									handler.post(new UnableToGetTrackInfoRunnable(this));
								}
							}
						} else {
							final UrlInfoTask urlInfoTask = new UrlInfoTask(taskCallback);
							trackInfoTask = urlInfoTask;
							urlInfoTask.execute(item.uri);
						}
					}
				} else { // The pendingTrackItem is null, can't get track info
					if (handler != null) {
						// Posted rather than run directly, since the dialog is still being
						// prepared.
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Codes 1 to 3 come from ensureStorageThenSetSound, and the track position comes from
	 * pendingPermissionPosition. The pending request is cleared for every code, whether granted or
	 * not.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1: // Request for a Ringtone
				// grantResults can be empty when the request is interrupted, hence the length
				// check before reading the first entry.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // Request for a Notification Sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // Request for an Alarm Sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingPermissionPosition = -1;
	}

	/**
	 * For expandable lists, resumes ads and checks the manager's stored status: EXPANDED runs the
	 * expansion again, SAVED reloads the file with a 24-hour limit, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.resume();
			final PlaylistStatus status = Audio163917_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				final long maxAge = 24 * DateUtils.HOUR_IN_MILLIS;
				loadPlaylistWithMaxAge(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is kept across a configuration change; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the dialog only while it shows; otherwise no offset is
	 * written and onCreate falls back to 0. The other fields are written whether or not the dialog
	 * is open.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadStreamUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds with a START intent through BIND_AUTO_CREATE without starting the service; playTrackAt
	 * and the play button start it explicitly. Player, ringtone and playlist receivers are
	 * registered once per start, then the seek bar is synced.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			final Intent startServiceIntent = new Intent("com.meldetec.musikinstrumenindia.audio.action.START", null, this, AudioService.class);
			startServiceIntent.putExtra("com.meldetec.musikinstrumenindia.extra.PLAYER_TYPE", 0);

			bindService(startServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Start receiving messages
		if (audioServiceReceiver == null) {
			final IntentFilter audioServiceFilter = new IntentFilter("com.meldetec.musikinstrumenindia.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.meldetec.musikinstrumenindia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.meldetec.musikinstrumenindia.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.meldetec.musikinstrumenindia.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.meldetec.musikinstrumenindia.broadcast.ERROR");
			// A filter with CATEGORY_DEFAULT still matches broadcasts that carry no category, as
			// well as ones that carry it.
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter setRingtoneFilter = new IntentFilter("com.meldetec.musikinstrumenindia.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.meldetec.musikinstrumenindia.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		// Start receiving playlist broadcasts
		if (playlistManagerReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter("com.meldetec.musikinstrumenindia.Audio163917.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.meldetec.musikinstrumenindia.Audio163917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.meldetec.musikinstrumenindia.Audio163917.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.meldetec.musikinstrumenindia.Audio163917.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.meldetec.musikinstrumenindia.Audio163917.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Writes the list only when it is expandable and the PlaylistManager has no save or
		// expansion running, so this save does not race with one.
		if (playlistExpandable && !Audio163917_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		// Stop Cache Sync Task
		if (cacheSyncTask != null) {
			// Cancelled so a background pass does not outlive the visible screen.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the service if we previously set it up
		if (serviceBound || bindRequested) {
			// Unbinds a connection that has arrived or is still on its way. Resetting
			// bindRequested lets the next onStart bind again.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped; setTrackTitleText and updateSeekBar look them up again on the
		// next start.
		trackTitleView = null;
		seekBar = null;

		// Clears both the shown spinner and any deferred progress request.
		hideProgressIndicator();
	}

	/**
	 * -1 means no swatch color, so the controls background changes only for a real color, while
	 * the tints are recomputed either way.
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int toolbarColor) {
		// Update MusicController buttons
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			final LinearLayout musicController = (LinearLayout)findViewById(R.id.music_controls);
			if (musicController != null) {
				musicController.setBackgroundColor(this.swatchColor);
			}
		}

		applyToolbarColor(toolbarColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Supplies the layout in which the controls, the stub and the recycler view are looked up.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/* -- Helper Methods -- */
	private Runnable progressUpdater = new Runnable() {
		// Polls the service once a second while it plays, with the same -1 handling as
		// updateSeekBar. Rescheduling stops once playback stops or onStop has nulled the seek bar.
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each tick flips currentTimeView between visible and invisible, with blinkVisible holding the
	 * next state. The Preparing, Playing and Stopped broadcasts stop it and force the label
	 * visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Puts an indeterminate progress view in place of the refresh item when the menu exists.
	 * Otherwise progressPending defers it to onCreateOptionsMenu and is saved across recreation.
	 */
	private void showProgressIndicator() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			// The menu isn't ready yet; show the progress once it is
			progressPending = true;
		}
	}

	/**
	 * Restores the plain refresh item and cancels any deferred request.
	 */
	private void hideProgressIndicator() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressPending = false;
	}

	/**
	 * Looked up lazily; onStop leaves this field set.
	 */
	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * False for a null URI, or for the URI last recorded in lastBadStreamUrl.
	 */
	private boolean isNotLastBadStream(final String uri) {
		return (uri != null && !uri.equals(lastBadStreamUrl));
	}

	/**
	 * Called with fetched info: clears the request, then on the UI thread swaps the progress
	 * dialog for the details dialog after filling its fields and resetting the scroll.
	 * showingTrackInfo has to be true before showDialog, because onPrepareDialog fills the views
	 * only while it is set.
	 */
	void showTrackInfoDialogAndShow(final AudioItem item, final AudioInfoResult audioInfoResult) {
		resetTrackInfo();

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					showTrackInfoDialog(item, audioInfoResult);
					refreshTrackInfoViews();
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/** The request is finished: no task runs and no item waits for its info. */
	void resetTrackInfo() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * The dialog's fields are filled: a newly shown dialog starts at the top. Only a restored
	 * dialog uses the saved scroll position.
	 */
	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/** Nothing to update before the dialog shows: onPrepareDialog fills it from the fields. */
	void updateTrackInfoDialog() {
	}

	/**
	 * A result other than the empty instance (compared by identity) puts its description under the
	 * title after a blank line and builds a five-line status block: online state, current and
	 * total listeners, peak, maximum and bitrate. Without one, only the title is set. Artist,
	 * album and year are cleared, so onPrepareDialog hides those sections, and the description
	 * comes from the item.
	 */
	private void showTrackInfoDialog(final AudioItem item, final AudioInfoResult audioInfoResult) {
		if (audioInfoResult != null && audioInfoResult != AudioInfoResult.empty()) {
			String separator = System.getProperty("line.separator");

			if (audioInfoResult.getDescription().length() > 0) {
				trackInfoTitle = item.title + separator + separator + audioInfoResult.getDescription();
			} else {
				trackInfoTitle = item.title;
			}

			StringBuilder sb = new StringBuilder();
			// online is numeric: any nonzero value counts as online.
			sb.append(audioInfoResult.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
			sb.append(separator);
			sb.append(getString(R.string.metadata_current_listeners, audioInfoResult.currentListeners, audioInfoResult.totalListeners));
			sb.append(separator);
			sb.append(getString(R.string.metadata_peak_listeners, audioInfoResult.peakListeners));
			sb.append(separator);
			sb.append(getString(R.string.metadata_max_listeners, audioInfoResult.maxListeners));
			sb.append(separator);
			sb.append(getString(R.string.metadata_bitrate, audioInfoResult.bitrate));
			trackInfoShoutcast = sb.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Send a message to the PlaylistManager service to expand the playlist
	private void startPlaylistExpand() {
		// Gives the manager a playlist built from only the key, source, stored modes and owner,
		// plus the four resource array ids to fill it from. The manager is asked to save to the
		// JSON file after expanding, and its reply arrives as PLAYLIST_EXPANDED, until which the
		// refresh spinner runs.
		final Intent serviceIntent = new Intent("com.meldetec.musikinstrumenindia.Audio163917.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio163917_PlaylistManager.class);

		// Create a new uninitialized Playlist and pass it to the PlaylistManager
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio163917/playlist_635536_417767_163917";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerName = getClass().getName();
		final Playlist uninitializedPlaylist = expander.build();

		Audio163917_PlaylistManager.setCurrentPlaylist(uninitializedPlaylist);

		// Set the arrays resource IDs
		serviceIntent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163917_track_files);
		serviceIntent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163917_track_titles);
		serviceIntent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163917_track_descriptions);
		serviceIntent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163917_track_types);

		// Put the filename to save to
		serviceIntent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILENAME", "Audio163917_playlist.json");

		serviceIntent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start the service
		startService(serviceIntent);

		showProgressIndicator();
	}

	// Hand the playlist to the AudioService, keeping the current track if the service is playing the same list
	private void setPlaylistState(Playlist playlist) {
		// When the service holds a list that differs from the activity's and matches the new one,
		// the new list takes the service's current index. If that index is -1 or holds a different
		// item, the service's current item is looked up in the new list, first as an item and then
		// by URI. A non-matching service list returns early, leaving the service untouched.
		if (audioService != null && playlist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.matches(playlist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service is at index 3, but its row 3 differs from its current
					// item; that item's URI sits at row 5 of the new list, so the new list's
					// current index becomes 5.
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.get(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * True when a service and a playlist both exist and playlist.matches the service's list,
	 * whether or not anything is playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Throws IllegalArgumentException for any type other than the three RingtoneManager types used
	 * here.
	 */
	private String getRingtoneTypeName(final int type) {
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * A missing telephony service counts as cellular; only an explicit PHONE_TYPE_NONE returns
	 * false.
	 */
	private boolean isCellularDevice() {
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Refuses with a toast when external storage is not mounted, there is no playlist, the
	 * position is invalid, the item is a live stream, or a ringtone is asked for on a device
	 * without telephony. Otherwise SetRingtoneService receives the item, the playlist folder and
	 * the type.
	 */
	private void setSoundFromTrack(final int itemId, final int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				final AudioItem item = (playlist.isValidIndex(itemId) ? playlist.get(itemId) : null );
				if (item != null) {
					if (item.stream.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isCellularDevice() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
					} else {
						// Create the SetRingtoneService Intent
						final Intent setRingtoneService = new Intent(this, SetRingtoneService.class);

						// Pass the audio item and its folder
						setRingtoneService.putExtra("com.meldetec.musikinstrumenindia.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneService.putExtra("com.meldetec.musikinstrumenindia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

						// Pass the type
						setRingtoneService.putExtra("com.meldetec.musikinstrumenindia.SetRingtoneService.RINGTONE_TYPE", type);

						// Start the service
						startService(setRingtoneService);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds "title (album, artist, year)" from the non-empty parts, then appends the URI when
	 * shareable. Example: title T, no album, artist A, year Y gives "T (A, Y)". An item without a
	 * title uses its URI, and a null item gives an empty description. The result is always wrapped
	 * in the listening-to string.
	 */
	private String describeTrack(final AudioItem item) {
		String description = "";

		if (item != null) {
			description = item.title;

			if (description != null && description.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				if (haveAlbum || haveArtist || haveYear) {
					description += " (";

					if (haveAlbum) {
						description += album;

						if (haveArtist) { description += ", " + artist; }

						if (haveYear) { description += ", " + year; }
					} else {
						if (haveArtist) {
							description += artist;

							if (haveYear) { description += ", " + year; }
						} else {
							if (haveYear) { description += year; }
						}
					}

					description += ")";
				}

				if (item.hasShareableUrl()) {
					if (description.length() > 0) { description += " "; }
					description += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					description = item.uri;
				} else {
					description = "";
				}
			}
		}

		return getString(R.string.listening_to, description);
	}

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Asks the shared static ParentChecker with the key "material".
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The parent candidates come from the activity_000_classes string array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }
}
