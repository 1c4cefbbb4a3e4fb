/*
 * Callback that turns a finished tag read for one item into the owner's track info dialog. It
 * removes dialog 3, drops the pending task and item, and fills the owner's fields from the item
 * and the tags. It then shows dialog 2.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

final class Audio452962TagsListener implements TrackTagsListener

 {

	final Audio452962 owner;
    final AudioItem item;

	Audio452962TagsListener(Audio452962 activity, AudioItem item) {

		super();

		owner = activity;
        this.item = item;

	}

	/**
	 * Title and description always come from the item. When tags are null, artist, album and year
	 * are shown empty.
	 */
	@Override
	public final void onTagsRead(TrackTags tags) {

		owner.removeDialog(3);

		// Both references go back to null, so nothing is pending once the dialog opens.
		owner.trackInfoTask = null; owner.pendingTrackItem = null;

		owner.trackInfoTitle = item.title;

		if ( tags != null ) {

			owner.trackInfoArtist = tags.artist;
			owner.trackInfoAlbum = tags.album;
			owner.trackInfoYear = tags.year;

		} else {

			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";

		}

		// Blanked on every call, so no value from an earlier track survives into this dialog.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// The dialog starts scrolled to the top.
		owner.trackInfoScrollY = 0;

		// This flag is set before dialog 2 is shown.
		owner.showingTrackInfo = true;

		owner.showDialog(2);

	}

 }
