/*
 * Runs playlist load, expand and save requests as an IntentService, handling one intent at a time
 * on its worker thread and keeping the resulting playlist in a static field that other code reads
 * through getCurrentPlaylist. Each step writes a PlaylistStatus both to a field and to private
 * shared preferences, so static helpers such as isExpanding can check progress from any context.
 * Each outcome is announced with a broadcast carrying the filename, playlist id or status. EXPAND
 * and SAVE act on whatever playlist an earlier LOAD or setCurrentPlaylist left in place, and a
 * CANCEL intent is caught in onStartCommand on the main thread, where it flags the running tasks.
 */
package com.meldetec.musikinstrumenindia;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio163914_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of the service in the process; LOAD and EXPAND replace it only on
	 * success, so a failed request leaves the previous playlist in place.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile; nothing resets it, so it lasts for this service instance.
	 */
	private volatile boolean cancelled = false;
	/**
	 * The file or expansion task in progress, kept so onStartCommand and onDestroy can flag it for
	 * cancellation from another thread.
	 */
	private volatile Playlist.PlaylistFile storageTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio163914_PlaylistManager() {
		super("Audio163914_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the file loaded, was not cancelled and is no older than
	 * cacheTimeMillisecs; otherwise it returns null and leaves the reason in status. A cache time
	 * of zero or less skips the age check.
	 */
	private Playlist loadPlaylist(String pathAndFilename, long cacheTimeMillisecs) {
		Playlist playlist = null;
		this.storageTask = new Playlist.PlaylistFile();

		if (this.storageTask != null) {
			try {
				long now = System.currentTimeMillis();
				this.storageTask.load(this, pathAndFilename);
				// A cancelled load sets no status here and returns null; a failed one is ERROR_LOADING.
				if (!this.storageTask.isCancelled() && !this.storageTask.hasFailed()) {
					// A cached file older than the allowed age (or dated in the future) is stale
					long fileAge = now - this.storageTask.timestamp;
					// Example: with the default one-day limit of 86,400,000 ms, a file written
					// 172,800,000 ms ago is STALE and no playlist is built.
					if (cacheTimeMillisecs > 0L && (fileAge < 0L || fileAge > cacheTimeMillisecs)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.storageTask.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				} else if (this.storageTask.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status last committed by setStatus, so it works from any context, even after this
	 * service has stopped. With no stored value the result is UNKNOWN, and a stored name that is
	 * not a PlaylistStatus constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.meldetec.musikinstrumenindia.Audio163914.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist to the file and broadcasts PLAYLIST_SAVED with the filename. A null
	 * playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an ERROR
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String pathAndFilename) {
		if (playlist != null && pathAndFilename != null && !"".equals(pathAndFilename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.storageTask = new Playlist.PlaylistFile(playlist);
			if (this.storageTask != null) {
				try {
					this.storageTask.save(this, pathAndFilename);
					this.setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.meldetec.musikinstrumenindia.Audio163914.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILENAME", pathAndFilename);
					this.sendBroadcast(intent);
				} catch (IOException ioEx) {
					ioEx.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(pathAndFilename, null);
				}

			}
		} else {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(pathAndFilename, null);
		}
	}

	/**
	 * commit() writes synchronously, so the stored status is current before any broadcast that
	 * follows; the field copy feeds the STATUS extras.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences("com.meldetec.musikinstrumenindia.Audio163914.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				prefsEditor.commit();
			}
		}

	}

	/**
	 * Sends the current status name, so callers must set the failure status first; the filename
	 * and playlist id extras are added only when they are not null.
	 */
	private void broadcastError(String pathAndFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.meldetec.musikinstrumenindia.Audio163914.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.STATUS", this.status.name());
		if (pathAndFilename != null) {
			intent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILENAME", pathAndFilename);
		}

		if (playlistId != null) {
			intent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		this.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A pending or running file task is cancelled unless a save is in progress, so stopping
		// the service does not cut a write short; a pending or running expansion is cancelled in
		// every case.
		if (this.status != PlaylistStatus.SAVING && this.storageTask != null && (this.storageTask.isPending() || this.storageTask.isRunning())) {
			this.storageTask.cancelMode = Playlist.PlaylistFile.FileCancelMode.CANCEL;
		}

		if (this.expandTask != null && (this.expandTask.isPending() || this.expandTask.isRunning())) {
			this.expandTask.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Dispatches LOAD, EXPAND and SAVE. Any other action, including the CANCEL intent that
	 * onStartCommand passes on to the queue, does nothing here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.meldetec.musikinstrumenindia.Audio163914.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String pathAndFilename = intent.getStringExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILENAME");
				// The maximum file age defaults to one day when the extra is absent.
				long cacheTimeMillisecs = intent.getLongExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (pathAndFilename != null && !"".equals(pathAndFilename)) {
					Playlist playlist = this.loadPlaylist(pathAndFilename, cacheTimeMillisecs);
					// A cancellation flag from the service or from either task turns the result
					// into CANCELLED_LOADING, even if a playlist was read.
					if (!this.cancelled && (this.storageTask == null || !this.storageTask.isCancelled()) && (this.expandTask == null || !this.expandTask.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction("com.meldetec.musikinstrumenindia.Audio163914.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								loadedIntent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILENAME", pathAndFilename);
								this.sendBroadcast(loadedIntent);
							}

							return;
						}

						// A null result that was not cancelled still reports its cause (STALE,
						// NOT_FOUND or ERROR_LOADING) in the STATUS extra.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.meldetec.musikinstrumenindia.Audio163914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.STATUS", this.status.name());
						notLoadedIntent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILENAME", pathAndFilename);
						this.sendBroadcast(notLoadedIntent);
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(pathAndFilename, null);
					}
				} else {
					// A null or empty filename fails at once with ERROR_LOADING.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(pathAndFilename, null);
				}
			} else {
				Playlist oldPlaylist;
				// EXPAND builds a new playlist from the current one plus tracks from four
				// string-array resources, keeping the current playlist's id, name and display
				// settings.
				if ("com.meldetec.musikinstrumenindia.Audio163914.PlaylistManager.action.EXPAND".equals(action)) {
					this.setStatus(PlaylistStatus.EXPANDING);
					oldPlaylist = currentPlaylist;
					Playlist newPlaylist = null;
					if (oldPlaylist != null) {
						String playlistId = oldPlaylist.id;
						int filesResId = intent.getIntExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILES_RES_ID", 0);
						int titlesResId = intent.getIntExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.TITLES_RES_ID", 0);
						int descsResId = intent.getIntExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						int typesResId = intent.getIntExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						String pathAndFilename = intent.getStringExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILENAME");
						// A null filename passes the empty check, so saving can still be
						// requested; savePlaylist then rejects it with ERROR_SAVING.
						boolean saveAfterExpanding = !"".equals(pathAndFilename) && intent.getBooleanExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
						// A CANCEL that arrived before expansion started stops the request here,
						// before any resources are read.
						if (this.cancelled) {
							this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							this.broadcastError(null, oldPlaylist.id);
							return;
						} else if (oldPlaylist != null) {
							Resources res = this.getResources();
							if (res != null) {
								this.expandTask = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
								if (this.expandTask != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descs = res.getStringArray(descsResId);
									String[] trackTypes = res.getStringArray(typesResId);
									Playlist.PlaylistExpander expander = this.expandTask;
									expander.appendBlankTrack = oldPlaylist.appendBlankTrack;
									expander.parentFolder = oldPlaylist.parentFolder;
									expander.iconId = oldPlaylist.iconId;
									expander.defaultTrackType = oldPlaylist.defaultTrackType;
									newPlaylist = expander.addTracks(files, titles, descs, trackTypes).build();
								}
							}
						}

						// A cancelled expander takes precedence, and whatever build() returned is
						// discarded.
						if (this.expandTask != null && this.expandTask.isCancelled()) {
							this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							this.broadcastError(null, playlistId);
						} else if (newPlaylist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							if (newPlaylist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction("com.meldetec.musikinstrumenindia.Audio163914.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								expandedIntent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
								this.sendBroadcast(expandedIntent);
							}

							// The expanded playlist is published and announced before the optional
							// save, so the status moves through EXPANDED and SAVING to SAVED or
							// ERROR_SAVING.
							if (saveAfterExpanding) {
								this.savePlaylist(newPlaylist, pathAndFilename);
							}

							return;
						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
						}

						return;
					}

					// Reached only when there is no current playlist to expand, so the error
					// carries neither a filename nor an id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				} else if ("com.meldetec.musikinstrumenindia.Audio163914.PlaylistManager.action.SAVE".equals(action)) {
					this.setStatus(PlaylistStatus.SAVING);
					// SAVE writes whatever playlist is current; if there is none, savePlaylist
					// reports ERROR_SAVING.
					oldPlaylist = currentPlaylist;
					String pathAndFilename = intent.getStringExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILENAME");
					this.savePlaylist(oldPlaylist, pathAndFilename);
				}

			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.meldetec.musikinstrumenindia.Audio163914.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (this.storageTask != null) {
				this.storageTask.cancelMode = Playlist.PlaylistFile.FileCancelMode.CANCEL;
			}

			if (this.expandTask != null) {
				this.expandTask.cancel();
			}

			this.stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
