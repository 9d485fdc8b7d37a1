/*
 * Lets a swipe-to-refresh layout wrap several scrolling children: setSwipeableChildren looks them
 * up by id, and canChildScrollUp tells the base class whether a pull should start a refresh.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** A SwipeRefreshLayout whose pull starts a refresh only when one of its swipeable children is shown at its top. */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    public View[] swipeableChildren;

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        swipeableChildren = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // Call it after the children exist; an id that is not found leaves null, which the
            // check skips.
            swipeableChildren[i] = findViewById(ids[i]);
        }
    }

    @Override
    public boolean canChildScrollUp() {
        // With no children set, the base class's own check is used.
        if (swipeableChildren == null) {
            return super.canChildScrollUp();
        }
        for (View child : swipeableChildren) {
            // Example: one child hidden and one shown at its top; the shown one cannot scroll up,
            // so false is returned and the pull refreshes.
            if (child != null && child.isShown() && !child.canScrollVertically(-1)) {
                return false;
            }
        }
        return true;
    }
}
