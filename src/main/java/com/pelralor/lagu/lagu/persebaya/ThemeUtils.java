package com.pelralor.lagu.lagu.persebaya;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the theme of a context.
 */
public class ThemeUtils {

    /**
     * Returns the resource id the theme gives the attribute, or 0 when it gives none.
     */
    static int getThemeResId(Context context, int attr) {
        // The array holds just this attribute, so it is at index 0.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getResourceId(0, 0);
        } finally {
            // In finally, so the array is recycled even when reading it throws.
            values.recycle();
        }
    }

    /**
     * Returns the colour the theme gives the attribute, or -1 when it gives none.
     */
    static int getAttrColor(Context context, int attr) {
        // -1 is also opaque white (0xFFFFFFFF), so a theme giving white cannot be told apart from
        // one giving none.
        return getColor(context, attr, -1);
    }

    /**
     * Returns a context whose theme is the context's own with the given theme applied over it.
     */
    static Context wrapTheme(Context context, int themeResId) {
        // Attributes the theme does not set fall back to the context's own theme.
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, -1);
    }

    /**
     * Returns the theme's secondary text colour, or fallback when it has none.
     */
    static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
