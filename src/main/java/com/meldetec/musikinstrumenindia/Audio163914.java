/*
 * Runs one screen that lists an audio playlist and drives playback of it through a bound
 * AudioService, with a transport bar of play, pause, previous, next, shuffle, repeat, a seek bar,
 * elapsed and total times and a title line. The playlist is either built at once from resource
 * arrays or obtained through Audio163914_PlaylistManager, which loads, expands and saves it in
 * response to intents and reports back by broadcast. onStart binds the audio service and registers
 * three receivers, and onStop releases all of them. Service callbacks and broadcasts then update
 * the playlist, the list rows and the transport views. A per-track context menu opens a track info
 * dialog filled by background tasks, sets ringtone, notification or alarm sounds after a
 * permission flow, shares text and sends cache commands to AudioCacheService. Shuffle and repeat
 * modes persist in shared preferences, and the list position persists in activity preferences.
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
import android.content.res.Resources;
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
 * The activity is its own click listener for the transport buttons and its own row-click and
 * row-context-menu listener for TrackListAdapter, which refreshList passes this instance to three
 * times.
 */
public class Audio163914 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener {
    /**
     * Dialog ids for the legacy showDialog mechanism: onCreateDialog builds each dialog once, and
     * onPrepareDialog fills or starts it before every showing. GETTING is the progress dialog
     * shown while a fetch runs, and CONFIRM shows the result.
     */
    static final int CONFIRM_TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The list shown by the adapter. It is replaced by the service's instance when the two match
     * on connection, and by the manager's current playlist on PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED. It stays null when the manager holds none.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Root of the track info layout, inflated when the CONFIRM dialog is created. onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll view's position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is restored from saved state,
     * re-applied after the description is filled in, and set back to 0 by refreshTrackInfoViews
     * for each new result.
     */
    int trackInfoScrollY;
    /**
     * Title, album, artist, year, stream data and description shown by the CONFIRM dialog. A null
     * or empty value hides that section's heading, line and text. All six are saved and restored
     * across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched. It is set before
     * showDialog(GETTING_TRACK_INFO_DIALOG) and read by onPrepareDialog to choose the task. It is
     * cleared when a result arrives, when the progress dialog is cancelled and in onDestroy, and
     * it is saved as a parcelable while pending.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch, kept so cancelling the progress dialog or destroying the activity
     * can cancel it. It is cleared by resetTrackInfo once a result is shown.
     */
    TrackLoadTask trackInfoTask;
    /**
     * A stream uri for which isNotLastBadStream returns false, so no new stream fetch starts for
     * it. Being volatile, a write from any thread is seen by the main thread. It is saved and
     * restored under STATE_LAST_BAD7_HTML.
     */
    volatile String lastBadStreamUrl;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the manager
     * rather than built directly. It decides loading in onCreate, saving in onStop and reloading
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts track 0, and both clear the
     * flag after using it. onCreate sets it false.
     */
    private boolean refreshOnResume;

    /**
     * -1 marks the theme as not yet looked up. onCreate resolves it once, and the share code
     * passes it to AppThemeHelper.getThemeName when no track text is available.
     */
    int themeId = -1;
    /**
     * The pending ringtone request: a type code of 1 (ringtone), 2 (notification) or 3 (alarm) and
     * the list position it applies to. Both are kept across the confirm dialog, the system
     * settings screen and the permission prompt, and -1 means nothing pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Display rotation recorded in onCreate, left at -1 when no default display is returned.
     */
    private int lastRotation = -1;

    /**
     * Toolbar refresh item, present only when needRefreshAction is set while the menu is built.
     * refreshSpinning records a spinner request made before the item existed, so
     * onCreateOptionsMenu can apply it later.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    /**
     * True while the CONFIRM dialog is showing. The OK button and cancel clear it. It is saved, so
     * a recreated activity requests a fresh playlist load with no age allowance.
     */
    boolean showingTrackInfo;
    private CacheConnection audioCacheHolder;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so repeated shuffle or repeat toggles change the text of
     * the same toast object rather than creating a new one each time.
     */
    private Toast toast = null;
    /**
     * Tint colours for the transport controls, which applyThemeColors and onToolbarSwatchReady
     * replace. The active colour tints play, pause, previous, next, the times and the title, and
     * the inactive colour tints the shuffle and repeat indicators when off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Switches for the per-track context menu entries, checked both when the menu is built and
     * again when an entry is chosen. showShareMenu keeps or removes the toolbar share action.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    /**
     * Created with the activity on the main thread and used to post dialog changes and the
     * info-result runnables onto it.
     */
    private final Handler handler = new Handler();

    /**
     * Transport views looked up lazily and cached. onStop drops seekBar and trackTitleView so the
     * next start finds them again, and playTrackAt drops trackTitleView so updateSeekBar fetches
     * the new title.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle. It is saved across recreation, and comparing it with the
     * no_track string decides whether a Stopped state blanks the title.
     */
    private String statusText;
    private int accentColor;

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in each onPause.
     */
    private boolean retainedInstance;

    /**
     * Service instance taken from the binder. It stays set after onServiceDisconnected and is
     * cleared only in onDestroy, so every use checks it for null instead of relying on
     * serviceBound.
     */
    private AudioService audioService;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to ServiceBinder, and its service reference is read with get(),
            // then cast to AudioService.
            audioService = (AudioService) ((ServiceBinder) service).service.get();

            serviceBound = true;
            // Syncs the seek bar, times, title and play or pause buttons with whatever the service
            // is already doing before any playlist is exchanged.
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.startBlinking();
                }
            }
            // Reconciles lists. If the service holds a non-empty playlist that matches ours, this
            // activity adopts the service's instance and points the adapter at it. If the service
            // holds none or an empty one, ours is handed over. A non-matching service playlist is
            // left alone, and ours keeps being shown.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex is reset to 0 and play-on-load turned off each time a
                        // playlist is handed to the service here.
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                }
                // Starts the first track once, then drops the flag so later reconnections do not
                // restart playback.
                if (refreshOnResume) {
                    playTrackAt(0);
                    refreshOnResume = false;
                }
            }
            // The indicators are redrawn from the saved preferences after the service is
            // available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag drops here; audioService keeps its last value.
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Same binder pattern as the audio service. On connection the cache switches to the
            // CACHE_PERSISTENT_STORAGE file.
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            audioCacheService.switchCacheFile(CACHE_PERSISTENT_STORAGE);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The cache service reference itself is kept; only the bound flag and audioCacheHolder
            // are reset.
            cacheBound = false;
            audioCacheHolder = null;
        }
    };

    /**
     * Each tick of the controller shows or hides the elapsed-time label. It is started when
     * playback is Paused and stopped on Playing, Preparing and Stopped, with the label forced
     * visible so it is never left hidden.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after applying it, so consecutive ticks alternate: a tick
                // that shows the label is followed by one that hides it.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Background cache status pass; onStop cancels it and drops the reference.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Polls the service once per second. When the position is -1 the bar is set to -1 and the
     * label reads 0:00. It reposts itself only while isPlaying is true, so the loop ends on its
     * own once playback stops. updateSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private AudioServiceReceiver audioServiceReceiver;

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * All broadcasts are ignored unless the service's playlist matches this activity's, so
         * playback started from another list does not change this transport bar.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.meldetec.musikinstrumenindia.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must be the name of a PlaybackState constant. Enum valueOf
                    // throws on any other name and on null.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.meldetec.musikinstrumenindia.extra.STATE"));
                    switch (state) {
                        case Playing:
                            // Playing: refreshes the bar and buttons, stops blinking and makes
                            // sure the time label is left visible.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null) {
                                if (currentTimeView != null) {
                                    blinkHelper.stopBlinking();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                // Preparing: shows the new track title, shows the pause button,
                                // resets the bar to 0 and the time to 0:00 before the new position
                                // arrives.
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null) {
                                if (currentTimeView != null) {
                                    blinkHelper.stopBlinking();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Paused:
                            // Paused: shows the play button and starts blinking the elapsed time.
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                blinkHelper.startBlinking();
                            }
                            break;
                        case Stopped:
                            // Stopped: the seek bar is looked up again because onStop may have
                            // cleared it. The bar and time reset, the play button shows, and the
                            // title is blanked unless it already shows the no_track text.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                if (currentTimeView != null) {
                                    blinkHelper.stopBlinking();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // After any state change the rows are redrawn so their per-track state follows
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.meldetec.musikinstrumenindia.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.meldetec.musikinstrumenindia.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position broadcasts move the bar and the elapsed label directly; 0 is
                        // used when the extra is missing.
                        int progress = intent.getIntExtra("com.meldetec.musikinstrumenindia.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                } else if ("com.meldetec.musikinstrumenindia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text becomes the no_track string. While the service is
                    // Stopped and the title is something other than no_track, the text is blanked
                    // instead. For example, a stopped service sending "Song" with the title
                    // showing "Song" gives "".
                    String s = intent.getStringExtra("com.meldetec.musikinstrumenindia.extra.NOW_PLAYING_TEXT");
                    if (s == null || s.length() == 0) {
                        s = getString(R.string.no_track);
                    } else {
                        if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            s = "";
                        }
                    }
                    setTrackTitle(s);
                } else if ("com.meldetec.musikinstrumenindia.broadcast.ERROR".equals(action)) {
                    // A missing error message leaves the title unchanged.
                    String s = intent.getStringExtra("com.meldetec.musikinstrumenindia.extra.ERROR_MESSAGE");
                    if (s != null) {
                        setTrackTitle(s);
                    }
                }
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onStart and unregistered in onStop like the other receivers.
            String action = intent.getAction();
            // Ringtone results need no handling here.
            if ("com.meldetec.musikinstrumenindia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.meldetec.musikinstrumenindia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's replies: a loaded or expanded playlist replaces the current
            // one, a failed load starts an expansion, and an expansion error stops the spinner.
            String action = intent.getAction();
            if ("com.meldetec.musikinstrumenindia.Audio163914.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because it compares the service's list
                // with the old one. It is also true when the service exists but holds no playlist.
                boolean isPlayingCurrentList = audioService != null;
                if ((audioService != null) && (audioService.getPlaylist() != null)) {
                    isPlayingCurrentList = audioService.getPlaylist().matches(playlist);
                }

                // The user's saved modes are read first and written onto the incoming playlist, so
                // a loaded file does not override the shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio163914_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is told about the new list before the adapter is refreshed, so
                    // rows see the current index and playback state copied by syncServicePlaylist.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the adopted playlist straight back through the manager under
                    // CACHE_AUTOMATIC.
                    savePlaylist();
                    if (isPlayingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The seek bar and blinking are re-synced because the list the service plays
                    // may now be this one.
                    updateSeekBar();
                    if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.meldetec.musikinstrumenindia.Audio163914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a usable saved playlist the resource arrays are expanded instead, which
                // shows the spinner until PLAYLIST_EXPANDED or ERROR arrives.
                expandPlaylist();
            } else if ("com.meldetec.musikinstrumenindia.Audio163914.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Make a note of whether we're currently playing the
                // tracks in this playlist.
                boolean isPlayingCurrentList = audioService != null;
                if ((audioService != null) && (audioService.getPlaylist() != null)) {
                    isPlayingCurrentList = audioService.getPlaylist().matches(playlist);
                }

                // Same steps as PLAYLIST_LOADED, minus the save: the expand request already asks
                // the manager to save after expanding.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio163914_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlayingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager returns no playlist.
                hideRefreshProgress();
            } else if ("com.meldetec.musikinstrumenindia.Audio163914.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.meldetec.musikinstrumenindia.Audio163914.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, or valueOf throws. Only
                // ERROR_EXPANDING is acted on, by stopping the spinner.
                String status = intent.getStringExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Hands the new playlist to the service, carrying over the index of the
    // track the service is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the new list to playlist first, so the isEqualTo test below compares
        // the service's current list with the incoming one.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // Index carry-over happens only when the service's list differs from the new one
                // but matches it. A service list that does not match at all makes the method
                // return without handing anything over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only if the item at it is the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list, first with indexOf and then by uri. No current item gives -1.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if ((newIndex == -1) || (!AudioItem.isSameItem(servicePlaylist.get(newIndex), audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = newPlaylist.indexOf(item);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // untouched.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The service's playback state is copied onto the list so rows can show it. This
                // happens whether or not an index was carried over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service held no list at all, in which case the new list is
            // simply handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Builds share text for an item. With a title, artist, album and year follow in parentheses,
     * skipping empty ones; for example title "Rain", no artist, album "Blue", year "1971" gives
     * "Rain (Blue, 1971)". A shareable uri is then appended after a space. Without a title, the
     * uri alone is used and nothing is appended. The result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if ((title == null) || (title.length() == 0)) {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    title = item.uri;
                } else {
                    title = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            result = title;
        }
        return getString(R.string.listening_to, result);
    }

    private void setTotalTimeText(String text) {
        // The view is looked up on first use and cached; if the layout lacks it, the text is
        // dropped.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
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
     * True only when the service is bound, this activity has a playlist, and the two match
     * according to Playlist.matches.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Asks the manager to LOAD the CACHE_AUTOMATIC file, passing maxAgeMillis as the age-limit
     * extra. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.meldetec.musikinstrumenindia.Audio163914.PlaylistManager.action.LOAD", null, this, Audio163914_PlaylistManager.class);
        intent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILENAME", CACHE_AUTOMATIC);
        intent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void playTrackAt(int index) {
        if (playlist != null) {
            // The local current index moves even when nothing can be played, so the list still
            // marks the chosen row.
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        // The adapter is always a TrackListAdapter, set by refreshList. Without an adapter, a row
        // at index, or a bound service, nothing is sent.
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if ((track != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnLoad(false);
            Intent i;
            // Our playlist replaces the service's, then the play action for the service's own
            // class is sent with the chosen index.
            i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.meldetec.musikinstrumenindia.extra.TRACK_INDEX", index);
            startService(i);
            // Clearing the cached title view makes the next updateSeekBar fetch the new track
            // title.
            trackTitleView = null;

            // serviceBinding is set before bindService so onStart does not issue a second bind
            // while this one is connecting.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void updateSeekBar() {
        // The seek bar is looked up again on every call, since onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is active only for this activity's list. Otherwise it is disabled and left
            // at whatever progress it had.
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    // The bar's maximum is the track duration, so progress values are positions in
                    // the same units the service reports.
                    seekBar.setMax(duration);
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progress loop while the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Programmatic setProgress calls from the progress
                        // loop and broadcasts also reach this listener and are ignored. Seeking
                        // happens only for this activity's list, though the label follows the drag
                        // whenever the service is bound.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The play and pause buttons follow the service's isPlaying result.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Handles the transport buttons. Play, pause and stop become service intents. Previous and
     * next go to the service only when it plays this list, and otherwise move the local index.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this list to the service first, replacing whatever it held, then
                // starts the list's current index, or 0 with no list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent i;
                i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                if (playlist != null) {
                    i.putExtra("com.meldetec.musikinstrumenindia.extra.TRACK_INDEX", playlist.getCurrentIndex());
                } else {
                    i.putExtra("com.meldetec.musikinstrumenindia.extra.TRACK_INDEX", 0);
                }
                i.putExtra("com.meldetec.musikinstrumenindia.extra.PLAYER_TYPE", 0);
                startService(i);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays another list or none, previous and next only move the local
            // current index and redraw the rows; nothing starts playing.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            // Any mode other than SEQUENTIAL counts as on, so the next press sets SEQUENTIAL.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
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
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the shared toast gets the new text and is shown
     * again.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each item's id carries the track position, which onContextItemSelected reads back with
        // getItemId. The group id selects the action. GROUP_TRACK_INFO opens the track info dialog
        // rather than playing. The ringtone entry also requires hasPhoneRadio.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            // The menu is built only for a valid position. A null item still gets the other
            // entries, under a generic header and without the info entry.
            AudioItem track = playlist.get(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasPhoneRadio()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context menu choice. The item id is the track position and the group id the
     * action. The three sound groups share one flow whose codes 1, 2 and 3 stand for ringtone,
     * notification and alarm. An item with id -1, or a group no branch knows, goes to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        int groupId = item.getGroupId();
        if (position != -1) {
            handled = true;
            switch (groupId) {
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem track = playlist.get(position);
                        if (track != null) {
                            // The item is stored before showDialog, because onPrepareDialog reads
                            // it to start the fetch.
                            pendingTrackInfoItem = track;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case GROUP_RINGTONE:
                    if (showRingtoneOption) {
                        // With settings writable the storage permission is checked next. Otherwise
                        // the user is first sent to the write-settings screen, and
                        // onActivityResult resumes the flow.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case GROUP_ALARM:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case GROUP_SHARE: {
                    if (showShareOption) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.get(position);
                            if (track != null) {
                                // If describeTrack returns empty text, the app's theme name fills
                                // the share sentence instead.
                                String text = describeTrack(track);
                                if (text.length() == 0) {
                                    String what = AppThemeHelper.getThemeName(this, themeId);
                                    text = getString(R.string.listening_to, what);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                }
                default:
                    // Cache groups are matched in this if-chain once none of the switch cases
                    // apply. Each needs a playlist and a non-null item at the position.
                    if (groupId == GROUP_CLEAR_CACHE) {
                        // Cancels the track's download, only when the cache service is bound.
                        if ((playlist != null) && (audioCacheService != null)) {
                            AudioItem track = playlist.get(position);
                            if (track != null) {
                                audioCacheService.cancelDownload(track.uri);
                            }
                        }
                    } else if (groupId == GROUP_FORGET_CACHE) {
                        if (playlist != null) {
                            AudioItem track = playlist.get(position);
                            if (track != null) {
                                // Deletes the cache entry directly when bound; otherwise a DELETE
                                // intent is sent to AudioCacheService with the track uri.
                                if (audioCacheService != null) {
                                    audioCacheService.deleteItem(track.uri);
                                } else {
                                    Intent i;
                                    i = new Intent("com.meldetec.musikinstrumenindia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.meldetec.musikinstrumenindia.extra.FROM_URI", track.uri);
                                    startService(i);
                                }
                            }
                        }
                    } else if (groupId == GROUP_PLAY_FROM_CACHE) {
                        // Play from cache and restart from cache both go through playTrackAt, the
                        // same path as a row tap.
                        playTrackAt(position);
                    } else if (groupId == GROUP_RESTART_FROM_CACHE) {
                        playTrackAt(position);
                    } else if (groupId == GROUP_PIN_TO_CACHE) {
                        if (playlist != null) {
                            AudioItem track = playlist.get(position);
                            if (track != null) {
                                // Only cacheable, non-live items are pinned or downloaded. The
                                // third downloadAudio argument and the AUTOPLAY extra are true for
                                // pin and false for plain download, with the intent used when the
                                // cache service is not bound.
                                if (track.isCacheable() && (!track.stream.isLive())) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadAudio(track.uri, false, true);
                                    } else {
                                        Intent i;
                                        i = new Intent("com.meldetec.musikinstrumenindia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        i.putExtra("com.meldetec.musikinstrumenindia.extra.FROM_URI", track.uri);
                                        i.putExtra("com.meldetec.musikinstrumenindia.extra.AUTOPLAY", true);
                                        startService(i);
                                    }
                                }
                            }
                        }
                    } else if (groupId == GROUP_DOWNLOAD_TO_CACHE) {
                        if (playlist != null) {
                            AudioItem track = playlist.get(position);
                            if (track != null) {
                                if (track.isCacheable() && (!track.stream.isLive())) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadAudio(track.uri, false, false);
                                    } else {
                                        Intent i;
                                        i = new Intent("com.meldetec.musikinstrumenindia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        i.putExtra("com.meldetec.musikinstrumenindia.extra.FROM_URI", track.uri);
                                        i.putExtra("com.meldetec.musikinstrumenindia.extra.AUTOPLAY", false);
                                        startService(i);
                                    }
                                }
                            }
                        }
                    } else if (groupId == GROUP_PAUSE_TRACK) {
                        if (audioService != null) {
                            if (playlist != null) {
                                // If the selected track is currently loaded, make sure the
                                // player is in the paused state.
                                boolean isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                                // Pause, and stop below, act only when the service holds this
                                // playlist and isCurrent accepts the position.
                                if (isPlayingCurrentPlaylist && playlist.isCurrent(position)) {
                                    audioService.startIndex = 0;
                                    audioService.setPlayOnLoad(false);
                                    // Ask to pause the current track.
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                }
                            }
                        }
                    } else if (groupId == GROUP_STOP_TRACK) {
                        if (audioService != null) {
                            if (playlist != null) {
                                // If the selected track is currently loaded, make sure the
                                // player is in the stopped state.
                                boolean isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                                if (isPlayingCurrentPlaylist && playlist.isCurrent(position)) {
                                    audioService.startIndex = 0;
                                    audioService.setPlayOnLoad(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                }
                            }
                        }
                    } else if (groupId == GROUP_SEEK_TO_START_OF_TRACK) {
                        // Seek to start resets the track's stored cache progress to 0. If the
                        // track is the service's current one in this list, the service also seeks
                        // to 0. Rows redraw only when something changed.
                        boolean updateList = false;
                        if (audioService != null) {
                            if (playlist != null) {
                                boolean canSelect = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position);
                                if (canSelect) {
                                    updateList = true;
                                    // If this is the currently loaded track, just seek to the
                                    // start of the track.
                                    audioService.startIndex = 0;
                                    audioService.setPlayOnLoad(false);
                                    audioService.seekTo(0);
                                    if (audioCacheService != null) {
                                        String uri = playlist.getItemKey(position);
                                        audioCacheService.setItemProgress(uri, 0);
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        String uri = playlist.getItemKey(position);
                                        audioCacheService.setItemProgress(uri, 0);
                                        updateList = true;
                                    }
                                }
                                if (updateList) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    } else {
                        handled = super.onContextItemSelected(item);
                    }
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The possible parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources r = getResources();
        return r.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible, plus the playlist's
     * playback state name and current index. refreshList reads the row back to restore the scroll
     * position. commit writes synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putInt(PREFS_PAGER_INDEX, firstVisible);
                    if ((playlist != null)) {
                        e.putString(PREFS_PAGER_STATE, playlist.playbackState.name());
                        e.putInt(PREFS_PAGER_TRACK_IDX, playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Sets up the screen in order: the transport bar, button listeners, the list and layout
     * manager, the theme id, saved state, then the playlist source, volume stream, ad, rotation
     * and colours.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        setToolbarTitle(R.string.Audio163914_activity_title);
        // The stub is replaced by the music_controls layout, and with NO_ID as the inflated id the
        // layout's root keeps its own id. A null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton b;
        b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }
        // The layout is expected to contain the recycler; it is used without a null check here and
        // in later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Audio163914.this);
        recyclerView.setLayoutManager(layoutManager);
        // themeId stays -1 until it is resolved here. It names the source in share text when a
        // track gives nothing.
        if (themeId == -1) {
            // Looked up only when not already resolved.
            themeId = AppThemeHelper.getThemeId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the dialog data, status text and refresh flags. gettingTrackInfo records
        // whether a fetch was pending or the dialog was up, which later forces a fresh playlist
        // load.
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadStreamUrl = savedState.getString(STATE_LAST_BAD7_HTML);
            pendingTrackInfoItem = (AudioItem) savedState.getParcelable(STATE_GETTING_TRACK_INFO);
            gettingTrackInfo = (pendingTrackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                // The restored title is shown at once, before the service reports its own.
                setTrackTitle(statusText);
            }
            refreshSpinning = savedState.getBoolean(STATE_REFRESH_PROGRESS);
            needRefreshAction = savedState.getBoolean(STATE_HAVE_REFRESH);
            playlistExpandable = savedState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        refreshOnResume = false;
        // When the manager is not already loading or expanding, an expandable playlist is loaded
        // from its cached file; any other playlist is built at once from the resource arrays. When
        // the manager is busy, the refresh flags, the spinner and the list it holds are set here,
        // and its playlist arrives through PlaylistManagerReceiver.
        if (!Audio163914_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists are loaded from the saved file, accepted if no older than one
            // day. When the track info dialog is being restored the limit drops to 0, forcing a
            // fresh load.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio163914_track_types, R.array.Audio163914_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the title, file,
                // description and type arrays, with the saved modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio163914.this);
                expander.key = PLAYLIST_KEY;
                expander = expander.withResources(this, R.array.Audio163914_track_files,
                                            R.array.Audio163914_track_titles,
                                            R.array.Audio163914_track_descriptions,
                                            R.array.Audio163914_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedState == null) {
                // After recreation the saved flags are kept; only a fresh start recomputes them.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio163914_track_types, R.array.Audio163914_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Until its broadcast comes, the list the manager holds is shown.
            playlist = Audio163914_PlaylistManager.getCurrentPlaylist();
            // The spinner is shown only while the manager is expanding, not while it is just
            // loading.
            refreshList();
            if (Audio163914_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAd);
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            // The display rotation is recorded when a default display is available.
            lastRotation = display.getRotation();
        }

        // -1 means no swatch colour yet, so the colours come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Group ids for context menu items, matched in onContextItemSelected. Track info, ringtone,
     * notification, alarm and share are added by onCreateTrackContextMenu; the others are handled
     * in the cache if-chain.
     */
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_PAUSE_TRACK = 16;
    private static final int GROUP_STOP_TRACK = 17;
    private static final int GROUP_SEEK_TO_START_OF_TRACK = 18;
    private static final int GROUP_CLEAR_CACHE = 13;
    private static final int GROUP_FORGET_CACHE = 19;
    private static final int GROUP_PLAY_FROM_CACHE = 14;
    private static final int GROUP_RESTART_FROM_CACHE = 15;
    private static final int GROUP_DOWNLOAD_TO_CACHE = 12;
    private static final int GROUP_PIN_TO_CACHE = 11;

    /**
     * Key given to each PlaylistExpander built by this activity.
     */
    static final String PLAYLIST_KEY = "Audio163914/playlist_635536_417767_163914";
    /**
     * Cache data file selected when the cache service connects, and the playlist file the manager
     * loads and saves.
     */
    final String CACHE_PERSISTENT_STORAGE = "Audio163914_cache.dat";
    final String CACHE_AUTOMATIC = "Audio163914_playlist.json";

    /**
     * Bundle keys for the state saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_REFRESH_PROGRESS = "StartProgressWhenActionReady";
    protected static final String STATE_HAVE_REFRESH = "NeedRefreshAction";
    protected static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Keys in this activity's private preferences for the list position, playback state name and
     * current track index.
     */
    final static String PREFS_PAGER_INDEX = "listIndex";
    final static String PREFS_PAGER_STATE = "playerState";
    final static String PREFS_PAGER_TRACK_IDX = "currentTrack";
    /**
     * Visibility the next blink tick applies to the elapsed-time label.
     */
    private boolean blinkVisible = false;


    private String typeName(int type) {
        // Maps a RingtoneManager type to its display name for error messages; any other value
        // throws IllegalArgumentException. Callers pass only the three constants.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no TelephonyManager is treated as having a radio; only PHONE_TYPE_NONE
        // counts as none.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * External storage must be mounted, and a live stream cannot be used. A phone ringtone also
     * needs hasPhoneRadio; notification and alarm sounds do not. The work goes to
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int index, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range index leaves the item null and shows the could-not-get-item
                // toast.
                if (playlist.isValidIndex(index)) {
                    item = playlist.get(index);
                }
                if (item != null) {
                    if (item.stream.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasPhoneRadio() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.meldetec.musikinstrumenindia.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.meldetec.musikinstrumenindia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.meldetec.musikinstrumenindia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen. Its result code is not used; canWrite is
        // queried again instead. If writable now, the storage step runs with the pending values,
        // otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    requestRingtonePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 map to ringtone, notification and alarm. An empty grantResults
        // array, as from an interrupted request, counts as denied. The pending values are cleared
        // after every result, including codes handled by the base class.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private boolean canWriteSettings() {
        // Before Android M writing system settings needs no runtime grant, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Remembers the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package with request 50. Cancel, back, or any other button clears the pending
     * values.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.meldetec.musikinstrumenindia"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                        // The default label sits above NEGATIVE, so any button other than OK falls
                        // through to clearing the request.
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Stores the request first, so the result callbacks know which sound type and track to use.
     * With storage permission already granted the sound is set at once and the request cleared.
     * Otherwise a rationale dialog or the system prompt asks, with the sound type code as request
     * code.
     */
    private void requestRingtonePermission(final int requestCode, int trackIndex) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio163914.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is read from the field when OK is pressed,
                                    // so it is the type code stored by the call that opened this
                                    // dialog.
                                    ActivityCompat.requestPermissions(
                                        Audio163914.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType
                                    );
                                    break;
                                default:
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode
                );
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons report to the same listener, which tells them apart by its which argument. Back
     * or a touch outside reaches onCancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onConfirmListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onConfirmListener)
            .setNegativeButton(android.R.string.cancel, onConfirmListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            // Indeterminate progress dialog. Cancelling it cancels the running task, clears the
            // pending item and removes the dialog, so the next request builds a new one and
            // onPrepareDialog starts a new fetch. Nothing happens on cancel when no task is
            // stored.
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                result = progress;
                break;
            }
            case CONFIRM_TRACK_INFO_DIALOG: {
                // The layout is inflated once per dialog creation and kept in a field so
                // onPrepareDialog can fill it each time it is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create()
                ;
                break;
            }
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Before the CONFIRM dialog shows, each section appears only if its text is non-empty; an
     * empty title gets the track_has_no_title text. Before the GETTING dialog shows, the fetch for
     * the pending item is started here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        if (id == CONFIRM_TRACK_INFO_DIALOG) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling an unmeasured view would not reach the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.stream.isLive()) {
                    // For a live stream, the fetch is skipped when this uri was the last to fail
                    // (lastBadStreamUrl). The dialog then opens with the title and description only.
                    if (isNotLastBadStream(item.uri)) {
                        // StreamInfoTask takes the stream uri, and its callback receives the
                        // result for this item.
                        StreamInfoTask task = new StreamInfoTask(new Audio163914_TrackInfoLoadCallback(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        handler.post(new Audio163914_ShowTrackInfoRunnable(this, item));
                    }
                } else {
                    Audio163914_TrackInfoDialogCallback listener = new Audio163914_TrackInfoDialogCallback(this, item);
                    // Non-live items use one of two tasks: an asset is opened from the app's
                    // assets, any other uri is fetched by UrlInfoTask. Both report to the same
                    // dialog callback.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String assetUri = item.uri;
                            String assetFolder = playlist.folder;
                            // A non-empty playlist folder is prefixed to the asset name; for
                            // example folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            if ((assetFolder != null) && (!"".equals(assetFolder))) {
                                assetUri = assetFolder + "/" + assetUri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetUri);
                            task.execute(afd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task and item are dropped and the
                            // unable-to-get-info runnable is posted instead of a result.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio163914_UnableToGetTrackInfoRunnable(this));
                            }
                        }
                    } else {
                        UrlInfoTask task = new UrlInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, for example after the dialog was restored without one, the
                // progress dialog is removed and a failure toast shown. This is posted so it runs
                // after onPrepareDialog returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                            Toast.makeText(Audio163914.this, getString(R.string.track_load_failure), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    private boolean isNotLastBadStream(String s) {
        // A null uri returns false, which sends the item to the path that shows the dialog without
        // fetching.
        return (s != null) && (!s.equals(lastBadStreamUrl));
    }

    /**
     * Clears the task, the pending item and the scroll, then on the main thread replaces the
     * progress dialog with the CONFIRM dialog built from the item and the result.
     */
    void showTrackInfo(final AudioItem item, final AudioInfoResult info) {
        resetTrackInfo();
        updateTrackInfoDialog();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // info is compared with what AudioInfoResult.empty() returns using !=, an
                    // identity test rather than equals.
                    if ((info != null)
                            && (info != AudioInfoResult.empty())) {
                        String separator = System.getProperty("line.separator");
                        if (info.getDescription().length() > 0) {
                            // A non-empty result description goes under the track title, separated
                            // by a blank line.
                            trackInfoTitle = item.title + separator + separator + info.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero online value selects the online text. Listener counts, peak,
                        // maximum and bitrate follow on separate lines through their format
                        // strings.
                        trackInfoShoutcast = ((info.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                            + separator
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners)
                            + separator
                            + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + separator
                            + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + separator
                            + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Album, artist and year are always emptied here, so those sections stay
                    // hidden; the description comes from the item, not the result.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    refreshTrackInfoViews();
                    showingTrackInfo = true;
                    showDialog(CONFIRM_TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * Steps of showTrackInfo, also run by its helpers Audio163914_TrackInfoDialogCallback and
     * Audio163914_ShowTrackInfoRunnable: the task and the pending item are cleared, and the dialog
     * scrolls back to the top.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
    }

    void updateTrackInfoDialog() {
        pendingTrackInfoItem = null;
    }

    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    private boolean isCachedFilePresent(String uri) {
        // True only with a bound cache, a non-empty uri, and a file existing at the cache path for
        // that uri.
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getItemPath(uri)).exists();
    }

    /**
     * Background pass over the playlist that repairs cache entries: it clears pins whose files are
     * unusable, starts queued downloads, resets stale PLAYING or STREAMING states and records the
     * current track's state. It returns true if anything changed, and onPostExecute then redraws
     * the rows.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground reads it immediately.
         */
        Audio163914 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean result = false;
            if (activity.playlist != null) {
                if (activity.audioCacheService != null) {
                    // Network status is read once per pass, not per item.
                    boolean onWifi = NetworkStatus.isWifi();
                    boolean canDownload = NetworkStatus.isDownloadAllowed();
                    if (activity.audioService != null) {
                        boolean isPlayingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                        // When the service is on another playlist, currentTrack is
                        // AudioItem.empty(), and the isPlayingCurrentPlaylist checks below keep the
                        // current-item branches from running.
                        AudioItem currentTrack = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                        int count = activity.playlist.size();
                        for (int i = 0; i < count; i++) {
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem item = activity.playlist.get(i);
                            if (item != null) {
                                String uri = item.uri;
                                boolean isCurrentItem = item.isSameAs(currentTrack);
                                if (activity.audioCacheService.containsItem(uri)) {
                                    CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                    // A pin survives only when on Wi-Fi and the cached file
                                    // exists. For example, a pinned item is unpinned off Wi-Fi
                                    // even if its file is present.
                                    if (cacheItem.pinned && !(onWifi && activity.isCachedFilePresent(uri))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                    CacheItem.CacheState state = cacheItem.state;
                                    // A queued entry downloads only when downloads are allowed and
                                    // the item is cacheable and not live; queued entries are not
                                    // checked for stale playing states.
                                    if (canDownload && (state == CacheItem.CacheState.QUEUED)) {
                                        if (item.isCacheable() && (!item.stream.isLive())) {
                                            activity.audioCacheService.downloadAudio(item.uri, false, false);
                                        }
                                    } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                        // A PLAYING or STREAMING entry that is not the current
                                        // item of this list is reset to STOPPED.
                                        if ((!isPlayingCurrentPlaylist) || (!isCurrentItem)) {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            result = true;
                                        }
                                    }
                                }
                                // If the item is currently being played, update its playing status.
                                if (isPlayingCurrentPlaylist && isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        result = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                        result = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Clear the pin flag if the cached file is not available.
                        int count = activity.playlist.size();
                        // Without the audio service, only the pin check runs for each item.
                        for (int i = 0; i < count; i++) {
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem item = activity.playlist.get(i);
                            if (item != null) {
                                String uri = item.uri;
                                if (activity.audioCacheService.containsItem(uri)
                                        && activity.audioCacheService.getItem(uri).pinned
                                        && !(onWifi && activity.isCachedFilePresent(uri))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a boxed boolean, so this cast holds. Rows redraw only
            // when not cancelled and something changed.
            Boolean updated = (Boolean) result;
            if ((!isCancelled()) && (updated)) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * With the refresh item present the spinner is shown and the pending flag cleared. Without it,
     * the request is recorded so onCreateOptionsMenu can show the spinner once the item exists.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            // The refresh item gets its normal view back, and the pending request is dropped
            // either way.
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshSpinning = false;
    }

    private void refreshList() {
        if (recyclerView != null) {
            // The first call creates the adapter with this activity as its click and context menu
            // listener. Later calls only swap the playlist into it.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio163914));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences savedState = getPreferences(MODE_PRIVATE);
            if (savedState != null) {
                // Restores the row saved by savePlaylistState, 0 if none was saved.
                int index = savedState.getInt(PREFS_PAGER_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (refreshOnResume && (playlist != null) && (audioService != null)) {
                boolean isPlayingCurrentList = playlist.matches(audioService.getPlaylist());
                // Track 0 starts only if the service is stopped, or paused on a different list; a
                // service playing or paused on this list is left as it is.
                boolean restartService = audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentList);
                if (restartService) {
                    playTrackAt(0);
                }
                refreshOnResume = false;
            }
        }
    }

    private void savePlaylist() {
        // The intent carries only the file name, so the manager's current playlist is set to ours
        // beforehand for the save to pick up.
        Intent intent = new Intent("com.meldetec.musikinstrumenindia.Audio163914.PlaylistManager.action.SAVE", null, this, Audio163914_PlaylistManager.class);
        intent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILENAME", CACHE_AUTOMATIC);
        Audio163914_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Reads PLAYLIST_MODE from the shared AudioActivity preferences, defaulting to SEQUENTIAL. The
     * stored string must name a ShuffleMode constant. The playlist, service and SEQUENTIAL
     * fallbacks are used only if no mode was read.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences p = getSharedPreferences("com.meldetec.musikinstrumenindia.AudioActivity", Context.MODE_PRIVATE);
        if (p != null) {
            mode = Playlist.ShuffleMode.valueOf(p.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Same scheme as getShuffleMode for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences p = getSharedPreferences("com.meldetec.musikinstrumenindia.AudioActivity", Context.MODE_PRIVATE);
        if (p != null) {
            mode = Playlist.RepeatMode.valueOf(p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Sequential and unknown modes reset the icon and tint it inactive. SHUFFLE only retints,
     * keeping whatever icon is set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon, active
     * and inactive respectively.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
                    repeatView.setColorFilter(colorPrimary);
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on our list, reshuffling it when turning shuffle on, and on the service's
     * list. It then updates the indicator, stores the mode with a synchronous commit and shows a
     * toast if text was given; the menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            // The service copy is reshuffled only when there is no playlist, or when isSameList
            // reports that it differs from ours.
            if ((newMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.isSameList(playlist))) {
                // The service copy gets the new mode in any case, but is reshuffled only under the
                // condition above.
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences p = getSharedPreferences("com.meldetec.musikinstrumenindia.AudioActivity", Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", newMode.name());
                e.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Pushes the mode to the service and our list, updates the indicator, stores it under
     * REPEAT_MODE and toasts if text was given.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences p = getSharedPreferences("com.meldetec.musikinstrumenindia.AudioActivity", Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", newMode.name());
                e.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void setTrackTitle(String title) {
        // The status text is stored even when the view is missing, so saved state and the Stopped
        // check still see it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * serviceBinding is true from the bind request until onStop, serviceBound from connection
     * until disconnect or onStop. Together they keep onStart and playTrackAt from binding twice.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;

    /**
     * Binds the audio service with the START action unless already bound or binding. It registers
     * each receiver not yet registered, then syncs the seek bar; until the connection arrives that
     * only disables the bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent i;
            i = new Intent("com.meldetec.musikinstrumenindia.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.meldetec.musikinstrumenindia.extra.PLAYER_TYPE", 0);
            bindService(i, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // onStop unregisters and nulls the receivers, so each start registers fresh ones, and the
        // null check prevents registering twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.musikinstrumenindia.broadcast.STATE_CHANGED");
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.musikinstrumenindia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.meldetec.musikinstrumenindia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.musikinstrumenindia.Audio163914.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.meldetec.musikinstrumenindia.Audio163914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.meldetec.musikinstrumenindia.Audio163914.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.meldetec.musikinstrumenindia.Audio163914.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.meldetec.musikinstrumenindia.Audio163914.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the pending item, dialog fields, refresh flags and status text. The dialog's scroll
     * position is read from the live view only while the dialog is showing; otherwise no scroll
     * value is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(STATE_LAST_BAD7_HTML, lastBadStreamUrl);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_REFRESH_PROGRESS, refreshSpinning);
        outState.putBoolean(STATE_HAVE_REFRESH, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved on every pause.
        savePlaylistState();
        retainedInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
     * the cache pass, releases the binding and receivers, drops the cached seek bar and title
     * views, and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if ((playlistExpandable) && (!Audio163914_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (serviceBound || serviceBinding) {
            // A binding that is established or still connecting is released, and serviceBinding
            // is reset together with it.
            unbindService(audioServiceConnection);
            // serviceBinding is reset along with serviceBound so the next onStart binds again.
            serviceBound = false;
            serviceBinding = false;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. If the manager's stored status is EXPANDED the
        // arrays are expanded again; if SAVED the file is reloaded with a one-day age limit.
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus playlistStatus = Audio163914_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running info fetch is cancelled so it does not deliver into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    private void expandPlaylist() {
        // Seeds the manager with a playlist built from the expander's key, modes and owner, with
        // no arrays attached. The intent then passes the four array resource ids and the file
        // name, and asks the manager to save after expanding. The spinner shows until the expanded
        // or error broadcast arrives.
        Intent intent = new Intent("com.meldetec.musikinstrumenindia.Audio163914.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio163914_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        Audio163914_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163914_track_files);
        intent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163914_track_titles);
        intent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163914_track_descriptions);
        intent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163914_track_types);
        intent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILENAME", CACHE_AUTOMATIC);
        intent.putExtra("com.meldetec.musikinstrumenindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int secondaryColor, int accentColor) {
        // A secondary colour other than -1 colours the transport bar background. The accent
        // parameter becomes the fallback for applyThemeColors, where -1 means use the theme.
        if (secondaryColor != -1) {
            this.accentColor = secondaryColor;
            LinearLayout transport = (LinearLayout) findViewById(R.id.music_controls);
            if (transport != null) {
                transport.setBackgroundColor(this.accentColor);
            }
        }
        applyThemeColors(accentColor);
    }

    private void applyThemeColors(int fallbackColor) {
        // The active colour comes from the toolbar theme when no fallback is given, or from the
        // fallback otherwise. A fallback equal to -1 is treated as none. With no toolbar theme and
        // no fallback, activeColor keeps its current value.
        if (fallbackColor == -1) {
            int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                this.activeColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            this.activeColor = fallbackColor;
        }
        // The inactive colour starts equal to the active one and is derived from it through the
        // toolbar theme when there is one.
        this.inactiveColor = this.activeColor;
        int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.activeColor);
        }

        // Play, pause, previous, next and the text views take the active tint. Shuffle and repeat
        // start inactive until their update methods tint them for the current mode.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    private void updatePlayPauseButtons(boolean dataLoaded) {
        // Show the pause button only while this playlist is playing.
        boolean isPlaying = dataLoaded && isPlayingCurrentPlaylist();
        // Cached button references are looked up on first use. The play button hides while the
        // pause button shows, and the reverse.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Share is forced into the toolbar when enabled, and removed otherwise. The refresh item is
     * kept only when needed, and a spinner request recorded before the menu existed is applied
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries that match the saved modes; an unknown
        // repeat mode checks the off entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share builds its text from the service's current track title and shareable uri. Without a
     * service track it uses describeTrack on the list's current item, and with no text at all the
     * theme name. A false result passes the item on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getTrackTitle();
                    if ((title != null) && (title.length() > 0)
                            && (!title.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.hasShareableUrl())) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.currentItem();
                    text = describeTrack(currentItem);
                }
                if (text.length() == 0) {
                    String what = AppThemeHelper.getThemeName(this, themeId);
                    text = getString(R.string.listening_to, what);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.refresh: {
                // Refresh saves the list position first, then re-expands the playlist from the
                // resource arrays.
                savePlaylistState();
                expandPlaylist();
                break;
            }
            case R.id.shuffle_mode_on: {
                // The shuffle entries return false after acting, so the base class also receives
                // them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Without a playlist the repeat entries do nothing here and go to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.goto_current_track: {
                // Shows the no_current_track message only; the list does not scroll.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                result = false;
                break;
            }
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
