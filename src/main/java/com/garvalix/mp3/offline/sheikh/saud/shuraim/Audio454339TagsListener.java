/*
 * Callback for a finished tag read of one item in Audio454339. It fills the owner's track fields
 * from the item and the tags and then opens dialog 2.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

final class Audio454339TagsListener implements TrackTagsListener {
	@Override
	public final void onTagsRead(TrackTags tags) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.audio.removeDialog(3);

		// Both are reset to null first, so nothing is left pending once the dialog is up.
		this.audio.infoTask = null; this.audio.gettingItem = null;
		this.audio.trackTitle = item.title;

		// Without metadata, artist, album and year become empty strings rather than keeping the
		// previous track's values.
		if (tags != null) {
			this.audio.trackArtist = tags.artist;
			this.audio.trackAlbum = tags.album;
			this.audio.trackYear = tags.year;
		} else {
			this.audio.trackArtist = "";
			this.audio.trackAlbum = "";
			this.audio.trackYear = "";
		}

		// Blanked on every call, just like artist, album and year when tags are missing.
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = item.description;

		this.audio.trackInfoScrollY = 0;
		// showingTrackInfo is set before dialog 2 is shown.
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}

	final Audio454339 audio;
	final AudioItem item;

	Audio454339TagsListener(Audio454339 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

}
