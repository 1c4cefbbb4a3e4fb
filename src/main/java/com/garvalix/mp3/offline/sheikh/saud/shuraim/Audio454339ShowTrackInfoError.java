/*
 * Runnable that removes dialog 3 on the owning Audio454339 and then shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import android.widget.Toast;

final class Audio454339ShowTrackInfoError implements Runnable {
	final Audio454339 audio;

	Audio454339ShowTrackInfoError(Audio454339 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
