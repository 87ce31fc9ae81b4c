/*
 * Keeps one CacheItem per address in a HashMap. Setters create the entry on first use through
 * entry, while getters fall back to the shared empty item, so reading an address never adds it.
 * The listener is told only from setStatus. writeToParcel and CREATOR use the same layout: the
 * count, then for each entry its key, path, state name, downloaded flag and progress.
 */
package com.pelralor.lagu.lagu.persebaya;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries in memory, keyed by address. The entries travel as a Parcelable; the
 * listener does not.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /**
     * A shared map that stands for no cache.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keys are the addresses. An entry exists only once a setter has touched it, so contains tells
     * an address never set apart from one that still holds default values.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * This field is not parcelled, so a map read back from a parcel has no listener until
     * setListener is called again.
     */
    private CacheStatusListener listener;

    /**
     * Returns the entry of the key, adding a new one when there is none.
     */
    private CacheItem entry(String key) {
        // Setters and the parcel reader both come through here. A new item starts at CacheItem's
        // defaults: state NONE, empty path, progress 0 and not downloaded.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public void setProgress(String key, int percent) {
        entry(key).progress = percent;
    }

    @Override
    public void setProgressStatus(String key, int percent, CacheItem.CacheState status) {
        // Progress is stored first, so a listener reacting to the status already sees the new
        // percent through getItem.
        setProgress(key, percent);
        setStatus(key, status);
    }

    /**
     * Every status set is told to the listener, even when it does not change.
     */
    @Override
    public void setStatus(String key, CacheItem.CacheState status) {
        entry(key).state = status;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    @Override
    public void setPath(String key, String path) {
        entry(key).path = path;
    }

    @Override
    public void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    @Override
    public void setListener(CacheStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets the shared empty item, whose fields are mutable and shared by every
        // miss, so callers must not write to it.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean contains(String key) {
        return items.containsKey(key);
    }

    @Override
    public boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    @Override
    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    @Override
    public String getPath(String key) {
        return getItem(key).path;
    }

    @Override
    public String getTempPath(String key) {
        // A path ending in song.mp3 gives a temp path ending in song.mp3.part, in the same folder.
        return getPath(key) + ".part";
    }

    /**
     * The file name is the address's hash followed by its last path segment, so it keeps the
     * file's extension.
     */
    @Override
    public String createPath(String key) {
        // For an address whose last segment is song.mp3, the name is the hex hash, an underscore
        // and song.mp3. An address with no path segment gives a name that ends in the underscore.
        String name = Uri.parse(key).getLastPathSegment();
        return new File(getCacheDirectory(), Integer.toHexString(key.hashCode()) + "_"
                + (name != null ? name : "")).getPath();
    }

    @Override
    public String getCacheDirectory() {
        // This is a fixed folder under the external storage root; nothing here creates it.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.pelralor.lagu.lagu.persebaya/cache/audio").getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The count goes first so the reader knows how many five-field records follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            // The state is stored by its enum name, so renaming a constant makes data saved
            // earlier fail to load.
            out.writeString(item.state.name());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                // Fields must be read in exactly the order writeToParcel wrote them.
                CacheItem item = map.entry(in.readString());
                item.path = in.readString();
                // valueOf throws on an unknown name; AudioCacheLoader catches that as a
                // RuntimeException and broadcasts ERROR.
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
