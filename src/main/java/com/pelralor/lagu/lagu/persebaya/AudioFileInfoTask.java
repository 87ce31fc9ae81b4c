/*
 * Uses only the first descriptor given and points a MediaMetadataRetriever at that asset's bytes.
 * It then hands the retriever to readTags, and any failure yields null.
 */
package com.pelralor.lagu.lagu.persebaya;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track.
 */
public class AudioFileInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AudioFileInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected DownloadResult doInBackground(AssetFileDescriptor... descriptors) {
        try (AssetFileDescriptor descriptor = descriptors[0];
             MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // The offset and length are needed because an asset descriptor covers a slice of the
            // package file, not a file of its own.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
