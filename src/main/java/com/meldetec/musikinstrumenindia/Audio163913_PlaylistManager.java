/*
 * Background intent service that loads a saved playlist from a file, expands the current playlist
 * with tracks taken from string-array resources, and saves it back, handling one LOAD, EXPAND or
 * SAVE intent at a time on its worker thread. The result is held in the static currentPlaylist,
 * and each outcome is announced by a broadcast carrying the file name, playlist id or status.
 * Every status change is also written to private SharedPreferences, so readStatus and the
 * isLoading, isSaving and isExpanding helpers can report progress from any context without a
 * reference to the service. A CANCEL intent is caught in onStartCommand on the main thread and
 * flags the running loader and expander.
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

public class Audio163913_PlaylistManager
  extends IntentService
{
  /**
   * Static, so the playlist produced by one service instance stays readable by other components
   * through getCurrentPlaylist after the service stops.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the worker thread assigns the loader and expander while onStartCommand and
   * onDestroy read them on the main thread.
   */
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL intent and never cleared, so later requests handled by this same instance
   * are treated as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the status; setStatus keeps it in step with the persisted value that
   * readStatus returns.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio163913_PlaylistManager()
  {
    super("Audio163913_PlaylistManager");
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Returns the loaded playlist only when the file was read, was not cancelled and is young
   * enough; otherwise it returns null, with the reason left in the status.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistFile();
    if (loader != null)
    {
      try
      {
        // The time is taken before the read, so the age does not include the time spent loading.
        long now = System.currentTimeMillis();
        loader.load(this, fileName);
        // A cancelled load returns null and leaves the status unchanged; a failed one is
        // ERROR_LOADING.
        if (!loader.isCancelled() && !loader.hasFailed())
        {
          long age = now - loader.timestamp;
          // a saved playlist older than the allowed age is not used
          if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Reads the persisted status rather than the field, so it works without access to a running
   * service instance; it returns UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences("com.meldetec.musikinstrumenindia.Audio163913.PlaylistManager", MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return defaultStatus;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist, a null or empty file name, or an IOException during the write all end in
   * ERROR_SAVING and an error broadcast; only a completed write broadcasts PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if (playlist != null && fileName != null && !"".equals(fileName))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistFile(playlist);
      if (loader == null) {
        return;
      }
      try
      {
        loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.meldetec.musikinstrumenindia.Audio163913.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * commit writes synchronously, so a readStatus call made right after a status change already
   * sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.meldetec.musikinstrumenindia.Audio163913.PlaylistManager", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The broadcast reports the current status value, so callers set the status first, as every call
   * site here does.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.meldetec.musikinstrumenindia.Audio163913.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      intent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(intent);
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = readStatus(wrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  /**
   * EXPANDING also counts as saving, because an expansion can be followed by a save.
   */
  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = readStatus(wrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  @Override
  public void onDestroy()
  {
    // A loader that is saving is not cancelled when the service is destroyed, so the file write
    // can finish.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isRunning()) || (loader.isPending()))) {
      loader.cancelMode = Playlist.PlaylistFile.FileCancelMode.CANCEL;
    }
    if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * IntentService calls this on its worker thread for each queued intent in turn; a CANCEL intent
   * also arrives here and matches no branch.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    boolean saveAfterExpanding = false;
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.meldetec.musikinstrumenindia.Audio163913.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILENAME");
        // Without the extra, a saved playlist older than one day counts as stale.
        long maxAge = intent.getLongExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAge);
          // The result is used only if neither the service, the loader nor the expander was
          // cancelled; otherwise the outcome is CANCELLED_LOADING even if a playlist was read.
          if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.meldetec.musikinstrumenindia.Audio163913.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is updated before the broadcast, so receivers can read it
                // through getCurrentPlaylist.
                currentPlaylist = playlist;
                loadedIntent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(loadedIntent);
              }
            }
            else
            {
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction("com.meldetec.musikinstrumenindia.Audio163913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
              // ERROR_LOADING, telling receivers why nothing was loaded.
              notLoadedIntent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.STATUS", status.name());
              notLoadedIntent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILENAME", fileName);
              sendBroadcast(notLoadedIntent);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      }
      else if ("com.meldetec.musikinstrumenindia.Audio163913.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the playlist left by an earlier LOAD, EXPAND or setCurrentPlaylist;
        // with none, it fails with ERROR_EXPANDING and a broadcast without an id.
        Playlist source = currentPlaylist;
        if (source != null)
        {
          String playlistId = source.id;
          // Missing resource-id extras default to 0, and getStringArray throws
          // Resources.NotFoundException for an id that does not exist.
          int filesResId = intent.getIntExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILENAME");
          // A missing (null) file name passes this check, and savePlaylist then rejects it and
          // reports ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist playlist;
          // A cancel that arrived before expansion started ends the request here without building
          // anything.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            playlist = null;
            return;
          }
          else if (source != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              expander = new Playlist.PlaylistExpander(source.id, source.name);
              if (expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // The new playlist keeps the source's id, name, URLs and version, and its tracks
                // come from the four resource arrays.
                Playlist.PlaylistExpander playlistExpander = expander;
                playlistExpander.baseUrl = source.baseUrl;
                playlistExpander.fallbackUrl = source.fallbackUrl;
                playlistExpander.mirrorUrl = source.mirrorUrl;
                playlistExpander.version = source.version;
                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                playlist = null;
              }
            }
            else
            {
              playlist = null;
            }
          }
          else
          {
            playlist = null;
          }
          // Cancellation is checked again after building, because expander.cancel can be called
          // from the main thread while addTracks runs.
          if ((expander != null) && (expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.meldetec.musikinstrumenindia.Audio163913.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the source as the current playlist before the
              // broadcast is sent.
              currentPlaylist = playlist;
              expandedIntent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding) {
              // Saving happens after the expanded broadcast, so receivers learn of the expansion
              // before the file write finishes.
              savePlaylist(playlist, fileName);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.meldetec.musikinstrumenindia.Audio163913.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again and reports ERROR_SAVING itself if there is no current
        // playlist or no file name.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILENAME"));
      }
    }
  }
  
  /**
   * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once instead
   * of waiting behind the request being handled.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.meldetec.musikinstrumenindia.Audio163913.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null) {
        loader.cancelMode = Playlist.PlaylistFile.FileCancelMode.CANCEL;
      }
      if (expander != null) {
        expander.cancel();
      }
      // The cancel intent is still passed to the superclass below and queued, where onHandleIntent
      // ignores it.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
