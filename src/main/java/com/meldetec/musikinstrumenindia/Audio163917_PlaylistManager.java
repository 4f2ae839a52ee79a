/*
 * Runs playlist loading, expanding and saving one request at a time on an IntentService worker
 * thread, and reports each outcome by broadcast. Each step's status is stored both in a field and
 * in private SharedPreferences, so other components can poll it through readStatus and the is*
 * helpers. Loading reads a file through Playlist.PlaylistFile and keeps the result in the static
 * currentPlaylist only if it is fresh enough. Expanding builds a new playlist from currentPlaylist
 * plus four string-array resources and may then save it. A cancel intent is caught in
 * onStartCommand on the main thread, which flags the request and cancels whatever file or expander
 * is in progress.
 */
package com.meldetec.musikinstrumenindia;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio163917_PlaylistManager extends IntentService {

    /**
     * These actions pick the branch in onHandleIntent; CANCEL is acted on in onStartCommand
     * instead.
     */
    private static final String ACTION_LOAD = "com.meldetec.musikinstrumenindia.Audio163917.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.meldetec.musikinstrumenindia.Audio163917.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.meldetec.musikinstrumenindia.Audio163917.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.meldetec.musikinstrumenindia.Audio163917.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast carries CATEGORY_DEFAULT; only ERROR and PLAYLIST_NOT_LOADED include
     * EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_ERROR = "com.meldetec.musikinstrumenindia.Audio163917.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.meldetec.musikinstrumenindia.Audio163917.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.meldetec.musikinstrumenindia.Audio163917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.meldetec.musikinstrumenindia.Audio163917.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.meldetec.musikinstrumenindia.Audio163917.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * EXTRA_STATUS and EXTRA_PLAYLIST_ID are only written into outgoing broadcasts; the other keys
     * are read from incoming requests.
     */
    private static final String EXTRA_FILENAME = "com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.meldetec.musikinstrumenindia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.meldetec.musikinstrumenindia.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.meldetec.musikinstrumenindia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.meldetec.musikinstrumenindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.meldetec.musikinstrumenindia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.meldetec.musikinstrumenindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.meldetec.musikinstrumenindia.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.meldetec.musikinstrumenindia.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Default max age for LOAD when the request has no EXTRA_MAX_AGE_MILLISECS extra.
     */
    private static final long TWENTY_FOUR_HOURS_IN_MILLISECONDS = 86400000L;

    /**
     * Static, so it outlives any one service instance; it is set by a successful load or expand,
     * or by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Nothing here clears it, so any later LOAD or EXPAND handled by this instance ends as
     * cancelled.
     */
    private volatile boolean cancelRequested;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These hold the work in progress so the main thread can cancel it from onStartCommand or
     * onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile playlistFile;

    public Audio163917_PlaylistManager() {
        super("Audio163917_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when the key has never been written. A stored name matching no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus( ContextWrapper context ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences( "com.meldetec.musikinstrumenindia.Audio163917.PlaylistManager", MODE_PRIVATE );
        if( ( prefs != null ) && prefs.contains( "STATUS" ) ) {
            status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
        }
        return status;
    }

    static boolean isExpanding( ContextWrapper context ) {
        return( readStatus( context ) == PlaylistStatus.EXPANDING );
    }

    static boolean isLoadingOrExpanding( ContextWrapper context ) {
        PlaylistStatus status = readStatus( context );
        return( ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ) );
    }

    static boolean isSavingOrExpanding( ContextWrapper context ) {
        PlaylistStatus status = readStatus( context );
        return( ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ) );
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE requests work on.
     */
    static void setCurrentPlaylist( Playlist playlist ) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; any other running or pending file operation gets
        // its cancel mode set.
        if( ( status != PlaylistStatus.SAVING ) && ( playlistFile != null ) ) {
            if( playlistFile.isRunning() || playlistFile.isPending() ) {
                playlistFile.cancelMode = Playlist.PlaylistFile.FileCancelMode.CANCEL;
            }
        }
        // The expander is cancelled whatever the status is.
        if( ( expander != null ) && ( expander.isRunning() || expander.isPending() ) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent ) {

        if( intent != null ) {
            final String action = intent.getAction();

            if( ACTION_LOAD.equals( action ) ) {
                // Set first so the is* helpers report LOADING while the file is read.
                setStatus( PlaylistStatus.LOADING );
                final String fileName = intent.getStringExtra( EXTRA_FILENAME );
                long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, TWENTY_FOUR_HOURS_IN_MILLISECONDS );
                Playlist newPlaylist = null;
                // A null or empty name fails at once with ERROR_LOADING, without touching
                // playlistFile.
                if( ( fileName != null ) && ( ! "".equals( fileName ) ) ) {
                    newPlaylist = loadPlaylist( fileName, maxAge );
                    // Cancellation wins even if a playlist came back. The expander test can match
                    // an expander left over from an earlier EXPAND in this instance.
                    if( cancelRequested || ( ( playlistFile != null ) && playlistFile.isCancelled() )
                            || ( ( expander != null ) && expander.isCancelled() ) ) {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( fileName, null );
                    } else if( newPlaylist != null ) {
                        postPlaylistLoaded( fileName, newPlaylist );
                    } else {
                        // A null result without cancellation leaves the status loadPlaylist set:
                        // STALE, NOT_FOUND or ERROR_LOADING. That status goes out in the
                        // broadcast.
                        postPlaylistNotLoaded( fileName );
                    }
                } else {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( fileName, null );
                }
            } else if( ACTION_EXPAND.equals( action ) ) {
                setStatus( PlaylistStatus.EXPANDING );
                // Reads the static once, so every later step uses the same source playlist.
                Playlist originalPlaylist = currentPlaylist;
                if( originalPlaylist == null ) {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                } else {
                    final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    final String fileName = intent.getStringExtra( EXTRA_FILENAME );
                    // A null name passes this test, so with the flag set, savePlaylist is still
                    // called and reports ERROR_SAVING. An empty name turns saving off.
                    final boolean save = ( ! "".equals( fileName ) ) && intent
                            .getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
                    // Kept so the error broadcasts can name the playlist being expanded.
                    String playlistId = originalPlaylist.id;

                    Playlist newPlaylist = null;
                    // Checked before any resources are read, so a cancel sent earlier stops the
                    // expansion without building anything.
                    if( cancelRequested ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                        return;
                    } else if( originalPlaylist != null ) {
                        Resources resources = getResources();
                        if( resources != null ) {
                            // The new playlist keeps the original's id, name and metadata. The
                            // four resource arrays are passed to addTracks side by side, and then
                            // the playlist is built.
                            expander = new Playlist.PlaylistExpander( originalPlaylist.id, originalPlaylist.name );
                            if( expander != null ) {
                                String[] files = resources.getStringArray( filesResId );
                                String[] titles = resources.getStringArray( titlesResId );
                                String[] descriptions = resources.getStringArray( descriptionsResId );
                                String[] trackTypes = resources.getStringArray( trackTypesResId );
                                expander.description = originalPlaylist.description;
                                expander.category = originalPlaylist.category;
                                expander.author = originalPlaylist.author;
                                expander.coverImage = originalPlaylist.coverImage;
                                newPlaylist = expander.addTracks( files, titles, descriptions, trackTypes ).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a playlist built while cancel
                    // was arriving is dropped.
                    if( ( expander != null ) && expander.isCancelled() ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                    } else if( newPlaylist != null ) {
                        // Broadcast happens before the optional save, so receivers see the
                        // expanded currentPlaylist while the status then moves on to SAVING and
                        // SAVED or ERROR_SAVING.
                        setStatus( PlaylistStatus.EXPANDED );
                        postPlaylistExpanded( newPlaylist );
                        if( save ) {
                            savePlaylist( newPlaylist, fileName );
                        }
                    } else {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                }
            } else if( ACTION_SAVE.equals( action ) ) {
                setStatus( PlaylistStatus.SAVING );
                final String fileName = intent.getStringExtra( EXTRA_FILENAME );
                // Saves whatever currentPlaylist holds now; if it is null, or the name is missing
                // or empty, the result is ERROR_SAVING.
                savePlaylist( currentPlaylist, fileName );
            } else if( ACTION_CANCEL.equals( action ) ) {
                // Cancellation is handled in onStartCommand
            }
        }

    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // Runs before the request is queued, so a cancel reaches work that an earlier request is
        // still doing. stopSelf leads on to onDestroy, which cancels again.
        if( ( intent != null ) && ACTION_CANCEL.equals( intent.getAction() ) ) {
            cancelRequested = true;
            if( playlistFile != null ) {
                playlistFile.cancelMode = Playlist.PlaylistFile.FileCancelMode.CANCEL;
            }
            if( expander != null ) {
                expander.cancel();
            }
            stopSelf();
        }
        // CANCEL is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand( intent, flags, startId );
    }

    private void broadcastError( String fileName, String playlistId ) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( BROADCAST_PLAYLIST_ERROR );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        // The status name tells receivers which failure or cancellation happened; the file name
        // and id are added only when they are non-null.
        broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
        if( fileName != null ) {
            broadcastIntent.putExtra( EXTRA_FILENAME, fileName );
        }
        if( playlistId != null ) {
            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }
        sendBroadcast( broadcastIntent );
    }

    /**
     * Returns a playlist only for a fresh file, and null for stale, missing, failed or cancelled
     * ones. The field is assigned before loading so a cancel from the main thread can reach it.
     */
    private Playlist loadPlaylist( String fileName, long maxAge ) {
        Playlist newPlaylist = null;
        playlistFile = new Playlist.PlaylistFile();
        if( playlistFile != null ) {
            try {
                // Taken before loading, so the time the load itself takes does not count toward
                // the age.
                final long now = System.currentTimeMillis();
                playlistFile.load( this, fileName );
                // A cancelled load returns null and leaves the status at LOADING; a failed one is
                // ERROR_LOADING.
                if( ( ! playlistFile.isCancelled() ) && ( ! playlistFile.hasFailed() ) ) {
                    long age = now - playlistFile.timestamp;
                    // With maxAge 86,400,000 a file stamped 1,000 ms ago is FRESH, and one stamped
                    // 90,000,000 ms ago is STALE. A timestamp in the future gives a negative age,
                    // which counts as STALE unless maxAge is zero or below, which turns the check
                    // off.
                    if( ( maxAge <= 0 ) || ( ( age >= 0 ) && ( age <= maxAge ) ) ) {
                        newPlaylist = playlistFile.getPlaylist( this );

                        setStatus( PlaylistStatus.FRESH );
                    } else {
                        setStatus( PlaylistStatus.STALE );
                    }
                } else if( playlistFile.hasFailed() ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                }
            } catch( FileNotFoundException e ) {
                setStatus( PlaylistStatus.NOT_FOUND );
            } catch( IOException e ) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return newPlaylist;
    }

    private void savePlaylist( Playlist playlist, String fileName ) {
        if( ( playlist == null ) || ( fileName == null ) || ( "".equals( fileName ) ) ) {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( fileName, null );
        } else {
            // SAVING is set again here because EXPAND reaches this method without passing through
            // the SAVE branch. That status also makes onDestroy leave this file operation running.
            setStatus( PlaylistStatus.SAVING );
            // Stored in the field so a cancel from onStartCommand can still set its cancel mode.
            playlistFile = new Playlist.PlaylistFile( playlist );
            if( playlistFile != null ) {
                try {
                    playlistFile.save( this, fileName );
                    setStatus( PlaylistStatus.SAVED );
                    postPlaylistSaved( fileName );
                } catch( IOException e ) {
                    e.printStackTrace();
                    setStatus( PlaylistStatus.ERROR_SAVING );
                    broadcastError( fileName, null );
                }
            }
        }
    }

    private void postPlaylistLoaded( String fileName, Playlist playlist ) {
        if( playlist != null ) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
            // Stored before broadcasting, so a receiver calling getCurrentPlaylist gets the new
            // playlist; a null playlist sends nothing.
            currentPlaylist = playlist;
            broadcastIntent.putExtra( EXTRA_FILENAME, fileName );
            sendBroadcast( broadcastIntent );
        }
    }

    private void postPlaylistNotLoaded( String fileName ) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
        broadcastIntent.putExtra( EXTRA_FILENAME, fileName );
        sendBroadcast( broadcastIntent );
    }

    private void postPlaylistSaved( String fileName ) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        // Only the file name is sent; receivers learn the status SAVED through readStatus.
        broadcastIntent.putExtra( EXTRA_FILENAME, fileName );
        sendBroadcast( broadcastIntent );
    }

    private void postPlaylistExpanded( Playlist playlist ) {
        if( playlist != null ) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
            // The id extra lets receivers match this to error broadcasts, which carry the same id.
            currentPlaylist = playlist;
            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
            sendBroadcast( broadcastIntent );
        }
    }

    private void setStatus( PlaylistStatus newStatus ) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences( "com.meldetec.musikinstrumenindia.Audio163917.PlaylistManager",
                MODE_PRIVATE );
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString( "STATUS", newStatus.name() );
                // commit writes synchronously, so once this returns, readStatus from any component
                // sees the new value; the field copy is what onDestroy and the broadcasts use.
                editor.commit();
            }
        }
    }

}
