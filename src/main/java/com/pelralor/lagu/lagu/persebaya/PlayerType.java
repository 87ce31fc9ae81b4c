package com.pelralor.lagu.lagu.persebaya;

/**
 * How the screens' player plays a track.
 */
public enum PlayerType {
    /**
     * Stored by name in preferences, so renaming this constant makes stored values unreadable.
     */
    STREAM
}
