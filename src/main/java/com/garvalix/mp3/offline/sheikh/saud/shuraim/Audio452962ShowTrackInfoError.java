/*
 * Runnable that removes dialog 3 on the owning Audio452962 and then shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import android.widget.Toast;

final class Audio452962ShowTrackInfoError implements Runnable

 {

	final Audio452962 owner;

	Audio452962ShowTrackInfoError(Audio452962 activity) {

		super();

		owner = activity;

	}

	@Override
	public final void run() {

		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}

 }
