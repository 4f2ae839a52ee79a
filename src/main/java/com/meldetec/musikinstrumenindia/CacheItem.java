package com.meldetec.musikinstrumenindia;

import java.io.Serializable;

/**
 * One entry of the audio cache, keyed by its URL in AudioCacheMap. pinned is the flag set by
 * setItemFlag: true once the file has been downloaded.
 */
public class CacheItem implements Serializable {
    public CacheState state = CacheState.NONE;
    public boolean pinned;
    int progress;
    String path = "";

    /** A new entry that is in no map: state NONE, not pinned, no path. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }
}
