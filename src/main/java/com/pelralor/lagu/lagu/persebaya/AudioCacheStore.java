package com.pelralor.lagu.lagu.persebaya;

/**
 * A cache of downloaded audio files, one entry per address.
 */
public interface AudioCacheStore {

    void setProgress(String key, int percent);

    void setProgressStatus(String key, int percent, CacheItem.CacheState status);

    void setStatus(String key, CacheItem.CacheState status);

    void setPath(String key, String path);

    void setDownloaded(String key, boolean downloaded);

    /**
     * A map has one listener; setting another replaces it.
     */
    void setListener(CacheStatusListener listener);

    /**
     * In AudioCacheMap this is never null: an address without an entry gives a shared empty item.
     */
    CacheItem getItem(String key);

    /**
     * Unlike getItem, this tells whether an entry was ever added for the address.
     */
    boolean contains(String key);

    /**
     * Whether the address's whole file has been downloaded.
     */
    boolean isCached(String key);

    CacheItem.CacheState getStatus(String key);

    String getPath(String key);

    /**
     * The path a download in progress may write to before the file is whole.
     */
    String getTempPath(String key);

    /**
     * Returns a new file path in the cache directory for the address.
     */
    String createPath(String key);

    String getCacheDirectory();
}
