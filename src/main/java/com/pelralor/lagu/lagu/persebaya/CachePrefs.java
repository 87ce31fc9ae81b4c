package com.pelralor.lagu.lagu.persebaya;

import android.os.Environment;

/**
 * What the external storage allows the audio cache to do.
 */
public class CachePrefs {

    /**
     * Whether new files may be written to the cache: the external storage is mounted writable.
     */
    static boolean isAllowed() {
        // A read-only mount gives false here, though cached files can still be read.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether cached files can be read: the external storage is mounted, even read-only.
     */
    static boolean isCachingEnabled() {
        String state = Environment.getExternalStorageState();
        // True also for a read-only mount, where nothing new can be written.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
