/*
 * Adds visual touches to existing views without replacing their content. applyPressedStates walks
 * a view tree and gives every Button and ImageButton a foreground that darkens only while pressed.
 * applyOverlayIcon layers a badge onto a view's current image. Both build on whatever drawables
 * the view already has, so they must run after those drawables are set.
 */
package app.imaging;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Visual states for buttons: a pressed shade and an overlay badge.
 */
public class PressedStateHelper {

    /**
     * ARGB colour: black with alpha 0x55, roughly a third opaque.
     */
    private static final int PRESSED_SHADE = 0x55000000;

    /**
     * Gives the view, when it is a button or image button, and every such button under it a dark
     * shade while pressed.
     */
    public static void applyPressedStates(View view) {
        // The shade is a foreground, so Toolbar's selection backgrounds and the buttons' own images
        // are kept. Applying twice only replaces the shade.
        if (view instanceof Button || view instanceof ImageButton) {
            StateListDrawable states = new StateListDrawable();
            // Only the pressed state is listed, so in every other state the StateListDrawable
            // draws nothing and the button looks unchanged.
            states.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(PRESSED_SHADE));
            view.setForeground(states);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyPressedStates(group.getChildAt(i));
            }
        }
    }

    /**
     * Lays the drawable over the button's own image, at its top right corner. The image is the
     * ImageView's drawable, else a TextView's first compound drawable, else the background.
     */
    public static void applyOverlayIcon(Context context, View view, int drawableId) {
        Drawable icon = context.getDrawable(drawableId);
        if (view instanceof ImageView) {
            ImageView image = (ImageView) view;
            image.setImageDrawable(overlay(image.getDrawable(), icon));
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            Drawable[] d = text.getCompoundDrawables();
            for (int i = 0; i < d.length; i++) {
                if (d[i] != null) {
                    // The first non-null drawable, in the order left, top, right, bottom, gets the
                    // badge, and all four are set back together. A TextView with no compound
                    // drawables falls through to the background.
                    d[i] = overlay(d[i], icon);
                    text.setCompoundDrawablesWithIntrinsicBounds(d[0], d[1], d[2], d[3]);
                    return;
                }
            }
        }
        view.setBackground(overlay(view.getBackground(), icon));
    }

    /**
     * The icon keeps its own size inside a larger base: insets push it to the top right corner.
     */
    private static Drawable overlay(Drawable base, Drawable icon) {
        if (base == null) {
            // With no base, the icon alone is used at its own size.
            return icon;
        }
        LayerDrawable layers = new LayerDrawable(new Drawable[] { base, icon });
        // For a 96 x 96 base and a 24 x 24 icon, the insets are 72 on the left and 72 at the
        // bottom, which leaves a 24 x 24 cell at the top right. A base with no intrinsic size (-1)
        // gives insets of 0.
        int left = Math.max(0, base.getIntrinsicWidth() - icon.getIntrinsicWidth());
        int bottom = Math.max(0, base.getIntrinsicHeight() - icon.getIntrinsicHeight());
        layers.setLayerInset(1, left, 0, 0, bottom);
        return layers;
    }
}
