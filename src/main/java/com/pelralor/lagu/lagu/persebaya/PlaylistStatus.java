package com.pelralor.lagu.lagu.persebaya;

/**
 * The stage a playlist manager has reached; the managers keep it in their shared preferences by
 * name.
 */
public enum PlaylistStatus {
    /**
     * Kept by name, so renaming a constant loses the stored stage.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
