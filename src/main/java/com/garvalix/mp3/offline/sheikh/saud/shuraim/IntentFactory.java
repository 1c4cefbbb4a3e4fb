/*
 * Both methods return the given Uri unchanged, the same object, so callers may use either method
 * or neither.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import android.net.Uri;

/** The URIs the web screens hand to other apps. */
public final class IntentFactory {

    private IntentFactory() {
    }

    /** The URI for the intent; the tag only marks the kind of link and changes nothing. */
    public static Uri encode(Uri uri, int tag) {
        return uri;
    }

    /** The URI another app opens when links leave the WebView. */
    public static Uri toExternalUri(Uri uri) {
        return uri;
    }
}
