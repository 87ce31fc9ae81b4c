/*
 * Stand-in for the ad service, which is not rebuilt here: the banner space is left empty and a
 * refresh asks for nothing.
 */
package com.pelralor.lagu.lagu.persebaya;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdHelper {

    /**
     * Shows no ad; the banner's layout is hidden.
     */
    public static void showBanner(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing to refresh without an ad.
     */
    public static void refresh() {
    }
}
