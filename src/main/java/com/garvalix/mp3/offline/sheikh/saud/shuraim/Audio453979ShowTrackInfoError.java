/*
 * Runnable that removes dialog 3 on the owning Audio453979 and then shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import android.widget.Toast;

final class Audio453979ShowTrackInfoError implements Runnable {
    final Audio453979 owner;

    Audio453979ShowTrackInfoError(Audio453979 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed first so it does not stay on screen.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
