package com.pelralor.lagu.lagu.persebaya;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up a track's information off the main thread and hands it to its listener; a cancelled
 * task hands nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, DownloadResult> {

    public interface Listener {
        /**
         * @param result The information, or null when it could not be had
         */
        void onTrackInfoReady(DownloadResult result);
    }

    /**
     * Set once at construction and called on the main thread from onPostExecute.
     */
    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * AsyncTask calls this only for a task that was not cancelled, so a cancelled task never
     * reaches the listener.
     */
    @Override
    protected void onPostExecute(DownloadResult result) {
        listener.onTrackInfoReady(result);
    }

    /**
     * Reads the title, artist, album and year of the retriever's source.
     */
    static DownloadResult readTags(MediaMetadataRetriever retriever) {
        // A tag the source lacks stays null, because extractMetadata returns null for a missing
        // key.
        DownloadResult result = new DownloadResult();
        result.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        result.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        result.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        result.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return result;
    }
}
