/*
 * Classifies and rewrites the URIs behind the web screens' links, and shortens text for toasts.
 * Every method is static, and the private constructor keeps the class from being made.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import android.net.Uri;

/** Small URI helpers of the web screens. */
public final class UriUtils {

    /** Longest text shortenForDisplay keeps. */
    private static final int MAX_DISPLAY_LENGTH = 60;

    private UriUtils() {
    }

    /** An in-app link: andromo://Screen/page.html (see IntentLauncher.openAppUri). */
    public static boolean isAppLink(Uri uri) {
        return "andromo".equals(uri.getScheme());
    }

    /** The URI as a reader would write it, for toasts. */
    public static String toDisplayString(Uri uri) {
        // Percent escapes are undone for the reader, so %20 shows as a space.
        return Uri.decode(uri.toString());
    }

    /** The tel: URI that ACTION_DIAL takes; a tel://number link loses its slashes. */
    public static Uri toDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        return Uri.fromParts("tel", number, null);
    }

    /** A page shipped with the app (file:), which the WebView loads itself. */
    public static boolean isInternalUri(Uri uri) {
        return "file".equals(uri.getScheme());
    }

    /** Cuts a long text for a toast. */
    public static String shortenForDisplay(String text) {
        if (text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        // A 61-character text keeps its first 59 characters plus the ellipsis, 60 in all, so a
        // result is never longer than MAX_DISPLAY_LENGTH.
        return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }
}
