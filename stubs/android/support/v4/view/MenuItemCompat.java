/*
 * Stand-in for the support library's MenuItemCompat, which no registry here serves: only the
 * members this app calls, handed on to the platform's MenuItem.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public class MenuItemCompat {

    public static MenuItem setActionView(MenuItem item, int layoutResId) {
        return item.setActionView(layoutResId);
    }

    public static MenuItem setActionView(MenuItem item, View view) {
        return item.setActionView(view);
    }
}
