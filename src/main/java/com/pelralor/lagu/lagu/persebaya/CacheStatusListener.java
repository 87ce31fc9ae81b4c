package com.pelralor.lagu.lagu.persebaya;

/**
 * Told of each status a cache entry is given.
 */
public interface CacheStatusListener {
    /**
     * AudioCacheMap calls this on the thread that set the status, even when the status is
     * unchanged.
     */
    void onStatusChanged(String key, CacheItem.CacheState status);
}
