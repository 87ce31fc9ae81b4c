package com.pelralor.lagu.lagu.persebaya;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player settings kept in the app's shared preferences.
 */
public class PodcastPreferences {

    private static final String SHARED_PREF_NAME = "com.pelralor.lagu.lagu.persebaya.PodcastPreferences";

    /**
     * Returns the stored player type, STREAM when none is stored.
     */
    static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Only a missing value falls back to STREAM; a stored name that is no longer a constant
        // throws IllegalArgumentException.
        return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
