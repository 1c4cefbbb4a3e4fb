/*
 * Runnable that shows Audio454339's track info dialog for one item using only the item's title and
 * description.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

final class Audio454339ShowItemInfo implements Runnable {
	@Override
	public final void run() {
		// This does what Audio454339TagsListener does when there is no metadata.
		this.audio.removeDialog(3);

		// Pending task and item are both cleared before the fields are filled.
		this.audio.infoTask = null; this.audio.gettingItem = null;
		this.audio.trackTitle = item.title;
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackYear = "";
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = item.description;

		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}

	/**
	 * The screen whose fields and dialogs run() updates, and the item whose title and description
	 * it shows.
	 */
	final Audio454339 audio;
	final AudioItem item;

	Audio454339ShowItemInfo(Audio454339 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

}
