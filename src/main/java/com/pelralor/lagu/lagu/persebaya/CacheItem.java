package com.pelralor.lagu.lagu.persebaya;

/**
 * The cache's record of one address: where its file goes, how far it came and what it is doing.
 */
public class CacheItem {

    /**
     * Saved cache files hold these by name, so renaming or removing one makes those files fail to
     * load.
     */
    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * The item is shared, so changing it changes it for every address the cache does not hold.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * True once the whole file is on disk.
     */
    boolean downloaded;
    CacheState state = CacheState.NONE;
    /**
     * An empty path by default, so getTempPath of such an item is just ".part".
     */
    String path = "";
    int progress;

    /**
     * The shared item returned for an address the cache does not hold.
     */
    static CacheItem empty() {
        return EMPTY;
    }
}
