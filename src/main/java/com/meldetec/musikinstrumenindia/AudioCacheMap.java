package com.meldetec.musikinstrumenindia;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.HashMap;

/**
 * The audio cache as a map from URL to CacheItem. The setters create the entry when it is absent.
 * The refresh tasks of the audio screens call it off the main thread, so every access is
 * synchronized. The entries are parcelled (to the saver, from the loader); the listener is not.
 */
public class AudioCacheMap implements CacheConnection, Parcelable {
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    private final HashMap<String, CacheItem> items;
    private CacheConnection.Listener listener;

    public AudioCacheMap() {
        this(new HashMap<String, CacheItem>());
    }

    AudioCacheMap(HashMap<String, CacheItem> items) {
        this.items = items;
    }

    /** A copy of the entries, for the parcel and the cache file. */
    final synchronized HashMap<String, CacheItem> snapshot() {
        return new HashMap<String, CacheItem>(items);
    }

    private CacheItem item(String httpUrl) {
        CacheItem item = items.get(httpUrl);
        if (item == null) {
            item = new CacheItem();
            items.put(httpUrl, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String httpUrl) {
        CacheItem item = items.get(httpUrl);
        return item != null ? item : CacheItem.empty();
    }

    /** The app's cache folder for audio. */
    @Override
    public String getCachePath() {
        return new File(AndromoApplication.getAppContext().getCacheDir(), "audio").getPath();
    }

    @Override
    public synchronized void setListener(CacheConnection.Listener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setItemProgress(String httpUrl, int progress) {
        item(httpUrl).progress = progress;
    }

    @Override
    public synchronized void updateItem(String httpUrl, int progress, CacheItem.CacheState state) {
        setItemProgress(httpUrl, progress);
        setItemStatus(httpUrl, state);
    }

    @Override
    public synchronized void setItemStatus(String httpUrl, CacheItem.CacheState state) {
        item(httpUrl).state = state;
        if (listener != null) {
            listener.onStatusChanged(httpUrl, state);
        }
    }

    @Override
    public synchronized void setItemPath(String httpUrl, String filePath) {
        item(httpUrl).path = filePath;
    }

    @Override
    public synchronized void setItemFlag(String httpUrl, boolean flag) {
        item(httpUrl).pinned = flag;
    }

    @Override
    public synchronized boolean containsItem(String httpUrl) {
        return items.containsKey(httpUrl);
    }

    @Override
    public synchronized boolean isCached(String httpUrl) {
        return getItem(httpUrl).pinned;
    }

    @Override
    public synchronized CacheItem.CacheState getItemStatus(String httpUrl) {
        return getItem(httpUrl).state;
    }

    @Override
    public synchronized String getItemPath(String httpUrl) {
        String path = getItem(httpUrl).path;
        return path != null ? path : "";
    }

    @Override
    public String getItemFileName(String httpUrl) {
        return new File(getItemPath(httpUrl)).getName();
    }

    /** A file in the cache folder named after the URL's hash, with the URL's extension. */
    @Override
    public String createItemPath(String httpUrl) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(httpUrl);
        String name = Integer.toHexString(httpUrl.hashCode()) + (extension.length() > 0 ? "." + extension : "");
        return new File(getCachePath(), name).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(snapshot());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap((HashMap<String, CacheItem>) in.readSerializable());
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
