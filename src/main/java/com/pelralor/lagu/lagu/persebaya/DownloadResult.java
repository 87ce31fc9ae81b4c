package com.pelralor.lagu.lagu.persebaya;

/**
 * What a track info lookup found: a file's tags, or a live stream's status.
 */
public class DownloadResult {

    /**
     * Its fields keep their defaults: null texts and zero numbers.
     */
    private static final DownloadResult EMPTY = new DownloadResult();

    String title;
    String artist;
    String album;
    String year;
    /**
     * The stream's status: nonzero while it is on the air.
     */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /**
     * In kilobits per second.
     */
    int bitrate;

    /**
     * The shared result that stands for no information; callers compare it by identity.
     */
    static DownloadResult empty() {
        return EMPTY;
    }

    /**
     * Returns the title, or an empty string when there is none.
     */
    public String getTitle() {
        // Also empty for the shared empty result.
        return title != null ? title : "";
    }
}
