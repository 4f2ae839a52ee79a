/*
 * Keeps a map of audio cache items keyed by source URL, answers CacheConnection calls from it, and
 * drives three helper services that download files, save the map to a file and load it back.
 * Requests arrive as start commands or direct calls from a bound client. Results come back as
 * broadcasts to three receivers, which update item states and re-broadcast them under AudioCache
 * actions. The loading, saving, loaded and pending fields form a small state machine: switching
 * cache files saves the current map first, then loads the pending file once the saver reports
 * back. onDestroy unregisters the receivers, starts a final save and drops the map.
 */
package com.meldetec.musikinstrumenindia;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheConnection {
    /**
     * Receivers for downloader, saver and loader results; each is created and registered at most
     * once in onCreate and set back to null in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    /**
     * Name of the file the loader is working on; loader broadcasts for any other name are ignored,
     * and a second load of the same name is refused while it is set.
     */
    private String loadingFile;
    /**
     * File the current map came from; empty until the first LOADED broadcast. switchCacheFile uses
     * it to decide whether a save must come first, and onDestroy saves to it.
     */
    private String loadedFile = "";
    private boolean saving;
    /**
     * Name of the file being saved; saver broadcasts for other names are ignored, and a repeat
     * save of the same name is refused while it is set.
     */
    private String savingFile;
    /**
     * File to load once the running save ends; empty when no switch is waiting.
     */
    private String pendingFile = "";
    /**
     * Replaced by the parcelled map on each successful load and set to null in onDestroy, which is
     * why the delegating methods below check it for null.
     */
    private CacheConnection cache = new AudioCacheMap();
    final private Handler handler = new Handler();
    /**
     * Optional client listener; status changes reach it after they have been broadcast.
     */
    private CacheConnection.Listener listener;

    /**
     * From API 33 the RECEIVER_NOT_EXPORTED flag keeps these receivers from getting broadcasts
     * sent by other apps; older releases lack the constant, so the plain overload is used.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Sends the whole map as a parcel to AudioCacheSaver, which writes it to the named file.
     * Nothing happens for a null or empty name, a null map, or a name that is already being saved.
     * The outcome arrives later through AudioCacheSaverReceiver.
     */
    private void saveCache(String file) {
        if (file != null && file.length() > 0 && cache != null && !file.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // cache is typed as CacheConnection, but the parcel extra needs the concrete
            // AudioCacheMap that every assignment in this class produces.
            intent.putExtra("com.meldetec.musikinstrumenindia.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.meldetec.musikinstrumenindia.extra.FILENAME", file);
            saving = true;
            savingFile = file;
            startService(intent);
        }
    }

    /**
     * This and the other CacheConnection overrides below pass through to the current map,
     * returning an empty item, an empty string, NONE or false once onDestroy has cleared it.
     */
    @Override
    public final CacheItem getItem(String httpUrl) {
        return cache != null ? cache.getItem(httpUrl) : CacheItem.empty();
    }

    @Override
    public final String getCachePath() {
        return cache != null ? cache.getCachePath() : "";
    }

    @Override
    public final void setListener(CacheConnection.Listener listen) {
        listener = listen;
    }

    @Override
    public final void setItemProgress(String httpUrl, int progress) {
        if (cache != null) {
            cache.setItemProgress(httpUrl, progress);
        }
    }

    @Override
    public final void updateItem(String httpUrl, int progress, CacheItem.CacheState state) {
        if (cache != null) {
            cache.updateItem(httpUrl, progress, state);
        }
    }

    @Override
    public final void setItemStatus(String httpUrl, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setItemStatus(httpUrl, status);
        }
    }

    @Override
    public final void setItemPath(String httpUrl, String filePath) {
        if (cache != null) {
            cache.setItemPath(httpUrl, filePath);
        }
    }

    @Override
    public final void setItemFlag(String httpUrl, boolean flag) {
        if (cache != null) {
            cache.setItemFlag(httpUrl, flag);
        }
    }

    /**
     * Returns true when the item is served from the cache or a download was started, false for a
     * null map, a blank URL or no network. A cached entry whose file is gone from disk does not
     * count: if isCached is true but the stored path no longer exists, control falls through and
     * the file is downloaded again.
     */
    public final boolean downloadAudio(final String fromUrl, boolean overwrite, final boolean autoPlay) {
        if (cache != null && fromUrl != null && fromUrl.length() > 0) {
            if (!overwrite && cache.isCached(fromUrl)) {
                String existing = cache.getItemPath(fromUrl);
                if (new File(existing).exists()) {
                    // The file is already present, so the item is marked READY and listeners get
                    // ALREADY_IN_CACHE with the existing path and the autoplay choice.
                    cache.setItemStatus(fromUrl, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.meldetec.musikinstrumenindia.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.meldetec.musikinstrumenindia.extra.FROM_URI", fromUrl);
                    intent.putExtra("com.meldetec.musikinstrumenindia.extra.TO_PATH", existing);
                    intent.putExtra("com.meldetec.musikinstrumenindia.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            if (NetworkStatus.isAvailable()) {
                // Only QUEUED is set here; DOWNLOADING is set once the downloader reports that it
                // has started.
                cache.setItemStatus(fromUrl, CacheItem.CacheState.QUEUED);
                // The cache directory must exist before the downloader writes into it; the mkdirs
                // result is not checked.
                new File(cache.getCachePath()).mkdirs();
                // A new path is created and stored before the intent is built, so TO_PATH reads
                // back the path just stored.
                String path = cache.createItemPath(fromUrl);
                cache.setItemPath(fromUrl, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.meldetec.musikinstrumenindia.extra.FROM_URI", fromUrl);
                intent.putExtra("com.meldetec.musikinstrumenindia.extra.TO_PATH", cache.getItemPath(fromUrl));
                intent.putExtra("com.meldetec.musikinstrumenindia.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.meldetec.musikinstrumenindia.extra.AUTOPLAY", autoPlay);
                intent.putExtra("com.meldetec.musikinstrumenindia.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.meldetec.musikinstrumenindia.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Generic error with an empty FILE and no message, used when a helper fails without supplying
     * a message of its own.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.meldetec.musikinstrumenindia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.musikinstrumenindia.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The state travels as its enum name, so receivers must map it back with valueOf.
     */
    final void broadcastStatusChange(String httpUrl, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.meldetec.musikinstrumenindia.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.musikinstrumenindia.extra.STATUS", state.name());
        intent.putExtra("com.meldetec.musikinstrumenindia.extra.FILE", httpUrl);
        sendBroadcast(intent);
    }

    @Override
    public final boolean containsItem(String httpUrl) {
        return cache != null && cache.containsItem(httpUrl);
    }

    @Override
    public final boolean isCached(String httpUrl) {
        return cache != null && cache.isCached(httpUrl);
    }

    @Override
    public final CacheItem.CacheState getItemStatus(String httpUrl) {
        return cache != null ? cache.getItemStatus(httpUrl) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getItemPath(String httpUrl) {
        return cache != null ? cache.getItemPath(httpUrl) : "";
    }

    @Override
    public final String getItemFileName(String httpUrl) {
        return cache != null ? cache.getItemFileName(httpUrl) : "";
    }

    @Override
    public final String createItemPath(String httpUrl) {
        return cache != null ? cache.createItemPath(httpUrl) : "";
    }

    /**
     * Starts AudioCacheLoader for the file, skipping blank names, a null map, or a file already
     * being loaded. loadedFile and the map itself change only when LOADED arrives. Clearing
     * pendingFile when it matches stops the saver receiver from starting the same load a second
     * time.
     */
    final void loadCache(String file) {
        if (file != null && file.length() > 0 && cache != null && !file.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.meldetec.musikinstrumenindia.extra.FILENAME", file);
            loading = true;
            loadingFile = file;
            startService(intent);
            if (file.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * The file must not be null, since its length is read first. If nothing is loaded yet the file
     * is loaded at once, and the same file only clears the pending name. Example: loadedFile is
     * "a.dat" and switchCacheFile("b.dat") is called, so pendingFile becomes "b.dat" and
     * saveCache("a.dat") runs. When the saver reports SAVED, CANCELLED or ERROR for "a.dat",
     * loadCache("b.dat") follows.
     */
    public final void switchCacheFile(String file) {
        if (file.length() > 0) {
            if (loadedFile == null || loadedFile.length() == 0) {
                loadCache(file);
            } else {
                if (!file.equals(loadedFile)) {
                    // the current cache is saved first; the pending file is loaded once saving has finished
                    pendingFile = file;
                    saveCache(loadedFile);
                } else {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * A QUEUED item is left alone, and only a DOWNLOADING item gets a CANCEL action sent to
     * FileDownloader. The CANCELLED status is set later, when the downloader's CANCELLED broadcast
     * arrives.
     */
    public final void cancelDownload(String fromUrl) {
        if (cache == null || fromUrl == null || fromUrl.length() == 0) return;
        CacheItem.CacheState status = cache.getItemStatus(fromUrl);
        if (status == CacheItem.CacheState.QUEUED) {
            return;
        }
        if (status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.meldetec.musikinstrumenindia.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.meldetec.musikinstrumenindia.extra.FROM_URI", fromUrl);
            startService(intent);
        }
    }

    /**
     * Returns false for a null map, a blank URL, no network, or an item that is not cached.
     * Returns true when there is no stored path, when the file is already gone (the item's flag is
     * cleared and it goes back to READY), or when an asynchronous delete has started. The delete's
     * result is announced by a DELETED or ERROR broadcast.
     */
    public final boolean deleteItem(String fromUrl) {
        if (cache == null || fromUrl == null || fromUrl.length() == 0 || !NetworkStatus.isAvailable()) {
            return false;
        }
        if (!cache.isCached(fromUrl)) {
            return false;
        }
        final String path = cache.getItemPath(fromUrl);
        if (path == null || path.length() == 0) {
            return true;
        }
        if (!new File(path).exists()) {
            cache.setItemFlag(fromUrl, false);
            cache.setItemStatus(fromUrl, CacheItem.CacheState.READY);
            return true;
        }
        final String uri = fromUrl;
        // The delete runs as a task on the path, and its result is delivered to this callback.
        new FileDeleteTask(new FileDeleteTask.Callback() {
            @Override
            public final void onResult(boolean success) {
                if (success) {
                    // After onDestroy there is no cache left to update.
                    if (cache != null) {
                        cache.setItemFlag(uri, false);
                        cache.setItemStatus(uri, CacheItem.CacheState.READY);
                    }
                    Intent deleted = new Intent();
                    deleted.setAction("com.meldetec.musikinstrumenindia.AudioCache.broadcast.DELETED");
                    deleted.addCategory(Intent.CATEGORY_DEFAULT);
                    deleted.putExtra("com.meldetec.musikinstrumenindia.extra.FROM_URI", uri);
                    deleted.putExtra("com.meldetec.musikinstrumenindia.extra.TO_PATH", path);
                    sendBroadcast(deleted);
                } else {
                    // The error text is the string resource formatted with the path that could not
                    // be deleted.
                    String message = getString(R.string.unable_to_delete_file, path);
                    Intent error = new Intent();
                    error.setAction("com.meldetec.musikinstrumenindia.AudioCache.broadcast.ERROR");
                    error.addCategory(Intent.CATEGORY_DEFAULT);
                    error.putExtra("com.meldetec.musikinstrumenindia.extra.ERROR_MESSAGE", message);
                    error.putExtra("com.meldetec.musikinstrumenindia.extra.FILE", uri);
                    sendBroadcast(error);
                }
            }
        }).execute(path);
        return true;
    }

    /**
     * Announces a cancelled save or load under the AudioCache CANCELLED action with the file name.
     */
    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.meldetec.musikinstrumenindia.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.musikinstrumenindia.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    /**
     * Turns FileDownloader broadcasts into item states and re-broadcasts them under AudioCache
     * actions. URIs the current map does not contain are ignored, for example after a load
     * replaced the map mid-download. It reads cache without a null check; onDestroy unregisters it
     * before setting cache to null.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meldetec.musikinstrumenindia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.meldetec.musikinstrumenindia.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !cache.containsItem(uri)) {
                    return;
                }
                final String path = intent.getStringExtra("com.meldetec.musikinstrumenindia.extra.TO_PATH");
                cache.setItemStatus(uri, CacheItem.CacheState.DOWNLOADING);
                Intent downloadingItem = new Intent();
                downloadingItem.setAction("com.meldetec.musikinstrumenindia.AudioCache.broadcast.DOWNLOADING");
                downloadingItem.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingItem.putExtra("com.meldetec.musikinstrumenindia.extra.FROM_URI", uri);
                downloadingItem.putExtra("com.meldetec.musikinstrumenindia.extra.TO_PATH", path);
                sendBroadcast(downloadingItem);
            }

            if ("com.meldetec.musikinstrumenindia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String downloadedFromUri = intent.getStringExtra("com.meldetec.musikinstrumenindia.extra.FROM_URI");
                if (downloadedFromUri != null && downloadedFromUri.length() > 0) {
                    if (!cache.containsItem(downloadedFromUri)) {
                        return;
                    }
                    final String downloadedToPath = intent.getStringExtra("com.meldetec.musikinstrumenindia.extra.TO_PATH");
                    // The flag is set true only here, once a download has finished, and is cleared
                    // again by deleteItem.
                    cache.setItemFlag(downloadedFromUri, true);
                    cache.setItemStatus(downloadedFromUri, CacheItem.CacheState.DOWNLOADED);
                    // The autoplay choice made in downloadAudio comes back through the downloader
                    // and is passed on unchanged.
                    boolean autoPlay = intent.getBooleanExtra("com.meldetec.musikinstrumenindia.extra.AUTOPLAY", false);
                    Intent downloaded = new Intent();
                    downloaded.setAction("com.meldetec.musikinstrumenindia.AudioCache.broadcast.DOWNLOADED");
                    downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                    downloaded.putExtra("com.meldetec.musikinstrumenindia.extra.FROM_URI", downloadedFromUri);
                    downloaded.putExtra("com.meldetec.musikinstrumenindia.extra.TO_PATH", downloadedToPath);
                    downloaded.putExtra("com.meldetec.musikinstrumenindia.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(downloaded);
                }
            } else if ("com.meldetec.musikinstrumenindia.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.meldetec.musikinstrumenindia.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.containsItem(uri)) {
                    // Only the status changes here; no AudioCache broadcast is sent from this
                    // branch.
                    cache.setItemStatus(uri, CacheItem.CacheState.CANCELLED);
                }
            } else if ("com.meldetec.musikinstrumenindia.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.meldetec.musikinstrumenindia.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.containsItem(uri)) {
                    cache.setItemStatus(uri, CacheItem.CacheState.ERROR);
                    final String error = intent.getStringExtra("com.meldetec.musikinstrumenindia.extra.ERROR_MESSAGE");
                    // A message from the downloader is forwarded with the URI; without one the
                    // generic error is sent instead.
                    if (error != null && error.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.meldetec.musikinstrumenindia.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.meldetec.musikinstrumenindia.extra.ERROR_MESSAGE", error);
                        errorIntent.putExtra("com.meldetec.musikinstrumenindia.extra.FILE", uri);
                        sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Reacts only to the file named in savingFile. Each outcome, SAVED, CANCELLED or ERROR, clears
     * the saving state and then loads the pending file, so a switch of cache files goes ahead even
     * when the save failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meldetec.musikinstrumenindia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.meldetec.musikinstrumenindia.extra.FILENAME");
                if (file == null || !file.equals(savingFile)) {
                    return;
                }
                Intent saved = new Intent();
                saved.setAction("com.meldetec.musikinstrumenindia.AudioCache.broadcast.SAVED");
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra("com.meldetec.musikinstrumenindia.extra.FILENAME", file);
                sendBroadcast(saved);
                saving = false;
                savingFile = "";
                // loadCache clears pendingFile itself when it starts the load; the reset here also
                // drops the name when loadCache declined it, for example because that file was
                // already loading.
                if (pendingFile != null && pendingFile.length() > 0) {
                    loadCache(pendingFile);
                    pendingFile = "";
                }
            } else if ("com.meldetec.musikinstrumenindia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.meldetec.musikinstrumenindia.extra.FILENAME");
                if (file == null || !file.equals(savingFile)) {
                    return;
                }
                broadcastCancelled(file);
                saving = false;
                savingFile = "";
                if (pendingFile != null && pendingFile.length() > 0) {
                    loadCache(pendingFile);
                    pendingFile = "";
                }
            } else if ("com.meldetec.musikinstrumenindia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.meldetec.musikinstrumenindia.extra.FILENAME");
                if (file == null || !file.equals(savingFile)) {
                    return;
                }
                broadcastError();
                saving = false;
                savingFile = "";
                if (pendingFile != null && pendingFile.length() > 0) {
                    loadCache(pendingFile);
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Reacts only to the file named in loadingFile. On LOADED it swaps in the map delivered by the
     * loader and records it as the loaded file. On CANCELLED or ERROR the old map stays in place.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meldetec.musikinstrumenindia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String file = intent.getStringExtra("com.meldetec.musikinstrumenindia.extra.FILENAME");
                if (file == null || !file.equals(loadingFile)) {
                    return;
                }
                loadedFile = file;
                // The parcelled map replaces the current one outright, so items from the previous
                // map are no longer reachable through this service.
                cache = ((AudioCacheMap) intent.getParcelableExtra("com.meldetec.musikinstrumenindia.extra.AUDIO_CACHE"));
                if (file.equals(pendingFile)) {
                    pendingFile = "";
                }

                // The new map is a separate object, so the listener attached in onCreate does not
                // reach it; the same forwarding listener is attached again here.
                cache.setListener(new CacheConnection.Listener() {
                    @Override
                    public final void onStatusChanged(String httpUrl, CacheItem.CacheState state) {
                        broadcastStatusChange(httpUrl, state);
                        if (listener != null) {
                            listener.onStatusChanged(httpUrl, state);
                        }
                    }
                });

                Intent loaded = new Intent();
                loaded.setAction("com.meldetec.musikinstrumenindia.AudioCache.broadcast.LOADED");
                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                loaded.putExtra("com.meldetec.musikinstrumenindia.extra.FILENAME", file);
                sendBroadcast(loaded);
                loading = false;
                loadingFile = "";
            } else if ("com.meldetec.musikinstrumenindia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.meldetec.musikinstrumenindia.extra.FILENAME");
                if (file == null || !file.equals(loadingFile)) {
                    return;
                }
                broadcastCancelled(file);
                loading = false;
                loadingFile = "";
            } else if ("com.meldetec.musikinstrumenindia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.meldetec.musikinstrumenindia.extra.FILENAME");
                if (file == null || !file.equals(loadingFile)) {
                    return;
                }
                broadcastError();
                loading = false;
                loadingFile = "";
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding clients receive this service wrapped in a ServiceBinder.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // The field initialiser already creates a map, so this only replaces a null map or the
        // shared EMPTY_CACHE instance.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap();
        }
        // Every status change in the map is broadcast first and then handed to the client
        // listener, if one is set.
        cache.setListener(new CacheConnection.Listener() {
            @Override
            public final void onStatusChanged(String httpUrl, CacheItem.CacheState state) {
                broadcastStatusChange(httpUrl, state);
                if (listener != null) {
                    listener.onStatusChanged(httpUrl, state);
                }
            }
        });

        // Each receiver is built and registered only when its field is null, so a repeated
        // onCreate on the same instance does not register it twice.
        if (downloaderReceiver == null) {
            IntentFilter fdFilter = new IntentFilter("com.meldetec.musikinstrumenindia.FileDownloader.broadcast.DOWNLOADED");
            fdFilter.addAction("com.meldetec.musikinstrumenindia.FileDownloader.broadcast.DOWNLOADING");
            fdFilter.addAction("com.meldetec.musikinstrumenindia.FileDownloader.broadcast.CANCELLED");
            fdFilter.addAction("com.meldetec.musikinstrumenindia.FileDownloader.broadcast.ERROR");
            fdFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, fdFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter acsFilter = new IntentFilter("com.meldetec.musikinstrumenindia.AudioCacheSaver.broadcast.SAVED");
            acsFilter.addAction("com.meldetec.musikinstrumenindia.AudioCacheSaver.broadcast.CANCELLED");
            acsFilter.addAction("com.meldetec.musikinstrumenindia.AudioCacheSaver.broadcast.ERROR");
            acsFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, acsFilter);
                // The saving and loading state is reset next to registration, which also turns the
                // initial null file names into empty strings.
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter aclFilter = new IntentFilter("com.meldetec.musikinstrumenindia.AudioCacheLoader.broadcast.LOADED");
            aclFilter.addAction("com.meldetec.musikinstrumenindia.AudioCacheLoader.broadcast.CANCELLED");
            aclFilter.addAction("com.meldetec.musikinstrumenindia.AudioCacheLoader.broadcast.ERROR");
            aclFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, aclFilter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * The receivers are unregistered first, so no helper result can touch the map while it is
     * being torn down. saveCache runs after savingFile has been reset, so its same-file check does
     * not skip it, and before cache is set to null, which it requires. An empty loadedFile means
     * nothing is saved.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // The saver's reply to this final save is never handled here, because its receiver is
        // already unregistered.
        saveCache(loadedFile);

        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Each action is handled once, and START_NOT_STICKY means the service is not restarted on its
     * own after being stopped. SAVE_CACHE and LOAD_CACHE fall back to a fixed default file name
     * when none is given. Actions not listed here are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.meldetec.musikinstrumenindia.AudioCache.action.START")) {
            // nothing to do, the service only needs to be running
        } else if (action.equals("com.meldetec.musikinstrumenindia.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.meldetec.musikinstrumenindia.extra.FILENAME");
            if (file == null || file.length() == 0) {
                file = "com.meldetec.musikinstrumenindia_cache.dat";
            }
            saveCache(file);
        } else if (action.equals("com.meldetec.musikinstrumenindia.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.meldetec.musikinstrumenindia.extra.FILENAME");
            if (file == null || file.length() == 0) {
                file = "com.meldetec.musikinstrumenindia_cache.dat";
            }
            loadCache(file);
        } else if (action.equals("com.meldetec.musikinstrumenindia.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.meldetec.musikinstrumenindia.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.meldetec.musikinstrumenindia.extra.FROM_URI");
            // Both the overwrite and autoplay choices default to false when the caller leaves them
            // out.
            boolean overwrite = intent.getBooleanExtra("com.meldetec.musikinstrumenindia.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.meldetec.musikinstrumenindia.extra.AUTOPLAY", false);
            downloadAudio(fromUri, overwrite, autoPlay);
        } else if (action.equals("com.meldetec.musikinstrumenindia.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.meldetec.musikinstrumenindia.extra.FROM_URI");
            // The boolean result of deleteItem is dropped here; callers learn the outcome only
            // from the DELETED or ERROR broadcast.
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
