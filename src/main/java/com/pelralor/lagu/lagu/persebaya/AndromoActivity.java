package com.pelralor.lagu.lagu.persebaya;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's content and action bar, then tells the screen the
 * action bar's colours so it can match them.
 */
public abstract class AndromoActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen's own content comes first, so the action bar below is set up on the window
        // that content has made.
        setContentView();
        ActionBar actionBar = getActionBar();
        // A theme without an action bar gives null; then neither Up nor hiding applies.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * The action bar's colours are told once the screen has built its own views in onCreate.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The foreground is -1, so screens keep the toolbar theme's text colour; the background is
        // the theme's colorPrimary.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    /**
     * Up goes back to the screen this one was opened from.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up button's id. Finishing returns to the screen below on the
        // back stack rather than starting a parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Ends the screen's onCreateOptionsMenu once it has added its own items.
     *
     * @param isDetail Whether the menu is a detail screen's
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
        // Calls the framework's version directly, so a screen overriding the one-argument
        // onCreateOptionsMenu can end there with this without calling itself again.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Sets the screen's content view.
     */
    protected abstract void setContentView();

    /**
     * @param backgroundColor The action bar's background, or -1 for none
     * @param foregroundColor The action bar's text colour, or -1 for the toolbar theme's
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Returns the class names of the screens above this one.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /**
     * Whether Up is shown in the action bar.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Tells whether a screen has a parent screen to go up to.
     */
    public static class ParentChecker {

        /**
         * Whether one of the activity's parent classes is in the app.
         *
         * @param style The navigation style of the screen
         */
        public boolean isReachable(Activity activity, String style) {
            // The activity must be an AndromoActivity, or the cast throws ClassCastException.
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    // The first name that loads answers true; the rest are not tried.
                    Class.forName(name);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not in the app; try the next
                }
            }
            // An empty array, or no loadable name, means no parent.
            return false;
        }
    }
}
