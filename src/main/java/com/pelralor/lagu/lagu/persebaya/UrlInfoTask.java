/*
 * Reads the tags of the track at the first address passed to the task, in the background work of
 * TrackInfoTask, so its listener gets the tags or null.
 */
package com.pelralor.lagu.lagu.persebaya;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of the track at an address.
 */
public class UrlInfoTask extends TrackInfoTask<String> {

    public UrlInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected DownloadResult doInBackground(String... addresses) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // Only addresses[0] is read; an I/O or runtime failure here or in readTags gives null
            // instead of a crash, and the retriever is closed either way.
            retriever.setDataSource(addresses[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
