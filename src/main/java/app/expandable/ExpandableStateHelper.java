/*
 * Holds a view's expanded flag and expanded-component id so they can be written to a Bundle and
 * read back. When a restore finds the view expanded, it tells a parent CoordinatorLayout so the
 * behaviors of views that depend on this one can react.
 */
package app.expandable;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public final class ExpandableStateHelper {

    private final View view;
    private boolean expanded = false;
    private int expandedComponentId = 0;

    public ExpandableStateHelper(Expandable expandable) {
        // The Expandable must itself be a View, or this cast throws ClassCastException.
        this.view = (View) expandable;
    }

    public int getExpandedComponentId() {
        return expandedComponentId;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public Bundle saveState() {
        Bundle state = new Bundle();
        state.putBoolean("expanded", expanded);
        state.putInt("expandedComponentIdHint", expandedComponentId);
        return state;
    }

    public void restoreState(Bundle savedState) {
        // Missing keys fall back to collapsed and id 0, so a Bundle not written by saveState
        // restores the initial state.
        expanded = savedState.getBoolean("expanded", false);
        expandedComponentId = savedState.getInt("expandedComponentIdHint", 0);

        if (expanded) {
            // Let the parent CoordinatorLayout update views that depend on this one.
            ViewParent parent = view.getParent();
            if (parent instanceof CoordinatorLayout) {
                ((CoordinatorLayout) parent).dispatchDependentViewsChanged(view);
            }
        }
    }
}
