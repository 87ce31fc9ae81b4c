package com.pelralor.lagu.lagu.persebaya;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset file in the playlist's folder, an address or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of entries the track type arrays name.
     */
    public enum TrackType {
        ASSET,
        URL,
        LIVE_STREAM,
        /**
         * The address of an M3U or PLS playlist, whose entries become tracks when it is expanded.
         */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * A shared item with an empty uri and the ASSET type.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    /**
     * The asset's file name, or the address.
     */
    final String uri;
    final String title;
    /**
     * The tags are not final and start empty; they are filled in after the item is made.
     */
    String artist = "";
    String album = "";
    String year = "";
    final String description;
    final TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The shared item that stands for no track.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Whether the track is played from an address, a live stream's included.
     */
    boolean isUrl() {
        // A PLAYLIST entry is neither an asset nor a url here.
        return type == TrackType.URL || type == TrackType.LIVE_STREAM;
    }

    /**
     * Whether the track is a file at an address, which the cache can keep.
     */
    boolean isDownloadable() {
        // A live stream is played from its address but never cached.
        return type == TrackType.URL;
    }

    /**
     * Whether the other item plays the same thing: the same kind and the same file or address.
     */
    boolean isSameTrack(AudioItem other) {
        // Title, description and tags do not count. TextUtils.equals takes two null uris as equal.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    /**
     * Whether both are the same track, or both are null.
     */
    static boolean areSame(AudioItem first, AudioItem second) {
        // A null first with a non-null second is false; the reverse is also false, through
        // isSameTrack.
        return first == second || (first != null && first.isSameTrack(second));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order must match CREATOR: uri, title, description, type name, artist, album, year.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // Types go by name; valueOf throws for a name not in TrackType.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the first three reads match the first
            // three writes.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
