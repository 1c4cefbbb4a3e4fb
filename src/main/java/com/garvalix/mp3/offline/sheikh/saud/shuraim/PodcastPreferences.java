/*
 * Always returns STREAM; the context argument is not read.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import android.content.Context;

/** The audio screens' player settings. */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
