/*
 * Stand-in for the support library's FragmentActivity, which no registry here serves: only the
 * hook this app overrides, called when the platform retains state across a configuration change.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Keeps no fragment state, unlike the library.
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called while the activity is re-created for a configuration change; the object returned is
     * kept for the new instance.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
