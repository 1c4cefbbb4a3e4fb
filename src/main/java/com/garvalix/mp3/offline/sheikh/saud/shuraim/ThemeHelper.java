/*
 * Both methods read the application-level ApplicationInfo through the context, so the results do
 * not depend on which activity supplies it.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import android.content.Context;

/** The app's theme and the name that shares go out under. */
public final class ThemeHelper {

    private ThemeHelper() {
    }

    /** The application theme's resource id (0 if none). */
    public static int getThemeResId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /** The name shares use when no track is named: the app's label, whatever the theme. */
    public static String getStationName(Context context, int themeResId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
