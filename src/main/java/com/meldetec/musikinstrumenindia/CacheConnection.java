package com.meldetec.musikinstrumenindia;

/**
 * The audio cache: one CacheItem per URL. AudioCacheMap holds it; AudioCacheService hands every
 * call on to the map it has loaded.
 */
public interface CacheConnection {
    CacheItem getItem(String httpUrl);

    String getCachePath();

    void setListener(CacheConnection.Listener listener);

    void setItemProgress(String httpUrl, int progress);

    void updateItem(String httpUrl, int progress, CacheItem.CacheState state);

    void setItemStatus(String httpUrl, CacheItem.CacheState state);

    void setItemPath(String httpUrl, String filePath);

    void setItemFlag(String httpUrl, boolean flag);

    boolean containsItem(String httpUrl);

    boolean isCached(String httpUrl);

    CacheItem.CacheState getItemStatus(String httpUrl);

    String getItemPath(String httpUrl);

    String getItemFileName(String httpUrl);

    String createItemPath(String httpUrl);

    /** Told of every status change. */
    interface Listener {
        void onStatusChanged(String httpUrl, CacheItem.CacheState state);
    }
}
