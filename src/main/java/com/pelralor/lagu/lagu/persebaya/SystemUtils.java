package com.pelralor.lagu.lagu.persebaya;

import android.content.Context;

/**
 * The app's own name, which is shared when there is no track to name.
 */
public class SystemUtils {

    /**
     * Returns the resource id of the app's label.
     */
    static int getThemeId(Context context) {
        // labelRes is 0 when the label is a literal string rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    /**
     * Returns the text of the given id from getThemeId.
     */
    static String getHashtag(Context context, int id) {
        return context.getString(id);
    }
}
