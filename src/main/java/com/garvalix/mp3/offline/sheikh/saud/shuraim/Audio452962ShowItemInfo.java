/*
 * Runnable that opens the owning Audio452962's info dialog for one item without any tag read. It
 * closes dialog 3, clears the pending lookup, fills the owner's fields from the item alone and
 * shows dialog 2.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

final class Audio452962ShowItemInfo implements Runnable

 {

	final Audio452962 owner;
    final AudioItem item;

	Audio452962ShowItemInfo(Audio452962 activity, AudioItem item) {

		super();

		owner = activity;
        this.item = item;

	}

	/**
	 * Shows the same dialog as the tags listener, but fills only the item's title and description;
	 * no tags are read.
	 */
	@Override
	public final void run() {

		owner.removeDialog(3);

		owner.trackInfoTask = null; owner.pendingTrackItem = null;

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// Each opening starts from scroll offset 0.
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;

		owner.showDialog(2);

	}

 }
