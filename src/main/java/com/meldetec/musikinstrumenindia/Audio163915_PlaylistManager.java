/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, choosing the work by the intent action. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static getStatus and is... checks can
 * read progress from other components. The static currentPlaylist holds the result: load and
 * expand replace it, and expand and save read it. Outcomes go out as broadcasts carrying the
 * filename, playlist id or status name. A CANCEL intent is acted on in onStartCommand on the main
 * thread, which sets a flag and signals the active file or expander; the worker checks these after
 * each step.
 */
package com.meldetec.musikinstrumenindia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service for loading, expanding and saving playlists without tying up the UI thread.
 */
public class Audio163915_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist callers in the same process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrored into shared preferences by setStatus, and read back by broadcastError and the
	 * not-loaded broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field so that onStartCommand and onDestroy can cancel the file access in progress
	 * from another thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio163915_PlaylistManager()
	{
		super("Audio163915_PlaylistManager");
	}

	/**
	 * Gets the current playlist.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * Loads a playlist in a background thread.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis)
	{
		Playlist playlist = null;
		// Assigned to the field before load starts, so a CANCEL arriving during the load can reach
		// it.
		playlistFile = new Playlist.PlaylistFile();
		
		if (playlistFile != null)
		{
			try
			{
				// Taken before load, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				
				// If the file reports cancelled, no status is set here, so it stays as the caller
				// left it; a failed file is ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					long ageMillis = now - playlistFile.timestamp;
					// With the default one-day maximum of 86400000 ms and a timestamp two days
					// old, the age of 172800000 ms exceeds it and the load is STALE with no
					// playlist. A timestamp in the future gives a negative age, which also counts
					// as stale. A maximum of zero or less turns the check off.
					boolean isStale = maxPlaylistAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxPlaylistAgeMillis);
					
					if (isStale)
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Only the fresh path builds a playlist, so a stale file returns null.
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistFile.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Null on stale, not found, error or cancel; the caller tells these apart from the cancel
		// flags and the status.
		return playlist;
	}
	
	/**
	 * Gets current playlist manager status.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		// Returns UNKNOWN if no status has ever been written. setStatus stores name(), which
		// valueOf maps back to the constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.meldetec.musikinstrumenindia.Audio163915.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	/**
	 * Saves a playlist in a background thread.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename fails at once. When the filename is null,
		// the error broadcast carries no filename extra.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// While the status is SAVING, onDestroy leaves file access running.
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistFile(playlist);
		
		if (playlistFile != null)
		{
			try
			{
				playlistFile.save(this, filename);
				
				// Set before the broadcast, so receivers that query getStatus already see SAVED.
				setStatus(PlaylistStatus.SAVED);
	
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.meldetec.musikinstrumenindia.Audio163915.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
	
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Sets current playlist manager status. Writes status to shared pref.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// commit() writes synchronously, so the stored status is current before any broadcast that
		// follows.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.meldetec.musikinstrumenindia.Audio163915.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			
			if (edit != null)
			{
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Sends error broadcast
	 */
    private void broadcastError(String filename, String playlistId)
    {
		// The extra carries the current status name so receivers can tell which failure happened,
		// so callers set the status first.
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction("com.meldetec.musikinstrumenindia.Audio163915.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcastIntent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) broadcastIntent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		sendBroadcast(broadcastIntent);
    }
	
	/**
	 * Checks if expanding playlist.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		// Reads the stored status, not the field, so it works from any component without the
		// service instance.
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if loading or expanding playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks if saving or expanding playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * A save that is running or pending is left alone here. Only load file access and expansion
     * are cancelled.
     */
    @Override
    public void onDestroy()
    {
    	// if still accessing the file and not saving, cancel file access
    	if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
    		playlistFile.cancelMode = Playlist.PlaylistFile.FileCancelMode.CANCEL;
    	
    	// if still expanding, cancel
    	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
    		playlistExpander.cancel();
    	
    	super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent)
	{
        // Only the EXPAND branch sets this.
        boolean saveAfterExpanding = false;

		if (intent != null)
        {
            String action = intent.getAction();

            if ("com.meldetec.musikinstrumenindia.Audio163915.PlaylistManager.action.LOAD".equals(action))
            {
            	// LOADING is stored before anything else, so isLoadingOrExpanding is true for the
            	// whole load.
            	setStatus(PlaylistStatus.LOADING);
            	
            	String filename = intent.getStringExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILENAME");
            	// If the extra is missing, the maximum age defaults to one day.
            	long maxPlaylistAgeMillis = intent.getLongExtra(
            			"com.meldetec.musikinstrumenindia.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            	
            	if (filename != null && !"".equals(filename))
            	{
            		Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillis);

            		// Cancellation is checked before the result, so a CANCEL that lands after the
            		// file was read still discards the playlist and reports CANCELLED_LOADING.
            		if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
            			(playlistExpander != null && playlistExpander.isCancelled()))
            		{
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		}
            		else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
				
							broadcastIntent.setAction("com.meldetec.musikinstrumenindia.Audio163915.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast is sent, so receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILENAME", filename);

							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();

			            broadcastIntent.setAction("com.meldetec.musikinstrumenindia.Audio163915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
			            // ERROR_LOADING.
			            broadcastIntent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.STATUS", status.name());
			            broadcastIntent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILENAME", filename);
			            
			            sendBroadcast(broadcastIntent);
			    	}
            	}
            	else
            	{
	            	// A missing or empty filename skips loading. The error broadcast omits the
	            	// filename when it is null.
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
            	}
            }
            else if ("com.meldetec.musikinstrumenindia.Audio163915.PlaylistManager.action.EXPAND".equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	
	            // Expansion works on whatever an earlier LOAD or setCurrentPlaylist left in
	            // currentPlaylist.
	            Playlist unexpandedPlaylist = currentPlaylist;
            	Playlist expandedPlaylist = null;
            	
            	if (unexpandedPlaylist != null)
            	{
		            // All four ids must name string-array resources. A missing extra gives 0,
		            // which getStringArray rejects with Resources.NotFoundException.
		            int filesResId = intent.getIntExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILES_RES_ID", 0);
		            int titlesResId = intent.getIntExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.TITLES_RES_ID", 0);
		            int descriptionsResId = intent.getIntExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		            int trackTypesResId = intent.getIntExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		            String filename = intent.getStringExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILENAME");
		            // A null filename makes the equals check false, so with the flag set
		            // saveAfterExpanding is true, and savePlaylist then reports ERROR_SAVING.
		            saveAfterExpanding = !"".equals(filename) &&
		            	intent.getBooleanExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		            
		            // Cancelled before expansion began: report it and stop, with the playlist id
		            // as the only extra.
		            if (cancelled)
		            {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, unexpandedPlaylist.id);
		            	return;
		            }
		            else if (unexpandedPlaylist != null)
		            {
		            	Resources res = getResources();
		
		            	if (res != null)
		            	{
		            		// The expander copies id and name here, then creator, info, annotation
		            		// and image below, and gets its tracks from the four parallel resource
		            		// arrays.
		            		playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id,
		            			unexpandedPlaylist.name);
			    			
			    			if (playlistExpander != null)
			    			{
			    				String[] files = res.getStringArray(filesResId);
			    				String[] titles = res.getStringArray(titlesResId);
			    				String[] descriptions = res.getStringArray(descriptionsResId);
			    				String[] trackTypes = res.getStringArray(trackTypesResId);
			
			    				playlistExpander.creator = unexpandedPlaylist.creator;
			    				playlistExpander.info = unexpandedPlaylist.info;
			    				playlistExpander.annotation = unexpandedPlaylist.annotation;
			    				playlistExpander.image = unexpandedPlaylist.image;
			    				
			    				expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions,
			    					trackTypes).build();
			    			}
		            	}
		            }
            	
	            	// The expander's cancel flag is checked first, so a cancelled expansion
	            	// reports CANCELLED_EXPANDING whatever build returned.
	            	if (playlistExpander != null && playlistExpander.isCancelled())
	            	{
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, unexpandedPlaylist.id);
	            	}
	            	else if (expandedPlaylist != null)
	        		{
	            		setStatus(PlaylistStatus.EXPANDED);

	            		if (expandedPlaylist != null)
	    				{
	    					Intent broadcastIntent = new Intent();
	    		
	    					broadcastIntent.setAction("com.meldetec.musikinstrumenindia.Audio163915.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					// Replaced before the broadcast, as in the load branch.
	    					currentPlaylist = expandedPlaylist;
	    					broadcastIntent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	    					
	    					sendBroadcast(broadcastIntent);
	    				}
	            		
	            		// The save runs after the EXPANDED broadcast in the same worker call, so
	            		// the status moves from EXPANDED to SAVING and then to SAVED or
	            		// ERROR_SAVING.
	            		if (saveAfterExpanding)
	            			savePlaylist(expandedPlaylist, filename);
	        		}
	        		else
	        		{
	            		// Reached when no expanded playlist was built, for example when
	            		// getResources returned null.
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, unexpandedPlaylist.id);
	    			}
            	}
            	else
            	{
            		// With no current playlist, nothing can be expanded, and the error broadcast
            		// carries no extras.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
            else if ("com.meldetec.musikinstrumenindia.Audio163915.PlaylistManager.action.SAVE".equals(action))
            {
            	// Saves currentPlaylist. A null playlist or filename becomes ERROR_SAVING inside
            	// savePlaylist.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.meldetec.musikinstrumenindia.Audio163915.PlaylistManager.action.CANCEL".equals(action))
            {
            	// cancelling is handled in onStartCommand
            }
        }
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before super queues the intent, so a cancel takes
        // effect while the worker is still busy with an earlier request.
        if (intent != null)
        {
            String action = intent.getAction();
            
            if ("com.meldetec.musikinstrumenindia.Audio163915.PlaylistManager.action.CANCEL".equals(action))
            {
            	cancelled = true;
            	
            	if (playlistFile != null) playlistFile.cancelMode = Playlist.PlaylistFile.FileCancelMode.CANCEL;
            	if (playlistExpander != null) playlistExpander.cancel();

            	// stopSelf leads to onDestroy, which again cancels any file access or expansion
            	// still running or pending.
            	stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
