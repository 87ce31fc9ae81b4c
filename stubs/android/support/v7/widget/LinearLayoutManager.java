/*
 * Stand-in for the support library's LinearLayoutManager, which no registry here serves: scrolls
 * and reads the positions of the ListView-based RecyclerView stand-in it is set on.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager {
    RecyclerView view;

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (view != null) {
            view.setSelection(position);
        }
    }

    /**
     * Returns the position of the first row shown whole, or -1 when there is none.
     */
    public int findFirstCompletelyVisibleItemPosition() {
        if (view != null) {
            for (int i = 0; i < view.getChildCount(); i++) {
                View child = view.getChildAt(i);
                // Ignores list padding, which the library leaves out of the bounds.
                if (child.getTop() >= 0 && child.getBottom() <= view.getHeight()) {
                    return view.getFirstVisiblePosition() + i;
                }
            }
        }
        return -1;
    }
}
