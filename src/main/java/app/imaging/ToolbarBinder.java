/*
 * Walks a view tree depth first and attaches one shared click listener to each clickable view that
 * has an id, so a single onClick can dispatch on getId for a whole toolbar or dialog.
 */
package app.imaging;

import android.view.View;
import android.view.ViewGroup;

/**
 * Binds one click listener to the buttons of a toolbar or dialog.
 */
public class ToolbarBinder {

    /**
     * Sets the listener on every clickable view with an id under the group, nested groups included.
     */
    public static void bindClickListener(ViewGroup group, View.OnClickListener listener) {
        // The group itself is not bound. Views without an id or not clickable (plain labels and
        // images) are left alone, so the listener can switch on the id.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.isClickable() && child.getId() != View.NO_ID) {
                child.setOnClickListener(listener);
            }
            if (child instanceof ViewGroup) {
                // A clickable group with an id gets the listener itself, and its children are
                // still visited.
                bindClickListener((ViewGroup) child, listener);
            }
        }
    }
}
