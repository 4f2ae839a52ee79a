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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The activity is its own click listener for the player buttons and the track adapter's row-click
 * and context-menu listener, so row taps arrive in onTrackClick and menu building in
 * onCreateTrackContextMenu.
 */
public class Audio163915 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener
{
   /**
    * Static, so one helper is shared by every instance of this activity; it is read only by
    * isParentReachable.
    */
   private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
   private static boolean autoStartEnabled = true;

   /**
    * Starts at -1, meaning no theme has been resolved yet; onCreate fills it from AppThemeHelper,
    * and the share actions use it to name the theme when no track text is available.
    */
   int themeId = -1;
   /**
    * applyThemeColors overwrites this with the toolbar theme's active color, or with the swatch
    * content color, before any control is tinted.
    */
   private int primaryColor = 0xDFFFFFFF;        // Main control color
   /**
    * Recomputed in applyThemeColors from primaryColor through ThemeUtils.getInactiveColor when a
    * toolbar theme attribute is set; otherwise it ends up equal to primaryColor.
    */
   private int secondaryColor = 0xDFFFFFFF;      // Inactive shuffle and repeat indicator color
   /**
    * Last text written to the track title view, kept even when the view is missing; it is saved
    * and restored with the instance state and compared with the no_track string by the service
    * receiver.
    */
   private String statusText;
   /**
    * Assigned in playerConnection.onServiceConnected and cleared in onDestroy; uses check it for
    * null directly or through isPlaybackActive.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioReceiver;
   /**
    * True from the bindService call until the connection is reported; onStop unbinds when either
    * flag is set, so a bind still in flight is also released.
    */
   private boolean serviceBinding = false;
   /**
    * True once onServiceConnected has run, false again after a disconnect or onStop; playTrack
    * binds again when it is false.
    */
   private boolean serviceBound = false;
   private boolean cacheServiceBound;
   /**
    * These six strings feed the track info dialog: showTrackInfo fills them, onPrepareDialog reads
    * them, and a null or empty value hides that section of the dialog.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The track whose information is being fetched; it must be set before showDialog(3), because
    * onPrepareDialog(3) reads it to choose and start the fetch task, and it survives recreation
    * through the saved state.
    */
   AudioItem pendingTrackItem;
   /**
    * The running info task; the progress dialog's cancel listener and onDestroy cancel it, and
    * resetTrackInfo drops it once a result is delivered.
    */
   TrackLoadTask pendingTask;
   /**
    * volatile makes a write on one thread visible to isNotLastBadStream on another.
    */
   volatile String lastBadStreamUrl;
   /**
    * Whether the track resources describe a playlist that needs the manager service; it decides
    * how onCreate builds the list, whether onStop saves it and whether onRestart reloads it.
    */
   private boolean playlistExpandable;
   /**
    * Cleared in onCreate; when true, refreshList or the service connection starts track 0 and
    * clears it again.
    */
   private boolean pendingPlaybackRestore;
   /**
    * Set when a non-configuration instance is being retained and cleared in onPause.
    */
   private boolean retainedConfig;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Holds the refresh action only while the options menu has one; null before the menu exists or
    * when the refresh item was removed.
    */
   private MenuItem refreshMenuItem;
   /**
    * Records a spinner request made while refreshMenuItem was still null; onCreateOptionsMenu
    * replays it, and it is carried across recreation in the saved state.
    */
   private boolean progressActive;
   /**
    * Decides whether onCreateOptionsMenu keeps or removes the refresh item; it is true for
    * expandable playlists.
    */
   private boolean needRefreshAction;
   /**
    * True from the moment showTrackInfo opens dialog 2 until the dialog's OK button or cancel;
    * onCreate uses it to force a zero max-age playlist load.
    */
   boolean showingTrackInfo;
   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * The playlist on screen; manager broadcasts replace it, and the service connection swaps in
    * the service's own instance when the two match.
    */
   private Playlist playlist;
   private CacheConnection pendingCacheConnection;
   /**
    * When this is null, the cache actions fall back to starting AudioCacheService with an intent
    * instead of calling it directly.
    */
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   /**
    * Cancelled with interruption and dropped in onStop, so no walk over the playlist outlives the
    * visible activity.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Inflated in onCreateDialog(2) and read by onPrepareDialog and onSaveInstanceState to fill the
    * dialog and to record its scroll offset.
    */
   private View trackInfoView;
   /**
    * Vertical scroll offset of the info dialog; saved only while the dialog is showing, restored
    * by a posted scrollTo, and reset to 0 for each newly loaded track.
    */
   int trackInfoScrollY;
   /**
    * -1 in both pending fields means no permission action is waiting. pendingPermissionPosition holds
    * a playlist position.
    */
   private int pendingPermissionRequest = -1;
   private int pendingPermissionPosition = -1;

   // Player
   private PlayerType playerType = PlayerType.STREAM;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   /**
    * Cached view references are looked up again when null; onStop clears trackTitleView and
    * seekBar, and playTrack clears trackTitleView so updateSeekBar reloads the title from the
    * service.
    */
   private TextView trackTitleView;
   private ImageButton pauseButton;
   private ImageButton playButton;
   /**
    * One Toast is reused so quick taps on shuffle or repeat replace its text instead of queueing
    * one message per tap.
    */
   private Toast toast = null;
   private int toolbarColor;
   /**
    * These flags gate both the context menu entries and, again, the handling of a selected item;
    * all start true.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareActionEnabled = true;
   /**
    * Flipped on each run of the blink runnable, alternating the current-time view between visible
    * and invisible.
    */
   private boolean titleBlinkVisible = false;
   /**
    * Display rotation captured at creation; it stays -1 when no default display is returned.
    */
   private int rotation = -1;

   /**
    * Order matters: the controls stub is inflated before the buttons are looked up, the saved
    * state is read before the playlist decision that depends on it, and theme colors are applied
    * last, once every control view exists.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Audio163915_activity_title);

      // Get player controls layout resource
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      // A layout without the stub skips this; when inflation yields no view, the stub is hidden so
      // it takes no space.
      if(stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         View view = stub.inflate();
         if(view == null)
         {
           stub.setVisibility(View.GONE);
         }
      }

      // The null checks let this lookup share the lazily filled references that
      // updatePlayPauseButtons also uses.
      if(playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if(playButton != null)
      {
         playButton.setOnClickListener(this);
      }

      if(pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if(pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      ImageButton button = (ImageButton)findViewById(R.id.prev);
      if(button != null)
         button.setOnClickListener(this);

      button = (ImageButton)findViewById(R.id.next);
      if(button != null)
         button.setOnClickListener(this);

      button = (ImageButton)findViewById(R.id.indicator_shuffle);
      if(button != null)
         button.setOnClickListener(this);

      button = (ImageButton)findViewById(R.id.indicator_repeat);
      if(button != null)
         button.setOnClickListener(this);

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // Fixed size lets the RecyclerView skip relayout of itself when only row contents change,
      // which the frequent notifyDataSetChanged calls rely on.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Restore settings from saved instance
      if(themeId == -1)
         themeId = AppThemeHelper.getThemeId(this);
      boolean needGetTrackInfo = false;
      // Everything restored here must use the same keys that onSaveInstanceState writes; a
      // misspelled key silently yields null, false or 0.
      if(savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
         pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
         // A track whose info was being fetched before recreation counts as pending, which later
         // forces a fresh playlist load.
         needGetTrackInfo = pendingTrackItem != null;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         // The saved status text is pushed into the title view right away so the title does not
         // blank out while the service reconnects.
         if(statusText != null)
            setTrackTitle(statusText);
         progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // Cleared on every creation, so playback restore only happens when something later sets this
      // flag.
      pendingPlaybackRestore = false;

      // Load playlist
      boolean playlistLoading = Audio163915_PlaylistManager.isLoadingOrExpanding(this);
      if(!playlistLoading)
      {
         // Expandability is judged from the track type and file arrays, so a change in those
         // resources switches between the manager path and the direct path.
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio163915_track_types, R.array.Audio163915_track_files);
         if(playlistExpandable)
         {
            needRefreshAction = true;
            // Example: with the info dialog showing or a fetch pending the load asks for max age
            // 0, otherwise for DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms.
            long maxAgeMillis = showingTrackInfo || needGetTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
            loadPlaylistWithMaxAge(maxAgeMillis);
         }
         else
         {
            // A non-expandable list is built synchronously from the four resource arrays with the
            // stored shuffle and repeat modes, so the adapter can be filled immediately.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            // expandPlaylist uses this same key, so both paths build playlists under one key.
            builder.key = "Audio163915/playlist_635536_417767_163915";
            Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio163915_track_files, R.array.Audio163915_track_titles, R.array.Audio163915_track_descriptions, R.array.Audio163915_track_types);
            resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceBuilder.shuffleMode = loadPlaylistMode();
            resourceBuilder.repeatMode = loadRepeatMode();
            resourceBuilder.ownerName = getClass().getName();
            playlist = resourceBuilder.build();
            refreshList();
         }
      }
      else
      {
         // Only a fresh start recomputes expandability here; after recreation the restored
         // playlistExpandable and needRefreshAction are kept.
         if(savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio163915_track_types, R.array.Audio163915_track_files);
            needRefreshAction = playlistExpandable;
         }
         // Until its broadcast comes, the list the manager holds is shown.
         playlist = Audio163915_PlaylistManager.getCurrentPlaylist();
         refreshList();
         // An expansion in progress shows the refresh spinner; if the menu is not built yet,
         // progressActive records the request.
         if(Audio163915_PlaylistManager.isExpanding(this))
         {
            showRefreshProgress();
         }
      }

      // Set the volume control key's affect on the correct audio stream
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      // Save the current rotation setting
      Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      // Stays -1 when no display is returned.
      if(display != null)
         rotation = display.getRotation();

      // -1 tells applyThemeColors to take the color from the toolbar theme instead of a given
      // value.
      applyThemeColors(-1);
   }

   /**
    * Overrides the no-argument hook to supply this activity's layout.
    */
   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * Applies a repeat mode everywhere it lives: the service, the local playlist, the indicator
    * icon and the preferences file that loadRepeatMode reads; a null or empty modeToast shows
    * nothing, which is how the options menu keeps quiet.
    */
   private void setRepeatMode(Playlist.RepeatMode type, String modeToast)
   {
      if(audioService != null)
         audioService.setRepeatMode(type);
      if(playlist != null)
         playlist.repeatMode = type;
      updateRepeatIndicator(type);

      // The same preferences file name and REPEAT_MODE key are read by loadRepeatMode, so they
      // must stay in step; commit writes synchronously, so a load straight after sees the new
      // value.
      SharedPreferences prefs = getSharedPreferences("com.meldetec.musikinstrumenindia.AudioActivity", MODE_PRIVATE);
      if(prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null)
         {
            editor.putString("REPEAT_MODE", type.name());
            editor.commit();
         }
      }

      if(modeToast != null && modeToast.length() > 0)
        showToast(modeToast);
   }

   /**
    * Play, pause and stop go to the service as intents; previous and next go to the service only
    * while it is playing this playlist, and otherwise just move the local selection.
    */
   @Override
   public void onClick(View view)
   {
      if(view != null)
      {
         int id = view.getId();
         if(id == R.id.play)
         {
            // Tap play button to start playing
            if(audioService != null)
            {
               // The service is handed this activity's playlist before the play intent, so play
               // always starts within this list even if the service held another one.
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               // Starts at the playlist's current index, or at 0 when there is no playlist.
               intent.putExtra("com.meldetec.musikinstrumenindia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.meldetec.musikinstrumenindia.extra.PLAYER_TYPE", 0);
               startService(intent);
            }
         }
         else if(id == R.id.pause)
         {
            if(audioService != null)
            {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if(id == R.id.stop)
         {
            if(audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if(id == R.id.prev)
         {
            // Only when the service is playing this very playlist; otherwise the service is left
            // alone and nothing starts playing.
            if(isPlaybackActive())
            {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else
            {
               if(playlist != null)
               {
                  // Without an active service only the local current index moves, and the rows are
                  // redrawn so the highlight follows.
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if(adapter != null)
                     adapter.notifyDataSetChanged();
               }
               else
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if(id == R.id.next)
         {
            if(isPlaybackActive())
            {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else
            {
               if(playlist != null)
               {
                  playlist.advance(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if(adapter != null)
                     adapter.notifyDataSetChanged();
               }
               else
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if(id == R.id.indicator_shuffle)
         {
            // Any mode other than SEQUENTIAL counts as on, so the toggle switches it off.
            if(loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
               setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
               setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
         else if(id == R.id.indicator_repeat)
         {
            // The button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast
            // for each new mode.
            Playlist.RepeatMode mode = loadRepeatMode();
            switch(mode)
            {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
            }
         }
      }
   }

   /**
    * Negative positions, such as RecyclerView.NO_POSITION which is -1, are ignored.
    */
   @Override
   public void onTrackClick(int position)
   {
      // playTrack sets the index and starts playback in one step.
      if(position >= 0)
         playTrack(position);
   }

   /**
    * Each entry carries the playlist position as its item id and the action as its group id;
    * onContextItemSelected decodes both, so the group numbers here must match its cases.
    */
   @Override
   public void onCreateTrackContextMenu(ContextMenu menu, int position)
   {
      if(playlist != null)
      {
         // An invalid position produces a menu with no entries, so nothing can act on a missing
         // track.
         if(playlist.isValidIndex(position))
         {
            AudioItem item = playlist.get(position);
            if(item != null)
            {
               menu.setHeaderTitle(item.title);
               // The track info entry is added only when the item exists, while the fixed entries
               // below are added for any valid position.
               menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
               menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Add fixed menu items
            if(ringtoneMenuEnabled && hasPhoneRadio())
               menu.add(1, position, 0, R.string.audio_context_menu_ringtone);  // Set selected track as ringtone
            if(notificationMenuEnabled)
               menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);   // Set selected track as notification sound
            if(alarmMenuEnabled)
               menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);    // Set selected track as alarm sound
            if(shareMenuEnabled)
               menu.add(4, position, 0, R.string.audio_context_menu_share);      // Share selected track
         }
      }
   }

   /**
    * Groups 1 to 3 go through the write-settings check and then the storage permission before the
    * sound is set; group ids without a case, and item id -1, fall through to the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      boolean handled;
      int index = item.getItemId();
      if(index != -1)
      {
         int id = item.getGroupId();
         switch(id)
         {
            case 1: // Ringtone
               if(ringtoneMenuEnabled)
               {
                  // On API 23 and later the system-settings write permission is checked first; its
                  // screen returns through onActivityResult with request code 50, which continues
                  // with the storage permission.
                  if(canWriteSettings())
                     handleStoragePermission(1, index);
                  else
                     requestWriteSettingsPermission(1, index);
               }
               break;

            case 2: // Notification sound
               if(notificationMenuEnabled)
               {
                  if(canWriteSettings())
                     handleStoragePermission(2, index);
                  else
                     requestWriteSettingsPermission(2, index);
               }
               break;

            case 3: // Alarm sound
               if(alarmMenuEnabled)
               {
                  if(canWriteSettings())
                     handleStoragePermission(3, index);
                  else
                     requestWriteSettingsPermission(3, index);
               }
               break;

            case 4: // Share
               if(shareMenuEnabled)
               {
                  Intent intent = null;
                  if(playlist != null)
                  {
                     AudioItem audioItem = playlist.get(index);
                     if(audioItem != null)
                     {
                        // buildNowPlayingText wraps the text in the listening_to string; if the
                        // result is still empty the theme name is used instead.
                        String message = buildNowPlayingText(audioItem);
                        if(message.length() == 0)
                           message = getString(R.string.listening_to, AppThemeHelper.getThemeName(this, themeId));
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                     }
                     else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
                  else
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  if(intent != null)
                     startActivity(intent);
               }
               break;

            case 6: // Track info
               if(playlist != null)
               {
                  AudioItem audioItem = playlist.get(index);
                  if(audioItem != null)
                  {
                     // The item must be recorded before showDialog(3), because onPrepareDialog(3)
                     // reads it to start the fetch.
                     pendingTrackItem = audioItem;

                     // Show progress dialog
                     showDialog(3);
                  }
               }
               break;

            case 11: // Download to the cache and play
               if(playlist != null)
               {
                  AudioItem audioItem = playlist.get(index);
                  // Only cacheable, non-live items are downloaded; a bound cache service is called
                  // directly and the break skips the intent, otherwise a DOWNLOAD intent starts
                  // the service with AUTOPLAY true.
                  if(audioItem != null && audioItem.isCacheable() && !audioItem.stream.isLive())
                  {
                     if(audioCacheService != null)
                     {
                        // Tell the service to download the audio to the cache
                        audioCacheService.downloadAudio(audioItem.uri, false, true);
                        break;
                     }
                     Intent intent = new Intent("com.meldetec.musikinstrumenindia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.meldetec.musikinstrumenindia.extra.FROM_URI", audioItem.uri);
                     intent.putExtra("com.meldetec.musikinstrumenindia.extra.AUTOPLAY", true);
                     startService(intent);
                  }
               }
               break;

            case 12: // Download to the cache only
               if(playlist != null)
               {
                  AudioItem audioItem = playlist.get(index);
                  if(audioItem != null && audioItem.isCacheable() && !audioItem.stream.isLive())
                  {
                     if(audioCacheService != null)
                     {
                        // Tell the service to download the audio to the cache
                        audioCacheService.downloadAudio(audioItem.uri, false, false);
                        break;
                     }
                     Intent intent = new Intent("com.meldetec.musikinstrumenindia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.meldetec.musikinstrumenindia.extra.FROM_URI", audioItem.uri);
                     intent.putExtra("com.meldetec.musikinstrumenindia.extra.AUTOPLAY", false);
                     startService(intent);
                  }
               }
               break;

            case 13: // Cancel download
               // Cancelling needs a bound cache service; unlike download and delete there is no
               // intent fallback.
               if(playlist != null && audioCacheService != null)
               {
                  AudioItem audioItem = playlist.get(index);
                  if(audioItem != null)
                  {
                     audioCacheService.cancelDownload(audioItem.uri);
                  }
               }
               break;

            // Groups 14 and 15 both start playback of the chosen row.
            case 14: // Play
               playTrack(index);
               break;

            case 15: // Play
               playTrack(index);
               break;

            case 16: // Pause
               if(audioService != null && playlist != null)
               {
                  // The pause request is sent only when the service is playing this playlist and
                  // the chosen row is its current track, so pausing another row does nothing.
                  boolean playingTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index);
                  if(playingTrack)
                  {
                     audioService.startIndex = 0;
                     audioService.setPlayOnLoad(false);
                     Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
               }
               break;

            case 17: // Stop
               if(audioService != null && playlist != null)
               {
                  boolean playingTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index);
                  if(playingTrack)
                  {
                     audioService.startIndex = 0;
                     audioService.setPlayOnLoad(false);
                     Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
               }
               break;

            case 18: // Reset the playback position
               if(audioService != null && playlist != null)
               {
                  boolean reset;
                  // For the playing track the service seeks to 0 and the cached progress is
                  // zeroed; for any other row only the cached progress is zeroed, and without a
                  // cache service nothing changes and no redraw happens.
                  boolean playingTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index);
                  if(playingTrack)
                  {
                     audioService.startIndex = 0;
                     audioService.setPlayOnLoad(false);
                     audioService.seekTo(0);
                     if(audioCacheService != null)
                        audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
                     reset = true;
                  }
                  else if(audioCacheService != null)
                  {
                     audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
                     reset = true;
                  }
                  else
                     reset = false;

                  if(reset)
                  {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if(adapter != null)
                        adapter.notifyDataSetChanged();
                  }
               }
               break;

            case 19: // Delete from the cache
               if(playlist != null)
               {
                  AudioItem audioItem = playlist.get(index);
                  if(audioItem != null)
                  {
                     if(audioCacheService != null)
                     {
                        audioCacheService.deleteItem(audioItem.uri);
                        break;
                     }
                     Intent intent = new Intent("com.meldetec.musikinstrumenindia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.meldetec.musikinstrumenindia.extra.FROM_URI", audioItem.uri);
                     startService(intent);
                  }
               }
               break;

            // This return skips the handled = true below, so the superclass's answer is used as
            // is.
            default:
               return super.onContextItemSelected(item);
         }
         handled = true;
      }
      else
         handled = super.onContextItemSelected(item);
      return handled;
   }

   /**
    * Builds the options menu from the resource and removes the share or refresh item when they are
    * disabled.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // Always show the share action
      if(shareActionEnabled)
      {
         // When enabled, share is forced into the toolbar with a share icon.
         MenuItem item = menu.findItem(R.id.share);
         if(item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else
         menu.removeItem(R.id.share);

      // Retrieve the refresh menu item
      if(needRefreshAction)
      {
         // The refresh item is captured for later spinner changes; if a spinner was requested
         // before the menu existed, progressActive replays it now.
         refreshMenuItem = menu.findItem(R.id.refresh);

         // Update refresh action
         if(progressActive)
            showRefreshProgress();
      }
      else
      {
         // With no refresh item, later showRefreshProgress calls only set progressActive.
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Runs before each showing of the menu, so the checked shuffle and repeat entries always
    * reflect the stored modes.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Check the proper shuffle mode menu item
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if(item != null)
      {
         SubMenu submenu = item.getSubMenu();
         if(submenu != null)
         {
            // Any mode other than SEQUENTIAL checks the shuffle-on entry.
            Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
            int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            item = submenu.findItem(id);
            if(item != null)
               item.setChecked(true);
         }
      }

      // Check the proper repeat mode menu item
      item = menu.findItem(R.id.repeat_mode);
      if(item != null)
      {
         SubMenu submenu = item.getSubMenu();
         if(submenu != null)
         {
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            int id;
            // An unexpected mode falls to default and checks repeat off.
            switch(repeatMode)
            {
               case OFF:
               default:
                  id = R.id.repeat_mode_off;
                  break;

               case ONE_TRACK:
                  id = R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  id = R.id.repeat_mode_all;
                  break;
            }
            item = submenu.findItem(id);
            if(item != null)
               item.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Items that leave result false are also passed to the superclass; the shuffle items do that,
    * and so do the repeat items when there is no playlist.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean result = false;
      int id = item.getItemId();

      switch(id)
      {
         case R.id.refresh:
         {
            // The scroll position and playback state are saved before the expand request, since
            // the expanded list is shown through refreshList.
            savePlaybackState();
            expandPlaylist();
            result = true;
            break;
         }
         case R.id.share:
         {
            // Prefers what the service reports; when the service has no track, text is built from
            // this playlist's current item, and the theme name is the last fallback.
            String message = "";

            // Get the current track info
            if(audioService != null && audioService.hasTrack())
            {
               // Get track title (not filename)
               String trackTitle = audioService.getTrackTitle();
               // The no_track placeholder is not treated as a title.
               if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                  message = getString(R.string.listening_to, trackTitle);

               // Add the URL if it should be shown
               AudioItem currentItem = audioService.getCurrentItem();
               // The item's URI is appended only when it is marked shareable; example: title
               // "Song" with a shareable URI gives the listening_to text for "Song" followed by a
               // space and the URI.
               if(currentItem != null)
               {
                  if(currentItem.hasShareableUrl())
                  {
                     if(message.length() > 0)
                        message += " ";
                     message += currentItem.uri;
                  }
               }
            }
            else
            {
               if(playlist != null && playlist.getCurrentIndex() != -1)
               {
                  AudioItem currentItem = playlist.currentItem();
                  message = buildNowPlayingText(currentItem);
               }
            }

            if(message.length() == 0)
               message = getString(R.string.listening_to, AppThemeHelper.getThemeName(this, themeId));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            result = true;
            break;
         }

         case R.id.stop:
         {
            if(audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            result = true;
            break;
         }

         // The shuffle items leave result false.
         case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

         case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

         // Repeat changes need a playlist; without one the item is passed to the superclass.
         case R.id.repeat_mode_off:
            if(playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               result = true;
            }
            break;

         case R.id.repeat_mode_single:
            if(playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               result = true;
            }
            break;

         case R.id.repeat_mode_all:
            if(playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               result = true;
            }
            break;

         // Only a toast is shown for this item.
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
      }

      return result || super.onOptionsItemSelected(item);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Flags that a non-configuration instance is being retained; onPause clears the flag.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainedConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Binds the audio service, registers the three receivers that onStop unregisters, and refreshes
    * the seek bar from whatever the service reports.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      // Get the current player type
      playerType = PodcastPreferences.getPlayerType(this);

      // Bind to the audio service
      if(!serviceBound)
      {
         // serviceBinding stops a second bind while one is still pending.
         if(!serviceBinding)
         {
            serviceBinding = true;
            Intent intent = new Intent("com.meldetec.musikinstrumenindia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.meldetec.musikinstrumenindia.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the result arrives in
            // playerConnection.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
         }
      }

      // Register the AudioServiceReceiver
      if(audioReceiver == null)
      {
         // Service broadcasts for state, now-playing text, position, track changes and errors all
         // go to AudioServiceReceiver.
         IntentFilter filter = new IntentFilter("com.meldetec.musikinstrumenindia.broadcast.STATE_CHANGED");
         filter.addAction("com.meldetec.musikinstrumenindia.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.meldetec.musikinstrumenindia.broadcast.POSITION_CHANGED");
         filter.addAction("com.meldetec.musikinstrumenindia.broadcast.TRACK_CHANGED");
         filter.addAction("com.meldetec.musikinstrumenindia.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if(audioReceiver != null)
            registerReceiver(audioReceiver, filter);
      }

      // Register the SetRingtoneReceiver
      if(ringtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.meldetec.musikinstrumenindia.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.meldetec.musikinstrumenindia.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if(ringtoneReceiver != null)
            registerReceiver(ringtoneReceiver, filter);
      }

      // Register the PlaylistManagerReceiver
      if(playlistManagerReceiver == null)
      {
         // Broadcasts from the playlist manager for load, not-loaded, save, expand and error go to
         // PlaylistManagerReceiver.
         IntentFilter filter = new IntentFilter("com.meldetec.musikinstrumenindia.Audio163915.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.meldetec.musikinstrumenindia.Audio163915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.meldetec.musikinstrumenindia.Audio163915.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.meldetec.musikinstrumenindia.Audio163915.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.meldetec.musikinstrumenindia.Audio163915.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if(playlistManagerReceiver != null)
            registerReceiver(playlistManagerReceiver, filter);
      }

      // Before the connection arrives this usually disables the seek bar; onServiceConnected runs
      // it again.
      updateSeekBar();
   }

   /**
    * Saves an expandable playlist, cancels cache syncing, unbinds the service and unregisters
    * every receiver registered in onStart, clearing each field so the next onStart registers
    * again.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      // Save the playlist if it can be expanded
      if(playlistExpandable && !Audio163915_PlaylistManager.isSavingOrExpanding(this))
         savePlaylist();

      // Cancel sync
      if(cacheSyncTask != null)
      {
         // The cancel interrupts the task and dropping the reference lets a new one be created.
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Disconnect from services
      if(serviceBound || serviceBinding)
      {
         // Unbinding while serviceBinding is still true releases a connection that has not
         // reported yet.
         unbindService(playerConnection);
         serviceBound = false;
         serviceBinding = false;
      }

      // Unregister the AudioServiceReceiver
      if(audioReceiver != null)
      {
         // Each receiver is unregistered and nulled to match its registration in onStart.
         unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }

      // Unregister the SetRingtoneReceiver
      if(ringtoneReceiver != null)
      {
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      // Unregister the PlaylistManagerReceiver
      if(playlistManagerReceiver != null)
      {
         unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Release cached views
      trackTitleView = null;
      seekBar = null;

      // Hide the indeterminate progress
      hideRefreshProgress();
   }

   /**
    * Cancels any running track-info task and drops the pending item and the service reference.
    */
   @Override
   protected void onDestroy()
   {
      super.onDestroy();

      // Cancel track info request if pending
      if(pendingTask != null)
      {
         // cancel(true) also interrupts the worker thread.
         pendingTask.cancel(true);
         pendingTask = null;
      }

      pendingTrackItem = null;

      audioService = null;
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   /**
    * When the activity comes back from being stopped, an expandable playlist is refreshed
    * according to the manager's status.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();
      if(playlistExpandable)
      {
         AdLoader.resume();

         // Expand or reload the playlist depending on its status
         PlaylistStatus status = Audio163915_PlaylistManager.getStatus(this);
         // EXPANDED triggers a new expansion and SAVED a load with a one-day max age; any other
         // status leaves the list as it is.
         if(status == PlaylistStatus.EXPANDED)
            expandPlaylist();
         else if(status == PlaylistStatus.SAVED)
            loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
      }
   }

   /**
    * The scroll position and playback state are written here, so they are in place before onStop
    * or a refresh reads them.
    */
   @Override
   protected void onPause()
   {
      super.onPause();

      // Save state
      savePlaybackState();

      retainedConfig = false;
   }

   /**
    * Request codes 1 to 3 come from handleStoragePermission, whose request code is the context
    * menu group.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
   {
      switch(requestCode)
      {
         // Request codes 1, 2 and 3 are the context menu group ids for ringtone, notification and
         // alarm. pendingPermissionPosition carries the playlist position chosen in the menu, not a
         // sound type.
         case 1:
         {
            // A denied request, or one cancelled with an empty result array, sets nothing.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsMediaSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
            break;
         }

         case 2:
         {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsMediaSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
            break;
         }

         case 3:
         {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsMediaSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
            break;
         }

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // Reset the pending action
      pendingPermissionRequest = -1;
      // The pending action is cleared for every request code, including codes handed to the
      // superclass.
      pendingPermissionPosition = -1;
   }

   /**
    * Resumes the ringtone flow after the write-settings screen, which was opened with request code
    * 50.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Returning from the write settings screen
      if(requestCode == 50)
      {
         // resultCode is not used; the grant is read back with canWriteSettings, and on success
         // the flow continues with the storage permission.
         if(canWriteSettings())
         {
            // Perform the pending action
            if(pendingPermissionRequest != -1 && pendingPermissionPosition != -1)
               handleStoragePermission(pendingPermissionRequest, pendingPermissionPosition);
         }
         else
         {
            // Permission wasn't granted
            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * The body is empty and the superclass is not called.
    */
   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * Each key here must match the one onCreate reads.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      // Written only when a fetch is pending, so onCreate's needGetTrackInfo is false otherwise.
      if(pendingTrackItem != null)
         outState.putParcelable("GettingTrackInfo", pendingTrackItem);

      outState.putString("LastBad7Html", lastBadStreamUrl);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read live from the dialog only while it is showing; otherwise the key
      // is not written and onCreate falls back to 0.
      if(showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null)
         {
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
      outState.putBoolean("StartProgressWhenActionReady", progressActive);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Runs before every showing of a managed dialog, so dialog 2 is refilled from the fields each
    * time and dialog 3 starts a new fetch each time.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      // Every section has a heading, a divider line and a text view, shown together when the field
      // has text and hidden together when it is null or empty.
      if(id == 2) // Track info dialog
      {
         // Show track info dialog
         if(showingTrackInfo && trackInfoView != null)
         {
            // Set title text
            TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
            if(text != null)
            {
               // An empty title still shows the track_has_no_title text instead of hiding the
               // title.
               if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                  text.setText(trackInfoTitle);
               else
                  text.setText(getString(R.string.track_has_no_title));
            }

            // Show/hide artist heading/line/text as applicable
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if(trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if(artistHeading != null)
                  artistHeading.setVisibility(View.VISIBLE);
               if(artistLine != null)
                  artistLine.setVisibility(View.VISIBLE);
               if(artistText != null)
               {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if(artistHeading != null)
                  artistHeading.setVisibility(View.GONE);
               if(artistLine != null)
                  artistLine.setVisibility(View.GONE);
               if(artistText != null)
                  artistText.setVisibility(View.GONE);
            }

            // Show/hide album heading/line/text as applicable
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if(albumHeading != null)
                  albumHeading.setVisibility(View.VISIBLE);
               if(albumLine != null)
                  albumLine.setVisibility(View.VISIBLE);
               if(albumText != null)
               {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if(albumHeading != null)
                  albumHeading.setVisibility(View.GONE);
               if(albumLine != null)
                  albumLine.setVisibility(View.GONE);
               if(albumText != null)
                  albumText.setVisibility(View.GONE);
            }

            // Show/hide year heading/line/text as applicable
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if(trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if(yearHeading != null)
                  yearHeading.setVisibility(View.VISIBLE);
               if(yearLine != null)
                  yearLine.setVisibility(View.VISIBLE);
               if(yearText != null)
               {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if(yearHeading != null)
                  yearHeading.setVisibility(View.GONE);
               if(yearLine != null)
                  yearLine.setVisibility(View.GONE);
               if(yearText != null)
                  yearText.setVisibility(View.GONE);
            }

            // Show/hide shoutcast heading/line/text as applicable
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if(shoutcastHeading != null)
                  shoutcastHeading.setVisibility(View.VISIBLE);
               if(shoutcastLine != null)
                  shoutcastLine.setVisibility(View.VISIBLE);
               if(shoutcastText != null)
               {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if(shoutcastHeading != null)
                  shoutcastHeading.setVisibility(View.GONE);
               if(shoutcastLine != null)
                  shoutcastLine.setVisibility(View.GONE);
               if(shoutcastText != null)
                  shoutcastText.setVisibility(View.GONE);
            }

            // Show/hide description heading/line/text as applicable
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if(trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if(descriptionHeading != null)
                  descriptionHeading.setVisibility(View.VISIBLE);
               if(descriptionLine != null)
                  descriptionLine.setVisibility(View.VISIBLE);
               if(descriptionText != null)
               {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);

                  // Restore the saved scroll position
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null)
                  {
                     // The scroll is posted so it runs after the newly set text has been laid out;
                     // scrolling now could be clamped to the old height.
                     scrollView.post(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else
            {
               if(descriptionHeading != null)
                  descriptionHeading.setVisibility(View.GONE);
               if(descriptionLine != null)
                  descriptionLine.setVisibility(View.GONE);
               if(descriptionText != null)
                  descriptionText.setVisibility(View.GONE);
            }
         }
      }
      else if(id == 3) // Getting track info dialog
      {
         // Chooses the fetch by track kind: a live stream uses StreamInfoTask, an asset uses
         // AssetInfoTask with a file descriptor, and anything else uses UrlInfoTask on the URI.
         AudioItem pendingItem = pendingTrackItem;
         if(pendingItem != null)
         {
            // Check if the current item is a live stream
            if(pendingItem.stream.isLive())
            {
               // Kept final so it can be passed to the task and checked against lastBadStreamUrl.
               final String oldUrl = pendingItem.uri;
               // Live stream metadata is fetched only when the URL differs from lastBadStreamUrl. For
               // that one URL the dialog falls straight back to empty metadata.
               if(isNotLastBadStream(oldUrl))
               {
                  StreamInfoTask.LoadCallback callback = new Audio163915_TrackInfoLoadCallback(this, pendingItem);
                  StreamInfoTask streamTask = new StreamInfoTask(callback);
                  // Recorded before execute so the dialog's cancel listener can stop the task.
                  pendingTask = streamTask;
                  streamTask.execute(oldUrl);
               }
               else
               {
                  // Use empty metadata in place of the stream metadata
                  handler.post(new Audio163915_ShowTrackInfoRunnable(this, pendingItem));
               }
            }
            else // Not a live stream
            {
               // The same callback type serves both asset and URL fetches.
               TrackInfoCallback callback = new Audio163915_TrackInfoDialogCallback(this, pendingItem);

               if(pendingItem.isAsset())
               {
                  AssetInfoTask assetTask = new AssetInfoTask(callback);
                  pendingTask = assetTask;

                  // Getting the file descriptor can cause IOException
                  try
                  {
                     String path = pendingItem.uri;
                     // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                     // folder opens the URI as is.
                     String remote = playlist.folder;
                     if(remote != null && !"".equals(remote))
                        path = remote + "/" + path;
                     AssetFileDescriptor afd = getAssets().openFd(path);
                     assetTask.execute(afd);
                  }
                  catch(IOException ex)
                  {
                     // On a failed open the request is abandoned, and a toast says so.
                     ex.printStackTrace();
                     // Clearing both fields means the dialog's cancel listener finds no task and
                     // the info flow starts from scratch next time.
                     pendingTask = null;
                     pendingTrackItem = null;
                     // Remove the progress dialog
                     if(handler != null)
                     {
                        handler.post(new Audio163915_UnableToGetTrackInfoRunnable(this));
                     }
                  }
               }
               else
               {
                  // Any non-live, non-asset track is fetched by its URI.
                  UrlInfoTask urlTask = new UrlInfoTask(callback);
                  pendingTask = urlTask;
                  urlTask.execute(pendingItem.uri);
               }
            }
         }
         else if(handler != null) // No pending track
         {
            // Remove the progress dialog after it has been shown
            handler.post(new Runnable()
            {
               @Override
               public void run()
               {
                  removeDialog(3);
               }
            });
         }
      }
   }

   /**
    * A managed dialog is created once per id and reused until removeDialog, so dialog 2's inflated
    * view is stored for onPrepareDialog to fill.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog = null;
      switch(id)
      {
         case 2: // Track info dialog
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated without a parent because the AlertDialog becomes its container.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).
                  setView(trackInfoView).
                     setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                     {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                           // Clearing the flag on OK or cancel stops onSaveInstanceState from
                           // saving the dialog as open.
                           showingTrackInfo = false;

                        }
                     }).
                     setOnCancelListener(new DialogInterface.OnCancelListener()
                     {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                           showingTrackInfo = false;
                        }
                     }).
                     create();
            break;

         case 3: // Getting track info dialog
         {
            // An indeterminate progress dialog shown while the info task runs.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  // Cancel in-progress track info request
                  if(pendingTask != null)
                  {
                     // Cancelling the dialog also cancels the task and removes the dialog, so the
                     // next request creates and prepares it fresh.
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingTrackItem = null;
                     removeDialog(3);
                  }
               }
            });
            break;
         }

         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }

   /**
    * A toolbarColor of -1 leaves the controls' background alone; the content color is always
    * passed on, and -1 there makes applyThemeColors use the toolbar theme.
    */
   @Override
   protected void onToolbarSwatchReady(int toolbarColor, int contentColor)
   {
      // Set a color the same as the toolbar color behind the player controls
      if(toolbarColor != -1)
      {
         this.toolbarColor = toolbarColor;
         LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
         if(layout != null)
            layout.setBackgroundColor(this.toolbarColor);
      }
      applyThemeColors(contentColor);
   }

   /**
    * The parent class names come from a string-array resource.
    */
   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   /**
    * The reachability check goes through the shared static helper.
    */
   @Override
   protected boolean isParentReachable()
   {
      return themeHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   /**
    * Asks the manager to rebuild the playlist from the resource arrays; the reply is a
    * PLAYLIST_EXPANDED or ERROR broadcast, and the spinner stays up until then.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("com.meldetec.musikinstrumenindia.Audio163915.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio163915_PlaylistManager.class);

      // Set the PlaylistManager's playlist
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      // Same key as the direct build in onCreate.
      builder.key = "Audio163915/playlist_635536_417767_163915";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = loadPlaylistMode();
      builder.repeatMode = loadRepeatMode();
      builder.ownerName = getClass().getName();
      // The template playlist goes to the manager through its static setter before the intent is
      // sent, since the intent carries only resource ids and options.
      Audio163915_PlaylistManager.setCurrentPlaylist(builder.build());

      intent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163915_track_files);
      intent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163915_track_titles);
      intent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163915_track_descriptions);
      intent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163915_track_types);
      intent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILENAME", "Audio163915_playlist.json");
      // Asks the manager to save after expanding; the PLAYLIST_EXPANDED handler does not save on
      // its own.
      intent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      showRefreshProgress();
   }

   /**
    * Asks the manager to load the saved file no older than maxAgeMillis; the reply is
    * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which the receiver answers by expanding.
    */
   private void loadPlaylistWithMaxAge(long maxAgeMillis)
   {
      // Load the playlist
      Intent intent = new Intent("com.meldetec.musikinstrumenindia.Audio163915.PlaylistManager.action.LOAD", null, this, Audio163915_PlaylistManager.class);
      intent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILENAME", "Audio163915_playlist.json");
      intent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /**
    * The SAVE intent carries only the file name; the playlist itself is handed over through
    * setCurrentPlaylist first.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.meldetec.musikinstrumenindia.Audio163915.PlaylistManager.action.SAVE", null, this, Audio163915_PlaylistManager.class);
      intent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILENAME", "Audio163915_playlist.json");
      Audio163915_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Reads the mode from the preferences file that setRepeatMode writes, with OFF as the default;
    * the playlist, the service and OFF are tried in turn only when no mode was read from
    * preferences.
    */
   private Playlist.RepeatMode loadRepeatMode()
   {
      // First check the preferences file
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = getSharedPreferences("com.meldetec.musikinstrumenindia.AudioActivity", MODE_PRIVATE);
      // Enum.valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
      // constant.
      if(prefs != null)
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

      // Check the playlist object
      if(repeatMode == null)
      {
         if(playlist != null)
            repeatMode = playlist.repeatMode;
         else if(audioService != null)
            repeatMode = audioService.getRepeatMode();
         else
            repeatMode = Playlist.RepeatMode.OFF;
      }

      return repeatMode;
   }
   /**
    * Same lookup as loadRepeatMode for the shuffle mode under the PLAYLIST_MODE key, with
    * SEQUENTIAL as the default.
    */
   private Playlist.ShuffleMode loadPlaylistMode()
   {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = getSharedPreferences("com.meldetec.musikinstrumenindia.AudioActivity", MODE_PRIVATE);
      if(prefs != null)
         shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

      // Check the playlist object
      if(shuffleMode == null)
      {
         if(playlist != null)
            shuffleMode = playlist.shuffleMode;
         else if(audioService != null)
            shuffleMode = audioService.getShuffleMode();
         else
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return shuffleMode;
   }

   /**
    * statusText is updated even when the view is missing, so the title survives to the next lookup
    * and into the saved state.
    */
   private void setTrackTitle(String title)
   {
      // Save text
      statusText = title;

      // Reacquire view if needed
      if(trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);

      // Set
      if(trackTitleView != null)
         trackTitleView.setText(title);
   }

   /**
    * The view is looked up only once and then kept.
    */
   private void setCurrentTime(String s)
   {
      // Reacquire view if needed
      if(currentTimeView == null)
         currentTimeView = (TextView)findViewById(R.id.time_current);

      // Set
      if(currentTimeView != null)
         currentTimeView.setText(s);
   }

   private void setTotalTime(String s)
   {
      // Reacquire view if needed
      if(totalTimeView == null)
         totalTimeView = (TextView)findViewById(R.id.time_total);

      // Set
      if(totalTimeView != null)
         totalTimeView.setText(s);
   }

   /**
    * Creates the adapter the first time and otherwise swaps in the current playlist, then restores
    * the saved scroll row and, if requested, resumes playback.
    */
   private void refreshList()
   {
      if(recyclerView != null)
      {
         // Set the adapter
         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if(adapter == null)
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio163915));
         else
         {
            TrackListAdapter trackListAdapter = (TrackListAdapter)recyclerView.getAdapter();
            if(trackListAdapter != null)
               trackListAdapter.setPlaylist(playlist);
         }

         // Restore the saved list position
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         // listIndex is written by savePlaybackState in the same activity-private preferences; 0
         // is used when nothing was saved.
         if(prefs != null)
         {
            int index = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
               layoutManager.scrollToPosition(index);
         }

         if(pendingPlaybackRestore)
         {
            // Automatically resume playback if necessary
            if(playlist != null && audioService != null)
            {
               boolean playlistMatches = playlist.matches(audioService.getPlaylist());

               // && binds tighter than ||, so this reads as stopped, or paused on another
               // playlist; a service paused on this playlist is left paused.
               if(audioService.isStopped() || audioService.isPaused() && !playlistMatches)
                  playTrack(0);

               pendingPlaybackRestore = false;
            }
         }
      }
   }

   /**
    * Checks, in order, mounted external storage, a valid position, a non-live item and, for
    * ringtones, a phone radio, then hands the item, folder and type to SetRingtoneService; each
    * failed check shows its own toast.
    */
   private void setAsMediaSound(int position, int ringtoneType)
   {
      // Check for external storage
      String state = Environment.getExternalStorageState();
      if(Environment.MEDIA_MOUNTED.equals(state))
      {
         if(playlist != null)
         {
            AudioItem item = null;
            if(playlist.isValidIndex(position))
               item = playlist.get(position);
            if(item != null)
            {
               // A live stream cannot be set as a sound, and the toast names the chosen sound
               // type.
               if(item.stream.isLive())
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getMediaTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               }
               else
               {
                  // Call up ringtone service
                  if(hasPhoneRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                  {
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.meldetec.musikinstrumenindia.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("com.meldetec.musikinstrumenindia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.meldetec.musikinstrumenindia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(intent);
                  }
                  else
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
            }
            else
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
         else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
   }

   /**
    * Below API 23 the permission is granted at install, so the check passes without asking.
    */
   private boolean canWriteSettings()
   {
      return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
   }

   /**
    * Stores the pending action before showing the dialog so onActivityResult can resume it; the
    * type parameter carries the playlist position.
    */
   private void requestWriteSettingsPermission(final int requestCode, final int type)
   {
      pendingPermissionRequest = requestCode;
      pendingPermissionPosition = type;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               switch(which)
               {
                  case DialogInterface.BUTTON_POSITIVE:
                     // Opens the write-settings page for this package, and the result returns to
                     // onActivityResult under request code 50.
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:com.meldetec.musikinstrumenindia"));
                     startActivityForResult(intent, 50);
                     break;

                  // Declining, or any other button, clears the pending action.
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     // Reset the pending action
                     pendingPermissionRequest = -1;
                     pendingPermissionPosition = -1;
                     break;
               }
            }
         },
         new DialogInterface.OnCancelListener()
         {
            @Override
            public void onCancel(DialogInterface dialog)
            {
               // Reset the pending action
               pendingPermissionRequest = -1;
               pendingPermissionPosition = -1;
            }
         });
   }

   /**
    * A null TelephonyManager is treated as having a phone radio; only PHONE_TYPE_NONE blocks
    * ringtones.
    */
   private boolean hasPhoneRadio()
   {
      // Only allow setting the ringtone on devices with phone capability
      TelephonyManager service = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      return service == null || service.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Maps the three RingtoneManager sound types to their display names for toasts.
    */
   private String getMediaTypeName(int type)
   {
      String mediaTypeName;
      switch(type)
      {
         case RingtoneManager.TYPE_RINGTONE:
            mediaTypeName = getString(R.string.ringtone);
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            mediaTypeName = getString(R.string.notification_sound);
            break;

         case RingtoneManager.TYPE_ALARM:
            mediaTypeName = getString(R.string.alarm_sound);
            break;

         default:
            // Any other type throws; setAsMediaSound only receives the three constants.
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return mediaTypeName;
   }

   /**
    * Records the pending action, then either shows a rationale dialog, asks for the storage
    * permission, or sets the sound right away when it is already granted; only that last branch
    * clears the pending action, because the others finish in onRequestPermissionsResult.
    */
   private void handleStoragePermission(final int requestCode, final int type)
   {
      // Set the pending action
      pendingPermissionRequest = requestCode;
      pendingPermissionPosition = type;
      // Check if the write permission has been granted
      if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
         != PackageManager.PERMISSION_GRANTED)
      {
         // Show an explanation before requesting the permission if needed
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            // A rationale dialog is shown first; OK requests the permission with
            // pendingPermissionRequest as the request code.
            showConfirmDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                     switch(which)
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                           ActivityCompat.requestPermissions(Audio163915.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                           break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                           // Reset the pending action
                           pendingPermissionRequest = -1;
                           pendingPermissionPosition = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     // Reset the pending action
                     pendingPermissionRequest = -1;
                     pendingPermissionPosition = -1;
                  }
               });
         }
         else
         {
            // No explanation needed, request the permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         }
      }
      else
      {
         // Permission has already been granted
         switch(requestCode)
         {
            // Request codes 1, 2 and 3 map to ringtone, notification and alarm; type here is the
            // playlist position.
            case 1:
               setAsMediaSound(type, RingtoneManager.TYPE_RINGTONE);
               break;

            case 2:
               setAsMediaSound(type, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case 3:
               setAsMediaSound(type, RingtoneManager.TYPE_ALARM);
               break;
         }

         // Reset the pending action
         pendingPermissionRequest = -1;
         pendingPermissionPosition = -1;
      }
   }

   /**
    * The same listener serves OK and Cancel, so callers switch on the button value; a back press
    * goes to the cancel listener instead.
    */
   private void showConfirmDialog(final String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelListener)
   {
      new android.support.v7.app.AlertDialog.Builder(this).
         setMessage(message).
         setPositiveButton(android.R.string.ok, callback).
         setNegativeButton(android.R.string.cancel, callback).
         setOnCancelListener(cancelListener).
         create().show();
   }

   /**
    * True only when the service exists and its playlist matches this activity's playlist, so
    * controls do not act on another screen's playback.
    */
   private boolean isPlaybackActive()
   {
      return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
   }

   /**
    * Puts a spinner in the refresh item; if the item does not exist yet, progressActive records
    * the request for onCreateOptionsMenu.
    */
   private void showRefreshProgress()
   {
      if(refreshMenuItem != null)
      {
         // Make the MenuItem a spinner
         MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
         progressActive = false;  // We're done
      }
      else
         progressActive = true;  // Need to redo when action is ready
   }

   /**
    * Clears the spinner when an item exists and drops any recorded request.
    */
   private void hideRefreshProgress()
   {
      if(refreshMenuItem != null)
         MenuItemCompat.setActionView(refreshMenuItem, null);
      progressActive = false;
   }

   /**
    * Picks the main control color and a dimmer color for inactive indicators, then tints the
    * buttons, shuffle and repeat icons and time texts.
    */
   private void applyThemeColors(int color)
   {
      // Use the toolbar theme's color if no color is given
      if(color == -1)
      {
         // A theme attribute of 0 means none is set, which keeps the previous primaryColor.
         int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
         if(theme != 0)
            primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, theme));
      }
      else
         primaryColor = color;
      // secondaryColor equals primaryColor unless a toolbar theme supplies an inactive variant.
      secondaryColor = primaryColor;
      int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if(theme != 0)
         secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), primaryColor);

      // Color the play/pause buttons
      ImageView view = (ImageView)findViewById(R.id.play);
      if(view != null)
         view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      view = (ImageView)findViewById(R.id.pause);
      if(view != null)
         view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

      // Color the track title and current time
      TextView textView = (TextView)findViewById(R.id.track_title);
      if(textView != null)
         textView.setTextColor(primaryColor);
      textView = (TextView)findViewById(R.id.time_current);
      if(textView != null)
         textView.setTextColor(primaryColor);

      // Color the previous/next buttons
      ImageView iv = (ImageView)findViewById(R.id.prev);
      if(iv != null)
         iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      iv = (ImageView)findViewById(R.id.next);
      if(iv != null)
         iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

      // Color shuffle and repeat drawables
      iv = (ImageView)findViewById(R.id.indicator_shuffle);
      if(iv != null)
         iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      iv = (ImageView)findViewById(R.id.indicator_repeat);
      if(iv != null)
         iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      textView = (TextView)findViewById(R.id.time_total);
      if(textView != null)
         textView.setTextColor(primaryColor);
   }

   /**
    * Saves the scroll row together with the playback state and current track to activity-private
    * preferences.
    */
   private void savePlaybackState()
   {
      // Save the scroll position and the playback state
      if(layoutManager != null)
      {
         // When no row is fully visible, NO_POSITION (-1) is stored as 0 so refreshList scrolls to
         // the top.
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if(index == RecyclerView.NO_POSITION)
            index = 0;

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if(prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
               editor.putInt("listIndex", index);

               // Save playback state
               if(playlist != null)
               {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Sets the shuffle mode on the local playlist, on the service's playlist, on the indicator and
    * in preferences; modeToast behaves as in setRepeatMode.
    */
   private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String modeToast)
   {
      // First update the Playlist
      if(playlist != null)
      {
         // Switching to SHUFFLE reshuffles the local list each time.
         playlist.shuffleMode = shuffleMode;
         // Reshuffle if necessary
         if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }

      // Get the playlist in the audio service
      Playlist svcPlaylist = null;
      if(audioService != null)
         svcPlaylist = audioService.getPlaylist();

      // Update the playlist in the service
      if(svcPlaylist != null)
      {
         svcPlaylist.shuffleMode = shuffleMode;
         // The service's list is reshuffled only when there is no local playlist or isSameList
         // does not report it as the local one, which was just shuffled.
         if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !svcPlaylist.isSameList(playlist)))
            svcPlaylist.shuffle();
      }

      // Update the shuffle indicator
      updateShuffleIndicator(shuffleMode);

      // Save to shared preferences
      SharedPreferences prefs = getSharedPreferences("com.meldetec.musikinstrumenindia.AudioActivity", MODE_PRIVATE);
      if(prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null)
         {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      // Show toast
      if(modeToast != null && modeToast.length() > 0)
         showToast(modeToast);
   }

   /**
    * SHUFFLE tints the current icon with the main color; SEQUENTIAL, and any other mode, reset the
    * icon and use the inactive color.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
   {
      ImageButton iv = (ImageButton)findViewById(R.id.indicator_shuffle);
      if(iv != null)
      {
         switch(shuffleMode)
         {
            case SHUFFLE:
               iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
            case SEQUENTIAL:
               iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Empty or null text shows nothing; otherwise the shared toast's text is replaced and shown.
    */
   private void showToast(String s)
   {
      if(s != null && s.length() > 0)
      {
         if(toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if(toast != null)
         {
            toast.setText(s);
            toast.show();
         }
      }
   }

   /**
    * Called by the info task callbacks; clears the pending request, then posts to the handler to
    * remove the progress dialog, fill the info fields and show dialog 2.
    */
   void showTrackInfo(final AudioItem item, final AudioInfoResult shoutcastInfo)
   {
      // Clear the pending request
      resetTrackInfo();

      // handler was created on the thread that built the activity, so the posted runnable runs
      // there and may touch views and dialogs.
      if(handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               // Remove progress dialog
               removeDialog(3);

               // Show track info
               if(shoutcastInfo != null && shoutcastInfo != AudioInfoResult.empty())
               {
                  // Example: title "Song" with stream description "Live" gives "Song", two line
                  // separators, then "Live"; with an empty description the title is used alone.
                  String lineEnd = System.getProperty("line.separator");

                  // Populate dialog fields using the information from the stream
                  if(shoutcastInfo.getDescription().length() > 0)
                     trackInfoTitle = item.title + lineEnd + lineEnd + shoutcastInfo.getDescription();
                  else
                     trackInfoTitle = item.title;

                  // Any nonzero online value counts as online; each statistic goes on its own
                  // line.
                  String stat = shoutcastInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                  stat += lineEnd;
                  stat += getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.totalListeners);
                  stat += lineEnd;
                  stat += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
                  stat += lineEnd;
                  stat += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
                  stat += lineEnd;
                  stat += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                  trackInfoShoutcast = stat;
               }
               else
               {
                  // Show as much information as is available
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               // Artist, album and year are cleared, so those sections are hidden for stream and
               // fallback info.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               refreshTrackInfoViews();
               // The flag is set before showDialog so onPrepareDialog fills the dialog.
               showingTrackInfo = true;
               showDialog(2);
            }
         });
      }
   }

   /**
    * Clears the task and item so the progress dialog's cancel listener no longer finds a task.
    */
   void resetTrackInfo()
   {
      pendingTask = null;
      pendingTrackItem = null;
   }

   /**
    * A new track's info opens scrolled to the top.
    */
   void refreshTrackInfoViews()
   {
      trackInfoScrollY = 0;
   }

   void updateTrackInfoDialog()
   {
      // Nothing to add: showDialog(2) runs onPrepareDialog, which fills the dialog from the fields.
   }

   /**
    * Selects the row locally, then, when the adapter has an item there and a service is known,
    * hands the service this playlist and sends a play intent for the index.
    */
   private void playTrack(int index)
   {
      if(playlist != null)
         playlist.setCurrentIndex(index);

      AudioItem playlistItem = null;
      // The item comes from the adapter, so an index past the adapter's range yields no item and
      // nothing plays.
      TrackListAdapter trackListAdapter = (TrackListAdapter)recyclerView.getAdapter();
      if(trackListAdapter != null)
         playlistItem = (AudioItem)trackListAdapter.getItem(index);
      if(playlistItem != null)
      {
         // Call up audio service
         if(audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.meldetec.musikinstrumenindia.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the view reference makes the next updateSeekBar reload the title from the
            // service.
            trackTitleView = null;
            // When not bound, the play intent also serves as the bind intent and the seek bar
            // waits for the connection; otherwise it is refreshed now.
            if(!serviceBound)
            {
               serviceBinding = true;
               bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
               updateSeekBar();
         }
      }
   }

   /**
    * On connect, the service's playlist replaces the local one when they match, so both work on
    * one object; otherwise the local playlist is handed to the service, and the indicators are
    * refreshed from the stored modes.
    */
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         // The binder exposes the service object through its service field.
         audioService = (AudioService)((ServiceBinder)service).service.get();
         serviceBound = true;
         updateSeekBar();

         // Update the blinking time display if playback is paused
         if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
         {
            if(blinkTask != null)
               blinkTask.startBlinking();
         }

         // Synchronize with the current playlist
         if(playlist != null && audioService != null)
         {
            // An empty or missing service playlist is replaced with the local one.
            Playlist svcPlaylist = audioService.getPlaylist();
            if(svcPlaylist != null && svcPlaylist.size() != 0)
            {
               // Use the service's playlist if it's the same one
               if(playlist.matches(svcPlaylist))
               {
                  // Adopting the service's instance lets the current index and playback state
                  // follow the service.
                  playlist = svcPlaylist;
                  audioService.startIndex = 0;
                  audioService.setPlayOnLoad(false);
                  TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                  if(adapter != null)
                     adapter.setPlaylist(svcPlaylist);
               }
            }
            else
            {
               // Load the playlist into the service
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setPlayOnLoad(false);
            }

            // A pending restore starts track 0 once the service is ready and then clears itself.
            if(pendingPlaybackRestore)
            {
               playTrack(0);
               pendingPlaybackRestore = false;
            }
         }

         // Set the correct shuffle and repeat icons
         updateShuffleIndicator(loadPlaylistMode());
         // Icons are set after the sync because the modes may come from the adopted playlist.
         updateRepeatIndicator(loadRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         serviceBound = false;
      }
   };

   /**
    * On connect the cache service is switched to this activity's cache file; a disconnect clears
    * the bound flag and the pending connection.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         audioCacheService = (AudioCacheService)((ServiceBinder)service).service.get();
         cacheServiceBound = true;
         audioCacheService.switchCacheFile("Audio163915_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         cacheServiceBound = false;
         pendingCacheConnection = null;
      }
   };

   /**
    * Finds the seek bar again on every call, fills range, position, times and title from the
    * service while this playlist is active, and disables the bar otherwise.
    */
   private void updateSeekBar()
   {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if(seekBar != null)
      {
         if(audioService != null && isPlaybackActive())
         {
            // Enable seekbar to scrub through playing audio
            seekBar.setEnabled(true);
            if(audioService.hasTrack())
            {
               seekBar.setMax(audioService.getDuration());
               if(trackTitleView == null)
                  setTrackTitle(audioService.getTrackTitle());

               // getPosition returns -1 when unknown; the bar and time then show 0 and "0:00".
               int buffered = audioService.getPosition();
               if(buffered != -1)
               {
                  seekBar.setProgress(buffered);
                  setCurrentTime(TimeFormatter.format(buffered));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }

               buffered = audioService.getDuration();
               if(buffered != -1)
                  setTotalTime(TimeFormatter.format(buffered));
               else
                  setTotalTime("0:00");

               // While playing, progressUpdater is scheduled one second later and reschedules
               // itself.
               if(audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000L);
            }
            else
               seekBar.setProgress(0);

            // Handle seekbar drags
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public void onStartTrackingTouch(SeekBar seekBar)
               {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar)
               {
               }

               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  // Only user drags seek, and only while this playlist is active; the current time
                  // follows the thumb either way.
                  if(fromUser && audioService != null)
                  {
                     if(isPlaybackActive())
                        audioService.seekTo(progress);
                     setCurrentTime(TimeFormatter.format(progress));
                  }
               }
            });

            // Pause shows only when the service is playing and this playlist is active.
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
         {
            // Disable seekbar since there aren't any tracks playing
            seekBar.setEnabled(false);
         }
      }
   }

   /**
    * Created on the activity's construction thread and used to post dialog and track-info work
    * back to it.
    */
   private final Handler handler = new Handler();
   /**
    * Each run of the runnable flips the current-time view between visible and invisible;
    * startBlinking and stopBlinking are called on pause and on resume or stop.
    */
   private BlinkController blinkTask = new BlinkController(
      new Runnable()
      {
         @Override
         public void run()
         {
            if(currentTimeView != null)
            {
               // Blink current time field
               if(titleBlinkVisible)
                  currentTimeView.setVisibility(View.VISIBLE);
               else
                  currentTimeView.setVisibility(View.INVISIBLE);
               titleBlinkVisible = !titleBlinkVisible;
            }
         }
      });

   /**
    * Updates the seek bar and time once and reschedules itself a second later while the service is
    * playing; the chain ends once playback stops, or once onStop has cleared seekBar.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if(audioService != null)
         {
            if(seekBar != null)
            {
               int buffered = audioService.getPosition();
               if(buffered != -1)
               {
                  seekBar.setProgress(buffered);
                  setCurrentTime(TimeFormatter.format(buffered));
               }
               else
               {
                  seekBar.setProgress(buffered);
                  setCurrentTime("0:00");
               }
               if(audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000L);
            }
         }
      }
   };

   // Whether the cached file for the given source exists on disk
   private boolean isCachedFilePresent(String source)
   {
      return audioCacheService != null && source != null && source.length() > 0 && new File(audioCacheService.getItemPath(source)).exists();
   }

   /**
    * Ignores every service broadcast unless the service is playing this activity's playlist, then
    * updates the title, seek bar, buttons and blinking to match.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, final Intent intent)
      {
         String action = intent.getAction();

         // Only react when this activity's playlist is the one being played
         if(isPlaybackActive())
         {
            if("com.meldetec.musikinstrumenindia.broadcast.STATE_CHANGED".equals(action))
            {
               String stateName = intent.getStringExtra("com.meldetec.musikinstrumenindia.extra.STATE");
               // valueOf throws for a state name that is not a PlaybackState constant.
               AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
               switch(state)
               {
                  case Stopped:
                     if(seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                     if(seekBar != null)
                        seekBar.setProgress(0);
                     setCurrentTime("0:00");
                     updatePlayPauseButtons(false);
                     if(blinkTask != null && currentTimeView != null)
                     {
                        blinkTask.stopBlinking();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                     // On stop the title is cleared, except when it is null or already shows
                     // no_track.
                     if(statusText == null || statusText.equals(getString(R.string.no_track)))
                        break;
                     setTrackTitle("");
                     break;

                  // Preparing shows the new title, the pause button and a reset time, and stops
                  // any blinking.
                  case Preparing:
                     // Update the title
                     if(audioService != null)
                        setTrackTitle(audioService.getTrackTitle());
                     updatePlayPauseButtons(true);
                     if(blinkTask != null && currentTimeView != null)
                     {
                        blinkTask.stopBlinking();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                     if(seekBar != null)
                        seekBar.setProgress(0);
                     setCurrentTime("0:00");
                     break;

                  case Paused:
                     // Restore the play icon
                     updatePlayPauseButtons(false);

                     if(blinkTask != null)
                        blinkTask.startBlinking();
                     break;

                  case Playing:
                     updateSeekBar();
                     updatePlayPauseButtons(true);
                     if(blinkTask != null && currentTimeView != null)
                     {
                        blinkTask.stopBlinking();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                     break;
               }

               // Refresh the track list to update row highlighting
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               // Rows are redrawn after each state change so the highlight matches the new state.
               if(adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else if("com.meldetec.musikinstrumenindia.broadcast.POSITION_CHANGED".equals(action))
            {
               if(seekBar != null)
               {
                  int position = intent.getIntExtra("com.meldetec.musikinstrumenindia.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
            }
            else if("com.meldetec.musikinstrumenindia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
               String s = intent.getStringExtra("com.meldetec.musikinstrumenindia.extra.NOW_PLAYING_TEXT");
               // Empty text shows no_track; while stopped, any other text replaces a
               // non-placeholder title with an empty string.
               if(s == null || s.length() == 0)
                  s = getString(R.string.no_track);
               else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
               {
                  if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                     s = "";
               }
               setTrackTitle(s);
            }
            else if("com.meldetec.musikinstrumenindia.broadcast.TRACK_CHANGED".equals(action))
            {
               // Nothing to do
            }
            else if("com.meldetec.musikinstrumenindia.broadcast.ERROR".equals(action))
            {
               String message = intent.getStringExtra("com.meldetec.musikinstrumenindia.extra.ERROR_MESSAGE");
               if(message != null)
                  setTrackTitle(message);
            }
         }
      }
   }

   /**
    * The body is empty.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, final Intent intent)
      {
      }
   }

   /**
    * Applies the manager's results: a loaded or expanded playlist replaces the local one and is
    * synced with the service, a missing file triggers an expansion, and an expansion error hides
    * the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, final Intent intent)
      {
         final String action = intent.getAction();
         // syncService is computed before the playlist is replaced, because it checks the service
         // against the old list.
         if("com.meldetec.musikinstrumenindia.Audio163915.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Synchronize with the audio service if this playlist is the one being serviced
            boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

            // Load the new playlist into the service
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            Playlist.ShuffleMode playlistMode = loadPlaylistMode();
            // The manager hands the playlist over through its static getter; the broadcast carries
            // no playlist.
            Playlist newPlaylist = Audio163915_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null)
            {
               // The loaded list takes the stored modes, so what was saved in the file does not
               // override the user's current choice.
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = playlistMode;

               // Sync the playback state and track with the service
               syncWithService(playlist);

               // Make the playlist reflect the last played position
               refreshList();

               // Update indicators
               updateShuffleIndicator(loadPlaylistMode());
               updateRepeatIndicator(loadRepeatMode());

               // A loaded list is saved back at once; the expanded branch below relies on
               // SAVE_AFTER_EXPANDING instead.
               savePlaylist();

               if(syncService)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               updateSeekBar();

               // Update the blinking time display if playback is paused
               if(audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
               {
                  if(blinkTask != null)
                     blinkTask.startBlinking();
               }
            }
         }
         else if("com.meldetec.musikinstrumenindia.Audio163915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // A missing or stale saved file leads to a full expansion.
            expandPlaylist();
         }
         else if("com.meldetec.musikinstrumenindia.Audio163915.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Synchronize with the audio service if this playlist is the one being serviced
            boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

            // Load the new playlist into the service
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
            Playlist newPlaylist = Audio163915_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null)
            {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Sync the playback state and track with the service
               syncWithService(playlist);

               // Make the playlist reflect the last played position
               refreshList();

               // Update indicators
               updateShuffleIndicator(loadPlaylistMode());
               updateRepeatIndicator(loadRepeatMode());

               if(syncService)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            // The spinner is hidden even when no playlist came back.
            hideRefreshProgress();
         }
         else if("com.meldetec.musikinstrumenindia.Audio163915.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
            // Nothing to do
         }
         else if("com.meldetec.musikinstrumenindia.Audio163915.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String ps = intent.getStringExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.STATUS");
            if(ps != null)
            {
               // Only ERROR_EXPANDING hides the spinner; other statuses are ignored.
               PlaylistStatus status = PlaylistStatus.valueOf(ps);
               switch(status)
               {
                  case ERROR_EXPANDING:
                     hideRefreshProgress();
                     break;
               }
            }
         }
      }
   }

   /**
    * Copies the service's current index and playback state into the new playlist, then hands it to
    * the service; a service playing another playlist is left untouched.
    */
   private void syncWithService(Playlist newPlaylist)
   {
      if(audioService != null)
      {
         if(newPlaylist != null)
         {
            Playlist svcPlaylist = audioService.getPlaylist();
            if(svcPlaylist != null)
            {
               // The audio service is running so sync against it
               Playlist.ensureLoaded();
               // The comparison uses the playlist field, which callers have already set to
               // newPlaylist.
               if(!svcPlaylist.isEqualTo(playlist))
               {
                  // Leave the service alone if it is playing another playlist
                  if(!svcPlaylist.matches(newPlaylist))
                     return;

                  // Make sure elements match before syncing
                  int svcIndex = svcPlaylist.getCurrentIndex();
                  // When the service's index is missing or points at another item, the index is
                  // found again from the service's current item, first by item, then by URI.
                  if(svcIndex == -1 || !AudioItem.isSameItem(svcPlaylist.get(svcIndex), audioService.getCurrentItem()))
                  {
                     // Try to get the index from the audio service
                     AudioItem item = audioService.getCurrentItem();
                     if(item != null)
                     {
                        // Example: an item found only by URI at row 4 gives 4; not found at all
                        // gives -1, which fails the check below and leaves the current index
                        // unchanged.
                        int index = newPlaylist.indexOf(item);
                        if(index == -1)
                           index = newPlaylist.indexOfUri(item.uri);
                        svcIndex = index;
                     }
                     else
                        svcIndex = -1;
                  }
                  // Don't use the current index if there isn't one loaded
                  if(newPlaylist.isValidIndex(svcIndex))
                     newPlaylist.setCurrentIndex(svcIndex);
               }
               newPlaylist.playbackState = audioService.getPlaybackState();
            } // Service has playlist
            // Reached both when the service had no playlist and after syncing, so the service
            // always ends up on newPlaylist unless the early return ran.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
         } // New playlist wasn't null
      } // Service wasn't null
   }

   /**
    * Both actions are matched with empty bodies.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, final Intent intent)
      {
         String action = intent.getAction();
         if("com.meldetec.musikinstrumenindia.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if("com.meldetec.musikinstrumenindia.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   /**
    * Walks the playlist off the main thread, bringing each cache entry's pinned flag and state in
    * line with network status and the service's current item; it returns whether anything changed,
    * and onPostExecute then redraws the rows.
    */
   final class CacheSyncTask extends AsyncTask
   {
      Audio163915 activity;

      @Override
      protected void onCancelled()
      {
      }

      @Override
      protected Object doInBackground(Object[] ignored)
      {
         boolean changed;
         // Without a playlist or a cache service the walk is skipped and nothing changes.
         if(activity.playlist != null && activity.audioCacheService != null)
         {
            boolean onWifi = NetworkStatus.isWifi();
            boolean downloadAllowed = NetworkStatus.isDownloadAllowed();
            if(activity.audioService != null)  // There is an active playlist in the service
            {
               // When the service is on another playlist an empty item is used, so no row counts
               // as current.
               boolean playlistIsCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
               AudioItem currentItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

               int itemCount = activity.playlist.size();
               changed = false;
               // isCancelled is checked before each item so a cancel from onStop ends the walk
               // early.
               for(int i = 0; i < itemCount && !isCancelled(); i++)
               {
                  AudioItem item = activity.playlist.get(i);
                  if(item != null)
                  {
                     String source = item.uri;
                     boolean isCurrentItem = item.isSameAs(currentItem);

                     // Make sure the state is accurate for this item
                     if(activity.audioCacheService.containsItem(source))
                     {
                        // The pinned flag survives only when on Wi-Fi and the cached file exists
                        // on disk.
                        CacheItem cacheItem = activity.audioCacheService.getItem(source);

                        // Clear the flag unless the cached file is present
                        if(cacheItem.pinned && !(onWifi && activity.isCachedFilePresent(source)))
                        {
                           activity.audioCacheService.setItemFlag(source, false);
                           changed = true;
                        }

                        // Queued items are downloaded, and a playing or streaming entry that is
                        // not the service's current track is set to STOPPED.
                        CacheItem.CacheState itemState = cacheItem.state;
                        // Queued items are downloaded only when NetworkStatus.isDownloadAllowed() is
                        // true. Cacheable, non-live items only.
                        if(downloadAllowed && itemState == CacheItem.CacheState.QUEUED)
                        {
                           // Download queued items
                           if(item.isCacheable() && !item.stream.isLive())
                              activity.audioCacheService.downloadAudio(item.uri, false, false);
                        }
                        else if((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!playlistIsCurrent || !isCurrentItem))
                        {
                           // Stop the file if it isn't current
                           activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // Set the status of the current item
                     if(playlistIsCurrent && isCurrentItem)
                     {
                        // The current item's state follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused, unchanged when stopped.
                        if(activity.audioService.isPlaying())
                        {
                           if(activity.audioService.isStreaming())
                           {
                              activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.STREAMING);
                              changed = true;
                           }
                           else
                           {
                              activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.PLAYING);
                              changed = true;
                           }
                        }
                        else if(activity.audioService.isPaused())
                        {
                           activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else // No audio service
            {
               // With no service only pinned flags are checked.
               int itemCount = activity.playlist.size();
               changed = false;
               for(int i = 0; i < itemCount && !isCancelled(); i++)
               {
                  AudioItem item = activity.playlist.get(i);
                  if(item != null)
                  {
                     String source = item.uri;

                     // Clear the flag unless the cached file is present
                     if(activity.audioCacheService.containsItem(source) && activity.audioCacheService.getItem(source).pinned && !(onWifi && activity.isCachedFilePresent(source)))
                     {
                        activity.audioCacheService.setItemFlag(source, false);
                        changed = true;
                     }
                  }
               }
            }
         }
         else // Playlist or cache service is null
         {
            changed = false;
         }
         return changed;
      }

      /**
       * A callback passed the result of doInBackground()
       *
       * @param result The return value of doInBackground()
       */
      @Override
      protected void onPostExecute(final Object result)
      {
         // Rows are redrawn only for a result that changed something and a task that was not
         // cancelled.
         Boolean changed = (Boolean)result;
         if(!isCancelled() && changed && activity.recyclerView != null)
         {
            // Refresh the track list to update row highlighting
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if(adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * ONE_TRACK and ALL_TRACKS use the main color with their own icons; OFF, and any other mode,
    * use the plain repeat icon in the inactive color.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
   {
      ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
      if(iv != null)
      {
         switch(repeatMode)
         {
            case ONE_TRACK:
               iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;

            case ALL_TRACKS:
               iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               iv.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
               iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
            case OFF:
               iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Shows exactly one of play and pause: pause when playing and this playlist is active, play
    * otherwise.
    */
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      boolean playing = false;
      if(isPlaying && isPlaybackActive())
         playing = true;

      if(playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if(playButton != null)
      {
         if(playing)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }

      if(pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if(pauseButton != null)
      {
         if(playing)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * Builds the share text: the title with any artist, album and year in parentheses, then a
    * shareable URI, all wrapped in listening_to. Example: title "Song", artist "A", album "B"
    * gives "Song (A, B)".
    */
   private String buildNowPlayingText(AudioItem item)
   {
      String title = "";
      if(item != null)
      {
         String s = item.title;
         if(s != null && s.length() > 0)
         {
            title = s;

            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            // A part counts as present only when it is non-null and non-empty.
            boolean haveArtist = (artist != null && artist.length() > 0);
            boolean haveAlbum = (album != null && album.length() > 0);
            boolean haveYear = (year != null && year.length() > 0);

            if(haveArtist || haveAlbum || haveYear)
            {
               title += " (";
               // Add available metadata
               if(haveArtist)
               {
                  title += artist;
                  if(haveAlbum)
                     title += ", " + album;
                  if(haveYear)
                     title += ", " + year;
               }
               else if(haveAlbum)
               {
                  title += album;
                  if(haveYear)
                     title += ", " + year;
               }
               else if(haveYear)
                  title += year;

               title += ")";
            }

            // The URI is added only when the item allows it, after a separating space.
            if(item.hasShareableUrl())
            {
               if(title.length() > 0)
                  title += " ";
               title += item.uri;
            }
         }
         else
         {
            // A track without a title is described by its URI, if it has one.
            String url = item.uri;
            if(url != null && url.length() > 0)
               title = item.uri;
         }
      }

      // Create the message
      title = getString(R.string.listening_to, title);
      return title;
   }

   /**
    * A null URL counts as bad, so it is never fetched; any other URL is fetched unless it equals
    * lastBadStreamUrl.
    */
   private boolean isNotLastBadStream(final String url)
   {
      return url != null && !url.equals(lastBadStreamUrl);
   }
}
