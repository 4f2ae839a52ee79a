/*
 * Shows a list of audio tracks above a player bar and drives playback through a bound playback
 * service. A playlist-manager service loads, expands and saves the list in the background and
 * answers with broadcasts. onCreate picks where the playlist comes from, onStart binds the
 * playback service and registers the broadcast receivers, and onStop saves, unbinds and
 * unregisters them again, so most screen updates arrive through those receivers and the service
 * connection callbacks. The activity's playlist field and the service's playlist are kept aligned
 * by matching the two and handing the activity's list over, and most controls act on playback only
 * while the service holds a matching list. Shuffle and repeat modes persist in shared preferences
 * and are read again whenever a list is built or a menu is shown, while a per-track context menu
 * opens a track-info dialog, shares a text line, runs cache actions, or sets a track as a system
 * sound after the needed permission steps.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * List of music tracks with playlist support and track info dialogs.
 */

public class Audio163913 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.OnTrackClickListener,
        TrackListAdapter.OnTrackContextMenuListener {

    /**
     * PLAYLIST_ID names the cache file given to the cache service, so the connection callback
     * switches it to "Audio163913_cache.dat". PLAYLIST_NAME with ".json" appended is the file name
     * that every load, expand and save intent sends to the playlist manager.
     */
    private static final String PLAYLIST_ID = "Audio163913";
    private static final String PLAYLIST_NAME = "Audio163913_playlist";
    /**
     * Shared-preferences file that holds the shuffle and repeat modes as enum names. The list
     * scroll position and the playback state go to the activity's own getPreferences file instead,
     * through saveListState.
     */
    private static final String PREFS_NAME = "com.meldetec.musikinstrumenindia.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys in the activity's getPreferences file, all written by saveListState. LIST_INDEX_KEY is
     * read back by refreshPlaylistView to restore the scroll position.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Ids for the managed dialogs of showDialog, onCreateDialog and onPrepareDialog. Showing the
     * progress dialog is what starts a track-info lookup in onPrepareDialog, and showTrackInfo
     * later swaps it for the info dialog.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;
    /**
     * Values 1 to 3 serve both as the runtime-permission request codes and as pendingRequestType,
     * and onRequestPermissionsResult maps them back to a sound type. Value 50 is the
     * startActivityForResult code for the system write-settings screen.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    private static final int REQUEST_SET_WRITE_PERMISSION = 50;
    /**
     * Context-menu group ids. Each menu item's id carries the track index, so
     * onContextItemSelected switches on the group and reads the index from the item id.
     * onCreateTrackContextMenu adds groups 6, 1, 2, 3 and 4.
     */
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;
    private static final int GROUP_SHARE_SONG = 4;
    private static final int GROUP_SHOW_TRACK_INFO = 6;
    private static final int GROUP_PLAY_STREAM = 11;
    private static final int GROUP_PIN_STREAM = 12;
    private static final int GROUP_STOP_DOWNLOAD = 13;
    private static final int GROUP_PLAY_TRACK = 14;
    private static final int GROUP_RESUME_TRACK = 15;
    private static final int GROUP_PAUSE_TRACK = 16;
    private static final int GROUP_STOP_TRACK = 17;
    private static final int GROUP_REWIND_TRACK = 18;
    private static final int GROUP_UNPIN_DOWNLOAD = 19;
    /**
     * 86400000 ms is one day (24 × 60 × 60 × 1000). It is sent to the manager as the maximum
     * playlist age, and onCreate sends 0 instead while track info was showing or being fetched.
     */
    private static final long MAX_PLAYLIST_AGE_MILLIS = 86400000L;
    private static boolean sEnabled = true;
    /**
     * Static, so every instance shares one checker, which isParentReachable consults.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    /**
     * -1 means the theme has not been looked up yet; onCreate fills it once, and the share
     * fallback text uses it to get the theme name.
     */
    int themeId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True from the moment showTrackInfo shows the info dialog until its OK button or a cancel
     * clears it; it is saved and restored so the dialog comes back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. The context-menu action sets it before the progress dialog
     * is shown, and onPrepareDialog reads it to pick the lookup.
     */
    AudioItem trackInfoItem;
    /**
     * Lookup currently running, kept so that cancelling the progress dialog or onDestroy can stop
     * it.
     */
    TrackLoadTask trackInfoTask;
    /**
     * Texts that onPrepareDialog copies into the info dialog. An empty or null text hides that
     * section, and all of them are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Saved vertical scroll offset of the description; onPrepareDialog posts a scroll to it, and
     * refreshTrackInfoViews sets it back to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * Live-stream uri whose info lookup is skipped in onPrepareDialog. It is declared volatile, so
     * a write made on any thread is seen by the UI-thread read in isNotLastBadStream.
     */
    volatile String lastBadStreamUrl;
    /**
     * Sound request waiting on a permission step, and the track it targets; -1 means none. They
     * carry the request across the rationale dialog, the settings screen and the permission
     * callback, and every outcome resets them to -1.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Playlist the list shows and the controls act on. Manager broadcasts replace it, and
     * onServiceConnected can swap in the service's own instance when the two match.
     */
    private Playlist playlist;
    /**
     * True when the track list must be expanded by the manager. It decides whether the refresh
     * action exists, whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both the playlist and the service are ready; onCreate
     * sets it to false.
     */
    private boolean pendingSync;
    private boolean retainedInstance;
    /**
     * Player-bar views, looked up lazily and cached. onStop drops trackTitleView and seekBar, and
     * playTrackAt drops trackTitleView so the next updateSeekBar writes the new title.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle; it is saved and restored so the title survives recreation.
     */
    private String statusText;
    private SeekBar seekBar;
    /**
     * Refresh menu item, or null while the menu is not built or the refresh action was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the progress indicator was asked for before the refresh item existed;
     * onCreateOptionsMenu shows the indicator then.
     */
    private boolean showProgress;
    /**
     * Whether the options menu keeps the refresh action; it follows playlistExpandable when the
     * list is loaded through the manager.
     */
    private boolean refreshActionPending;
    private int controlsBackgroundColor;
    /**
     * Tints for the player controls and the shuffle/repeat indicators; applyToolbarColors replaces
     * both from the theme or the toolbar swatch.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * Service state. serviceStarting stays true from the bind request until onStop, which stops
     * onStart from binding twice before the connection callback runs.
     */
    private boolean cacheServiceBound;
    private boolean serviceStarting = false;
    private boolean serviceBound = false;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Switches for the context-menu entries and the share toolbar action; the matching handlers
     * check them again.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Content view of the info dialog, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Visibility the blink tick applies next; the tick flips it after each run.
     */
    private boolean blinkVisible = false;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity, which is the main thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Receivers are created and registered in onStart only while null, and onStop unregisters them
     * and sets them back to null.
     */
    private CacheConnection cacheLoader;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Connection for the playback service; onStart or playTrackAt binds it and onStop unbinds it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // Reads the service object from the binder's holder, so later calls go straight to the
            // service instance.
            audioService = (AudioService) ((ServiceBinder) service).service.get();

            serviceBound = true;

            // Update track info; activity may have started after music started playing
            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                // A service that is already paused makes the time text blink.
                if (blinkController != null) blinkController.startBlinking();
            }

            // Align the service playlist with the activity playlist
            if (playlist != null && audioService != null) {

                // Three cases. If the service has no list or an empty one, it gets the activity's
                // list. If its list matches the activity's, the activity and the adapter adopt the
                // service's instance so both sides share one object. Otherwise the service keeps
                // its own list.
                Playlist backupPlaylist = audioService.getPlaylist();

                // Copy the active playlist into the service
                if (backupPlaylist == null || backupPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // The hand-over uses start index 0 with play-on-load off, the same pair set in
                    // playTrackAt and the pause and stop menu actions.
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                } else if (playlist.matches(backupPlaylist)) {
                    playlist = backupPlaylist;
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);

                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(backupPlaylist);
                    }
                }


                // Sync before an autostart
                if (pendingSync) {
                    // Runs once: the flag is cleared right after the first track is started.
                    playTrackAt(0);
                    pendingSync = false;
                }
            }

            // Indicators are redrawn from the saved preferences now that the service is known.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it switches the service to this list's cache
     * file; on disconnect it clears the flag and the loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();

            cacheServiceBound = true;

            cacheService.switchCacheFile(PLAYLIST_ID + "_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name ) {

            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Tick handed to the blink controller. Each run shows or hides the current-time view according
     * to blinkVisible and then inverts it, so consecutive runs alternate. Nothing happens until
     * the view has been looked up.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {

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
     * Refreshes the seek bar and the time text from the service and schedules itself again after
     * 1000 ms only while the service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {

            if (audioService != null) {

                if (seekBar != null) {

                    int position = audioService.getPosition();

                    // -1 means the service has no position; setProgress clamps the -1 to the bar's
                    // minimum and the text shows "0:00".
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
     * Builds the share text for one item and always passes it through the listening_to format
     * string. With a title T, artist A, no album and year Y, the argument is "T (A, Y)", and a
     * shareable url is appended after a space. With no title the uri alone is used and nothing is
     * appended; a null item gives an empty argument.
     */
    private String buildListeningText(AudioItem item) {

        String listeningToText = "";

        if (item != null) {
            listeningToText = item.title;

            if (listeningToText == null || listeningToText.length() <= 0) {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    listeningToText = item.uri;
                } else {
                    listeningToText = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    listeningToText += " (";

                    if (hasArtist) {
                        listeningToText += artist;

                        if (hasAlbum) {
                            listeningToText += ", " + album;
                        }

                        if (hasYear) {
                            listeningToText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        listeningToText += album;

                        if (hasYear) {
                            listeningToText += ", " + year;
                        }
                    } else if (hasYear) {
                        listeningToText += year;
                    }

                    listeningToText += ")";
                }

                if (item.hasShareableUrl()) {

                    if (listeningToText.length() > 0) {
                        listeningToText += " ";
                    }

                    listeningToText += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningToText);
    }

    /**
     * Stores the request, then acts at once if the storage permission is held. Otherwise it shows
     * the rationale dialog, whose OK requests the permission with pendingRequestType as request
     * code, or requests it directly. onRequestPermissionsResult then finishes the job using
     * pendingItemIndex.
     */
    private void requestStoragePermission(final int type, final int item) {

        pendingRequestType = type;
        pendingItemIndex = item;

        // Check for permission
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user before requesting the permission again

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio163913.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {

            // Permission has already been granted
            switch (type) {
                // Maps request codes 1 to 3 to RingtoneManager types; any other type does nothing,
                // but the pending state is still cleared.
                case REQUEST_SET_RINGTONE:
                    setAsSound(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAsSound(item, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in ms.
     * PlaylistManagerReceiver handles the answers, and PLAYLIST_NOT_LOADED leads on to
     * expandPlaylist.
     */
    private void loadPlaylistIfStale(final long maxAgeMillis ) {

        Intent loadIntent = new Intent("com.meldetec.musikinstrumenindia.Audio163913.PlaylistManager.action.LOAD",
                null, Audio163913.this, Audio163913_PlaylistManager.class);

        loadIntent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILENAME",
                Audio163913.PLAYLIST_NAME + ".json");
        loadIntent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Clears the lookup state at once, then on the handler closes the progress dialog, fills the
     * info fields, sets showingTrackInfo and shows the info dialog; onPrepareDialog copies the
     * fields into the views.
     */
    void showTrackInfo(final AudioItem item, final AudioInfoResult info) {

        resetTrackInfo();

        if (Audio163913.this.handler != null) {
            Audio163913.this.handler.post(new Runnable() {
                @Override
                public final void run() {

                    removeDialog(Audio163913.TRACK_INFO_PROGRESS_DIALOG_ID);

                    // Null info, or the very object that empty() returns (compared by reference),
                    // gives a title-only dialog with no stream section.
                    if (info == null || info == AudioInfoResult.empty()) {
                        Audio163913.this.trackInfoTitle = item.title;
                        Audio163913.this.trackInfoShoutcast = "";
                    } else {

                        // With a description D the title becomes the item title, two line
                        // separators, then D. The stream section is five lines: online or offline
                        // status, current/total listeners, peak, max and bitrate.
                        String separator = System.getProperty("line.separator");
                        boolean hasText = (info.getDescription().length() > 0);

                        if (hasText) {
                            Audio163913.this.trackInfoTitle = item.title + separator + separator
                                    + info.getDescription();
                        } else {
                            Audio163913.this.trackInfoTitle = item.title;
                        }

                        Audio163913.this.trackInfoShoutcast = ((info.online != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))
                                + separator
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.totalListeners)
                                + separator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + separator
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + separator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // three sections; the description comes from the item, not from the lookup
                    // result.
                    Audio163913.this.trackInfoArtist = "";
                    Audio163913.this.trackInfoAlbum = "";
                    Audio163913.this.trackInfoYear = "";
                    Audio163913.this.trackInfoDescription = item.description;
                    refreshTrackInfoViews();

                    Audio163913.this.showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG_ID);
                }
            });
        }
    }

    /**
     * Steps of showTrackInfo that the track-info helpers (Audio163913_TrackInfoDialogCallback,
     * Audio163913_ShowTrackInfoRunnable) take as well. The lookup is over: no task is left to
     * cancel and no item is saved as in progress.
     */
    void resetTrackInfo() {
        // Called first by showTrackInfo, so a later cancel of the progress dialog finds no task
        // and does nothing.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    void refreshTrackInfoViews() {
        // A new dialog then opens scrolled to the top; onSaveInstanceState overwrites the value
        // while the dialog is showing.
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to update before the dialog shows: onPrepareDialog fills it from the fields.
     */
    void updateTrackInfoDialog() {
    }

    /**
     * Applies the mode to the activity list and to the service list, then redraws the indicator,
     * saves the mode and shows the toast. The service list is shuffled only when it is not the
     * same list as the activity's (isSameList), so a shared list is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {

        if (playlist != null) {

            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Ensure the service state matches
        Playlist audioPlaylist = null;

        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {

            audioPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {

                // Determine if the playlist needs a shuffle
                boolean needsShuffle = true;

                if (playlist != null) {
                    needsShuffle = !audioPlaylist.isSameList(playlist);
                }

                if (needsShuffle) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save to preferences
        SharedPreferences prefs = Audio163913.this.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so a loadShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {

            showToast(toastText);
        }
    }

    /**
     * Throws for any type other than the three RingtoneManager types; setAsSound is only called
     * with those three.
     */
    private String getSoundTypeName(int type) {

        String name;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Shuffle on gets the active tint; sequential resets the icon and gets the inactive tint.
     * Nothing happens when the layout has no shuffle indicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {

            switch (mode) {

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through setRepeatMode and the activity list gets it directly; then
     * the mode is saved and shown the same way as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save to preferences
        SharedPreferences prefs = Audio163913.this.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {

            showToast(toastText);
        }
    }

    /**
     * ALL_TRACKS and OFF use the same repeat icon and differ only in tint; ONE_TRACK switches to
     * the repeat-one icon with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {

            switch (mode) {

                case ALL_TRACKS:
                    // Redraw with the active tint
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the saved enum name, defaulting to OFF when the key is absent. A stored name that is
     * not a constant of the enum makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {

        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = Audio163913.this.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {

            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {

            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or an
     * outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener buttonListener,
                                      final DialogInterface.OnCancelListener cancelListener) {

        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(Audio163913.this);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener);

        // 3. Get the AlertDialog
        AlertDialog dialog = builder.create();

        // 4. Show the dialog
        dialog.show();
    }

    /**
     * Shows pause only when playing and the service holds a list matching this one, otherwise
     * play. For example, while the service plays another list, play stays visible even though
     * audio is running.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {

        boolean active = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {

            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {

            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the request and asks the user to allow changing system settings. OK opens the system
     * screen for this package with request code 50, and onActivityResult checks again and moves on
     * to the storage step; any other answer clears the request.
     */
    private void requestWriteSettingsPermission(final int type, final int item) {

        pendingRequestType = type;
        pendingItemIndex = item;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent setSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // The package uri makes the settings screen open on this app's own
                                // entry.
                                setSettingsIntent.setData(Uri.parse("package:com.meldetec.musikinstrumenindia"));
                                startActivityForResult(setSettingsIntent, REQUEST_SET_WRITE_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Reuses one Toast, so repeated calls update a single toast rather than stacking new ones;
     * empty or null text shows nothing.
     */
    private void showToast(final String toastText) {

        if (toastText != null && toastText.length() > 0) {

            if (toast == null) {
                toast = Toast.makeText(Audio163913.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadStreamUrl; a live stream whose uri equals
     * it skips the network lookup in onPrepareDialog.
     */
    private boolean isNotLastBadStream(final String uri) {

        return ((uri != null) && !uri.equals(lastBadStreamUrl));
    }

    /**
     * -1 means take the active tint from the toolbar_theme attribute; any other value is used as
     * is. The inactive tint is derived from the active one when that attribute is set and equals
     * it otherwise. The shuffle and repeat indicators start inactive and are recoloured by their
     * update methods.
     */
    private void applyToolbarColors(int activeColor) {

        if (activeColor == -1) {

            // Pick colors from toolbar_theme
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this,
                    R.attr.toolbar_theme);

            if (toolbarTheme != 0) {

                activeTint = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            // Use parameter
            activeTint = activeColor;
        }

        inactiveTint = activeTint;

        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {

            // Dimmed color for the inactive indicators
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeTint);
        }

        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(activeTint);
        }

        TextView currTime = (TextView) findViewById(R.id.time_current);

        if (currTime != null) {
            currTime.setTextColor(activeTint);
        }

        ImageView last = (ImageView) findViewById(R.id.prev);

        if (last != null) {
            last.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);

        if (next != null) {
            next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(activeTint);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for a ringtone only, the device has a phone radio; each
     * failure shows its own toast. On success SetRingtoneService gets the item, the playlist
     * folder and the sound type.
     */
    private void setAsSound(int trackIndex, int soundType) {

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {

            AudioItem trackItem = null;

            if (playlist != null) {

                if (playlist.isValidIndex(trackIndex)) {
                    trackItem = playlist.get(trackIndex);
                }

                if (trackItem != null) {

                    if (trackItem.stream.isLive()) {

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {

                        // A notification or alarm sound is allowed on a device without a phone
                        // radio; only a ringtone is refused there, with the wifi message.
                        if (hasPhoneRadio() || soundType != RingtoneManager.TYPE_RINGTONE) {

                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.meldetec.musikinstrumenindia.SetRingtoneService.AUDIO_ITEM",
                                    trackItem);
                            intent.putExtra("com.meldetec.musikinstrumenindia.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.meldetec.musikinstrumenindia.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);

                            startService(intent);
                        } else {

                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {

                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the index current, reads the item at the same adapter position and, when both the item
     * and the service exist, hands the list to the service and sends the play action with
     * TRACK_INDEX. If the service is not bound yet, the same intent binds it. recyclerView must
     * already be set, which onCreate does.
     */
    private void playTrackAt(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Get the selected item
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

        AudioItem item = null;

        if (adapter != null) {

            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null) {

            if (audioService != null) {

                // Copy the active playlist into the service
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setPlayOnLoad(false);

                Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                startIntent.putExtra("com.meldetec.musikinstrumenindia.extra.TRACK_INDEX", index);

                startService(startIntent);

                // Look up the track title view again on the next update
                trackTitleView = null;

                // Binding again here fires onServiceConnected, which calls updateSeekBar itself;
                // an already bound service gets the call directly.
                if (!serviceBound) {

                    serviceStarting = true;
                    bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {

                    // Update track info; activity may have started after music started playing
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Gives the manager a list built without resource arrays through setCurrentPlaylist and sends
     * EXPAND with the four resource array ids, the file name and save-after-expanding. The
     * progress indicator stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status comes back.
     */
    private void expandPlaylist() {

        final Intent loadIntent = new Intent(
                "com.meldetec.musikinstrumenindia.Audio163913.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio163913_PlaylistManager.class);

        // Configure the track loader
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio163913/playlist_635536_417767_163913";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerName = this.getClass().getName();

        Audio163913_PlaylistManager.setCurrentPlaylist(expander.build());

        loadIntent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio163913_track_files);
        loadIntent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio163913_track_titles);
        loadIntent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio163913_track_descriptions);
        loadIntent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio163913_track_types);
        loadIntent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILENAME",
                PLAYLIST_NAME + ".json");
        loadIntent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(loadIntent);

        showProgressIndicator();
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String text) {

        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Creates the adapter the first time and otherwise swaps its list, then scrolls to the saved
     * position (0 by default). When a sync is pending it starts the first track if the service is
     * stopped, or paused on a list that does not match this one, and clears the flag either way.
     */
    private void refreshPlaylistView() {

        // Create the track list adapter
        if (recyclerView != null) {

            TrackListAdapter adapter;

            if (recyclerView.getAdapter() == null) {

                adapter = new TrackListAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio163913);

                recyclerView.setAdapter(adapter);
            } else {

                adapter = (TrackListAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {

                int firstCompletelyVisibleItemPosition = prefs.getInt(
                        LIST_INDEX_KEY, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstCompletelyVisibleItemPosition);
                }
            }

            // Act on pending sync actions
            if (pendingSync && playlist != null && audioService != null) {

                boolean playingSamePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrackAt(0);
                }

                pendingSync = false;
            }
        }
    }

    /**
     * Same as loadRepeatMode for the shuffle mode: SEQUENTIAL when nothing is saved, and valueOf
     * throws on a name that is not a constant of the enum.
     */
    private Playlist.ShuffleMode loadShuffleMode() {

        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = Audio163913.this.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {

            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {

            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, using 0 when findFirstCompletelyVisibleItemPosition
     * returns NO_POSITION because no row is fully visible, plus the list's playback state and
     * current index. Nothing is written when the layout manager is null.
     */
    private void saveListState() {

        if (layoutManager != null) {

            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItemPosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {

                    editor.putInt(LIST_INDEX_KEY, firstCompletelyVisibleItemPosition);

                    if (playlist != null) {
                        editor.putString(STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a list that matches this one, whatever the playback state, so it
     * also holds while paused or stopped; false without a service or playlist.
     */
    private boolean isPlayingCurrentPlaylist() {

        boolean result = false;

        if (audioService != null && playlist != null) {

            Playlist audioPlaylist = audioService.getPlaylist();

            result = playlist.matches(audioPlaylist);
        }

        return result;
    }

    /**
     * Before Android 6.0 (M) no runtime grant exists, so the result is true.
     */
    private boolean canWriteSettings() {

        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A null TelephonyManager counts as having a radio; PHONE_TYPE_NONE is the only case that
     * returns false.
     */
    private boolean hasPhoneRadio() {

        // Check for voice transmission capability
        TelephonyManager manager = (TelephonyManager)
                this.getSystemService(Context.TELEPHONY_SERVICE);

        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Without a refresh item the request is remembered in showProgress, and onCreateOptionsMenu
     * calls this again once the item exists.
     */
    private void showProgressIndicator() {

        if (refreshMenuItem != null) {

            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);

            showProgress = false;
        } else {
            showProgress = true;
        }
    }

    /**
     * Clearing the action view brings back the plain refresh icon; showProgress is cleared so a
     * later menu build does not restore the spinner.
     */
    private void hideProgressIndicator() {

        if (refreshMenuItem != null) {

            // To hide, simply set the action view to null
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        showProgress = false;
    }

    /**
     * Looks the seek bar up every time. It is enabled only while the service holds this list; then
     * it takes the service duration as its maximum, the position and times are shown (-1 shows
     * "0:00"), the per-second updater starts if playing, and the play/pause buttons follow. The
     * title is written only when trackTitleView was dropped.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Dragging seeks the service only while it plays this list, but the time text
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {

                        if (fromUser && audioService != null) {

                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The intent carries only the file name, so the list itself is handed over through the
     * manager's static setCurrentPlaylist before the service is started.
     */
    private void savePlaylist() {

        Intent saveIntent = new Intent("com.meldetec.musikinstrumenindia.Audio163913.PlaylistManager.action.SAVE",
                null, this, Audio163913_PlaylistManager.class);

        saveIntent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILENAME",
                PLAYLIST_NAME + ".json");

        Audio163913_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    // Copies the current track and player state of the service playlist into the given playlist
    // and hands it to the service
    private void syncServicePlaylist(Playlist activePlaylist) {

        // Playlist.ensureLoaded runs before the comparison. If the service list isEqualTo the
        // activity's playlist field, no index search runs. If it does not match activePlaylist at
        // all, the method returns without handing anything over. Otherwise the current track index
        // is found, then the playback state is copied and the list is handed to the service.
        if (audioService != null && activePlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                Playlist.ensureLoaded();

                if (!servicePlaylist.isEqualTo(playlist)) {

                    if (!servicePlaylist.matches(activePlaylist)) {
                        // The service then keeps its unrelated list, and the callers'
                        // sameNameAndSize check also skips the hand-over.
                        return;
                    }

                    // Retrieve by index first, the track number may be stale
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // The service index is trusted only if the entry there is the same item as the
                    // service's current item. Otherwise the item is searched by contents, then by
                    // uri; for example, a reordered list finds the track at its new position.
                    if (currentIndex == -1 || !AudioItem.isSameItem(servicePlaylist.get(currentIndex),
                            audioService.getCurrentItem())) {

                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            // Fall back to searching by item contents
                            currentIndex = activePlaylist.indexOf(currentItem);

                            if (currentIndex == -1) {
                                // Fall back to searching by address
                                currentIndex = activePlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index not found (-1) leaves the list's current index unchanged.
                    if (activePlaylist.isValidIndex(currentIndex)) {
                        activePlaylist.setCurrentIndex(currentIndex);
                    }
                }

                activePlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(activePlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Background pass over the playlist that brings cache entries in line with the network and the
     * player, returning whether anything changed so onPostExecute can redraw the list. The
     * activity field must be set before execute. The loop reads the activity's fields from the
     * worker thread and checks isCancelled before each item, and onStop cancels it.
     */
    final class CacheRefreshTask extends AsyncTask {

        Audio163913 activity;

        @Override
        protected final Object doInBackground(Object[] args) {

            boolean refreshed = false;

            if (activity.playlist != null && activity.cacheService != null) {

                // Network state is read once per pass, so every item in one pass is judged by the
                // same values.
                boolean isWifi = NetworkStatus.isWifi();
                boolean downloadAllowed = NetworkStatus.isDownloadAllowed();

                String itemUri;
                boolean itemLoaded;

                if (activity.audioService != null) {

                    AudioItem audioItem;

                    boolean samePlaylist = activity.playlist.matches(
                            activity.audioService.getPlaylist());

                    if (samePlaylist) {
                        audioItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, itemLoaded no longer affects the
                        // result: the stop check below already passes on !samePlaylist, and the
                        // status block requires samePlaylist.
                        audioItem = AudioItem.empty();
                    }

                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.get(i);

                        if (item != null) {

                            itemUri = item.uri;
                            // itemLoaded marks the one entry the service has loaded; only that
                            // entry keeps a PLAYING, STREAMING or PAUSED status.
                            itemLoaded = item.isSameAs(audioItem);

                            if (activity.cacheService.containsItem(itemUri)) {

                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);

                                if (cacheItem.pinned) {

                                    boolean fileExists = false;

                                    if (activity.cacheService != null && itemUri != null && itemUri.length() > 0) {

                                        File file = new File(activity.cacheService.getItemPath(
                                                itemUri));

                                        fileExists = file.exists();
                                    }

                                    // Unpin the entry unless both checks pass
                                    if (!isWifi || !fileExists) {

                                        activity.cacheService.setItemFlag(itemUri, false);

                                        refreshed = true;
                                    }
                                }

                                CacheItem.CacheState itemStatus = cacheItem.state;

                                // Queued entries are downloaded only when downloads are allowed,
                                // and only for cacheable items that are not live streams.
                                if (downloadAllowed && itemStatus == CacheItem.CacheState.QUEUED) {

                                    if (item.isCacheable() && !item.stream.isLive()) {

                                        activity.cacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if ((itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING) &&
                                        (!samePlaylist || !itemLoaded)) {

                                    // An entry still marked PLAYING or STREAMING that the service
                                    // is not playing is reset to STOPPED.
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);

                                    refreshed = true;
                                }
                            }

                            // The loaded entry's status is set from the service: playing while
                            // streaming gives STREAMING, playing otherwise gives PLAYING, paused
                            // gives PAUSED. Each counts as a change even when the status was
                            // already the same.
                            if (samePlaylist && itemLoaded) {

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {

                                        activity.cacheService.setItemStatus(itemUri,
                                                CacheItem.CacheState.STREAMING);

                                        refreshed = true;
                                    } else {

                                        activity.cacheService.setItemStatus(itemUri,
                                                CacheItem.CacheState.PLAYING);

                                        refreshed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {

                                    activity.cacheService.setItemStatus(itemUri,
                                            CacheItem.CacheState.PAUSED);

                                    refreshed = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without the playback service only the pin check runs; no status is changed.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.get(i);

                        if (item != null) {
                            itemUri = item.uri;

                            if (activity.cacheService.containsItem(itemUri)) {

                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);

                                if (cacheItem.pinned) {

                                    boolean fileExists = false;

                                    if (activity.cacheService != null && itemUri != null && itemUri.length() > 0) {

                                        File file = new File(activity.cacheService.getItemPath(
                                                itemUri));

                                        fileExists = file.exists();
                                    }

                                    // Unpin the entry unless both checks pass
                                    if (!isWifi || !fileExists) {

                                        activity.cacheService.setItemFlag(itemUri, false);

                                        refreshed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return refreshed;
        }

        @Override
        protected final void onPostExecute(Object result) {

            // Boxed Boolean from doInBackground; the list is redrawn only when something changed
            // and the task was not cancelled.
            Boolean refreshed = (Boolean) result;

            if (!isCancelled()) {

                if (refreshed && activity.recyclerView != null) {

                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // Do nothing
        }
    }

    /**
     * Player broadcasts are ignored unless the service holds a list matching this one.
     * STATE_CHANGED updates the controls per state and redraws the list rows. POSITION_CHANGED
     * moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the message as
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();

            if (isPlayingCurrentPlaylist()) {

                if ("com.meldetec.musikinstrumenindia.broadcast.STATE_CHANGED".equals(intentAction)) {

                    String stateName = intent.getStringExtra("com.meldetec.musikinstrumenindia.extra.STATE");

                    // Update player controls
                    switch (AudioService.PlaybackState.valueOf(stateName)) {

                        // A new track is loading: its title is shown, pause is offered, blinking
                        // stops with the time forced visible, and the position resets to 0.
                        case Preparing:

                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkController != null && currentTimeView != null) {

                                blinkController.stopBlinking();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {

                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;

                        // Clears the title unless it already shows the no_track text, so that
                        // placeholder survives a stop.
                        case Stopped:

                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkController != null && currentTimeView != null) {

                                blinkController.stopBlinking();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;

                        case Playing:

                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (blinkController != null && currentTimeView != null) {

                                blinkController.stopBlinking();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;

                        // Paused: play is offered again and the time text starts blinking until
                        // the next state change stops it.
                        case Paused:

                            updatePlayPauseButtons(false);

                            if (blinkController != null) {

                                blinkController.startBlinking();
                            }

                            break;

                        default:
                            break;
                    }

                    // Redraw the state label
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.meldetec.musikinstrumenindia.broadcast.POSITION_CHANGED".equals(intentAction)) {

                    if (seekBar != null) {

                        // A missing SEEK_POSITION extra moves the bar to 0.
                        int position = intent.getIntExtra("com.meldetec.musikinstrumenindia.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.meldetec.musikinstrumenindia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {

                    String nowPlaying = intent.getStringExtra("com.meldetec.musikinstrumenindia.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no_track string. While the service is stopped, any
                    // other text becomes empty unless the title already shows no_track.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {

                         if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }

                    setTrackTitle(nowPlaying);
                } else if ("com.meldetec.musikinstrumenindia.broadcast.TRACK_CHANGED".equals(intentAction)) {
                    // Do nothing
                } else if ("com.meldetec.musikinstrumenindia.broadcast.ERROR".equals(intentAction)) {

                    String errorText = intent.getStringExtra("com.meldetec.musikinstrumenindia.extra.ERROR_MESSAGE");

                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's answers. LOADED and EXPANDED both adopt the manager's list and align
     * it with the service; LOADED also saves it again and refreshes the seek bar and blinking.
     * NOT_LOADED starts an expansion, EXPANDED and an ERROR_EXPANDING status hide the progress
     * indicator, and SAVED does nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();

            if ("com.meldetec.musikinstrumenindia.Audio163913.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(intentAction)) {

                // Keep the audio service playlist aligned with the activity playlist
                boolean sameNameAndSize = audioService != null && (audioService.getPlaylist() ==
                        null || audioService.getPlaylist().matches(playlist));

                // Load shuffle mode, preferring the saved setting
                Playlist.RepeatMode activeRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode activeShuffleMode = loadShuffleMode();

                Playlist managerPlaylist = Audio163913_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null) {

                    // Copy the active playlist into the activity
                    playlist = managerPlaylist;
                    playlist.repeatMode = activeRepeatMode;
                    playlist.shuffleMode = activeShuffleMode;

                    // Preserve the active song index
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Overwrite with any saved shuffle mode
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Resave the rebuilt playlist
                    savePlaylist();

                    // Set up the service playlist after the activity playlist and service pointer is made valid
                    if (sameNameAndSize) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Align blinking indicator to state if necessary
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) blinkController.startBlinking();
                    }
                }
            } else if ("com.meldetec.musikinstrumenindia.Audio163913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(intentAction)) {

                // No saved list was usable, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.meldetec.musikinstrumenindia.Audio163913.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(intentAction)) {

                // Keep the audio service playlist aligned with the activity playlist
                boolean sameNameAndSize = audioService != null && (audioService.getPlaylist() ==
                        null || audioService.getPlaylist().matches(playlist));

                // Load shuffle mode, preferring the saved setting
                Playlist.RepeatMode activeRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode activeShuffleMode = loadShuffleMode();

                Playlist managerPlaylist = Audio163913_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null) {

                    // Copy the active playlist into the activity
                    playlist = managerPlaylist;
                    playlist.repeatMode = activeRepeatMode;
                    playlist.shuffleMode = activeShuffleMode;

                    // Preserve the active song index
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Overwrite with any saved shuffle mode
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Set up the service playlist after the local playlist and service pointer is made valid
                    if (sameNameAndSize) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hidden even when the manager held no list, so the spinner never stays after an
                // expansion answer.
                hideProgressIndicator();
            } else if ("com.meldetec.musikinstrumenindia.Audio163913.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(intentAction)) {
                // Do nothing
            } else if ("com.meldetec.musikinstrumenindia.Audio163913.PlaylistManager.broadcast.ERROR"
                    .equals(intentAction)) {

                String status = intent.getStringExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.STATUS");

                if (status != null) {

                    // valueOf throws on a status name that is not a constant; only ERROR_EXPANDING
                    // has an effect.
                    PlaylistStatus activityStatus = PlaylistStatus.valueOf(status);

                    switch (activityStatus) {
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

    /**
     * Negative indexes such as RecyclerView.NO_POSITION (-1) are ignored.
     */
    @Override
    public final void onTrackClick(final int trackIndex) {

        if (trackIndex >= 0) {

            playTrackAt(trackIndex);
        }
    }

    /**
     * Every entry uses the track index as its item id, which onContextItemSelected reads back.
     * Track info is offered only when the item exists, and the ringtone entry only on devices with
     * a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex){

        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            AudioItem item = playlist.get(trackIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(GROUP_SHOW_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                menu.add(GROUP_SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(GROUP_SET_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(GROUP_SET_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(GROUP_SHARE_SONG, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 returns from the write-settings screen. If writing is now allowed and a request is
     * pending, the storage step follows; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == REQUEST_SET_WRITE_PERMISSION) {

            if (canWriteSettings()) {

                if (pendingRequestType != -1 && pendingItemIndex != -1) {

                    requestStoragePermission(pendingRequestType, pendingItemIndex);
                }
            } else {

                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Play hands the list to the service and plays the list's current index, or 0 without a list.
     * Prev and next drive the service only while it plays this list; otherwise they just move the
     * list's current index and redraw the rows without starting playback.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {

                if (audioService != null) {

                    // Copy the current playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    startIntent.putExtra("com.meldetec.musikinstrumenindia.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.meldetec.musikinstrumenindia.extra.PLAYER_TYPE", 0);

                    startService(startIntent);
                }
            } else if (id == R.id.pause) {

                if (audioService != null) {

                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {

                if (audioService != null) {

                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {

                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else {

                    if (playlist != null) {

                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {

                        Toast.makeText(Audio163913.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {

                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else {

                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {

                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {

                // Toggles between the two shuffle modes, judged by the saved mode rather than the
                // list's field.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {

                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {

                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {

                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
                Playlist.RepeatMode mode = loadRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index; -1 marks an item not built by this activity and goes
     * straight to the base class, as does any unknown group.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = false;
        int index = item.getItemId();

        if (index != -1) {

            handled = true;

            switch (item.getGroupId()) {
                case GROUP_SHOW_TRACK_INFO:

                    if (playlist != null) {
                        AudioItem trackItem = playlist.get(index);

                        if (trackItem != null) {

                            // Only records the item; showing the progress dialog makes
                            // onPrepareDialog start the lookup for it.
                            trackInfoItem = trackItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                    break;

                case GROUP_SET_RINGTONE:

                    if (ringtoneMenuEnabled) {

                        // From Android 6.0 the write-settings grant comes first, then the storage
                        // permission, then setAsSound; pendingItemIndex carries the track through
                        // each step.
                        if (canWriteSettings()) {

                            // Request the storage permission
                            requestStoragePermission(REQUEST_SET_RINGTONE, index);
                        } else {

                            // Request the set settings permission
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                        }
                    }

                    break;

                case GROUP_SET_NOTIFICATION:

                    if (notificationMenuEnabled) {

                        if (canWriteSettings()) {

                            // Request the storage permission
                            requestStoragePermission(REQUEST_SET_NOTIFICATION, index);
                        } else {

                            // Request the set settings permission
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
                        }
                    }

                    break;

                case GROUP_SET_ALARM:

                    if (alarmMenuEnabled) {

                        if (canWriteSettings()) {

                            // Request the storage permission
                            requestStoragePermission(REQUEST_SET_ALARM, index);
                        } else {

                            // Request the set settings permission
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
                        }
                    }

                    break;

                case GROUP_SHARE_SONG:

                    if (shareMenuEnabled) {

                        Intent intent = null;
                        String listeningToText = "";

                        if (playlist != null) {
                            AudioItem trackItem = playlist.get(index);

                            if (trackItem != null) {

                                // If the built text is empty, a line naming the app theme is
                                // shared instead.
                                listeningToText = buildListeningText(trackItem);

                                // Check for no metadata and no used-defined text to share
                                if (listeningToText.length() == 0) {
                                    listeningToText = getString(R.string.listening_to,
                                            AppThemeHelper.getThemeName(Audio163913.this, themeId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");

                                // Add the selection to the shared intent
                                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                            } else {

                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {

                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;

                // Play and resume both restart through playTrackAt.
                case GROUP_PLAY_TRACK:

                    playTrackAt(index);
                    break;

                case GROUP_RESUME_TRACK:

                    playTrackAt(index);
                    break;

                // Play-stream and pin differ only in the last downloadAudio argument and in the
                // AUTOPLAY extra of the intent sent when no cache service is bound; live and
                // non-cacheable items are skipped.
                case GROUP_PLAY_STREAM:

                    if (playlist != null) {
                        AudioItem trackItem = playlist.get(index);

                        if (trackItem != null && trackItem.isCacheable() && !trackItem.stream.isLive()) {

                            if (cacheService != null) {

                                cacheService.downloadAudio(trackItem.uri, false, true);
                            } else {

                                Intent intent = new Intent(
                                        "com.meldetec.musikinstrumenindia.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.meldetec.musikinstrumenindia.extra.FROM_URI",
                                        trackItem.uri);
                                intent.putExtra("com.meldetec.musikinstrumenindia.extra.AUTOPLAY",
                                        true);

                                startService(intent);
                            }
                        }
                    }

                    break;

                case GROUP_PIN_STREAM:

                    if (playlist != null) {
                        AudioItem trackItem = playlist.get(index);

                        if (trackItem != null && trackItem.isCacheable() && !trackItem.stream.isLive()) {

                            if (cacheService != null) {

                                cacheService.downloadAudio(trackItem.uri, false, false);
                            } else {

                                Intent intent = new Intent(
                                        "com.meldetec.musikinstrumenindia.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.meldetec.musikinstrumenindia.extra.FROM_URI",
                                        trackItem.uri);
                                intent.putExtra("com.meldetec.musikinstrumenindia.extra.AUTOPLAY",
                                        false);

                                startService(intent);
                            }
                        }
                    }

                    break;

                // Needs a bound cache service; without one the menu choice does nothing.
                case GROUP_STOP_DOWNLOAD:

                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.get(index);

                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }

                    break;

                case GROUP_PAUSE_TRACK:

                    if (audioService != null && playlist != null) {

                        // Ensure that the selected item is playing
                        boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                        // Acts only on the track the service currently plays from this list, so
                        // choosing pause on another row does nothing.
                        if (samePlaylist && playlist.isCurrent(index)) {

                            audioService.startIndex = 0;
                            audioService.setPlayOnLoad(false);

                            startService(new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass()));
                        }
                    }

                    break;

                case GROUP_STOP_TRACK:

                    if (audioService != null && playlist != null) {

                        // Ensure that the selected item is playing
                        boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                        if (samePlaylist && playlist.isCurrent(index)) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnLoad(false);

                            startService(new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                        }
                    }

                    break;

                // Rewinds to position 0. The playing track is sought in the service and its cached
                // progress reset; any other track only gets its cached progress reset, which needs
                // the cache service. Rows are redrawn only when something was rewound.
                case GROUP_REWIND_TRACK:

                    if (audioService != null && playlist != null) {

                        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                        int position = 0;
                        boolean rewound;

                        if (samePlaylist && playlist.isCurrent(index)) {
                            audioService.startIndex = position;
                            audioService.setPlayOnLoad(false);

                            audioService.seekTo(position);

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemKey(index), position);
                            }

                            rewound = true;
                        } else if (cacheService != null) {

                            cacheService.setItemProgress(playlist.getItemKey(index), position);

                            rewound = true;
                        } else {

                            rewound = false;
                        }

                        // Redraw the progress line
                        if (rewound) {

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                case GROUP_UNPIN_DOWNLOAD:

                    if (playlist != null) {
                        AudioItem trackItem = playlist.get(index);

                        if (trackItem != null) {

                            if (cacheService != null) {

                                cacheService.deleteItem(trackItem.uri);
                            } else {

                                Intent intent = new Intent(
                                        "com.meldetec.musikinstrumenindia.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.meldetec.musikinstrumenindia.extra.FROM_URI",
                                        trackItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;

                default:
                    handled = false;
                    break;
            }
        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * Sets up the player bar and list, restores saved state, then picks the playlist source. If
     * the manager is busy, its current list is shown until the broadcast arrives. An expandable
     * list is loaded through the manager, and any other list is built directly from the resource
     * arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio163913_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {

            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout gives its own root instead of assigning
            // a new one.
            stub.setInflatedId(View.NO_ID);

            // Inflate ViewStub before get its reference
            View playerControls = stub.inflate();

            if (playerControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is wired only if the inflated layout contains it.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton last = (ImageButton) findViewById(R.id.prev);

        if (last != null) {
            last.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);

        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once per instance.
        if (themeId == -1) {
            themeId = AppThemeHelper.getThemeId(Audio163913.this);
        }

        // Whether track info was showing or being fetched before the restart
        boolean trackInfoPending;

        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // The key is used exactly as written in onSaveInstanceState.
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // True when a lookup was running or the dialog was showing before recreation; it makes
            // the load below use a maximum age of 0.
            trackInfoPending = trackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Re-populate the status text view
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // No automatic start on launch; refreshPlaylistView and onServiceConnected act only when
        // this is true.
        pendingSync = false;

        if (Audio163913_PlaylistManager.isLoading(this)) {

            // On a first start the expandability is computed here; after recreation the restored
            // values are kept.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this, R.array.Audio163913_track_types,
                        R.array.Audio163913_track_files);

                refreshActionPending = playlistExpandable;
            }

            // Until its broadcast comes, the list the manager holds is shown.
            playlist = Audio163913_PlaylistManager.getCurrentPlaylist();
            refreshPlaylistView();
            // The spinner is shown only while the manager is expanding, not during a plain load.
            if (Audio163913_PlaylistManager.isExpanding(this)) {

                showProgressIndicator();
            }
        } else {

            // See if list needs expanding
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio163913_track_types,
                    R.array.Audio163913_track_files);

            if (playlistExpandable) {

                refreshActionPending = true;

                // Expand the full list
                loadPlaylistIfStale((!showingTrackInfo && !trackInfoPending) ? MAX_PLAYLIST_AGE_MILLIS : 0L);
            } else {

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same key as in expandPlaylist, so both ways of building produce a list with
                // that key.
                expander.key = "Audio163913/playlist_635536_417767_163913";
                expander = expander.withResources(this, R.array.Audio163913_track_files,
                        R.array.Audio163913_track_titles,
                        R.array.Audio163913_track_descriptions,
                        R.array.Audio163913_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerName = this.getClass().getName();

                playlist = expander.build();

                refreshPlaylistView();
            }
        }

        // Set up the volume buttons for the media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adViewContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adViewContainer);

        // Remember the current display rotation
        Display display = ((WindowManager) (this.getSystemService(
                Context.WINDOW_SERVICE))).getDefaultDisplay();

        if (display != null) {
            // Rotation at creation time, kept in displayRotation.
            displayRotation = display.getRotation();
        }

        // Default the toolbar colors
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused, with onPrepareDialog run before each
     * show. The info dialog clears showingTrackInfo on OK or cancel. Cancelling the progress
     * dialog stops the running lookup and removes the dialog so the next show builds it fresh;
     * with no task set, the cancel only dismisses.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {

            case TRACK_INFO_DIALOG_ID:

                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {

                                showingTrackInfo = false;
                            }
                        })

                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {

                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();

                break;

            case TRACK_INFO_PROGRESS_DIALOG_ID:

                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Allow cancelling the track info retrieval
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        if (trackInfoTask != null) {

                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(Audio163913.TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                break;

            default:

                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The share action is forced onto the toolbar when enabled and removed otherwise. The refresh
     * item is kept only for lists loaded through the manager, and a progress indicator asked for
     * earlier is shown on it now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {

            MenuItem share = menu.findItem(R.id.share);

            if (share != null) {

                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {

            menu.removeItem(R.id.share);
        }

        if (refreshActionPending) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            if (showProgress) {
                showProgressIndicator();
            }
        } else {

            refreshMenuItem = null;

            // Remove refresh action
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The lookup is cancelled and references dropped after the base class finishes, so no late
     * result targets the destroyed activity.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (trackInfoTask != null) {

            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;
    }

    /**
     * Share prefers the service's current title (ignoring the no_track text) plus a shareable url,
     * then the list's current item through buildListeningText, then a line with the theme name.
     * Shuffle choices and repeat choices without a playlist report unhandled, so the base class
     * also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.share:

                String listeningToText = "";

                if (audioService != null && audioService.hasTrack()) {

                    String nowPlaying = audioService.getTrackTitle();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {

                        listeningToText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null) {

                        if (audioItem.hasShareableUrl()) {

                            if (listeningToText.length() > 0) {
                                listeningToText += " ";
                            }

                            listeningToText += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    listeningToText = buildListeningText(playlist.currentItem());
                }

                // Check for no metadata and no used-defined text to share
                if (listeningToText.length() == 0) {
                    listeningToText = getString(R.string.listening_to,
                            AppThemeHelper.getThemeName(Audio163913.this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                // Add the selection to the shared intent
                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);

                startActivity(intent);

                break;

            case R.id.stop:

                if (audioService != null) {

                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }

                break;

            case R.id.refresh:

                // The scroll position is saved first so refreshPlaylistView can restore it after
                // the new list arrives.
                saveListState();
                expandPlaylist();
                break;

            case R.id.shuffle_mode_on:
                // Set the playlist to shuffle mode
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                handled = false;
                break;

            case R.id.shuffle_mode_off:
                // Set the playlist to continuous play or 'sequential' mode
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.goto_current_track:

                Toast.makeText(Audio163913.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:

                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Saving here keeps the scroll position even if the process is killed after the activity
        // leaves the screen.
        saveListState();

        retainedInstance = false;
    }

    /**
     * The info dialog shows each of five sections only when its text is non-empty; the title falls
     * back to track_has_no_title. The progress dialog picks the lookup for trackInfoItem: a stream
     * query for a live stream, asset details for a bundled asset, or a url query otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);

                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                    if (artistHead != null) {
                        artistHead.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (artistHead != null) {
                        artistHead.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHead = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);

                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                    if (albumHead != null) {
                        albumHead.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHead != null) {
                        albumHead.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHead = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);

                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {

                    if (yearHead != null) {
                        yearHead.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (yearHead != null) {
                        yearHead.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                    if (shoutcastHead != null) {
                        shoutcastHead.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (shoutcastHead != null) {
                        shoutcastHead.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                TextView descriptionView = (TextView) trackInfoView.findViewById(
                        R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                    if (descriptionHead != null) {
                        descriptionHead.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {

                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Recover saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out;
                            // scrolling at once would use the old content height.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {

                    if (descriptionHead != null) {
                        descriptionHead.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {

            final AudioItem item = trackInfoItem;

            if (item != null) {

                boolean liveStream = item.stream.isLive();

                if (liveStream) {

                    // A live stream whose uri equals lastBadStreamUrl skips the network query and shows
                    // only basic info.
                    if (isNotLastBadStream(item.uri)) {

                        // Lookups that finish hand their result to the track-info helpers, which
                        // end in showTrackInfo closing this dialog.
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio163913_TrackInfoLoadCallback(this, item));
                        trackInfoTask = streamInfoTask;

                        streamInfoTask.execute(item.uri);
                    } else {

                        // The item equals lastBadStreamUrl, so basic info is shown without a
                        // network query.
                        handler.post(new Audio163913_ShowTrackInfoRunnable(this, item));
                    }
                } else {

                    if (item.isAsset()) {

                        final AssetInfoTask assetUrlTask = new AssetInfoTask(new Audio163913_TrackInfoDialogCallback(this, item));
                        trackInfoTask = assetUrlTask;

                        try {
                            String assetPath = item.uri;

                            // Assets inside a folder are addressed relative to it
                            if (playlist.folder != null && !"".equals(playlist.folder)) {
                                assetPath = playlist.folder + "/" + item.uri;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(assetPath);

                            assetUrlTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            // On failure the lookup state is cleared first, so a later cancel does
                            // nothing, and the failure message is posted to the main thread.
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio163913_UnableToGetTrackInfoRunnable(this));
                            }
                        }
                    } else {

                        final UrlInfoTask urlInfoTask = new UrlInfoTask(new Audio163913_TrackInfoDialogCallback(this, item));
                        trackInfoTask = urlInfoTask;

                        urlInfoTask.execute(item.uri);
                    }
                }
            } else {

                // No item to look up, for example after recreation, so the progress dialog is
                // removed on the next loop pass.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public final void run() {

                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    });
                }
            }
        }
    }

    /**
     * Ticks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        // Check the active playlist
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);

        if (shuffleMode != null) {

            SubMenu subMenu = shuffleMode.getSubMenu();

            if (subMenu != null) {

                MenuItem selectedMode;

                Playlist.ShuffleMode playlistMode = loadShuffleMode();

                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedMode = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    selectedMode = subMenu.findItem(R.id.shuffle_mode_on);
                }

                if (selectedMode != null) {
                    selectedMode.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);

        if (repeatMode != null) {

            SubMenu subMenu = repeatMode.getSubMenu();

            if (subMenu != null) {

                MenuItem selectedMode;

                Playlist.RepeatMode playlistMode = loadRepeatMode();

                switch (playlistMode) {

                    case ALL_TRACKS:
                        selectedMode = subMenu.findItem(R.id.repeat_mode_all);
                        break;

                    case ONE_TRACK:
                        selectedMode = subMenu.findItem(R.id.repeat_mode_single);
                        break;

                    case OFF:
                    default:
                        selectedMode = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (selectedMode != null) {
                    selectedMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A cancelled request arrives with empty arrays and does nothing. A grant performs the stored
     * request with the saved track index. The pending request is cleared on every path, including
     * codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {

            // If the request is cancelled, the result arrays are empty.
            case REQUEST_SET_RINGTONE:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case REQUEST_SET_NOTIFICATION:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case REQUEST_SET_ALARM:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:

                // Pass to parent class
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only manager-loaded lists are refreshed. An EXPANDED status re-expands from resources, SAVED
     * reloads the file if it is older than one day, and any other status does nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {

            AdLoader.resume();

            PlaylistStatus status = Audio163913_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(MAX_PLAYLIST_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks this instance as kept through a configuration change; onPause clears it again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state, the lookup item and status texts. The scroll offset is read from
     * the dialog only while it is showing; otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadStreamUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {

            // Track info ScrollView
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);

            if (trackInfoScrollView != null) {

                // Save track info scroll offset
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", showProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service once per start and registers the three receivers if they are not
     * registered yet. The early updateSeekBar keeps the seek bar disabled until the service
     * connects and calls it again.
     */
    @Override
    protected void onStart() {

        super.onStart();

        // Retrieve the active player setting
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if it hasn't already been started
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent startServiceIntent = new Intent("com.meldetec.musikinstrumenindia.audio.action.START",
                    null, this, AudioService.class);

            // Player type 0 is the same value the play button sends.
            startServiceIntent.putExtra("com.meldetec.musikinstrumenindia.extra.PLAYER_TYPE", 0);

            bindService(startServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // User interface receiver
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.meldetec.musikinstrumenindia.broadcast.STATE_CHANGED");
            filter.addAction("com.meldetec.musikinstrumenindia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.meldetec.musikinstrumenindia.broadcast.POSITION_CHANGED");
            filter.addAction("com.meldetec.musikinstrumenindia.broadcast.TRACK_CHANGED");
            filter.addAction("com.meldetec.musikinstrumenindia.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // User interface receiver
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.meldetec.musikinstrumenindia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.meldetec.musikinstrumenindia.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // User interface receiver
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.meldetec.musikinstrumenindia.Audio163913.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.meldetec.musikinstrumenindia.Audio163913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.meldetec.musikinstrumenindia.Audio163913.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.meldetec.musikinstrumenindia.Audio163913.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.meldetec.musikinstrumenindia.Audio163913.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves a manager-loaded list unless the manager is already saving, cancels the cache pass,
     * unbinds and unregisters everything started in onStart, and drops the cached title view and
     * seek bar so the next start looks them up again.
     */
    @Override
    protected void onStop() {

        super.onStop();

        // Backup the activity playlist if one was loaded
        if (playlistExpandable && !Audio163913_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {

            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (serviceBound || serviceStarting) {

            // Unbinding also covers a bind still pending, since serviceStarting is set as soon as
            // bindService is called.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {

            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {

            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {

            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // Just in case the activity stops during a download, remove the progress indicator
        hideProgressIndicator();
    }

    /**
     * A body colour of -1 leaves the control bar background as it is. The title text colour
     * becomes the control tint, and -1 there means the tint is taken from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bodyColor, int titleTextColor) {

        if (bodyColor != -1) {

            controlsBackgroundColor = bodyColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        // Set the text color on the header views
        applyToolbarColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {

        // Layout that holds the list, the player-bar stub and the ad container that onCreate looks
        // up.
        setContentView(R.layout.audio_main);
    }
}
