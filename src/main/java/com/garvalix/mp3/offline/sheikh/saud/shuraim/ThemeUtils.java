/*
 * Resolves colours and styles from themes. resolveColor and getToolbarThemeRes read an attribute
 * of a context's theme, and obtainTheme lays a style over a copy of that theme. themeColor and
 * getSecondaryColor read text colours from a theme, so the style id from getToolbarThemeRes can go
 * to obtainTheme and the result to the colour getters.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/** Colours of the player controls, read from the app theme and its toolbar theme. */
public final class ThemeUtils {

    /** The colour an attribute of the context's theme gives; 0 if it gives none. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references to the end, so a colour given through another attribute
        // still resolves.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // An inline colour value is used as it is; otherwise the colour resource it points to is
        // loaded, and 0 is returned when there is no resource id.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }

    /** The style an attribute of the context's theme refers to (R.attr.toolbar_theme); 0 if none. */
    public static int getToolbarThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing false stops at the first reference, so the style's own id comes back instead of
        // its contents.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /** A new theme: the context's theme with the given style applied on top. */
    public static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // The copy means the context's own theme is never changed; force true lets the style
        // override values already set.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The theme's primary text colour: the colour of active controls. */
    public static int themeColor(Resources.Theme theme) {
        return textColor(theme, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, else fallback: the colour of inactive indicators. */
    public static int getSecondaryColor(Resources.Theme theme, int fallback) {
        return textColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    private static int textColor(Resources.Theme theme, int attr, int fallback) {
        // recycle sits in finally, so the TypedArray is released even if getColor throws.
        TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
