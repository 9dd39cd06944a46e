/*
 * Static helpers that read colours and resource ids from Android themes and derive toolbar
 * foreground colours from a background colour. getToolbarColor feeds getToolbarTextColor. That
 * result and the toolbar colour then feed getSecondaryColor. Every theme lookup falls back to 0
 * when the theme does not define the attribute.
 */
package fr.norvivan.reciteurs1;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/** Colours read from the app's themes, as ints. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** Resource id a theme attribute points at, 0 if unset. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true flag makes resolveAttribute follow references, so resourceId is the final
        // resource. A failed lookup returns 0 instead of whatever the TypedValue happened to hold.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** Colour of a theme attribute, 0 if unset. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        // The TypedArray is recycled as soon as the single colour is read; it must not be touched
        // after this.
        a.recycle();
        return color;
    }

    /** Toolbar colour (colorPrimary) of a toolbar theme. */
    public static int getToolbarColor(Context context, int themeRes) {
        TypedArray a = context.obtainStyledAttributes(themeRes, new int[] {R.attr.colorPrimary});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** Colour of the active controls on the toolbar colour: white on dark, black on light. */
    public static int getToolbarTextColor(int toolbarColor) {
        // Luminance runs from 0 to 1. Above the midpoint the background counts as light: white (1)
        // gets black, black (0) gets white.
        return ColorUtils.calculateLuminance(toolbarColor) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** Off-state colour: the active colour halfway to the toolbar colour. */
    public static int getSecondaryColor(int toolbarColor, int activeColor) {
        // A ratio of 0.5 weighs both colours equally in every channel, so white blended with black
        // gives a mid grey.
        return ColorUtils.blendARGB(activeColor, toolbarColor, 0.5f);
    }
}
